/*
 * An abstract Swing page that puts a selectable entry list on the left and a tabbed view area on
 * the right, framed by title, path, status and bottom button strips. Selecting an entry goes
 * through showSelectedEntry: the tab panel is asked whether the current view may be left, and then
 * the title, the entrySelected hook and setViewClass run. setViewClass leads to setCurrentPanel,
 * which rebuilds the bottom buttons when the entry or view has changed. Subclasses call setLists
 * after construction to install tabs, the cell renderer, the empty page and the list model.
 * setDirty starts a repeating refresh timer, and cleanUp tears the page down once.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.GroupNode;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeGradientPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.WelcomePanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Project_GUI;

/**
 * Common super class for main panel for entries
 */
public abstract class EntryMainPanel extends BreezeMainPanel implements BreezeFrame.IFrameColor {

    /**
     * Fixed pixel height for the top and bottom right strips; it is used as their minimum,
     * preferred and (top only) maximum height.
     */
    public static final int titleHeight = 65;

    // Repeating timer that re-shows the selected entry while the panel is dirty
    private SwingTimer refreshTimer = null;
    /**
     * While true, each tick of refreshTimer re-runs showSelectedEntry(false), whose leave callback
     * sets it back to false.
     */
    private boolean dirty;

    /**
     * Object currently displayed, assigned in setCurrentPanel; null for the empty page and
     * compared by identity with lastEntry.
     */
    protected Object entry;
    /**
     * View currently shown, also assigned in setCurrentPanel and returned by getViewClass.
     */
    private ViewClass internalViewClass;

    /**
     * Makes cleanUp run its teardown at most once.
     */
    private boolean hascleanup = false;
    private final BreezeType pageType;
    /**
     * Built during field initialisation, so getEmptyPageMessage and getEntryName run before any
     * subclass constructor body; an override that reads subclass fields sees their default values
     * here.
     */
    protected final ViewClass emptyPage = new ViewClass.EmptyPage(getEmptyPageMessage());
    /**
     * Decides whether the tab strip is shown when an item is selected or added.
     */
    private final boolean showViewPanel;
    /**
     * Together with lastViewClass, remembers the pair whose bottom buttons were last built, so
     * setCurrentPanel can skip rebuilding when neither changed.
     */
    private Object lastEntry = null;
    private Object lastViewClass = null;
    public final JPanel leftPanel = new JPanel(new GridBagLayout());
    /**
     * A click leaves the page through backButtonClicked, which first asks the tab panel for
     * permission.
     */
    public final EntryComponents.BackButton backButton = new EntryComponents.BackButton(this, this::backButtonClicked);
    public final BreezeGradientPanel bottomRightPanel = new BreezeGradientPanel();
    public final JPanel entryCenterPanel = new JPanel(new BorderLayout());
    /**
     * Assigned in the constructor because it needs the entryWidth argument.
     */
    public final EntryComponents.EntryContentPanel entryPanel;
    public final EntryListPanel entryListPanel = new EntryListPanel(this);
    protected final EntryTabPanel entryTabPanel;
    protected final BreezeRecorder.ActionButtonPanel verticalButtons = new BreezeRecorder.ActionButtonPanel();
    /**
     * Wraps verticalButtons; the constructor places the back button in its top panel.
     */
    public final EntryComponents.VerticalLabelPanel verticalLabelPanel = new EntryComponents.VerticalLabelPanel(verticalButtons);
    private final JPanel rightButton2Panel = new JPanel(new GridBagLayout());
    private final JPanel rightButtonPanel = new JPanel(new GridBagLayout());
    private final JPanel statusPanel = new JPanel(new BorderLayout());
    public final JPanel middlePanel = new JPanel(new BorderLayout());
    public final BreezeGradientPanel topLeftPanel = new BreezeGradientPanel();
    public final BreezeGradientPanel topRightPanel = new BreezeGradientPanel();
    /**
     * Set through setStatusPanel; onShow is forwarded to it when it is non-null.
     */
    private EntryStatusPanel panelStatus;
    public EntryPathPanel entryPathPanel;
    public final EntryComponents.ToggleTreePanel toggleTreePanel = new EntryComponents.ToggleTreePanel(this);
    public BreezeOptionDialog.TopPanel topPanel;
    public boolean showLeftPanel = true;
    private final String title;

