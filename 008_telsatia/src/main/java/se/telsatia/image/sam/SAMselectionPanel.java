/*
 * Swing panel that gathers reference spectra and selects the observations whose spectral angle to
 * any reference is below a threshold given in degrees. References come either from the first
 * observation flagged in the plot's interaction array 1 or from a list of generated example
 * spectra. Either way they are stored in referencePointList and drawn in the preview plot.
 * doSelection records how new hits combine with the earlier selection and hands control to the
 * project GUI. prepareInteraction then tests every observation of the unwrapped data matrix
 * against each reference through SamAlgorithm.getSam, and setCreatePanel swaps the threshold
 * controls for contour 2D/3D choices.
 */
package se.telsatia.image.sam;

import java.awt.Color;
import java.util.Random;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.UIManager;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.selection.AbstractSelectionPage;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.spectral.DataWrapper;

public class SAMselectionPanel extends AbstractSelectionPage {

    /**
     * Immutable pair of a vector and a display name; toString returns the name, so a Swing list or
     * combo box that renders it by toString shows that name.
     */
    private static class MVvector {

        private final DenseVector vector;
        private final String name;

        public MVvector(DenseVector vector, String name) {
            this.vector = vector;
            this.name = name;
        }

        public DenseVector getVector() {
            return vector;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Shows the panel in its own frame with no plot window, passing null to the constructor, and
     * fills the list with example spectra again.
     */
    public static void main(String[] args) {
        javax.swing.JFrame frame = new javax.swing.JFrame();
        SAMselectionPanel panel = new SAMselectionPanel(null);
        panel.loadFromFile();
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true); 
    }

    /**
     * How prepareInteraction combines hits with the earlier selection, as set by doSelection: 0
     * replaces it, 1 adds hits to it (union), and 2 keeps only earlier picks that also hit
     * (intersection).
     */
    private int selectionType = 0;
    
    /**
     * Current reference spectra. Both radio-button handlers and the list listener rebuild it,
     * samPlot draws it, and prepareInteraction and getReference read it.
     */
    private final Vector<DataWrapper> referencePointList = new Vector<>();

    /**
     * initComponents must run first because every following line uses its widgets. Only the "From
     * selection" path stays visible, since the file radio button and the list's scroll pane are
     * hidden. The threshold spinner is limited to 1..90 degrees with a default of 10, and
     * doInteraction(null) loads the first reference from the current selection.
     */
    public SAMselectionPanel(AbstractPlotBaseWindow window) {
        super(window);
        initComponents();
        this.window = window;
        loadFromFile();
        fileRadioButton.setVisible(false);
        selectionRadioButton.setPreferredSize(new java.awt.Dimension(150, 20));
        referenceScrollPane.setVisible(false);
        threasholdSpinner.setModel(new javax.swing.SpinnerNumberModel(10, 1, 90, 1));
        doInteraction(null);
    }

    /**
     * Refreshes the references for whichever radio button is on, and always returns false.
     */
    @Override
    public boolean doInteraction(final InteractionInterface ii) {
        if (selectionRadioButton.isSelected()) {
            selectionRadioButtonItemStateChanged(null);
        } else {
            fileRadioButtonItemStateChanged(null);
        }
        return false;
    }

    /**
     * Only the first reference is returned, as a DenseVector; null when there are none.
     */
    public DenseVector getReference() {
        if (!referencePointList.isEmpty()) {
            return referencePointList.get(0).getDenseVector();
        } else {
            return null;
        }
    }
    
    public boolean isContour2D(){
        return contour2DCheckBox.isSelected();
    }
    
    public boolean isContour3D(){
        return contour3DCheckBox.isSelected();
    }

