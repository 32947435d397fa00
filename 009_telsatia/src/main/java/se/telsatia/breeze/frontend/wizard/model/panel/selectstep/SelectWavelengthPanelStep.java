/*
 * Lets the user choose which spectral bands a model uses and which pretreatment transformations
 * apply, as one step of the model wizard. The constructor builds one table row per band of the
 * first measurement that has data, with every row excluded. enterStep then loads each row's
 * inclusion from the model. The toolbar and settings buttons change only these row objects.
 * applyChanges copies the inclusion array and the pretreatment settings into the model and
 * recomputes it, either from the apply button or when the wizard moves forward. The row objects in
 * the table are the shared state: the buttons write to them, and the preview, the summary panel
 * and getWavelengthIndex read from them.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.selectstep;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTable;

import lombok.Getter;
import lombok.Setter;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.SignalNoiseRatio;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.main.record.measurement.panel.WavelengthSettingsPanel.TableCellPopupAdapter;
import se.telsatia.breeze.frontend.main.record.panel.EditMeasurementTableInteraction;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.AbstractModelWizard;

/**
 * Wizard step and view panel at once. The wizard drives it through enterStep, checkValidContent
 * and leaveStep, and the main panel drives it through addComponent and showEntry.
 */
public class SelectWavelengthPanelStep extends AbstractViewPanel implements WizardStep {

    /**
     * Holds the preview in its centre. Its background is set in initComponents, but the
     * constructor later makes it non-opaque.
     */
    private final JPanel                              previewInnerPanel                      =
            new JPanel(new BorderLayout());
    private final TransformationPanel                 pretreatmentPanel;
    private final SelectInformationPanel              selectInformationPanel;
    /**
     * Created at field initialisation so that it already exists when the constructor passes it to
     * the preview and when initComponents lays it out.
     */
    private final WavelenghtPreviewPanel.WavelengthBreezeTable wavelengthTablePanel          =
            new WavelenghtPreviewPanel.WavelengthBreezeTable();
    private final WavelenghtPreviewPanel pre;
    private final ViewClass                           viewClass;
    private final Model                               model;
    private final BreezeButton                        applyChangesButton;
    private final WavelengthTableModel                tableModel;
    @Getter
    private final BreezeCheckBox                       snrCheckBox;

    private final BreezeButton saveButton;
    private final PixelExploreInterface.ComponentSectionPanel componentSectionPanel;

