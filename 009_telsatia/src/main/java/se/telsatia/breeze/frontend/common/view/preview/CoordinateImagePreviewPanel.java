/*
 * Shows an image scaled to fit part of the screen, with a closed outline and square markers drawn
 * over it at given image-pixel coordinates. Both constructors compute one scale factor, which is
 * shared by the painting code, the mouse listener and the size calculation. Painting stretches the
 * image to the inner panel and multiplies every coordinate by that scale, so the outline stays
 * aligned with the image. Moving the mouse over the image updates a position panel placed below
 * it. The panel returns no result.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;

import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;

public class CoordinateImagePreviewPanel extends AbstractBreezeCustomPanel {

    private double scale;
    
    /**
     * Reads the file with CropImagePanel.readImage and then delegates to the image constructor.
     */
    public CoordinateImagePreviewPanel(File imageFile, int[][] coordinates) {
        this(CropImagePanel.readImage(imageFile), coordinates);
    }
            
    /**
     * Each non-null coordinate entry is read as x at index 0 and y at index 1, in image pixels, so
     * each entry needs at least two elements.
     */
    public CoordinateImagePreviewPanel(BufferedImage image, int[][] coordinates) {
        setLayout(new GridBagLayout());
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        
        double sizePercent = 0.6;
        
        // Fit the image into the given fraction of the screen, keeping its aspect ratio
        Dimension screenSize = BreezeFrame.getScreenSize();
        double swidth = (screenSize.getWidth() * sizePercent);
        double sheight = (screenSize.getHeight() * sizePercent);
        double ws = image.getWidth()/swidth;
        double hs = image.getHeight()/sheight;
        scale = 1;
        // The side that overflows its screen share by more decides the scale. Example: on a
        // 1920x1080 screen the limits are 1152x648. A 2000x1000 image gives ws 1.736 and hs 1.543,
        // so scale = 1152/2000 = 0.576, shown as 1152x576. A 500x500 image gives scale 648/500 =
        // 1.296, so small images are enlarged.
        if (ws > hs) {
            scale = swidth / image.getWidth();
        }
        else {
            scale = sheight / image.getHeight();
        }
        
        DepthRegistrationPanel.PositionPanel positionPanel = new DepthRegistrationPanel.PositionPanel();
        
        JPanel imagePanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.drawImage(image, 0, 0 , getWidth(), getHeight(), null);
                
                // Connects the non-null points in array order; null entries are skipped rather
                // than breaking the line.
                GeneralPath generalPath = new GeneralPath();
                for(int[] coordinate : coordinates) {
                    if(coordinate != null) {
                        if(generalPath.getCurrentPoint() == null) {
                            generalPath.moveTo(coordinate[0]*scale, coordinate[1]*scale);
                        }
                        else {
                            generalPath.lineTo(coordinate[0]*scale, coordinate[1]*scale);
                        }
                    }
                }
                // With no non-null coordinates the path is empty and is not closed, so
                // nothing is drawn.
                if(generalPath.getCurrentPoint() != null) {
                    generalPath.closePath();
                }
                
                g2.setColor(Color.white);
                g2.draw(generalPath);
                
                // Each marker is a 5x5 square offset by 2 pixels, so it sits roughly centred on
                // the scaled point.
                for(int[] coordinate : coordinates) {
                    if(coordinate != null) {
                        g2.setColor(Color.red);
                        g2.fillRect((int)(coordinate[0]*scale - 2), (int)(coordinate[1]*scale - 2), 5, 5);
                        g2.setColor(Color.white);
                        g2.drawRect((int)(coordinate[0]*scale - 2), (int)(coordinate[1]*scale - 2), 5, 5);
                    }
                }
            }
        };
        imagePanel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Passes raw panel pixels together with 1/scale, the factor from panel pixels back
                // to image pixels, e.g. about 1.736 when scale is 0.576.
                positionPanel.setPositon(e.getX(), e.getY(), 1.0/scale);
            }
        });
        
        GridBagConstraints constaints = GridBagHelper.create(0, new Insets(0, 0, 0, 0));
        constaints.weightx = 1;
        constaints.weighty = 1;
        // With weights of 1 and no fill, the image panel keeps its preferred size and is centred
        // in any extra space, so the stretched image is not distorted when the dialog grows.
        constaints.fill = GridBagConstraints.NONE;
        add(imagePanel, constaints);
        
        add(positionPanel, GridBagHelper.create(1, new Insets(0, 0, 0, 0)));
        
        Dimension dim = new Dimension((int)(image.getWidth() * scale), (int)(image.getHeight() * scale));
        imagePanel.setPreferredSize(dim);
        imagePanel.setMinimumSize(dim);
        
        // Leaves 50 pixels of horizontal and 200 of vertical margin for the position panel, with a
        // 400x400 floor; the 1152x576 example gives 1202x776.
        setPreferredSize(new Dimension(Math.max(400, dim.width + 50), Math.max(400, dim.height + 200)));
        
        
    }
    
    @Override
    public boolean usePreferredSize() {
        return true;
    }

    @Override
    public Object getResult() {
        // A preview only, so there is never a value to hand back.
        return null;
    }
    
    /**
     * Opens the panel in a standalone frame with a fixed five-point outline whose last point
     * repeats the first.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setTitle("Coordinate image preview");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        MeasurementWithoutIO measurement = new MeasurementWithoutIO() {
            @Override
            public File getThumbnailFile() {
                return new File("E:\\Data\\BreezeDemo2222\\Record\\Study\\Group\\Box 128_ref\\measurement.jpg");
            }
        };
        CoordinateImagePreviewPanel panel = new CoordinateImagePreviewPanel(measurement.getCustomImageFile(), new int[][] {
            {0,0}, {50,0}, {384,867}, {0, 50}, {0,0}
        });
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
