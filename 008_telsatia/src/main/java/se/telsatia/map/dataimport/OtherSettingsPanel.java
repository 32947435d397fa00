/*
 * Collects the last settings of a data import wizard: a dataset name, an import or prediction
 * template from a combo box, optional outputs (a dataset table, a PCA or PLS model with plots),
 * median replacement of missing values, and whether data is kept on disk. The constructor builds
 * the Swing form and restores saved checkbox defaults from IniManager. setTableModel must then be
 * called with the CellIdentifierModel to fill the template list and build the model radio buttons.
 * pageShown recomputes which options may be enabled from that model's calibrated and multi-layer
 * flags. finishedPressed and initTableModel copy the widget state back into a CellIdentifierModel,
 * and initTableModel also saves the chosen defaults.
 */
package se.telsatia.map.dataimport;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.color.ColorSpace;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.AbstractImportScriptInfo;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class OtherSettingsPanel extends WizardPageClass {
    /**
     * Set by setTableModel and reset to null in cleanUpChild; it is null before the first
     * setTableModel call, so the handlers and finishedPressed check it before use.
     */
    private CellIdentifierModel ciModel;

    /**
     * Radio button for one model type that remembers whether that model needs Y data;
     * modelCheckBoxItemStateChanged casts every member of modelButtonGroup to this type to read
     * needsY.
     */
    private static class ModelRadioButton extends JRadioButton{
        private final boolean needsY;

        public ModelRadioButton(String caption, boolean needsY) {
            super(caption);
            this.needsY = needsY;
        }
    }

    /**
     * Model infos of type pca or pls, sorted by type; the index of each entry matches the order in
     * which its button was added to modelButtonGroup, which getSelectedModelInfo relies on.
     */
    private final Vector<AbstractModelInfo> modelVector = new Vector<>();
    /**
     * When non-null the page is in prediction mode: templates come from the prediction list, no
     * model buttons are built, and the dataset table option is disabled and cleared.
     */
    private final AbstractModel calibrationModel;
    /**
     * Index returned by ScriptManager.addScriptInfoComboBox; initTableModel appends it to the key
     * under which the chosen template name is saved.
     */
    private int maxdefaultindex = 0;
    /**
     * Whether the caller allows keeping data on disk at all; pageShown narrows this further using
     * the model's flags.
     */
    private final boolean supportDataSource;

    /**
     * Optional extra template that setTableModel appends to the import list and preselects;
     * initTableModel never saves it as the default.
     */
    private final ScriptFile importTemplate;
    /** Creates new form OtherSettingsPanel */
    public OtherSettingsPanel (Project_GUI gui, AbstractWizard wizard, AbstractModel calibrationModel, String defaultName, boolean supportDataSource, ScriptFile importTemplate) {
        super(new GridBagLayout(), wizard);

        this.calibrationModel = calibrationModel;
        this.supportDataSource = supportDataSource;
        this.importTemplate = importTemplate;
        // Must run before any widget is touched, because the widget fields are only assigned
        // inside initComponents.
        initComponents();
        // Restores saved preferences; both boxes default to ticked when nothing has been stored
        // yet.
        createDatasetTable.setSelected(IniManager.getImportSettings("DATASETTABLE", true));
        modelCheckBox.setSelected(IniManager.getImportSettings("CREATEMODEL", true));
        datasourceCheckBox.setEnabled(supportDataSource);
        // The matrix option starts disabled; only the datasource listener enables it, and only
        // while the datasource box is both ticked and enabled.
        datasourceMatrixCheckBox.setEnabled(false);

        // Without a GUI there is no root node to consult, so defaultName is used unchanged;
        // otherwise it is passed through the root node's getUniqueName.
        if (gui != null) {
            AbstractDataNode rootNode = gui.getRootNode();
            nameTextField.setText(rootNode.getUniqueName(defaultName));
        } else {
            nameTextField.setText(defaultName);
        }
        // Placeholder text until a template selection makes the combo listener show that
        // template's description.
        scriptTextArea.setText("No template available");

    }

    @Override
    public boolean finishedPressed(AbstractWizard.WizardControlCallback wcc) {
        // When setTableModel was never called there is no model to fill, so only the page
        // navigation below runs.
        if (ciModel != null) {
            ciModel.dataSetName = nameTextField.getText();
            ciModel.createQuickTable = createQuickTable.isSelected();
            ciModel.createDatasetTable = createDatasetTable.isSelected();
            // modelComponent is only assigned when the model box is ticked; getSelectedModelInfo
            // returns null if no radio button is selected.
            if (modelCheckBox.isSelected()) {
                ciModel.modelComponent = getSelectedModelInfo();
            }

            // Requiring isEnabled as well means a box left ticked but later disabled by pageShown
            // does not request disk storage; the matrix option only counts together with the
            // datasource option.
            boolean doDataSource = datasourceCheckBox.isSelected() && datasourceCheckBox.isEnabled();
            ciModel.setDataSource(doDataSource);
            ciModel.setDataSourceMatrix(doDataSource && datasourceMatrixCheckBox.isSelected());

            ciModel.setReplaceMissingWithMedian(replaceWithMedianBox.isSelected());
        }
        // Ends by delegating to the parent's nextPressed with the same callback.
        return super.nextPressed(wcc);
    }

    /**
     * Copies the same settings as finishedPressed into the given model, except modelComponent, and
     * additionally sets the chosen template and saves the user's choices for next time.
     */
    public void initTableModel(CellIdentifierModel ciModel) {
        ciModel.dataSetName = nameTextField.getText();
        ciModel.createQuickTable = createQuickTable.isSelected();
        ciModel.createDatasetTable = createDatasetTable.isSelected();
        boolean doDataSource = datasourceCheckBox.isSelected() && datasourceCheckBox.isEnabled();
        ciModel.setDataSource(doDataSource);
        ciModel.setDataSourceMatrix(doDataSource && datasourceMatrixCheckBox.isSelected());

        ciModel.setReplaceMissingWithMedian(replaceWithMedianBox.isSelected());

        // If the selection is not an AbstractScriptInfo (for example null on an empty combo), no
        // script info is set and nothing is saved for the template.
        Object o = scriptComboBox.getSelectedItem();
        if (o instanceof AbstractScriptInfo) {
            ciModel.setScriptInfo((AbstractScriptInfo)o);
            // The default template is saved only in import mode and only when the choice is not
            // importTemplate; for single-layer data with maxdefaultindex 3 the key is
            // SCRIPT_IMPORT_NORMAL_DEFAULT_3.
            if (calibrationModel == null && o != importTemplate) {
                IniManager.setScriptSettings("SCRIPT_IMPORT_"+getSubType(ciModel).toUpperCase()+"_DEFAULT_" + this.maxdefaultindex, o.toString());
            }
        }
        // Only enabled options are saved, so options disabled in prediction mode do not overwrite
        // the saved import preferences.
        if (createQuickTable.isEnabled()) IniManager.setImportSettings("QUICKTABLE", ciModel.createQuickTable);
        if (createDatasetTable.isEnabled()) IniManager.setImportSettings("DATASETTABLE", ciModel.createDatasetTable);
        if (modelCheckBox.isEnabled()) IniManager.setImportSettings("CREATEMODEL", modelCheckBox.isSelected());
    }

    @Override
    public void pageShown() {
        // Casts the wizard to ImportWizard, so this page works only inside that wizard.
        boolean calibrated = ((ImportWizard)wizard).getCellIdentifierModel().isCalibrated();
        boolean multiLayer = ((ImportWizard)wizard).getCellIdentifierModel().isMultiLayer();
        // Keeping data on disk is not offered for calibrated or multi-layer data; a development
        // license overrides this below and enables it whenever supportDataSource is set.
        datasourceCheckBox.setEnabled(supportDataSource && !calibrated && !multiLayer);
        if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
            datasourceCheckBox.setEnabled(supportDataSource);
        }
        // Calls the first registered item listener, the one initComponents adds, with a null
        // event; modelCheckBoxItemStateChanged accepts null and re-enables the radio buttons for
        // the current ciModel.
        modelCheckBox.getItemListeners()[0].itemStateChanged(null);
        // setEnabled changes no selection and so fires no item event; the icon is refreshed here
        // so it follows the new enabled state.
        updateDatasourceImage();
    }


    public void setTableModel(CellIdentifierModel ciModel) {
        this.ciModel = ciModel;
        if (calibrationModel == null) {
            // Import mode: fills the combo with import templates for the model's subtype and keeps
            // the index used for the saved default key.
            maxdefaultindex = ScriptManager.addScriptInfoComboBox(scriptComboBox, "import", getSubType(ciModel), ciModel);
            if (importTemplate != null) {
                // Appended last and then selected, which fires the combo listener and shows this
                // template's description.
                scriptComboBox.addItem(importTemplate);
                scriptComboBox.setSelectedItem(importTemplate);
            }

            // Cleared first so that repeated calls do not add the same model infos again.
            modelVector.clear();
            List<?> modelInfos = ExtClassLoader.getAbstractInfoFromType(AbstractInfo.MODEL_INFO.byteValue());
            for (Object modelInfo1 : modelInfos) {
                AbstractModelInfo modelInfo = (AbstractModelInfo) modelInfo1;
                String type = modelInfo.getType();
                if (type.equals("pca") || type.equals("pls")) {
                    modelVector.addElement(modelInfo);
                }
            }
            // Sorting by the type string puts pca before pls, and the buttons below follow this
            // order.
            Collections.sort(modelVector, (o1, o2) -> (o1).getType().compareTo(o2.getType()));
            createPanel.removeAll();
            // A new group replaces the old one so buttons from an earlier call are not kept in it;
            // createPanel was emptied just before.
            modelButtonGroup = new ButtonGroup();
            boolean first = true;
            int size = modelVector.size();
            for (int i = 0; i < size; i++) {
                AbstractModelInfo ami = modelVector.elementAt(i);
                ModelRadioButton fb = new ModelRadioButton(ami.getType().toUpperCase(), ami.needsDataY());
                // Preselects the first usable model: one that needs Y data is skipped when ciModel
                // has none, so if PCA needs no Y it gets selected; if no model qualifies, no
                // button is selected.
                if (first && (!fb.needsY || ciModel.hasDataY())) {
                    fb.setSelected(true);
                    first = false;
                }
                // Buttons start disabled; modelCheckBoxItemStateChanged enables those the current
                // data supports while the model box is ticked.
                fb.setEnabled(false);
                modelButtonGroup.add(fb);
                // RELATIVE gridy puts each button on its own row, indented 18 pixels on the left.
                createPanel.add(fb, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,18,0,6), 0, 0));
            } } else {
                // prediction template
                createPanel.removeAll();
                // Prediction mode: the calibration model is attached to ciModel only for the
                // addScriptInfoComboBox call and cleared again right after, so ciModel does not
                // keep it.
                ciModel.setCalibrationModel(calibrationModel);
                maxdefaultindex = ScriptManager.addScriptInfoComboBox(scriptComboBox, "prediction", ciModel);
                ciModel.setCalibrationModel(null);
            }
        // The model option needs import mode and at least one model; the dataset table is
        // import-only and is forced off in prediction mode.
        modelCheckBox.setEnabled(calibrationModel == null && !modelVector.isEmpty());
        createDatasetTable.setEnabled(calibrationModel == null);
        if (calibrationModel != null) createDatasetTable.setSelected(false);
    }

    @Override
    public void setWizard(AbstractWizard wizard) {
        super.setWizard(wizard);
        // Hands the name field to the new wizard through addNextListener.
        wizard.addNextListener(nameTextField);
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        // The model is cleaned up unless it is an AbstractDataSource; the reference is dropped in
        // both cases.
        if (ciModel != null && !(ciModel instanceof AbstractDataSource)) ciModel.cleanUp();
        ciModel = null;
    }

    private void datasourceCheckBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_datasourceCheckBoxItemStateChanged
        // Both selection and deselection refresh the icon and decide whether the matrix option may
        // be used.
        if (evt.getStateChange() == ItemEvent.SELECTED || evt.getStateChange() == ItemEvent.DESELECTED) {
            updateDatasourceImage();
            datasourceMatrixCheckBox.setEnabled(datasourceCheckBox.isSelected() && datasourceCheckBox.isEnabled());
        }
    }

    /**
     * Walks the group in insertion order while counting; the index of the first selected button
     * picks the matching entry in modelVector. Returns null when no button is selected.
     */
    private AbstractModelInfo getSelectedModelInfo() {
        Enumeration<?> enumeration = modelButtonGroup.getElements();
        int i = 0;
        while (enumeration.hasMoreElements()) {
            JRadioButton fb = (JRadioButton)enumeration.nextElement();
            if (fb.isSelected()) {
                return modelVector.elementAt(i);
            }
            i++;
        }
        return null;
    }

    /**
     * Multi-layer data gives "image", all other data "normal"; the value selects the template list
     * and, in upper case, forms part of the saved default key.
     */
    private String getSubType(CellIdentifierModel ciModel) {
        if (ciModel.isMultiLayer()) {
            return "image";
        } else {
            return "normal";
        }
    }

    /**
     * Builds the form: a project settings panel with the name row and, below it, the template
     * chooser in the center with the option checkboxes to its east, then the keep-on-disk panel
     * beneath everything. Every widget field is assigned here.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        GridBagConstraints gridBagConstraints;

        modelButtonGroup = new ButtonGroup();
        settingsPanel = new JPanel();
        nameTextField = new JTextField();
        nameLabel = new JLabel();
        initiationPanels = new JPanel();
        scriptPanel = new JPanel();
        scriptComboBox = new JComboBoxCell();
        scriptScrollPane = new JScrollPane();
        scriptTextArea = new JTextArea();
        autoCreatePanel = new JPanel();
        createQuickTable = new JCheckBox();
        createDatasetTable = new JCheckBox();
        modelCheckBox = new JCheckBox();
        createPanel = new JPanel();
        replaceWithMedianBox = new JCheckBox();
        dataSourcePanel = new JPanel();
        dataSourceTextArea = new JTextArea();
        dataSourceLabel = new JLabel();
        datasourceCheckBox = new JCheckBox();
        datasourceMatrixCheckBox = new JCheckBox();

        setLayout(new GridBagLayout());

        settingsPanel.setLayout(new GridBagLayout());

        settingsPanel.setBorder(BorderFactory.createTitledBorder("Project settings"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        settingsPanel.add(nameTextField, gridBagConstraints);

        nameLabel.setText("Name:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        settingsPanel.add(nameLabel, gridBagConstraints);

        initiationPanels.setLayout(new BorderLayout());

        scriptPanel.setLayout(new GridBagLayout());

        scriptPanel.setBorder(BorderFactory.createTitledBorder("Choose template"));
        // Choosing a template updates its description text and the median replacement box.
        scriptComboBox.addItemListener(evt -> scriptComboBoxItemStateChanged(evt));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        scriptPanel.add(scriptComboBox, gridBagConstraints);

        scriptScrollPane.setBorder(null);
        scriptScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Both text areas use the panel background so they read as plain descriptive text.
        scriptTextArea.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        scriptTextArea.setColumns(20);
        scriptTextArea.setFont(new Font("Dialog", 0, 11)); // NOI18N
        scriptTextArea.setLineWrap(true);
        scriptTextArea.setRows(5);
        scriptTextArea.setWrapStyleWord(true);
        scriptScrollPane.setViewportView(scriptTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        scriptPanel.add(scriptScrollPane, gridBagConstraints);

        initiationPanels.add(scriptPanel, BorderLayout.CENTER);

        autoCreatePanel.setLayout(new GridBagLayout());

        autoCreatePanel.setBorder(BorderFactory.createTitledBorder("Additional template options"));
        createQuickTable.setText("Table of imported data");
        createQuickTable.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        createQuickTable.setMargin(new Insets(0, 0, 0, 0));
        // Hidden, but its state is still copied into the model and saved by initTableModel.
        createQuickTable.setVisible(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 6);
        autoCreatePanel.add(createQuickTable, gridBagConstraints);

        createDatasetTable.setText("DataSet table");
        createDatasetTable.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        createDatasetTable.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 6);
        autoCreatePanel.add(createDatasetTable, gridBagConstraints);

        modelCheckBox.setText("Model with plots");
        modelCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        modelCheckBox.setMargin(new Insets(0, 0, 0, 0));
        // Ticking or clearing this box enables or disables the model radio buttons.
        modelCheckBox.addItemListener(evt -> modelCheckBoxItemStateChanged(evt));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 6);
        autoCreatePanel.add(modelCheckBox, gridBagConstraints);

        createPanel.setLayout(new GridBagLayout());

        // Empty here; setTableModel fills it with one radio button per model type.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 12, 6, 0);
        autoCreatePanel.add(createPanel, gridBagConstraints);

        replaceWithMedianBox.setText("Replace missing values with median of neighbouring values");
        replaceWithMedianBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        replaceWithMedianBox.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        autoCreatePanel.add(replaceWithMedianBox, gridBagConstraints);

        initiationPanels.add(autoCreatePanel, BorderLayout.EAST);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(18, 0, 0, 0);
        settingsPanel.add(initiationPanels, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(settingsPanel, gridBagConstraints);

        dataSourcePanel.setLayout(new GridBagLayout());

        dataSourcePanel.setBorder(BorderFactory.createTitledBorder("Keep data on disk"));
        dataSourceTextArea.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        dataSourceTextArea.setColumns(20);
        dataSourceTextArea.setFont(new Font("Dialog", 0, 11)); // NOI18N
        dataSourceTextArea.setLineWrap(true);
        dataSourceTextArea.setRows(5);
        dataSourceTextArea.setText("The 'keep data on disk' feature preserves memory by letting the imported file reside on disk rather than in memory (RAM). Any changes made to the data will also be written to the file and vice versa. The 'keep data on disk' feature is especially useful for very large datasets or when the amount of RAM available to Evince is limited. Enabling 'keep data on disk' will negatively affect the calculation speed.");
        dataSourceTextArea.setWrapStyleWord(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        dataSourcePanel.add(dataSourceTextArea, gridBagConstraints);

        // Initial icon; updateDatasourceImage replaces it right after the checkbox is created.
        dataSourceLabel.setIcon(new ImageIcon(Evince.class.getResource("gif/datasource.png"))); // NOI18N

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        dataSourcePanel.add(dataSourceLabel, gridBagConstraints);

        datasourceCheckBox.setText("Keep identifiers and auxiliary data on disk");
        datasourceCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        datasourceCheckBox.setMargin(new Insets(0, 0, 0, 0));
        datasourceCheckBox.addItemListener(evt -> datasourceCheckBoxItemStateChanged(evt));

        // The checkbox is not yet ticked at this point, so the icon starts out faded and gray.
        updateDatasourceImage();

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        dataSourcePanel.add(datasourceCheckBox, gridBagConstraints);

        datasourceMatrixCheckBox.setText("Keep numerical data on disk");
        datasourceMatrixCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        datasourceMatrixCheckBox.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 24, 12, 0);
        dataSourcePanel.add(datasourceMatrixCheckBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(dataSourcePanel, gridBagConstraints);
    }//GEN-END:initComponents

    private void modelCheckBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_modelCheckBoxItemStateChanged
        // A null event comes from pageShown. A button is enabled only while the model box is
        // ticked, a model is set, and either the model needs no Y data or the data has Y.
        if (evt == null || evt.getStateChange() == ItemEvent.SELECTED || evt.getStateChange() == ItemEvent.DESELECTED) {
            Enumeration<?> enumeration = modelButtonGroup.getElements();
            while (enumeration.hasMoreElements()) {
                ModelRadioButton fb = (ModelRadioButton)enumeration.nextElement();
                fb.setEnabled(modelCheckBox.isSelected() && ciModel != null && (!fb.needsY || ciModel.hasDataY()));
            }
        }
    }//GEN-LAST:event_modelCheckBoxItemStateChanged

    private void scriptComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_scriptComboBoxItemStateChanged
        // Only SELECTED events count, so the DESELECTED event for the previous item does not reset
        // the text in between.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            Object soo = scriptComboBox.getSelectedItem();
            if (soo instanceof AbstractScriptInfo) {
                if (soo instanceof AbstractImportScriptInfo) {
                    AbstractImportScriptInfo asi = (AbstractImportScriptInfo)soo;

                    // Median replacement follows the template's setting but is always switched on
                    // for multi-layer data.
                    replaceWithMedianBox.setSelected(asi.isReplaceMissingWithMedian() || (ciModel != null && ciModel.isMultiLayer()));
                } else {
                    replaceWithMedianBox.setSelected(false);
                }
                AbstractScriptInfo si = (AbstractScriptInfo)soo;
                scriptTextArea.setText(si.getScriptInfo());
            } else {
                replaceWithMedianBox.setSelected(false);
                scriptTextArea.setText("No template available");
            }
        }
    }//GEN-LAST:event_scriptComboBoxItemStateChanged

    private void updateDatasourceImage() {
        try {
            // The image is read from the bundled resource again on each call, so the faded copy
            // never feeds into the next call.
            InputStream imageInStream = Evince.class.getResourceAsStream("gif/datasource.png");
            Image image = ImageIO.read(imageInStream);
            imageInStream.close();
            if (!datasourceCheckBox.isSelected() || !datasourceCheckBox.isEnabled()) {
                // show a faded, grayscale icon when data is not kept on disk
                BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = bufferedImage.createGraphics();
                g2.drawImage(image, 0, 0, null);
                g2.dispose();
                WritableRaster raster = bufferedImage.getRaster();
                // Band 3 of an ARGB raster is alpha; each pixel loses 100 and is clamped at zero,
                // so 255 becomes 155 and 60 becomes 0.
                for (int y = 0; y < raster.getHeight(); y++) {
                    for (int x = 0; x < raster.getWidth(); x++) {
                        int alpha = raster.getSample(x, y, 3);
                        alpha = Math.max(0, alpha-100);
                        raster.setSample(x, y, 3, alpha);
                    }
                }
                // Converts the faded image to grayscale; passing null as the destination lets the
                // filter create a new image.
                ColorConvertOp cco = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
                BufferedImage filteredImage = cco.filter(bufferedImage, null);
                image = filteredImage;
            }
            ImageIcon imageIcon = new ImageIcon(image);
            dataSourceLabel.setIcon(imageIcon);

        } catch (IOException ioe) {
            // A read failure is logged and reported, and the label keeps its previous icon.
            ErrorHandler.logAndReportException(ioe);
        }

    }

    /**
     * All widget fields below are assigned in initComponents; modelButtonGroup is replaced again
     * on each setTableModel call in import mode.
     */
    private JPanel autoCreatePanel;
    private JCheckBox createDatasetTable;
    private JPanel createPanel;
    private JCheckBox createQuickTable;
    private JLabel dataSourceLabel;
    private JPanel dataSourcePanel;
    private JTextArea dataSourceTextArea;
    private JCheckBox datasourceCheckBox;
    private JCheckBox datasourceMatrixCheckBox;
    private JPanel initiationPanels;
    private ButtonGroup modelButtonGroup;
    private JCheckBox modelCheckBox;
    private JLabel nameLabel;
    private JTextField nameTextField;
    private JCheckBox replaceWithMedianBox;
    private JComboBoxCell scriptComboBox;
    private JPanel scriptPanel;
    private JScrollPane scriptScrollPane;
    private JTextArea scriptTextArea;
    private JPanel settingsPanel;


}
