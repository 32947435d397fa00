/*
 * A row editor for one category class: a color swatch, a name field and an action component (a
 * delete button by default) in one row, with an `inputPanel` below the name where subclasses put
 * extra inputs. Name and color edits are written straight into the `CatClass` passed in, and then
 * reported through `onChange`. A mouse click on the action component calls `action()`. One
 * subclass adds an expression field. Another adds from/to number fields that write into a
 * data-slice class. Focus listeners go to the inner text fields, not to the panel.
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
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.DataSlicingDescriptor;

public class DeleteCatClassInputField extends JPanel
{
    private final BreezeInputField labelField;
    protected final JPanel inputPanel;
    private final JComponent actionComponent;
    private final BreezeColorChooser.ColorChoosePanel colorPanel;
    /**
     * Shared with the subclasses so that their "Exp." and "Range" labels use the same 40 px column
     * as "Name".
     */
    protected final int labelWidth = 40;

    public DeleteCatClassInputField(final CatClass cl, final OnChangeCallback callback)
    {
        this(cl,  new BreezeButton(), callback);
    }

    /**
     * `cl` is read here for its name and color, and the listeners keep changing it in place, so
     * the caller's object always holds the latest edits.
     */
    public DeleteCatClassInputField(final CatClass cl, final JComponent actionComponent, final OnChangeCallback callback)
    {
        super(new GridBagLayout());
        labelField = new BreezeInputField("Name","","",BreezeInputFieldHelper.Format.OneRow);
        inputPanel = new JPanel(new BorderLayout());

        this.actionComponent = actionComponent;

        setOpaque(false);

        labelField.setText(cl.getName());
        labelField.setLabelWidth(labelWidth);
        // The name is stored into `cl` before the callback runs, so `onChange` already sees the
        // new name.
        labelField.addChangeListener(e ->
        {
            cl.setName(e.getText());
            callback.onChange(DeleteCatClassInputField.this);
        });
        labelField.setCrossPanelVisible(false);
        colorPanel = new BreezeColorChooser.ColorChoosePanel(cl.getColor(), (c) -> {
            cl.setColor(c);
            callback.onChange(DeleteCatClassInputField.this);
        });
        colorPanel.setPreferredSize(new Dimension(15, 15));
        colorPanel.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForeground()));

        GridBagConstraints gc = new GridBagConstraints();
        // Taking `gridx` from `getComponentCount()` puts the three components added in this
        // constructor in columns 0, 1 and 2 in the order they are added; reordering the `add`
        // calls reorders the columns.
        gc.gridx = getComponentCount();
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(2,0,0,0);
        add(colorPanel, gc);

        gc = new GridBagConstraints();
        gc.gridx = getComponentCount();
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1.0;
        gc.insets = new Insets(0,5,0,0);
        add(labelField, gc);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(25,25));

        // Only a `BreezeButton` gets the delete icon and a 20 px width; any other component keeps
        // its own look and gets 25x25.
        if (actionComponent instanceof BreezeButton btn)
        {
            btn.setResourceIcon("delete");
            actionComponent.setPreferredSize(new Dimension(20,25));
        }
        else
        {
            actionComponent.setPreferredSize(new Dimension(25,25));
        }

        actionComponent.setToolTipText("Delete");
        // A mouse listener rather than an action listener, so any `JComponent` can serve as the
        // trigger, not only buttons.
        actionComponent.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent e)
            {
                callback.action();
            }

        });
        // Wrapping the action in a fixed 25x25 panel anchored NORTH keeps it at the top right when
        // the second row makes the panel taller.
        panel.add(actionComponent, BorderLayout.WEST);
        gc = new GridBagConstraints();
        gc.gridx = getComponentCount();
        gc.anchor = GridBagConstraints.NORTH;
        gc.insets = new Insets(1,5,0,0);
        add(panel, gc);

        inputPanel.setOpaque(false);

        gc = new GridBagConstraints();
        // Column 1, row 1 puts `inputPanel` under the name field, and its weights give it the
        // spare space.
        gc.gridx = 1;
        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.fill = GridBagConstraints.BOTH;
        gc.weighty = 1.0;
        gc.weightx = 1.0;
        gc.insets = new Insets(5,5,0,0);
        add(inputPanel, gc);
    }

    public BreezeInputField getLabelField()
    {
        return labelField;
    }

    public JComponent getActionComponent()
    {
        return actionComponent;
    }

    public String getValue()
    {
        // The base row has no value field; the expression subclass overrides this.
        return "";
    }
    public Color getColor()
    {
        // Reads the swatch's background rather than `cl`.
        return colorPanel.getBackground();
    }

    /**
     * `onChange` follows each name, color or value edit; `action` follows a click on the action
     * component.
     */
    public static interface OnChangeCallback
    {
        public void onChange(DeleteCatClassInputField inputField);
        public void action();
    }

    /**
     * Not passed to `super`, so the panel itself never gets focus events; they come from the inner
     * text field of the name input, where the user types.
     */
    @Override
    public synchronized void addFocusListener(FocusListener listener)
    {
        labelField.getTextField().getTextField().addFocusListener(listener);
    }

    public void setEditable(boolean editable)
    {
        colorPanel.setEnabled(editable);
        labelField.setEnabled(editable);
        actionComponent.setEnabled(editable);
    }

    /**
     * The expression edits only fire `onChange` and are not stored in `cl`; callers read them back
     * through `getValue()`.
     */
    public static class ExpressionDeleteCatClassInputField extends DeleteCatClassInputField
    {
        private final BreezeInputField inputField;

        public ExpressionDeleteCatClassInputField(CatClass cl, String expression, final OnChangeCallback callback)
        {
            super(cl, callback);
            inputField = new BreezeInputField("Exp.","","",BreezeInputFieldHelper.Format.OneRow);

            inputField.setText(expression);
            inputField.setLabelWidth(labelWidth);
            inputField.addChangeListener(e -> callback.onChange(this));
            inputPanel.add(inputField, BorderLayout.CENTER);
        }

        public BreezeInputField getValueField()
        {
            return inputField;
        }

        @Override
        public String getValue()
        {
            return inputField.getValue();
        }

        @Override
        public synchronized void addFocusListener(FocusListener listener)
        {
            // Registers on both the name field and the expression field, so leaving either one is
            // reported.
            super.addFocusListener(listener);
            inputField.getTextField().getTextField().addFocusListener(listener);
        }
    }

    /**
     * Edits a value range for a data-slice class; both ends are written straight into `cl.from`
     * and `cl.to`.
     */
    public static class DataSliceDeleteCatClassInputField extends DeleteCatClassInputField
    {
        private final BreezeInputField fromField;
        private final BreezeInputField toField;

        public DataSliceDeleteCatClassInputField(DataSlicingDescriptor.DataSlicingParameter.DataSliceCatClass cl, final OnChangeCallback callback)
        {
            super(cl, callback);

            // Both fields start at 0 and are then set from `cl.from` and `cl.to` below.
            fromField = new BreezeInputField.Number("Range", 0d,"",BreezeInputFieldHelper.Format.OneRow);
            toField = new BreezeInputField.Number("    -", 0d,"",BreezeInputFieldHelper.Format.OneRow);

            inputPanel.setLayout(new GridBagLayout());

            fromField.setLabelWidth(labelWidth);
            fromField.setCrossPanelVisible(false);
            fromField.addChangeListener(e ->
            {
                cl.from = e.getValue();
                callback.onChange(this);
            });
            fromField.setValue(cl.from);
            GridBagConstraints gc = new GridBagConstraints();
            gc.weightx = 1.0;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.insets = new Insets(0,0,0,0);
            inputPanel.add(fromField, gc);
            // The "-" label of the second field is centered and given no fixed width, so it sits
            // as a separator between the two numbers.
            toField.getLabel().setHorizontalAlignment(SwingConstants.CENTER);
            toField.setCrossPanelVisible(false);
            toField.addChangeListener(e ->
            {
                cl.to = e.getValue();
                callback.onChange(this);
            });
            toField.setValue(cl.to);
            gc = new GridBagConstraints();
            // Column 1 with the same weight as the from-field splits the row width evenly between
            // the two numbers.
            gc.gridx = 1;
            gc.weightx = 1.0;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.insets = new Insets(0,0,0,0);

            inputPanel.add(toField, gc);
        }

        /**
         * Only the lower bound is returned; the upper bound has no getter.
         */
        public BreezeInputField getValueField()
        {
            return fromField;
        }

        @Override
        public synchronized void addFocusListener(FocusListener listener)
        {
            super.addFocusListener(listener);
            fromField.getTextField().getTextField().addFocusListener(listener);
            toField.getTextField().getTextField().addFocusListener(listener);
        }
    }

}