    /**
     * Fills the reference list with ten generated spectra of 256 points each. Each is a random
     * walk that starts at 0 and adds a step in [-0.5, 0.5), from nextFloat() - 0.5, at each point,
     * and each is labelled "Example spectra 1" to "Example spectra 10".
     */
    public void loadFromFile() {
        try {

            Vector spectra = new Vector();

            Random random = new Random();
            for (int i = 0; i < 10; i++) {
                float start = 0;
                float[] f = new float[256];
                for (int j = 0; j < f.length; j++) {
                    f[j] = start;
                    start += random.nextFloat() - 0.5;
                }
                spectra.addElement(new DataWrapper(f, "Example spectra " + (i + 1)));
            }

            referenceList.setListData(spectra);
        } catch (Exception ex) {
            ErrorHandler.logAndReportException(ex);
        }

    }

    /**
     * Does nothing without references. Otherwise the target array sam gets one entry per
     * observation: K columns for a model matrix and N rows otherwise, matching how getSam indexes
     * observations. Observation i is marked as soon as any reference lies within the angle.
     */
    @Override
    public void prepareInteraction() {
        if (!referencePointList.isEmpty()) {
            Project_GUI p = window.getProject_GUI();
            InteractionArray old = p.getInteractionArray(1, 0);
            if (old != null && selectionType != 0) {
                old = old.cloneArray();
            }
            AbstractDataMatrix m = getMatrix();
            m.beginCalculations();
            int size = m.isModel() ? m.getK() : m.getN();
            InteractionArray sam = p.getInteractionArray(m.getAncestor(), 1, size, 0);
            // With no earlier selection an intersection can only be empty, so mode 2 closes the
            // calculation bracket and returns; modes 0 and 1 instead read sam itself as the
            // earlier selection.
            if (old == null || old.size() == 0) {
                if (selectionType == 2) {
                    m.endCalculations();
                    return;
                }
                old = sam;
            }
            // Converts spinner degrees to radians. The default 10 gives 10 * PI / 180 ≈ 0.1745, so
            // an observation is hit when its angle to a reference is under about 0.1745 rad.
            double angle = ((Integer) threasholdSpinner.getValue()) * Math.PI / 180;
            for (int i = 0; i < size; i++) {
                for (DataWrapper wrapper : referencePointList) {
                    double s = SamAlgorithm.getSam(m, i, wrapper.getDenseVector());
                    // A NaN angle, which getSam yields for an all-zero spectrum, fails this test
                    // and never counts as a hit. The break stops at the first matching reference,
                    // so each observation is decided by at most one hit.
                    if (s < angle) {
                        if (selectionType == 2) {
                            sam.set(i, i < old.size() ? old.get(i) : false);
                        } else {
                            sam.set(i);
                        }
                        break;
                    } else if (selectionType == 1
                            && i < old.size() && old.get(i)) {
                        // Union mode keeps earlier picks even when this reference misses. The
                        // bounds check treats positions past the end of the earlier array as
                        // unselected.
                        sam.set(i);
                    }

                }
            }
            // Pairs the beginCalculations() call above; every exit after that call has to reach an
            // endCalculations().
            m.endCalculations();
        }
    }

    /**
     * Switches to the "card3" view with its contour checkboxes (2D checked by default) and hides
     * the threshold settings. It also sets a 540x380 preferred size and reloads the reference from
     * the current selection.
     */
    public void setCreatePanel() {
        setPreferredSize(new java.awt.Dimension(540, 380));
        java.awt.CardLayout c = (java.awt.CardLayout) cardPanel.getLayout();
        c.show(cardPanel, "card3");
        treasholdPanel.setVisible(false);
        contour2DCheckBox.setSelected(true);
        selectionRadioButtonItemStateChanged(null);
    }

    /**
     * prepareInteraction reads selectionType, so the mode is stored before the project GUI is
     * asked to run the interaction with this page.
     */
    @Override
    protected void doSelection(int function) {
        selectionType = function;
        super.window.getProject_GUI().doInteraction(this);
    }

    @Override
    protected void initPage(AbstractWindow window) {
        selectionRadioButtonItemStateChanged(null);
    }

