/*
 * Wizard page where the user names the Manova, picks a normalization and moves terms between an
 * available list and a chosen list. setDataSet fills the available list with every X column, every
 * category and one interaction for each pair of those, and empties the chosen list. The four
 * buttons move terms between the two vectors. updateList then re-sorts both with TermComparator,
 * refreshes the JLists and asks the wizard to refresh its buttons. canNext allows moving on once
 * at least one term is chosen, and ManovaInfo reads the name, chosen terms and normalization flag
 * from this panel.
 */
package se.telsatia.statistical.manova;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class ManovaPanel extends WizardPageClass {

    /**
     * Orders single terms before interaction terms, then by first and second index.
     */
    private static class TermComparator implements Comparator<TermClass> {

        @Override
        public int compare(TermClass tc1, TermClass tc2) {
            // A second index of -1 marks a single term, and single terms sort ahead of
            // interactions. For example, interaction(0,2), single 1, interaction(0,1) and single 0
            // sort as single 0, single 1, interaction(0,1), interaction(0,2).
            if (tc1.getRealIndex2() == -1 && tc2.getRealIndex2() != -1) {
                return -1;
            }
            if (tc1.getRealIndex2() != -1 && tc2.getRealIndex2() == -1) {
                return 1;
            }
            // Two single terms, or any two terms with different first indices, are ordered by
            // first index. Only interactions that share a first index fall through to the second
            // index.
            if (tc1.getRealIndex2() == -1 && tc2.getRealIndex2() == -1 || tc1.getRealIndex1() != tc2.getRealIndex1()) {
                return Float.compare(tc1.getRealIndex1(), tc2.getRealIndex1());
            }
            return Float.compare(tc1.getRealIndex2(), tc2.getRealIndex2());
        }
    }
    /**
     * availableVector and termVector together hold the terms produced by setDataSet, each term in
     * exactly one of them, since the buttons only move items between the two. Both vectors are
     * passed directly to the JLists as list data.
     */
    private final Vector availableVector = new Vector();
    private final Vector termVector = new Vector();
    private final TermComparator termComparator = new TermComparator();
    private JButton addAllButton;
    private JButton addSelectedButton;
    private JList availableList;
    private JScrollPane availableScrollPane;
    private JPanel jPanel1;
    private JLabel nameLabel;
    private JTextField nameTextField;
    private JComboBox normalizationComboBox;
    private JLabel normalizationLabel;
    private JButton removeAllButton;
    private JButton removeSelectedButton;
    private JList termList;
    private JScrollPane termScrollPane;

    /**
     * Creates new form ManovaPanel
     */
    public ManovaPanel() {
        initComponents();
        // The item order matters: isNormalization treats index 1, "Standard", as enabled, and that
        // item is selected by default.
        normalizationComboBox.addItem("None");
        normalizationComboBox.addItem("Standard");
        normalizationComboBox.setSelectedIndex(1);
    }

    @Override
    public boolean canNext() {
        return !termVector.isEmpty();
    }

    /**
     * @return the manovaName
     */
    public String getManovaName() {
        return nameTextField.getText();
    }

    /**
     * @return the termVector
     */
    public Vector getTermVector() {
        // This is the panel's live vector, not a copy, so later moves on the panel also change
        // what the caller holds.
        return termVector;
    }

    public boolean isNormalization() {
        return normalizationComboBox.getSelectedIndex() == 1;
    }

    @Override
    public void pageShown() {
        super.pageShown();
        // Focus and selection are deferred to the event queue so they apply after the page is on
        // screen. Selecting the whole default name lets typing replace it.
        SwingUtilities.invokeLater(() -> {
            nameTextField.requestFocus();
            nameTextField.selectAll();
        });
    }

    /**
     * @param dataSet the data set whose name and terms are shown
     */
    public void setDataSet(DataSet dataSet) {
        nameTextField.setText(dataSet.toString());
        // Rebuilds the available list from scratch and drops chosen terms from an earlier data set.
        termVector.clear();
        // This call clears availableVector before refilling it, so terms from an earlier data set
        // do not remain in either list.
        addAvailableAndInteractionTerms(dataSet, availableVector);
        updateList();
    }

    private void addAllButtonActionPerformed(ActionEvent evt) {
        termVector.addAll(availableVector);
        availableVector.clear();
        updateList();
    }

    private void addSelectedButtonActionPerformed(ActionEvent evt) {
        int[] indices = availableList.getSelectedIndices();
        // JList returns the selected indices in ascending order, so they are removed from the
        // highest down. For a selection of [1, 3], removing 3 and then 1 takes the right items,
        // while removing 1 first would shift the old item 4 into position 3 and take it instead.
        for (int i = indices.length - 1; i >= 0; i--) {
            termVector.add(availableVector.remove(indices[i]));
        }
        updateList();
    }

    /**
     * The panel lays out three rows: the name label and field, the normalization label and combo
     * box, and a "Terms" panel spanning the full width. Inside that panel, the available list sits
     * in column 0, the four buttons stack in column 1 and the chosen list sits in column 2.
     */
    private void initComponents() {

        nameLabel = new JLabel();
        jPanel1 = new JPanel();
        availableScrollPane = new JScrollPane();
        availableList = new JList<>();
        termScrollPane = new JScrollPane();
        termList = new JList<>();
        addAllButton = new JButton();
        addSelectedButton = new JButton();
        removeSelectedButton = new JButton();
        removeAllButton = new JButton();
        normalizationLabel = new JLabel();
        normalizationComboBox = new JComboBox<>();
        nameTextField = new JTextField();

        setLayout(new GridBagLayout());

        nameLabel.setText("Name:");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        add(nameLabel, gridBagConstraints);

        jPanel1.setBorder(BorderFactory.createTitledBorder("Terms"));
        jPanel1.setLayout(new GridBagLayout());

        availableScrollPane.setViewportView(availableList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel1.add(availableScrollPane, gridBagConstraints);

        termScrollPane.setViewportView(termList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel1.add(termScrollPane, gridBagConstraints);

        addAllButton.setText(">>");
        addAllButton.addActionListener((ActionEvent evt) -> {
            addAllButtonActionPerformed(evt);
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        jPanel1.add(addAllButton, gridBagConstraints);

        addSelectedButton.setText(">");
        addSelectedButton.addActionListener((ActionEvent evt) -> {
            addSelectedButtonActionPerformed(evt);
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(12, 6, 0, 6);
        jPanel1.add(addSelectedButton, gridBagConstraints);

        removeSelectedButton.setText("<");
        removeSelectedButton.addActionListener((ActionEvent evt) -> {
            removeSelectedButtonActionPerformed(evt);
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(12, 6, 0, 6);
        jPanel1.add(removeSelectedButton, gridBagConstraints);

        removeAllButton.setText("<<");
        removeAllButton.addActionListener((ActionEvent evt) -> {
            removeAllButtonActionPerformed(evt);
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 6, 6, 6);
        jPanel1.add(removeAllButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jPanel1, gridBagConstraints);

        normalizationLabel.setText("Normalization:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 6, 0);
        add(normalizationLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        add(normalizationComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        add(nameTextField, gridBagConstraints);
    }

    private void removeAllButtonActionPerformed(ActionEvent evt) {
        availableVector.addAll(termVector);
        termVector.clear();
        updateList();
    }

    private void removeSelectedButtonActionPerformed(ActionEvent evt) {
        int[] indices = termList.getSelectedIndices();
        for (int i = indices.length - 1; i >= 0; i--) {
            // Same highest-first removal as in addSelectedButtonActionPerformed, applied to the
            // chosen list.
            availableVector.add(termVector.remove(indices[i]));
        }
        updateList();
    }

    private void updateList() {
        Collections.sort(availableVector, termComparator);
        availableList.setListData(availableVector);
        Collections.sort(termVector, termComparator);
        termList.setListData(termVector);
        // Each change to the lists refreshes the wizard buttons so the result of canNext is
        // checked again.
        wizard.updateButtons();
    }

    /**
     * Term indices follow the running list size: X columns come first, then categories continue
     * the numbering. With 3 X columns and 2 categories, the columns get 0 to 2 and the categories
     * 3 and 4.
     */
    public static List getAvailableNormalTerms(DataSet dataSet) {
        List availableVector = new ArrayList();
        AbstractDataMatrix xMatrix = dataSet.getMatrix(0);
        for (int k = 0; k < xMatrix.getK(); k++) {
            availableVector.add(new TermClass.TermXtr(xMatrix, k, availableVector.size()));
        }
        for (InnerColumnClass icc : dataSet.getCategories(dataSet.getObsDataInfo())) {
            availableVector.add(new TermClass.TermCategory(icc, availableVector.size()));
        }
        return availableVector;
    }

    /**
     * results starts as a copy of the normal terms, so results.get(i) for i below their count is
     * the i-th normal term. With 5 normal terms this adds 10 pair interactions, giving 15 entries
     * in all.
     */
    public static void addAvailableAndInteractionTerms(DataSet dataSet, List<TermClass> results) {
        List availableVector = getAvailableNormalTerms(dataSet);
        results.clear();
        results.addAll(availableVector);
        for (int i = 0; i < availableVector.size(); i++) {
            for (int j = i + 1; j < availableVector.size(); j++) {
                results.add(new TermClass.TermInteraction(results.get(i), results.get(j)));
            }
        }
    }
}
