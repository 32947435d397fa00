/*
 * Edit panel for a single limit configuration. It has a name field and a table with one row per
 * property limit, showing the property name, the min value and the max value. showEntry stores the
 * shown configuration in limitNode, and the name listener, duplicate, update and cell edits all
 * act on that field, so showEntry must run before any of them. Each edit writes to the limit
 * object and then calls selectEntryAndSave on the owning workflow panel. Update recomputes the
 * workflow's limits inside a progress dialog. The layout is a single column: the name label, the
 * name field, the "Values" label and then the table, which takes all extra space.
 */
package se.telsatia.breeze.frontend.main.play.edit;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.ListSelectionModel;

import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.PropertyLimit;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.BreezeTextComponentAncestor;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.swing.table.ValueCellInterface;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.AbstractEditEntryMainPanel;
import se.telsatia.map.common.NiceDataFormat;

public class EditLimitPanel extends AbstractViewPanel implements BreezeTextComponentAncestor
{
    private final BreezeTablePanel breezeTablePanel = new BreezeTablePanel();

    private final JLabel nameLabel = new JLabel();
    private final BreezeTextField nameTextField = new BreezeTextField();
    private final JLabel valuesLabel = new JLabel();
    private LimitConfiguration limitNode;
    private final BreezeButton duplicateButton;
    private final BreezeButton updateButton;

    public EditLimitPanel(AbstractEditEntryMainPanel inWorkflowPanel, Workflow inWorkflow)
    {
        super(inWorkflowPanel);

        // All labels use white text on this dark background.
        setBackground(new Color(51, 51, 51));
        setLayout(new GridBagLayout());

        nameLabel.setFont(new Font("Tahoma", 0, 12)); // NOI18N
        nameLabel.setForeground(new Color(255, 255, 255));
        nameLabel.setText("Limit name");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 40, 0, 0); // top, left, bottom, right
        add(nameLabel, gridBagConstraints);

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(10, 40, 10, 40); // top, left, bottom, right
        add(nameTextField, gridBagConstraints1);

        // gridy 3 places the table below the "Values" label even though the table is added first.
        // Its weights of 1 let it take all extra width and height.
        GridBagConstraints gridBagConstraintVariablePanel = new GridBagConstraints();
        gridBagConstraintVariablePanel.gridx = 0;
        gridBagConstraintVariablePanel.gridy = 3;
        gridBagConstraintVariablePanel.fill = GridBagConstraints.BOTH;
        gridBagConstraintVariablePanel.weightx = 1;
        gridBagConstraintVariablePanel.weighty = 1;
        gridBagConstraintVariablePanel.insets = new Insets(10, 40, 0, 40); // top, left, bottom, right
        add(breezeTablePanel, gridBagConstraintVariablePanel);

        valuesLabel.setFont(new Font("Tahoma", 0, 14)); // NOI18N
        valuesLabel.setForeground(new Color(255, 255, 255));
        valuesLabel.setText("Values");
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints3.insets = new Insets(10, 40, 0, 0); // top, left, bottom, right
        add(valuesLabel, gridBagConstraints3);

        // The table needs this panel set before initTable, and TableHelper decides both the
        // columns and how each row is built.
        breezeTablePanel.setAbstractViewPanel(this);
        breezeTablePanel.initTable(new TableHelper(), null, false);
        breezeTablePanel.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        nameTextField.addChangeListener((TextActionEvent event) ->
        {
            // Each text change renames the shown limit and saves right away. limitNode must
            // already be set by showEntry.
            String text = nameTextField.getText();
            limitNode.setName(text);
            inWorkflowPanel.selectEntryAndSave(limitNode);
        });

        //<editor-fold desc="Duplicate">
        duplicateButton = EntryMainHelper.createButton("Duplicate", "material/content_copy", () ->
        {
            // The clone is appended to the workflow's limit list and selected, so the panel moves
            // on to edit the copy.
            LimitConfiguration newNode = limitNode.clone();
            inWorkflow.getVisualisationNode().getLimitList().add(newNode);
            inWorkflowPanel.selectEntryAndSave(newNode);
        });
        //</editor-fold>

