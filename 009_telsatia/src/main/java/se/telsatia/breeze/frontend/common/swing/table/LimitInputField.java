/*
 * Combo box of limit configurations taken from a workflow's visualisation node, which reports the
 * user's picks to one listener. updateLimits refills the items, selects the group's default limit,
 * passes the resulting choice to the table and sets whether the box is enabled and visible. The
 * updating flag keeps the box's own item changes from reaching the listener.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.List;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;

public class LimitInputField extends BreezeComboBoxInputField<LimitConfiguration> {

    public interface LimitChanged {
        void onChange(LimitConfiguration limit);
    }
    /**
     * True while updateLimits runs, so selection events raised while items are removed, added and
     * selected are not passed on as user choices.
     */
    private boolean updating = false;
    private LimitChanged listener;

    public LimitInputField(BreezeTable table) {
        super("Limit");
        getComboBox().setMinimumSize(new Dimension(50, 26));
        getComboBox().setPreferredSize(new Dimension(180, 26));
        addItemListener((ItemEvent e) -> {
            if (e.getStateChange() == ItemEvent.SELECTED && !updating) {
                LimitConfiguration limitNode = getSelectedItem();
                if (listener != null) {
                    listener.onChange(limitNode);
                }
            }
        });
    }

    public void setListener(LimitChanged listener) {
        this.listener = listener;
    }

    public void updateLimits(BreezeTable table, Workflow workflow, Group group) {
        updating = true;
        removeAllItems();
        VisualisationNode visualisationNode = workflow.getVisualisationNode();
        if (visualisationNode != null) {
            List<LimitConfiguration> limitList = visualisationNode.getLimitList();
            for (LimitConfiguration limit : limitList) {
                addItem(limit);
            }
            LimitConfiguration defaultLimitNode = visualisationNode.getDefaultLimitNode(group);
            if (defaultLimitNode != null) {
                setSelectedItem(defaultLimitNode);
            }
            // Whatever item the box then holds selected is passed on, even when no group default
            // was found; an empty list sends null instead.
            if (!limitList.isEmpty()) {
                table.setLimitNode(getSelectedItem(), false);
            } else {
                table.setLimitNode(null, false);
            }
            // Enabled only when there is a choice, so a single limit is shown but cannot be
            // changed.
            setEnabled(getItemCount() > 1);
        } else {
            setEnabled(false);
        }
        // With no visualisation node the items stay removed, so the box is disabled and hidden,
        // and the table is not told anything.
        setVisible(getItemCount() > 0);
        updating = false;
    }
}
