/*
 * A themed checkbox that draws image icons from the classpath and reports each item change to a
 * CheckBoxCallback with the state after the change. It can also carry an attached object.
 * BreezeCheckBoxWithUsage puts such a checkbox next to an italic usage label and forwards state,
 * text and listeners to it. ConfirmBreezeCheckBox opens a confirmation dialog before entering a
 * guarded state. It uses a flag so that its own setSelected calls don't start the callback logic
 * again.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;

public class BreezeCheckBox extends JCheckBox {

    /**
     * Set by callers through setItem and returned unchanged by getItem; nothing else in the class
     * reads it.
     */
    private Object item;

    /**
     * Receives the selected state as it is after each item change; see addCallback.
     */
    public interface CheckBoxCallback {
        void changed(boolean selected);
    }

    /**
     * Every other constructor reaches this one, so each instance gets the icon set, theme colour
     * and hand cursor. The disabled icon reuses normal.png, while disabled-and-selected has its
     * own image; pressed and rollover-selected both show selected.png.
     */
    public BreezeCheckBox() {
        setOpaque(false);
        setFocusable(false);
        setFontSize(14);
        setIcon(getIcon("normal.png"));
        setSelectedIcon(getIcon("selected.png"));
        setDisabledIcon(getIcon("normal.png"));
        setDisabledSelectedIcon(getIcon("selected_disabled.png"));
        setPressedIcon(getIcon("selected.png"));
        setRolloverIcon(getIcon("hover.png"));
        setRolloverSelectedIcon(getIcon("selected.png"));

        setForeground(BreezeTheme.getInstance().getLabelForeground());
        setIconTextGap(10);

        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public BreezeCheckBox(String text, boolean selected, CheckBoxCallback callback) {
        this(null, text, selected, callback);
    }

    /**
     * Name and callback are optional: null skips setName or addCallback. The callback is attached
     * after the delegated constructor has called setSelected, so the initial selection does not
     * invoke it.
     */
    public BreezeCheckBox(String name, String text, boolean selected, CheckBoxCallback callback) {
        this(text, selected);

        if(name != null) {
            setName(name);
        }

        if(callback != null) {
            addCallback(callback);
        }
    }

    public BreezeCheckBox(String text, boolean selected) {
        this();
        setText(text);
        setSelected(selected);
    }

    public void setItem(Object item) {
        this.item = item;
    }

    public Object getItem() {
        return item;
    }

    /**
     * Each call registers another item listener, so adding the same callback twice makes it run
     * twice per change. The listener ignores the event and reads isSelected(), so the callback
     * gets the new state for both select and deselect events.
     */
    public void addCallback(CheckBoxCallback callback) {
        addItemListener(event -> {
            callback.changed(isSelected());
        });
    }

    /**
     * Keeps the current font family but always resets the style to plain.
     */
    public void setFontSize(int size) {
        setFont(new Font(getFont().getFontName(), Font.PLAIN, size));
    }

    /**
     * Builds a fresh icon from the /images/checkbox/ folder on the classpath at each call.
     */
    private ImageIcon getIcon(String image) {
        return new ImageIcon(getClass().getResource("/images/checkbox/" + image));
    }

    /**
     * setSelected notifies item listeners, and so callbacks, only when the state really changes;
     * fireStateChanged then notifies change listeners in either case.
     */
    public void setSelectedAndTrigger(boolean selected) {
        setSelected(selected);
        fireStateChanged();
    }

    public boolean isVisibleAndSelected() {
        return isVisible() && isSelected();
    }

    /**
     * Panel with the checkbox in grid column 0 and an italic usage label in column 1; its methods
     * forward selection, text, listeners and enabled state to the inner checkbox.
     */
    public static class BreezeCheckBoxWithUsage extends JPanel {

        private final BreezeCheckBox checkBox;
        private final BreezeLabel usageLabel = new BreezeLabel("");

        public BreezeCheckBoxWithUsage(String name, String text, boolean selected, String usage, CheckBoxCallback callback) {
            super(new GridBagLayout());
            setOpaque(false);

            this.checkBox = new BreezeCheckBox(name, text, selected, callback);

            // Runs before the label is styled and added, so an empty usage already hides the label
            // at creation.
            setUsage(usage);
            add(checkBox, GridBagHelper.createLeft(0, new Insets(0, 0,0, 0)));

            usageLabel.setFont(new Font(usageLabel.getFont().getFontName(), Font.ITALIC, 12));
            usageLabel.setForeground(BreezeTheme.getInstance().getLabelForegroundDifuse());
            add(usageLabel, GridBagHelper.createLeft(1, new Insets(0, 0,0, 0)));
        }

        /**
         * usage must not be null, as its length is read; an empty string hides the label so the
         * layout gives it no room.
         */
        public void setUsage(String usage) {
            usageLabel.setText(usage);
            usageLabel.setVisible(usage.length() > 0);
        }

        public void setSelected(boolean selected) {
            checkBox.setSelected(selected);
        }

        public boolean isSelected() {
            return checkBox.isSelected();
        }

        /**
         * Only the height varies; the minimum and preferred widths stay at fixed values.
         */
        public void setValueHeight(int height) {
            checkBox.setMinimumSize(new Dimension(6, height));
            checkBox.setPreferredSize(new Dimension(59, height));
        }

        public int getValueHeight() {
            return checkBox.getPreferredSize().height;
        }

        public void addItemListener(ItemListener itemListener) {
            checkBox.addItemListener(itemListener);
        }

        public void removeItemListener(ItemListener itemListener) {
            checkBox.removeItemListener(itemListener);
        }

        public ItemListener[] getItemList() {
            return checkBox.getItemListeners();
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            checkBox.setEnabled(enabled);
        }

        public void setText(String text) {
            checkBox.setText(text);
        }

        public String getText() {
            return checkBox.getText();
        }

        /**
         * True only when this panel and the inner checkbox are both visible and the checkbox is
         * selected.
         */
        public boolean isVisibleAndSelected() {
            return isVisible() && checkBox.isVisibleAndSelected();
        }

        /**
         * Reports the inner checkbox's name, which is the name given to the constructor, so the
         * panel can be found by that name.
         */
        @Override
        public String getName() {
            return checkBox.getName();
        }
    }

    /**
     * Confirmation guards moves into selected when inverted is false, and moves into deselected
     * when inverted is true. Moves into the other state go to the callback directly.
     */
    public static class ConfirmBreezeCheckBox extends BreezeCheckBox {

        /**
         * True while setValue runs, so the item event from its own setSelected call is ignored
         * instead of opening another dialog.
         */
        private boolean changing = false;

        public ConfirmBreezeCheckBox(String text, boolean selected, BreezeFrame.IFrameColor color, String title, String message, CheckBoxCallback callback, boolean inverted) {
            super(text, selected);

            addCallback(value -> {

                if(changing) {
                    return;
                }

                // Example with inverted false: ticking gives value true and opens the dialog;
                // unticking gives false and goes straight to setValue(callback, false).
                if(inverted ? !value : value) {
                    BreezeOptionDialog.showDialog(
                            color.getFrame(),
                            AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                    .setColor(color.getPageColor())
                                    .setTitle(title)
                                    .setText(message)
                                    .setActionListener(new BreezeActionListener() {
                                        @Override
                                        public void actionPerformed(BreezeActionEvent e) {
                                            // Confirmed: report the requested state and keep it.
                                            ConfirmBreezeCheckBox.this.setValue(callback, value);
                                        }

                                        @Override
                                        public boolean cancelPerformed(BreezeActionEvent e) {
                                            // Cancelled: report and restore the unguarded state,
                                            // which equals inverted; with inverted false, a
                                            // cancelled tick is undone by setSelected(false).
                                            ConfirmBreezeCheckBox.this.setValue(callback, inverted);
                                            return false;
                                        }
                                    })
                    );

                } else {
                    setValue(callback, inverted);
                }
            });
        }

        /**
         * The callback runs before setSelected, and the flag stays set across both, so the
         * callback sees the value first and the item event that follows is swallowed.
         */
        private void setValue(CheckBoxCallback callback, boolean value) {
            changing = true;
            callback.changed(value);
            setSelected(value);
            changing = false;
        }
    }
}