    /**
     * Looks the code up on the window's project GUI with a second argument of 0; window must be
     * non-null here because it is dereferenced.
     */
    @Override
    public InteractionArray getInteractionArray(int code) {
        return this.window.getProject_GUI().getInteractionArray(code, 0);
    }

    /**
     * Makes the reference list editable with a white background and reloads the references from
     * its current selection.
     */
    private void fileRadioButtonItemStateChanged(java.awt.event.ItemEvent evt) {
        referenceList.setBackground(Color.white);
        referenceList.setEnabled(true);
        referenceListValueChanged(null);
    }

    /**
     * Resolves the matrix behind the window's data tree to the one SAM works on. A case alias
     * yields its original matrix, a FoldMatrix yields its referenced matrix, and any other matrix
     * is used as it is. Returns null when there is no window.
     */
    private AbstractDataMatrix getMatrix() {
        if (window == null) {
            return null;
        }
        AbstractDataMatrix m = (AbstractDataMatrix) this.window.getAbstractInit().getDataTreeInterface();
        Case alias = m.getCase();
        if (alias != null) {
            m = alias.getOriginalMatrix();
        } else if (m instanceof FoldMatrix) {
            m = ((FoldMatrix) m).getReferencedMatrix();
        }
        return m;
    }

    /**
     * Builds the layout. cardPanel spans two rows in column 0 and switches between "card2"
     * (reference selection, shown first because CardLayout starts with the first card added) and
     * "card3" (contour choices). Column 1 holds the threshold settings above the spectral preview,
     * which takes all spare space.
     */
    private void initComponents() {
        buttonGroup = new javax.swing.ButtonGroup();
        treasholdPanel = new javax.swing.JPanel();
        threasholdSpinner = new javax.swing.JSpinner();
        threasholdLabel = new javax.swing.JLabel();
        angleLabel = new javax.swing.JLabel();
        referencePanel = new javax.swing.JPanel();
        samPlot = new se.telsatia.map.plot.spectral.SpectralPlot();
        cardPanel = new javax.swing.JPanel();
        selectionPanel = new javax.swing.JPanel();
        fileRadioButton = new javax.swing.JRadioButton();
        selectionRadioButton = new javax.swing.JRadioButton();
        referenceScrollPane = new javax.swing.JScrollPane();
        referenceList = new javax.swing.JList<>();
        createPanel = new javax.swing.JPanel();
        contour3DCheckBox = new javax.swing.JCheckBox();
        contour2DCheckBox = new javax.swing.JCheckBox();

        setLayout(new java.awt.GridBagLayout());

        treasholdPanel.setLayout(new java.awt.GridBagLayout());

        treasholdPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Settings"));
        threasholdSpinner.setMinimumSize(new java.awt.Dimension(60, 20));
        threasholdSpinner.setPreferredSize(new java.awt.Dimension(60, 20));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 0);
        treasholdPanel.add(threasholdSpinner, gridBagConstraints);

        threasholdLabel.setText("Angle threshold:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 0);
        treasholdPanel.add(threasholdLabel, gridBagConstraints);

        angleLabel.setText("degrees");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
        treasholdPanel.add(angleLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(treasholdPanel, gridBagConstraints);

        referencePanel.setLayout(new java.awt.BorderLayout());

        referencePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Spectral preview"));
        referencePanel.add(samPlot, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(referencePanel, gridBagConstraints);

        cardPanel.setLayout(new java.awt.CardLayout());

        selectionPanel.setLayout(new java.awt.GridBagLayout());

        selectionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Select reference spectra"));
        buttonGroup.add(fileRadioButton);
        fileRadioButton.setText("From file");
        fileRadioButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        fileRadioButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        fileRadioButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fileRadioButtonItemStateChanged(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 0);
        selectionPanel.add(fileRadioButton, gridBagConstraints);

        buttonGroup.add(selectionRadioButton);
        // "From selection" starts switched on, so the list below starts disabled with a
        // panel-coloured background, matching selectionRadioButtonItemStateChanged.
        selectionRadioButton.setSelected(true);
        selectionRadioButton.setText("From selection");
        selectionRadioButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        selectionRadioButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        selectionRadioButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                selectionRadioButtonItemStateChanged(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 0);
        selectionPanel.add(selectionRadioButton, gridBagConstraints);

        referenceList.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        referenceList.setEnabled(false);
        referenceList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                referenceListValueChanged(evt);
            }
        });
        referenceScrollPane.setViewportView(referenceList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 18, 6, 0);
        selectionPanel.add(referenceScrollPane, gridBagConstraints);

