/*
 * Shows the notifications for the entry selected in the main view and manages the setting that
 * turns measurement notifications on or off. showEntry gathers failed EvaluateResult items for the
 * measurement and its root sample, warnings from the measurement's white reference and an
 * apply-changes marker. It then swaps in a new list model rendered by NotificationEntry. The
 * checkbox is built here, but addComponent places it among the main panel's right-hand buttons.
 * Toggling it sets the static EntryPanel.measurementNotifications flag, saves the choice in
 * BreezeProperties and repaints the entry list.
 */
package se.telsatia.breeze.frontend.common.swing.notification;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.tree.groupandmeasurementtree.GroupAndMeasurementDefaultFunctionTreeListMap;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractFunctionTree;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluateResult;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;

public class NotificationPanel extends AbstractViewPanel {
    private final BreezeList notificationdataList = new BreezeList();
    private final BreezeCheckBox notificationOnMeasurementCheckBox;

    public NotificationPanel(EntryMainPanel entryMainPanel) {
        setLayout(new GridBagLayout());
        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            add(new BreezeLabel.BreezeLabelHeader("Notifications"), gridBagConstraints);
        }
        BreezeScrollPane scrollPane = new BreezeScrollPane();
        scrollPane.setBorder(null);
        {

            notificationdataList.setVisibleRowCount(0);
            scrollPane.setViewportView(notificationdataList);
            {
                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 1;
                gridBagConstraints.fill = GridBagConstraints.BOTH;
                gridBagConstraints.weightx = 1;
                gridBagConstraints.weighty = 1;
                gridBagConstraints.insets = new Insets(10, 0, 0, 0);
                add(scrollPane, gridBagConstraints);
            }
        }
        // A single NotificationEntry renders every row, and the selection colours set here are the
        // ones it reads from the list.
        notificationdataList.setCellRenderer(new NotificationEntry());
        notificationdataList.setForeground(BreezeTheme.getInstance().getLabelForeground());
        notificationdataList.setSelectionForeground(BreezeTheme.getInstance().getLabelForeground());
        notificationdataList.setSelectionBackground(BreezeTheme.getInstance().getSelectionBackground());

        notificationOnMeasurementCheckBox = new BreezeCheckBox(
            "Show notification on measurements",
            true,
            isSelect -> {
                BreezeProperties properties = BreezeProperties.getInstance();
                // The field is static, so one change applies to every EntryPanel.
                EntryPanel.measurementNotifications = isSelect;
                properties.setShowNotificationOnMeasurements(isSelect);
                entryMainPanel.repaintEntryList();
            }
        );
    }

    @Override
    public void addComponent(BreezeMainPanel breezeMainPanel) {
        breezeMainPanel.addRightButton(notificationOnMeasurementCheckBox);
    }

    @Override
    public String getType() {
        return "Notifications";
    }

    @Override
    public void showEntry(Object entry, Object o1) {
        // A null measurement, or one without data, skips all checks and ends in the "No
        // notifications" placeholder.
        Measurement measurement = Measurement.getMeasurement(entry);
        List<EvaluateResult> list = new ArrayList<>();

        if (measurement != null && measurement.hasData()) {
            // Each row holds the two lookup strings for getFunctionTree and the object to
            // evaluate: first the measurement, then its root sample.
            for (Object[] data : new Object[][]{
                new Object[]{"measurement", "Warning", measurement},
                new Object[]{"sample", "workflow", measurement.getRootSample()}
            }) {
                // measurement and sample
                AbstractFunctionTree allResult
                    = GroupAndMeasurementDefaultFunctionTreeListMap.getInstance().getFunctionTree(data[0].toString(), data[1].toString());
                DescriptorInterface d = (DescriptorInterface) data[2];
                // A tree is evaluated only if it exists and the descriptor holder has results for
                // all its descriptors, and the cast requires it to be an EvaluationTree. Otherwise
                // that tree adds nothing.
                if (allResult != null && d.getDescriptorHolder().hasResultForAllDescriptors((EvaluationTree) allResult)) {
                    // Results accumulate in list in order: measurement, sample, white reference
                    // warnings, then the apply-changes item.
                    allResult.evaluateAll(d).addFailedWithMessage(list);
                }
            }

            SpectralReference.addWarnings(measurement.whiteReference(), list);

            if (measurement.applyChangesNeeded()) {
                // "WM0101" is the id that NotificationEntry draws with the apply-changes icon.
                list.add(new EvaluateResult("WM0101"));
            }
        }

        // Selection is cleared before the model is replaced. With items, the first row is
        // selected; with none, a single string is shown, which the renderer labels "Message".
        notificationdataList.clearSelection();
        if (!list.isEmpty()) {
            notificationdataList.setModel(new ArrayListModel(list));
            notificationdataList.setSelectedIndex(0);
        } else {
            List<Object> list1 = new ArrayList<>();
            list1.add("No notifications");
            notificationdataList.setModel(new ArrayListModel(list1));
        }

        // Re-reads the stored setting each time an entry is shown, so the checkbox matches
        // BreezeProperties.
        notificationOnMeasurementCheckBox.setSelected(BreezeProperties.getInstance().isShowNotificationOnMeasurements());
    }
}
