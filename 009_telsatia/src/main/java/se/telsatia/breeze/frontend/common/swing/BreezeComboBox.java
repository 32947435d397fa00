/*
 * Builds a themed JComboBox whose items can include separator markers, and adds selection helpers
 * that fire item listeners even when the selection does not change. The renderer draws separators
 * as a horizontal line, shows a configurable empty text in the closed box when there are no items,
 * and pads and recolours ordinary rows. A SeparatorComboListener, registered in init, puts the
 * previous choice back whenever a separator gets selected, and it copies the rendered text into
 * the tooltip. BreezeComboBoxUI paints only the current value over a white or grey background and
 * picks a custom or zero-width arrow button.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.map.common.error.Logg;

/**
 * Combobox with breeze design
 *
 */
public class BreezeComboBox extends JComboBox {

    /**
     * Marker item: the renderer draws it as a line, SeparatorComboListener refuses to keep it
     * selected, and getValue reports it as null.
     */
    public static class SeparatorClass {

    }

    public static class ComboBoxListCellRenderer extends DefaultListCellRenderer {

        /**
         * One shared separator component is returned for every separator row.
         */
        public final JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        private final int insets;
        private final int leftinsets;
        private BreezeComboBox comboBox;
        /**
         * Used only after setNoItemsText has linked the combo box, because the empty-text branch
         * needs comboBox to be non-null.
         */
        private String noItemsText = "No items available";

        public ComboBoxListCellRenderer() {
            this(5);
        }

        public ComboBoxListCellRenderer(int insets) {
            this(insets, insets > insets ? insets : 5);
        }

        public ComboBoxListCellRenderer(int insets, int leftinsets) {
            this.insets = insets;
            this.leftinsets = leftinsets;
        }

        /**
         * Separators are checked first and the empty-list case second. Only after both does the
         * DefaultListCellRenderer label get padding, and the list passed in is restyled on every
         * call.
         */
        @Override
        public Component getListCellRendererComponent(JList<?> list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {

            if (value instanceof SeparatorClass) {
                return separator;
            }

            // Index -1 is the closed display area, which paintCurrentValue requests. Popup rows
            // have real indexes, so the empty text never shows up inside the popup.
            if (comboBox != null && comboBox.getItemCount() == 0 && index == -1) {
                // Returns this without calling super, so border and colours stay as they were left
                // by the previous render.
                setText(noItemsText);
                return this;
            }
            JLabel label = (JLabel) super.getListCellRendererComponent(list,
                    value, index, isSelected, cellHasFocus);

            // Top and bottom use insets, left uses leftinsets, and right uses insets again. With
            // the default constructor every side gets 5 pixels.
            label.setBorder(BorderFactory.createEmptyBorder(insets, leftinsets, insets, insets));
            // Selection is drawn with the dark grey selectionBackground and white text. The rest
            // of the list takes the theme's panel colours.
            list.setSelectionBackground(selectionBackground);
            BreezeTheme theme = BreezeTheme.getInstance();
            list.setSelectionForeground(Color.white);
            list.setBackground(theme.getPanelBackground());
            list.setForeground(theme.getLabelForeground());

            // Null values leave the list's previous tooltip in place.
            if (value != null) {
                list.setToolTipText(getToolTip(value));
            }

            return label;
        }

        /**
         * Hook for subclasses; the caller has already checked that value is non-null.
         */
        protected String getToolTip(Object value) {
            return value.toString();
        }

        /**
         * Stores the combo box as well as the text, because the empty check needs the box's item
         * count.
         */
        public void setNoItemsText(BreezeComboBox comboBox, String text) {
            this.comboBox = comboBox;
            this.noItemsText = text;
        }
    }