    /**
     * Stays null unless the constructor taking nextText is used, and setNextText and
     * enabledNextButton dereference it, so they require that constructor.
     */
    protected BreezeButton nextButton = null;
    protected final JPanel rightPanel;

    /**
     * Placeholder page with no frame, the Project type and a generic title, showing both the view
     * panel and the bottom panel.
     */
    public EntryMainPanel() {
        this(null, BreezeType.Project, "Title", true, true);
    }

    public EntryMainPanel(BreezeFrame frame, BreezeType pageType, String title, boolean showViewPanel, boolean showBottomPanel) {
        // Takes the list width from the global BreezeProperties setting.
        this(frame, pageType, title, showViewPanel, showBottomPanel, BreezeProperties.getInstance().getEntryWidth());
    }

    /**
     * A page with a next button of the page colour; a click on it passes the selected entry to
     * nextButtonClicked. The view shown decides whether the button is placed.
     */
    public EntryMainPanel(BreezeFrame frame, BreezeType pageType, String title, String nextText, boolean showViewPanel, boolean showBottomPanel, int entryWidth) {
        // The full layout is built first; the button is not placed here but is handed to
        // entryTabPanel.addButtons each time setCurrentPanel rebuilds the bottom strip.
        this(frame, pageType, title, showViewPanel, showBottomPanel, entryWidth);
        // The lambda reads the selection at click time, not at construction time.
        nextButton = EntryMainHelper.createColorNextButton(nextText, pageType, () -> nextButtonClicked(getSelectedEntry()));
    }

    public EntryMainPanel(BreezeFrame frame, BreezeType pageType, String title, boolean showViewPanel, boolean showBottomPanel, int entryWidth) {
        super(frame);
        this.title = title;
        this.showViewPanel = showViewPanel;
        this.pageType = pageType;

        final BreezeTheme theme = BreezeTheme.getInstance();

        topLeftPanel.setMinimumSize(new Dimension(0, 40));
        topLeftPanel.setPreferredSize(new Dimension(0, 40));
        topLeftPanel.setBackground(theme.getPanelGradientBackground2());
        topLeftPanel.setForeground(theme.getPanelGradientBackground2());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // The back button goes into the vertical label column, not into the top left strip.
        verticalLabelPanel.topPanel.add(backButton, gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 10, 0, 0);
        // Column 2 with weight 1 lets the title stretch across the strip; CreateTitlePanel is
        // overridable and runs here, before subclass fields are initialised.
        topLeftPanel.add(CreateTitlePanel(title), gbc);

        gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        // The title strip sits in row 0, and the entry area in row 3 gets all the weight, so the
        // list takes the spare height.
        leftPanel.add(topLeftPanel, gbc);
        // entryListPanel is already initialised as a field, so it can be passed in here.
        entryPanel = new EntryComponents.EntryContentPanel(this, entryWidth, entryListPanel);
        entryCenterPanel.add(entryPanel, BorderLayout.CENTER);
        leftPanel.setBackground(theme.getPanelBackground());
        gbc = new GridBagConstraints();
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(5, 5, 5, 0);

        leftPanel.add(entryCenterPanel, gbc);

        // Vertical labels on the west, list in the centre, tree toggle on the east.
        middlePanel.add(verticalLabelPanel, BorderLayout.WEST);
        middlePanel.add(leftPanel, BorderLayout.CENTER);
        middlePanel.add(toggleTreePanel, BorderLayout.EAST);
        gbc = new GridBagConstraints();
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(middlePanel, gbc);


        // Equal minimum, preferred and maximum sizes pin the top strip at titleHeight.
        topRightPanel.setMinimumSize(new Dimension(0, titleHeight));
        topRightPanel.setPreferredSize(new Dimension(0, titleHeight));
        topRightPanel.setMaximumSize(new Dimension(0, titleHeight));
        topRightPanel.setBackground(theme.getPanelGradientBackground2());
        topRightPanel.setForeground(theme.getPanelGradientBackground1());


        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0, 10, 0, 0);

