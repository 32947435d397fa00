/*
 * A Swing container that shows one view panel at a time in a card panel, picked from two
 * single-row horizontal lists beneath it: a list of named groups, shown only when there are two or
 * more groups, and a list of the tabs in the selected group. Groups and tabs are both ViewClass
 * entries; a group's value holds the list of its tab entries, and each tab entry holds its panel.
 * Adding a tab rebuilds both list models and restores the earlier selection. Picking a group
 * reloads the tab list, and picking a tab flips the card to that tab's panel and passes it the
 * data last given to showEntry.
 */
package se.telsatia.breeze.frontend.common.view;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeListScrollButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.wizard.model.QuantificationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.SampleModelWizard;

public class TabViewContainer extends AbstractViewPanel {

	/**
	 * Groups in display order; the group list's model is built from this list, so a row index
	 * there equals an index here.
	 */
	private final List<ViewClass> groupList = new ArrayList<>();
	/**
	 * The data last passed to showEntry. It is forwarded to each tab as that tab becomes selected,
	 * and cleared in cleanUpChild.
	 */
	private Object entrydata;
	private Object viewdata;
	/**
	 * Holds every added panel, keyed by the panel's type id; the card shown follows the tab
	 * selection.
	 */
	private final JPanel cardPanel;
	private final BreezeListScrollButton groupViewList;
	private final BreezeListScrollButton viewList;

	public TabViewContainer(BreezeMainPanel mainPanel) {
		super(mainPanel);

		BreezeTheme theme = BreezeTheme.getInstance();

		setBackground(theme.getPanelBackground());
		setLayout(new GridBagLayout());

		cardPanel = new JPanel();
		cardPanel.setBackground(theme.getPanelBackground());
		cardPanel.setLayout(new CardLayout(0, 0));

		// Only the card panel has weight, so it takes all extra space while the two lists below
		// keep their own height.
		GridBagConstraints gbc_cardPanel = new GridBagConstraints();
		gbc_cardPanel.gridx = 0;
		gbc_cardPanel.gridy = 0;
		gbc_cardPanel.fill = GridBagConstraints.BOTH;
		gbc_cardPanel.weightx = 1;
		gbc_cardPanel.weighty = 1;
		add(cardPanel, gbc_cardPanel);

		// The group list sits in row 1 and the tab list in row 2, both under the card panel.
		groupViewList = createViewList(mainPanel,35);
		groupViewList.addListSelectionListener(this::groupViewListValueChanged);
		GridBagConstraints gbc_groupViewList = new GridBagConstraints();
		gbc_groupViewList.gridx = 0;
		gbc_groupViewList.gridy = 1;
		gbc_groupViewList.fill = GridBagConstraints.BOTH;
		add(groupViewList,gbc_groupViewList);

		viewList = createViewList(mainPanel,35);
		viewList.addListSelectionListener(this::viewListValueChanged);
		GridBagConstraints gbc_viewList = new GridBagConstraints();
		gbc_viewList.gridx = 0;
		gbc_viewList.gridy = 2;
		gbc_viewList.fill = GridBagConstraints.BOTH;
		add(viewList,gbc_viewList);

		// The group list is drawn bold, white on gray. Its selection background matches the tab
		// list's background, so a selected group blends into the tab row. It stays hidden until
		// addTab finds a second group.
		groupViewList.setListFont(new Font(groupViewList.getListFont().getFontName(),Font.BOLD,groupViewList.getListFont().getSize()));
		groupViewList.setListBackground(Color.gray);
		groupViewList.setListForeground(Color.white);
		groupViewList.setSelectionBackground(viewList.getListBackground());
		groupViewList.setVisible(false);
	}

