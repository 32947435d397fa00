/*
 * Lists the workflows available on the runtime and lets the user load one onto it. Selecting an
 * entry makes it the master cache before the overview and analyse-tree views render it. Open loads
 * the selected workflow through the TCP manager on the first camera holder. It then shows an
 * active-workflow panel with this client as master. Importing copies chosen XML files into the
 * workspace's runtime folder and then fetches the list again from the TCP manager.
 */
package se.telsatia.breeze.frontend.client.select;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.client.select.active.ActiveRuntimeWorkflowPanel;
import se.telsatia.breeze.frontend.client.select.active.RuntimeGraphPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainItemPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class RuntimeWorkflowSelectionPanel extends EntryMainItemPanel {
    /**
     * Both fields are handed unchanged to the active panel when a workflow is opened.
     */
    private final boolean includeObjectShape;
    private final CameraHolder.CameraHolderList cameras;

    public RuntimeWorkflowSelectionPanel(BreezeFrame frame, List<RuntimeWorkflow> workflows, CameraHolder.CameraHolderList cameras, boolean includeObjectShape) {
        super(frame, BreezeType.Workflow, "Workflows", true, true);
        this.includeObjectShape = includeObjectShape;
        this.cameras = cameras;

        List<ViewClass> list = new ArrayList<>();
        list.add(new ViewClass("Overview", new RuntimeWorkflowOverviewPanel(this)));
        list.add(new ViewClass("Analyse Tree", new RuntimeGraphPanel(this, false)));
        setLists(list, workflows, "Workflow_big");

        // The inherited add button is relabelled because adding here means importing workflow
        // files.
        this.buttonsPanel.getAddButton().setDesc("Import workflow(s)");
        setStatusPanel(createStatusPanel());
    }

    @Override
    protected void addVerticalButtons(boolean hasListType) {
        // The Open button is added before the inherited buttons and acts on the current selection.
        this.verticalButtons.addComponent(nextButton = EntryMainHelper.createColorNextButton("Open", "material/folder_open", () -> openButtonClicked(getSelectedEntry()), BreezeType.Workflow.getColor()));
        super.addVerticalButtons(hasListType);
    }

    /**
     * Runs inside a progress dialog. It sets the master cache, asks the runtime to load the
     * workflow on the first camera holder, and builds the active panel from the setup the runtime
     * returns, with master set to true. The cast assumes the selection is a RuntimeWorkflow.
     */
    @Override
    protected void openButtonClicked(Object selected) {
        BreezeProgressDialog.startProgress(getFrame(), new OpenEntryProgressAction(getFrame()) {
            @Override
            protected EntryMainPanel createOpenPanel() {
                getProgressManager().setInfoText("Loading workflow");
                RuntimeWorkflow basicRuntimeWorkflow = (RuntimeWorkflow) selected;
                BreezeMasterCache.setMasterCache(basicRuntimeWorkflow);
                RuntimeWorkflow workflowSetup = TcpManager.getInstance().loadWorkflow(basicRuntimeWorkflow, RuntimeWorkflowSelectionPanel.this.cameras.getFirst());
                return new ActiveRuntimeWorkflowPanel(RuntimeWorkflowSelectionPanel.this.frame, RuntimeWorkflowSelectionPanel.this.cameras, workflowSetup, true,
                        RuntimeWorkflowSelectionPanel.this.includeObjectShape);
            }
        }, "Opening...", 0);
    }

    @Override
    protected void setCurrentPanel(ViewClass ref, Object entry) {
        // Entries that are not workflows, null included, skip the cache update but are still
        // passed to the parent.
        if (entry instanceof RuntimeWorkflow workflow) {
            BreezeMasterCache.setMasterCache(workflow);
        }
        super.setCurrentPanel(ref, entry);
    }


    protected boolean canDuplicateEntry() {
        return false;
    }

    @Override
    protected boolean canOpenEntry() {
        return false;
    }

    public String getEntryName() {
        return "Workflow";
    }

    @Override
    public void rightClickOnSelected(MouseEvent e) {
        BreezeFrame frame = getFrame();
        BreezeContextMenu popup = new BreezeContextMenu(frame, Color.red);
        popup.addButtonCloseClick("Open in File Browser", () -> FileHelper.openExplorerOnPath(getSelectedEntry()));
        popup.addSeparator();
        popup.addButtonCloseClick("Select all", () -> getEntryList().selectAll());
        popup.addButtonCloseClick("Delete", () -> entryDeleteClicked(getSelectedEntry()));
        // The menu is added to the frame and positioned only when resize reports true; otherwise
        // nothing is shown.
        if (popup.resize()) {
            frame.addPage(popup);
            popup.setPositionLater(e);
        }
    }


    /**
     * Copies the chosen files into the runtime folder and then reloads the list from the TCP
     * manager rather than from the copied files, selecting the first item. Cancelling the chooser
     * changes nothing.
     */
    protected void createLocal() {
        File folder = WorkspaceManager.getInstance().getWorkspace().getRuntimePath();

        jopensaveDialog chooser = new jopensaveDialog("Select Breeze Runtime workflow(s)", frame);
        chooser.setMultiSelectionEnabled(true);
        chooser.setCurrentDirectory(folder);
        chooser.addExtension("xml", "Breeze Runtime workflow (*.xml)");
        if (chooser.openshow()) {
            FileHelper.copyFiles(BreezeProgressImpl.createEmpty(), Arrays.asList(chooser.getSelectedFiles()), folder);
            setEntryListModel(TcpManager.getInstance().getWorkflows());
            selectFirstItem(true);
        }
    }

    public String getEmptyPageMessage() {
        return "This workspace contains no workflows. You can import one using the Import button below, or use 'Export to Runtime' for a project in Breeze desktop.";
    }


}
