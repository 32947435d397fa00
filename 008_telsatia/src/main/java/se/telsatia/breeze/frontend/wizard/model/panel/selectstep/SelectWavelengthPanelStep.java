/*
 * A wizard step for choosing which spectral bands (wavelengths) and which pretreatments a model
 * uses. The constructor lists every band of the first measurement that has data in a table, with
 * all rows excluded. enterStep then copies each row's inclusion flag and the transformations from
 * the model. Moving forward, or pressing the apply button, runs applyChanges, which writes the
 * flags and transformations back to the model and recomputes it. The table's columns depend on
 * whether the model method supports importance and whether the SNR checkbox has supplied SNR
 * values.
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

import javax.swing.JComponent;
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
import se.telsatia.breeze.frontend.main.record.panel.EditMeasurementTableInteraction;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.AbstractModelWizard;

/**
 * Holds the wavelength table, the pretreatment panel and the preview. All three read and change
 * the same WavelengthClass objects, so a change in one is followed by repaints of the others.
 */
public class SelectWavelengthPanelStep extends AbstractViewPanel implements WizardStep {
    /**
     * Built before initComponents runs, because initComponents places this panel in the layout.
     */
    private final TransformationPanel pretreatmentPanel;
    private final SelectInformationPanel selectInformationPanel;
    /**
     * The table that the preview, the settings panel and the buttons all share. Its rows are
     * WavelengthClass objects kept in column 0.
     */
    private final WavelenghtPreviewPanel.WavelengthBreezeTable wavelengthTablePanel = new WavelenghtPreviewPanel.WavelengthBreezeTable();
    private final WavelenghtPreviewPanel wavelenghtPreviewPanel;
    private final ViewClass viewClass;

    private final Model model;
    /**
     * Decides which columns appear. Its snr field is null until the SNR checkbox is selected.
     */
    private final WavelengthTableModel tableModel;
    private final PixelExploreInterface.ComponentSectionPanel componentSectionPanel;
    private final JPanel previewInnerPanel = new JPanel(new BorderLayout());
    @Getter
    private final BreezeCheckBox snrCheckBox;
    private final BreezeButton saveButton;
    private final JComponent applyChangesButton;


