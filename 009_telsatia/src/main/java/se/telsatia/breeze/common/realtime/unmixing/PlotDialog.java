/*
 * Shows a list of frames as a modal false-colour image, one frame per image row and one pixel per
 * frame column. Three bands chosen from the band count are read from every frame. A first pass
 * finds the global minimum and maximum over all chosen values, and a second pass scales each value
 * into 0–255 for its channel.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.type.RgbBands;

public class PlotDialog extends JDialog {

    private class Content extends JPanel {

        BufferedImage image;

        /**
         * Needs at least one frame, since the width and band choice come from the first frame.
         */
        public Content(List<RtFrame> frames) {
            RtFrame frame1 = frames.get(0);
            int width = frame1.getColumns().value;
            int height = frames.size();
            Dimension dim = new Dimension(width, height);
            setPreferredSize(dim);

            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            WritableRaster raster = image.getRaster();
            int[] rgb = new int[3];

            RgbBands rgbBands = RgbBands.fromBandCount(frame1.getRows());

            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;

            for (int r = 0; r < height; ++r) {
                RtFrame frame = frames.get(r);
                for (int c = 0; c < width; ++c) {
                    for (int a = 0; a < rgbBands.size(); ++a) {
                        float v = frame.getFrameValue(rgbBands.get(a), c);

                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                }
            }

            // If every value is equal, scale is zero, 0/0 gives NaN, and the cast yields 0, so the
            // image is black. With min 0 and max 1, v = 0.5 maps to 128.
            float scale = max - min;
            for (int r = 0; r < height; ++r) {
                RtFrame frame = frames.get(r);
                for (int c = 0; c < width; ++c) {
                    for (int a = 0; a < rgbBands.size(); ++a) {
                        float v = frame.getFrameValue(rgbBands.get(a), c);
                        // Maps min to 0; values near max are capped at 255, the top of the 8-bit
                        // channel range.
                        rgb[a] = Math.min(255, (int) (256 * ((v - min) / scale)));
                    }
                    raster.setPixel(c, r, rgb);
                }
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.drawImage(image, 0, 0, null);
        }
    }

    public PlotDialog(List<RtFrame> frames) {
        setTitle("Plot");
        setModal(true);
        setResizable(false);

        Content content = new Content(frames);
        getContentPane().add(content, BorderLayout.CENTER);

        // Packing after adding the content sizes the dialog to the image's preferred size, and the
        // null argument centres it on screen.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Because the dialog is modal, this call blocks until the user closes it.
     */
    public static void show(List<RtFrame> frames) {
        PlotDialog n = new PlotDialog(frames);
        n.setVisible(true);
    }
}
