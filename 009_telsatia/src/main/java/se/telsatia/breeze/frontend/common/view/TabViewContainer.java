/*
 * A panel with a card area on top, a row of group names under it and a row of tabs under that,
 * where only the group row can be hidden. Groups are ViewClass entries whose value holds a
 * List<ViewClass> of tabs, and each tab carries the AbstractViewPanel shown as a card. Picking a
 * group rebuilds the tab row from that group's list and selects its first tab. Picking a tab shows
 * its card and passes it the entry and view data last given to showEntry. beginUpdate and
 * endUpdate reach only the tab selected at that moment.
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
     * Each element is one group, in the order the group row shows them; its value is the mutable
     * List<ViewClass> of that group's tabs.
     */
    private final List<ViewClass> groupList = new ArrayList<>();
    /**
     * Data from the last showEntry call, kept so that each tab selected later gets the same data;
     * cleared in cleanUpChild.
     */
    private Object entrydata, viewdata;

    /**
     * Cards are keyed by each panel's getTypeId(), the same key viewListValueChanged uses to bring
     * one to front.
     */
    private final JPanel cardPanel;
    private final BreezeListScrollButton groupViewList, viewList;

    public TabViewContainer(BreezeMainPanel mainPanel) {
        super(mainPanel);

        BreezeTheme theme = BreezeTheme.getInstance();

        setBackground(theme.getPanelBackground());
        setLayout(new GridBagLayout());

        // ***************************
        // ******** CARD PANEL *******
        // ***************************
        cardPanel = new JPanel();
        cardPanel.setBackground(theme.getPanelBackground());
        cardPanel.setLayout(new CardLayout());

        GridBagConstraints gba = new GridBagConstraints();
        gba.gridx = 0;
        gba.gridy = 0;
        gba.fill = GridBagConstraints.BOTH;
        gba.weightx = 1;
        // Weight 1 in both directions gives all spare space to the card area, so the two list rows
        // at gridy 1 and 2 (weight 0) keep their preferred height.
        gba.weighty = 1;

        add(cardPanel, gba);

        // Both rows use 35 as minimum and preferred height.
        groupViewList = createViewList(mainPanel, 35);
        groupViewList.addListSelectionListener(this::groupViewListValueChanged);

        GridBagConstraints gb1 = new GridBagConstraints();
        gb1.gridx = 0;
        gb1.gridy = 1;
        gb1.fill = GridBagConstraints.BOTH;

        add(groupViewList, gb1);

        // *************************
        // ******** VIEW LIST *******
        // *************************

        viewList = createViewList(mainPanel, 35);
        viewList.addListSelectionListener(this::viewListValueChanged);

        GridBagConstraints gb2 = new GridBagConstraints();
        gb2.gridx = 0;
        gb2.gridy = 2;
        gb2.fill = GridBagConstraints.BOTH;

        add(viewList, gb2);

        // *************************
        // ******** THEME *******
        // *************************

        groupViewList.setListFont(new Font(groupViewList.getListFont().getFontName(), Font.BOLD, groupViewList.getListFont().getSize()));
        groupViewList.setListBackground(Color.gray);
        groupViewList.setListForeground(Color.white);
        // The selected group cell is painted in the tab row's background colour, the row directly
        // beneath it.
        groupViewList.setSelectionBackground(viewList.getListBackground());
        // Stays hidden until addTab finds more than one group.
        groupViewList.setVisible(false);
    }

    /**
     * Both rows share this setup: a single-selection list laid out horizontally on one visible
     * row, drawn by a ViewPanel renderer, at least 25 and preferably 53 pixels wide.
     */
    private BreezeListScrollButton createViewList(EntryMainPanelInterface mainPanel, int height) {
        BreezeTheme theme = BreezeTheme.getInstance();

        BreezeListScrollButton scrollButton = new BreezeListScrollButton();
        scrollButton.setMinimumSize(new Dimension(25, height));
        scrollButton.setPreferredSize(new Dimension(53, height));
        scrollButton.setListBackground(theme.getSettingPanelBackground());
        scrollButton.setListForeground(theme.getLabelForegroundDifuse());
        scrollButton.setSelectionBackground(new Color(239, 239, 239));
        scrollButton.setSelectionForeground(mainPanel.getPageColor());
        scrollButton.setCellRenderer(new ViewPanel(mainPanel));
        scrollButton.setListFont(new Font("Tahoma", Font.PLAIN, 14));
        scrollButton.setSelectedIndex(0);
        scrollButton.setForeground(new Color(110, 110, 110));
        scrollButton.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollButton.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        scrollButton.setVisibleRowCount(1);
        return scrollButton;
    }

    /**
     * The new group gets an empty tab list as its value and no panel; the local list shadows the
     * field of the same name. The group row is not refreshed here, and a repeated label makes a
     * second group that findGroup never returns.
     */
    public ViewClass addGroup(String label) {
        List<ViewClass> groupList = new ArrayList<>();

        ViewClass vc = new ViewClass(label, null, groupList);
        this.groupList.add(vc);
        return vc;
    }

    public void insertTab(AbstractViewPanel panel) {
        addTab(panel.getTitle(), panel);
    }

    /**
     * Puts the tab at position 0 of the "Group" group, so it comes first in the tab row.
     */
    public void insertTab(String key, AbstractViewPanel panel) {
        addTab("Group", key, null, panel, 0);
    }

    /**
     * Uses the panel's title as the tab key and appends it to the "Group" group.
     */
    public void addTab(AbstractViewPanel panel) {
        addTab(panel.getTitle(), panel);
    }

    public void addTab(String key, AbstractViewPanel panel) {
        addTab("Group", key, null, panel, -1);
    }

    public void addTab(String label, String key, Object value, AbstractViewPanel panel) {
        addTab(label, key, value, panel, -1);
    }

    /**
     * Finds or creates the group, inserts the tab, rebuilds the group row and registers the card.
     * A negative index appends: index -1 on a group of 3 tabs puts the new tab at position 3, and
     * index 0 puts it first. An index larger than the list size makes List.add throw
     * IndexOutOfBoundsException.
     */
    public void addTab(String label, String key, Object value, AbstractViewPanel panel, int index) {
        ViewClass groupClass = findGroup(label);

        if (groupClass == null)
            groupClass = addGroup(label);

        @SuppressWarnings("unchecked")
        List<ViewClass> tabList = (List<ViewClass>) groupClass.getValue();
        ViewClass vc = new ViewClass(key, panel, value);

        if (index >= 0) {
            tabList.add(index, vc);
        } else {
            tabList.add(vc);
        }

        // -1 when nothing is selected yet; Math.max below turns that into the first group.
        int selectedGroup = groupViewList.getSelectedIndex();
        groupViewList.setModel(new ArrayListModel<ViewClass>(groupList));
        groupViewList.checkIfIconsNeeded();
        // The new model cleared the selection; restoring it (or choosing the first group) fires
        // groupViewListValueChanged, which refreshes the tab strip.
        groupViewList.setSelectedIndex(Math.max(selectedGroup, 0));

        // With only the "Group" group the row stays hidden; adding a tab under a second label such
        // as "Group1" shows it.
        groupViewList.setVisible(groupList.size() > 1);
        // The card name is the panel's type id, which is what CardLayout.show looks up when the
        // tab is picked.
        cardPanel.add(panel.getTypeId(), panel);
    }

    /**
     * Looks only in the "Group" group; before that group has been created no panel is found.
     */
    public boolean hasPanel(AbstractViewPanel panel) {
        // Check if tab added
        ViewClass groupClass = findGroup("Group");
        if (groupClass == null)
            return false;
        @SuppressWarnings("unchecked")
        List<ViewClass> tabList = (List<ViewClass>) groupClass.getValue();

        return getViewPanel(tabList, panel) != null;
    }

    /**
     * Matches by equals and returns the first hit, or null when the list has no such panel.
     */
    private static ViewClass getViewPanel(List<ViewClass> tabList, AbstractViewPanel panel) {
        for (ViewClass vc : tabList) {
            if (vc.getPanel().equals(panel)) {
                return vc;
            }
        }
        return null;
    }

    /**
     * Iterates over a copy because each removeTab call removes from tabList, and removing from the
     * list being iterated would throw ConcurrentModificationException. Each removal refreshes the
     * tab row again.
     */
    public void removeTabs() {
        ViewClass groupClass = findGroup("Group");
        if (groupClass != null) {
            @SuppressWarnings("unchecked")
            List<ViewClass> tabList = (List<ViewClass>) groupClass.getValue();
            List<ViewClass> tabListCopy = new ArrayList<>(tabList);
            for (ViewClass vc : tabListCopy) {
                removeTab(vc.getPanel(), tabList);
            }
        }
    }

    /**
     * Looks only in the "Group" group; a panel that is not present there is ignored.
     */
    public void removeTab(AbstractViewPanel panel) {
        ViewClass groupClass = findGroup("Group");
        if (groupClass == null)
            return;
        @SuppressWarnings("unchecked")
        List<ViewClass> tabList = (List<ViewClass>) groupClass.getValue();

        removeTab(panel, tabList);
    }

    /**
     * Only the tab entry is removed; the panel stays registered in cardPanel. The tab row is then
     * rebuilt for the selected group.
     */
    private void removeTab(AbstractViewPanel panel, List<ViewClass> tabList) {
        // Remove if exists
        ViewClass viewPanel = getViewPanel(tabList, panel);
        if (viewPanel != null) {
            tabList.remove(viewPanel);
            // A null event gets past the getValueIsAdjusting check in the listener, so the refresh
            // always runs.
            groupViewListValueChanged(null);
        }
    }

    /**
     * Linear search returning the first group with an equal name; groups with a null name are
     * skipped.
     */
    private ViewClass findGroup(String label) {
        for (ViewClass vc : groupList) {
            String name = vc.getName();
            if (name != null && name.equals(label)) {
                return vc;
            }
        }
        return null;
    }

    /**
     * Returns the number of groups.
     */
    public int getGroups() {
        return groupList.size();
    }

    /**
     * The group index must lie in 0..getGroups()-1, or groupList.get throws
     * IndexOutOfBoundsException.
     */
    public int getTabs(int group) {
        @SuppressWarnings("unchecked")
        List<ViewClass> tabList = (List<ViewClass>) groupList.get(group).getValue();
        return tabList.size();
    }

    public ViewClass getTabAt(int group, int tab) {
        @SuppressWarnings("unchecked")
        List<ViewClass> tabList = (List<ViewClass>) groupList.get(group).getValue();
        return tabList.get(tab);
    }

    /**
     * Drops every group and card, hides the group row and gives the tab row an empty model. Stored
     * entry and view data are kept.
     */
    public void clearTabs() {
        groupList.clear();
        cardPanel.removeAll();

        groupViewList.setVisible(false);
        viewList.setModel(new ArrayListModel<ViewClass>(new ArrayList<>()));
        viewList.checkIfIconsNeeded();
    }

    @Override
    public String getType() {
        return "TabViewContainer";
    }

    /**
     * Only the selected tab is notified, and nothing happens when no tab is selected; endUpdate
     * below follows the same rule.
     */
    @Override
    public void beginUpdate() {
        ViewClass tab = getSelectedTab();
        if (tab != null)
            tab.getPanel().beginUpdate();
    }

    @Override
    public void endUpdate() {
        ViewClass tab = getSelectedTab();
        if (tab != null)
            tab.getPanel().endUpdate();
    }

    @Override
    public void showEntry(Object entrydata, Object viewdata) {
        this.entrydata = entrydata;
        this.viewdata = viewdata;
        updateSelected(getSelectedTab());
    }

    /**
     * The group goes first because selecting it rebuilds the tab row and selects tab 0; the tab
     * index is applied afterwards. For example, setSelectedTab(1, 3) shows group 1 and then moves
     * from its tab 0 to its tab 3.
     */
    public void setSelectedTab(int group, int tab) {
        groupViewList.setSelectedIndex(group);
        viewList.setSelectedIndex(tab);
    }

    public ViewClass getSelectedTab() {
        return (ViewClass) viewList.getSelectedValue();
    }

    public int getSelectedTabIndex() {
        return viewList.getSelectedIndex();
    }

    /**
     * A null tab is ignored, which covers an empty tab row.
     */
    public void updateSelected(ViewClass tab) {
        if (tab != null)
            tab.getPanel().showEntry(entrydata, viewdata);
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        entrydata = null;
        viewdata = null;
    }

    // **************************************************************
    // *********************** Event Listeners **********************
    // **************************************************************

    private void groupViewListValueChanged(ListSelectionEvent evt) {
        // The event is null when removeTab calls this directly; otherwise intermediate events,
        // where the selection is still adjusting, are skipped.
        if (evt == null || !evt.getValueIsAdjusting()) {
            ViewClass vc = (ViewClass) groupViewList.getSelectedValue();
            if (vc != null) {
                @SuppressWarnings("unchecked")
                List<ViewClass> panelList = (List<ViewClass>) vc.getValue();

                // Selecting index 0 on the new model fires viewListValueChanged, which shows that
                // tab's card. An empty group leaves no selection, so no card changes.
                viewList.setModel(new ArrayListModel<>(panelList));
                viewList.checkIfIconsNeeded();
                viewList.setSelectedIndex(0);
                viewList.ensureIndexIsVisible(0);
            }
        }
    }

    private void viewListValueChanged(ListSelectionEvent evt) {
        // Waits for the final selection event, then brings the tab's card to front and hands it
        // the stored data; updateSelected does nothing on a null tab.
        if (!evt.getValueIsAdjusting()) {
            ViewClass tab = getSelectedTab();
            if (tab != null) {
                CardLayout cl = (CardLayout) (cardPanel.getLayout());
                cl.show(cardPanel, tab.getPanel().getTypeId());
            }
            updateSelected(tab);
        }
    }

    // ****************************************************************
    // **************************** Test Area *************************
    // ****************************************************************

    public static void main(String[] args) {

        // Demo with two groups, "Group0" and "Group1", of ten test tabs each, so the group row is
        // visible.
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frame.getContentPane().setBackground(Color.white);

        List<Object> viewList = new ArrayList<>();
        viewList.add(new SampleModelWizard.Info());
        viewList.add(new QuantificationModelWizard.Info());

        EntryMainPanel mainPanel = new EntryMainPanel() {
        };

        TabViewContainer containerList = new TabViewContainer(mainPanel);

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 10; j++) {
                containerList.addTab("Group" + i, "Test" + i + j, null, new TestViewPanel());
            }
        }

        containerList.setSelectedTab(0, 0);

        frame.getContentPane().add(containerList);

        frame.setSize(600, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * A panel that shows nothing, used as tab content by the demo.
     */
    private static class TestViewPanel extends AbstractViewPanel {

        @Override
        public void showEntry(Object entrydata, Object viewdata) {
        }

        @Override
        public String getType() {
            return "Test";
        }

    }

}
