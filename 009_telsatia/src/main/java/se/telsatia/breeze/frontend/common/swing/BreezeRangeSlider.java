/*
 * Provides a two-thumb range slider whose lower value is the model value and whose upper value is
 * value plus extent, with both setters clamping so the thumbs stay in order. The nested UI keeps a
 * second thumb rectangle next to the base one, fills a band between the two thumb centres, and
 * paints the upper thumb by briefly swapping it into thumbRect. Its track listener picks the thumb
 * on press, routes each move to setValue or setUpperValue, then recomputes both rectangles and
 * repaints.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider with two thumbs that select a range. The lower thumb is the slider value and the upper
 * thumb is value + extent, so the range never inverts. A press moves the nearer thumb.
 */
public class BreezeRangeSlider extends JSlider {

    /**
     * The extent is set after super so the upper thumb lands on high: (0, 100, 20, 60) gives value
     * 20 and extent 40.
     */
    public BreezeRangeSlider(int min, int max, int low, int high) {
        super(min, max, low);
        setExtent(high - low);
        setOpaque(false);
    }

    @Override
    public void updateUI() {
        // Installs the two-thumb UI on every look-and-feel update, so the second thumb is never
        // replaced by the default slider UI.
        setUI(new RangeSliderUI(this));
        updateLabelUIs();
    }

    @Override
    public void setValue(int value) {
        // Reads the upper value first so it stays fixed and the extent absorbs the move: with
        // value 20 and upper 60, setValue(70) clamps to 60 with extent 0, and setValue(10) gives
        // extent 50.
        int upper = getUpperValue();
        // The lower thumb stays between the minimum and the upper thumb.
        int newValue = Math.max(getMinimum(), Math.min(value, upper));
        // Value and extent change in one call, so the model never holds the new value with the old
        // extent.
        getModel().setRangeProperties(newValue, upper - newValue, getMinimum(), getMaximum(), getValueIsAdjusting());
    }

    public int getUpperValue() {
        return getValue() + getExtent();
    }

    public void setUpperValue(int value) {
        // The upper thumb stays between the lower thumb and the maximum.
        int upper = Math.max(getValue(), Math.min(value, getMaximum()));
        // Only the extent changes: with value 20, setUpperValue(10) clamps to 20 and leaves extent
        // 0.
        setExtent(upper - getValue());
    }

    private static class RangeSliderUI extends BasicSliderUI {
        /**
         * Same size as thumbRect, placed at the upper value.
         */
        private final Rectangle upperThumbRect = new Rectangle();
        /**
         * Set on each press and read by every later drag until the next press.
         */
        private boolean upperDragging;

        RangeSliderUI(BreezeRangeSlider slider) {
            super(slider);
        }

        private BreezeRangeSlider rangeSlider() {
            return (BreezeRangeSlider) slider;
        }

        @Override
        protected TrackListener createTrackListener(JSlider slider) {
            // Replaces the default track handling with the nearest-thumb logic below.
            return new RangeTrackListener();
        }

        @Override
        protected void calculateThumbSize() {
            super.calculateThumbSize();
            upperThumbRect.setSize(thumbRect.width, thumbRect.height);
        }

        @Override
        protected void calculateThumbLocation() {
            super.calculateThumbLocation();
            int upperPosition = xPositionForValue(rangeSlider().getUpperValue());
            upperThumbRect.x = upperPosition - upperThumbRect.width / 2;
            // Uses the same vertical placement as the lower thumb.
            upperThumbRect.y = trackRect.y;
        }

        @Override
        public void paintTrack(Graphics g) {
            super.paintTrack(g);
            // The selected range is drawn over the track between the two thumbs.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(BreezeTheme.getInstance().getSliderThumbColor());
            int lowX = thumbRect.x + thumbRect.width / 2;
            int highX = upperThumbRect.x + upperThumbRect.width / 2;
            int y = trackRect.y + trackRect.height / 2 - 2;
            g2.fillRect(lowX, y, highX - lowX, 4);
            g2.dispose();
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            // super.paint draws the lower thumb at thumbRect; paintThumb only draws there, so the
            // upper rectangle is swapped in and the lower one restored for later hit tests.
            Rectangle lowerThumb = new Rectangle(thumbRect);
            thumbRect.setBounds(upperThumbRect);
            paintThumb(g);
            thumbRect.setBounds(lowerThumb);
        }

        private class RangeTrackListener extends TrackListener {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!slider.isEnabled()) {
                    return;
                }
                // The press drives the nearer thumb. On a tie, a press right of the upper centre
                // takes the upper thumb and one left of it the lower. A press exactly on
                // coinciding thumbs takes the upper one unless it is at the maximum, so thumbs
                // stacked at the maximum can still be pulled apart.
                int lowDistance = Math.abs(e.getX() - (thumbRect.x + thumbRect.width / 2));
                int highCenter = upperThumbRect.x + upperThumbRect.width / 2;
                int highDistance = Math.abs(e.getX() - highCenter);
                if (highDistance != lowDistance) {
                    upperDragging = highDistance < lowDistance;
                } else if (e.getX() != highCenter) {
                    upperDragging = e.getX() > highCenter;
                } else {
                    upperDragging = rangeSlider().getUpperValue() < slider.getMaximum();
                }
                // Marks the value as adjusting from press to release, so listeners can tell a drag
                // in progress from its end.
                slider.setValueIsAdjusting(true);
                moveTo(e.getX());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (slider.isEnabled()) {
                    moveTo(e.getX());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                slider.setValueIsAdjusting(false);
            }

            private void moveTo(int x) {
                // The setters clamp the value, so a drag past the other thumb stops at it.
                int value = valueForXPosition(x);
                if (upperDragging) {
                    rangeSlider().setUpperValue(value);
                } else {
                    rangeSlider().setValue(value);
                }
                // Both rectangles are rebuilt from the new values before the repaint.
                calculateThumbLocation();
                slider.repaint();
            }
        }
    }
}
