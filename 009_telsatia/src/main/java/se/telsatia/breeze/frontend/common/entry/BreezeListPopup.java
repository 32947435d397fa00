/*
 * A white popup menu whose items share one fixed size and font, shown centred horizontally just
 * above the point it is opened at, with a thin grey border drawn inside its edge; items can also
 * be clicked by their text.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class BreezeListPopup extends JPopupMenu {
    protected final static BasicStroke normalStroke =
            new BasicStroke(1.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0F);

    private final int height = 50;

    private final Color foreground = new Color(30, 30, 30);

    private final Color border = new Color(205, 205, 205);

    public BreezeListPopup() {
        super();
        setBackground(Color.white);
    }

    @Override
    public JMenuItem add(String text) {
        JMenuItem menuItem = new JMenuItem();
        Font f = menuItem.getFont();
        menuItem.setForeground(foreground);
        menuItem.setFont(new Font(f.getName(), f.getStyle(), 16));
        menuItem.setText(text);
        int width = 350;
        menuItem.setMinimumSize(new Dimension(width, height));
        menuItem.setPreferredSize(new Dimension(width, height));
        add(menuItem);
        return menuItem;
    }

    @Override
    public void show(Component invoker, int x, int y) {
        // The size is set before super.show so that getWidth and getHeight give the offsets: three
        // items make it 150 high, shown at x − 50, y − 150. Each component counts 50, the same as
        // the height field.
        setSize(100, getComponentCount() * 50);
        super.show(invoker, x - getWidth() / 2, y - getHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Does not call super: it fills the background, then draws a 1-pixel border inset by one
        // pixel, and width − 3 keeps its right and bottom edges inside the component.
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setStroke(normalStroke);
        g2.setColor(border);
        g2.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
    }

    public void clickItemWithText(String text) {
        // Clicks only the first item whose text matches exactly, and throws if none does.
        for (Component component : getComponents()) {
            if (component instanceof JMenuItem) {
                JMenuItem menuItem = (JMenuItem) component;
                if (menuItem.getText().equals(text)) {
                    menuItem.doClick();
                    return;
                }
            }
        }
        throw new RuntimeException("No item with text '" + text + "' found in popup");
    }
}
