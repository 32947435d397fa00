/*
 * Shows an image scaled to fit 60% of the screen and overlays a closed polygon through the
 * non-null points in the coordinates array. Points are stored in image pixels: drawing multiplies
 * by scale and mouse input divides by it. Pressing near a vertex drags that vertex, and pressing
 * inside the polygon drags every vertex. Either drag edits the caller's point arrays in place and
 * rebuilds the path on each move. Mouse movement reports the image position to a position panel,
 * and getCoordinateString writes the current points as text.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;

public class CoordinateImagePanel extends AbstractBreezeCustomPanel {

    /**
     * Each entry is an [x, y] pair in image pixels and may be null; drags mutate these arrays
     * directly.
     */
    private final double[][] coordinates;
    /**
     * Screen pixels per image pixel, fixed at construction.
     */
    private double scale;
    private GeneralPath generalPath;
    /**
     * Last mouse point in panel pixels during a drag, or null when no drag is active.
     */
    private Point dragFrom;
    /**
     * The vertex being dragged, or null when a press inside the polygon moves all vertices.
     */
    private double[] dragCoord;

    public CoordinateImagePanel(File imageFile, double[][] coordinates) {
        this(CropImagePanel.readImage(imageFile), coordinates);
    }

    public CoordinateImagePanel(BufferedImage image, double[][] coordinates) {
        this.coordinates = coordinates;
        setLayout(new GridBagLayout());
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        Dimension screen = BreezeFrame.getScreenSize();
        double width = screen.getWidth() * 0.6;
        double height = screen.getHeight() * 0.6;
        // The scale is taken from the axis with the larger ratio so the whole image fits; for a
        // 1920x1080 screen the box is 1152x648, so a 2000x1000 image gets scale 1152/2000 = 0.576
        // and is drawn at 1152x576, while a 500x300 image is enlarged to 1080x648 with scale 2.16.
        double xScale = image.getWidth() / width;
        double yScale = image.getHeight() / height;
        scale = 1;
        if(xScale > yScale) {
            scale = width / image.getWidth();
        }
        else {
            scale = height / image.getHeight();
        }

        // The path must exist before the panel can paint or handle the mouse, since both read
        // generalPath.
        updatePathAndRepaint();

        DepthRegistrationPanel.PositionPanel positionPanel = new DepthRegistrationPanel.PositionPanel();
        JPanel panel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                Graphics2D g2d = (Graphics2D)g;
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // The image is stretched to the panel size, which stays at the scaled image size
                // because of the preferred and minimum sizes and fill NONE set below.
                g2d.drawImage(image, 0, 0, getWidth(), getHeight(), null);
                g2d.setColor(Color.white);
                g2d.draw(generalPath);
                for(double[] coord : coordinates) {
                    if(coord != null) {
                        g2d.setColor(Color.red);
                        // Each vertex marker is a 5x5 square starting 2 px left of and above the
                        // scaled point.
                        g2d.fillRect((int)(coord[0] * scale - 2), (int)(coord[1] * scale - 2), 5, 5);
                        g2d.setColor(Color.white);
                        g2d.drawRect((int)(coord[0] * scale - 2), (int)(coord[1] * scale - 2), 5, 5);
                    }
                }
            }
        };
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if(SwingUtilities.isLeftMouseButton(e)) {
                    // The click is converted to image pixels, truncated, for the vertex hit test;
                    // with scale 0.5, panel x 101 becomes 202.
                    int scaledX = (int)(e.getX() / scale);
                    int scaledY = (int)(e.getY() / scale);

                    double[] coord = getCoord(scaledX, scaledY);
                    if(coord != null) {
                        dragCoord = coord;
                        dragFrom = e.getPoint();
                    }
                    else {
                        // generalPath holds panel pixels, so the unscaled event point is tested
                        // here; a press on neither a vertex nor the interior starts no drag.
                        if(generalPath.contains(e.getPoint())) {
                            dragFrom = e.getPoint();
                        }
                    }
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                dragFrom = null;
                dragCoord = null;
            }
        });
        panel.addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int scaledX = (int)(e.getX() / scale);
                int scaledY = (int)(e.getY() / scale);

                // Reports the image-pixel position under the cursor.
                positionPanel.setPositon(scaledX, scaledY, 1);

                double[] coord = getCoord(scaledX, scaledY);
                if(coord != null) {
                    // setCursor here applies to the enclosing CoordinateImagePanel, not to the
                    // inner image panel.
                    setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                }
                else {
                    if(generalPath.contains(e.getPoint())) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }
                    else {
                        setCursor(Cursor.getDefaultCursor());
                    }
                }
            }
            @Override
            public void mouseDragged(MouseEvent e) {
                if(dragFrom != null) {
                    // The delta is converted to image pixels and dragFrom advances after each
                    // event, so moves accumulate step by step; with scale 0.5 a 10 px drag moves
                    // points by 20.
                    double dx = (e.getX() - dragFrom.getX()) / scale;
                    double dy = (e.getY() - dragFrom.getY()) / scale;
                    if(dragCoord != null)
                    {
                        dragCoord[0] += dx;
                        dragCoord[1] += dy;
                    }
                    else {
                        for(double[] coord : coordinates) {
                            if(coord != null) {
                                coord[0] += dx;
                                coord[1] += dy;
                            }
                        }
                    }
                    updatePathAndRepaint();
                    dragFrom = e.getPoint();
                }
            }
        });

        GridBagConstraints gbc = GridBagHelper.create(0, new Insets(0, 0, 0, 0));
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        add(panel, gbc);
        add(positionPanel, GridBagHelper.create(1, new Insets(0, 0, 0, 0)));

        Dimension preferredSize = new Dimension((int)(image.getWidth() * scale), (int)(image.getHeight() * scale));
        panel.setPreferredSize(preferredSize);
        panel.setMinimumSize(preferredSize);
        setPreferredSize(new Dimension(Math.max(400, preferredSize.width + 50), Math.max(400, preferredSize.height + 200)));
    }

    /**
     * The hit test works in image pixels and accepts a point closer than 5 on both axes, and the
     * first match in array order wins; at scale 0.5 that is about 2.5 screen pixels.
     */
    private double[] getCoord(int x, int y) {
        for(double[] coord : coordinates) {
            if(coord != null) {
                double dx = Math.abs(x - coord[0]);
                double dy = Math.abs(y - coord[1]);
                if(dx < 5 && dy < 5) {
                    return coord;
                }
            }
        }
        return null;
    }

    private void updatePathAndRepaint() {
        // Vertices are truncated to whole panel pixels; the first non-null point starts the path,
        // later points add lines, and closePath joins the last point back to the first.
        generalPath = new GeneralPath();
        for(double[] coord : coordinates) {
            if(coord != null) {
                int px = (int)(coord[0] * scale);
                int py = (int)(coord[1] * scale);
                if(generalPath.getCurrentPoint() == null) {
                    generalPath.moveTo(px, py);
                }
                else {
                    generalPath.lineTo(px, py);
                }
            }
        }
        generalPath.closePath();
        repaint();
    }

    /**
     * Writes the non-null points as "x,y" pairs joined by ";" with values truncated to int; for
     * example {0,0},{50.7,0} gives "0,0;50,0", and no points gives an empty string.
     */
    public String getCoordinateString() {
        StringBuilder coords = new StringBuilder();
        for(double[] coord : coordinates) {
            if(coord != null) {
                if(!coords.isEmpty()) {
                    coords.append(";");
                }
                coords.append((int)coord[0]).append(",").append((int)coord[1]);
            }
        }
        return coords.toString();
    }

    @Override
    public boolean usePreferredSize() {
        return true;
    }

    @Override
    public Object getResult() {
        return null;
    }

    /**
     * Opens a preview of a 50x50 square of points starting at the image origin in its own window.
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
        CoordinateImagePanel panel = new CoordinateImagePanel(measurement.getCustomImageFile(), new double[][] {{0,0}, {50,0}, {50,50}, {0, 50}});
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
