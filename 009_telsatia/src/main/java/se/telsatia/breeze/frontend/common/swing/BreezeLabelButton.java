/*
 * Shows a transparent panel holding one BreezeLabel that acts like a link-style button. When a
 * click callback is given, a mouse listener underlines the label and shows the hover icon while
 * the pointer is over the panel, restores the normal icon on exit, and runs the callback on a
 * completed left click. updateIcon builds three icon variants (normal, hover and grayed), and
 * setEnabled and the hover handlers switch between them. doClick fires the same click path from
 * code.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.FilteredImageSource;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class BreezeLabelButton extends JPanel implements BreezeButtonInterface {

    private final BreezeLabel label;

    private ImageIcon hoverIcon;
    private ImageIcon resourceIcon;
    private ImageIcon grayedIcon;
    /**
     * Resource name of the icon. When null, updateIcon does nothing, so all three icon fields stay
     * null and the label shows no icon.
     */
    private final String icon;

    /**
     * Kept so setEnabled(true) can restore the caller's color after the disabled color has been
     * shown.
     */
    private Color fgColor;

    public BreezeLabelButton(String text) {
        this(text, null, null);
    }

    public BreezeLabelButton(String text, String icon, final EntryMainHelper.ClickCallBack click) {
        this.icon = icon;

        setOpaque(false);
        label = new BreezeLabel(text);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The label must already exist here, because updateIcon sets its icon.
        updateIcon();
        if (click != null) {
            // The adapter gets this panel so that its press and release tracking checks this
            // panel's bounds and enabled state.
            addMouseListener(new BreezeLabelButton.OnClickMouseAdapter(this) {
                public void onClicked(MouseEvent mouseEvent) {
                    click.doClick();
                }

                public void mouseEntered(MouseEvent e) {
                    // Hover changes are skipped while disabled, so the grayed icon and diffuse
                    // color set by setEnabled(false) stay in place.
                    if (isEnabled()) {
                        if (hoverIcon != null) {
                            label.setIcon(hoverIcon);
                        }
                        label.setUnderline(true);
                    }
                }

                public void mouseExited(MouseEvent e) {
                    if (isEnabled()) {
                        if (resourceIcon != null) {
                            label.setIcon(resourceIcon);
                        }
                        label.setUnderline(false);
                    }
                }
            });
        }
        add(label);
    }

    /**
     * Fires listeners that are ButtonMouseAdapter or OnClickMouseAdapter instances, including the
     * OnClickMouseAdapter added by the constructor.
     */
    public void doClick() {
        requestFocus();
        // Each synthetic event is a BUTTON1 event at (0,0) with zero modifiers and click count.
        // onClicked is called directly, so the pressed tracking and isEnabled check in
        // mouseReleased do not apply here.
        for (MouseListener mouseListener : getMouseListeners()) {
            if (mouseListener instanceof ButtonMouseAdapter) {
                ((ButtonMouseAdapter) mouseListener).triggerEvent(new MouseEvent(this, 0, System.currentTimeMillis(), 0, 0, 0, 0, true, MouseEvent.BUTTON1));
            } else if (mouseListener instanceof OnClickMouseAdapter) {
                ((OnClickMouseAdapter) mouseListener).onClicked(new MouseEvent(this, 0, System.currentTimeMillis(), 0, 0, 0, 0, true, MouseEvent.BUTTON1));
            }
        }
    }

    /**
     * Rebuilds all icons from the resource. The grayed variant depends on the current dark-mode
     * flag, so it is recomputed on each call.
     */
    public void updateIcon() {
        if (icon != null) {
            resourceIcon = ImageHelper.getResourceIcon(icon);
            hoverIcon = ImageHelper.createHoverIcon(resourceIcon);
            final boolean darkMode = BreezeTheme.getInstance().isDarkMode();
            // In dark mode the filter does not brighten and uses 95 percent gray. In light mode it
            // brightens and uses 50.
            grayedIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
                    new FilteredImageSource(resourceIcon.getImage().getSource(), new GrayFilter(!darkMode, darkMode ? 95 : 50))));
            // Sets the normal icon whatever the current enabled state is.
            label.setIcon(resourceIcon);
        }
    }

    public void setFontStyle(int val) {
        label.setFontStyle(val);
    }

    public void setFontSize(int size) {
        label.setFontSize(size);
    }


    /**
     * Can be called from the JPanel constructor while the look and feel installs its colors,
     * before label is assigned, which is why label is checked for null.
     */
    public void setForeground(Color fg) {
        this.fgColor = fg;

        if (label != null) {
            label.setForeground(fg);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            label.setIcon(resourceIcon);
        } else {
            label.setIcon(grayedIcon);
        }

        // A disabled button uses the theme's diffuse color. Enabling it restores the last value
        // given to setForeground.
        label.setForeground(enabled ? fgColor : BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
    }

    /**
     * Turns press and release into a click. onClicked runs only when a left press and a later
     * release both belong to the same enabled panel, and the release point lies inside it.
     */
    public static class OnClickMouseAdapter extends MouseAdapter {
        /**
         * Static, so it is shared by all instances. A press on one panel followed by a release on
         * another fires neither.
         */
        private static JPanel lastPressed = null;
        private final JPanel associatedPanel;

        public OnClickMouseAdapter(JPanel panel) {
            associatedPanel = panel;
        }

        public void mousePressed(MouseEvent mouseEvent) {
            if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
                lastPressed = associatedPanel;
            } else {
                // A non-left press clears the mark, so the release that follows it never counts as
                // a click.
                lastPressed = null;
            }
        }

        public void mouseReleased(MouseEvent mouseEvent) {
            if (lastPressed == associatedPanel && associatedPanel.isEnabled()) {
                // Release coordinates are relative to the panel. With width 100, x = 99 counts as
                // inside and x = 100 does not.
                if (isInsidePanel(mouseEvent)) {
                    onClicked(mouseEvent);
                    // Cleared only after a click. A release outside the panel leaves the mark set
                    // until the next press.
                    lastPressed = null;
                }
            }
        }

        private boolean isInsidePanel(MouseEvent mouseEvent) {
            return mouseEvent.getX() >= 0 && mouseEvent.getX() < associatedPanel.getWidth()
                    && (mouseEvent.getY() >= 0 && mouseEvent.getY() < associatedPanel.getHeight());
        }

        /**
         * Empty hook, overridden to react to a click.
         */
        public void onClicked(MouseEvent mouseEvent) {
        }
    }
}