        // The path panel takes column 0 and stretches; the status panel sits in column 1 with a 20
        // pixel right inset.
        entryPathPanel = new EntryPathPanel(this, title, true);
        topRightPanel.add(entryPathPanel, gbc);
        statusPanel.setOpaque(false);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weighty = 1;
        gbc.insets = new Insets(0, 0, 0, 20);
        topRightPanel.add(statusPanel, gbc);
        // Initial visibility comes from the constructor argument; showPanelFullScreen can change
        // it later.
        bottomRightPanel.setVisible(showBottomPanel);
        bottomRightPanel.setMinimumSize(new Dimension(0, titleHeight));
        bottomRightPanel.setPreferredSize(new Dimension(0, titleHeight));
        bottomRightPanel.setBackground(theme.getPanelGradientBackground1());
        bottomRightPanel.setForeground(theme.getPanelGradientBackground2());
        rightButtonPanel.setOpaque(false);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        gbc.weighty = 1;
        gbc.insets = new Insets(0, 0, 0, 20);

        // The left button panel's cell takes all the spare width, which pushes rightButton2Panel
        // to the right edge of the strip.
        bottomRightPanel.add(rightButtonPanel, gbc);

        rightButton2Panel.setOpaque(false);
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        bottomRightPanel.add(rightButton2Panel, gbc);
        rightPanel = new JPanel(new BorderLayout());
        rightPanel.add(topRightPanel, BorderLayout.NORTH);
        rightPanel.add(bottomRightPanel, BorderLayout.SOUTH);
        // The tab panel fills the space between the top and bottom strips.
        entryTabPanel = new EntryTabPanel(this, showViewPanel);
        rightPanel.add(entryTabPanel, BorderLayout.CENTER);


