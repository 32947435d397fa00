/*
 * Builds the legend beside the average spectral viewer: a toolbar to pin, reorder, load and get
 * help, and a scrolling list with one editable row per spectrum. updateList discards every row and
 * rebuilds them from the viewer's live, pinned and sample wrappers. Each row writes name and
 * colour edits back to its wrapper and asks the viewer to redraw. The row that last gained focus
 * is remembered in selected, so Up and Down know which wrapper and which list to act on, and that
 * wrapper's rebuilt row gets the focus back.
 */
package se.telsatia.breeze.common.util.average;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.DeleteCatClassInputField;
import se.telsatia.map.plot.spectral.DataWrapper;

public class AverageSpectralViewerLegend extends DefaultSettingsPanel {

    /**
     * Holds one component per grid row: every add uses the current component count as gridy, so
     * rows stack in the order they are added.
     */
    private final JPanel mainPanel = new JPanel(new GridBagLayout());
    /**
     * The wrapper whose row last gained focus. addList compares it by identity to find the row to
     * refocus.
     */
    private Object selected;
    /**
     * These are the lists as last fetched in updateList; Up and Down swap entries inside these
     * same list objects.
     */
    private List<? extends DataWrapper> pinnedList;
    private List<? extends DataWrapper> averageList;
    private final AverageSpectralViewer viewer;

    public AverageSpectralViewerLegend(AverageSpectralViewer viewer) {
        super(250, true);
        this.viewer = viewer;

        SectionPanel toolbarPanel = addSection("Toolbar");
        // Pinning changes the viewer's wrappers, so the rows are rebuilt straight after.
        toolbarPanel.addComponent(EntryMainHelper.createButton("Pin", "explore/push_pin", () -> {
            viewer.pinAverages();
            updateList();
        }));
        toolbarPanel.addComponent(EntryMainHelper.createButton("Up", "material/arrow_upward", () -> {
            // With nothing selected the start index is 0, so nothing moves; a wrapper missing from
            // the chosen list gives -1 and also does nothing. For a wrapper at index 2 it swaps
            // indexes 2 and 1, redraws and rebuilds.
            List list = getListForSelected();
            int from = selected != null ? list.indexOf(selected) : 0;
            int startIndexUp = from;
            if (startIndexUp > 0) {
                swap(list, startIndexUp, startIndexUp - 1);
                viewer.drawWrappers();
                updateList();
            }
        }));
        toolbarPanel.addComponent(EntryMainHelper.createButton("Down", "material/arrow_downward", () -> {
            List list = getListForSelected();
            // With nothing selected the start is size, which fails the bound check. With 4
            // entries, index 2 swaps with 3, while index 3 fails 3 < 3 and stays put.
            int from = selected != null ? list.indexOf(selected) : list.size();
            int startIndexDown = from;
            if (startIndexDown >= 0 && startIndexDown < list.size() - 1) {
                swap(list, startIndexDown, startIndexDown + 1);
                viewer.drawWrappers();
                updateList();
            }
        }));
        toolbarPanel.addSeparator();
        BreezeButton breezeButton = EntryMainHelper.createButton("Load", "material/file_open", viewer::load);
        breezeButton.setToolTipText("Load spectra and add as pinned");
        toolbarPanel.addComponent(breezeButton);
        toolbarPanel.addSeparator();
        toolbarPanel.addComponent(EntryMainHelper.createButton("Help", "material/help", viewer::help));

        // Rows live in mainPanel, inside a scroll pane with no horizontal bar that fills the
        // Spectra section.
        mainPanel.setBackground(BreezeTheme.getInstance().getPanelBackground());
        BreezeScrollPane scrollPane = new BreezeScrollPane(mainPanel);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        SectionPanel spectraPanel = addSectionFill("Spectra");
        spectraPanel.getPanel().setLayout(new BorderLayout());
        spectraPanel.getPanel().add(scrollPane, "Center");
    }

    /**
     * A selection found in neither list, such as null or the live wrapper, falls back to the
     * sample list.
     */
    private List getListForSelected() {
        return pinnedList.contains(selected) ? pinnedList : averageList;
    }

