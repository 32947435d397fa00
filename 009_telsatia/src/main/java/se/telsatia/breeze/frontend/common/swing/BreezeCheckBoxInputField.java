/*
 * A form field that lays out a description label, a BreezeCheckBox and a usage label through
 * BreezeInputFieldHelper according to a Format. It stores the format so the same layout can be
 * rebuilt later. Selection, listeners, enabled state and sizes are forwarded to the inner
 * checkbox. The checkbox has no text of its own, because the description label names it.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

public class BreezeCheckBoxInputField extends JPanel implements BreezeFieldInterface {

    private final BreezeCheckBox checkBox;
    private final BreezeLabel descLabel = new BreezeLabel("Name");
    private final BreezeLabel usageLabel = new BreezeLabel("");
    /**
     * Last format applied; reformat reuses it.
     */
    private BreezeInputFieldHelper.Format format = BreezeInputFieldHelper.Format.OneRow;

    /**
     * Shortcut with no usage text and the one-row format.
     */
    public BreezeCheckBoxInputField(String description, boolean selected, BreezeCheckBox.CheckBoxCallback callback) {
        this(description, selected, "", BreezeInputFieldHelper.Format.OneRow, callback);
    }

    public BreezeCheckBoxInputField(String description, boolean selected, String usage, BreezeInputFieldHelper.Format format, BreezeCheckBox.CheckBoxCallback callback) {
        descLabel.setText(description);
        usageLabel.setText(usage);

        // Empty text because the description shows in descLabel; the callback gets each change of
        // the selected state.
        checkBox = new BreezeCheckBox("", selected, callback);

        // Must come after the labels and checkbox are set up, since the helper lays out those
        // components.
        setFormat(format);
    }

    @Override
    public void setFormat(BreezeInputFieldHelper.Format format) {
        this.format = format;
        BreezeInputFieldHelper.format(this, descLabel, checkBox, null, usageLabel, format);
    }

    public BreezeInputFieldHelper.Format getFormat() {
        return format;
    }

    /**
     * Rebuilds the layout with the stored format; revalidate and repaint make a field already on
     * screen show the new arrangement.
     */
    public void reformat() {
        setFormat(format);
        revalidate();
        repaint();
    }

    public void setUsage(String usage) {
        this.usageLabel.setText(usage);
    }

    public void setLabelForeground(Color color) {
        descLabel.setForeground(color);
    }

    public Color getLabelForeground() {
        return descLabel.getForeground();
    }

    public void setDescription(String description) {
        descLabel.setText(description);
    }

    public String getDescription() {
        return descLabel.getText();
    }

    @Override
    public void setValue(Object value) {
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

    public BreezeLabel getLabel() {
        return descLabel;
    }

    /**
     * Uses the checkbox's preferred height, so the label keeps the same height as the checkbox.
     */
    @Override
    public void setLabelWidth(int width) {
        descLabel.setPreferredSize(new Dimension(width, checkBox.getPreferredSize().height));
    }

    /**
     * Changes only the width and keeps the checkbox's current preferred height.
     */
    @Override
    public void setValueWidth(int width) {
        checkBox.setPreferredSize(new Dimension(width, checkBox.getPreferredSize().height));
    }

    @Override
    public void setUnitLabelWidth(int width) {
    }
}
