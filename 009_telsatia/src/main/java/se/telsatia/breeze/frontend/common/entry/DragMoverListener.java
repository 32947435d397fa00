package se.telsatia.breeze.frontend.common.entry;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Scrolls a list or tree by dragging it, as on a touch screen: the view follows the pointer and
 * stops at the edges of the component.
 */
public class DragMoverListener extends MouseMotionAdapter {
    private final JViewport viewport;
    private final JComponent component;
    // Last pointer position in viewport coordinates, which stay put while the view moves.
    private Point lastPoint;

    public DragMoverListener(JViewport viewport, JComponent component) {
        this.viewport = viewport;
        this.component = component;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Keeps the start point current, so the first drag moves from where the pointer was.
        lastPoint = SwingUtilities.convertPoint(component, e.getPoint(), viewport);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        Point point = SwingUtilities.convertPoint(component, e.getPoint(), viewport);
        // A drag with no recorded point only records it, so the view does not jump.
        if (lastPoint != null) {
            Point view = viewport.getViewPosition();
            // When the component is smaller than the viewport the limit is 0, so the view stays
            // put.
            int maxX = Math.max(0, component.getWidth() - viewport.getWidth());
            int maxY = Math.max(0, component.getHeight() - viewport.getHeight());
            // The view moves against the pointer so the content follows it: view 100, pointer 50
            // to 70 gives 80.
            view.x = Math.max(0, Math.min(maxX, view.x + lastPoint.x - point.x));
            view.y = Math.max(0, Math.min(maxY, view.y + lastPoint.y - point.y));
            viewport.setViewPosition(view);
        }
        lastPoint = point;
    }
}
