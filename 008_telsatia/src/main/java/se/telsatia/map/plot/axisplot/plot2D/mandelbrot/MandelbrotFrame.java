/*
 * Renders the Mandelbrot set once into a fixed 1024x512 RGB image and shows it in a window whose
 * panel only draws that image. The constructor copies color scale 4 into a float palette, adds the
 * panel and then calls paintMandelbrot, which sets every pixel from its escape count. The palette
 * must be filled before paintMandelbrot runs, because each pixel takes palette[count %
 * palette.length].
 */
package se.telsatia.map.plot.axisplot.plot2D.mandelbrot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import se.telsatia.map.main.ColorScalesHelper;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;

public class MandelbrotFrame extends JFrame {

    private static final int WIDTH = 1024;
    private static final int HEIGHT = 512;

    private final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);

    /**
     * One entry per color of the chosen scale, each holding red, green and blue as 0..255 floats
     * so that it can be passed straight to WritableRaster.setPixel.
     */
    private final float[][] palette;

    private class ImagePanel extends JPanel {
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            Graphics2D g2 = (Graphics2D)g;

            g2.drawImage(image, 0, 0, null);
        }
    }

    public static void main(String[] args) {
        MandelbrotFrame frame = new MandelbrotFrame();

        frame.setTitle("Mandelbrot Frame");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(WIDTH, HEIGHT + 50);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public MandelbrotFrame() {
        PlotContinuousColor plotContinuousColor = ColorScalesHelper.getInstance().getColorScales().get(4);

        palette = new float[plotContinuousColor.getNrColors()][];

        for (int i = 0; i < plotContinuousColor.getNrColors(); i++) {
            Color c = plotContinuousColor.getColor(i);

            palette[i] = new float[]{
                    c.getRed(),
                    c.getGreen(),
                    c.getBlue()};
        }

        getContentPane().add(new ImagePanel(), BorderLayout.CENTER);

        paintMandelbrot();
    }
    private void paintMandelbrot() {
        WritableRaster raster = image.getRaster();

        for (int px = 0; px < WIDTH; px++) {
            for (int py = 0; py < HEIGHT; py++) {
                double zx = 0.0;
                double zy = 0.0;

                // Maps px 0..1023 onto the real range [-2.5, 1.0); for example, px=512 gives
                // 3.5*0.5-2.5 = -0.75.
                double cx = 3.5 * (px / (double)WIDTH) - 2.5;
                // Maps py 0..511 onto the imaginary range [-1.0, 1.0), with imaginary values
                // growing down the screen.
                double cy = 2.0 * (py / (double)HEIGHT) - 1.0;

                int ii = 0;
                // Iterates z = z^2 + c until |z| exceeds 2 (squared magnitude above 4) or the
                // 1000-step limit is reached; since z starts at 0, at least one step always runs.
                while (zx * zx + zy * zy <= 4.0 && ii < 1000) {
                    double new_zx = zx * zx - zy * zy + cx;
                    zy = 2 * zx * zy + cy;
                    zx = new_zx;

                    ii++;
                }

                // A point that never escaped within the limit is drawn with palette[0].
                if (ii == 1000) {
                    ii = 0;
                }

                raster.setPixel(px, py, palette[ii % palette.length]);
            }
        }
    }
}