    public SelectWavelengthPanelStep(AbstractModelWizard mainPanel, Analyse analyse, Model model) {
        super(mainPanel);
        this.model = model;
        // Band names and the band count come from this measurement's raw header, so the step
        // cannot be built without one.
        Measurement measurement = analyse.getRecordGroupHolder().getFirstMeasurementWithData();
        if (measurement == null) {
            throw new RuntimeException("No measurement found in any configured Record Groups");
        }

        // Must be assigned before initComponents runs, because initComponents adds this panel to
        // the layout.
        pretreatmentPanel = new TransformationPanel(!model.getAnalyse().getModelMethod().isRuntime(), true, false);
        pre = new WavelenghtPreviewPanel(this, wavelengthTablePanel, analyse, model, pretreatmentPanel, measurement);
        BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
        boolean showWavelengthImportance = modelMethod.supportImportance();
        initComponents();
        viewClass = new ViewClass("Wavelengths",
                "Select wavelength and pretreatment",
                this);
        
        selectInformationPanel = new SelectInformationPanel(false, false, 6, null, analyse, model);
        selectInformationPanel.setInformationDimension(null);
        
        // The method reference makes importance cells read the model's current value whenever they
        // are asked, instead of a value copied when the table is built.
        tableModel = new WavelengthTableModel(showWavelengthImportance, model::getWavelengthImportance);
        wavelengthTablePanel.initTable(tableModel, null, false);
        // Whenever the table reports an interval change, the selection summary is refreshed and
        // the band preview is repainted so both match the rows.
        wavelengthTablePanel.addIntervalListener(new int[] { 0 }, () -> {
            selectInformationPanel.updateInformation(wavelengthTablePanel);
            pre.repaint();
        });

        previewInnerPanel.setOpaque(false);
        previewInnerPanel.add(pre, BorderLayout.CENTER);
        
        // Builds one row per band, using the header's formatted band name and the loop position as
        // the index. With a band count of 3 the rows carry indexes 0, 1 and 2, which is the range
        // getWavelengthIndex relies on.
        ArrayList<Object> wList = new ArrayList<>();
        RawHeader header = measurement.rawFile().header();
        for (int i = 0; i < header.bandCount().value; i++) {
            WavelengthClass wc = new WavelengthClass(header.bandNames().getFormated(i), i);
            // Rows start excluded. The real inclusion is loaded from the model in enterStep.
            wc.setIncluded(false);
            wList.add(wc);
        }
        // Selects the first row when there is one; an empty list passes null.
        wavelengthTablePanel.setTableList(wList, wList.isEmpty() ? null : wList.get(0));
        wavelengthTablePanel.getTable().addMouseListener(new TableCellPopupAdapter(mainpanel.getFrame(), wavelengthTablePanel));
        
        // Applies the current rows and pretreatments to the model under the progress manager, then
        // repaints the table and refreshes the preview so they show the recomputed model.
        applyChangesButton = EntryMainHelper.createApplyButton(mainPanel, new ProgressAction() {
            @Override
            public void runAction() {
                applyChanges(getProgressManager());
                wavelengthTablePanel.repaint();
                pre.update();
            }
        });
        
        // The saved table is named after the workflow; a workflow called "Wheat" gives "Wheat -
        // Wavelength".
        saveButton = EntryMainHelper.createButton("Save", "file_save", () -> {
            wavelengthTablePanel.save(analyse.getWorkflow().getName() + " - Wavelength");
        });
        
        // Ticking the box computes the minimum SNR over the included samples inside a progress
        // dialog. Unticking it clears the value. In both cases the table list is set again,
        // because the SNR column and cells only appear or disappear when the table model rebuilds
        // its header and row vectors.
        snrCheckBox = new BreezeCheckBox("Show SNR", false, selected -> {
            if (selected) {
                BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                    @Override
                    public void runAction() {
                        setInfoText("Calculating Signal-to-noise ratio");
                        tableModel.setSnr(SignalNoiseRatio.calculateMinSnr(model.getIncludedSampleList()));
                        wavelengthTablePanel.setTableList(wavelengthTablePanel.getTableList(), null, true);
                        pre.update();
                    }
                }, "SNR");
            } else {
                tableModel.setSnr(null);
                wavelengthTablePanel.setTableList(wavelengthTablePanel.getTableList(), null, true);
                pre.update();
            }
        });
        snrCheckBox.setToolTipText("Show Signal-to-noise ratio in table");
        
        
        WavelengthSettingsPanel settingsPanel = new WavelengthSettingsPanel(mainPanel, wavelengthTablePanel, analyse);

        // The component section works from the settings panel and this step's model. It is hidden
        // for runtime model methods and for SIMCA classification.
        componentSectionPanel = new PixelExploreInterface.ComponentSectionPanel(settingsPanel);
        componentSectionPanel.initiate(mainpanel, model);
        
        componentSectionPanel.setVisible(!modelMethod.isRuntime() && modelMethod != BasicAnalyse.ModelMethod.SimcaClassification);
        
        // An untitled section at the end of the settings panel hosts the selection summary.
        DefaultSettingsPanel.SectionPanel informationSection = settingsPanel.addSection(null);
        informationSection.addComponentHorizontal(selectInformationPanel);

        setRightSettingsPanel(settingsPanel);
    }

    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        super.addComponent(mainPanel);
        mainPanel.addRightButton(applyChangesButton);
        mainPanel.addRightButton(new BreezeSeparator.Vertical());
        mainPanel.addRightButton(saveButton);
        mainPanel.addRightButton(new BreezeSeparator.Vertical());
        mainPanel.addRightButton(snrCheckBox);
    }

    @Override
    public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback control) {
        if (wavelengthTablePanel.getTable().getRowCount() == 0) {
            BreezeOptionDialog.showDialog(mainpanel,
                    AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
                    "No wavelength",
                    "No wavelength are available");
            return WizardStep.LeaveResult.Failed;
        }
        
        if (!hasIncluded()) {
            BreezeOptionDialog.showDialog(mainpanel,
                    AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
                    "No wavelength selected",
                    "At least one wavelength must be included");
            return WizardStep.LeaveResult.Failed;
        }

        return WizardStep.LeaveResult.Ok;
    }

    private boolean hasIncluded() {
        return SelectHelper.hasIncluded(wavelengthTablePanel.getTable());
    }

    @Override
    public String getType() {
        return "PPSelectSamplePanel";
    }
    
    /**
     * Lays out a two-column grid. The left column spans grid rows 2 to 4 and holds the toolbar
     * above the table. The right column holds the pretreatment panel in row 2 and the preview in
     * row 3. The preview's weightx of 10 gives it most of any extra width.
     */
    private void initComponents() {
        GridBagConstraints gridBagConstraints;
        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());
        JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        toolBarPanel.setOpaque(false);
        // Include and Exclude change only the selected rows. Include Only first excludes every row
        // and then includes the selection.
        toolBarPanel.add(EntryMainHelper.createButton("Include", "include", () -> {
            changeIncluded(true, false);
        }));
        toolBarPanel.add(EntryMainHelper.createButton("Include Only", "include_only", () -> {
            changeIncluded(true, true);
        }));
        toolBarPanel.add(EntryMainHelper.createButton("Exclude", "exclude", () -> {
            changeIncluded(false, false);
        }));
        toolBarPanel.add(SelectSamplePanelStep.createSeparatorPanel());
        // Selects every row from the first to the last.
        toolBarPanel.add(EntryMainHelper.createButton("Select all", "selectall", () -> {
            wavelengthTablePanel.getTable().setRowSelectionInterval(0,
                    wavelengthTablePanel.getTable().getRowCount() - 1);
        }));
        toolBarPanel.add(EntryMainHelper.createButton("Deselect all", "deselectall", () -> {
            wavelengthTablePanel.getTable().clearSelection();
        }));
        
        JPanel wavelengthPanel = new JPanel(new GridBagLayout());
        wavelengthPanel.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        wavelengthPanel.add(toolBarPanel, gridBagConstraints);

        wavelengthTablePanel.setName("wavelengthTable"); // NOI18N
        wavelengthTablePanel.setOpaque(false);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        wavelengthPanel.add(wavelengthTablePanel, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 0, 0, 20);
        add(wavelengthPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(pretreatmentPanel, gridBagConstraints);
        
        JPanel previewPanel = new JPanel(new GridBagLayout());
        previewPanel.setOpaque(false);

        previewInnerPanel.setBackground(new Color(255, 255, 255));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        previewPanel.add(previewInnerPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 10.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(previewPanel, gridBagConstraints);
    }
    
    /**
     * Changes only the row objects; the model is untouched until applyChanges. With rows 0 to 4,
     * rows 0 and 1 included and rows 3 and 4 selected, Include Only leaves exactly rows 3 and 4
     * included, while Include would leave 0, 1, 3 and 4 included.
     */
    private void changeIncluded(boolean included, boolean only) {
        // Clear all rows before the selected values are applied
        if (only) {
            JTable table = wavelengthTablePanel.getTable();
            for (int i=0; i<table.getRowCount(); i++) {
                ((BreezeIntervalClass)table.getValueAt(i, 0)).setIncluded(false);
            }
        }
        
        for (Object vo : wavelengthTablePanel.getSelectedValues()) {
            ((BreezeIntervalClass)vo).setIncluded(included);
        }
        
        // Repaints the table, summary and preview so they reflect the new flags at once.
        wavelengthTablePanel.repaint();
        selectInformationPanel.updateInformation(wavelengthTablePanel);
        pre.repaint();
    }
    
    /**
     * Builds an array in band order rather than display order, so sorting the table does not
     * change the result. If the displayed rows carry indexes 2, 0 and 1 and only index 2 is
     * included, the result is [false, false, true]. It relies on the row indexes covering 0 to
     * rows-1, as the constructor builds them.
     */
    public boolean[] getWavelengthIndex() {
        JTable table = wavelengthTablePanel.getTable();
        
        int rows = table.getRowCount();
        boolean[] wavelengthIndex = new boolean[rows];
        for (int i=0; i<rows; i++) {
            WavelengthClass m = (WavelengthClass)table.getValueAt(i, 0);
            wavelengthIndex[m.getIndex()] = m.isIncluded();
        }
        
        return wavelengthIndex;
    }

    /**
     * Selects the table rows of the bands marked in the plot; null clears the selection.
     */
    public void spectralSelectionChanged(boolean[] selband) {
        wavelengthTablePanel.spectralSelectionChanged(selband);
    }

    public boolean isIncluded(int index) {
        return wavelengthTablePanel.isIncluded(index);
    }

    /**
     * Exposes the table's selection colour so other views can highlight bands in the same colour.
     */
    public Color getSelectionColor() {
        JTable table = wavelengthTablePanel.getTable();
        return table.getSelectionBackground();
    }

    @Override
    public void enterStep() {
        JTable table = wavelengthTablePanel.getTable();
        for (int i=0; i<table.getRowCount(); i++) {
            WavelengthClass value = (WavelengthClass)table.getValueAt(i, 0);
            value.setIncluded(model.isWavelengthIndexIncluded(value.getIndex()));
        }
        
        pretreatmentPanel.setValues(model.getTransformations(), calculateIncluded(getWavelengthIndex()));
        pre.update();
        selectInformationPanel.updateInformation(wavelengthTablePanel);
        
        // Refreshes the component section from the model each time the step is entered.
        componentSectionPanel.updateComponents();
    }

    /**
     * Counts the true entries; [true, false, true] gives 2.
     */
    private int calculateIncluded(boolean[] wavelengthIndex) {
        int included = 0;
        for (int i = 0; i < wavelengthIndex.length; i++) {
            if (wavelengthIndex[i]) {
                included++;
            }
        }
        return included;
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback control, boolean forward) {
        if (forward) {
            control.setEnabled(false);
            return WizardPanel.LeaveProgressAction.create(getFrame(), control , this::applyChanges, "Applying changes");
        }

        return WizardStep.LeaveResult.Ok;
    }

    /**
     * Pushes the included-band array and then each pretreatment transformation into the model
     * before model.applyChanges recomputes with progress reporting. The component section is
     * refreshed last, so it sees the recomputed model.
     */
    private void applyChanges(BreezeProgressManager pManager) {
        boolean[] wavelengthIndex = getWavelengthIndex();
        model.updateIncludedWavelengths(wavelengthIndex);
        
        for (ModelProperties.TransformationProperties property : pretreatmentPanel.getTransformations()) {
            model.updateTransformation(property);
        }
        
        model.applyChanges(pManager);
        
        componentSectionPanel.updateComponents();
    }
    
    public void calculateSnr() {
        // Lowest SNR per band over all included samples
        float[] min = null;
        
        // One SignalNoiseRatio per measurement
        HashMap<Measurement, SignalNoiseRatio> hashSet = new HashMap<>();
        
        
        for (Sample sample : model.getIncludedSampleList()) {
            Measurement measurement = sample.measurement();
            
            SignalNoiseRatio snr = hashSet.get(measurement);
            if (snr == null) {
                hashSet.put(measurement, snr = new SignalNoiseRatio(measurement));
            }
            
            float[] profile = sample.getSamplePath().getAverageProfile();
            FloatMatrix snrMatrix = snr.calculate(profile);
            if (min == null) {
                min = new float[profile.length];
                for (int i=0; i<profile.length; i++) {
                    min[i] = snrMatrix.get(i);
                }
            } else {
                for (int i=0; i<profile.length; i++) {
                    min[i] = Math.min(min[i], snrMatrix.get(i));
                }
            }
        }
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

	@Override
	public void showEntry(Object entrydata, Object viewdata) {
		componentSectionPanel.updateComponents();
	    pre.update();
		wavelengthTablePanel.updateTable();
	}
    
    /**
     * Decides the table's columns. Wavelength is always present, Importance is present only when
     * the method supports importance, and SNR is present only while an SNR value is set. Header
     * names, row vectors and widths must all follow this same order.
     */
    public static class WavelengthTableModel extends DefaultBreezeTableImpl {

        private final boolean showWavelengthImportance;
        private final ImportanceValue.WavelengthImportanceCallback callback; 
        /**
         * Changing this affects only headers and rows built afterwards, which is why the checkbox
         * handler sets the table list again.
         */
        @Setter
        private SignalNoiseRatio.Snr snr;
        
        public WavelengthTableModel(boolean showWavelengthImportance, ImportanceValue.WavelengthImportanceCallback callback) {
            this.showWavelengthImportance = showWavelengthImportance;
            this.callback = callback;
        }
        
        @Override
        public Vector createVOVector(Object vo) {
            Vector<Object> vector = new Vector<>();
            WavelengthClass wavelengthClass = (WavelengthClass)vo;
            
            vector.add(wavelengthClass);
            int index = wavelengthClass.getIndex();
            if (showWavelengthImportance) {
                vector.add(new ImportanceValue(callback, index));
            }
            
            if (snr != null) {
                vector.add(new SnrValue(snr, index));
            }
            
            return vector;
        }

        @Override
        public List<Object> getTableHeader(List list) {
            
            ArrayList<Object> header = new ArrayList<>();
            header.add("Wavelength");
            if (showWavelengthImportance) {
                header.add("Importance");
            }
            
            if (snr != null) {
                header.add("SNR");
            }
            
            return header;
        }
        
        @Override
        public int[] getColumnWidth() {
            if (showWavelengthImportance) {
                if (snr != null) {
                    return new int[]{50,25,25};
                }
                
                return new int[]{60,40};
            }
            
            if (snr != null) {
                return new int[]{60,40};
            }
            
            return new int[]{100};
        }
    }
    
    /**
     * Table row for one band. The name is the header's formatted label and the index is the band's
     * position in the raw data.
     */
    public static class WavelengthClass extends BreezeIndexIntervalClass {
        public String name;
        public WavelengthClass(String name, int index) {
            super(index);
            this.name = name;
        }
        @Override
        public String toString() {
            return name;
        }
        
        /**
         * Reads the band label as a number through RtDataFormat, so it depends on the label being
         * numeric text.
         */
        public float getValue() {
            return RtDataFormat.toNumberFloat(name);
        }
    }
    
    /**
     * ImportanceValue is the importance of a wavelength, read through a callback.
     */
    public static class ImportanceValue extends FunctionResultNoFactor {
        /**
         * Band position passed to the callback on every read.
         */
        private final int                  index;
        private final WavelengthImportanceCallback callback;

        public ImportanceValue(WavelengthImportanceCallback callback, int index) {
            // Uses a fixed range of 0 to 100 for display scaling, whatever the callback returns.
            super(new DescriptorTreeNode(), new MinMax(0f, 100f));
            this.callback = callback;
            this.index = index;
        }

        @Override
        public float getValue() {
            return callback.getValue(index);
        }

        @Override
        public boolean isMissing() {
            return false;
        }
        
        /**
         * The step supplies model::getWavelengthImportance as the implementation.
         */
        public static interface WavelengthImportanceCallback {
            float getValue(int wavelengthIndex);
        }
    }
    
    public static class SnrValue extends FunctionResultNoFactor {
        /**
         * Unlike importance, the value is fixed when the row is built, taken from the SNR values
         * at the band's index. The display range is the SNR's own min and max.
         */
        public SnrValue(SignalNoiseRatio.Snr snr, int index) {
            super(new DescriptorTreeNode(), snr.minMax);
            setValue(snr.values.get(index));
        }
    }
    
    /**
     * FunctionResultNoFactor is a function result which does not have a factor.
     */
    public static class FunctionResultNoFactor extends FunctionResult {
        
        private final MinMax minMax;
        
        public FunctionResultNoFactor(DescriptorTreeNode node, MinMax minMax) {
            super(node);
            this.minMax = minMax;
        }
        
        @Override
        public String getStringValueWithUnit() {
            float value = getValue();
            if (value > 0f) {
                return RtDataFormat.toString(value, 3);
            }
            return "";
        }
        
        @Override
        public MinMax getMinMax() {
            return minMax;
        }
        
        @Override
        public Factor getFactor() {
            return null;
        }
    }
    
    private static class WavelengthSettingsPanel extends DefaultSettingsPanel {
        /**
         * Adds a Selection section with four buttons: By interval in grid row 0, By random in grid
         * row 1, then Included and Excluded side by side in grid row 2. Excluded takes the extra
         * width. Each button passes the main panel and the table panel to a static helper of the
         * measurement table settings.
         */
        public WavelengthSettingsPanel(BreezeMainPanel mainPanel, BreezeTablePanel tablePanel, Analyse analyse) {
            SectionPanel selectionSection = addSection("Selection");
            JPanel panel = selectionSection.getPanel();
            GridBagConstraints g1 = new GridBagConstraints();
            g1.insets = new Insets(10, 0, 0, 0);
            panel.add(EntryMainHelper.createButton("By interval", "selectby/Select_By_Interval", () -> {
                EditMeasurementTableInteraction.TableSettingsPanel.selectByInterval(mainPanel, tablePanel);
            }), g1);
            
            GridBagConstraints gRandom = new GridBagConstraints();
            gRandom.gridy = 1;
            gRandom.insets = new Insets(12, 0, 0, 0);
            panel.add(EntryMainHelper.createButton("By random", "selectby/Select_By_Random", () -> {
                EditMeasurementTableInteraction.TableSettingsPanel.selectByRandom(mainPanel, tablePanel);
            }), gRandom);
            
            
            GridBagConstraints g3 = new GridBagConstraints();
            g3.gridy=2;
            g3.insets = new Insets(12, 0, 0, 0);
            panel.add(EntryMainHelper.createButton("Included", "selectby/Select_By_Included", () -> {
                EditMeasurementTableInteraction.TableSettingsPanel.selectIncExc(mainPanel, tablePanel, true);
            }), g3);
            
            GridBagConstraints g4 = new GridBagConstraints();
            g4.gridx=1;
            g4.gridy=2;
            g4.weightx = 1;
            g4.insets = new Insets(12, 0, 0, 0);
            panel.add(EntryMainHelper.createButton("Excluded", "selectby/Select_By_Excluded", () -> {
                EditMeasurementTableInteraction.TableSettingsPanel.selectIncExc(mainPanel, tablePanel, false);
            }), g4);
        }
    }
}
