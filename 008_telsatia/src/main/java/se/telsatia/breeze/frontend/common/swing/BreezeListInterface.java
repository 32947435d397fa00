/*
 * A small list contract for mouse and key listeners, hit-testing a point, reading the selection
 * and checking whether the list is enabled.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

public interface BreezeListInterface {
    void addMouseListener(MouseListener listener);

    void addKeyListener(KeyListener breezeListEventListener);

    Object getObjectAt(Point clickedPoint);

    Object getSelectedValue();

    boolean isEnabled();
}