        cardPanel.add(selectionPanel, "card2");

        createPanel.setLayout(new java.awt.GridBagLayout());

        createPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Create SAM as"));
        contour3DCheckBox.setText("Contour 3D");
        contour3DCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        contour3DCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(12, 6, 6, 6);
        createPanel.add(contour3DCheckBox, gridBagConstraints);

        contour2DCheckBox.setText("Contour 2D");
        contour2DCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        contour2DCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
        createPanel.add(contour2DCheckBox, gridBagConstraints);

        cardPanel.add(createPanel, "card3");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        add(cardPanel, gridBagConstraints);

    }

    /**
     * Rebuilds the references from the selected list rows in index order, casting each list
     * element to DataWrapper, and replots them. With no rows selected the plot gets an empty list.
     */
    private void referenceListValueChanged(javax.swing.event.ListSelectionEvent evt) {
        referencePointList.clear();
        for (int i : referenceList.getSelectedIndices()) {
            referencePointList.add((DataWrapper) ((AbstractListModel) referenceList.getModel()).getElementAt(i));
        }
        samPlot.setData(referencePointList);
    }

    /**
     * Disables the list and replaces the references with a single spectrum: the first observation
     * flagged in interaction array 1, named by getFoldName(i). It is read along its variables, N
     * values down column i for a model matrix and K values across row i otherwise. If flags sit at
     * 3 and 7, only observation 3 is used; with no flag, or with no matrix or array, the plot is
     * cleared.
     */
    private void selectionRadioButtonItemStateChanged(java.awt.event.ItemEvent evt) {
        referenceList.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        referenceList.setEnabled(false);
        referencePointList.clear();
        DataWrapper spectra = null;
        AbstractDataMatrix m = getMatrix();
        InteractionArray ia = getInteractionArray(1);
        if (m != null && ia != null) {
            for (int i = 0; i < ia.size(); i++) {
                if (ia.get(i)) {
                    int size = m.isModel() ? m.getN() : m.getK();
                    spectra = new DataWrapper(size, m.getFoldName(i));
                    for (int j = 0; j < size; j++) {
                        spectra.setYvalueAt(j, m.isModel() ? (float) m.getValue(j, i) : (float) m.getValue(i, j));
                    }
                    break;
                }
            }
            if (spectra != null) {
                referencePointList.add(spectra);
            }
            samPlot.setData(referencePointList);
            return;
        }
        samPlot.setData(referencePointList);
    }

    private javax.swing.JLabel angleLabel;
    private javax.swing.ButtonGroup buttonGroup;
    private javax.swing.JPanel cardPanel;
    private javax.swing.JCheckBox contour2DCheckBox;
    private javax.swing.JCheckBox contour3DCheckBox;
    private javax.swing.JPanel createPanel;
    private javax.swing.JRadioButton fileRadioButton;
    /**
     * Raw JList whose items are the DataWrapper spectra put there by loadFromFile;
     * referenceListValueChanged casts them back.
     */
    private javax.swing.JList referenceList;
    private javax.swing.JPanel referencePanel;
    private javax.swing.JScrollPane referenceScrollPane;
    private se.telsatia.map.plot.spectral.SpectralPlot samPlot;
    private javax.swing.JPanel selectionPanel;
    private javax.swing.JRadioButton selectionRadioButton;
    private javax.swing.JLabel threasholdLabel;
    private javax.swing.JSpinner threasholdSpinner;
    private javax.swing.JPanel treasholdPanel;
}