        gbc = new GridBagConstraints();
        gbc.gridy = 1;
        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1;
        add(rightPanel, gbc);
        // The vertical label shows the page type colour and the title.
        verticalLabelPanel.setColorAndTitle(pageType.getColor(), title);
        // Runs from the constructor, so an overriding addVerticalButtons executes before subclass
        // fields are initialised.
        addVerticalButtons(true);
    }

    /**
     * This can be overridden if you do not want the general buttons
     */
    protected void addVerticalButtons(boolean last) {
        // The help button opens an information dialog with a WelcomePanel; last chooses between
        // appending it at the end and inserting it with explicit values.
        BreezeButton helpButton = EntryMainHelper.createButton("Help", "material/help", () -> BreezeOptionDialog.showDialog(getFrame(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                .setColor(BreezeType.Project.getColor()).setTitle("Introduction to Breeze").setCustomPanel(new WelcomePanel(false))));
        if (last) {
            verticalButtons.addComponentLast(helpButton, 100);
        } else {
            verticalButtons.addComponent(helpButton, 100, 10);
        }
    }

    /**
     * Override to replace the default title label in the top left strip.
     */
    protected Component CreateTitlePanel(String title) {
        return EntryTitlePanel.createTitleLabel(title);
    }

    public void addRight2Button(JComponent button) {
        // Both right button panels are cleared in setCurrentPanel whenever the entry or view
        // changes, so buttons added through these methods outside addCustomButton can disappear on
        // the next change.
        EntryMainHelper.addComponent(rightButton2Panel, button, true);
    }

    @Override
    public void addRightButton(JComponent button) {
        EntryMainHelper.addComponent(rightButtonPanel, button);
    }

    public JPanel getRightButtonPanel() {
        return rightButtonPanel;
    }

    /**
     * Empty hook for subclasses.
     */
    public void rightClickOnSelected(MouseEvent e) {
    }


    @Override
    public void showSelectedEntry(boolean firstTime) {
        // The entry and view are captured now; if leaveCurrentPanel does not return ok, the
        // callback has been handed to the tab panel and acts on these captured values, not on a
        // later selection.
        Object entry = getSelectedEntry();
        final Pair<ViewClass, Object> viewClassObjectPair = getViewClassPair(entry);
        final ViewClass viewClass = viewClassObjectPair.getLeft();
        WizardStep.LeaveControlCallback control = new WizardStep.LeaveControlCallback() {
            @Override
            public void leaveWithControl() {
                // An empty list shows the empty page; otherwise the title, the entrySelected hook
                // and the view are applied in that order.
                if (entryListPanel.list.getItemCount() == 0) {
                    showEmptyPage();
                } else {
                    setFormatedTitle(entry);
                    entrySelected(entry);
                    setViewClass(viewClass, viewClassObjectPair.getRight());
                }
                // Cleared on both paths, so the refresh timer stops re-showing once a show has
                // completed.
                setDirty(false);
            }
        };
        // When leaving is allowed immediately, the callback runs synchronously here.
        if (entryTabPanel.leaveCurrentPanel(control, viewClass).ok()) {
            control.leaveWithControl();
        }
    }

    /**
     * A selected ViewClass is shown as a view with no entry; otherwise the selected tab's view is
     * paired with the entry; if the selected tab is not a ViewClass, both halves are null.
     */
    private Pair<ViewClass, Object> getViewClassPair(Object entry) {
        if (entry instanceof ViewClass) {
            return Pair.of((ViewClass) entry, null);
        }
        if (entryTabPanel.getSelectedTab() instanceof ViewClass selectedTab) {
            return Pair.of(selectedTab, entry);
        }
        return Pair.of(null, null);
    }

    /**
     * The tab is selected before the title and panel are updated; setCurrentPanel then decides
     * whether the bottom buttons are rebuilt.
     */
    protected final void setViewClass(ViewClass viewClass, Object entry) {
        entryTabPanel.selectTab(viewClass);
        updateTitle(viewClass, entry);
        setCurrentPanel(viewClass, entry);
    }


    @Override
    public BreezeTree getEntryList() {
        return entryListPanel.list;
    }

    @Override
    public Object getInData(BreezeProgressManager manager, UpdateVisualizationJob updateVisualizationJob, String id) {
        // Default supplies no input data; subclasses override.
        return null;
    }

    @Override
    public BreezeType getPageType() {
        return pageType;
    }

    @Override
    public Project_GUI getOrCreateEvinceProject() {
        return entryTabPanel.getOrCreateEvinceProject();
    }



    @Override
    public VisualisationNode.ColorScale getColorScale() {
        // Uses the colour scale of the selected entry's workflow when there is one, and otherwise
        // the global setting.
        final Workflow workflow = Workflow.getWorkflow(getSelectedEntry());
        if (workflow != null) {
            return workflow.getColorScale();
        }
        return BreezeProperties.getInstance().getColorScale();
    }

    @Override
    public <T> List<T> getSelectedEntries() {
        return entryListPanel.getSelectedEntries();
    }

    @Override
    public Object getSelectedEntry() {
        return entryListPanel.list.getSelectedValue();
    }

    @Override
    public void repaintEntryList() {
        entryListPanel.repaint();
        entryTabPanel.repaint();
    }


    @Override
    public void selectEntry(Object reaction) {
        // Selects without scrolling the list.
        selectEntry(reaction, false);
    }

    public void selectEntry(Object reaction, boolean scroll) {
        entryListPanel.list.setSelectedValue(reaction, scroll);
    }

    public void selectFirstItem(boolean scrollToSelection) {
        selectItem(getFirstItem(), scrollToSelection);
    }

    /**
     * Set and show selected entry in list
     *
     * @param entry
     * @param scrollToSelection
     */
    @Override
    public void selectItem(Object entry, boolean scrollToSelection) {
        // Shows the tabs only when the list panel reports success and showViewPanel is set; a
        // failed selection falls back to the empty page.
        if (entryListPanel.selectItem(entry, scrollToSelection)) {
            if (showViewPanel) {
                entryTabPanel.showTabs(true);
            }
        } else {
            showEmptyPage();
        }
    }

    /**
     * Default null, so selectFirstItem passes null to selectItem unless overridden.
     */
    protected Entry getFirstItem() {
        return null;
    }


    /**
     * Set lists, the list cell renderer and the empty page
     *
     * @param panels
     * @param entryList
     */
    public void setLists(List<ViewClass> panels, List entryList, String filterFieldName) {
        // Order matters: the tabs exist before the empty page is added after them, and the model
        // is set last so any selection handling finds the renderer and pages installed.
        entryTabPanel.addTabs(panels);
        EntryPanel cellRenderer = new EntryPanel(filterFieldName, entryListPanel.getBackground(), getMainHeight());
        entryListPanel.list.setCellRenderer(cellRenderer);
        entryListPanel.list.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                super.mouseMoved(e);
                // The list repaints only when the hovered row changes, not on every mouse move.
                int index = entryListPanel.list.getRowForLocation(e.getX(), e.getY());
                if (cellRenderer.getHoverIndex() != index) {
                    cellRenderer.setHoverIndex(index);
                    entryListPanel.list.repaint();
                }
            }
        });
        entryListPanel.list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
                // -1 clears the hover highlight when the pointer leaves the list.
                cellRenderer.setHoverIndex(-1);
                entryListPanel.list.repaint();
            }
        });
        entryTabPanel.addPage(emptyPage);
        setEntryListModel(entryList);
    }


    @Override
    public void setEntryListModel(List entryList) {
        // Sort type and direction are looked up under the key from getSortName ("sort" by
        // default), so subclasses can keep separate sort settings.
        BreezeProperties properties = BreezeProperties.getInstance();
        String sortType = getSortName();
        final ListHelper.SortType SortType = properties.getSortType(sortType);
        final boolean ascending = properties.isSortAscending(sortType);
        setEntryListModel(entryList, SortType, ascending);
    }

    @Override
    public void setEntryListModel(List entryList, ListHelper.SortType SortType, boolean ascending) {
        entryListPanel.setEntryListModel(entryList, SortType, ascending);
    }


    /**
     * Key for the stored sort settings used by setEntryListModel.
     */
    protected String getSortName() {
        return "sort";
    }

    /**
     * Passed to the cell renderer as its height; 100 by default.
     */
    protected int getMainHeight() {
        return 100;
    }

    public void setStatusPanel(EntryStatusPanel panel) {
        this.panelStatus = panel;
        // A null panel only clears the reference; a panel added earlier stays in statusPanel.
        if (panel != null) {
            statusPanel.add(panel, BorderLayout.CENTER);
        }

    }

    /**
     * With more than one entry selected, the title is set as if no entry were selected; with
     * updateTitle false nothing is done.
     */
    private void updateDataOnSidePanels(boolean updateTitle) {
        Object entry = getSelectedEntry();
        if (updateTitle) {
            List objects = getSelectedEntries();
            if (entry != null) {
                if (objects.size() > 1) {
                    entry = null;
                }
            }
            setFormatedTitle(entry);
        }
    }

    /**
     * Hook run after the bottom buttons are rebuilt in setCurrentPanel; add page-specific buttons
     * here.
     */
    protected void addCustomButton() {

    }

    public void addEntry(Object entry) {
        entryListPanel.addEntry(entry);
        // Shows the tabs according to showViewPanel after an entry is added.
        entryTabPanel.showTabs(showViewPanel);
    }

    public void backButtonClicked() {
        WizardStep.LeaveControlCallback control = new WizardStep.LeaveControlCallback() {
            @Override
            public void leaveWithControl() {
                // Removing the page from the frame happens only once the tab panel allows leaving,
                // either directly or through this callback.
                frame.removePage(EntryMainPanel.this);
            }
        };
        if (entryTabPanel.leaveEntry(control).ok()) {
            control.leaveWithControl();
        }

    }

    /**
     * Hook called with the entry before its view is applied in showSelectedEntry.
     */
    protected void entrySelected(Object entry) {

    }

    public String getEmptyPageMessage() {
        // With the default getEntryName this reads "Add new Entry by clicking on the Add button".
        return "Add new " + getEntryName() + " by clicking on the Add button";
    }

    public String getEntryName() {
        return "Entry";
    }

    /**
     * Defaults to the entry name.
     */
    public String getNextEntryName() {
        return getEntryName();
    }


    /**
     * Sets the current <i>panel</i> and rebuilds the bottom buttons
     * when the entry or the view class has changed
     *
     * @param viewClass
     */
    protected void setCurrentPanel(ViewClass viewClass, Object entry) {
        // Both fields are stored before the GroupNode check, but for a group node showEmptyPage
        // overwrites them with the empty page and null.
        this.internalViewClass = viewClass;
        this.entry = entry;
        // Group nodes get the empty page; showEmptyPage re-enters this method with a null entry,
        // which does not take this branch again.
        if (this.entry instanceof GroupNode) {
            showEmptyPage();
            return;
        }
        entryTabPanel.setCurrentPanel(viewClass, entry);
        // DOM node entries are revealed in the tree by expanding down to them.
        if (this.entry instanceof Node) {
            entryListPanel.expandTo((Node) this.entry);
        }
        updateDataOnSidePanels(false);
        // Example: reselecting the same entry in the same tab keeps the buttons, while switching
        // tabs clears both panels, lets the tab panel add its buttons plus nextButton, then runs
        // addCustomButton.
        if (!(this.entry == lastEntry && this.internalViewClass == lastViewClass)) {
            rightButtonPanel.removeAll();
            rightButton2Panel.removeAll();
            entryTabPanel.addButtons(rightButton2Panel, nextButton);
            addCustomButton();

            // Revalidation is needed because components were removed and added after layout.
            bottomRightPanel.revalidate();
            bottomRightPanel.repaint();

            lastEntry = entry;
            lastViewClass = internalViewClass;
        }

    }

    /**
     * Called with the selected entry when the next button is clicked.
     */
    protected void nextButtonClicked(Object selected) {

    }

    /**
     * Requires nextButton, which exists only when the nextText constructor was used.
     */
    protected void setNextText(String text) {
        nextButton.setText(text);
    }

    protected void enabledNextButton(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    /**
     * Background of the image area of the page.
     */
    public Color getImageBgColor() {
        return BreezeTheme.getInstance().getImageBackground();
    }

    protected final BreezeButton getNextButton() {
        return nextButton;
    }

    public boolean showEmptyPageIfNoItems() {
        // Shows the empty page when the list is empty or its first item is an EmptyMeasurement
        // placeholder, and returns true in that case.
        if (this.entryListPanel.list.getItemCount() == 0 || entryListPanel.list.getList().getFirst() instanceof EntryMeasurementPanel.EmptyMeasurement) {
            showEmptyPage();
            return true;
        }
        return false;
    }

    protected void showEmptyPage() {
        // Hides the tabs, then shows the empty page with no entry and clears the title.
        entryTabPanel.showTabs(false);
        setViewClass(emptyPage, null);
        // setViewClass has already called setCurrentPanel with this same pair, so this repeated
        // call matches lastEntry and lastViewClass and does not rebuild buttons.
        setCurrentPanel(emptyPage, null);
        setFormatedTitle(null);
    }


    /**
     * The title is set only when the entry's name differs from the view's name; for example, a
     * view named "Summary" with a node also named "Summary" leaves the title as it is.
     */
    protected void updateTitle(ViewClass viewClass, Object entry) {
        String name = viewClass.getName();
        String entryPathString = getEntryName(entry);
        if (entryPathString != null && !entryPathString.equals(name)) {
            setFormatedTitle(entry);
        }
    }

    public void setFormatedTitle(Object entry) {
        entryPathPanel.setFormatedTitle(entry);
    }

    protected void showFirstTab() {
        //Just select first
        this.entryTabPanel.selectTab(0);
    }

    @Override
    public void selectTab(String tabName) {
        entryTabPanel.setSelectedTab(tabName);
    }

    /**
     * Display name of an entry, empty for null
     */
    protected String getEntryName(Object entry) {
        // A DOM node gives its node name, a function tree node its alias or node string, and
        // anything else toString; for example, an element named "item" gives "item".
        if (entry != null) {
            if (entry instanceof Node) {
                return ((Node) entry).getNodeName();
            } else if (entry instanceof FunctionTreeNode) {
                return ((FunctionTreeNode) entry).getAliasOrNodeString();
            }
            return entry.toString();
        }
        return "";
    }

    /**
     * Forwards the show notification to the status panel if one is installed.
     */
    public void onShow() {
        if (this.panelStatus != null) {
            panelStatus.onShow();
        }
    }

    /**
     * Open Panel from the mainframe
     * This is to notify the mainpanel that the actual panel is opened, and not just the tab
     */
    public void openFromMainPanel() {

    }

    /**
     * Creates a status panel without installing it; pass the result to setStatusPanel.
     */
    protected EntryStatusPanel createStatusPanel() {
        return createStatusPanel(true);
    }

    protected EntryStatusPanel createStatusPanel(boolean showButtonsAtTop) {
        return new EntryStatusPanel(this, showButtonsAtTop);
    }

    public static class NoEntrySelectedException extends ErrorHandler.InformationMessageException {
        public NoEntrySelectedException(String entryName) {
            // The message spans two lines, naming the entry type in both.
            super("No " + entryName + " selected\nAdd new " + entryName + " by clicking on the Add button");
        }
    }

    @Override
    public void setDirty(boolean b) {
        // The timer is created on the first dirty mark and then ticks every 500 ms;
        // setDirty(false) leaves it running, and ticks do nothing until the page is dirty again.
        // Only cleanUp stops it.
        dirty = b;
        if (b && refreshTimer == null) {
            refreshTimer = new SwingTimer(500, (e) -> {
                if (dirty) {
                    showSelectedEntry(false);
                }
            }, true);
            refreshTimer.start();
        }
    }

    @Override
    public final synchronized void cleanUp() {
        if (hascleanup) {
            return;
        }
        removeAll();
        if (getParent() != null) {
            getParent().remove(EntryMainPanel.this);
        }
        setVisible(false);
        hascleanup = true;
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
        entryTabPanel.cleanUp();
        entryListPanel.list.cleanUp();
        entryTabPanel.cleanUpChild();

    }

    /**
     * View set by the last setCurrentPanel call, possibly the empty page.
     */
    public ViewClass getViewClass() {
        return internalViewClass;
    }

    public String getTitle() {
        return title;
    }

    protected void entryDoubleClicked(Object entry) {

    }

    public void showPanelFullScreen(boolean showOne) {
        // true hides the view panel, tabs and both right strips so only the main view remains;
        // false shows them all, including a bottom strip the constructor had hidden.
        entryTabPanel.setShowViewPanel(!showOne);
        entryTabPanel.showTabs(!showOne);
        bottomRightPanel.setVisible(!showOne);
        topRightPanel.setVisible(!showOne);
    }
}
