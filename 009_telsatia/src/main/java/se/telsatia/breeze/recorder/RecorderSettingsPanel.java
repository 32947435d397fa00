/*
 * Shows project options as a single settings view: the outer panel registers one view class that
 * wraps SettingsPanel. SettingsPanel lists a few workflow properties in two collapsible property
 * panels. showEntry fills those panels with nodes fetched from the workflow's local properties,
 * and save persists the workflow before running the supplied change callback.
 */
package se.telsatia.breeze.recorder;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.EntryWithSave;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;

public class RecorderSettingsPanel extends EntryMainPanel {

    public RecorderSettingsPanel(BreezeProgress progress, BreezeFrame breezeFrame, Workflow workflow, Runnable onchanged) {
        super(breezeFrame, BreezeType.Settings, "Project options", false, false, 320);
        verticalLabelPanel.setVisible(false);
        List<ViewClass> viewClasses = new ArrayList<>();
        AbstractViewPanel settingsPanel = new SettingsPanel(this, workflow, onchanged);
        viewClasses.add(new MaintenancePanel.SettingsViewClass("Current project options",
                "Visualization and continuous options",
                settingsPanel, "general.png"));
        // The same single-entry list is passed as both lists.
        setLists(viewClasses, viewClasses, null);
    }

    @Override
    protected int getMainHeight() {
        return 70;
    }

    public static class SettingsPanel extends AbstractViewPanel implements EntryWithSave {

        private final Workflow workflow;
        private final XmlPropertyViewPanel generalSettingsPanel, visualizationPanel;
        private final Runnable onChanged;

        public SettingsPanel(RecorderSettingsPanel recorderPanel, Workflow workflow, Runnable onChanged) {
            super(recorderPanel);
            this.workflow = workflow;
            this.onChanged = onChanged;
            setLayout(new BorderLayout());
            JPanel contentPanel = new JPanel(new GridBagLayout());
            contentPanel.setBackground(BreezeTheme.getInstance().getPanelBackground());
            // One counter numbers the constraints for both the collapse panels and the content
            // panel. The visualization panel gets 0 inside its collapse panel, the general panel
            // gets 3 inside its own, and the content rows are 1, 2 and finally 4 for the trailing
            // empty label.
            int i = 0;
            CollapsePanel collapsePanel2 = new CollapsePanel("Visualization", true, false);
            // Both property panels receive this panel, which implements EntryWithSave.
            collapsePanel2.addPanel(visualizationPanel = new XmlPropertyViewPanel(recorderPanel, this), GridBagHelper.createWithWeigthX1(i++, new Insets(12, 0, 0, 0)));
            contentPanel.add(collapsePanel2, GridBagHelper.createWithWeigthX1(i++, new Insets(12, 0, 0, 0)));
            CollapsePanel collapsePanel1 = new CollapsePanel("Continuous settings", false, false);
            contentPanel.add(collapsePanel1, GridBagHelper.createWithWeigthX1(i++, new Insets(12, 0, 0, 0)));
            collapsePanel1.addPanel(generalSettingsPanel = new XmlPropertyViewPanel(recorderPanel, this), GridBagHelper.createWithWeigthX1(i++, new Insets(12, 0, 0, 0)));
            contentPanel.add(new BreezeLabel(""), GridBagHelper.createLast(i, new Insets(0, 0, 0, 0)));
            add(new BreezeScrollPane.VerticalOnly(contentPanel));
        }

        @Override
        public String getType() {
            return "Settings";
        }

        @Override
        public String toString() {
            return "";
        }

        @Override
        public void showEntry(Object entry, Object focus) {
            // Ignores entry and focus and rebuilds both panels from property nodes fetched on each
            // call. The continuous section gets maxlines, and the visualization section gets the
            // four visualisation nodes.
            List list = new ArrayList<>();
            list.add(workflow.getProperties().getPropertyNodeLocal("measure/maxlines"));
            generalSettingsPanel.updatePanel(null, list);
            list = new ArrayList<>();
            list.add(workflow.getProperties().getPropertyNodeLocal("visualisation/colorScale"));
            list.add(workflow.getProperties().getPropertyNodeLocal("visualisation/direction"));
            list.add(workflow.getProperties().getPropertyNodeLocal("visualisation/horizontalDirection"));
            list.add(workflow.getProperties().getPropertyNodeLocal("visualisation/verticalDirection"));
            visualizationPanel.updatePanel(null, list);
        }

        @Override
        public void save() {
            // The workflow is saved before onChanged runs.
            workflow.save();
            onChanged.run();
        }
    }
}