	/**
	 * Builds a one-row, horizontally wrapping list with single selection, rendered by a ViewPanel
	 * tied to the entry panel; selected text uses that panel's page color. The height argument
	 * sets both the minimum and the preferred height.
	 */
	private BreezeListScrollButton createViewList(EntryMainPanelInterface entryMainPanel, int height) {
		BreezeTheme theme = BreezeTheme.getInstance();

		BreezeListScrollButton wizardList = new BreezeListScrollButton();
		wizardList.setMinimumSize(new Dimension(25,height));
		wizardList.setPreferredSize(new Dimension(53,height));
		wizardList.setListBackground(theme.getSettingPanelBackground());
		wizardList.setListForeground(theme.getLabelForegroundDifuse());
		wizardList.setSelectionBackground(new Color(239, 239, 239));
		wizardList.setSelectionForeground(entryMainPanel.getPageColor());
		wizardList.setCellRenderer(new ViewPanel(entryMainPanel));
		wizardList.setListFont(new Font("Tahoma", Font.PLAIN, 14));
		wizardList.setSelectedIndex(0);
		wizardList.setForeground(new Color(110, 110, 110));
		wizardList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		wizardList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		wizardList.setVisibleRowCount(1);

		return wizardList;
	}

	/**
	 * Appends the group without checking for an existing name; lookups by name return the first
	 * match, so a later group with the same name is never found by addTab. The list models are not
	 * refreshed here, only by the next addTab.
	 */
	public ViewClass addGroup(String name) {
		ViewClass viewClass = new ViewClass(name, null, new ArrayList<ViewClass>());
		groupList.add(viewClass);
		return viewClass;
	}

	/**
	 * Insert tab first to summary view group
	 * @param panel
	 */
	public void insertTab(final AbstractViewPanel panel) {
		insertTab(panel.getTitle(),panel);
	}

	/**
	 * Insert tab first to summary view group
	 * @param tabName
	 * @param panel
	 */
	public void insertTab(final String tabName, final AbstractViewPanel panel) {
		// Index 0 puts the tab at the front of the group named "Group", which is created if
		// missing.
		addTab("Group", tabName, null, panel, 0);
	}

	/**
	 * Add tab last to summary view group
	 * @param panel
	 *
	 */
	public void addTab(final AbstractViewPanel panel) {
		addTab(panel.getTitle(),panel);
	}

	/**
	 * Add tab last to summary view group
	 * @param tabName
	 * @param panel
	 */
	public void addTab(final String tabName, final AbstractViewPanel panel) {
		addTab("Group", tabName, null, panel, -1);
	}

	/**
	 * Add tab last to specified group with description
	 * @param groupName
	 * @param tabName
	 * @param description
	 * @param panel
	 */
	public void addTab(final String groupName, final String tabName, final Object description, final AbstractViewPanel panel) {
		addTab(groupName, tabName, description, panel, -1);
	}

	/**
	 * Add tab to specified group with description
	 * @param groupName
	 * @param tabName
	 * @param description
	 * @param panel
	 * @param index
	 */
	@SuppressWarnings("unchecked")
	public void addTab(final String groupName, final String tabName, final Object description, final AbstractViewPanel panel, int index) {
		// Groups are looked up by name, and a missing group is created and appended after the
		// existing ones.
		ViewClass viewClass = getSummaryViewGroupViewClass(groupName);
		if (viewClass == null) {
			viewClass = addGroup(groupName);
		}

		List<ViewClass> viewPanelList = (List<ViewClass>) viewClass.getValue();

		ViewClass viewPanel;

		viewPanel = new ViewClass(tabName, panel, description);

		// A non-negative index must be at most the list size or ArrayList.add throws; any negative
		// index appends.
		if (index >= 0) { // Set specified index
			viewPanelList.add(index,viewPanel);
		} else { // Add at rear
			viewPanelList.add(viewPanel);
		}

		// Set list items
		ViewClass previousTab = getSelectedTab();
		int previousGroup = groupViewList.getSelectedIndex();
		groupViewList.setModel(new ArrayListModel(groupList));
		groupViewList.checkIfIconsNeeded();
		groupViewList.setVisible(groupList.size() > 1);
		// On the first addTab no group is selected yet (index -1), so the fallback below selects
		// group 0.
		if (previousGroup >= 0) {
			groupViewList.setSelectedIndex(previousGroup);
		}
		if (groupViewList.getSelectedIndex() < 0) {
			groupViewList.setSelectedIndex(0);
		}

		ViewClass selectedValue = (ViewClass) groupViewList.getSelectedValue();
		if (selectedValue != null) {
			viewPanelList = (List<ViewClass>) selectedValue.getValue();
			viewList.setModel(new ArrayListModel(viewPanelList));
			viewList.checkIfIconsNeeded();
			// indexOf finds the previous tab's new position, e.g. a tab at index 2 becomes index 3
			// after an insert at 0. If that tab is not in the shown group, or nothing was
			// selected, the first tab is selected instead.
			int previousTabIndex = viewPanelList.indexOf(previousTab);
			if (previousTabIndex >= 0) {
				viewList.setSelectedIndex(previousTabIndex);
			}

			if (viewList.getSelectedIndex() < 0) {
				// Set selected index
				if (!viewPanelList.isEmpty()) {
					viewList.setSelectedIndex(0);
				}
			}
		}

		// The card is registered under the panel's type id, which viewListValueChanged uses to
		// show it.
		cardPanel.add(panel.getTypeId(), panel);

		revalidate();
		repaint();
	}

