/*
 * Declares mouse-listener registration, point lookup, selected value and enabled state for list
 * components.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Point;
import java.awt.event.MouseListener;

public interface BreezeListInterface
{

    void addMouseListener(MouseListener listener);

    Object getObjectAt(Point point);

    Object getSelectedValue();

    boolean isEnabled();

}
