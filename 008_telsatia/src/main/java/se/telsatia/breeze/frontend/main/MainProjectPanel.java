/*
 * Builds the start page that lists projects and lets the user create, import, open, rename,
 * duplicate, export, pin or delete them. showSelectedEntry loads the study list on a background
 * thread through BreezeMasterCache, then on the Swing event thread passes it to
 * EntriesPanel.setModel. setModel rebuilds one collapsible BreezeTree per group, either by how
 * recently each project was changed or by name, with pinned projects first. FilterPanel narrows
 * those trees in place, and EntriesPanel opens the selected workflow in the analyzer, the recorder
 * or another main panel. Operations that need a workflow panel run through a throwaway
 * DummyWorkflowPanel, whose overrides save the workflow, store it as the view stack's study
 * context and reload the lists, so the same project is selected again afterwards.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.BorderLayout;
import java.awt.Component;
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
import java.time.Month;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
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
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;
import se.telsatia.breeze.frontend.main.record.RecordGroupPanel;
import se.telsatia.breeze.frontend.main.record.RecordWorkflowPanel;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.map.register.RegInfo;

/**
 * Start-page panel. Its shared state is entriesPanel, the entryListsPanel container that the group
 * trees are put into, and the grouping mode that decides how setModel splits the projects.
 */
public class MainProjectPanel extends AbstractMainPanel {
    private final MainProjectPanel.EntriesPanel entriesPanel;
    /**
     * Holds one CollapsePanel per non-empty group. It is also the view of EntriesPanel's scroll
     * pane and the container given to the progress manager while the list loads.
     */
    private final JPanel entryListsPanel = new JPanel();
    /**
     * True groups projects by recency and false sorts them by name. It is read only when a
     * background load finishes, so a change takes effect on the next showSelectedEntry.
     */
    private boolean grouped = true;

    public MainProjectPanel() {
        this(null);
    }

    /**
     * updateTheme is called only after entriesPanel is assigned, because this class's updateTheme
     * forwards to entriesPanel.
     */
    public MainProjectPanel(BreezeFrame frame) {
        super(frame, true);
        entriesPanel = new MainProjectPanel.EntriesPanel(this, frame);
        updateTheme();
    }

    /**
     * Applies the inherited theme first, then pushes the current BreezeTheme down to the buttons,
     * trees and filter of entriesPanel.
     */
    protected void updateTheme() {
        super.updateTheme();
        entriesPanel.updateTheme(BreezeTheme.getInstance());
    }

