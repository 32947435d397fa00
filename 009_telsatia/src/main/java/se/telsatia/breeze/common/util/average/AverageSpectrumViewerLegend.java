/*
 * Shows the viewer's spectra in a side panel, in up to three groups (live, pinned and averages),
 * each entry as an editable name-and-colour row, with a toolbar to reorder, pin, load and clear
 * them. updateList rebuilds every row from the viewer's current lists and keeps references to the
 * pinned and average lists, so the Up and Down buttons can swap entries in those same list objects
 * and then ask the viewer to redraw. The row that last gained focus is stored in selected. It
 * decides which list the reorder buttons act on, and it gets focus back after each rebuild.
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
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.DeleteCatClassInputField;
import se.telsatia.map.plot.spectral.DataWrapper;

public class AverageSpectrumViewerLegend extends DefaultSettingsPanel {

    private final JPanel mainPanel = new JPanel(new GridBagLayout());

    private final AverageSpectrumViewer viewer;

    private Object selected;
    private List<? extends DataWrapper> pinnedList;
    private List<? extends DataWrapper> averageList;

    public AverageSpectrumViewerLegend(AverageSpectrumViewer viewer) {
        super(250, true);

        this.viewer = viewer;

        SectionPanel toolbarSection = addSection("Toolbar");

        // With nothing selected the index is 0, so nothing moves. If selected is not in the list,
        // indexOf gives -1, which also fails the check. With selected at index 2, it swaps with
        // index 1, then the viewer redraws and the rows are rebuilt in the new order.
        toolbarSection.addComponent(EntryMainHelper.createButton("Up", "material/arrow_upward", () -> {
            List list = getListForSelected();
            int index = selected != null ? list.indexOf(selected) : 0;
            if (index > 0) {
                swap(list, index, index - 1);
                viewer.drawWrappers();
                updateList();
            }
        }));

        // With nothing selected the index is list.size(), which fails the bound, so nothing moves.
        // In a list of 3, index 1 swaps with 2, while index 2 is already last and stays put.
        toolbarSection.addComponent(EntryMainHelper.createButton("Down", "material/arrow_downward", () -> {
            List list = getListForSelected();
            int index = selected != null ? list.indexOf(selected) : list.size();
            if (index >= 0 && index < list.size() - 1) {
                swap(list, index, index + 1);
                viewer.drawWrappers();
                updateList();
            }
        }));

        toolbarSection.addSeparator();
        
        // Pinning changes the viewer's pinned and sample lists, so the legend is rebuilt to match.
        toolbarSection.addComponent(EntryMainHelper.createButton("Pin", "explore/push_pin", () -> {
            viewer.pinAverages();
            updateList();
        }));
        toolbarSection.addComponent(EntryMainHelper.createButton("Load", "material/file_open", () -> viewer.load()));
        
        toolbarSection.addSeparator();
        
        toolbarSection.addComponentLast(EntryMainHelper.createButton("Clear", "explore/remove", () -> {
            viewer.clear();
            updateList();
        }));

        mainPanel.setBackground(BreezeTheme.getInstance().getPanelBackground());

        BreezeScrollPane scrollPane = new BreezeScrollPane(mainPanel);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        SectionPanel legendSection = addSectionFill("Legend");
        legendSection.getPanel().setLayout(new BorderLayout());
        legendSection.getPanel().add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Relies on pinnedList and averageList having been fetched by updateList. Anything not in the
     * pinned list, including null or the live wrapper, falls through to the average list.
     */
    private List getListForSelected() {
        if (pinnedList.contains(selected)) {
            return pinnedList;
        } else {
            return averageList;
        }
    }

    /**
     * Both elements are read before either is written, so neither is overwritten. The list must
     * allow set().
     */
    private void swap(List list, int from, int to) {
        Object temp = list.get(to);
        Object fromExpression = list.get(from);
        list.set(to, fromExpression);
        list.set(from, temp);
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * A hidden panel skips the rebuild, so the stored lists stay as they were last fetched until
     * the next visible call.
     */
    public void updateList() {
        if (!isVisible()) {
            return;
        }

        mainPanel.removeAll();

        DataWrapper liveWrapper = viewer.getLiveWrapper();
        if (liveWrapper != null) {
            GridBagConstraints contraints;

            contraints = new GridBagConstraints();
            // Every label and row goes in its own grid row. Since nothing shares a row, the count
            // of components already added is the next free row index.
            contraints.gridy = mainPanel.getComponentCount();
            contraints.insets = new Insets(0, 0, 4, 0);
            contraints.anchor = GridBagConstraints.WEST;
            mainPanel.add(new BreezeLabel("Live", false, 14), contraints);
            // The live entry is passed with delete false, so its row gets a checkbox instead of a
            // delete button.
            addList(List.of(liveWrapper), false);
        }

        pinnedList = viewer.getPinnedWrappers();

        if (!pinnedList.isEmpty()) {
            GridBagConstraints contraints;

            contraints = new GridBagConstraints();
            contraints.gridy = mainPanel.getComponentCount();
            contraints.insets = new Insets(0, 0, 4, 0);
            contraints.anchor = GridBagConstraints.WEST;
            mainPanel.add(new BreezeLabel("Pinned", false, 14), contraints);
            addList(pinnedList, true);
        }

        averageList = viewer.getSampleWrappers();

        if (!averageList.isEmpty()) {
            GridBagConstraints contraints;

            contraints = new GridBagConstraints();
            contraints.gridy = mainPanel.getComponentCount();
            contraints.insets = new Insets(0, 0, 4, 0);
            contraints.anchor = GridBagConstraints.WEST;
            mainPanel.add(new BreezeLabel("Averages", false, 14), contraints);
            addList(averageList, true);
        }

        // Reached only when the live wrapper is null and both lists are empty.
        if (mainPanel.getComponentCount() == 0) {
            GridBagConstraints contraints;

            contraints = new GridBagConstraints();
            contraints.anchor = GridBagConstraints.WEST;
            mainPanel.add(new BreezeLabel("No spectrum selected", false, 14), contraints);
        } else {
            GridBagConstraints contraints;
            contraints = new GridBagConstraints();
            // Filler in the last row pushes the entries to the top
            contraints.gridy = 32767;
            // weighty 1 makes the filler take all spare height. The rows above have weighty 0, so
            // they keep their preferred height.
            contraints.weighty = 1;
            mainPanel.add(new JPanel(new BorderLayout()), contraints);
        }

        // Components were removed and added after the panel may already be showing, so layout and
        // paint must be redone.
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    /**
     * The delete flag picks the row's action control: a delete button that removes the wrapper, or
     * a checkbox that toggles display of the live spectrum.
     */
    private void addList(List<? extends DataWrapper> list, boolean delete) {
        for (DataWrapper wrapper : list) {
            GridBagConstraints contraints;

            contraints = new GridBagConstraints();
            contraints.gridy = mainPanel.getComponentCount();
            contraints.insets = new Insets(0, 0, 0, 0);
            contraints.weightx = 1;
            contraints.fill = GridBagConstraints.HORIZONTAL;

            // The CatClass is an editable copy of the wrapper's name and colour. onChange copies
            // the edits back to the wrapper.
            CatClass catClass = new CatClass(wrapper.getName(), null);
            catClass.setColor(wrapper.getColor());

            // The checkbox starts in the viewer's current show-live state.
            JComponent actionComponent = delete ? new BreezeButton() : new BreezeCheckBox("", viewer.showLiveSpectrum());

            DeleteCatClassInputField inputField = new DeleteCatClassInputField(catClass,
                    actionComponent,
                    new DeleteCatClassInputField.OnChangeCallback() {
                        @Override
                        public void onChange(DeleteCatClassInputField field) {
                            wrapper.setName(catClass.getName());
                            wrapper.setColor(catClass.getColor());
                            viewer.drawWrappersAndRepaint();
                        }

                        @Override 
                        public void action() {
                            if (delete) {
                                // The wrapper is removed from the legend's list and from the
                                // viewer. updateList then fetches fresh lists and rebuilds the
                                // rows without it.
                                list.remove(wrapper);
                                viewer.delete(wrapper);
                                updateList();
                            } else {
                                // In this branch delete is false, so actionComponent is the
                                // checkbox created above.
                                viewer.setShowLiveSpectrum(((BreezeCheckBox)actionComponent).isSelected());
                            }
                        }
                    });
            
            BreezeInputField   labelField = inputField.getLabelField();
            BreezeTextField    textField  = labelField.getTextField();

            textField.getTextField().setFont( new Font("Tahoma", Font.PLAIN, 10));
            labelField.getLabel().setVisible(false);
            
            // Rebuilding replaces every row, so the previously selected one gets focus again. The
            // request is queued to run after the current event has finished.
            if (selected == wrapper) {
                SwingUtilities.invokeLater(labelField::requestFocusAndSelectAll);
            }

            // Focus on a row makes it the target of the Up and Down buttons and of refocusing
            // after a rebuild.
            inputField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    selected = wrapper;
                }
            });

            mainPanel.add(inputField, contraints);
        }
    }

}