    /**
     * Throws a RuntimeException before building any component when no configured record group
     * holds a measurement with data. That measurement's raw header supplies the band list.
     */
    public SelectWavelengthPanelStep(AbstractModelWizard measurementWizardEntry, Analyse analyse, Model model) {
        super(measurementWizardEntry);
        this.model = model;
        Measurement measurement = analyse.getRecordGroupHolder().getFirstMeasurementWithData();
        if (measurement == null) {
            throw new RuntimeException("No measurement found in any configured Record Groups");
        }
        // The first flag is true only for models whose method is not runtime.
        this.pretreatmentPanel = new TransformationPanel(!model.getAnalyse().getModelMethod().isRuntime(), true, false);
        this.wavelenghtPreviewPanel = new WavelenghtPreviewPanel(this, wavelengthTablePanel, analyse, model, pretreatmentPanel, measurement);
        BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
        boolean supportImportance = modelMethod.supportImportance();
        initComponents();
        viewClass = new ViewClass("Wavelengths", "Select wavelength and pretreatment", this);
        selectInformationPanel = new SelectInformationPanel(false, false, 6, null, analyse, model);
        selectInformationPanel.setInformationDimension(null);
        // Importance values are read through the model on every access, so the column follows the
        // model after each applyChanges.
        tableModel = new WavelengthTableModel(supportImportance, model::getWavelengthImportance);
        wavelengthTablePanel.initTable(tableModel, null, false);
        // Listens on column 0 only. On each event it refreshes the selection summary and redraws
        // the preview.
        wavelengthTablePanel.addIntervalListener(new int[]{0}, () -> {
            selectInformationPanel.updateInformation(wavelengthTablePanel);
            wavelenghtPreviewPanel.repaint();
        });
        previewInnerPanel.setOpaque(false);
        previewInnerPanel.add(wavelenghtPreviewPanel, BorderLayout.CENTER);
        List<WavelengthClass> wavelengthList = new ArrayList<>();
        RawHeader header = measurement.rawFile().header();
        // Creates one row per header band, with index i running from 0 to bandCount-1. This dense
        // range is what lets getWavelengthIndex use the row's index as an array slot.
        for (int i = 0; i < header.bandCount().value; i++) {
            WavelengthClass wc = new WavelengthClass(header.bandNames().getFormated(i), i);
            // Every band starts excluded. The real flags come from the model in enterStep.
            wc.setIncluded(false);
            wavelengthList.add(wc);
        }
        // Passes the first row, or null when the header lists no bands.
        wavelengthTablePanel.setTableList(wavelengthList, wavelengthList.isEmpty() ? null : wavelengthList.getFirst());
        wavelengthTablePanel.getTable().addMouseListener(new se.telsatia.breeze.frontend.main.record.measurement.panel.WavelengthSettingsPanel.TableCellPopupAdapter(mainpanel.getFrame(), wavelengthTablePanel));
        // Runs through a progress action, so the model recomputation reports through the action's
        // progress manager. The table and preview are refreshed afterwards so they show the new
        // model results.
        applyChangesButton = EntryMainHelper.createApplyButton(measurementWizardEntry, new ProgressAction() {
            @Override
            public void runAction() {
                applyChanges(getProgressManager());
                wavelengthTablePanel.repaint();
                wavelenghtPreviewPanel.update();
            }
        });
        saveButton = EntryMainHelper.createButton("Save", "file_save", () -> wavelengthTablePanel.save(analyse.getWorkflow().getName() + " - Wavelength"));
        // setSnr must run before setTableList. The rebuild calls createVOVector and
        // getTableHeader, and both read snr to decide whether the SNR column exists.
        snrCheckBox = new BreezeCheckBox("Show SNR", false, selected -> {
            if (selected) {
                // Computing the minimum SNR over all included samples runs inside a progress
                // dialog titled "SNR".
                BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                    @Override
                    public void runAction() {
                        setInfoText("Calculating Signal-to-noise ratio");
                        tableModel.setSnr(SignalNoiseRatio.calculateMinSnr(model.getIncludedSampleList()));
                        wavelengthTablePanel.setTableList(wavelengthTablePanel.getTableList(), null, true);
                        wavelenghtPreviewPanel.update();
                    }
                }, "SNR");
            } else {
                // Clearing snr and rebuilding the rows removes the SNR column without any
                // calculation.
                tableModel.setSnr(null);
                wavelengthTablePanel.setTableList(wavelengthTablePanel.getTableList(), null, true);
                wavelenghtPreviewPanel.update();
            }
        });
        snrCheckBox.setToolTipText("Show Signal-to-noise ratio in table");


        WavelengthSettingsPanel settingsPanel = new WavelengthSettingsPanel(measurementWizardEntry, wavelengthTablePanel, analyse);
        componentSectionPanel = new PixelExploreInterface.ComponentSectionPanel(settingsPanel);
        componentSectionPanel.initiate(mainpanel, model);
        // Component selection is hidden for runtime models and for SIMCA classification.
        componentSectionPanel.setVisible(!modelMethod.isRuntime() && modelMethod != BasicAnalyse.ModelMethod.SimcaClassification);
        settingsPanel.addSection(null).addComponentHorizontal(selectInformationPanel);
        setRightSettingsPanel(settingsPanel);
    }

    /**
     * Adds the apply button, the save button and the SNR checkbox to the main panel's right-hand
     * bar, in that order and divided by vertical separators.
     */
    @Override
    public void addComponent(BreezeMainPanel breezeMainPanel) {
        super.addComponent(breezeMainPanel);
        breezeMainPanel.addRightButton(applyChangesButton);
        breezeMainPanel.addRightButton(new BreezeSeparator.Vertical());
        breezeMainPanel.addRightButton(saveButton);
        breezeMainPanel.addRightButton(new BreezeSeparator.Vertical());
        breezeMainPanel.addRightButton(snrCheckBox);
    }

    @Override
    public LeaveResult checkValidContent(WizardControlCallback callback) {
        if (wavelengthTablePanel.getTable().getRowCount() == 0) {
            BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig().setTitle("No wavelength").
                    setText("No wavelength are available"));
            return LeaveResult.Failed;
        }

        if (!hasIncluded()) {
            BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig().setTitle("No wavelength selected")
                    .setText("At least one wavelength must be included"));
            return LeaveResult.Failed;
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
     * Lays out the outer grid. The button row and the table sit in column 0, spanning rows 2 to 4.
     * The pretreatment panel takes column 1, row 2, and the preview takes column 1, row 3. Only
     * column 1 has a horizontal weight (10), so all extra width goes to the preview and
     * pretreatment side.
     */
    private void initComponents() {
        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        leftPanel.setOpaque(false);


        // "Include Only" first excludes every row and then includes just the selected rows.
        // "Include" and "Exclude" change only the selected rows.
        leftPanel.add(EntryMainHelper.createButton("Include", "include", () -> changeIncluded(true, false)));
        leftPanel.add(EntryMainHelper.createButton("Include Only", "include_only", () -> changeIncluded(true, true)));
        leftPanel.add(EntryMainHelper.createButton("Exclude", "exclude", () -> changeIncluded(false, false)));
        leftPanel.add(SelectSamplePanelStep.createSeparatorPanel());
        leftPanel.add(EntryMainHelper.createButton("Select all", "selectall", () -> wavelengthTablePanel.getTable().setRowSelectionInterval(0, wavelengthTablePanel.getTable().getRowCount() - 1)));
        leftPanel.add(EntryMainHelper.createButton("Deselect all", "deselectall", () -> wavelengthTablePanel.getTable().clearSelection()));

        JPanel tablePanelTmp = new JPanel(new GridBagLayout());
        tablePanelTmp.setOpaque(false);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        tablePanelTmp.add(leftPanel, gridBagConstraints);

        wavelengthTablePanel.setName("wavelengthTable");
        wavelengthTablePanel.setOpaque(false);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(10, 0, 0, 0);
        tablePanelTmp.add(wavelengthTablePanel, gridBagConstraints1);

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.gridheight = 3;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.insets = new Insets(0, 0, 0, 20);
        // The table column has no weight, so in the outer grid it stays at its preferred width.
        add(tablePanelTmp, gridBagConstraints2);

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.fill = GridBagConstraints.BOTH;
        gridBagConstraints3.insets = new Insets(10, 0, 0, 0);
        add(pretreatmentPanel, gridBagConstraints3);

        JPanel tmpPanel = new JPanel(new GridBagLayout());
        tmpPanel.setOpaque(false);


        previewInnerPanel.setBackground(new Color(255, 255, 255));

        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 1;
        gridBagConstraints5.fill = GridBagConstraints.BOTH;
        gridBagConstraints5.weightx = 1.0;
        gridBagConstraints5.weighty = 1.0;
        gridBagConstraints5.insets = new Insets(5, 0, 0, 0);
        tmpPanel.add(previewInnerPanel, gridBagConstraints5);

        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 3;
        gridBagConstraints6.fill = GridBagConstraints.BOTH;
        gridBagConstraints6.weightx = 10.0;
        gridBagConstraints6.weighty = 1.0;
        gridBagConstraints6.insets = new Insets(10, 0, 0, 0);
        add(tmpPanel, gridBagConstraints6);
    }

    /**
     * When selectOne is true, every row is first set to excluded. For example, with rows A, B and
     * C where A and C are included and only B is selected, "Include Only" leaves just B included.
     * The summary and preview are then refreshed because both depend on the flags.
     */
    private void changeIncluded(boolean value, boolean selectOne) {
        if (selectOne) {
            JTable table = wavelengthTablePanel.getTable();
            for (int i = 0; i < table.getRowCount(); i++) {
                BreezeIntervalClass wc = (BreezeIntervalClass) table.getValueAt(i, 0);
                wc.setIncluded(false);
            }
        }
        for (BreezeIntervalClass wc : wavelengthTablePanel.<BreezeIntervalClass>getSelectedValues()) {
            wc.setIncluded(value);
        }
        wavelengthTablePanel.repaint();
        selectInformationPanel.updateInformation(wavelengthTablePanel);
        wavelenghtPreviewPanel.repaint();
    }

    /**
     * Builds a mask ordered by band index, not by display row, so sorting the table does not
     * change the result. For example, if the rows show bands 2, 0 and 1 and only band 0 is
     * included, the result is [true, false, false]. The indexes must cover exactly 0 to
     * rowCount-1, as the constructor creates them.
     */
    public boolean[] getWavelengthIndex() {
        JTable table = wavelengthTablePanel.getTable();
        boolean[] idx = new boolean[table.getRowCount()];
        for (int i = 0; i < idx.length; i++) {
            WavelengthClass wc = (WavelengthClass) table.getValueAt(i, 0);
            idx[wc.getIndex()] = wc.isIncluded();
        }
        return idx;
    }

    public Color getSelectionColor() {
        return wavelengthTablePanel.getTable().getSelectionBackground();
    }

    /**
     * A table row for one band. It pairs the formatted band name with its index in the
     * measurement.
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
         * Parses the displayed band name back into a number with RtDataFormat.
         */
        public float getValue() {
            return RtDataFormat.toNumberFloat(name);
        }
    }

    /**
     * Copies the model's current inclusion flags into the rows on every entry. Edits that were
     * never applied are therefore replaced by the model's state. The pretreatment panel also
     * receives the count of included bands.
     */
    @Override
    public void enterStep() {
        JTable table = wavelengthTablePanel.getTable();
        for (int i = 0; i < table.getRowCount(); i++) {
            WavelengthClass wc = (WavelengthClass) table.getValueAt(i, 0);
            wc.setIncluded(model.isWavelengthIndexIncluded(wc.getIndex()));
        }
        pretreatmentPanel.setValues(model.getTransformations(), calculateIncluded(getWavelengthIndex()));
        wavelenghtPreviewPanel.update();
        selectInformationPanel.updateInformation(wavelengthTablePanel);
        componentSectionPanel.updateComponents();
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback callback, boolean forward) {
        if (forward) {
            callback.setEnabled(false);
            return WizardPanel.LeaveProgressAction.create(getFrame(), callback, this::applyChanges, "Applying changes");
        }
        return LeaveResult.Ok;
    }

    /**
     * The order of steps matters. The included-band mask and every transformation are written to
     * the model first, so that model.applyChanges recomputes with the new settings. After that,
     * the component section reads the updated model.
     */
    private void applyChanges(BreezeProgressManager progressManager) {
        boolean[] wavelengthIndex = getWavelengthIndex();
        model.updateIncludedWavelengths(wavelengthIndex);
        for (ModelProperties.TransformationProperties properties : pretreatmentPanel.getTransformations()) {
            model.updateTransformation(properties);
        }
        model.applyChanges(progressManager);
        componentSectionPanel.updateComponents();
    }

    /**
     * Counts the true entries in the mask. For example, [true, false, true] gives 2.
     */
    private int calculateIncluded(boolean[] idx) {
        int i = 0;
        for (int ii = 0; ii < idx.length; ii++) {
            if (idx[ii]) {
                i++;
            }
        }
        return i;
    }

    /**
     * Computes, for each band, the minimum SNR over all included samples. One SignalNoiseRatio is
     * made per distinct measurement and reused for every sample of that measurement. The first
     * sample fills the result array, and each later sample lowers a slot only when its value is
     * smaller. For example, 5 and then 3 at one band leaves 3.
     */
    public void calculateSnr() {
        float[] results = null;


        HashMap<Measurement, SignalNoiseRatio> snrMap = new HashMap<>();


        for (Sample sample : model.getIncludedSampleList()) {
            Measurement measurement = sample.measurement();
            SignalNoiseRatio snr = snrMap.get(measurement);
            if (snr == null) {
                snrMap.put(measurement, snr = new SignalNoiseRatio(measurement));
            }
            float[] valueArray = sample.getSamplePath().getAverageProfile();
            FloatMatrix snrProfile = snr.calculate(valueArray);
            if (results == null) {
                results = new float[valueArray.length];
                for (int i = 0; i < valueArray.length; i++) {
                    results[i] = snrProfile.get(i);
                }
            } else {
                for (int i = 0; i < valueArray.length; i++) {
                    results[i] = Math.min(results[i], snrProfile.get(i));
                }
            }
        }
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    /**
     * Refreshes the component section, the preview and the table whenever this entry is shown
     * again.
     */
    @Override
    public void showEntry(Object node, Object panelType) {
        componentSectionPanel.updateComponents();
        wavelenghtPreviewPanel.update();
        wavelengthTablePanel.updateTable();
    }

    /**
     * Column 0 always holds the WavelengthClass. An importance column follows when the model
     * method supports it, and an SNR column follows when snr is set. createVOVector,
     * getTableHeader and getColumnWidth must agree on this order and on the number of columns.
     */
    public static class WavelengthTableModel extends DefaultBreezeTableImpl {

        private final boolean showWavelengthImportance;
        private final ImportanceValue.WavelengthImportanceCallback callback;
        @Setter
        private SignalNoiseRatio.Snr snr;

        public WavelengthTableModel(boolean showWavelengthImportance, ImportanceValue.WavelengthImportanceCallback callback) {
            this.showWavelengthImportance = showWavelengthImportance;
            this.callback = callback;
        }

        @Override
        public Vector createVOVector(Object value) {
            Vector vector = new Vector();
            WavelengthClass wc = (WavelengthClass) value;
            vector.add(wc);
            int index = wc.getIndex();
            if (showWavelengthImportance) {
                vector.add(new ImportanceValue(callback, index));
            }
            if (snr != null) {
                vector.add(new SnrValue(snr, index));
            }
            return vector;
        }

        @Override
        public List<Object> getTableHeader(List dataList) {
            List<Object> headers = new ArrayList<>();
            headers.add("Wavelength");
            if (showWavelengthImportance) {
                headers.add("Importance");
            }
            if (snr != null) {
                headers.add("SNR");
            }
            return headers;
        }

        @Override
        public int[] getColumnWidth() {
            if (showWavelengthImportance) {
                if (snr != null) {
                    return new int[]{50, 25, 25};
                } else {
                    return new int[]{60, 40};
                }
            } else {
                if (snr != null) {
                    return new int[]{60, 40};
                } else {
                    return new int[]{100};
                }
            }
        }
    }

    /**
     * A "Select wavelengths by" section laid out as a two-by-two grid: Interval and Random
     * percentage in the first row, Included and Excluded in the second. Each button hands the
     * shared table panel to the matching EditMeasurementTableInteraction routine.
     */
    private static class WavelengthSettingsPanel extends DefaultSettingsPanel {

        public WavelengthSettingsPanel(BreezeMainPanel mainpanel, BreezeTablePanel tablePanel, Analyse analyse) {
            super();
            JPanel selectPanel = addSection("Select wavelengths by").getPanel();

            // First row
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(10, 0, 0, 0);
            selectPanel.add(EntryMainHelper.createButton("Interval", "selectby/Select_By_Interval", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectByInterval(mainpanel, tablePanel)), gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.insets = new Insets(12, 0, 0, 0);
            selectPanel.add(EntryMainHelper.createButton("Random percentage", "selectby/Select_By_Random", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectByRandom(mainpanel, tablePanel)), gridBagConstraints);

            // Second row
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 1;
            gridBagConstraints.insets = new Insets(12, 0, 0, 0);
            selectPanel.add(EntryMainHelper.createButton("Included", "include_only", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectIncExc(mainpanel, tablePanel, true)), gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            // Column 1 takes all the extra width in this section.
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(12, 0, 0, 0);
            selectPanel.add(EntryMainHelper.createButton("Excluded", "exclude", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectIncExc(mainpanel, tablePanel, false)), gridBagConstraints);
        }

        @Override
        public String getDescription() {
            return "Wavelengths and model";
        }

    }

    /**
     * A table cell that reads the importance through the callback each time it is displayed,
     * rather than storing a value. Its range is fixed at 0 to 100.
     */
    public static class ImportanceValue extends FunctionResultNoFactor {
        private final int index;
        private final WavelengthImportanceCallback callback;

        public ImportanceValue(WavelengthImportanceCallback callback, int index) {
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

        public interface WavelengthImportanceCallback {
            float getValue(int idx);
        }
    }

    /**
     * A FunctionResult with a fixed value range and no factor (getFactor returns null).
     */
    public static class FunctionResultNoFactor extends FunctionResult {
        private final MinMax minMax;

        public FunctionResultNoFactor(DescriptorTreeNode treeNode, MinMax minMax) {
            super(treeNode);
            this.minMax = minMax;
        }

        @Override
        public String getStringValueWithUnit() {
            float value = getValue();
            if (value > 0.0f) {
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

    /**
     * Unlike ImportanceValue, this cell stores its value once, taken from snr.values at the band
     * index when the cell is created. New SNR results therefore appear only after the rows are
     * rebuilt. The value range comes from snr.minMax.
     */
    public static class SnrValue extends FunctionResultNoFactor {

        public SnrValue(SignalNoiseRatio.Snr snr, int index) {
            super(new DescriptorTreeNode(), snr.minMax);
            setValue(snr.values.get(index));
        }
    }

}