    /**
     * Stores the mode and reloads at once, so choosing an entry in the group menu redraws the
     * lists in the new layout.
     */
    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
        showSelectedEntry(false);
    }

    /**
     * Reloads the whole project list. The buttons are disabled and a progress display runs in
     * entryListsPanel while the study list loads, and the trees are rebuilt and the buttons
     * enabled again when loading finishes.
     */
    public synchronized void showSelectedEntry(boolean activated) {
        super.showSelectedEntry(activated);
        // Keeps New, Import and Open from acting on a list that is being replaced; Finish enables
        // them again.
        entriesPanel.setEnabled(false);
        // A plain BorderLayout is used while the progress manager works in this container;
        // setModel switches it back to GridBagLayout before adding the group panels.
        entryListsPanel.setLayout(new BorderLayout());

        // invokeNowAndWaitFinish blocks until the work is done, so running it on its own thread
        // keeps the caller, often the event thread, free to paint the progress.
        new Thread() {
            @Override
            public void run() {
                new BreezeProgressManager(entryListsPanel, 10000000) {
                    @Override
                    public Object doWork() {
                        getContentPane().setTouchScreen(MainProjectPanel.this.getBackground());
                        setInfoText("Loading " + BreezeType.Project.getDescs());

                        // Loads through the cache with this manager so progress is reported.
                        // Finish then reads the loaded list with the no-argument getStudyList.
                        BreezeMasterCache.getInstance().getStudyList(this, false);

                        return null;
                    }

                    @Override
                    public void Finish() {
                        super.Finish();

                        // Posting the rebuild keeps every change to the trees and buttons on the
                        // Swing event thread, whichever thread runs Finish.
                        SwingUtilities.invokeLater(() -> {
                            entriesPanel.setModel(BreezeMasterCache.getInstance().getStudyList(), grouped);
                            entriesPanel.setEnabled(true);
                        });
                    }
                }.invokeNowAndWaitFinish();
            }
        }.start();

        // Added right away, before loading ends, so the page shows at once with its buttons
        // disabled. A repeat call re-adds the same component, which Swing moves rather than
        // duplicates.
        mainPanel.add(entriesPanel, BorderLayout.CENTER);
    }

    /**
     * Used to decide which component gets focus; never null (see
     * EntriesPanel.getSelectedEntryList).
     */
    public Component getSelectedEntryList() {
        return entriesPanel.getSelectedEntryList();
    }

    /**
     * One-shot notice from DummyWorkflowPanel that a workflow was selected, used by openNewDialog
     * to open the project the dialog made.
     */
    private interface OnWorkflowCallback {
        void onWorkflow(Workflow workflow);
    }

    public interface OpenPanelCallback {
        void opened(EntryMainPanel panel);
    }

    /**
     * Three-column page: action buttons on the left, a vertical separator, and a column holding
     * the filter bar, the scrolling group trees and the open buttons. entryLists keeps the trees
     * in display order and is shared with FilterPanel.
     */
    private class EntriesPanel extends JPanel {
        private final JPanel leftPanel;
        private final JPanel rightPanel;
        private final ArrayList<BreezeTree> entryLists = new ArrayList<>();
        private final MainProjectPanel mainProjectPanel;
        private final BreezeFrame frame;
        private final FilterPanel filterPanel;
        private final BreezeScrollPane entryScrollPane;

        /**
         * Lays out the columns with GridBagLayout. Column 2 gets all the weight, so it takes the
         * spare space while the left buttons stay anchored at the top.
         */
        public EntriesPanel(MainProjectPanel mainProjectPanel, BreezeFrame frame) {
            super(new GridBagLayout());
            this.mainProjectPanel = mainProjectPanel;
            this.frame = frame;

            leftPanel = new JPanel(new GridBagLayout());
            leftPanel.setOpaque(false);
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.anchor = GridBagConstraints.NORTH;
            constraints.insets = new Insets(40, 40, 40, 40);
            this.add(leftPanel, constraints);

            // Each button's GridBag row is the current component count, so buttons stack in the
            // order they are added. The int passed to openNewDialog selects the dialog: 0 New, 1
            // Import Images, 2 Import project, 3 Tutorial.
            leftPanel.add(
                    new BreezeLabelButton("New " + BreezeType.Project, "material/add_circle",
                            () -> openNewDialog(0)),
                    GridBagHelper.createLeft(leftPanel.getComponentCount(), new Insets(20, 10, 0, 10)));

            // The import and tutorial buttons exist only when RegInfo.isApplicationFeature() is
            // true; otherwise the left column holds just the New button.
            if (RegInfo.isApplicationFeature()) {
                leftPanel.add(
                        new BreezeLabelButton("Import Images", "material/photo_library",
                                () -> openNewDialog(1)),
                        GridBagHelper.createLeft(leftPanel.getComponentCount(), new Insets(15, 10, 0, 10)));

                leftPanel.add(
                        new BreezeLabelButton("Import " + BreezeType.Project, "material/archive",
                                () -> openNewDialog(2)),
                        GridBagHelper.createLeft(leftPanel.getComponentCount(), new Insets(15, 10, 0, 10)));

                leftPanel.add(
                        new BreezeLabelButton("Tutorial", "material/menu_book", () -> openNewDialog(3)),
                        GridBagHelper.createLeft(leftPanel.getComponentCount(), new Insets(15, 10, 0, 10)));
            }

            constraints = new GridBagConstraints();
            constraints.gridx = 1;
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.insets = new Insets(0, 40, 40, 40);
            this.add(new BreezeSeparator.Vertical(), constraints);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setOpaque(false);
            constraints = new GridBagConstraints();
            constraints.gridx = 2;
            constraints.weightx = 1;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets = new Insets(0, 40, 40, 120);
            this.add(panel, constraints);

            // With no horizontal scroll bar, the trees are sized to the pane's width and only
            // scroll vertically.
            entryScrollPane = new BreezeScrollPane(entryListsPanel);
            entryScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            constraints = new GridBagConstraints();
            constraints.gridy = 1;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(10, 0, 0, 0);
            // FilterPanel gets the live entryLists reference. setModel clears and refills that
            // same list, so filtering always acts on the current trees.
            panel.add(filterPanel = new FilterPanel(mainProjectPanel, entryLists), constraints);

            constraints = new GridBagConstraints();
            constraints.gridy = 3;
            constraints.weightx = 1;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets = new Insets(10, 0, 0, 0);
            panel.add(entryScrollPane, constraints);

            rightPanel = new JPanel(new GridBagLayout());
            rightPanel.setOpaque(false);
            constraints = new GridBagConstraints();
            constraints.gridx = 1;
            constraints.gridy = 3;
            constraints.anchor = GridBagConstraints.NORTH;
            constraints.insets = new Insets(20, 20, 0, 0);
            // The open buttons sit beside the scroll pane in the same row and are anchored to its
            // top.
            panel.add(rightPanel, constraints);

            rightPanel.add(
                    createColorButton("Analyzer", BreezeType.Project),
                    GridBagHelper.create(rightPanel.getComponentCount(), new Insets(0, 0, 0, 0)));


            rightPanel.add(
                    createColorButton("Recorder", BreezeType.Recorder),
                    GridBagHelper.create(rightPanel.getComponentCount(), new Insets(10, 0, 0, 0)));
        }

        /**
         * The button opens the selected workflow in the given mode; the 60 by 50 size is set as
         * both preferred and minimum, so the layout cannot shrink it.
         */
        private BreezeButton createColorButton(String desc, BreezeType breezeType) {
            BreezeButton button = EntryMainHelper.createColorButton(desc, breezeType,
                    () -> open(breezeType));
            button.setPreferredAndMinimumSize(60, 50);

            return button;
        }

        /**
         * Deletion is delegated to a temporary DummyWorkflowPanel. Its entry list is given the
         * selected workflows, and entryDeleteClicked is called with that panel's selected entry.
         * permanently is true for Delete and the menu item, false for Shift+Delete.
         */
        private void deleteSelected(boolean permanently) {
            ArrayList<Workflow> workflows = getSelectedWorkflows();
            final DummyWorkflowPanel entriesPanel = new DummyWorkflowPanel(mainProjectPanel);
            entriesPanel.getEntryList().setSelectedValues(workflows.toArray());
            entriesPanel.entryDeleteClicked(entriesPanel.getSelectedEntry(), permanently);
        }

        /**
         * requireNonNull throws if nothing is selected; the only caller is the context menu, which
         * selects the clicked row first. Saving and reloading moves the project into or out of the
         * Pinned group.
         */
        private void setPinnedOnSelected(boolean pinned) {
            Workflow workflow = Objects.requireNonNull(getSelectedWorkflow());
            workflow.getEntryData().setPinnedToStartPage(pinned);
            workflow.save();

            MainProjectPanel.this.showSelectedEntry(false);
        }

        /**
         * The callback opens the created workflow in the analyzer for every dialog type except 1,
         * Import Images. The open is posted with invokeLater so it runs after the dialog's own
         * event handling.
         */
        private void openNewDialog(int dialogType) {
            WorkflowMainPanel.showNewDialog(new MainProjectPanel.DummyWorkflowPanel(mainProjectPanel, workflow -> {
                if (dialogType != 1)
                    SwingUtilities.invokeLater(() -> open(BreezeType.Project, workflow, null, null));
            }), dialogType);
        }

        /**
         * Reapplies theme colours and icons across both button columns, every group panel, every
         * tree's renderer and the filter bar.
         */
        public void updateTheme(BreezeTheme breezeTheme) {
            this.setBackground(breezeTheme.getDialogBackground());
            BreezeScrollPane.initialize(entryScrollPane);
            entryListsPanel.setBackground(breezeTheme.getDialogBackground());

            for (int i = 0; i < leftPanel.getComponentCount(); i++) {
                Component component = leftPanel.getComponent(i);
                if (component instanceof BreezeLabelButton) {
                    BreezeLabelButton tabButton = (BreezeLabelButton) component;
                    tabButton.updateIcon();
                    tabButton.setForeground(breezeTheme.getLabelForeground());
                }
            }

            for (int i = 0; i < rightPanel.getComponentCount(); i++) {
                Component component = rightPanel.getComponent(i);
                if (component instanceof BreezeButton) {
                    BreezeButton breezeButton = (BreezeButton) component;
                    // Buttons with a name set are left alone, so only unnamed buttons get the icon
                    // and text colour refresh.
                    if (breezeButton.getName() != null)
                        continue;

                    breezeButton.updateIcon();
                    breezeButton.setDescForegroundReal(breezeTheme.getLabelForeground());
                }
            }

            // Only CollapsePanels are themed, so the trailing empty label added by setModel is
            // skipped.
            for (int i = 0; i < entryListsPanel.getComponentCount(); i++) {
                Component component = entryListsPanel.getComponent(i);
                if (component instanceof CollapsePanel) {
                    ((CollapsePanel) component).updateTheme(breezeTheme);
                }
            }

            for (BreezeTree tree : entryLists) {
                // The renderer is an EntryPanel created in addCollapsePanel, so the instanceof
                // check only guards against a renderer set elsewhere.
                if (tree.getCellRenderer() instanceof EntryPanel) {
                    ((EntryPanel) tree.getCellRenderer()).updateTheme(breezeTheme,
                            breezeTheme.getPanelBackground(),
                            breezeTheme.getDialogBackground());
                }

                tree.setForeground(breezeTheme.getLabelForeground());
                tree.setBackground(breezeTheme.getDialogBackground());
                tree.setSelectionForeground(breezeTheme.getLabelForeground());
                tree.setSelectionBackground(breezeTheme.getEntrySelectionBackground());
            }

            filterPanel.updateTheme(breezeTheme);
        }

        /**
         * Turns the action buttons in the left and right columns on or off. The trees and the
         * filter stay usable while a load is running.
         */
        public void setEnabled(boolean enable) {
            for (int i = 0; i < leftPanel.getComponentCount(); i++) {
                Component component = leftPanel.getComponent(i);
                if (component instanceof BreezeLabelButton) {
                    BreezeLabelButton tabButton = (BreezeLabelButton) component;
                    tabButton.setEnabled(enable);
                }
            }

            setRightPanelEnabled(enable);
        }

        private void setRightPanelEnabled(boolean enable) {
            for (int i = 0; i < rightPanel.getComponentCount(); i++) {
                Component component = rightPanel.getComponent(i);
                if (component instanceof BreezeButton) {
                    BreezeButton breezeButton = (BreezeButton) component;
                    breezeButton.setEnabled(enable);
                }
            }
        }

        /**
         * Opens the first selected workflow in the given mode, saving it first. Recorder asks for
         * a target group in a dialog and opens only when that dialog fires its action. With
         * nothing selected, an information dialog asks the user to create a project.
         */
        private void open(BreezeType breezeType) {
            Workflow workflow = getSelectedWorkflow();
            if (workflow != null) {
                workflow.save();

                if (breezeType.equals(BreezeType.Recorder)) {
                    BreezeOptionDialog.showDialog(frame,
                            AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                    .setCancelButtonText("Close")
                                    .setColor(BreezeType.Recorder.getColor())
                                    .setTitle("Select Group for Recorder")
                                    .setText("Specify the group to put recorded measurements in.")
                                    .setCustomPanel(new WorkflowMainPanel.SelectOrCreateGroupPanel(workflow))
                                    .setActionListener(actionEvent -> open(breezeType, workflow, ((WorkflowMainPanel.SelectOrCreateGroupPanel) actionEvent.getBreezeCustomPanel()).getOrCreateGroup(workflow), null)));
                } else {
                    open(breezeType, workflow, null, null);
                }
            } else {
                BreezeOptionDialog.showDialog(frame,
                        AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                .setColor(BreezeType.Project.getColor())
                                .setTitle("No " + BreezeType.Project.getDesc())
                                .setText("Create a " + BreezeType.Project.getDesc() + " and try again"));
            }
        }

        /**
         * Opens a workflow under a progress dialog. Recorder gets a BreezeRecorder bound to the
         * group, Project gets a RecordGroupPanel, and any other type gets
         * MainPanel.createEntryMainPanel. A non-null measurement is shown once the panel is open.
         */
        private void open(BreezeType breezeType, Workflow workflow, Group group, Measurement measurement) {
            // The study context is set before opening, so a later reload of this page selects the
            // same workflow again (see addCollapsePanel).
            frame.getViewStack().setStudyContext(workflow);

            BreezeProgressDialog.startProgress(frame, new OpenEntryProgressAction(frame) {
                @Override
                protected BreezeMainPanel createOpenPanel() {
                    // Full loading runs inside createOpenPanel, under the progress dialog, rather
                    // than on the click.
                    workflow.loadFully();

                    if (breezeType.equals(BreezeType.Recorder))
                        return new BreezeRecorder(getProgressManager(), EntriesPanel.this.frame, breezeType, group, recorded -> {
                        });
                    else if (breezeType.equals(BreezeType.Project))
                        return new RecordGroupPanel(getProgressManager(), EntriesPanel.this.frame, workflow);
                    else
                        return MainPanel.createEntryMainPanel(EntriesPanel.this.frame, getProgressManager(), breezeType, workflow);
                }

                @Override
                public void actionComplete() {
                    super.actionComplete();

                    // Set only by Go to measurement, which passes the first measurement with data;
                    // the panel must already be open, so this waits for actionComplete.
                    if (measurement != null)
                        EntryMainHelper.showMeasurementPanel(getOpenPanel(), measurement);
                }
            }, "Opening...", 0);
        }

        /**
         * Returns the first workflow from getSelectedWorkflows, or null when no tree has a
         * selection.
         */
        public Workflow getSelectedWorkflow() {
            ArrayList<Workflow> workflows = getSelectedWorkflows();
            if (!workflows.isEmpty()) {
                return workflows.getFirst();
            }

            return null;
        }

        /**
         * Takes at most one workflow from each tree, via getSelectedValue. Because a mouse press
         * clears the other trees, the result usually holds zero or one item.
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
         * Returns the tree holding a selection, else the first tree, else this panel when there
         * are no trees, so callers always get a component.
         */
        public Component getSelectedEntryList() {
            for (BreezeTree entryList : entryLists) {
                if (entryList.getSelectedValue() != null) {
                    return entryList;
                }
            }

            if (entryLists.size() > 0)
                return entryLists.getFirst();
            else
                return this;
        }

        /**
         * Rebuilds the group trees from studyList. In grouped mode each unpinned project goes into
         * the first date bucket its modified or created date reaches, checked from newest to
         * oldest. Otherwise all unpinned projects go into one list sorted by name. Pinned projects
         * always form their own group first, and empty groups get no panel.
         */
        public void setModel(StudyList studyList, boolean grouped) {
            // The filter text is reset because the new trees start unfiltered, with full counts in
            // their titles.
            filterPanel.clear();
            entryLists.clear();
            entryListsPanel.removeAll();
            entryListsPanel.setLayout(new GridBagLayout());

            // Sorting by date here sets the order inside each bucket and the order of the Pinned
            // group in both modes.
            ListHelper.sortEntriesByDate(studyList);

            if (grouped) {
                LocalDate today = LocalDate.now();

                // Week boundaries start on Monday. On a Wednesday, startOfThisWeek is two days
                // back and startOfLastWeek is seven days before that.
                LocalDate startOfThisWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                LocalDate startOfLastWeek = startOfThisWeek.minusWeeks(1);
                LocalDate startOfThisMonth = today.with(TemporalAdjusters.firstDayOfMonth());
                // Quarter start month is ((month - 1) / 3) * 3 + 1 with integer division: month 8
                // gives 7 / 3 = 2, so 2 * 3 + 1 = 7; month 3 gives 1; month 12 gives 10.
                LocalDate startOfThisQuarter = today.with(Month.of(((today.getMonthValue() - 1) / 3) * 3 + 1)).with(TemporalAdjusters.firstDayOfMonth());
                LocalDate startOfGreenYear = today.with(TemporalAdjusters.firstDayOfYear());
                LocalDate startOfLastYear = startOfGreenYear.minusYears(1);

                ArrayList<Workflow> thisWeek = new ArrayList<>();
                ArrayList<Workflow> lastWeek = new ArrayList<>();
                ArrayList<Workflow> thisMonth = new ArrayList<>();
                ArrayList<Workflow> thisQuarter = new ArrayList<>();
                ArrayList<Workflow> thisYear = new ArrayList<>();
                ArrayList<Workflow> lastYear = new ArrayList<>();
                ArrayList<Workflow> older = new ArrayList<>();
                ArrayList<Workflow> pinned = new ArrayList<>();

                for (BasicWorkflow basicWorkflow : studyList) {
                    Workflow workflow = Workflow.getWorkflow(basicWorkflow);
                    // Pinning wins over date, so a pinned project appears only in Pinned, however
                    // recent it is.
                    if (workflow.getEntryData().isPinnedToStartPage()) {
                        pinned.add(workflow);
                    } else {
                        Date date = workflow.getEntryData().getModifiedOrCreatedDate();
                        // A project with no modified or created date falls into Older.
                        if (date == null)
                            older.add(workflow);
                        else {
                            // The date is converted in the system default zone, so a change made
                            // just before midnight UTC can land on a different day depending on
                            // the machine.
                            LocalDate year = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                            // Order matters because the ranges overlap: a project from last week
                            // that also falls in this month goes to Last week, since that test
                            // comes first. Dates later than today pass the first test and land in
                            // This week.
                            if (!year.isBefore(startOfThisWeek))
                                thisWeek.add(workflow);
                            else if (!year.isBefore(startOfLastWeek))
                                lastWeek.add(workflow);
                            else if (!year.isBefore(startOfThisMonth))
                                thisMonth.add(workflow);
                            else if (!year.isBefore(startOfThisQuarter))
                                thisQuarter.add(workflow);
                            else if (!year.isBefore(startOfGreenYear))
                                thisYear.add(workflow);
                            else if (!year.isBefore(startOfLastYear))
                                lastYear.add(workflow);
                            else
                                older.add(workflow);
                        }
                    }
                }

                // Each call counts only panels already added, because addCollapsePanel returns
                // early for an empty group.
                addCollapsePanel("Pinned", pinned, false);
                // The flag is false for the first date group that gets a panel and true for each
                // later one; an existing Pinned panel is discounted. Example: with Pinned present
                // and This week empty, Last week sees count 1 > 1, false; This month then sees 2 >
                // 1, true.
                addCollapsePanel("This week", thisWeek, entryListsPanel.getComponentCount() > (pinned.isEmpty() ? 0 : 1));
                addCollapsePanel("Last week", lastWeek, entryListsPanel.getComponentCount() > (pinned.isEmpty() ? 0 : 1));
                addCollapsePanel("This month", thisMonth, entryListsPanel.getComponentCount() > (pinned.isEmpty() ? 0 : 1));
                addCollapsePanel("This quarter", thisQuarter, entryListsPanel.getComponentCount() > (pinned.isEmpty() ? 0 : 1));
                addCollapsePanel("This year", thisYear, entryListsPanel.getComponentCount() > (pinned.isEmpty() ? 0 : 1));
                addCollapsePanel("Last year", lastYear, entryListsPanel.getComponentCount() > (pinned.isEmpty() ? 0 : 1));
                addCollapsePanel("Older", older, entryListsPanel.getComponentCount() > (pinned.isEmpty() ? 0 : 1));
            } else {
                ArrayList<Workflow> pinned = new ArrayList<>();
                ArrayList<Workflow> alphabetical = new ArrayList<>();

                for (BasicWorkflow basicWorkflow : studyList) {
                    Workflow workflow = Workflow.getWorkflow(basicWorkflow);
                    if (workflow.getEntryData().isPinnedToStartPage()) {
                        pinned.add(workflow);
                    } else {
                        alphabetical.add(workflow);
                    }
                }

                // Names are compared ignoring case, so "alpha" sorts before "Beta".
                alphabetical.sort(new Comparator<Workflow>() {
                    @Override
                    public int compare(Workflow o1, Workflow o2) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });

                addCollapsePanel("Pinned", pinned, false);
                addCollapsePanel("By name", alphabetical, false);
            }

            // An empty label is added after all group panels through GridBagHelper.createLast.
            entryListsPanel.add(new JLabel(""), GridBagHelper.createLast(100, new Insets(0, 0, 0, 0)));
            // Components changed after the panel was shown, so layout and painting are requested
            // explicitly.
            entryListsPanel.revalidate();
            entryListsPanel.repaint();
        }

        /**
         * Builds one titled CollapsePanel around a new BreezeTree holding entries, with Delete
         * keys, mouse handling, hover painting and double-click open. It also picks the initial
         * selection and appends both panel and tree in display order.
         */
        private void addCollapsePanel(String title, ArrayList<Workflow> entries, boolean expanded) {
            if (entries.isEmpty()) {
                return;
            }

            // The title ends in "(count)"; FilterPanel.filter rewrites the text from the '('
            // onward, so the title must contain one.
            CollapsePanel collapsePanel = new CollapsePanel(title + " (" + entries.size() + ")", true, expanded, 0);

            collapsePanel.setFont(new Font("Tahoma", Font.PLAIN, 16));
            BreezeTree entryList = new BreezeTree();
            // The renderer also keeps the hover row, which the mouse listeners below update.
            EntryPanel entryPanel = new EntryPanel("Recordings2_big", BreezeTheme.getInstance().getDialogBackground(), 80);
            entryList.setCellRenderer(entryPanel);
            // Every tree shares the one outer scroll pane instead of scrolling alone.
            entryList.setScrollPane(entryScrollPane);
            entryList.addScroll();
            entryList.setName("entryList");
            entryList.setSelectionForeground(BreezeTheme.getInstance().getLabelForeground());
            entryList.setSelectionBackground(BreezeTheme.getInstance().getEntrySelectionBackground());

            // Delete deletes permanently and Shift+Delete passes false; both do nothing without
            // the CanDelete right.
            EntryMainHelper.registerKeyAction(entryList, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                    new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            if (BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.CanDelete))
                                deleteSelected(true);
                        }
                    });

            EntryMainHelper.registerKeyAction(entryList, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK),
                    new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            if (BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.CanDelete))
                                deleteSelected(false);
                        }
                    });

            // A press in any tree clears the selection in all other trees, so at most one tree
            // holds a selection.
            entryList.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    for (BreezeTree entryList2 : entryLists) {
                        if (!entryList2.equals(entryList))
                            entryList2.clearSelection();
                    }

                    if (SwingUtilities.isRightMouseButton(e)) {
                        // A right click below the last row gives a row of -1 and opens no menu.
                        int row = entryList.getRowForLocation(e.getX(), e.getY());
                        if (row < 0) {
                            return;
                        }
                        // The row from getRowForLocation is used as an index into the tree's list,
                        // then the project is selected so the menu actions that read the selection
                        // act on it.
                        Object entry = entryList.getList().get(row);
                        Workflow workflow = Workflow.getWorkflow(entry);

                        entryList.setSelectedValue(workflow);

                        BreezeContextMenu contextMenu = new BreezeContextMenu(frame, null);
                        // Analyzer and Recorder reopen through the selection-based open, which
                        // saves the workflow and handles the recorder's group dialog.
                        contextMenu.addButtonCloseClick("Analyzer", () -> {
                            open(BreezeType.Project);
                        }, "material/folder_open");
                        contextMenu.addButtonCloseClick("Recorder", () -> {
                            open(BreezeType.Recorder);
                        }, "material/radio_button_checked");

                        contextMenu.addSeparator();

                        contextMenu.addButtonCloseClick("Go to measurement", () -> {
                            open(BreezeType.Project, workflow, null, workflow.getFirstMeasurementWithData());
                        }, "explore/tab_move");

                        // Rename, Duplicate and Export each get a fresh DummyWorkflowPanel, so
                        // when one marks its panel dirty this page reloads.
                        contextMenu.addButtonCloseClick("Rename", () -> {
                            EntryOverviewPanel.renameEntry(new DummyWorkflowPanel(mainProjectPanel), workflow, entryName -> {
                            });
                        }, "explore/edit");

                        contextMenu.addButtonCloseClick("Duplicate", () -> {
                            EntryButtonsPanel.duplicateEntry(new DummyWorkflowPanel(mainProjectPanel), workflow, "Project");
                        }, "material/folder_copy");
                        contextMenu.addButtonCloseClick("Export", () -> {
                            PostProcessingPanel.PostProcessingButton.openWizard(new DummyWorkflowPanel(mainProjectPanel), "Export study", new PPExportProject.Info(), workflow);
                        }, "material/upload_2");
                        // Delete is still shown without the CanDelete right, but disabled.
                        contextMenu.addButtonCloseClick("Delete", () -> {
                            deleteSelected(true);
                        }, "delete")
                                .setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.CanDelete));

                        // Pin and Unpin appear only when the entry data is an EntryData, and the
                        // label matches the current pin state.
                        if (workflow.getEntryData() instanceof EntryData) {
                            contextMenu.addSeparator();

                            EntryData entryData = workflow.getEntryData();
                            if (entryData.isPinnedToStartPage()) {
                                contextMenu.addButtonCloseClick("Unpin", () -> {
                                    setPinnedOnSelected(false);
                                }, "material/keep_off");
                            } else {
                                contextMenu.addButtonCloseClick("Pin", () -> {
                                    setPinnedOnSelected(true);
                                }, "material/keep");
                            }
                        }

                        contextMenu.show(e);
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    super.mouseExited(e);

                    // Resets the hover row to -1 when the pointer leaves the tree, so no row stays
                    // highlighted.
                    entryPanel.setHoverIndex(-1);
                    entryList.repaint();
                }
            });

            entryList.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    super.mouseMoved(e);

                    // The row is -1 below the last row; repainting happens only when the hovered
                    // row changes, not on every move.
                    int index = entryList.getRowForLocation(e.getX(), e.getY());

                    if (entryPanel.getHoverIndex() != index) {
                        entryPanel.setHoverIndex(index);
                        entryList.repaint();
                    }
                }
            });

            // A double click opens the selected project in the analyzer.
            new ListHelper.DoubleClickedClass(null, entryList, mouseEvent -> open(BreezeType.Project));

            entryList.setModel(entries);

            // After a reload this puts the selection back on the project last opened or changed,
            // whichever tree holds it.
            Workflow studyContext = frame.getViewStack().getStudyContext();

            if (studyContext != null) {
                entryList.setSelectedValue(studyContext);

                // If the tree holds that project, its panel is expanded and the tree takes focus
                // once the panel is shown.
                if (entryList.getSelectedValue() != null) {
                    collapsePanel.setCollapsed(false);
                    SwingUtilities.invokeLater(() -> entryList.requestFocusInWindow());
                }
            } else {
                // With no study context, the first row of the first panel added is selected; later
                // trees get no selection.
                if (entryListsPanel.getComponentCount() == 0) {
                    entryList.setSelectedIndex(0);
                    SwingUtilities.invokeLater(() -> entryList.requestFocusInWindow());
                }
            }

            collapsePanel.addPanel(entryList);
            // Rows stack by component count, with a 10 pixel gap above each panel but the first.
            GridBagConstraints constraints = GridBagHelper.create(entryListsPanel.getComponentCount(), new Insets((entryListsPanel.getComponentCount() > 0) ? 10 : 0, 0, 0, 0));
            constraints.fill = GridBagConstraints.BOTH;
            entryListsPanel.add(collapsePanel, constraints);

            // Appended last, so entryLists keeps the same order as the panels on screen.
            entryLists.add(entryList);
        }
    }

    /**
     * Header row above the trees: a title that a search button swaps for a text field, and a
     * button for choosing grouped or alphabetical order. Typing filters the shared list of trees
     * by name.
     */
    public static class FilterPanel extends JPanel {
        private final BreezeLabel titleLabel = new BreezeLabel(BreezeType.Project.getDescs(), false, 20);
        private final BreezeTextField filterTextField = new BreezeTextField();
        private final BreezeButton filterButton;
        private GroupButton groupButton;

        public FilterPanel(MainProjectPanel mainProjectPanel, ArrayList<BreezeTree> lists) {
            super(new GridBagLayout());
            this.setOpaque(false);

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.weightx = 1;
            constraints.anchor = GridBagConstraints.WEST;
            this.add(titleLabel, constraints);

            // Toggles between the title and the text field; when the field appears, its text is
            // selected so new typing replaces it.
            filterButton = EntryMainHelper.createButton("", "explore/zoom_all", () -> {
                boolean enable = !filterTextField.isVisible();

                titleLabel.setVisible(!enable);
                filterTextField.setVisible(enable);

                if (enable)
                    filterTextField.requestFocusAndSelectAll();
            });

            constraints = new GridBagConstraints();
            constraints.gridx = 1;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(0, 10, 0, 0);
            this.add(filterButton, constraints);

            filterTextField.setEmptyText("Filter");
            filterTextField.setVisible(false);
            filterTextField.setText("");
            filterTextField.setLayer(JLayeredPane.DEFAULT_LAYER);
            // Both a change listener and key release run the filter, so edits are picked up either
            // way.
            filterTextField.addChangeListener(changeEvent -> filter(lists));
            filterTextField.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    filter(lists);
                }
            });
            constraints = new GridBagConstraints();
            constraints.gridx = 2;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;
            constraints.weighty = 1;
            constraints.insets = new Insets(0, 10, 0, 10);
            this.add(filterTextField, constraints);

            constraints = new GridBagConstraints();
            constraints.gridx = 3;
            constraints.insets = new Insets(0, 0, 0, 80);
            // The group button opens a menu that calls setGrouped, which reloads the whole page.
            add(groupButton = new GroupButton(mainProjectPanel), constraints);
        }

        /**
         * Applies the name filter to every tree, keeping each tree's prior selection for
         * setFilter. With an empty filter, pinned trees that still have items expand, as does the
         * first other non-empty tree, and all other trees collapse. With text, each tree expands
         * exactly when it has matches. The first non-empty tree gets row 0 selected, and each
         * title count is updated.
         */
        private void filter(ArrayList<BreezeTree> lists) {
            String filterText = filterTextField.getText().trim();
            BreezeTree last = null;
            boolean hasSelected = false;

            for (BreezeTree entryList : lists) {
                Object selected = entryList.getSelectedValue();

                // Emptiness is judged on the trimmed text, while the filter itself receives the
                // text as typed.
                if (!filterText.isEmpty()) {
                    entryList.setFilter(new BreezeFilter.Name(filterTextField.getText()), selected, 1);
                } else {
                    entryList.setFilter(null, selected, 1);
                }

                // last marks the first tree that still has items; a non-empty Pinned tree resets
                // it, so the next non-empty tree is the one kept open.
                if (last == null && entryList.getItemCount() > 0) {
                    last = entryList;
                }

                // Selections are cleared in every tree, and row 0 of one tree is selected again
                // below.
                entryList.clearSelection();

                // The tree sits two levels below its CollapsePanel, as built in addCollapsePanel;
                // any other parent is skipped.
                Component component_ = entryList.getParent().getParent();
                if (component_ instanceof CollapsePanel) {
                    CollapsePanel collapsePanel = (CollapsePanel) component_;
                    if (collapsePanel.getTitle().startsWith("Pinned") && entryList.getItemCount() > 0) {
                        collapsePanel.setCollapsed(false);
                        last = null;
                    } else if (filterText.isEmpty() && last != entryList) {
                        collapsePanel.setCollapsed(true);
                    } else {
                        collapsePanel.setCollapsed(entryList.getItemCount() == 0);
                    }

                    if (!hasSelected && entryList.getItemCount() > 0) {
                        hasSelected = true;
                        entryList.setSelectedIndex(0);
                    }

                    String title = collapsePanel.getTitle();
                    // Keeps the title up to the '(' and appends the new count: "This week (5)"
                    // with two matches becomes "This week (2)".
                    String strippedTitle = title.substring(0, title.indexOf('('));
                    collapsePanel.setTitle(strippedTitle + "(" + entryList.getItemCount() + ")");
                }
            }
        }

        /**
         * Only clears the text; setModel calls it before rebuilding the trees.
         */
        public void clear() {
            filterTextField.setText("");
        }

        public void updateTheme(BreezeTheme breezeTheme) {
            titleLabel.setForeground(breezeTheme.getLabelForeground());
            filterButton.setIcon(ImageHelper.getResourceIcon("explore/zoom_all"));
            groupButton.setResourceIcon("material/swap_vert");
            filterTextField.updateTheme(breezeTheme);
        }

        /**
         * Clicking shows a two-item menu, Group by recent or Alphabetical order, which calls
         * setGrouped on the owning panel.
         */
        private static class GroupButton extends BreezeButton {
            public GroupButton(MainProjectPanel mainProjectPanel) {
                setResourceIcon("material/swap_vert");
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        BreezeContextMenu contextMenu = new BreezeContextMenu(mainProjectPanel.getFrame(), null);
                        contextMenu.addButtonCloseClick("Group by recent", () -> mainProjectPanel.setGrouped(true));
                        contextMenu.addButtonCloseClick("Alphabetical order", () -> mainProjectPanel.setGrouped(false));
                        contextMenu.show(e);
                    }
                });
            }
        }
    }

    /**
     * Hidden RecordWorkflowPanel used only as a host for entry operations such as new, delete,
     * rename, duplicate and export. Its overrides send tab changes and dirty notices to
     * setSelectedWorkflow, which saves the chosen workflow, makes it the study context, reloads
     * this page and fires the optional callback.
     */
    private class DummyWorkflowPanel extends RecordWorkflowPanel {
        private final MainProjectPanel mainProjectPanel;
        /**
         * Not final, because it is cleared after firing once.
         */
        private OnWorkflowCallback callback;

        public DummyWorkflowPanel(MainProjectPanel mainProjectPanel) {
            this(mainProjectPanel, null);
        }

        public DummyWorkflowPanel(MainProjectPanel mainProjectPanel, OnWorkflowCallback callback) {
            // An empty progress manager is passed because this panel is never shown with its own
            // progress display.
            super(BreezeProgressManager.createEmpty(), mainProjectPanel.getFrame());
            this.mainProjectPanel = mainProjectPanel;
            this.callback = callback;
        }

        /**
         * Only a change to dirty triggers the save and reload; clearing the flag does not.
         */
        public void setDirty(boolean dirty) {
            super.setDirty(dirty);

            if (dirty)
                setSelectedWorkflow();
        }

        protected void showFirstTab() {
            setSelectedWorkflow();
        }

        public void selectTab(String text) {
            setSelectedWorkflow();
        }

        /**
         * The arguments are ignored: the list is always sorted by modified date and shown without
         * paths.
         */
        protected void setEntryListModel(List entries, ListHelper.SortType sortType, boolean showPath) {
            super.setEntryListModel(entries, ListHelper.SortType.Modified, false);
        }

        /**
         * Saves the selected workflow if there is one, then sets the study context, which may be
         * null, and reloads so the page reselects it. The callback fires at most once, and only
         * with a non-null workflow.
         */
        private synchronized void setSelectedWorkflow() {
            Object selectedEntry = getSelectedEntry();

            Workflow workflow = Workflow.getWorkflow(selectedEntry);
            if (workflow != null)
                workflow.save();

            frame.getViewStack().setStudyContext(workflow);
            mainProjectPanel.showSelectedEntry(false);

            if (callback != null && workflow != null) {
                callback.onWorkflow(workflow);
                callback = null;
            }
        }

        /**
         * Reloads the start page before delegating, so an emptied list is shown right away.
         */
        public boolean showEmptyPageIfNoItems() {
            mainProjectPanel.showSelectedEntry(false);
            return super.showEmptyPageIfNoItems();
        }
    }
}
