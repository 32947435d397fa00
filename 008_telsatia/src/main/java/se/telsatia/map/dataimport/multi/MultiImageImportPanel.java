/*
 * Lets the user arrange imported data files as images in a grid of rows, columns and layers, held
 * by a MultiImagePanel, and turns that grid into one combined CellIdentifierModel for a
 * MergeWizard. The add, remove and reshape controls each change the grid first and then call
 * updateEnabled, which copies the grid's counts into the read-only text fields and the remove
 * buttons. Files picked in a chooser go through addFilesFromChooser, which sizes the grid, imports
 * one file per cell and refreshes the controls. When Next is pressed, the grid and the two
 * checkbox options become the model handed to the wizard.
 */
package se.telsatia.map.dataimport.multi;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.dataimport.ImportWizard;
import se.telsatia.map.dataimport.identifier.ImageIdentifierPanel;
import se.telsatia.map.dataimport.merge.MergeWizard;
import se.telsatia.map.dataimport.merge.OriginalDataSource;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Wizard page whose state lives in multiImagePanel1; the fields below are its surrounding controls
 * and options, all created in initComponents.
 */
@SuppressWarnings("serial")
public class MultiImageImportPanel extends WizardPageClass {
    private JButton addColumnFlatButton;
    private JButton addLayerFlatButton;
    private JButton addRowFlatButton;
    /**
     * Row, column and layer text fields are disabled and only display counts, which updateEnabled
     * writes.
     */
    private JTextField columnTextField;
    private JPanel columnsPanel;
    /**
     * Selected by default; its state goes straight into createMultiModel.
     */
    private JCheckBox createClassCheckBox;
    /**
     * Counts toward the model only while enabled, and update enables it only for a multi-layer
     * grid.
     */
    private JCheckBox dummyVariableCheckBox;
    private JTextField layerTextField;
    private JPanel layersPanel;
    /**
     * Holds the image grid and is the single source of the row, column and layer counts read by
     * updateEnabled and the reshape dialog.
     */
    private MultiImagePanel multiImagePanel1;
    private JPanel optionPanel;
    private JButton removeColumnFlatButton;
    private JButton removeLayerFlatButton;
    private JButton removeRowFlatButton;
    /**
     * Starts hidden and is passed to multiImagePanel1, which receives it through setReshapeButton.
     */
    private JFlatButton reshapeFlatButton;
    private JTextField rowTextField;
    private JPanel rowsPanel;

