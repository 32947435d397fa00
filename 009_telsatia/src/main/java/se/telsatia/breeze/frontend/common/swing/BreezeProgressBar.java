/*
 * Draws a rounded progress bar through a custom UI delegate that clips every paint to a rounded
 * inner rectangle. The constructor writes look-and-feel defaults into UIManager and only then
 * installs the delegate, which reads them. Determinate mode fills a box from the left in
 * proportion to the completed fraction. Indeterminate mode fills the whole bar with a cyclic
 * gradient whose start shifts on every repaint. A small main method animates one bar from 0 to 100
 * and then switches it to indeterminate.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;

import se.telsatia.breeze.frontend.RoundedBorder;

/**
 * A JProgressBar with rounded corners:<br>
 * 0-100%: a box that fills from the left<br>
 * Indeterminate: a moving cyclic gradient over the whole bar<br>
 */
public class BreezeProgressBar extends JProgressBar {

    private static final long radius = 10;

    public BreezeProgressBar() {

        // These UIManager entries are global defaults, so progress bars created after this point
        // also pick them up; they must be set before setUI below, because installing the delegate
        // copies its colors, border, font and timing from them.
        UIManager.put("ProgressBar.foreground", BreezeTheme.getInstance().getProgressBarColor());
        UIManager.put("ProgressBar.background", BreezeTheme.getInstance().getSettingPanelBackground());
        UIManager.put("ProgressBar.selectionForeground", Color.white);
        UIManager.put("ProgressBar.repaintInterval", 25);
        UIManager.put("ProgressBar.cycleTime", 6000);
        UIManager.put("ProgressBar.border", new RoundedBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse(),
                (int) radius, 1));
        UIManager.put("ProgressBar.cellSpacing", 0);
        UIManager.put("ProgressBar.cellLength", 1);
        UIManager.put("ProgressBar.font", new Font("Tahoma", Font.PLAIN, 12));

        setStringPainted(true);
        setDoubleBuffered(true);

