/*
 * Wraps a BreezeComboBox in a panel with a description label, unit label and usage label, laid out
 * by BreezeInputFieldHelper according to a Format. Most methods pass straight through to the inner
 * combo box. Typed SelectionChangedListeners are called on SELECTED events, and LoadingItem
 * placeholders are never reported. The Loading subclass first shows an animated placeholder in a
 * disabled field, runs a LoadingCallback on a shared background thread, then refills the combo on
 * the event thread and enables it only when items came back.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ComboBoxModel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.SwingTimer;

public class BreezeComboBoxInputField<T> extends JPanel implements BreezeFieldInterface {

    public interface SelectionChangedListener<T> {

        void selected(T item);
    }

    private final BreezeComboBox comboBox = new BreezeComboBox();
    private final BreezeLabel descLabel = new BreezeLabel("Name");
    private final BreezeLabel unitLabel = new BreezeLabel("mm");
    private final BreezeLabel usageLabel = new BreezeLabel("");
    /**
     * Kept so that reformat can apply the same layout again.
     */
    private BreezeInputFieldHelper.Format format = BreezeInputFieldHelper.Format.OneRow;

    public BreezeComboBoxInputField() {
        this("");
    }

    public BreezeComboBoxInputField(String desc) {
        this(desc, "", BreezeInputFieldHelper.Format.OneRow);
    }

    public BreezeComboBoxInputField(String text, String unit, BreezeInputFieldHelper.Format format) {
        descLabel.setText(text);
        setUnit(unit);
        setFormat(format);
    }

    /**
     * Items are added before selecting. If selectedItem is not among them, a non-editable
     * JComboBox keeps its current selection.
     */
    public BreezeComboBoxInputField(String text, List<T> items, T selectedItem, BreezeInputFieldHelper.Format format) {
        this(text, "", format);

        for (T item : items) {
            addItem(item);
        }

        setSelectedItem(selectedItem);
    }

    public BreezeComboBoxInputField(String text, List<T> items, T selectedItem, SelectionChangedListener<T> listener) {
        this(text, items, selectedItem, listener, BreezeInputFieldHelper.Format.TwoRows);
    }

    public BreezeComboBoxInputField(String text, List<T> items, T selectedItem, SelectionChangedListener<T> listener, BreezeInputFieldHelper.Format format) {
        this(text, items, selectedItem, listener, format, false);
    }

    /**
     * The listener is called for the initial selection only when callSelectedAsWell is true. It is
     * registered afterwards, so that initial setSelectedItem does not reach it a second time.
     */
    public BreezeComboBoxInputField(String text, List<T> items, T selectedItem, SelectionChangedListener<T> listener, BreezeInputFieldHelper.Format format, boolean callSelectedAsWell) {
        this(text, items, selectedItem, format);
        setSelectedItemAndTriggerIfNoDefault(selectedItem, callSelectedAsWell ? listener : null);
        setChangedListener(listener);
    }

    /**
     * Adds one more item listener on each call; it is only removed through removeAllItemListeners.
     */
    public void setChangedListener(SelectionChangedListener<T> listener) {
        comboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                triggerItem(listener, getSelectedItem());
            }
        });
    }

    /**
     * Listens to the item events of the combo box itself, selections and deselections.
     */
    public void addItemListener(ItemListener listener) {
        comboBox.addItemListener(listener);
    }

    @SuppressWarnings("unchecked")
    protected void setSelectedItemAndTriggerIfNoDefault(T selectedItem, SelectionChangedListener<T> listener) {
        setSelectedItem(selectedItem);

        if (getSelectedItem() != null && !getSelectedItem().equals(selectedItem)) {
            triggerItem(listener, getSelectedItem());
        }
    }

    @SuppressWarnings("unchecked")
    private void triggerItem(SelectionChangedListener<T> listener, Object tempItem) {
        // Loading placeholders are never passed to a listener.
        if (!(tempItem instanceof Loading.LoadingItem)) {
            if (listener != null) {
                listener.selected((T) tempItem);
            }
        }
    }

    @Override
    public void setFormat(BreezeInputFieldHelper.Format format) {
        this.format = format;
        // The helper arranges the four components for the given format.
        BreezeInputFieldHelper.format(this, descLabel, comboBox, unitLabel, usageLabel, format);
    }

    public BreezeInputFieldHelper.Format getFormat() {
        return format;
    }

    public void reformat() {
        setFormat(format);
        revalidate();
        repaint();
    }

    public void setLabelForeground(Color c) {
        descLabel.setForeground(c);
    }

    public Color getLabelForeground() {
        return descLabel.getForeground();
    }

    public void setDescription(String desc) {
        descLabel.setText(desc);
    }

    public String getDescription() {
        return descLabel.getText();
    }

    /**
     * Only the upper bound is checked: with 3 items, index 3 or higher is silently ignored.
     */
    public void setSelectedIndex(int index) {
        if (index < comboBox.getItemCount()) {
            comboBox.setSelectedIndex(index);
        }
    }

    @Override
    public void setValue(Object value) {
        // Unchecked cast; a value of the wrong type is not detected here.
        setSelectedItem((T) value);
    }

    public void setSelectedItem(T item) {
        comboBox.setSelectedItem(item);
    }

    public void setSelectedString(String text) {
        comboBox.setSelectedString(text);
    }

    public void setSelectedIndexAndTrigger(int selectedIndex) {
        comboBox.setSelectedIndexAndTrigger(selectedIndex);
    }

    public void setSelectedItemAndTrigger(T item) {
        comboBox.setSelectedItemAndTrigger(item);
    }

    public void setSelectedIndexWithoutListeners(int index) {
        comboBox.setSelectedIndexWithoutListeners(index);
    }

    public void setSelectedItemWithoutListeners(Object item) {
        comboBox.setSelectedItemWithoutListeners(item);
    }

    public int getSelectedIndex() {
        return comboBox.getSelectedIndex();
    }

    public boolean isSelectedItem(T item) {
        return comboBox.isSelectedItem(item);
    }

    public T getValue() {
        return getSelectedItem();
    }

    public T getSelectedItem() {
        return (T) comboBox.getSelectedItem();
    }

    public void addItem(T item) {
        comboBox.addItem(item);
    }

    public void addItems(T[] items) {
        comboBox.addItems(items);
    }

    /**
     * Replaces all items; addList only appends.
     */
    public void setList(Iterable<? extends T> list) {
        removeAllItems();
        addList(list);
    }

    public void addList(Iterable<? extends T> list) {
        list.forEach(this::addItem);
    }

    public void setModel(ComboBoxModel model) {
        comboBox.setModel(model);
    }

    public void setValueHeight(int height) {
        // Fixes minimum width at 6 and preferred width at 59, with the given height.
        comboBox.setMinimumSize(new Dimension(6, height));
        comboBox.setPreferredSize(new Dimension(59, height));
    }

    public int getValueHeight() {
        return comboBox.getPreferredSize().height;
    }

    public void setUnit(String unit) {
        unitLabel.setText(unit);
        // The unit label is shown only when the text is non-empty.
        unitLabel.setVisible(unit.length() > 0);
    }

    public String getUnit() {
        return unitLabel.getText();
    }

    public void setEditable(boolean set) {
        comboBox.setEditable(set);
    }

    @Override
    public void setEnabled(boolean set) {
        // The unit and usage labels keep their own enabled state.
        super.setEnabled(set);
        comboBox.setEnabled(set);
        descLabel.setEnabled(set);
    }

    public int getItemCount() {
        return comboBox.getItemCount();
    }

    public void addSeparator() {
        comboBox.addSeparator();
    }

    public void setRenderer(BreezeComboBox.ComboBoxListCellRenderer uir) {
        comboBox.setRenderer(uir);
    }

    public BreezeLabel getLabel() {
        return descLabel;
    }

    public BreezeLabel getUnitLabel() {
        return unitLabel;
    }

    public BreezeComboBox getComboBox() {
        return comboBox;
    }

    /**
     * Raw list; each element goes through BreezeComboBox.addItem.
     */
    public void setItems(List list) {
        comboBox.removeAllItems();
        comboBox.addItems(list);
    }

    @Override
    public void setLabelWidth(int width) {
        // Uses the combo's current preferred height so the row lines up, so call it after
        // setValueHeight.
        descLabel.setPreferredSize(new Dimension(width, comboBox.getPreferredSize().height));
    }

    @Override
    public void setValueWidth(int width) {
        comboBox.setPreferredSize(new Dimension(width, comboBox.getPreferredSize().height));
    }

    @Override
    public void setUnitLabelWidth(int width) {
        unitLabel.setPreferredSize(new Dimension(width, comboBox.getPreferredSize().height));
    }

    public void setUsage(String usageText) {
        usageLabel.setText(usageText);
    }

    public void removeAllItems() {
        // Failures are printed to standard error and not thrown.
        try {
            comboBox.removeAllItems();
        } catch (Exception e) {
            System.err.println("Cannot clear combo box: " + e.getMessage());
        }
    }

    public T getItemAt(int i) {
        return (T) comboBox.getItemAt(i);
    }

    public boolean hasValue() {
        Object val = getSelectedItem();
        // A selection whose toString is empty counts as no value.
        return val != null && val.toString().length() > 0;
    }

    public void setLabelFontSize(int size) {
        descLabel.setFontSize(size);
    }

    public ItemListener[] removeAllItemListeners() {
        return comboBox.removeAllItemListeners();
    }

    public void addItemListeners(ItemListener[] listeners) {
        comboBox.addItemListeners(listeners);
    }

    /**
     * Extends the raw type, so the inherited methods work on Object. The constructor shows a
     * placeholder in a disabled field; reload does the actual loading.
     */
    public static class Loading<T> extends BreezeComboBoxInputField {

        private final SelectionChangedListener<T> changedListener;
        private final String loadText;
        private final BreezeComboBox.LoadingCallback callback;
        /**
         * Static and single-threaded: loads from all Loading fields run one at a time, in
         * submission order.
         */
        private static final ExecutorService executor = Executors.newSingleThreadExecutor();

        public Loading(String text, SelectionChangedListener<T> changedListener, String loadText, BreezeComboBox.LoadingCallback callback) {
            // Goes through the listener constructor, so the format is TwoRows and the initial
            // selection is null.
            super(text, new ArrayList<>(), null, changedListener);
            this.changedListener = changedListener;
            this.loadText = loadText;
            this.callback = callback;

            addItem((T) new LoadingItem(getComboBox(), loadText));
            setEnabled(false);
            // Shown when a load returns no items; for example loadText "devices" gives "No devices
            // available".
            getComboBox().setNoItemsText("No " + loadText + " available");
        }

        public void reload() {
            final BreezeComboBox comboBox = getComboBox();
            // Stops the animation of any placeholder still present before the list is cleared.
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                if (comboBox.getItemAt(i) instanceof LoadingItem) {
                    ((LoadingItem) comboBox.getItemAt(i)).finish();
                }
            }
            comboBox.removeAllItems();
            LoadingItem item = new LoadingItem(comboBox, loadText);
            addItem((T)item);
            setEnabled(false);

            // After the executor is shut down, reload only shows the placeholder and disables the
            // field.
            if (!executor.isShutdown()) {
                executor.submit(() -> {
                    try {
                        // Items are fetched on the executor thread. The combo is updated on the event
                        // thread with listeners detached so that clearing the list and filling it
                        // again does not report every intermediate selection.
                        List items = new ArrayList();
                        // Runs on the executor thread; the callback fills the local list, which is
                        // read only inside the invokeLater block after it returns.
                        callback.loadItems(items);
                        SwingUtilities.invokeLater(() -> {
                            comboBox.doWithoutListeners(() -> {
                                comboBox.removeAllItems();

                                for (Object o : items) {
                                    addItem((T) o);
                                }
                            });

                            // Listeners are attached again at this point, so selecting the
                            // callback's preferred item notifies them as usual. If that item is
                            // missing, the changed listener gets the actual selection.
                            setSelectedItemAndTriggerIfNoDefault((T)callback.getSelectedItem(), changedListener);
                            // Stays disabled when nothing was loaded, and the empty combo then
                            // shows the no-items text.
                            setEnabled(comboBox.getItemCount() > 0);
                        });
                    } catch (Throwable t) {
                        // The placeholder switches to its failure text and is repainted; the error
                        // is then rethrown from the task.
                        item.failed();
                        comboBox.repaint();
                        throw t;
                    } finally {
                        // Stops the animation whether or not loading succeeded. This can run
                        // before the invokeLater block does.
                        item.finish();
                    }
                });
            }
        }

        /**
         * Placeholder item whose text grows a row of dots. Each timer tick repaints the combo box
         * and advances index.
         */
        public static class LoadingItem {

            private final String text;
            private final SwingTimer timer;
            private int index = 0;
            private boolean failed = false;

            public LoadingItem(BreezeComboBox comp, String text) {
                this.text = text;
                timer = new SwingTimer(300, e -> {
                    comp.repaint();

                    // index counts 1 to 5 and then wraps to 0, so the text shows between zero and
                    // five dots.
                    if (++index > 5) {
                        index = 0;
                    }
                }, true);
                timer.start();
            }

            public void failed() {
                this.failed = true;
            }

            public void finish() {
                timer.stop();
                index = 0;
            }

            @Override
            public String toString() {
                if (failed) {
                    return "Failed scanning for " + text + ", please try again";
                }

                // Example: with index 3 and text "devices" this gives "Scanning for devices...".
                StringBuilder dots = new StringBuilder();
                dots.append(".".repeat(Math.max(0, index)));

                return "Scanning for " + text + dots;
            }
        }
    }
}