	@SuppressWarnings("unchecked")
	public boolean hasPanel(AbstractViewPanel panel) {
		ViewClass viewClass = getSummaryViewGroupViewClass("Group");
		if (viewClass == null) {
			return false;
		}
		final List<ViewClass> viewPanelList = (List<ViewClass>) viewClass.getValue();
		return getViewPanel(viewPanelList, panel) != null;
	}

	/**
	 * Linear search with equals on each tab's panel; returns the first match, or null if none
	 * matches.
	 */
	private static ViewClass getViewPanel(final List<ViewClass> viewPanelList, final AbstractViewPanel panel) {
		for (final ViewClass viewPanel : viewPanelList) {
			if (viewPanel.getPanel().equals(panel)) {
				return viewPanel;
			}
		}
		return null;
	}

	/**
	 * Remove all tabs of the summary view group
	 */
	@SuppressWarnings("unchecked")
	public void removeTabs() {
		ViewClass viewClass = getSummaryViewGroupViewClass("Group");
		if (viewClass != null) {
			List<ViewClass> viewPanelList = (List<ViewClass>) viewClass.getValue();
			// Iterates over a copy because each removeTab call removes from the live list, and
			// removing while looping over it would throw ConcurrentModificationException.
			List<ViewClass> tempList = new ArrayList<>(viewPanelList);

			for (ViewClass window : tempList) {
				removeTab(window.getPanel(), viewPanelList);
			}
		}
	}

	/**
	 * Remove specified tab
	 */
	@SuppressWarnings("unchecked")
	public void removeTab(final AbstractViewPanel panel) {
		ViewClass viewClass = getSummaryViewGroupViewClass("Group");
		if (viewClass != null) {
			final List<ViewClass> viewPanelList = (List<ViewClass>) viewClass.getValue();
			removeTab(panel, viewPanelList);
		}
	}

	/**
	 * After removal the group handler is run with a null event; it reloads the selected group's
	 * tabs and selects the first one.
	 */
	private void removeTab(final AbstractViewPanel panel, final List<ViewClass> viewPanelList) {
		ViewClass viewPanel = getViewPanel(viewPanelList, panel);
		if (viewPanel != null) {
			viewPanelList.remove(viewPanel);

			groupViewListValueChanged(null);
		}
	}

	/**
	 * Groups with a null name are skipped, so a null argument never matches.
	 */
	private ViewClass getSummaryViewGroupViewClass(String name) {
		for (final ViewClass viewClass : groupList) {
			String viewName = viewClass.getName();
			if (viewName != null) {
				if (viewName.equals(name)) {
					return viewClass;
				}
			}
		}
		return null;
	}

	public int getGroups() {
		return groupList.size();
	}

	/**
	 * Get the number of tabs for specified group
	 * @param groupIndex
	 * @return
	 */
	public int getTabs(int groupIndex) {
		// groupIndex is a position in groupList, and ArrayList.get throws if it is out of range.
		return ((List<?>) groupList.get(groupIndex).getValue()).size();
	}

	public ViewClass getTabAt(int groupIndex, int tabIndex) {
		return (ViewClass) ((List<?>) groupList.get(groupIndex).getValue()).get(tabIndex);
	}

	/**
	 * Drops every group and card, hides the group bar and empties the tab list; the stored entry
	 * and view data are kept.
	 */
	public void clearTabs() {
		groupList.clear();
		cardPanel.removeAll();

		groupViewList.setVisible(false);
		viewList.setModel(new ArrayListModel(new ArrayList<>()));
		viewList.checkIfIconsNeeded();
	}