        setUI(new BreezeProgressBarUI());
    }

    @Override
    public void setIndeterminate(boolean value) {
        super.setIndeterminate(value);
        // Hides the percentage text while indeterminate; a later setStringPainted(true) turns it
        // back on.
        setStringPainted(!value);  // Disable stringPainted for indeterminate mode
    }

    private static class BreezeProgressBarUI extends BasicProgressBarUI {
        @Override
        protected int getBoxLength(int availableLength, int otherDimension) {
            return availableLength;
        }


        @Override
        protected void paintDeterminate(Graphics g, JComponent c) {
            // A null Result, when the graphics are not 2D or the inner area is empty, fails the
            // pattern match and nothing is drawn.
            if (setClippingAndGetBorder(g) instanceof Result result) {
                Graphics2D g2 = result.g2;
                int barRectWidth = result.barRectWidth;
                int barRectHeight = result.barRectHeight;
                java.awt.Insets b = result.b;

                // Fill width is the inner width scaled by the fraction complete, for example 380 ×
                // 0.25 = 95 pixels.
                int width = (int) Math.round(barRectWidth * progressBar.
                        getPercentComplete());
                long radii = progressBar.getPercentComplete() < 100 ? 0 : radius;

                if (width > 0) {
                    g2.setColor(progressBar.getForeground());
                    g2.fill(new java.awt.geom.RoundRectangle2D.Float(b.left, b.top, width, barRectHeight, radii, radii));
                }

                if (progressBar.isStringPainted()) {
                    paintText(g2, b.left, b.top, barRectWidth, barRectHeight);
                }
            }
        }

        @Override
        protected void paintIndeterminate(Graphics g, JComponent c) {
            if (setClippingAndGetBorder(g) instanceof Result result) {

                Graphics2D graphics2D = result.g2;
                int barRectWidth = result.barRectWidth;
                java.awt.Insets b = result.b;

                int barRectHeight = result.barRectHeight;

                graphics2D.setPaint(getGradientPaint(barRectWidth, b));
                graphics2D.fill(new java.awt.geom.RoundRectangle2D.Float(b.left, b.top, barRectWidth, barRectHeight, radius, radius));

                if (progressBar.isStringPainted()) {
                    paintText(graphics2D, b.left, b.top, barRectWidth, barRectHeight);
                }
            }
        }

        /**
         * Shared animation state: each indeterminate repaint moves the gradient start 10 pixels
         * further.
         */
        private int animationIndex  = 0;

        // A cyclic gradient of 50% of the frame width that moves 10 pixels on each call.
        private java.awt.GradientPaint getGradientPaint(int barRectWidth, Insets b) {
            int frameWidth = barRectWidth / 2;

            // With b.left 1 and width 380, the start runs 11, 21, and so on; once it passes 380
            // the index resets to 0, though that call still uses the overshooting value.
            int currentIncrement = b.left + (animationIndex += 10);
            if (currentIncrement > barRectWidth) {
                animationIndex = 0;
            }

            // The cyclic gradient repeats every two frame widths, so the pattern covers the bar
            // wherever its start lies.
            return new GradientPaint(
                    currentIncrement, b.top,
                    progressBar.getForeground(),
                    currentIncrement + frameWidth, b.top,
                    BreezeTheme.getInstance().getProgressGradientBackground(), true);

        }

        private record Result(Graphics2D g2, Insets b, int barRectWidth, int barRectHeight) {
        }

        /**
         * Inner rectangle is the component size minus the border insets; a zero or negative width
         * or height returns null.
         */
        private Result setClippingAndGetBorder(Graphics g) {
            if (g instanceof Graphics2D g2) {
                Insets b = progressBar.getInsets(); // area for border
                int barRectWidth = progressBar.getWidth() - (b.right + b.left);
                int barRectHeight = progressBar.getHeight() - (b.top + b.bottom);

                if (barRectWidth <= 0 || barRectHeight <= 0) {
                    return null;
                }

                java.awt.geom.RoundRectangle2D.Float clip = new java.awt.geom.RoundRectangle2D.Float(b.left, b.top, barRectWidth, barRectHeight, radius, radius);
                // Replaces the clip on the caller's Graphics, so the background fill, the bar and
                // the text all stay inside the rounded corners.
                g2.setClip(clip);
                g2.setColor(BreezeTheme.getInstance().getProgressBackground());
                g2.fill(clip);
                return new Result(g2, b, barRectWidth, barRectHeight);
            } else {
                return null;
            }
        }

        protected void paintText(Graphics g, int x, int y, int width, int height) {
            if (g instanceof Graphics2D g2) {

                // JProgressBar returns its set string or, when none is set, the formatted
                // percentage.
                String text = progressBar.getString();
                Point renderLocation = getStringPlacement(g2, text, width, height);
                g2.setColor(BreezeTheme.getInstance().getProgressForeground());
                // The placement is relative to the inner rectangle, so the inset offsets are added
                // here.
                g2.drawString(text, renderLocation.x + x, renderLocation.y + y);
            }
        }

        protected Point getStringPlacement(Graphics g, String text,
                                           int width, int height) {
            FontMetrics fm = g.getFontMetrics(progressBar.getFont());
            int stringWidth = fm.stringWidth(text);

            // Center the text both horizontally and vertically
            int x = (width - stringWidth) / 2;
            // Baseline that centers the glyphs vertically; for example, with height 18, ascent 12,
            // descent 3 and leading 0, it gives (18 + 12 − 3) / 2 = 13 after integer division.
            int y = (height + fm.getAscent() - fm.getLeading() - fm.getDescent()) / 2;

            return new Point(x, y);
        }
    }

    // just for testing
    public static void main(String[] args) {
        javax.swing.SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Test BreezeProgressBar");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(400, 100);

            BreezeProgressBar progressBar = new BreezeProgressBar();
            progressBar.setIndeterminate(false);
            progressBar.setValue(0);
            progressBar.setStringPainted(true);

            frame.setLayout(new BorderLayout());
            frame.add(progressBar, BorderLayout.CENTER);

            // Every 50 ms the value grows by one; at 100, the default maximum, the bar turns
            // indeterminate and the timer stops itself.
            javax.swing.Timer timer = new javax.swing.Timer(50, (ActionEvent e) -> {
                int value = progressBar.getValue() + 1;
                progressBar.setValue(value);
                if (value >= 100) {
                    progressBar.setIndeterminate(true);
                    progressBar.setStringPainted(false);
                    ((javax.swing.Timer) e.getSource()).stop();
                }
            });
            timer.start();

            frame.setVisible(true);
        });
    }
}
