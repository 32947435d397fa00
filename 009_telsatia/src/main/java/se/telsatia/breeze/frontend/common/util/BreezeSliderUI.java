/*
 * Custom Swing painter for a JSlider that draws a thin rounded track with a coloured fill up to
 * the thumb, and a round or pointed thumb. calculateTrackRect shrinks the track BasicSliderUI
 * computes and stores it in trackShape, and calculateThumbLocation then centres the thumb on that
 * adjusted trackRect. The painting code reads both and reuses trackShape. The track listener keeps
 * the hover and pressed flags that paintThumb reads to pick the thumb colour, and it makes a press
 * beside the thumb jump the thumb to the press.
 */
package se.telsatia.breeze.frontend.common.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

import lombok.Setter;

import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

/**
 * Horizontal sliders use TRACK_HEIGHT as the bar thickness and vertical ones use TRACK_WIDTH, and
 * getThumbSize returns THUMB_SIZE.
 */
public class BreezeSliderUI extends BasicSliderUI {

    public static final int TRACK_HEIGHT = 4;
    public static final int TRACK_WIDTH = 8;
    public static final int TRACK_ARC = 5;
    public static final Dimension THUMB_SIZE = new Dimension(12, 12);

    // the rounded shape used to draw the track
    private final RoundRectangle2D.Float trackShape = new RoundRectangle2D.Float();

    // is the thumb pressed? used to pick the thumb color
    private boolean pressed = false;

    // is the mouse over the thumb? used to pick the thumb color
    private boolean hover = false;

    /**
     * When true the thumb is drawn by createDirectionalThumbShape instead of as an oval.
     */
    private final boolean isDirectionalThumb;

    /**
     * When true paintTrack draws only the background track and skips the filled part.
     */
    @Setter
    private boolean noPaintFilledTrack;

    public BreezeSliderUI(final JSlider slider) {
        this(slider, false);
    }

    public BreezeSliderUI(final JSlider slider, boolean isDirectionalThumb) {
        super(slider);
        this.isDirectionalThumb = isDirectionalThumb;
    }