    /**
     * Shows the page in a bare frame with no wizard, for viewing the layout on its own.
     */
    public static void main(String[] args) throws Exception {
        Evince.initNoShow();
        JFrame frame = new JFrame();
        MultiImageImportPanel multiImageImportPanel = new MultiImageImportPanel(null);
        frame.getContentPane().add(multiImageImportPanel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Builds the page with no original data source.
     */
    public MultiImageImportPanel(AbstractWizard wizard) {
        this(wizard, null);
    }

    public MultiImageImportPanel(AbstractWizard wizard, OriginalDataSource originalDataSource) {
        // Must run first, because every field used below is created inside initComponents.
        initComponents();
        this.reshapeFlatButton.setToolTipText("Resize");
        this.reshapeFlatButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/reshape.gif")));
        this.reshapeFlatButton.setVisible(false);
        this.multiImagePanel1.setReshapeButton(this.reshapeFlatButton);
        this.addLayerFlatButton.setToolTipText("Add One Layer");
        this.addLayerFlatButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/compplus.gif")));
        this.removeLayerFlatButton.setToolTipText("Remove One Layer");
        this.removeLayerFlatButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/compminus.gif")));
        this.addColumnFlatButton.setToolTipText("Add One Column");
        this.addColumnFlatButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/compplus.gif")));
        this.removeColumnFlatButton.setToolTipText("Remove One Column");
        this.removeColumnFlatButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/compminus.gif")));
        this.addRowFlatButton.setToolTipText("Add One Row");
        this.addRowFlatButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/compplus.gif")));
        this.removeRowFlatButton.setToolTipText("Remove One Row");
        this.removeRowFlatButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/compminus.gif")));
        // The text fields start at "1", so the remove buttons start disabled; updateEnabled keeps
        // this in step later.
        this.removeLayerFlatButton.setEnabled(false);
        this.removeColumnFlatButton.setEnabled(false);
        this.removeRowFlatButton.setEnabled(false);
        // Runs last, so the grid panel receives a page whose controls are already configured.
        this.multiImagePanel1.setImportWizard(this, wizard, originalDataSource);
    }

    public void addFilesFromChooser(final AbstractWizard wizard, File[] fileArray) {
        // Lay the files out in a roughly square grid
        int rowCount = (int) Math.ceil(Math.sqrt(fileArray.length));
        // Running file index: cells are visited row by row, so cell (r, c) takes file r * colCount
        // + c, and only layer 0 is filled.
        int counter = 0;
        // For 5 files: rowCount = ceil(sqrt(5)) = 3, colCount = ceil(5 / 3) = 2, giving 6 cells
        // with the last one left empty. For 4 files: 2 x 2. With no files, rowCount is 0 and 0.0 /
        // 0.0 is NaN, which casts to 0, so the grid is reshaped to 0 x 0 and the loops do not run.
        int colCount = (int) Math.ceil(((double) fileArray.length) / ((double) rowCount));
        this.multiImagePanel1.reshape(rowCount, colCount, true);
        for (int rowCounter = 0; rowCounter < rowCount; rowCounter++) {
            for (int colCounter = 0; colCounter < colCount; colCounter++) {
                MultiImagePanel.ImageBorderPanel imageBorderPanel = this.multiImagePanel1.getValue(rowCounter, colCounter, 0);
                final ImageIdentifierPanel imagePanel = imageBorderPanel.getImagePanel();
                // Cells beyond the last file are cleared so that no image from an earlier layout
                // stays behind.
                if (counter < fileArray.length) {
                    // Imports a single file through the cell's own import wizard. A null result
                    // leaves the cell's table model as it was, but its filename label is still
                    // refreshed below.
                    ImportWizard importWizard = ImportHelper.importMultiDataFile(imagePanel.getImportWizard(), wizard.getProjectGUI(), Collections.singletonList(fileArray[counter]), false);
                    if (importWizard != null) {
                        imagePanel.setTableModel(importWizard);
                        // setCreated is queued on the event thread, so it runs after this method
                        // and the refreshes that follow it have finished.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                imagePanel.setCreated();
                            }
                        });
                    }
                } else {
                    imagePanel.clearImage();
                }
                imageBorderPanel.updateFilename();
                counter++;
            }
        }
        // Lets the wizard re-check canNext now that the cells have changed.
        if (wizard != null) {
            wizard.updateButtons();
        }
        updateEnabled();
        // Enables the Y-variable option to match the grid's layer state after the reshape.
        update(this.multiImagePanel1.isMultiLayer());
    }

    @Override
    public boolean canNext() {
        // Whether Next is allowed depends entirely on the grid panel.
        return this.multiImagePanel1.canNext();
    }

    public CellIdentifierModel createMultiModel() throws Exception {
        // A Y-variable checkbox that is selected but disabled (single layer) is passed as false.
        return this.multiImagePanel1.createMultiModel(this.createClassCheckBox.isSelected(), this.dummyVariableCheckBox.isEnabled() && this.dummyVariableCheckBox.isSelected());
    }

    @Override
    public boolean nextPressed(AbstractWizard.WizardControlCallback wizardControlCallback) {
        try {
            CellIdentifierModel result = createMultiModel();
            MultiImportInfo info = new MultiImportInfo(result);
            ((MergeWizard) wizard).setMultiImportPanel(info, result);
            return true;
        } catch (Exception e) {
            ErrorHandler.logAndReportException(e);
            return false;
        }
    }

    /**
     * Within this class it is called from addFilesFromChooser; the add and remove layer buttons do
     * not call it.
     */
    public void update(boolean multiLayer) {
        this.dummyVariableCheckBox.setEnabled(multiLayer);
    }

    @Override
    protected void cleanUpChild() {
        // Called when the wizard cleans up its pages; the grid panel releases its own resources.
        this.multiImagePanel1.cleanUp();
    }

    /**
     * Each add or remove handler changes the grid and then calls updateEnabled, so the counts and
     * remove buttons never fall out of step with the grid.
     */
    private void addColumnFlatButtonActionPerformed(ActionEvent evt) {
        this.multiImagePanel1.addColumn();
        updateEnabled();
    }

    private void addLayerFlatButtonActionPerformed(ActionEvent evt) {
        this.multiImagePanel1.addLayer();
        updateEnabled();
    }

    private void addRowFlatButtonActionPerformed(ActionEvent evt) {
        this.multiImagePanel1.addRow();
        updateEnabled();
    }

    /**
     * Pre-fills the dialog with the current size, e.g. "2x3". Input "4 x 5" returns {4, 5}, since
     * each part is trimmed. Cancel returns null with no warning. Input "4" (only one part) or
     * "4X5" (capital X, which is not split) throws inside the try, shows the warning and returns
     * null.
     */
    private int[] getDimensionFromDialog(int currentRows, int currentColumns) {
        String reply = JOptionPane.showInputDialog(this.wizard, "Enter dimensions (rows x columns)", currentRows + "x" + currentColumns);
        if (reply != null) {
            try {
                String[] splitString = reply.split("x");
                int rows = Integer.parseInt(splitString[0].trim());
                int cols = Integer.parseInt(splitString[1].trim());
                return new int[]{rows, cols};
            } catch (Exception e) {
                // The user only sees an OK button.
                JOptionPane.showConfirmDialog(this, "Invalid dimension, must be in format (rows x columns)", "Invalid format", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
            }
        }
        return null;
    }

    /**
     * Lays out the page on a GridBagLayout. The reshape button sits at (0,0), the column controls
     * at (1,0) and the layer controls at (2,0), all above the grid. The row controls sit at (0,1),
     * left of the grid, which fills (1,1) across the remaining columns. The options sit below at
     * (1,2).
     */
    private void initComponents() {
        this.rowsPanel = new JPanel();
        this.addRowFlatButton = new JButton();
        this.removeRowFlatButton = new JButton();
        this.rowTextField = new JTextField();
        this.columnsPanel = new JPanel();
        this.addColumnFlatButton = new JButton();
        this.removeColumnFlatButton = new JButton();
        this.columnTextField = new JTextField();
        this.optionPanel = new JPanel();
        this.createClassCheckBox = new JCheckBox();
        this.dummyVariableCheckBox = new JCheckBox();
        this.layersPanel = new JPanel();
        this.addLayerFlatButton = new JButton();
        this.removeLayerFlatButton = new JButton();
        this.layerTextField = new JTextField();
        this.multiImagePanel1 = new MultiImagePanel();
        this.reshapeFlatButton = new JFlatButton();
        setLayout(new GridBagLayout());
        this.rowsPanel.setLayout(new GridBagLayout());
        // Each add and remove button is fixed at 20 x 20 pixels so the control strips stay
        // compact.
        this.addRowFlatButton.setMaximumSize(new Dimension(20, 20));
        this.addRowFlatButton.setMinimumSize(new Dimension(20, 20));
        this.addRowFlatButton.setPreferredSize(new Dimension(20, 20));
        this.addRowFlatButton.addActionListener(evt -> addRowFlatButtonActionPerformed(evt));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // With weighty 1.0 this cell takes the spare height, pinning the add button to the top of its own area, below the text field.
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weighty = 1.0;
        this.rowsPanel.add(this.addRowFlatButton, gridBagConstraints);
        this.removeRowFlatButton.setMaximumSize(new Dimension(20, 20));
        this.removeRowFlatButton.setMinimumSize(new Dimension(20, 20));
        this.removeRowFlatButton.setPreferredSize(new Dimension(20, 20));
        this.removeRowFlatButton.addActionListener(evt -> removeRowFlatButtonActionPerformed(evt));

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = GridBagConstraints.NORTH;
        // The top inset pushes the row strip down: remove button, then the count field, then the
        // add button.
        gridBagConstraints2.insets = new Insets(24, 0, 0, 0);
        this.rowsPanel.add(this.removeRowFlatButton, gridBagConstraints2);
        this.rowTextField.setHorizontalAlignment(JTextField.CENTER);
        this.rowTextField.setText("1");
        this.rowTextField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // Disabled so the count cannot be typed in; it changes only through the buttons and
        // updateEnabled.
        this.rowTextField.setEnabled(false);
        this.rowTextField.setMaximumSize(new Dimension(20, 20));
        this.rowTextField.setMinimumSize(new Dimension(20, 20));
        this.rowTextField.setPreferredSize(new Dimension(22, 22));

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.insets = new Insets(2, 2, 2, 2);
        this.rowsPanel.add(this.rowTextField, gridBagConstraints3);
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 1;
        // The row controls span the grid's full height.
        gridBagConstraints4.fill = GridBagConstraints.VERTICAL;
        // The rows strip sits in column 0, level with the grid.
        add(this.rowsPanel, gridBagConstraints4);
        this.columnsPanel.setLayout(new GridBagLayout());
        this.addColumnFlatButton.setMaximumSize(new Dimension(20, 20));
        this.addColumnFlatButton.setMinimumSize(new Dimension(20, 20));
        this.addColumnFlatButton.setPreferredSize(new Dimension(20, 20));
        this.addColumnFlatButton.addActionListener(evt -> addColumnFlatButtonActionPerformed(evt));

        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 2;
        gridBagConstraints5.gridy = 0;
        gridBagConstraints5.anchor = GridBagConstraints.WEST;
        this.columnsPanel.add(this.addColumnFlatButton, gridBagConstraints5);
        this.removeColumnFlatButton.setMaximumSize(new Dimension(20, 20));
        this.removeColumnFlatButton.setMinimumSize(new Dimension(20, 20));
        this.removeColumnFlatButton.setPreferredSize(new Dimension(20, 20));
        this.removeColumnFlatButton.addActionListener(evt -> removeColumnFlatButtonActionPerformed(evt));

        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 0;
        gridBagConstraints6.anchor = GridBagConstraints.WEST;
        // Column 0 takes all extra width, so the remove button stays at the left with a 24-pixel
        // inset, while the count field and add button sit at the right end of the strip.
        gridBagConstraints6.weightx = 1.0;
        gridBagConstraints6.insets = new Insets(0, 24, 0, 0);
        this.columnsPanel.add(this.removeColumnFlatButton, gridBagConstraints6);
        this.columnTextField.setHorizontalAlignment(JTextField.CENTER);
        this.columnTextField.setText("1");
        this.columnTextField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.columnTextField.setEnabled(false);
        this.columnTextField.setMaximumSize(new Dimension(20, 20));
        this.columnTextField.setMinimumSize(new Dimension(20, 20));
        this.columnTextField.setPreferredSize(new Dimension(22, 22));

        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.insets = new Insets(2, 2, 2, 2);
        this.columnsPanel.add(this.columnTextField, gridBagConstraints7);
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 1;
        gridBagConstraints8.gridy = 0;
        gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
        // The columns strip sits above the grid and stretches across its width.
        add(this.columnsPanel, gridBagConstraints8);
        this.optionPanel.setLayout(new GridBagLayout());
        // Default is one category with a class for each imported file.
        this.createClassCheckBox.setSelected(true);
        this.createClassCheckBox.setText("Create a Category with class for each file");

        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints9.weightx = 1.0;
        gridBagConstraints9.insets = new Insets(2, 2, 2, 2);
        this.optionPanel.add(this.createClassCheckBox, gridBagConstraints9);
        // No default selection here; its enabled state is controlled by update.
        this.dummyVariableCheckBox.setText("Create analogous PLS Y-variable for each file");

        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints10.weightx = 1.0;
        gridBagConstraints10.insets = new Insets(2, 2, 2, 2);
        this.optionPanel.add(this.dummyVariableCheckBox, gridBagConstraints10);
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 1;
        gridBagConstraints11.gridy = 2;
        // The options row runs to the last column.
        gridBagConstraints11.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints11.fill = GridBagConstraints.BOTH;
        add(this.optionPanel, gridBagConstraints11);
        this.layersPanel.setLayout(new GridBagLayout());
        this.addLayerFlatButton.setMaximumSize(new Dimension(20, 20));
        this.addLayerFlatButton.setMinimumSize(new Dimension(20, 20));
        this.addLayerFlatButton.setPreferredSize(new Dimension(20, 20));
        this.addLayerFlatButton.addActionListener(evt -> addLayerFlatButtonActionPerformed(evt));

        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        // With weightx 1.0 the layer controls sit at the right edge.
        gridBagConstraints12.anchor = GridBagConstraints.EAST;
        gridBagConstraints12.weightx = 1.0;
        // The add button takes column 0 because no gridx is set, followed by the count field and
        // then the remove button with a 24-pixel right inset.
        this.layersPanel.add(this.addLayerFlatButton, gridBagConstraints12);
        this.removeLayerFlatButton.setMaximumSize(new Dimension(20, 20));
        this.removeLayerFlatButton.setMinimumSize(new Dimension(20, 20));
        this.removeLayerFlatButton.setPreferredSize(new Dimension(20, 20));
        this.removeLayerFlatButton.addActionListener(evt -> removeLayerFlatButtonActionPerformed(evt));

        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 2;
        gridBagConstraints13.gridy = 0;
        gridBagConstraints13.anchor = GridBagConstraints.EAST;
        gridBagConstraints13.insets = new Insets(0, 0, 0, 24);
        this.layersPanel.add(this.removeLayerFlatButton, gridBagConstraints13);
        this.layerTextField.setHorizontalAlignment(JTextField.CENTER);
        this.layerTextField.setText("1");
        this.layerTextField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.layerTextField.setEnabled(false);
        this.layerTextField.setMaximumSize(new Dimension(20, 20));
        this.layerTextField.setMinimumSize(new Dimension(20, 20));
        this.layerTextField.setPreferredSize(new Dimension(22, 22));

        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 1;
        gridBagConstraints14.gridy = 0;
        gridBagConstraints14.insets = new Insets(2, 2, 2, 2);
        this.layersPanel.add(this.layerTextField, gridBagConstraints14);
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 2;
        gridBagConstraints15.gridy = 0;
        gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
        // The layers strip sits in column 2, to the right of the columns strip.
        add(this.layersPanel, gridBagConstraints15);
        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 1;
        gridBagConstraints16.gridy = 1;
        // The grid spans from column 1 to the last column and, with both weights at 1.0, takes all
        // spare space when the page is resized.
        gridBagConstraints16.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints16.fill = GridBagConstraints.BOTH;
        gridBagConstraints16.weightx = 1.0d;
        gridBagConstraints16.weighty = 1.0d;
        add(this.multiImagePanel1, gridBagConstraints16);
        this.reshapeFlatButton.setText("jFlatButton3");
        this.reshapeFlatButton.addActionListener(evt -> reshapeFlatButtonActionPerformed(evt));

        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        // Top-left corner cell, above the row strip and left of the column strip; the constructor
        // keeps the button hidden.
        gridBagConstraints17.gridx = 0;
        gridBagConstraints17.gridy = 0;
        gridBagConstraints17.anchor = GridBagConstraints.NORTHWEST;
        add(this.reshapeFlatButton, gridBagConstraints17);
    }

    private void removeColumnFlatButtonActionPerformed(ActionEvent evt) {
        this.multiImagePanel1.removeColumn();
        updateEnabled();
    }

    private void removeLayerFlatButtonActionPerformed(ActionEvent evt) {
        this.multiImagePanel1.removeLayer();
        updateEnabled();
    }

    private void removeRowFlatButtonActionPerformed(ActionEvent evt) {
        this.multiImagePanel1.removeRow();
        updateEnabled();
    }

    private void reshapeFlatButtonActionPerformed(ActionEvent evt) {
        // Offers the grid's current rows and columns as the default text; layers are not part of
        // this dialog.
        int[] dimensions = getDimensionFromDialog(this.multiImagePanel1.getRows(), this.multiImagePanel1.getColumns());
        // A null from the dialog (cancelled or invalid input) leaves the grid unchanged.
        if (dimensions != null) {
            // Unlike addFilesFromChooser, which passes true, this reshape passes false as its
            // third argument.
            this.multiImagePanel1.reshape(dimensions[0], dimensions[1], false);
            updateEnabled();
        }
    }

    private void updateEnabled() {
        // Each remove button is enabled only while its count is above 1, so these buttons can
        // never shrink a dimension below one. For example, with 2 rows removing one leaves 1 and
        // disables remove row.
        this.removeLayerFlatButton.setEnabled(this.multiImagePanel1.getLayers() > 1);
        this.layerTextField.setText(String.valueOf(this.multiImagePanel1.getLayers()));
        this.removeRowFlatButton.setEnabled(this.multiImagePanel1.getRows() > 1);
        this.rowTextField.setText(String.valueOf(this.multiImagePanel1.getRows()));
        this.removeColumnFlatButton.setEnabled(this.multiImagePanel1.getColumns() > 1);
        this.columnTextField.setText(String.valueOf(this.multiImagePanel1.getColumns()));
    }
}
