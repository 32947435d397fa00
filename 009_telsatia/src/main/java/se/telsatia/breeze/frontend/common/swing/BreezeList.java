/*
 * Shows a themed CleanUpList that tracks the model element under the pointer as mouseOverObject
 * and repaints when it changes. After setDirectclick, a press also shows a pressed state, and
 * hover changes clear the selection. updateBorder colors a given cell panel from this state.
 * Toggle mode rewrites mouse events so that plain clicks add or remove single items. Helpers cover
 * item count, lookup by name and tooltips for Entry elements.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.border.Border;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.entry.DragMoverListener;
import se.telsatia.map.common.cleanup.CleanUpList;

public class BreezeList extends CleanUpList implements BreezeListInterface {

    /**
     * Only setDirectclick sets this, together with overborder. Nothing resets either flag.
     */
    private boolean directclick = false;
    private boolean overborder = false;
    private Object mouseOverObject = null;
    /**
     * True only from a press to the next release, and set only in direct-click mode.
     */
    private boolean mousePressed = false;
    private Border emptyBorder = null;
    @Getter
    @Setter
    private boolean toggle = false;

    public BreezeList() {
        super("BreezeList");
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving the list clears the hover state, so no cell stays highlighted.
                setMouseOverObject(null);
            }

            public void mousePressed(MouseEvent e) {
                if (directclick) {
                    mousePressed = true;
                    repaint();
                }
            }

            public void mouseReleased(MouseEvent e) {
                mousePressed = false;
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {

            public void mouseMoved(MouseEvent e) {
                try {
                    // Any failure to find or read the element is ignored, and the previous hover
                    // object is kept.
                    final int index = locationToIndex(e.getPoint());
                    setMouseOverObject(getModel().getElementAt(index));
                } catch (Exception ex) {
                    // Do not care
                }
            }
        });
        try {
            // If the hand cursor cannot be obtained, the default cursor stays.
            setCursor(BreezeFrame.getHandCursor());
        } catch (Exception ex) {
        }
        final BreezeTheme theme = BreezeTheme.getInstance();
        setBackground(theme.getPanelBackground());
        setForeground(theme.getLabelForeground());
        setSelectionBackground(theme.getEntrySelectionBackground());
        setSelectionForeground(theme.getLabelForeground());
    }

    public void addScroll() {
        JViewport parent = null;
        if (getParent() instanceof JViewport) {
            parent = (JViewport) getParent();
            // Has an effect only once the list sits in a viewport. Each call adds another drag
            // listener.
            addMouseMotionListener(new DragMoverListener(parent, this));
        }
    }

    public int getItemCount() {
        final ListModel model = getModel();
        return model != null ? model.getSize() : 0;
    }

    public Object getItemAt(int idx) {
        final ListModel model = getModel();
        return model != null ? model.getElementAt(idx) : null;
    }

    public Object getObjectAt(Point point) {
        final int idx = locationToIndex(point);
        // Unlike getItemAt, there is no guard for a null model or an index of -1.
        return getModel().getElementAt(idx);
    }

    public void selectAll() {
        final ListModel model = getModel();
        if (model != null) {
            int last = model.getSize() - 1;
            // An empty model leaves the selection unchanged.
            if (last >= 0) {
                setSelectionInterval(0, last);
            }
        }

    }

    public void setDirectclick() {
        directclick = true;
        overborder = true;
    }

    public void setModel(List list) {
        setModel(new ArrayListModel(list));
    }

    public void updateBorder(Object value, JPanel panel, Color defaultBg) {
        // Does nothing unless setDirectclick has been called. value must be non-null.
        if (overborder) {
            if (value.equals(mouseOverObject)) {
                panel.setBackground(Color.gray);

                // A pressed cell turns white and keeps its current border. A hovered cell that is
                // not pressed turns gray with an empty border.
                if (mousePressed) {
                    panel.setBackground(Color.white);
                } else {
                    panel.setBorder(getEmptyBorder());
                }
            } else {

                panel.setBackground(defaultBg);
                panel.setBorder(getEmptyBorder());
            }
        }

    }

    protected void cleanUpChild() {

    }

    // In toggle mode, clicks without shift are sent on with ctrl and meta held down
    protected void processMouseEvent(MouseEvent me) {
        if (toggle) {
            int modifiers = me.getModifiersEx();
            // Both masks are added so the toggle works with whichever key the platform uses to
            // toggle selection. Shift clicks pass unchanged, so range selection still works.
            if ((modifiers & MouseEvent.SHIFT_DOWN_MASK) == 0) modifiers |= MouseEvent.CTRL_DOWN_MASK | MouseEvent.META_DOWN_MASK;
            // The copy keeps every field except the modifiers.
            MouseEvent toggleEvent = new MouseEvent((Component) me.getSource(), me.getID(), me.getWhen(),
                    modifiers, me.getX(), me.getY(), me.getXOnScreen(), me.getYOnScreen(), me.getClickCount(),
                    me.isPopupTrigger(), me.getButton());
            super.processMouseEvent(toggleEvent);
        } else {
            super.processMouseEvent(me);
        }
    }

    private Border getEmptyBorder() {
        if (emptyBorder == null) {
            emptyBorder = BorderFactory.createEmptyBorder();
        }

        return emptyBorder;
    }

    public Object getMouseOverObject() {
        return mouseOverObject;
    }

    private void setMouseOverObject(Object mouseOverObject) {
        // Compares by identity. A change repaints the list and, in direct-click mode, clears the
        // selection, so no selection outlasts the hover.
        if (this.mouseOverObject != mouseOverObject) {
            this.mouseOverObject = mouseOverObject;
            repaint();
            if (directclick) {
                clearSelection();
            }
        }
    }

    public int getIndexOf(String name) {
        // Returns the first index whose item's toString equals name, or -1 when none does.
        for (int i = 0; i < getItemCount(); i++) {
            final Object itemAt = getItemAt(i);
            if (itemAt.toString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public String getToolTipText(MouseEvent event) {
        // The index is that of the nearest cell, so the area below the last row shows the last
        // item's tooltip. Only Entry elements get a tooltip.
        final int index = locationToIndex(event.getPoint());
        if (index > -1) {
            final Object object = getModel().getElementAt(index);
            if (object instanceof Entry) {
                return object.toString();
            }
        }

        return null;
    }
}
