/*
 * Shows one fixed BufferedImage in the standard preview panel by overriding readImage to return it
 * for any measurement or sample. The constructor gives the base panel a measurement without file
 * I/O and an empty list so it has data to show. ImageViewPanel wraps the preview as a view with a
 * fixed selected item and no toolbar, and main opens a demo window.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.play.realtime.LegendPanel;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;

public class ImagePreviewPanel extends BasicPreviewPanel {
    private final BufferedImage bufferedImage;

    public ImagePreviewPanel(BufferedImage bufferedImage) {
        super(null);
        this.bufferedImage = bufferedImage;
        // The image field is set first, so any readImage call reached from setData returns it
        // rather than null.
        setData(new MeasurementWithoutIO(), new ArrayList<>());
        setOpaque(false);
    }

    @Override
    protected BufferedImage readImage(Measurement measurement, Sample sample, boolean isImage) {
        return bufferedImage;
    }

    public static class ImageViewPanel extends AbstractViewPanel {
        private final ImagePreviewPanel previewPanel;

        public ImageViewPanel(BufferedImage image, Object selectedItem) {
            setLayout(new BorderLayout());
            // The anonymous subclass reports the item passed to this constructor as the selected
            // item.
            add(previewPanel = new ImagePreviewPanel(image) {
                @Override
                protected Object getSelectedItem() {
                    return selectedItem;
                }
            }, BorderLayout.CENTER);
            previewPanel.getToolbar().setVisible(false);
        }

        @Override
        public String getType() {
            return "Image";
        }

        @Override
        public void showEntry(Object item, Object property) {
        }

        public ImagePreviewPanel getPreviewPanel() {
            return this.previewPanel;
        }

        public LegendPanel getLegend() {
            return previewPanel.getLegend();
        }
    }

    /**
     * Demo launcher that loads a PNG from a fixed local path, sets a legend with one test category
     * and shows the preview in a 600 by 600 window that exits the program on close.
     */
    public static void main(String[] args) throws Exception {
        JFrame f = new JFrame();
        f.setTitle("Image preview");
        f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        BufferedImage image = ImageIO.read(new File("C:\\Users\\user\\Breeze\\Record\\Powder_Quantification\\Train\\M0001\\measurement_raw.png"));
        ImagePreviewPanel panel = new ImagePreviewPanel(image);
        LegendPanel legend = panel.getLegend();
        legend.setTitle("test");
        legend.setClassTypes(null, new CategoryFactor("test"), null);
        panel.showLegend(true);

        f.getContentPane().add(panel, BorderLayout.CENTER);
        f.setSize(600, 600);
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }
}
