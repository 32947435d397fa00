/*
 * Lets the user pick one workflow from two linked lists. The top list holds the favourites named
 * in BreezeProperties, and the scrolling list below holds the remaining workflows. A selection in
 * either list clears the other, so getResult sees at most one choice. Double-click or Enter in
 * either list confirms through okPressed.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

public class BreezeStudyChooserPanel extends AbstractBreezeCustomPanel {
    private final SelectionList preferredList = new SelectionList("preferredInput");
    private final SelectionList list = new SelectionList("input");

    public BreezeStudyChooserPanel(List<BasicWorkflow> dataflowList, Workflow selectedDataflow) {
        setOpaque(false);
        setLayout(new GridBagLayout());
        setPreferredSize(new Dimension(500, 600));

        BreezeLabel label = new BreezeLabel();
        label.setText("Choose Project to work with:");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(20, 0, 10, 0);
        add(label, gbc);

        preferredList.setOtherList(list);
        gbc = new GridBagConstraints();
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTH;
        add(preferredList, gbc);

        list.setOtherList(preferredList);

        BreezeScrollPane scrollPane = new BreezeScrollPane(list, true);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        gbc = new GridBagConstraints();
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.weightx = 1;
        gbc.weighty = 1.0;
        add(scrollPane, gbc);

        List<BasicWorkflow> preferredFlows = getFavorites(dataflowList);

        preferredList.setBorder(scrollPane.getBorder());
        preferredList.setModel(new ArrayListModel(preferredFlows));
        // The caller's list is changed here: favourites are removed from it, so each workflow
        // appears in only one of the two lists.
        dataflowList.removeAll(preferredFlows);
        list.setModel(new ArrayListModel(dataflowList));

        // The initial selection prefers the given workflow in whichever list holds it. Otherwise
        // it takes the first favourite, and then the first other workflow. If both lists are
        // empty, nothing is selected.
        if (preferredFlows.contains(selectedDataflow)) {
            preferredList.setSelectedValue(selectedDataflow, true);
            // invokeLater runs the focus request on the event thread after the events already
            // queued, not during construction.
            SwingUtilities.invokeLater(() -> preferredList.requestFocus());
        } else if (dataflowList.contains(selectedDataflow)) {
            list.setSelectedValue(selectedDataflow, true);
            SwingUtilities.invokeLater(() -> list.requestFocus());
        } else if (preferredFlows.size() > 0) {
            preferredList.setSelectedIndex(0);
            SwingUtilities.invokeLater(() -> preferredList.requestFocus());
        } else if (dataflowList.size() > 0) {
            list.setSelectedIndex(0);
            SwingUtilities.invokeLater(() -> list.requestFocus());
        }
    }

    private List<BasicWorkflow> getFavorites(List<BasicWorkflow> list) {
        List<BasicWorkflow> result = new ArrayList<>();
        // The favourites property is a semicolon-separated list of uids. The result follows the
        // property's order, not the list's order. For example, favourites "b;a" with workflows [a,
        // b, c] gives [b, a]. A uid repeated in the property adds the same workflow once per
        // repeat.
        String[] favorites = BreezeProperties.getInstance().getFavorites().split(";");
        for (String favorite : favorites) {
            for (BasicWorkflow dataflow : list) {
                if (dataflow.getUid().equals(favorite)) {
                    result.add(dataflow);
                }
            }
        }

        return result;
    }

    @Override
    public boolean usePreferredSize() {
        return true;
    }

    @Override
    public Object getResult() {
        // The preferred list is checked first. If neither list has a selection, the result is
        // null.
        Object obj = preferredList.getSelectedValue();
        if (obj != null) {
            return obj;
        } else {
            return list.getSelectedValue();
        }
    }

    private class SelectionList extends JList {
        private SelectionList otherList;
        /**
         * Set only while this list clears itself, so its own listener does not clear the other
         * list in turn. Without it, the two lists would keep clearing each other.
         */
        private boolean clearingSelection = false;

        public SelectionList(final String name) {
            super();
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setName(name);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() > 1) {
                        okPressed(false);
                    }
                }
            });
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        okPressed(false);
                    }
                }
            });
            setCellRenderer(new LabelEntry(150, 30, 16, false));

            // Only final selection events are handled, and both a new selection and a cleared one
            // reach this listener. setOtherList must be called before any selection change,
            // otherwise otherList is null here.
            getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting() && !clearingSelection) {
                    otherList.clearSelection();
                }
            });

            BreezeTheme theme = BreezeTheme.getInstance();
            setBackground(theme.getPanelBackground());
            setForeground(theme.getLabelForeground());
        }

        @Override
        public void clearSelection() {
            clearingSelection = true;
            super.clearSelection();
            clearingSelection = false;
        }

        public void setOtherList(SelectionList otherList) {
            this.otherList = otherList;
        }
    }
}
