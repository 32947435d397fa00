package se.telsatia.map.common.swing.flat;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * A group of toggle buttons shown as one: the box shows the chosen button's icon and
 * clicks it; the arrow at its right side drops down the others to choose from.
 */
public class JFlatToggleButtonComboBox extends JFlatButtonComboBox {
    private boolean arrowPressed = false;

    public JFlatToggleButtonComboBox() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The hit area is the arrow width plus 2 pixels from the right edge: x >= 21 for a
                // 30 wide box. It is recorded on press and read when the action fires.
                arrowPressed = e.getX() >= getWidth() - ARROW_WIDTH - 2;
            }
        });
    }

    @Override
    protected void buttonPressed() {
        AbstractButton selected = getSelectedButton();
        if (arrowPressed || selected == null) {
            // The flag is cleared so the next click on the body clicks the button again. Without a
            // selected button, every click opens the list.
            arrowPressed = false;
            showPopup();
        } else {
            selected.doClick();
        }
    }

    @Override
    protected JMenuItem createEntryItem(AbstractButton button) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(button.getToolTipText(), button.getIcon(), button.isSelected());
        item.setEnabled(button.isEnabled());
        item.addActionListener(e -> setSelectedButtonAndClick(button));
        return item;
    }

    @Override
    public void setSelectedButton(AbstractButton button) {
        super.setSelectedButton(button);
        if (button != null) {
            // A null button keeps the last icon.
            setIcon(button.getIcon());
        }
    }

    @Override
    protected boolean isShownSelected() {
        AbstractButton selected = getSelectedButton();
        return selected != null && selected.isSelected();
    }
}
