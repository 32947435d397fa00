/*
 * Presents recordings stored under the workspace's runtime measurements folder as a two-level
 * list. Each subfolder becomes a group, and each file in it that loads as a measurement becomes a
 * child of that group. The groups hang off an in-memory workflow whose save does nothing, so
 * settings changed here, such as the reference conversion, are not persisted through save. Opening
 * a group runs a progress dialog that builds a nested measurement panel sharing that same
 * workflow. The overview's convert-to choice writes through to that workflow.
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
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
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
    /**
     * Root built by the constructor's folder scan. The inner measurement panel reads it for its
     * table and pixel explore views.
     */
    private final Workflow workflow;

    public RecordingsPanel(BreezeProgress progress, BreezeFrame frame) {
        super(frame, BreezeType.Recordings, "Recordings", true, true);

        List<ViewClass> viewClasses = new ArrayList<>();
        viewClasses.add(new ViewClass("Overview", new RecordingsOverviewPanel(this)));
        File runtimeMeasurementsPath = WorkspaceManager.getInstance().getWorkspace().getRuntimeMeasurementsPath();

        // Rooted at the measurements folder, with save overridden to do nothing so that edits made
        // while browsing are not written back.
        workflow = new Workflow("root", runtimeMeasurementsPath) {
            @Override
            public void save() {
                // don't save
            }
        };
        workflow.setModellingExplorePixel(false);
        // listFiles returns null when the folder is missing or is not a directory. The check below
        // then leaves the list empty.
        File[] files = runtimeMeasurementsPath.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Only directories become groups, dated from the folder's creation and
                    // last-modified times. Plain files at the top level are ignored.
                    GroupWithoutIO group = new GroupWithoutIO(file.getName(), workflow);
                    group.getEntryData().setCreatedDate(FileHelper.getCreationDate(file));
                    group.getEntryData().setModifiedDate(new Date(file.lastModified()));
                    group.setFolder(file);
                    workflow.addChild(group);

                    File[] listFiles = file.listFiles();
                    // Every file in the folder is tried as a measurement. Only
                    // XmlFileNotFoundException is caught, so any other exception from the
                    // Measurement constructor propagates out of this constructor.
                    for (File listFile : listFiles) {
                        try {
                            group.addChild(new Measurement(listFile, group));
                        } catch (XmlParserHelper.XmlFileNotFoundException e) {
                            // not a measurement, skip it
                        }
                    }
                }
            }
        }
        // Runs after all groups are added, so the conversion is reset to the workflow's default
        // each time the panel is built.
        workflow.setReferenceConvertTo(workflow.getDefaultReferenceConvertTo());

        // Only the groups are listed here; their measurements appear when a group is opened.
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


    /**
     * Acts on the panel's current entry field rather than the argument, and starts no dialog when
     * that field is null. The cast assumes the current entry is one of the groups created in the
     * constructor.
     */
    @Override
    protected void openButtonClicked(Object entry) {
        if (this.entry != null) {
            BreezeProgressDialog.startProgress(getFrame(), new OpenEntryProgressAction(getFrame()) {
                @Override
                protected EntryMainPanel createOpenPanel() {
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
     * Overview shown for a selected group: its measurement count and its parent workflow's
     * reference conversion.
     */
    public static class RecordingsOverviewPanel extends EntryOverviewPanel {
        private final BreezeButton applyChangesButton;
        private final BreezeLabelField measurementLabelField = addLabelField("Measurements");
        private Group group;
        private final BreezeComboBoxInputField convertToInputField;

        public RecordingsOverviewPanel(EntryMainPanel mainpanel) {
            super(mainpanel);
            this.applyChangesButton = EntryMainHelper.createApplyButton(mainpanel);
            // Choosing a value writes to the parent of the group last passed to setListsToField.
            // The group field is null until that method has run once.
            this.convertToInputField = new BreezeComboBoxInputField<>("Convert To", Arrays.asList(RtFramePredictor.ReferenceConvertTo.values()),
                    RtFramePredictor.ReferenceConvertTo.None, (val) -> group.getParent().setReferenceConvertTo(val));
            this.convertToInputField.setValueWidth(200);
            addComponentToFieldNoFill(convertToInputField);
        }

        public void addComponent(BreezeMainPanel buttons) {
            buttons.addRightButton(applyChangesButton);
        }

        protected Image getDefaultImage() {
            return new ImageIcon(getClass().getResource("/images/Recordings2_big.png")).getImage();
        }

        /**
         * Stores the group for the combo listener and shows its child count. For example, a folder
         * with 12 files that loaded as measurements shows 12.
         */
        protected void setListsToField(BasicEntry entry) {
            this.group = (Group) entry;
            measurementLabelField.setValue(group.getChildCount());
            convertToInputField.setSelectedItem(group.getParent().getReferenceConvertTo());
        }


    }

    /**
     * Non-static so that it can use the enclosing panel's workflow. Lists the measurements of one
     * group in table, pixel explore, references and metadata views.
     */
    public class RecordingsMeasurementPanel extends EntryMainItemPanel {
        public RecordingsMeasurementPanel(BreezeProgress progress, BreezeFrame frame, Group group) {
            super(frame, BreezeType.Recordings, "Measurements", true, true);

            List<ViewClass> viewClasses = new ArrayList<>();
            // A single apply button is created for this panel and placed in the table view's
            // button bar through the overridden addComponent.
            BreezeButton applyChangesButton = EntryMainHelper.createApplyButton(this);
            viewClasses.add(new ViewClass("Table", new MeasurementViewPanel(this, RecordingsPanel.this.workflow) {
                public void addComponent(BreezeMainPanel buttons) {
                    buttons.addRightButton(applyChangesButton);
                }
            }));
            viewClasses.add(new ViewClass("Pixel Explore", new PixelExplorePanel(this, RecordingsPanel.this.workflow, PixelExplorePanel.PixelExploreType.Recordings)));
            viewClasses.add(new ViewClass("References", new SpectralPanel(this)));
            viewClasses.add(new ViewClass("Metadata", new MetaPanel(this)));


            setLists(viewClasses, group.getChildList(), "RecordSmall2");
        }

        @Override
        protected String getSortName() {
            return "sortMeasurement";
        }

        /**
         * Overridden with an empty body, so double-clicking a measurement triggers nothing.
         */
        @Override
        protected void entryDoubleClicked(Object entry) {
        }

        @Override
        protected void openButtonClicked(Object entry) {
            // Opens the platform file browser on the measurement's folder instead of opening a
            // panel in the application.
            FileHelper.openExplorerOnPath(((Measurement) entry).getFolder());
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
        public void rightClickOnSelected(MouseEvent e) {
            MeasurementPopup.showMeasurementsPopup(this, getSelectedEntries(), e);
        }

    }
}
