/*
 * Builds the start page that lists projects (workflows) from the master cache's study list, with
 * pinned projects first and the rest split by how recently they changed or sorted by name.
 * showSelectedEntry rebuilds the page: it disables the buttons, loads the study list on a
 * background thread through a progress manager, then on the Swing event thread hands the list to
 * EntriesPanel.setModel. setModel creates one collapsible BreezeTree per non-empty group and
 * records the trees in entryLists, a list shared with FilterPanel. Actions on a project go through
 * the first selected workflow, and several of them run through a throwaway DummyWorkflowPanel
 * whose overrides call back into showSelectedEntry. The view stack's study context tells each
 * rebuild which project to select again.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.cache.StudyList;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryButtonsPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryOverviewPanel;
import se.telsatia.breeze.frontend.common.entry.EntryPanel;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.pp.PostProcessingPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportProject;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelButton;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeFilter;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;
import se.telsatia.breeze.frontend.main.record.RecordGroupPanel;
import se.telsatia.breeze.frontend.main.record.RecordWorkflowPanel;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.map.register.RegInfo;

/**
 * The grouped flag chooses between the recency layout and the alphabetic layout; a change of
 * layout takes effect on the next rebuild.
 */
public class MainProjectPanel extends AbstractMainPanel {
    private final EntriesPanel entriesPanel;
    /**
     * Holds the CollapsePanels, one per group, inside the scroll pane; it also serves as the
     * progress manager's area while the list loads.
     */
    private final JPanel entryListsPanel = new JPanel();
    /**
     * True lays groups out by recency; false gives only Pinned and By name.
     */
    private boolean grouped = true;

    public MainProjectPanel() {
        this(null);
    }

    /**
     * updateTheme runs only after entriesPanel exists, because the override below reaches into it.
     */
    public MainProjectPanel(BreezeFrame frame) {
        super(frame, true);
        entriesPanel = new EntriesPanel(this, frame);
        updateTheme();
    }

    /**
     * Applies the base theme first, then recolours the buttons, group panels, trees and filter bar
     * held by entriesPanel.
     */
    @Override
    protected void updateTheme() {
        super.updateTheme();
        entriesPanel.updateTheme(BreezeTheme.getInstance());
    }

    /**
     * Opens the page of the given type for the workflow, as choosing it on this page does.
     */
    public void openPanel(BreezeType type, Workflow workflow) {
        // Passes no group or measurement, so unlike the Recorder button this path shows no group
        // prompt and does not save the workflow first.
        entriesPanel.open(type, workflow, null, null);
    }