        //<editor-fold desc="Update">
        updateButton = EntryMainHelper.createButton("Update", "material/upgrade", () ->
        {
            BreezeProgressDialog.startProgress(inWorkflowPanel.getFrame(), new ProgressAction()
            {
                @Override
                public void runAction() throws Exception
                {
                    // This runs inside the progress dialog's action. The limit is saved and
                    // selected again only after the limits have been recomputed.
                    inWorkflow.getVisualisationNode().updateLimits(getProgressManager(),false);
                    inWorkflowPanel.selectEntryAndSave(limitNode);
                    inWorkflowPanel.setSelectedValue(limitNode);
                }
            }, "Progress");
        });
        //</editor-fold>
    }

    @Override
    public void addComponent(BreezeMainPanel panel)
    {
        super.addComponent(panel);

        panel.addRightButton(duplicateButton);
        panel.addRightButton(updateButton);
    }

    @Override
    public String getType()
    {
        return "Limit";
    }

    @Override
    public void showEntry(Object currentShown, Object inValue)
    {
        if(currentShown instanceof LimitConfiguration)
        {
            // Entries that are not limit configurations are ignored, and limitNode keeps the
            // previous configuration.
            this.limitNode = (LimitConfiguration) currentShown;
            nameTextField.setText(limitNode.getName());
            List<PropertyLimit> limitList = limitNode.getChildList();
            // The first row is selected, or nothing when the configuration has no property limits.
            breezeTablePanel.setTableList(limitList, limitList.isEmpty()?null:limitList.get(0));
        }
    }

    @Override
    protected void cleanUpChild()
    {
        super.cleanUpChild();
    }

    /**
     * Builds each row from one PropertyLimit as the property name, an editable min cell and an
     * editable max cell. A limit with no factor gives no row vector.
     */
    private class TableHelper extends DefaultBreezeTableImpl
    {
        @Override
        public Vector createVOVector(Object entryObject)
        {
            Vector vector = new Vector();
            PropertyLimit propertyLimit = (PropertyLimit) entryObject;
            PropertyFactor factor = propertyLimit.getFactor();
            if(factor != null)
            {
                vector.add(factor.getName());
                vector.add(new LimitValueCell(propertyLimit, true));
                vector.add(new LimitValueCell(propertyLimit, false));

                return vector;
            }
            return null;
        }

        @Override
        public List<Object> getTableHeader(List propertiesVector)
        {
            return Arrays.asList(new Object[]{"Descriptor", "Min", "Max"});
        }
    }

    /**
     * One editable cell bound to either the min or the max of a PropertyLimit. The min flag
     * chooses which one is read, written and displayed.
     */
    public class LimitValueCell implements ValueCellInterface
    {
        private final PropertyLimit wrapper;
        private final boolean min;

        public LimitValueCell(final PropertyLimit wrapper, final boolean min)
        {
            this.wrapper = wrapper;
            this.min = min;
        }

        private double getValueLocal()
        {
            return min ? wrapper.getMin() : wrapper.getMax();
        }

        @Override
        public Double getValue()
        {
            return getValueLocal();
        }

        @Override
        public void setValue(Double value)
        {
            // The Double is narrowed to float before storing. For example, a min cell given 2.5
            // calls setMin(2.5f).
            if(min)
            {
                wrapper.setMin(value.floatValue());
            } else
            {
                wrapper.setMax(value.floatValue());
            }
            // The shown limit configuration is marked as updated and then saved through the main
            // panel after every cell edit.
            limitNode.setUpdated();
            ((AbstractEditEntryMainPanel)mainpanel).selectEntryAndSave(limitNode);
        }

        @Override
        public String toString()
        {
            // The cell displays the value formatted by NiceDataFormat.
            return NiceDataFormat.toString(getValueLocal());
        }
    }
}
