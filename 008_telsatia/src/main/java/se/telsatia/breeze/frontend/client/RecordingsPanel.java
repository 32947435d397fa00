/*
 * Shows the recordings stored under the workspace's runtime measurements folder as a browsable
 * entry list. The constructor builds an in-memory Workflow whose save does nothing, turning each
 * subfolder into a group and each readable file in it into a measurement. Opening a group runs a
 * progress dialog that builds a RecordingsMeasurementPanel for that group's measurements. Its
 * table, pixel explore, references and metadata views work against the outer panel's workflow. The
 * overview view shows a group's measurement count and edits the workflow-level reference
 * conversion setting.
 */
package se.telsatia.breeze.frontend.client;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainItemPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryOverviewPanel;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.view.MeasurementViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.preview.MeasurementPopup;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MetaPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.SpectralPanel;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;

public class RecordingsPanel extends EntryMainItemPanel {
    private final Workflow workflow;

    public RecordingsPanel(BreezeProgress progress, BreezeFrame frame) {
        super(frame, BreezeType.Recordings, "Recordings", true, true);
        List<ViewClass> viewClasses = new ArrayList<>();
        viewClasses.add(new ViewClass("Overview", new RecordingsOverviewPanel(this)));

        File runtimeMeasurementsPath = WorkspaceManager.getInstance().getWorkspace().getRuntimeMeasurementsPath();
        // save is overridden as a no-op, so calling save on this root workflow writes nothing.
        workflow = new Workflow("root", runtimeMeasurementsPath) {
            @Override
            public void save() {

            }
        };
        workflow.setModellingExplorePixel(false);

        // Each directory becomes a group under the workflow, holding the measurements found in it
        File[] files = runtimeMeasurementsPath.listFiles();
        // listFiles returns null when the path is missing or is not a directory, which leaves the
        // workflow without children.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    GroupWithoutIO child = new GroupWithoutIO(file.getName(), workflow);
                    child.getEntryData().setCreatedDate(FileHelper.getCreationDate(file));
                    child.getEntryData().setModifiedDate(new Date(file.lastModified()));
                    child.setFolder(file);
                    workflow.addChild(child);
                    // Every entry in a group folder is tried as a measurement. Entries whose XML
                    // file is not found are skipped, so a stray file does not stop the loading;
                    // other exceptions are not caught here.
                    for (File measurementFile : file.listFiles()) {
                        try {
                            Measurement measurement = new Measurement(measurementFile, child);
                            child.addChild(measurement);
                        } catch (XmlParserHelper.XmlFileNotFoundException ex) {
                            // Ignore
                        }
                    }
                }
            }
        }
        // Applied after all groups are attached. The overview's Convert To field later reads and
        // writes this same workflow-level value.
        workflow.setReferenceConvertTo(workflow.getDefaultReferenceConvertTo());

        // The top list shows the groups, with a single Overview view.
        setLists(viewClasses, workflow.getChildList(), "Recordings2_big");
    }

    @Override
    protected boolean canAddEntry() {
        return false;
    }

    @Override
    protected boolean canOpenEntry() {
        return true;
    }

    @Override
    protected void openButtonClicked(Object newEntry) {
        // Acts on the inherited entry field rather than on the argument; when entry is null, the
        // click does nothing.
        if (entry != null) {
            BreezeProgressDialog.startProgress(getFrame(), new OpenEntryProgressAction(getFrame()) {
                @Override
                protected EntryMainPanel createOpenPanel() {
                    // entry is cast to Group; the list shown here holds only the groups added by
                    // the constructor.
                    return new RecordingsMeasurementPanel(getProgressManager(), RecordingsPanel.this.getFrame(), (Group) RecordingsPanel.this.entry);
                }
            }, "Opening...", 0);
        }
    }

    @Override
    public void rightClickOnSelected(MouseEvent e) {
        MeasurementPopup.showMeasurementsPopup(this, getSelectedEntries(), e);
    }

    /**
     * A non-static inner class, so its views can reach the outer panel's workflow.
     */
    public class RecordingsMeasurementPanel extends EntryMainItemPanel {
        public RecordingsMeasurementPanel(BreezeProgress progress, BreezeFrame frame, Group group) {
            super(frame, BreezeType.Recordings, "Measurements", true, true);
            List<ViewClass> views = new ArrayList<>();

            // One apply button is created for each panel and placed among the Table view's
            // right-side buttons.
            JComponent applyChangesButton = EntryMainHelper.createApplyButton(this);

            views.add(new ViewClass("Table", new MeasurementViewPanel(this, RecordingsPanel.this.workflow) {
                @Override
                public void addComponent(BreezeMainPanel panel) {
                    panel.addRightButton(applyChangesButton);
                }
            }));
            views.add(new ViewClass("Pixel Explore", new PixelExplorePanel(this, RecordingsPanel.this.workflow, PixelExplorePanel.PixelExploreType.Recordings)));
            views.add(new ViewClass("References", new SpectralPanel(this)));
            views.add(new ViewClass("Metadata", new MetaPanel(this)));

            setLists(views, group.getChildList(), "RecordSmall2");
        }

        @Override
        protected String getSortName() {
            return "sortMeasurement";
        }

        @Override
        protected void entryDoubleClicked(Object entry) {

        }

        @Override
        protected void openButtonClicked(Object newEntry) {
            // Opens the system file browser on the measurement's folder; the argument must be a
            // Measurement.
            FileHelper.openExplorerOnPath(((Measurement) newEntry).getFolder());
        }

        @Override
        protected boolean canAddEntry() {
            return false;
        }

        @Override
        protected boolean canOpenEntry() {
            return true;
        }

        @Override
        public void rightClickOnSelected(MouseEvent event) {
            MeasurementPopup.showMeasurementsPopup(this, getSelectedEntries(), event);
        }
    }

    /**
     * Static, so it reaches its owning panel only through the constructor argument.
     */
    public static class RecordingsOverviewPanel extends EntryOverviewPanel {
        private final JComponent applyChangesButton;
        private final BreezeLabelField measurementLabelField = addLabelField("Measurements");
        /**
         * Set by setListsToField; the combo box callback writes the conversion choice through this
         * group.
         */
        private Group group;
        private final BreezeComboBoxInputField convertToInputField;

        public RecordingsOverviewPanel(EntryMainPanel panel) {
            super(panel);
            applyChangesButton = EntryMainHelper.createApplyButton(panel);
            // The choices are all the ReferenceConvertTo values, starting at None until
            // setListsToField loads the workflow's value. A change is written to the group's
            // parent, which is the workflow built by RecordingsPanel.
            convertToInputField = new BreezeComboBoxInputField<>("Convert To", Arrays.asList(RtFramePredictor.ReferenceConvertTo.values()), RtFramePredictor.ReferenceConvertTo.None, (newValue) -> {
                group.getParent().setReferenceConvertTo(newValue);
            });
            convertToInputField.setValueWidth(200);
            addComponentToFieldNoFill(convertToInputField);
        }

        @Override
        public void addComponent(BreezeMainPanel panel) {
            panel.addRightButton(applyChangesButton);
        }

        @Override
        protected Image getDefaultImage() {
            return new ImageIcon(getClass().getResource("/images/Recordings2_big.png")).getImage();
        }

        /**
         * object must be a Group. The field shows its child count, so a folder with 3 readable
         * measurement files shows 3, and the combo box mirrors the parent's conversion setting.
         */
        @Override
        protected void setListsToField(BasicEntry object) {
            this.group = (Group) object;
            measurementLabelField.setValue(group.getChildCount());
            convertToInputField.setSelectedItem(group.getParent().getReferenceConvertTo());
        }
    }
}