    @Override
    protected TrackListener createTrackListener(JSlider slider) {
        return new TrackListener() {

            // A null event or a disabled slider counts as not over the thumb, so hover and pressed
            // cannot light up a disabled thumb.
            private boolean isOverThumb(MouseEvent e) {
                return e != null && slider.isEnabled()
                        && thumbRect.contains(e.getX(), e.getY());
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                setThumbHover(isOverThumb(e));
                super.mouseEntered(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setThumbHover(false);
                super.mouseExited(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                setThumbHover(isOverThumb(e));
                super.mouseMoved(e);
            }

            public void mousePressed(MouseEvent e) {
                // Runs before the enabled check, so on a disabled slider the pressed flag is
                // cleared.
                setThumbPressed(isOverThumb(e));

                if (!slider.isEnabled()) {
                    return;
                }

                int x = e.getX();
                int y = e.getY();

                // Refreshes thumbRect so the hit test below uses the current layout.
                calculateGeometry();

                if (thumbRect.contains(x, y)) {
                    super.mousePressed(e);
                    return;
                }

                // Move the press onto the thumb center so the thumb jumps to the click location.
                int dx = (thumbRect.x + thumbRect.width / 2) - x;
                int dy = (thumbRect.y + thumbRect.height / 2) - y;
                // Example: thumb x=50, width 12, press at x=100 gives dx=-44, so the superclass
                // sees x=56 on the thumb and starts a drag from the thumb centre.
                e.translatePoint(dx, dy);

                // Now process just like a mouse drag.
                super.mousePressed(e);
                e.translatePoint(-dx, -dy);
                // With the point moved back to the real press, the drag puts the thumb centre
                // under the pointer.
                mouseDragged(e);

                // The thumb is now under the pointer, so it is shown pressed even though
                // isOverThumb was false at the start.
                setThumbPressed(true);
            }

            private void setThumbHover(boolean hover) {
                // Repaints only on a change and only inside thumbRect, so mouse moves don't
                // repaint the whole slider.
                if (hover != BreezeSliderUI.this.hover) {
                    BreezeSliderUI.this.hover = hover;
                    slider.repaint(thumbRect);
                }
            }

            private void setThumbPressed(boolean pressed) {
                if (BreezeSliderUI.this.pressed != pressed) {
                    BreezeSliderUI.this.pressed = pressed;
                    slider.repaint(thumbRect);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                pressed = false;
                super.mouseReleased(e);
            }
        };
    }

    @Override
    protected void calculateTrackRect() {
        super.calculateTrackRect();
        if (isHorizontal()) {
            // Centres the thin bar in the original area, e.g. y=10, height=20 becomes y=18,
            // height=4.
            trackRect.y = trackRect.y + (trackRect.height - TRACK_HEIGHT) / 2;
            trackRect.height = TRACK_HEIGHT;
        } else {
            trackRect.x = trackRect.x + (trackRect.width - TRACK_WIDTH) / 2;
            trackRect.width = TRACK_WIDTH;
        }
        //make a rectangle for later use
        trackShape.setRoundRect(trackRect.x, trackRect.y, trackRect.width, trackRect.height, TRACK_ARC, TRACK_ARC);
    }

    @Override
    protected void calculateThumbLocation() {
        super.calculateThumbLocation();
        if (isHorizontal()) {
            // Reads the already narrowed trackRect, e.g. track y=18, height 4 and thumb height 12
            // give y=14, so both centres are at 20.
            thumbRect.y = trackRect.y + (trackRect.height - thumbRect.height) / 2;
        } else {
            thumbRect.x = trackRect.x + (trackRect.width - thumbRect.width) / 2;
        }
    }

    @Override
    protected Dimension getThumbSize() {
        return THUMB_SIZE;
    }

    private boolean isHorizontal() {
        return slider.getOrientation() == JSlider.HORIZONTAL;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D) g;
        // Set before super.paint so the track and thumb shapes are drawn with smooth edges.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        super.paint(g2, c);
    }

    @Override
    public void paintTrack(Graphics g) {

        Graphics2D g2D = (Graphics2D) g;
        // Saved because the steps below replace or narrow the clip, and it is restored after each.
        Shape clip = g2D.getClip();

        boolean inverted = slider.getInverted();

        g2D.setColor(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());

        //draw the shadow of the shape
        g2D.fill(trackShape);

        g2D.setColor(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
        g2D.setClip(trackShape);
        // Fills the shape again one pixel lower inside its own outline, then resets y from
        // trackRect so the shared shape does not drift down on each repaint.
        trackShape.y = trackShape.y + 1;
        g2D.fill(trackShape);
        trackShape.y = trackRect.y;
        g2D.setClip(clip);

        if (noPaintFilledTrack) {
            return;
        }

        if (isHorizontal()) {
            if (slider.getComponentOrientation().isLeftToRight()) {
                // Flipping for left-to-right means a non-inverted slider clips to the part left of
                // the thumb centre, filling from the minimum end; right-to-left fills the right
                // part.
                inverted = !inverted;
            }
            int knobPos = thumbRect.x + thumbRect.width / 2;
            if (inverted) {
                // clipRect intersects with the current clip, so the fill stays inside the visible
                // area and the clip is restored afterwards.
                g2D.clipRect(0, 0, knobPos, slider.getHeight());
            } else {
                g2D.clipRect(knobPos, 0, slider.getWidth() - knobPos,
                        slider.getHeight());
            }
        } else {
            int knobPos = thumbRect.y + thumbRect.height / 2;
            if (inverted) {
                g2D.clipRect(0, 0, slider.getHeight(), knobPos);
            } else {
                // For vertical sliders the non-inverted case fills from the thumb centre down.
                g2D.clipRect(0, knobPos, slider.getWidth(),
                        slider.getHeight() - knobPos);
            }
        }

        if (slider.isEnabled()) {
            g2D.setColor(BreezeTheme.getInstance().getProgressBarColor());
        } else {
            g2D.setColor(BreezeTheme.getInstance().getLabelForegroundDifuse());
        }

        g2D.fill(trackShape);
        g2D.setClip(clip);

    }

    @Override
    public void paintThumb(Graphics g) {

        // check the ui status
        if (slider.isEnabled() && slider.getMinimum() != slider.getMaximum()) {
            if (pressed) {
                g.setColor(BreezeTheme.getInstance().getSliderThumbColor().brighter());
            } else if (hover) {
                g.setColor(BreezeTheme.getInstance().getSliderThumbFocusColor());
            } else {
                g.setColor(BreezeTheme.getInstance().getSliderThumbColor());
            }
        } else {
            g.setColor(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse());
        }

        if (isDirectionalThumb) {
            // Draws on a copy so the translate does not leak into the caller's Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(thumbRect.x, thumbRect.y);
            // The height is 3 pixels more than THUMB_SIZE, so the point reaches below thumbRect.
            g2.fill(createDirectionalThumbShape(0, 0, THUMB_SIZE.width, THUMB_SIZE.height + 3));
            g2.dispose();
        } else {
            g.fillOval(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height);
        }

    }

    /**
     * Builds a box with a point at the bottom centre; topHeight is half the width so the sloped
     * sides meet at 45 degrees. Example: width 12, height 15 puts the shoulders at y+9 and the
     * point at (x+6, y+15).
     */
    public static Shape createDirectionalThumbShape(float x, float y, float width, float height) {
        float topHeight = width / 2;
        Path2D shape = new Path2D.Float(Path2D.WIND_NON_ZERO, 9);

        shape.moveTo(x + topHeight, y + height); // bottom

        shape.lineTo(x, y + (height - topHeight));
        shape.lineTo(x, y);
        shape.quadTo(x, y, x, y);
        shape.lineTo(x + width, y);
        shape.quadTo(x + width, y, x + width, y);
        shape.lineTo(x + width, y + (height - topHeight));

        shape.closePath();
        return shape;
    }

    /**
     * don't paint focus
     */
    @Override
    public void paintFocus(Graphics g) {
    }
}
