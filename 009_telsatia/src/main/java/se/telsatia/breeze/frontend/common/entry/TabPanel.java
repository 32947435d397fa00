package se.telsatia.breeze.frontend.common.entry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewList;

/**
 * A panel with tabs. Tabs can be added and manipulated using
 * {@link #addTab(Tab)}, {@link #addPage(Tab)}, {@link #getSelectedTab()} and
 * some more.
 */
public class TabPanel extends AbstractViewPanel {

	private final ViewList viewList = new ViewList();
	private final MainCardPanel cardPanel = new MainCardPanel();
	private TabCallback tabCallback;
	private final List<Tab> tabList = new ArrayList<>();

	/**
	 * Constructor
	 */
	public TabPanel() {
		this(null);
	}

	/**
	 * Constructor
	 * @param mainPanel
	 *            Main panel this panel is added to.
	 */
	public TabPanel(BreezeMainPanel mainPanel) {
		super(mainPanel);
		setLayout(new BorderLayout());
		BreezeTheme theme = BreezeTheme.getInstance();

		viewList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events and ignores selections while the tab list is hidden.
				if (!e.getValueIsAdjusting() && viewList.isVisible()) {
					Tab tab = getSelectedTab();
					if (tab != null) {
						cardPanel.showPanel(tab.getPanel());
						if (tabCallback != null) {
							tabCallback.selected(tab);
						}
					}
				}
			}
		});
		// The model wraps tabList, so tabs added to the list appear in the view.
		viewList.setModel(new ArrayListModel(tabList));
		viewList.setOpaque(true);
		viewList.setBackground(theme.getPanelTitleBackground());
		viewList.setSelectionBackground(theme.getPanelBackground());
		viewList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// Width 0 with horizontal wrap lets the tabs flow across the available width at a fixed 40
		// pixel height.
		viewList.setPreferredSize(new Dimension(0, 40));
		viewList.setMinimumSize(new Dimension(0, 40));
		viewList.setName("viewList");
		viewList.setSelectionForeground(theme.getLabelForeground());
		add(viewList, BorderLayout.NORTH);

		add(cardPanel, BorderLayout.CENTER);
	}

	/**
	 * Add a tab panel.
	 * @param tab
	 *            Tab to add
	 */
	public void addTab(Tab tab) {
		// The panel is registered as a card so a selection can show it.
		tabList.add(tab);
		cardPanel.addPanel(tab.getPanel());
	}

	/**
	 * Add a tab as a page. Pages are not included in the tab list and not shown
	 * in the tab selection component.
	 * @param page
	 *            Page to add
	 */
	public void addPage(Tab page) {
		cardPanel.addPanel(page.getPanel());
	}

	/**
	 * Selects a tab ({@link #cardPanel} and {@link #viewList}).
	 * @param tab
	 *            Tab to select.
	 */
	public void selectTab(Tab tab) {
		viewList.setSelectedValue(tab, true);
		cardPanel.showPanel(tab.getPanel());
	}

	/**
	 * Selects the panel at the specified index.
	 * @param index
	 *            Index of the tab to select
	 */
	public void selectTab(int index) {
		// Goes through selectTab(Tab) so both the list and the card panel change together.
		selectTab((Tab)viewList.getObjectAt(index));
	}

	public void setSelectedTab(int index) {
		// Only changes the list selection; the selection listener then shows the card and calls
		// the callback.
		viewList.setSelectedIndex(index);
	}

	public void setSelectedTab(String modelIdentifier) {
		// An unknown identifier gives whatever index getIndexOf returns for a missing entry.
		setSelectedTab(viewList.getIndexOf(modelIdentifier));
	}

	/**
	 * 
	 * @return The currently selected tab.
	 */
	public Tab getSelectedTab() {
		return (Tab)viewList.getSelectedValue();
	}

	/**
	 * Show/Hide the tab component panel.
	 * @param show
	 *            If true the tabs are shown, otherwise hidden
	 */
	public void showTabs(boolean show) {
		viewList.setVisible(show);
	}

	@Override
	protected void cleanUpChild() {
		cardPanel.cleanUp();
	}

	/**
	 * Sets a callback.
	 * @param tabCallback
	 *            Callback to set.
	 */
	public void setTabCallback(TabCallback tabCallback) {
		this.tabCallback = tabCallback;
	}

	@Override
	public String getType() {
		return "TabPanel";
	}

	@Override
	public void showEntry(Object listEntry, Object viewClassObject) {
		Tab tab = getSelectedTab();
		if (tab != null) {
			// Only the selected tab receives the entry; other tabs are not updated.
			tab.getPanel().showEntry(listEntry, viewClassObject);
		}
	}

	@Override
	public void setMainpanel(BreezeMainPanel mainPanel) {
		super.setMainpanel(mainPanel);
		viewList.setMainPanel(mainPanel);
	}

	/**
	 * Panels are added before the tabs are listed, so selecting index 0 finds its card ready.
	 */
	public void addTabs(List<? extends ViewClass> tabs) {
		cardPanel.addPanelsFromViewList(tabs);
		tabList.addAll(tabs);
		setSelectedTab(0);
	}

	/**
	 * Simply a {@link AbstractViewPanel} with a name.
	 */
	public interface Tab {

		/**
		 * 
		 * @return A human readable name
		 */
		String getName();

		AbstractViewPanel getPanel();

	}

	/**
	 * Callback for tab component selection.
	 */
	public interface TabCallback {

		/**
		 * Called when a tab is selected.
		 * @param tab The tab selected.
		 */
		void selected(Tab tab);

	}

}
