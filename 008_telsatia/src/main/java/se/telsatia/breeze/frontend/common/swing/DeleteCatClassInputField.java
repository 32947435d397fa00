/*
 * A Swing row for editing one CatClass. A colour swatch, a name field and an action component
 * styled for delete sit in grid row 0, and a panel below (inputPanel) is left for subclasses to
 * fill with extra inputs. Each edit is first written into the given CatClass (name, colour, and in
 * the data-slice subclass the from/to bounds), then OnChangeCallback.onChange is called with this
 * row. A mouse click on the action component calls callback.action(). Focus listeners are
 * redirected to the inner text fields, so callers hear focus changes on the parts that can be
 * edited.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.DataSlicingDescriptor;

public class DeleteCatClassInputField extends JPanel {

    /**
     * onChange runs after an edit has already been applied to the model. action runs on a mouse
     * click on the action component.
     */
    public interface OnChangeCallback {
        void onChange(DeleteCatClassInputField field);

        void action();
    }

    private final BreezeInputField labelField;
    protected final JPanel inputPanel;
    private final JComponent actionComponent;
    private final BreezeColorChooser.ColorChoosePanel colorPanel;

    /**
     * Passed to setLabelWidth for the name, expression and range-start fields so their labels
     * share one width.
     */
    protected final int labelWidth = 40;

    public DeleteCatClassInputField(final CatClass cc, OnChangeCallback callback) {
        // The default BreezeButton is turned by the main constructor into a 20x25 button with the
        // "delete" icon.
        this(cc, new BreezeButton(), callback);
    }

    public DeleteCatClassInputField(final CatClass cc, JComponent actionComponent, OnChangeCallback callback) {
        super(new GridBagLayout());
        this.labelField = new BreezeInputField("Name", "", "", BreezeInputFieldHelper.Format.OneRow);
        this.inputPanel = new JPanel(new BorderLayout());
        this.actionComponent = actionComponent;
        setOpaque(false);
        {
            labelField.setText(cc.getName());
            labelField.setLabelWidth(labelWidth);
            // cc is updated before notifying, so onChange already sees the new name on the
            // CatClass.
            labelField.addChangeListener(e -> {
                cc.setName(e.getText());
                callback.onChange(this);
            });
            labelField.setCrossPanelVisible(false);
            {
                // A colour picked in the swatch is stored on cc, then reported through onChange.
                colorPanel = new BreezeColorChooser.ColorChoosePanel(cc.getColor(), (c) -> {
                    cc.setColor(c);
                    callback.onChange(this);
                });
                colorPanel.setPreferredSize(new Dimension(15, 15));
                colorPanel.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForeground()));
                var cons = new GridBagConstraints();
                // Taking gridx from getComponentCount puts each added component in the next
                // column: the swatch at 0, the name field at 1, the action panel at 2.
                cons.gridx = getComponentCount();
                cons.fill = GridBagConstraints.NONE;
                cons.insets = new Insets(2, 0, 0, 0);
                add(colorPanel, cons);
            }
            var cons = new GridBagConstraints();
            cons.gridx = getComponentCount();
            cons.fill = GridBagConstraints.BOTH;
            cons.weightx = 1;
            cons.insets = new Insets(0, 5, 0, 0);
            add(labelField, cons);
        }
        {
            {
                final var collapseMouseListener = new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        callback.action();
                    }
                };
                var panel = new JPanel(new BorderLayout());
                panel.setOpaque(false);
                panel.setPreferredSize(new Dimension(25, 25));
                if (actionComponent instanceof BreezeButton button) {
                    button.setResourceIcon("delete");
                    actionComponent.setPreferredSize(new Dimension(20, 25));
                }
                else {
                    actionComponent.setPreferredSize(new Dimension(25, 25));
                }
                actionComponent.setToolTipText("Delete");
                // Only mouse clicks reach callback.action; keyboard activation of a button does
                // not pass through a MouseListener.
                actionComponent.addMouseListener(collapseMouseListener);
                panel.add(actionComponent, BorderLayout.WEST);
                var cons = new GridBagConstraints();
                cons.gridx = getComponentCount();
                cons.anchor = GridBagConstraints.NORTH;
                cons.insets = new Insets(1, 5, 0, 0);
                add(panel, cons);
            }
        }
        inputPanel.setOpaque(false);
        {
            var cons = new GridBagConstraints();
            // Row 1, column 1 places the subclass inputs under the name field, aligned with it
            // rather than with the swatch.
            cons.gridx = 1;
            cons.gridy = 1;
            cons.gridwidth = 1;
            cons.fill = GridBagConstraints.BOTH;
            cons.weighty = 1;
            cons.weightx = 1;
            cons.insets = new Insets(5, 5, 0, 0);
            add(inputPanel, cons);
        }
    }

    public BreezeInputField getLabelField() {
        return labelField;
    }

    public JComponent getActionComponent() {
        return actionComponent;
    }

    /**
     * The base row has no extra input, so it reports an empty string; subclasses return their own
     * field's text.
     */
    public String getValue() {
        return "";
    }

    public static class ExpressionDeleteCatClassInputField extends DeleteCatClassInputField {
        private final BreezeInputField inputField;

        public ExpressionDeleteCatClassInputField(CatClass cc, String value, OnChangeCallback callback) {
            super(cc, callback);
            this.inputField = new BreezeInputField("Exp.", "", "", BreezeInputFieldHelper.Format.OneRow);
            {
                inputField.setText(value);
                inputField.setLabelWidth(labelWidth);
                // The expression text is never stored on cc; owners read it through getValue when
                // onChange fires.
                inputField.addChangeListener(e ->
                        callback.onChange(this));
                inputPanel.add(inputField, BorderLayout.CENTER);
            }
        }

        public BreezeInputField getValueField() {
            return inputField;
        }

        @Override
        public String getValue() {
            return inputField.getValue();
        }

        /**
         * super routes the listener to the name text field, so focus on either the name or the
         * expression text is reported.
         */
        @Override
        public synchronized void addFocusListener(FocusListener l) {
            super.addFocusListener(l);
            inputField.getTextField().getTextField().addFocusListener(l);
        }
    }

    public static class DataSliceDeleteCatClassInputField extends DeleteCatClassInputField {
        private final BreezeInputField fromField, toField;

        public DataSliceDeleteCatClassInputField(DataSlicingDescriptor.DataSlicingParameter.DataSliceCatClass dscc,
                OnChangeCallback callback) {
            super(dscc, callback);
            this.fromField = new BreezeInputField.Number("Range", 0.0, "", BreezeInputFieldHelper.Format.OneRow);
            this.toField = new BreezeInputField.Number("    -", 0.0, "", BreezeInputFieldHelper.Format.OneRow);
            // The BorderLayout is replaced so the from and to fields sit in columns 0 and 1, each
            // with weightx 1, sharing the width equally.
            inputPanel.setLayout(new GridBagLayout());
            {
                fromField.setLabelWidth(labelWidth);
                fromField.setCrossPanelVisible(false);
                fromField.addChangeListener(e -> {
                    // A NaN value leaves dscc.from as it was and fires no onChange.
                    if (!Double.isNaN(e.getValue())) {
                        dscc.from = e.getValue();
                        callback.onChange(this);
                    }
                });
                fromField.setValue(dscc.from);
                GridBagConstraints cons = new GridBagConstraints();
                cons.weightx = 1;
                cons.fill = GridBagConstraints.HORIZONTAL;
                cons.insets = new Insets(0, 0, 0, 0);
                inputPanel.add(fromField, cons);
            }
            {
                toField.getLabel().setHorizontalAlignment(JLabel.CENTER);
                toField.setCrossPanelVisible(false);
                toField.addChangeListener(e -> {
                    // Same rule as the lower bound: NaN keeps the previous dscc.to and is not
                    // reported.
                    if (!Double.isNaN(e.getValue())) {
                        dscc.to = e.getValue();
                        callback.onChange(this);
                    }
                });
                toField.setValue(dscc.to);
                GridBagConstraints cons = new GridBagConstraints();
                cons.gridx = 1;
                cons.weightx = 1;
                cons.fill = GridBagConstraints.HORIZONTAL;
                cons.insets = new Insets(0, 0, 0, 0);
                inputPanel.add(toField, cons);
            }
        }

        /**
         * Only the lower-bound field is returned; the upper bound has no getter.
         */
        public BreezeInputField getValueField() {
            return fromField;
        }

        @Override
        public synchronized void addFocusListener(FocusListener l) {
            super.addFocusListener(l);
            fromField.getTextField().getTextField().addFocusListener(l);
            toField.getTextField().getTextField().addFocusListener(l);
        }
    }

    /**
     * Read from the swatch background, not from the CatClass.
     */
    public Color getColor() {
        return colorPanel.getBackground();
    }

    @Override
    public synchronized void addFocusListener(FocusListener l) {
        labelField.getTextField().getTextField().addFocusListener(l);
    }

    /**
     * Fields placed in inputPanel by subclasses are not changed by this.
     */
    public void setEditable(boolean editable) {
        this.colorPanel.setEnabled(editable);
        this.labelField.setEnabled(editable);
        this.actionComponent.setEnabled(editable);
    }
}