    public static class FormatStringCellRenderer extends ComboBoxListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Only the displayed text is reformatted before the base renderer runs. Separators and
            // null are passed on as they are.
            return super.getListCellRendererComponent(list, value == null || value instanceof SeparatorClass ? value : StringHelper.formatLabel(value.toString()), index, isSelected, cellHasFocus);
        }
    } // end FormatStringCellRenderer

    /**
     * Receives the selected item from listeners added with setCallback.
     */
    public interface ItemCallback<T> {

        void onItem(T item);
    }

    /**
     * Used by the loading field: loadItems fills the list it is given on a worker thread, and
     * getSelectedItem then names the item to select.
     */
    public interface LoadingCallback<T> {

        void loadItems(List<T> items);

        Object getSelectedItem();
    }

    public BreezeComboBox() {
        init(true, 5);
    }

    public BreezeComboBox(boolean setUi) {
        init(setUi, 5);
    }

    public BreezeComboBox(boolean setUi, int paddingTopBottom) {
        init(setUi, paddingTopBottom);
    }

    public void addSeparator() {
        addItem(new SeparatorClass());
    }

    public boolean isRowSeparator(int index) {
        return getItemAt(index) instanceof SeparatorClass;
    }

    /**
     * Every call adds a new listener. Only SELECTED events are passed on, so deselecting the old
     * item does not call back.
     */
    public void setCallback(final ItemCallback callback) {
        addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                callback.onItem(getSelectedItem());
            }
        });
    }

    /**
     * If the index differs, setSelectedIndex fires the listeners through Swing. Swing fires
     * nothing for the index that is already selected, so in that case the event is sent by hand.
     * Example: with index 2 selected, passing 2 goes to triggerSelectedItem.
     */
    public void setSelectedIndexAndTrigger(int selectedIndex) {
        if (getSelectedIndex() != selectedIndex) {
            setSelectedIndex(selectedIndex);
        } else {
            triggerSelectedItem();
        }
    }

    public void triggerSelectedItem() {
        triggerItem(getSelectedItem());
    }

    /**
     * Same as the index variant, but sameness is tested with equals through isSelectedItem.
     */
    public void setSelectedItemAndTrigger(Object item) {
        if (!isSelectedItem(item)) {
            setSelectedItem(item);
        } else {
            triggerItem(item);
        }
    }

    /**
     * Execute all item listeners and notify them that selected item has
     * changed.
     * Will be called from setSelectedIndexAndTrigger if triggerItem is used and
     * index is the same.
     *
     * If you set same index with setSelectedIndex, no event will be fired since
     * index is same.
     * Same with setSelectedItem
     */
    private void triggerItem(Object item) {
        // Uses event id 0 and the SELECTED state, so listeners that test getStateChange treat it
        // like a real selection. Listeners are called directly on the current thread.
        ItemEvent e = new ItemEvent(this, 0, item, ItemEvent.SELECTED);

        for (ItemListener listener : getItemListeners()) {
            listener.itemStateChanged(e);
        }
    }

    /**
     * Compares the trimmed text with each item's toString, ignoring case, and selects the first
     * match. For example " red " selects an item "Red". On no match the selection is left alone
     * and false is returned.
     */
    public boolean setSelectedString(String text) {
        text = text.trim();
        for (int i = 0; i < getItemCount(); i++) {
            String currText = getItemAt(i).toString();

            if (currText.equalsIgnoreCase(text)) {
                setSelectedIndex(i);
                return true;
            }
        }

        return false;
    }

    public boolean isSelectedItem(Object item) {
        // A null selection never counts as a match, not even for a null argument.
        return getSelectedItem() != null && getSelectedItem().equals(item);
    }

    @Override
    public String toString() {
        // Gives the text "null" when nothing is selected.
        return String.valueOf(getSelectedItem());
    }

    @Override
    public void addItem(Object anObject) {
        try {
            super.addItem(anObject);
        } catch (Exception e) {
        }
    }

    /**
     * Each element goes through the overridden addItem.
     */
    public void addItems(Object[] items) {
        for (Object item : items) {
            addItem(item);
        }
    }

    public void addItems(List items) {
        for (Object item : items) {
            addItem(item);
        }
    }

    /**
     * Tests with the stored item's equals and skips null entries, so hasItem(null) is false.
     */
    public boolean hasItem(Object item) {
        for (int i = 0; i < getItemCount(); i++) {
            Object curr = getItemAt(i);
            if (curr != null && curr.equals(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the selection with separators hidden; callers see null instead.
     */
    public Object getValue() {
        Object value = getSelectedItem();

        if (value instanceof SeparatorClass) {
            return null;
        }
        return value;
    }
    /**
     * Shared by the closed box background and by the renderer's selection background.
     */
    public static final Color selectionBackground = new Color(102, 102, 102);

    /**
     * Order matters: the renderer is installed before the UI that paints with it, and the
     * separator listener is created after both, recording the selection at that moment as its
     * fallback.
     */
    private void init(boolean setUi, int paddingTopBottom) {
        setFont(new Font("Tahoma", 0, 14));
        setRequestFocusEnabled(false);
        setPreferredSize(new Dimension(34, 25));
        // paddingTopBottom becomes the renderer's insets; the left inset comes from the
        // one-argument renderer constructor.
        setRenderer(new ComboBoxListCellRenderer(paddingTopBottom));

        setCustomizedUI(setUi);
        addActionListener(new SeparatorComboListener(this));

        BreezeTheme theme = BreezeTheme.getInstance();

        setOpaque(false);
        setBackground(selectionBackground);
        setForeground(Color.white);

        // The editor is styled even while the box is not editable, so it already looks right if
        // setEditable(true) is called later.
        Component editorComponent = getEditor().getEditorComponent();
        editorComponent.setForeground(theme.getLabelForeground());
        editorComponent.setBackground(theme.getSettingPanelBackground());

        if (editorComponent instanceof JTextField) {
            JTextField field = (JTextField) editorComponent;

            field.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            field.setCaretColor(theme.getLabelForeground());
        }

        setBorder(BorderFactory.createLineBorder(theme.getLabelForegroundMoreDifuse()));
        // The border is lighter while unfocused and uses the full label colour while focused. The
        // theme colours are read again on each focus change.
        addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent fe) {
                setBorder(BorderFactory.createLineBorder(theme.getLabelForeground(), 1));
                repaint();
            }

            @Override
            public void focusLost(FocusEvent fe) {
                setBorder(BorderFactory.createLineBorder(theme.getLabelForegroundMoreDifuse(), 1));
                repaint();
            }
        });
    }

    /**
     * Selects the editor text before requesting focus, so typing replaces the current text.
     */
    public void requestFocusAndSelectAll() {
        getEditor().selectAll();
        requestFocus();
    }

    private void setCustomizedUI(boolean isCustomizedUI) {
        setUI(new BreezeComboBoxUI(isCustomizedUI));
    }

    @Override
    public void setEditable(boolean b) {
        super.setEditable(b);

        Component editorComponent = getEditor().getEditorComponent();
        BreezeTheme theme = BreezeTheme.getInstance();

        // Editable boxes use the panel background; read-only ones use the settings background, the
        // same colour init sets.
        if (b) {
            editorComponent.setBackground(theme.getPanelBackground());
        } else {
            editorComponent.setBackground(theme.getSettingPanelBackground());
        }
    }

    public void setSelectedIndexWithoutListeners(int index) {
        doWithoutListeners(() -> setSelectedIndex(index));
    }

    public void setSelectedItemWithoutListeners(Object item) {
        doWithoutListeners(() -> {
            setSelectedItem(item);
        });
    }

    /**
     * Detaches only ItemListeners, so action listeners such as the separator listener still run.
     * The finally block puts them back even if the runnable throws.
     */
    public void doWithoutListeners(Runnable runnable) {
        ItemListener[] listeners = removeAllItemListeners();
        try {
            runnable.run();
        } finally {
            addItemListeners(listeners);
        }
    }

    /**
     * Returns the removed listeners so that a later addItemListeners call can restore them.
     */
    public ItemListener[] removeAllItemListeners() {
        ItemListener[] listeners = getItemListeners();

        if (listeners != null) {
            for (ItemListener listener : listeners) {
                removeItemListener(listener);
            }
        }

        return listeners;
    }

    public void addItemListeners(ItemListener[] listeners) {
        if (listeners != null) {
            for (ItemListener listener : listeners) {
                addItemListener(listener);
            }
        }
    }

    /**
     * Tell combobox what text to use if no items is available
     */
    public void setNoItemsText(String text) {
        // Renderers that are not ComboBoxListCellRenderer ignore the call.
        if (getRenderer() instanceof ComboBoxListCellRenderer) {
            ComboBoxListCellRenderer renderer = (ComboBoxListCellRenderer) getRenderer();
            renderer.setNoItemsText(this, text);
        }
    }

    /**
     * Holds the last non-separator selection. When a separator is chosen it reselects that item,
     * which fires another action event that then takes the else branch.
     */
    public static class SeparatorComboListener implements ActionListener {

        protected BreezeComboBox comboBox;
        protected Object currentItem;
        /**
         * Throwaway list passed to the renderer, so the colour changes the renderer makes to its
         * list do not touch the popup's real list.
         */
        private final JList dummyList = new JList();

        public SeparatorComboListener(BreezeComboBox comboBox) {
            this.comboBox = comboBox;
            this.currentItem = comboBox.getSelectedItem();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object tempItem = comboBox.getSelectedItem();

            if (tempItem != null) {
                if (tempItem instanceof SeparatorClass) {
                    // If no item had been chosen yet, currentItem is null and the selection is
                    // cleared.
                    comboBox.setSelectedItem(currentItem);
                } else {
                    currentItem = tempItem;
                    comboBox.setToolTipText(getTooltipText(tempItem));
                }
            }
        }

        private String getTooltipText(Object value) {
            try {
                ListCellRenderer renderer = comboBox.getRenderer();

                if (renderer != null) {
                    // Row 0 rendered as selected and focused; the label's text is used, so a
                    // formatting renderer gives the formatted label.
                    Component comp = renderer.getListCellRendererComponent(dummyList, value, 0, true, true);

                    if (comp instanceof JLabel) {
                        return ((JLabel) comp).getText();
                    }
                }
            } catch (Exception e) {
                Logg.error("Could not get combo box tooltip text: " + e.getMessage());
            }

            // Used when there is no renderer, the component is not a JLabel, or rendering throws.
            return value.toString();
        }
    }

    /**
     * isCustomizedUI decides only which arrow button createArrowButton returns.
     */
    public static class BreezeComboBoxUI extends BasicComboBoxUI {

        private final boolean isCustomizedUI;

        public BreezeComboBoxUI(boolean isCustomizedUI) {
            this.isCustomizedUI = isCustomizedUI;
        }

        /**
         * Paints only the background and the current value, not the rest of the basic UI painting.
         * A NullPointerException during painting is logged and not passed on.
         */
        @Override
        public void paint(Graphics g, JComponent c) {
            try {
                Rectangle bounds = rectangleForCurrentValue();
                paintCurrentValueBackground(g, bounds, true);
                paintCurrentValue(g, bounds, true);
            } catch (NullPointerException e) {
                Logg.error("Error painting combobox ui", e);
            }
        }

        @Override
        public void paintCurrentValue(Graphics g,
                Rectangle bounds,
                boolean hasFocus) {

            // Index -1 makes the renderer use its empty-text branch when the box has no items.
            Component comp = comboBox.getRenderer().getListCellRendererComponent(listBox,
                    comboBox.getSelectedItem(), -1, false, false);
            // These colours replace whatever the renderer set, so the closed box follows the
            // enabled state.
            if (comboBox.isEnabled()) {
                comp.setBackground(BreezeTheme.getInstance().getPanelBackground());
                comp.setForeground(BreezeTheme.getInstance().getLabelForeground());
            } else {
                comp.setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
                comp.setForeground(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse());
            }
            if (comp instanceof JComponent) {
                ((JComponent) comp).setOpaque(true);
            }

            comp.setBounds(bounds);
            comp.setFont(comboBox.getFont());

            // For a JPanel renderer the value pane is asked to validate, so that the panel's
            // children are laid out before painting.
            boolean isComponentPanel = false;

            if (comp instanceof JPanel) {
                isComponentPanel = true;
            }

            currentValuePane.paintComponent(g, comp, comboBox, bounds.x, bounds.y, bounds.width, bounds.height, isComponentPanel);
        }

        @Override
        public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
            // The caller's colour is saved and restored around the fill.
            Color t = g.getColor();
            if (comboBox.isEnabled()) {
                g.setColor(Color.white);
            } else {
                g.setColor(Color.gray);
            }
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            g.setColor(t);

        }

        @Override
        protected final JButton createArrowButton() {

            if (isCustomizedUI) {
                return new BreezeArrowButton(comboBox);
            }

            // A layout problem occurs if arrowButton is replaced with
            // null object when UI is standard. So we replace it with
            // a JButton un-painted itself and always hided by
            // ComboBox layout inherited from BasicComboBoxUI
            return new JButton() {
                @Override
                public int getWidth() {
                    return 0;
                }
            };
        }

        /**
         * Creates the default popup and gives it a themed line border.
         *
         * @return the default <code>ComboPopup</code>
         */
        @Override
        protected ComboPopup createPopup() {
            // The cast relies on BasicComboBoxUI.createPopup returning a BasicComboPopup.
            ComboPopup uiPopup = super.createPopup();
            BasicComboPopup basic = (BasicComboPopup) uiPopup;
            basic.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse(), 1));
            return uiPopup;
        }

        /**
         * If the basic size calculation throws, a fixed 200 by 30 size is returned instead.
         */
        @Override
        public Dimension getMinimumSize(JComponent c) {
            try {
                return super.getMinimumSize(c);
            } catch (Exception e) {
                return new Dimension(200, 30);
            }
        }
    }
}