    /**
     * Exchanges the two elements in place; the order of the index arguments does not matter.
     */
    private void swap(List list, int startIndexUp, int i) {
        Object o = list.get(i);
        list.set(i, list.get(startIndexUp));
        list.set(startIndexUp, o);
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Does nothing while the panel is hidden, so pinnedList and averageList keep their previous
     * values.
     */
    public void updateList() {
        if (isVisible()) {
            mainPanel.removeAll();
            AveragePlotPanel.LiveWrapper liveWrapper = viewer.getLiveWrapper();
            // The live spectrum row comes first and gets a show checkbox instead of a delete
            // button.
            if (liveWrapper != null) addList(List.of(liveWrapper), false);
            pinnedList = viewer.getPinnedWrappers();
            if (!pinnedList.isEmpty()) {
                GridBagConstraints c = new GridBagConstraints();
                c.gridy = mainPanel.getComponentCount();
                c.insets = new Insets(0, 0, 4, 0);
                c.anchor = GridBagConstraints.WEST;
                mainPanel.add(new BreezeLabel("Pinned", false, 12), c);
                addList(pinnedList, true);
            }
            averageList = viewer.getSampleWrappers();
            if (!averageList.isEmpty()) {
                GridBagConstraints c = new GridBagConstraints();
                c.gridy = mainPanel.getComponentCount();
                c.insets = new Insets(10, 0, 4, 0);
                c.weightx = 1.0D;
                c.fill = GridBagConstraints.HORIZONTAL;
                mainPanel.add(new BreezeLabel("Areas (average spectra)", false, 12), c);
                addList(averageList, true);

                GridBagConstraints c2 = new GridBagConstraints();
                c2.gridy = mainPanel.getComponentCount();
                c2.insets = new Insets(10, 0, 4, 0);
                c2.weightx = 1.0D;
                c2.anchor = GridBagConstraints.WEST;
                // Delete all appears only under a non-empty area list; it clears the viewer and
                // then rebuilds.
                mainPanel.add(EntryMainHelper.createButton("Delete all", "explore/delete", () -> {
                    viewer.clear();
                    updateList();
                }), c2);
            }
            // A count of zero means no live, pinned or area row was added.
            if (mainPanel.getComponentCount() == 0) {
                GridBagConstraints c = new GridBagConstraints();
                c.anchor = GridBagConstraints.WEST;
                mainPanel.add(new BreezeLabel("No spectrum selected", false, 12), c);
            } else {
                GridBagConstraints c = new GridBagConstraints();
                // A filler in the highest possible row takes all spare height, so the rows stay
                // packed at the top.
                c.gridy = 32767;
                c.weighty = 1.0D;
                mainPanel.add(new JPanel(new BorderLayout()), c);
            }
            mainPanel.revalidate();
            mainPanel.repaint();
        }
    }

    /**
     * With delete true (pinned and area rows) the row gets a button that removes it; with false
     * (the live row) it gets a checkbox bound to the viewer's live-spectrum flag, and action does
     * nothing.
     */
    private void addList(List<? extends DataWrapper> list, boolean delete) {
        for (DataWrapper wrapper : list) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = mainPanel.getComponentCount();
            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 1.0D;
            c.fill = GridBagConstraints.HORIZONTAL;
            // A CatClass is built only to reuse the editable name and colour field; onChange
            // copies its edits back to the wrapper.
            CatClass cat = new CatClass(wrapper.getName(), null);
            cat.setColor(wrapper.getColor());
            JComponent checkbox = delete ? new BreezeButton()
                    : new BreezeCheckBox("", viewer.showLiveSpectrum(), (show -> viewer.setShowLiveSpectrum(show)));
            DeleteCatClassInputField inputField = new DeleteCatClassInputField(cat, checkbox, new DeleteCatClassInputField.OnChangeCallback() {
                public void onChange(DeleteCatClassInputField field) {
                    wrapper.setName(cat.getName());
                    wrapper.setColor(cat.getColor());
                    viewer.drawWrappersAndRepaint();
                }

                public void action() {
                    if (delete) {
                        // Removes the wrapper from both the legend's list and the viewer, then
                        // rebuilds so the row disappears.
                        list.remove(wrapper);
                        viewer.delete(wrapper);
                        updateList();
                    }
                }
            });
            BreezeInputField fld = inputField.getLabelField();
            fld.getTextField().getTextField().setFont(new Font("Tahoma", Font.PLAIN, 10));
            fld.getLabel().setVisible(false);
            // Rows are recreated on every rebuild, so focus is handed to the selected wrapper's
            // new row once pending events have run. This keeps repeated Up or Down presses acting
            // on the same wrapper.
            if (selected == wrapper) {
                SwingUtilities.invokeLater(fld::requestFocusAndSelectAll);
            }
            // Gaining focus makes this row's wrapper the target of Up and Down.
            inputField.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    selected = wrapper;
                }
            });
            mainPanel.add(inputField, c);
        }
    }

    @Override
    public String getDescription() {
        return "Sample areas";
    }
}
