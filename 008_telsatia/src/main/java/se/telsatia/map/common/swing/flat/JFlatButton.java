package se.telsatia.map.common.swing.flat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;

import se.telsatia.map.common.CMenuItem;

/**
 * A toolbar button without border or background until the mouse is over it, pressed or, for
 * toggles, selected. It can carry a user object and mirror itself as a menu item.
 */
public class JFlatButton extends JButton {
    /**
     * These colors only carry alpha, so they darken whatever lies behind the button: 20 of 255 on
     * rollover, 45 while selected or pressed.
     */
    private static final Color ROLLOVER_COLOR = new Color(0, 0, 0, 20);
    private static final Color SELECTED_COLOR = new Color(0, 0, 0, 45);
    private static final Color BORDER_COLOR = new Color(120, 120, 120);

    private Object object = null;
    private final boolean paintBorder;

    public JFlatButton() {
        this(true);
    }

    public JFlatButton(Icon icon) {
        this(true);
        setIcon(icon);
    }

    /**
     * A button of fixed size.
     *
     * @param paintBorder false to leave the border out, showing only the background on rollover
     */
    public JFlatButton(int width, int height, boolean paintBorder) {
        this(paintBorder);
        Dimension size = new Dimension(width, height);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
    }

    private JFlatButton(boolean paintBorder) {
        this.paintBorder = paintBorder;
        initFlat(this);
    }

    /**
     * Shared with JFlatToggleButton. With content fill and border turned off, Swing paints no
     * background of its own and paintFlat alone draws it.
     */
    static void initFlat(AbstractButton button) {
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setRolloverEnabled(true);
        button.setOpaque(false);
        button.setMargin(new Insets(2, 2, 2, 2));
    }

    /**
     * Paints the flat background and border for the button's state.
     */
    static void paintFlat(AbstractButton button, Graphics g, boolean selected, boolean paintBorder) {
        ButtonModel model = button.getModel();
        // A disabled button gets no shade at all, even when it is selected.
        if (!button.isEnabled()) {
            return;
        }
        // Pressed also needs armed, so dragging the mouse off a held button drops the darker
        // shade.
        boolean pressed = model.isArmed() && model.isPressed();
        if (!selected && !pressed && !model.isRollover()) {
            return;
        }
        // This paints on a copy, so the antialias hint and the color do not reach the icon and
        // text that super.paintComponent draws next.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(selected || pressed ? SELECTED_COLOR : ROLLOVER_COLOR);
        // Width - 1 and height - 1 keep the rounded outline inside the component, and the fill
        // uses the same rectangle so the two match.
        g2.fillRoundRect(0, 0, button.getWidth() - 1, button.getHeight() - 1, 4, 4);
        if (paintBorder) {
            g2.setColor(BORDER_COLOR);
            g2.drawRoundRect(0, 0, button.getWidth() - 1, button.getHeight() - 1, 4, 4);
        }
        g2.dispose();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The background goes first and super then draws the icon and text over it.
        paintFlat(this, g, isShownSelected(), paintBorder);
        super.paintComponent(g);
    }

    /**
     * Whether the button is painted as selected.
     */
    protected boolean isShownSelected() {
        return false;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * A new button with this one's icon, text, tooltip, object and action listeners, e.g. to show
     * the same button in a second place.
     */
    public JFlatButton copyButton() {
        // The private constructor keeps paintBorder, but a size fixed by the sized constructor is
        // not copied.
        JFlatButton copy = new JFlatButton(paintBorder);
        copy.setIcon(getIcon());
        copy.setText(getText());
        copy.setToolTipText(getToolTipText());
        copy.setObject(object);
        copy.setEnabled(isEnabled());
        for (ActionListener listener : getActionListeners()) {
            copy.addActionListener(listener);
        }
        return copy;
    }

    public JMenuItem createMenuItem() {
        return createMenuItem(null);
    }

    /**
     * A menu item with the button's icon and listeners; its text is the given one, or the
     * tooltip when null.
     */
    public JMenuItem createMenuItem(String text) {
        CMenuItem item = new CMenuItem(this);
        if (text != null) {
            item.setText(text);
        }
        item.setEnabled(isEnabled());
        // This keeps the item's enabled state in step with the button. Each call adds one more
        // listener to the button.
        addPropertyChangeListener("enabled", e -> item.setEnabled(isEnabled()));
        return item;
    }
}
