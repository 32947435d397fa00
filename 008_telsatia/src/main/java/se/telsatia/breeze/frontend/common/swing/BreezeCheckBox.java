/*
 * A themed Swing check box that loads its state icons (normal, selected, disabled, hover, pressed)
 * from the "checkbox/" resource folder and reports changes through a one-method callback. The
 * constructors chain so that every one of them runs the no-argument styling constructor first,
 * then sets text and selection, and only then attaches a callback. BreezeCheckBoxWithUsage wraps
 * one such box in a panel with an italic hint label and passes its state and listener methods
 * through to that box. ConfirmBreezeCheckBox shows a confirm dialog whenever the user moves the
 * box away from a given default state.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * Holds an optional caller-supplied object in item, kept alongside the box and not used by the box
 * itself.
 */
public class BreezeCheckBox extends JCheckBox {

    private Object item;

    public BreezeCheckBox() {
        setOpaque(false);
        setFocusable(false);
        setFontSize(14);
        setIcon(getIcon("normal.png"));
        setSelectedIcon(getIcon("selected.png"));
        setDisabledIcon(getIcon("disabled.png"));
        setDisabledSelectedIcon(getIcon("selected_disabled.png"));
        setPressedIcon(getIcon("selected.png"));
        setRolloverIcon(getIcon("hover.png"));
        setRolloverSelectedIcon(getIcon("selected_hover.png"));
        setForeground(BreezeTheme.getInstance().getLabelForeground());
        setIconTextGap(10);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Delegates with a null name, so the component keeps the name Swing gives it by default.
     */
    public BreezeCheckBox(String text, boolean selected, CheckBoxCallback callback) {
        this(null, text, selected, callback);
    }

    /**
     * The callback is attached only after this(text, selected) has applied the initial selection,
     * so building a box as selected does not call it.
     */
    public BreezeCheckBox(String name, String text, boolean selected, CheckBoxCallback callback) {
        this(text, selected);
        if (name != null)
            setName(name);
        if (callback != null) addCallback(callback);
    }

    /**
     * Runs the no-argument constructor first so icons, font and cursor are in place before the
     * text is set.
     */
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
     * The item listener fires on both selection and deselection and passes the state after the
     * change; calling this twice registers two listeners, and both run on each toggle.
     */
    public void addCallback(CheckBoxCallback callback) {
        addItemListener((e) -> callback.changed(isSelected()));
    }

    /**
     * Keeps the current font family but always resets the style to plain.
     */
    public void setFontSize(int fontSize) {
        setFont(new Font(getFont().getFontName(), Font.PLAIN, fontSize));
    }

    private ImageIcon getIcon(String s) {
        return ImageHelper.getResourceIcon("checkbox/" + s);
    }

    /**
     * setSelected fires item events only when the state actually changes, whereas fireStateChanged
     * notifies the ChangeListeners every time, even if the value stays the same.
     */
    public void setSelectedAndTrigger(boolean b) {
        setSelected(b);
        fireStateChanged();
    }

    /**
     * True only when the box is both shown and ticked, so a hidden box that is still selected
     * counts as off.
     */
    public boolean isVisibleAndSelected() {
        return isVisible() && isSelected();
    }

    public interface CheckBoxCallback {
        void changed(boolean selected);
    }

    /**
     * Lays out the check box in column 0 and the usage hint in column 1 of a grid bag, with no
     * insets between them.
     */
    public static class BreezeCheckBoxWithUsage extends JPanel {
        private final BreezeCheckBox checkBox;
        private final BreezeLabel usageLabel = new BreezeLabel("");

        public BreezeCheckBoxWithUsage(String name, String text, boolean selected, String usage, CheckBoxCallback callback) {
            super(new GridBagLayout());
            setOpaque(false);
            // The inner box receives the name, and getName below returns the inner box's name
            // rather than the panel's own.
            checkBox = new BreezeCheckBox(name, text, selected, callback);
            // Runs before the label is added to the panel, but it only touches the label, so this
            // order is harmless.
            setUsage(usage);
            add(checkBox, GridBagHelper.createLeft(0, new Insets(0, 0, 0, 0)));
            usageLabel.setFont(new Font(usageLabel.getFont().getFontName(), Font.ITALIC, 12));
            usageLabel.setForeground(BreezeTheme.getInstance().getLabelForegroundDifuse());
            add(usageLabel, GridBagHelper.createLeft(1, new Insets(0, 0, 0, 0)));
        }

        /**
         * usage must be non-null; an empty string hides the hint label so it takes no space in the
         * layout.
         */
        public void setUsage(String usage) {
            usageLabel.setText(usage);
            usageLabel.setVisible(usage.length() > 0);
        }

        public void setSelected(boolean enabled) {
            checkBox.setSelected(enabled);
        }

        public boolean isSelected() {
            return checkBox.isSelected();
        }

        public void setValueHeight(int height) {
            checkBox.setMinimumSize(new Dimension(6, height));
            checkBox.setPreferredSize(new Dimension(59, height));
        }

        public int getValueHeight() {
            return checkBox.getPreferredSize().height;
        }

        /**
         * Listeners go on the inner check box, so they see its item events; the panel has none of
         * its own.
         */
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
        public void setEnabled(boolean b) {
            super.setEnabled(b);
            checkBox.setEnabled(b);
        }

        public void setText(String text) {
            checkBox.setText(text);
        }

        public String getText() {
            return checkBox.getText();
        }

        /**
         * Requires both the wrapper panel and the inner box to be visible, on top of the box being
         * selected.
         */
        public boolean isVisibleAndSelected() {
            return isVisible() && checkBox.isVisibleAndSelected();
        }

        @Override
        public String getName() {
            return checkBox.getName();
        }
    }

    /**
     * Asks for confirmation before the checkbox is selected, or unselected when inverted.
     */
    public static class ConfirmBreezeCheckBox extends BreezeCheckBox {
        /**
         * Set while setValue runs, so the item event caused by its own setSelected call does not
         * open the dialog a second time.
         */
        private boolean changing = false;

        public ConfirmBreezeCheckBox(String text, boolean selected, BreezeFrame.IFrameColor iFrame, String title, String message, CheckBoxCallback callback, boolean defaultState) {
            super(text, selected);
            this.addCallback((value) -> {
                if (changing) return;
                // Example with defaultState false: ticking gives value true, so the dialog opens;
                // OK keeps it true and cancel reverts it to false. Unticking gives value false,
                // which equals the default, so it is applied at once with no dialog.
                if (defaultState != value) {
                    var dialog = AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(iFrame.getPageColor()).setTitle(title).setText(message);
                    BreezeOptionDialog.showDialog(iFrame.getFrame(), dialog.setActionListener(new BreezeActionListener() {
                        @Override
                        public void actionPerformed(BreezeActionEvent even) {
                            ConfirmBreezeCheckBox.this.setValue(callback, value);
                        }

                        @Override
                        public boolean cancelPerformed(BreezeActionEvent ev) {
                            // The revert path calls setSelected with a changed state, which fires
                            // an item event that the changing flag then swallows.
                            ConfirmBreezeCheckBox.this.setValue(callback, defaultState);
                            return false;
                        }
                    }));
                } else {
                    setValue(callback, defaultState);
                }
            });
        }

        /**
         * The callback runs before the box is updated, and changing is cleared only afterwards. If
         * the callback throws, changing stays true and later changes are ignored.
         */
        private void setValue(CheckBoxCallback callback, boolean newValue) {
            changing = true;
            callback.changed(newValue);
            setSelected(newValue);
            changing = false;
        }
    }

    /**
     * A small demo that shows the normal, unselected, selected and disabled-selected looks in one
     * frame on the event dispatch thread.
     */
    public static void main() {
        SwingUtilities.invokeLater(() -> {
            BreezeFrame frame = new BreezeFrame(UpdateHelper.Product.Breeze);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
            frame.setSize(400, 600);

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            BreezeCheckBox normalCheckBox = new BreezeCheckBox("Normal", false);
            BreezeCheckBox hoverCheckBox = new BreezeCheckBox("Hover", false);
            BreezeCheckBox selectedCheckBox = new BreezeCheckBox("Selected", true);
            BreezeCheckBox disabledCheckBox = new BreezeCheckBox("Disabled", true);
            disabledCheckBox.setEnabled(false);

            panel.add(normalCheckBox);
            panel.add(hoverCheckBox);
            panel.add(selectedCheckBox);
            panel.add(disabledCheckBox);

            frame.add(panel);
            frame.setVisible(true);
        });
    }
}