	@Override
	public String getType() {
		return "TabViewContainer";
	}

	@Override
	public void beginUpdate() {
		// Only the selected tab's panel is told about the update; the other tabs are not.
		ViewClass selectedTab = (ViewClass) viewList.getSelectedValue();
		if (selectedTab != null) {
			selectedTab.getPanel().beginUpdate();
		}
	}

	@Override
	public void endUpdate() {
		ViewClass selectedTab = (ViewClass) viewList.getSelectedValue();
		if (selectedTab != null) {
			selectedTab.getPanel().endUpdate();
		}
	}

	@Override
	public void showEntry(Object entrydata, Object viewdata) {
		this.entrydata = entrydata;
		this.viewdata = viewdata;
		// Only the visible tab gets the data now; the others receive it when they are selected.
		updateSelected(getSelectedTab());
	}

	/**
	 * The group is set first because selecting a group reloads the tab list and resets it to index
	 * 0; tabIndex is then applied within the new group's tabs.
	 */
	public void setSelectedTab(int groupIndex, int tabIndex) {
		groupViewList.setSelectedIndex(groupIndex);
		viewList.setSelectedIndex(tabIndex);
	}

	public ViewClass getSelectedTab() {
		return (ViewClass) viewList.getSelectedValue();
	}

	public int getSelectedTabIndex() {
		return viewList.getSelectedIndex();
	}

	public void updateSelected(ViewClass viewclass) {
		if (viewclass != null) {
			viewclass.getPanel().showEntry(entrydata, viewdata);
		}
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();

		entrydata = null;
		viewdata = null;
	}

	@SuppressWarnings("unchecked")
	private void groupViewListValueChanged(ListSelectionEvent evt) {
		// A null event comes from removeTab and forces a reload. Adjusting events are skipped, so
		// the reload runs once the selection settles.
		if (evt == null || !evt.getValueIsAdjusting()) {
			ViewClass viewClass = (ViewClass) groupViewList.getSelectedValue();
			if (viewClass != null) {
				List<ViewClass> viewPanelList = (List<ViewClass>) viewClass.getValue();
				viewList.setModel(new ArrayListModel(viewPanelList));
				viewList.checkIfIconsNeeded();
				// The tab selection resets to the first tab even when the same group is picked
				// again.
				viewList.setSelectedIndex(0);
				viewList.ensureIndexIsVisible(0);
			}
		}
	}

	public void showViewList(boolean show) {
		viewList.setVisible(show);
	}

	private void viewListValueChanged(ListSelectionEvent evt) {
		// When no tab is selected the card stays as it was, and updateSelected does nothing for
		// null.
		if (!evt.getValueIsAdjusting()) {
			ViewClass selectedTab = getSelectedTab();
			if (selectedTab != null) {
				CardLayout cardLayout = (CardLayout)cardPanel.getLayout();
				cardLayout.show(cardPanel, selectedTab.getPanel().getTypeId());
			}

			updateSelected(selectedTab);
		}
	}

	/**
	 * Builds two groups, "Group0" and "Group1", with ten tabs each, so the group bar is visible,
	 * then selects the first tab of the first group.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setBackground(Color.white);

		List<Object> infoList = new ArrayList<>();
		infoList.add(new SampleModelWizard.Info());
		infoList.add(new QuantificationModelWizard.Info());

		EntryMainPanel entryMainPanel = new EntryMainPanel(){

		};

		TabViewContainer tabViewContainer = new TabViewContainer(entryMainPanel);

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 10; j++) {
				tabViewContainer.addTab("Group" + i, "Test" + i + j, null, new TestViewPanel());
			}
		}
		tabViewContainer.setSelectedTab(0,0);
		frame.getContentPane().add(tabViewContainer);

		frame.setSize(600, 600);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

	}

	/**
	 * Minimal panel used only by main; it ignores the data passed to showEntry.
	 */
	private static class TestViewPanel extends AbstractViewPanel {

		@Override
		public String getType() {
			return "Test";
		}

		@Override
		public void showEntry(Object entryData, Object viewData) {}

	}

}