    /**
     * The new layout takes effect through a full rebuild of the lists.
     */
    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
        showSelectedEntry(false);
    }

    /**
     * Rebuilds the project lists. The buttons stay disabled until the load's Finish runs on the
     * event thread. The load itself runs on a new thread, because invokeNowAndWaitFinish blocks
     * its caller until the work is done. Synchronized, so two callers on different threads cannot
     * run the setup steps at the same moment.
     */
    @Override
    public synchronized void showSelectedEntry(boolean init) {
        super.showSelectedEntry(init);

        entriesPanel.setEnabled(false);
        // BorderLayout is in place while loading; setModel replaces it with a GridBagLayout once
        // the lists are built.
        entryListsPanel.setLayout(new BorderLayout());
        new Thread() {
            @Override
            public void run() {
                final BreezeProgressManager pManager = new BreezeProgressManager(entryListsPanel, 10000000) {

                    @Override
                    public Object doWork() {
                        getContentPane().setTouchScreen(MainProjectPanel.this.getBackground());
                        setInfoText("Loading " + BreezeType.Project.getDescs());

                        // The return value is dropped; Finish fetches the list again through the
                        // no-argument getter once loading is done.
                        BreezeMasterCache.getInstance().getStudyList(this, false);
                        return null;
                    }

                    @Override
                    public void Finish() {
                        super.Finish();
                        // Posts the tree rebuild and the re-enabling to the Swing event thread, so
                        // component changes happen there.
                        SwingUtilities.invokeLater(() -> {
                            entriesPanel.setModel(BreezeMasterCache.getInstance().getStudyList(), grouped);
                            entriesPanel.setEnabled(true);
                        });
                    }
                };
                pManager.invokeNowAndWaitFinish();
            }
        }.start();

        // Runs at once, before loading finishes. If entriesPanel already has a parent, Swing's add
        // removes it from that parent first.
        mainPanel.add(entriesPanel, BorderLayout.CENTER);
    }

    /**
     * Three columns: the creation buttons on the left, a vertical separator, and a centre column
     * holding the filter bar, the scrolling group lists and the Analyzer and Recorder buttons.
     */
    private class EntriesPanel extends JPanel {
        /**
         * One tree per non-empty group, in the same order as the group panels. The same list
         * instance is passed to FilterPanel, so it must be cleared and refilled, not replaced.
         */
        private final ArrayList<BreezeTree> entryLists = new ArrayList<>();
        private final BreezeScrollPane entryScrollPane;
        private final MainProjectPanel mainProjectPanel;
        private final BreezeFrame frame;
        private final JPanel leftPanel;
        private final JPanel rightPanel;
        private final FilterPanel filterPanel;

        public EntriesPanel(MainProjectPanel mainProjectPanel, BreezeFrame frame) {
            super(new GridBagLayout());
            this.mainProjectPanel = mainProjectPanel;
            this.frame = frame;

            leftPanel = new JPanel(new GridBagLayout());
            leftPanel.setOpaque(false);
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            gridBagConstraints.insets = new Insets(40, 40, 40, 40);
            add(leftPanel, gridBagConstraints);

            // The index handed to openNewDialog is passed on to WorkflowMainPanel.showNewDialog.
            // Index 0 is always present; 1 to 3 are added only when RegInfo.isApplicationFeature()
            // is true.
            leftPanel.add(new BreezeLabelButton("New " + BreezeType.Project, "material/add_circle", () -> openNewDialog(0)),
                    GridBagHelper.createLeft(leftPanel.getComponentCount(), new Insets(20, 10, 0, 10)));
            if (RegInfo.isApplicationFeature()) {
                leftPanel.add(new BreezeLabelButton("Import Images", "material/photo_library", () -> openNewDialog(1)),
                        GridBagHelper.createLeft(leftPanel.getComponentCount(), new Insets(15, 10, 0, 10)));
                leftPanel.add(new BreezeLabelButton("Import " + BreezeType.Project, "material/archive", () -> openNewDialog(2)),
                        GridBagHelper.createLeft(leftPanel.getComponentCount(), new Insets(15, 10, 0, 10)));
                leftPanel.add(new BreezeLabelButton("Tutorial", "material/menu_book", () -> openNewDialog(3)),
                        GridBagHelper.createLeft(leftPanel.getComponentCount(), new Insets(15, 10, 0, 10)));
            }

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.fill = GridBagConstraints.VERTICAL;
            gridBagConstraints.insets = new Insets(0, 40, 40, 40);
            add(new BreezeSeparator.Vertical(), gridBagConstraints);

            JPanel centerPanel = new JPanel(new GridBagLayout());
            centerPanel.setOpaque(false);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 2;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.insets = new Insets(0, 40, 40, 120);
            add(centerPanel, gridBagConstraints);

            // The scroll pane wraps the whole group container; each tree is also given this pane
            // in addCollapsePanel.
            this.entryScrollPane = new BreezeScrollPane(entryListsPanel);
            entryScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 1;
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(10, 0, 0, 0);
            // Filter bar at row 1 spanning the column; the lists sit at row 3, with the right-hand
            // buttons beside them at column 1, anchored to the top.
            centerPanel.add(filterPanel = new FilterPanel(mainProjectPanel, entryLists), gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 3;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.insets = new Insets(10, 0, 0, 0);
            centerPanel.add(entryScrollPane, gridBagConstraints);

            rightPanel = new JPanel(new GridBagLayout());
            rightPanel.setOpaque(false);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 3;
            gridBagConstraints.anchor = GridBagConstraints.NORTH;
            gridBagConstraints.insets = new Insets(20, 20, 0, 0);
            centerPanel.add(rightPanel, gridBagConstraints);

            // Analyzer opens the selected project in the Project view; Recorder opens it in the
            // recorder after a group prompt.
            rightPanel.add(createColorButton("Analyzer", BreezeType.Project),
                    GridBagHelper.create(rightPanel.getComponentCount(), new Insets(0, 0, 0, 0)));
            rightPanel.add(createColorButton("Recorder", BreezeType.Recorder),
                    GridBagHelper.create(rightPanel.getComponentCount(), new Insets(10, 0, 0, 0)));

            // Binds the Delete key through EntryMainHelper to deleting the current selection.
            EntryMainHelper.registerKeyAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    deleteSelected();
                }
            });
        }

        /**
         * Each colour button gets a fixed 60 by 50 preferred and minimum size.
         */
        private BreezeButton createColorButton(String text, BreezeType type) {
            BreezeButton button = EntryMainHelper.createColorButton(text, type, () -> open(type));
            button.setPreferredAndMinimumSize(60, 50);
            return button;
        }

        /**
         * Collects at most one workflow per tree and selects them in an off-screen
         * DummyWorkflowPanel, so that panel's own delete handling runs. That dummy's overrides
         * send any follow-up refresh back to this page.
         */
        private void deleteSelected() {
            ArrayList<Workflow> workflows = getSelectedWorkflows();
            final DummyWorkflowPanel panel = new DummyWorkflowPanel(mainProjectPanel);
            panel.getEntryList().setSelectedValues(workflows.toArray());
            panel.entryDeleteClicked(panel.getSelectedEntry());
        }

        /**
         * requireNonNull throws if nothing is selected; the context menu selects the clicked row
         * before offering Pin or Unpin. The save and rebuild move the project into or out of the
         * Pinned group.
         */
        private void setPinnedOnSelected(boolean pinned) {
            final Workflow workflow = Objects.requireNonNull(getSelectedWorkflow());
            workflow.getEntryData().setPinnedToStartPage(pinned);
            workflow.save();
            showSelectedEntry(false);
        }

        /**
         * Every index except 1, the one behind Import Images, opens the created project in the
         * Project view. DummyWorkflowPanel runs the callback once, and invokeLater defers the
         * opening until the current event has finished.
         */
        private void openNewDialog(final int i) {
                WorkflowMainPanel.showNewDialog(new DummyWorkflowPanel(mainProjectPanel, (workflow -> {
                    if (i != 1) {
                        SwingUtilities.invokeLater(() -> open(BreezeType.Project, workflow, null, null));
                    }
                })), i);
        }

        /**
         * Recolours each part of the page. Only label buttons on the left and unnamed buttons on
         * the right get their icon and foreground refreshed.
         */
        public void updateTheme(BreezeTheme theme) {
            setBackground(theme.getDialogBackground());
            BreezeScrollPane.setTheme(entryScrollPane);
            entryListsPanel.setBackground(theme.getDialogBackground());

            for (int i = 0; i < leftPanel.getComponentCount(); i++) {
                if (leftPanel.getComponent(i) instanceof BreezeLabelButton) {
                    BreezeLabelButton button = (BreezeLabelButton) leftPanel.getComponent(i);
                    button.updateIcon();
                    button.setForeground(theme.getLabelForeground());
                }
            }

            for (int i = 0; i < rightPanel.getComponentCount(); i++) {
                if (rightPanel.getComponent(i) instanceof BreezeButton) {
                    BreezeButton button = (BreezeButton) rightPanel.getComponent(i);
                    if (button.getName() == null) {
                        button.updateIcon();
                        button.setDescForegroundReal(theme.getLabelForeground());
                    }
                }
            }

            for (int i = 0; i < entryListsPanel.getComponentCount(); i++) {
                if (entryListsPanel.getComponent(i) instanceof CollapsePanel) {
                    CollapsePanel panel = (CollapsePanel) entryListsPanel.getComponent(i);
                    panel.updateTheme(theme);
                }
            }

            // Each tree's EntryPanel renderer gets both the panel and dialog backgrounds, and the
            // tree's own colours are set to match.
            for (BreezeTree entryList : entryLists) {
                if (entryList.getCellRenderer() instanceof EntryPanel) {
                    EntryPanel entryPanel = (EntryPanel) entryList.getCellRenderer();
                    entryPanel.updateTheme(theme, theme.getPanelBackground(), theme.getDialogBackground());
                }
                entryList.setForeground(theme.getLabelForeground());
                entryList.setBackground(theme.getDialogBackground());
                entryList.setSelectionForeground(theme.getLabelForeground());
                entryList.setSelectionBackground(theme.getEntrySelectionBackground());
            }

            filterPanel.updateTheme(theme);
        }

        /**
         * Toggles only the left and right buttons and does not call the JPanel version, so the
         * trees and filter stay usable while loading.
         */
        @Override
        public void setEnabled(boolean enabled) {
            for (int i = 0; i < leftPanel.getComponentCount(); i++) {
                if (leftPanel.getComponent(i) instanceof BreezeLabelButton) {
                    BreezeLabelButton button = (BreezeLabelButton) leftPanel.getComponent(i);
                    button.setEnabled(enabled);
                }
            }
            setRightPanelEnabled(enabled);
        }

        private void setRightPanelEnabled(boolean enabled) {
            for (int i = 0; i < rightPanel.getComponentCount(); i++) {
                if (rightPanel.getComponent(i) instanceof BreezeButton) {
                    BreezeButton button = (BreezeButton) rightPanel.getComponent(i);
                    button.setEnabled(enabled);
                }
            }
        }

        /**
         * Works on the first selected workflow and saves it before opening. For Recorder it asks
         * for a target group, and the confirm callback opens the recorder with the group the
         * dialog's panel finds or creates. With no selection it only shows a message asking the
         * user to create a project.
         */
        private void open(BreezeType type) {
            Workflow workflow = getSelectedWorkflow();
            if (workflow != null) {
                workflow.save();
                if (type.equals(BreezeType.Recorder)) {
                    BreezeOptionDialog.showDialog(frame, BreezeType.Recorder.getColor(),
                            AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
                            "Select Group for Recorder",
                            "Specify the group to put recorded measurements in.",
                            new WorkflowMainPanel.SelectOrCreateGroupPanel(workflow),
                            null,
                            (e) -> open(type, workflow, ((WorkflowMainPanel.SelectOrCreateGroupPanel) e.getBreezeCustomPanel()).getOrCreateGroup(workflow), null));
                } else {
                    open(type, workflow, null, null);
                }
            } else {
                BreezeOptionDialog.showDialog(frame, BreezeType.Project.getColor(),
                        AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
                        "No " + BreezeType.Project.getDesc(),
                        "Create a " + BreezeType.Project.getDesc() + " and try again", null, null);
            }
        }

        /**
         * Sets the study context first, so any later rebuild selects this workflow again. The new
         * view is built inside a progress dialog: Recorder gives a BreezeRecorder with an empty
         * callback, Project gives a RecordGroupPanel, and any other type goes to
         * MainPanel.createEntryMainPanel.
         */
        private void open(BreezeType type, Workflow workflow, Group group, final Measurement measurement) {
            frame.getViewStack().setStudyContext(workflow);
            BreezeProgressDialog.startProgress(frame, new OpenEntryProgressAction(frame) {

                @Override
                protected BreezeMainPanel createOpenPanel() {
                    // Loads the whole workflow inside the progress action, before any view is
                    // built from it.
                    workflow.loadFully();
                    if (type.equals(BreezeType.Recorder)) {
                        return new BreezeRecorder(getProgressManager(), EntriesPanel.this.frame, type, group, (recordedMeasurement) -> {
                        });
                    } else if (type.equals(BreezeType.Project)) {
                        return new RecordGroupPanel(getProgressManager(), EntriesPanel.this.frame, workflow);
                    }
                    return MainPanel.createEntryMainPanel(EntriesPanel.this.frame, getProgressManager(), type, workflow);
                }

                @Override
                public void actionComplete() {
                    super.actionComplete();
                   // A measurement is passed only by the Go to measurement menu item; once the
                   // view is open, it jumps to that measurement.
                   if (measurement != null) {
                       EntryMainHelper.showMeasurementPanel(getOpenPanel(), measurement);
                   }
                }
            }, "Opening...", 0);
        }

        /**
         * Trees are scanned in display order, and a mouse press clears every other tree, so the
         * first hit is normally the only one.
         */
        public Workflow getSelectedWorkflow() {
            ArrayList<Workflow> selected = getSelectedWorkflows();
            if (!selected.isEmpty()) {
                return selected.getFirst();
            }
            return null;
        }

        /**
         * getSelectedValue yields one value per tree, so the result holds at most one workflow per
         * group; values that getWorkflow maps to null are skipped.
         */
        public ArrayList<Workflow> getSelectedWorkflows() {
            ArrayList<Workflow> selected = new ArrayList<>();
            for (BreezeTree entryList : entryLists) {
                Workflow workflow = Workflow.getWorkflow(entryList.getSelectedValue());
                if (workflow != null) {
                    selected.add(workflow);
                }
            }
            return selected;
        }

        /**
         * Replaces every group and tree. The filter text is cleared because the new trees start
         * unfiltered, and the layout switches from the loading BorderLayout back to GridBagLayout.
         */
        public void setModel(StudyList studyList, boolean grouped) {
            filterPanel.clear();
            entryLists.clear();
            entryListsPanel.removeAll();
            entryListsPanel.setLayout(new GridBagLayout());

            ListHelper.sortEntriesByDate(studyList);
            // Boundaries are checked newest first, so each project lands in the first range it
            // reaches. A date after today counts as this week. If today is a Wednesday,
            // startOfThisWeek is the Monday two days back and startOfLastWeek the Monday nine days
            // back.
            if (grouped) {
                LocalDate now = LocalDate.now();
                LocalDate startOfThisWeek = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                LocalDate startOfLastWeek = startOfThisWeek.minusWeeks(1);
                // startOfLastMonth is the first of the previous calendar month and
                // startOfLastQuarter the first of the month three months back. On the 20th, a
                // project changed 40 days earlier falls around the 10th of the previous month, so
                // it goes under This month.
                LocalDate startOfLastMonth = now.with(TemporalAdjusters.firstDayOfMonth()).minusMonths(1);
                LocalDate startOfLastQuarter = now.with(TemporalAdjusters.firstDayOfMonth()).minusMonths(3);
                LocalDate startOfLastYear = now.minusYears(1);
                ArrayList<Workflow> thisWeek = new ArrayList<>();
                ArrayList<Workflow> lastWeek = new ArrayList<>();
                ArrayList<Workflow> lastMonth = new ArrayList<>();
                ArrayList<Workflow> lastQuarter = new ArrayList<>();
                ArrayList<Workflow> lastYear = new ArrayList<>();
                ArrayList<Workflow> older = new ArrayList<>();
                ArrayList<Workflow> pinned = new ArrayList<>();

                for (BasicWorkflow item : studyList) {
                    Workflow workflow = Workflow.getWorkflow(item);
                    if (workflow.getEntryData().isPinnedToStartPage()) {
                        pinned.add(workflow);
                    } else {
                        Date date = workflow.getEntryData().getModifiedOrCreatedDate();
                        // A project with no modified or created date is put under Older.
                        if (date == null) {
                            older.add(workflow);
                        } else {

                            // The date is turned into a calendar day in the system default time
                            // zone before it is compared.
                            LocalDate localDate = date.toInstant()
                                    .atZone(ZoneId.systemDefault())
                                    .toLocalDate();
                            if (!localDate.isBefore(startOfThisWeek)) {
                                thisWeek.add(workflow);
                            } else if (!localDate.isBefore(startOfLastWeek)) {
                                lastWeek.add(workflow);
                            } else if (!localDate.isBefore(startOfLastMonth)) {
                                lastMonth.add(workflow);
                            } else if (!localDate.isBefore(startOfLastQuarter)) {
                                lastQuarter.add(workflow);
                            } else if (!localDate.isBefore(startOfLastYear)) {
                                lastYear.add(workflow);
                            } else {
                                older.add(workflow);
                            }
                        }
                    }
                }
                // Pinned is never collapsed. offSetForPinned makes only the first non-empty dated
                // group open, whether or not Pinned exists. Example: Pinned has 2, This week is
                // empty, Last week has 3. After Pinned the count is 1 and the offset is 1, so Last
                // week opens (1 > 1 is false) and This month collapses (2 > 1).
                addCollapsePanel("Pinned", pinned, false);
                int offSetForPinned = pinned.isEmpty() ? 0 : 1;
                addCollapsePanel("This week", thisWeek, entryListsPanel.getComponentCount() > offSetForPinned);
                addCollapsePanel("Last week", lastWeek, entryListsPanel.getComponentCount() > offSetForPinned);
                addCollapsePanel("This month", lastMonth, entryListsPanel.getComponentCount() > offSetForPinned);
                addCollapsePanel("This quarter", lastQuarter, entryListsPanel.getComponentCount() > offSetForPinned);
                addCollapsePanel("This year", lastYear, entryListsPanel.getComponentCount() > offSetForPinned);
                addCollapsePanel("Older", older, entryListsPanel.getComponentCount() > offSetForPinned);
            } else {
                ArrayList<Workflow> pinned = new ArrayList<>();
                ArrayList<Workflow> byName = new ArrayList<>();

                for (BasicWorkflow item : studyList) {
                    Workflow workflow = Workflow.getWorkflow(item);
                    if (workflow.getEntryData().isPinnedToStartPage()) {
                        pinned.add(workflow);
                    } else {
                        byName.add(workflow);
                    }
                }
                // Names are compared without regard to case.
                byName.sort(new Comparator<Workflow>() {
                    @Override
                    public int compare(Workflow w1, Workflow w2) {
                        return w1.getName().compareToIgnoreCase(w2.getName());
                    }
                });
                // In name mode both groups start expanded.
                addCollapsePanel("Pinned", pinned, false);
                addCollapsePanel("By name", byName, false);
            }
            entryListsPanel.add(new JLabel(""), GridBagHelper.createLast(100, new Insets(0, 0, 0, 0)));
            // The child components were replaced on a panel that may already be showing, so its
            // layout and paint are refreshed.
            entryListsPanel.revalidate();
            entryListsPanel.repaint();
        }

        /**
         * An empty list adds no panel and no tree, so entryLists holds only visible groups. The
         * title keeps the form "name (count)", because FilterPanel.filter rewrites the count by
         * cutting at the '('.
         */
        private void addCollapsePanel(String name, ArrayList<Workflow> list, boolean collapsed) {
            if (list.isEmpty()) {
                return;
            }
            CollapsePanel collapsePanel = new CollapsePanel(name + " (" + list.size() + ")", true, collapsed, 0);
            collapsePanel.setFont(new Font("Tahoma", Font.PLAIN, 16));
            final BreezeTree entryList = new BreezeTree();
            // The renderer also holds the hover row that the mouse listeners below update.
            final EntryPanel entryPanel = new EntryPanel("Recordings2_big", BreezeTheme.getInstance().getDialogBackground(), 80);
            entryList.setCellRenderer(entryPanel);
            entryList.setScrollPane(entryScrollPane);
            entryList.addScroll();
            entryList.setName("entryList");
            entryList.setSelectionForeground(BreezeTheme.getInstance().getLabelForeground());
            entryList.setSelectionBackground(BreezeTheme.getInstance().getEntrySelectionBackground());

            entryList.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    // Clearing every other tree keeps the selection to one group, which
                    // getSelectedWorkflow relies on.
                    for (BreezeTree list : entryLists) {
                        if (!list.equals(entryList)) {
                            list.clearSelection();
                        }
                    }
                    if (SwingUtilities.isRightMouseButton(evt)) {

                        // A press outside any row opens no menu; the other trees have already been
                        // cleared.
                        final int row = entryList.getRowForLocation(evt.getX(), evt.getY());
                        if (row < 0) {
                            return;
                        }
                        final Workflow workflow = Workflow.getWorkflow(entryList.getList().get(row));
                        entryList.setSelectedValue(workflow);

                        final BreezeContextMenu popup = new BreezeContextMenu(frame, null);
                        popup.addButtonCloseClick("Analyzer", () -> open(BreezeType.Project), "material/folder_open");
                        popup.addButtonCloseClick("Recorder", () -> open(BreezeType.Recorder), "material/radio_button_checked");
                        popup.addSeparator();
                        // Passes the first measurement with data, which the open action shows once
                        // the view is ready.
                        popup.addButtonCloseClick("Go to measurement", () -> open(BreezeType.Project, workflow, null, workflow.getFirstMeasurementWithData()), "explore/tab_move");
                        // Each item that needs entry-panel behaviour builds its own
                        // DummyWorkflowPanel, so refreshes and context updates come back here.
                        popup.addButtonCloseClick("Rename", () -> EntryOverviewPanel.renameEntry(new DummyWorkflowPanel(mainProjectPanel), workflow, (s) -> {
                        }), "explore/edit");
                        popup.addButtonCloseClick("Duplicate", () -> EntryButtonsPanel.duplicateEntry(new DummyWorkflowPanel(mainProjectPanel), workflow, "Project"), "material/folder_copy");
                        popup.addButtonCloseClick("Export", () -> PostProcessingPanel.PostProcessingButton.openWizard(new DummyWorkflowPanel(mainProjectPanel),
                                "Export study", new PPExportProject.Info(), workflow), "material/upload_2");
                        // The clicked row was selected above and the other trees cleared, so
                        // Delete acts on the clicked project.
                        popup.addButtonCloseClick("Delete", () -> deleteSelected(), "delete");

                        // The Pin or Unpin label reflects the project's current pinned state.
                        if (workflow.getEntryData() instanceof EntryData) {
                            EntryData entryData = workflow.getEntryData();
                            popup.addSeparator();
                            if (entryData.isPinnedToStartPage()) {
                                popup.addButtonCloseClick("Unpin", () -> setPinnedOnSelected(false), "material/keep_off");
                            } else {
                                popup.addButtonCloseClick("Pin", () -> setPinnedOnSelected(true), "material/keep");
                            }
                        }
                        popup.show(evt);
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    super.mouseExited(e);
                    // A hover index of -1 removes the highlight once the pointer leaves the tree.
                    entryPanel.setHoverIndex(-1);
                    entryList.repaint();
                }
            });
            entryList.addMouseMotionListener(new MouseMotionAdapter() {

                @Override
                public void mouseMoved(MouseEvent e) {
                    super.mouseMoved(e);
                    int row = entryList.getRowForLocation(e.getX(), e.getY());
                    // Repaints only when the hovered row changes, not on every pointer move.
                    if (entryPanel.getHoverIndex() != row) {
                        entryPanel.setHoverIndex(row);
                        entryList.repaint();
                    }
                }
            });
            // A double-click opens the selected project in the Project view.
            new ListHelper.DoubleClickedClass(entryList, (mouseEvent) -> open(BreezeType.Project));
            entryList.setModel(list);

            // The component count is read before this group is added, so 0 means this is the first
            // group. When a study context is set, the group that contains it expands and takes
            // focus. Otherwise the first group selects its first row.
            Workflow workflow = frame.getViewStack().getStudyContext();
            if (workflow != null) {
                entryList.setSelectedValue(workflow);
                if (entryList.getSelectedValue() != null) {
                    collapsePanel.setCollapsed(false);
                    SwingUtilities.invokeLater(() -> entryList.requestFocusInWindow());
                }
            } else if (entryListsPanel.getComponentCount() == 0) {
                entryList.setSelectedIndex(0);
                SwingUtilities.invokeLater(() -> entryList.requestFocusInWindow());
            }
            collapsePanel.addPanel(entryList);
            // Every group except the first gets a 10 pixel gap above it.
            GridBagConstraints constraints = GridBagHelper.create(entryListsPanel.getComponentCount(),
                    new Insets(entryListsPanel.getComponentCount() > 0 ? 10 : 0, 0, 0, 0));
            constraints.fill = GridBagConstraints.BOTH;
            entryListsPanel.add(collapsePanel, constraints);
            // Added last, so entryLists follows the order of the group panels.
            entryLists.add(entryList);
        }

    }

    public interface OpenPanelCallback {
        void opened(EntryMainPanel panel);
    }

    /**
     * The title and the filter field share one spot, and the search button switches between them.
     * Filtering acts directly on the trees in the shared entryLists.
     */
    public static class FilterPanel extends JPanel {
        private final BreezeLabel titleLabel = new BreezeLabel(BreezeType.Project.getDescs(), false, 20);
        private final BreezeTextField filterTextField = new BreezeTextField();
        private final BreezeButton filterButton;
        private GroupButton groupButton;

        public FilterPanel(MainProjectPanel mainProjectPanel, ArrayList<BreezeTree> entryLists) {
            super(new GridBagLayout());
            setOpaque(false);
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.weightx = 1;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            add(titleLabel, gridBagConstraints);

            filterButton = EntryMainHelper.createButton("", "explore/zoom_all", () -> {
                // Hiding the field does not clear its text, so the trees keep their current filter
                // until the text changes or the lists are rebuilt.
                boolean showtitle = filterTextField.isVisible();
                titleLabel.setVisible(showtitle);
                filterTextField.setVisible(!showtitle);
                if (!showtitle) {
                    filterTextField.requestFocusAndSelectAll();
                }
            });
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints.insets = new Insets(0, 10, 0, 0);
            add(filterButton, gridBagConstraints);

            filterTextField.setEmptyText("Filter");
            filterTextField.setVisible(false);
            filterTextField.setText("");
            filterTextField.setLayer(0);
            // The change listener and key release both refilter, so edits made without typing are
            // also picked up.
            filterTextField.addChangeListener((event) -> {
                filter(entryLists);
            });
            filterTextField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(final KeyEvent evt) {
                    filter(entryLists);
                }
            });
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 2;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.insets = new Insets(0, 10, 0, 10);
            add(filterTextField, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 3;
            gridBagConstraints.insets = new Insets(0, 0, 0, 80);
            add(groupButton = new GroupButton(mainProjectPanel), gridBagConstraints);
        }

        /**
         * Applies the name filter to every tree, then chooses which groups stay open and which
         * single row is selected. Text that is only spaces counts as no filter. Example with no
         * filter and Pinned(2), This week(3), Last week(1): Pinned opens and resets first to null;
         * This week becomes first and opens; Last week collapses. That matches the layout setModel
         * builds.
         */
        private void filter(ArrayList<BreezeTree> entryLists) {
            final String filter = filterTextField.getText().trim();
            Object first = null;
            boolean setSelected = false;
            for (BreezeTree entryList : entryLists) {
                final Object select = entryList.getSelectedValue();
                if (!filter.isEmpty()) {
                    // The untrimmed text is what gets matched; trimming only decides whether a
                    // filter is set.
                    entryList.setFilter(new BreezeFilter.Name(filterTextField.getText()), select, 1);
                } else {
                    entryList.setFilter(null, select, 1);
                }
                if (first == null && entryList.getItemCount() > 0) {
                    first = entryList;
                }
                entryList.clearSelection();
                // The tree sits two containers below its CollapsePanel; only trees placed there
                // get collapse, selection and title updates.
                if (entryList.getParent().getParent() instanceof CollapsePanel) {
                    CollapsePanel collapsePanel = (CollapsePanel) entryList.getParent().getParent();
                    // A Pinned group with matches stays open, and first is reset so the next
                    // non-empty group also counts as first.
                    if (collapsePanel.getTitle().startsWith("Pinned") && entryList.getItemCount() > 0) {
                        collapsePanel.setCollapsed(false);
                        first = null;
                    } else if (filter.isEmpty() && first != entryList) {
                        collapsePanel.setCollapsed(true);
                    } else {
                        collapsePanel.setCollapsed(entryList.getItemCount() == 0);
                    }
                    // Only the first non-empty group keeps a selection, on its first row; the
                    // others were cleared just above.
                    if (!setSelected && entryList.getItemCount() > 0) {
                        setSelected = true;
                        entryList.setSelectedIndex(0);
                    }
                    String currentTitle = collapsePanel.getTitle();
                    // The count in the title is replaced with the number of rows that match the
                    // filter.
                    collapsePanel.setTitle(currentTitle.substring(0, currentTitle.indexOf('(')) + "(" + entryList.getItemCount() + ")");
                }
            }
        }

        /**
         * Called by setModel before the trees are replaced.
         */
        public void clear() {
            filterTextField.setText("");
        }

        public void updateTheme(BreezeTheme theme) {
            titleLabel.setForeground(theme.getLabelForeground());
            filterButton.setIcon(ImageHelper.getResourceIcon("explore/zoom_all"));
            groupButton.setResourceIcon("material/swap_vert");

            filterTextField.updateTheme(theme);
        }

        /**
         * Its menu switches the page between recency grouping and alphabetic order, each choice
         * triggering a full rebuild.
         */
        private static class GroupButton extends BreezeButton {

            public GroupButton(MainProjectPanel mainProjectPanel) {
                setResourceIcon("material/swap_vert");
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent evt) {
                        BreezeContextMenu popup = new BreezeContextMenu(mainProjectPanel.getFrame(), null);
                        popup.addButtonCloseClick("Group by recent", () -> mainProjectPanel.setGrouped(true));
                        popup.addButtonCloseClick("Alphabetic order", () -> mainProjectPanel.setGrouped(false));
                        popup.show(evt);
                    }
                });

            }
        }
    }

    private interface OnWorkflowCallback {
        void onWorkflow(Workflow workflow);
    }

    /**
     * A RecordWorkflowPanel that is never shown, built with an empty progress manager so its
     * dialogs and entry actions can be reused here. Marking it dirty, showing its first tab or
     * selecting a tab all lead to setSelectedWorkflow, which refreshes this page.
     */
    private class DummyWorkflowPanel extends RecordWorkflowPanel {
        private final MainProjectPanel mainProjectPanel;
        /**
         * Cleared after its first call, so it runs at most once per dummy panel.
         */
        private OnWorkflowCallback callback;

        public DummyWorkflowPanel(MainProjectPanel mainProjectPanel) {
            this(mainProjectPanel, null);
        }

        public DummyWorkflowPanel(MainProjectPanel mainProjectPanel, OnWorkflowCallback callback) {
            super(BreezeProgressManager.createEmpty(), mainProjectPanel.getFrame());
            this.mainProjectPanel = mainProjectPanel;
            this.callback = callback;
        }

        @Override
        public void setDirty(boolean dirty) {
            super.setDirty(dirty);
            if (dirty) {
                setSelectedWorkflow();
            }
        }

        @Override
        protected void showFirstTab() {
            setSelectedWorkflow();
        }

        @Override
        public void selectTab(String name) {
            setSelectedWorkflow();
        }

        /**
         * Ignores the requested order and sorts by modified date, descending.
         */
        @SuppressWarnings("rawtypes")
        @Override
        public void setEntryListModel(List eList, ListHelper.SortType type, boolean ascending) {
            super.setEntryListModel(eList, ListHelper.SortType.Modified, false);
        }

        /**
         * Saves the selected workflow and stores it as the study context, even when it is null.
         * The rebuild then selects it again, and the callback runs only when there is a workflow.
         */
        private synchronized void setSelectedWorkflow() {
            Workflow workflow = Workflow.getWorkflow(getSelectedEntry());
            if (workflow != null) {
                workflow.save();
            }
            frame.getViewStack().setStudyContext(workflow);
            mainProjectPanel.showSelectedEntry(false);
            if (callback != null && workflow != null) {
                callback.onWorkflow(workflow);
                callback = null; //only call once
            }
        }

        /**
         * Refreshes this page before the base class decides whether to show its empty page.
         */
        @Override
        public boolean showEmptyPageIfNoItems() {
            mainProjectPanel.showSelectedEntry(false);
            return super.showEmptyPageIfNoItems();
        }
    }
}
