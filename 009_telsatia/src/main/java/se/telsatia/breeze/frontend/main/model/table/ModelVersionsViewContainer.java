/*
 * Builds a two-panel view for an Analyse entry: a version history table and a model log table,
 * with actions to revert to, compare and delete stored model versions. BreezeModelVersionsTable
 * lists the versions found in the analysis folder, where version -1 stands for the current model.
 * Its revert, compare and delete methods act on the selected rows through ModelVersionHelper after
 * a confirmation dialog. These actions are reached from a right-click menu on the versions table
 * and from buttons on the log panel, and both routes go through versionsTable. A successful revert
 * or delete marks the main panel dirty. The two table model classes turn version files and log
 * entries into row vectors.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanelInterface;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.TableViewPanel;
import se.telsatia.breeze.frontend.main.model.ModelVersionsComparePanel;
import se.telsatia.breeze.util.ModelLogHelper;
import se.telsatia.breeze.util.ModelVersionHelper;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class ModelVersionsViewContainer extends ViewContainer {
    /**
     * Last entry given to showEntry; setData replays it.
     */
    private Object entryData = null;
    /**
     * Set only by the version panel's tableSetup; the context menu and the log panel buttons all
     * call through it, so it must be set before they are used.
     */
    private BreezeModelVersionsTable versionsTable;

    public ModelVersionsViewContainer(EntryMainPanel mainPanel) {
        super(mainPanel, false);
        addViewPanel(new TableViewPanel(
                mainPanel,
                "Version history",
                "BreezeModelVersionsTable",
                "analyse") {
            @Override
            public boolean hasInteraction(boolean afterSelected) {
                return true;
            }

            @Override
            public void tableSetup(AbstractTable table) {
                versionsTable = (BreezeModelVersionsTable) table;
                BreezeTablePanel innerTable = versionsTable.getInnerTable();
                innerTable.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
                innerTable.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());

                // The listener sits on the inner Swing table and reacts only to right-clicks.
                innerTable.getTable().addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (SwingUtilities.isRightMouseButton(e)) {
                            ModelVersionHelper.VersionFile version = ((BreezeModelVersionsTable) table).getSelectedVersion();
                            List<ModelVersionHelper.VersionFile> rowVersions = table.getSelectedValues();
                            // No menu is shown when nothing is selected, or when the only selected
                            // row is the current model (-1), because revert, compare and delete
                            // would all refuse that selection.
                            if (version == null
                                    || (version.getVersion() == -1
                                    && rowVersions.size() == 1)) {
                                return;
                            }
                            BreezeContextMenu contextMenu = new BreezeContextMenu(getFrame(), Color.red);
                            // sep records whether a Revert or Compare item was added, so a
                            // separator goes before Delete only when something sits above it.
                            boolean sep = true;
                            // Examples: row 3 alone gives Revert, separator, Delete; rows 2 and 5
                            // give Compare, separator, Delete; rows 5 and -1 give only Compare;
                            // rows 1, 2 and 3 give only Delete, with no separator.
                            if (rowVersions.size() == 1
                                    && version.getVersion() != -1) {
                                contextMenu.addButtonCloseClick(
                                        "Revert",
                                        () -> versionsTable.revert(mainPanel));
                            } else if (rowVersions.size() == 2) {
                                contextMenu.addButtonCloseClick(
                                        "Compare versions",
                                        () -> versionsTable.compare(mainPanel));
                            } else {
                                sep = false;
                            }
                            if (rowVersions.stream().noneMatch(row -> row.getVersion() == -1)) {
                                if (sep) {
                                    contextMenu.addSeparator();
                                }
                                contextMenu.addButtonCloseClick(
                                        "Delete",
                                        () -> versionsTable.delete(mainPanel));
                            }
                            // The menu is added to the frame as a page first, then positioned from
                            // the click event.
                            getFrame().addPage(contextMenu);
                            contextMenu.setPositionLater(e);
                        }
                    }
                });
            }
        }, 0, 0, 1, 1);
        TableViewPanel logViewPanel = new TableViewPanel(
                mainPanel,
                "Log",
                "BreezeModelLogTable",
                "analyse") {
            @Override
            public boolean hasInteraction(boolean afterSelected) {
                return true;
            }

            @Override
            public void tableSetup(AbstractTable table) {
                BreezeModelLogTable logTable = (BreezeModelLogTable) table;
                BreezeTablePanel innerTable = logTable.getInnerTable();
                innerTable.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
                innerTable.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());
            }
        };
        // The log panel gets position (0, 1), against (0, 0) for the version history panel.
        addViewPanel(logViewPanel, 0, 1, 1, 1);
        // These buttons act on the selection in the version history table, not on the log table's
        // rows.
        logViewPanel.addComponent(
                EntryMainHelper.createButton("Revert",
                        "material/settings_backup_restore",
                        () -> versionsTable.revert(mainPanel)));
        logViewPanel.addComponent(EntryMainHelper.createButton("Compare",
                "material/difference",
                () -> versionsTable.compare(mainPanel)));
        logViewPanel.addSeparator();
        logViewPanel.addComponent(EntryMainHelper.createButton("Delete",
                "material/delete",
                () -> versionsTable.delete(mainPanel)));
    }

    @Override
    public boolean showLeftSettingsPanel() {
        return false;
    }

    @Override
    public void setData(boolean entryDirty) {
        // entryDirty is ignored; the stored entry is shown again through the superclass with a
        // null fromMain.
        super.showEntry(entryData, null);
    }

    @Override
    public void showEntry(Object data, Object fromMain) {
        Analyse analyse = (Analyse) data;
        super.showEntry(data, fromMain);
        entryData = data;
        // Only runtime model methods wait, up to 10 seconds, for versionsTable to be set. Nothing
        // is handed to versionsTable here; the table takes its Analyse in its own setData.
        if (analyse.getModelMethod().isRuntime()) {
            ThreadUtil.awaitOrThrow(() -> versionsTable != null,
                    new Time.Seconds(10),
                    "Timeout waiting for table");
        }
    }

    /**
     * Keeps the Analyse received in setData; revert and compare read its folder, so setData must
     * run before them.
     */
    public static class BreezeModelVersionsTable extends BreezeInnerTable {
        private Analyse analyse;

        public BreezeModelVersionsTable(DataInit init) {
            super(init, false, false);
            // Multiple selection is what makes Compare (two rows) and multi-row Delete possible.
            innerTable.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }

        /**
         * Reverts to the first selected row. Nothing happens when there is no selection or when
         * that row is the current model (-1).
         */
        public void revert(EntryMainPanel mainPanel) {
            ModelVersionHelper.VersionFile selectedVersion = getSelectedVersion();
            if (selectedVersion == null || selectedVersion.getVersion() == -1) {
                return;
            }
            BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                    .setTitle("Revert")
                    .setText("Are you sure that you want to revert to selected version ("
                            + selectedVersion.getVersion() + ")? Current model will be discarded")
                    .setActionListener(breezeActionEvent -> {
                        // Runs only when the dialog is confirmed. The chosen version's archive is
                        // unpacked into the analysis folder, the Analyse is reloaded from it, and
                        // the main panel is marked dirty.
                        File folder = analyse.getFolder();
                        ModelVersionHelper.unpackModelFiles(folder, BreezeProgressImpl.createEmpty(), selectedVersion.getVersion());
                        analyse.reload();

                        mainPanel.setDirty(true);
                    }));
        }

        /**
         * Acts only when exactly two rows are selected and does nothing for any other count. Both
         * versions are loaded from the folder as analyses and shown in a ModelVersionsComparePanel
         * inside the dialog, with no action listener set.
         */
        public void compare(EntryMainPanel mainPanel) {
            List<ModelVersionHelper.VersionFile> selectedVersions = getSelectedValues();
            if (selectedVersions.size() == 2) {
                File folder = analyse.getFolder();
                BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                        .setColor(BreezeType.Analyse.getColor())
                        .setTitle("Compare versions").setText("")
                        .setCustomPanel(new ModelVersionsComparePanel(mainPanel,
                                ModelVersionHelper.getAnalysisFromVersion(folder, selectedVersions.get(0).getVersion()),
                                ModelVersionHelper.getAnalysisFromVersion(folder, selectedVersions.get(1).getVersion())))
                        .setActionListener(null));
            }
        }

        /**
         * Deletes every selected archive after a warning dialog. Nothing happens for a null
         * selection or when any selected row is the current model.
         */
        public void delete(EntryMainPanel mainPanel) {
            List<ModelVersionHelper.VersionFile> files = getSelectedValues();
            // The current model (-1) cannot be deleted, so a selection including it is ignored.
            if (files == null || files.stream().anyMatch(row -> row.getVersion() == -1)) {
                return;
            }
            // Produces the version list shown in the dialog; for example, selected versions 7, 3,
            // 4 and 5 give "3-5,7".
            String rowRange = listOfIntsToStringRange(files.stream().map(ModelVersionHelper.VersionFile::getVersion).collect(Collectors.toList()));
            BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
                    .setTitle("Delete")
                    .setText("Are you sure that you want to delete selected version(s): " + rowRange + "?")
                    .setActionListener(a -> {
                        // One file is deleted with the two-argument call, passing true. Several
                        // files use the one-argument form for each archive, then a single REMOVE
                        // log entry is written to the folder two levels above the first archive.
                        File file = files.get(0).getModelZipFile();
                        if (files.size() == 1) {
                            ModelVersionHelper.deleteModelArchive(file, true);
                        } else {
                            files.stream().map(ModelVersionHelper.VersionFile::getModelZipFile)
                                    .forEach(ModelVersionHelper::deleteModelArchive);
                            // Builds the same range text as rowRange from a fresh list, for the
                            // log message.
                            String versions = listOfIntsToStringRange(files.stream()
                                    .map(ModelVersionHelper.VersionFile::getVersion)
                                    .collect(Collectors.toList()));
                            ModelLogHelper.Log(file.getParentFile().getParentFile(), 
                                    "Deleting multiple archive files: " + versions,
                                    ModelLogHelper.Action.REMOVE);
                        }
                        mainPanel.setDirty(true);
                    }));
        }

        /**
         * Expects a non-empty list and sorts it in place. Runs of consecutive values are collapsed
         * into "first-last", and other values are separated by commas. Duplicates are not merged:
         * 2 and 2 give "2,2".
         */
        private String listOfIntsToStringRange(List<Integer> chunks) {
            if (chunks.size() == 1) {
                return chunks.get(0).toString();
            }
            Collections.sort(chunks);
            Integer fst = chunks.get(0);
            StringBuilder sb = new StringBuilder(fst.toString());
            boolean isInRange = false;
            for (Integer cur : chunks.subList(1, chunks.size())) {
                // fst holds the last value seen, so a run continues while each value is exactly
                // one more than the previous one.
                if (fst + 1 == cur) { //We are in range
                    fst = cur;
                    if (!isInRange) {
                        isInRange = true;
                        sb.append('-');
                    }
                } else {
                    // A gap closes any open run by appending its last value, then starts again
                    // with the current value. Tracing 3, 4, 5, 7: "3", then "3-", then "3-5,7".
                    if (isInRange) {
                        isInRange = false;
                        sb.append(fst);
                    }
                    fst = cur;
                    sb.append(",").append(fst);
                }
            }
            // Closes a run that reaches the end of the list; 1 and 2 give "1-2".
            if (isInRange) {
                sb.append(fst);
            }
            return sb.toString();
        }

        /**
         * Returns the first entry of getSelectedValues, or null when the selection is empty.
         */
        private ModelVersionHelper.VersionFile getSelectedVersion() {
            List<ModelVersionHelper.VersionFile> selectedVersion = getSelectedValues();
            return selectedVersion.isEmpty() ? null : selectedVersion.get(0);
        }

        @Override
        protected BreezeTablePanelInterface createTableModel() {
            return new BreezeModelVersionsTableModel();
        }

        @Override
        public void setData(Object data) {
            // The Analyse is stored before the versions are read from its folder. The first
            // version is preselected, or nothing is preselected when the list is empty.
            this.analyse = (Analyse) data;
            List<ModelVersionHelper.VersionFile> availableVersions = ModelVersionHelper.getAvailableVersions(this.analyse.getFolder(), true);
            innerTable.setTableList(
                    availableVersions,
                    availableVersions.isEmpty() ? null : availableVersions.get(0),
                    true
            );
        }

        public String getGUI_Name() {
            return "BreezeModelVersionsTable";
        }

        protected String getDefaultTitle() {
            return "Breeze Model Versions Table";
        }

        public static class Info extends AbstractTableInfo {
            public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
                // Casting through Object lets this compile; a ClassCastException is raised at
                // runtime if init is not a DataInit.
                return new BreezeModelVersionsTable((DataInit) (Object) init);
            }

            public ImageIcon getWizardImage() {
                return null;
            }

            public String getWizardInfo() {
                return "Creates a table per model";
            }

            /**
             * The table is offered only for data that VisualizationDataHelper reports as a Breeze
             * model matrix.
             */
            public boolean supportData(DataTreeInterface dti) {
                return VisualizationDataHelper.isBreezeModelMatrix(dti);
            }

            @Override
            public String toString() {
                return "Breeze Model Versions Table";
            }
        }
    }

    public static class BreezeModelVersionsTableModel extends DefaultBreezeTableImpl<ModelVersionHelper.VersionFile> {
        @Override
        public Vector createVOVector(ModelVersionHelper.VersionFile vo) {
            Vector<Object> vector = new Vector<>();
            vector.add(vo.getVersion() == -1 ? "Current" : vo.getVersion());
            vector.add(vo.getChanges());
            vector.add(new Timestamp(vo.getModelZipFile().lastModified()));
            vector.add(vo.getFileSizeString());
            return vector;
        }

        @Override
        public List<Object> getTableHeader(List lastGoodData) {
            ArrayList<Object> header = new ArrayList<>();
            header.add("Version");
            header.add("Changes from previous version");
            header.add("Date");
            header.add("Size");
            return header;
        }

        @Override
        public int[] getColumnWidth() {
            // One width for each of the four header columns, in the same order.
            return new int[]{10, 60, 20, 10};
        }
    }

    public static class BreezeModelLogTable extends BreezeInnerTable {
        public BreezeModelLogTable(DataInit init) {
            super(init, false, false);
            // Multiple selection is enabled here too, although this class defines no actions on
            // the selected rows.
            innerTable.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }

        @Override
        protected BreezeTablePanelInterface createTableModel() {
            return new BreezeModelLogTableModel();
        }

        @Override
        public void setData(Object data) {
            Analyse analyse = (Analyse) data;
            // Entries come from the log data in the analysis folder; the first entry is
            // preselected, or nothing when there are none.
            List<ModelLogHelper.LogEntry> entries = ModelLogHelper.getLogFileData(analyse.getFolder()).entries;
            innerTable.setTableList(
                    entries,
                    entries.isEmpty() ? null : entries.get(0),
                    true
            );
        }

        public String getGUI_Name() {
            return "BreezeModelLogTable";
        }

        protected String getDefaultTitle() {
            return "Breeze Model Log Table";
        }

        public static class Info extends AbstractTableInfo {
            public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
                return new BreezeModelLogTable((DataInit) (Object) init);
            }

            public ImageIcon getWizardImage() {
                return null;
            }

            public String getWizardInfo() {
                return "Creates a table per model";
            }

            public boolean supportData(DataTreeInterface dti) {
                return VisualizationDataHelper.isBreezeModelMatrix(dti);
            }

            @Override
            public String toString() {
                return "Breeze Model Log Table";
            }
        }
    }

    public static class BreezeModelLogTableModel extends DefaultBreezeTableImpl<ModelLogHelper.LogEntry> {
        @Override
        public Vector createVOVector(ModelLogHelper.LogEntry vo) {
            Vector<Object> vector = new Vector<>();
            // timeStamp is read as seconds since the epoch and formatted in UTC with the pattern
            // "yyyy-MM-dd - HH:mm:ss".
            vector.add(DateTimeFormatter.ofPattern("yyyy-MM-dd - HH:mm:ss").withZone(ZoneId.from(ZoneOffset.UTC)).format(Instant.ofEpochSecond(vo.timeStamp)));
            vector.add(vo.username);
            vector.add(vo.message);
            return vector;
        }

        @Override
        public List<Object> getTableHeader(List lastGoodData) {
            // Three headers, matching the date, user name and message order used in
            // createVOVector.
            ArrayList<Object> header = new ArrayList<>();
            header.add("Date");
            header.add("UserName");
            header.add("Message");
            return header;
        }
    }
}
