/*
 * Lists every sample of an analysis in a sortable table so the user can mark each row as included
 * or excluded and as train or test, then writes those flags into the model when the wizard step is
 * left with apply. The constructor builds the toolbar and table and chooses an information panel,
 * which for classification models can also show per-class counts. It then loads the rows through
 * setSegmentationLevel. enterStep reloads the rows when the model's segmentation has changed and
 * copies the model's flags into them, and leaveStep turns the include and test columns back into
 * boolean arrays for the model. Each row's column 0 is a SampleClass holding the include flag, and
 * column 1 is that sample's TrainTestClass holding the test flag. The nested classes supply the
 * model-class renderer, the balance dialog, the select-by settings panel and a right-click summary
 * popup.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.selectstep;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.SampleVariableOrIdentifier;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.SampleValues;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.Model.IClassificationModel;
import se.telsatia.breeze.entry.analyse.model.Model.ModelWithSample;
import se.telsatia.breeze.entry.analyse.model.SampleModel;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.report.ReportUtils;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeHtmlPanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailSample;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.main.model.table.SummaryViewContainer;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTableModel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTableModel.TableSource;
import se.telsatia.breeze.frontend.main.record.panel.EditMeasurementTableInteraction;
import se.telsatia.breeze.frontend.main.record.panel.SelectBinningPanel;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.AbstractModelWizard;

public class SelectSamplePanelStep extends AbstractViewPanel implements WizardStep {

    /**
     * Column positions fixed by createVOVector, which adds the SampleClass first and its
     * TrainTestClass second. getClassSummary, hasIncluded, changeIncluded,
     * updateTableAndInformation and the index getters all read rows through these two constants.
     */
    private final int includeColumn = 0;
    private final int testColumn = 1;

    private final JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final JPanel toolBarRightPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final BreezeTablePanel sampleTablePanel = new BreezeTablePanel();
    private final SelectInformationPanel selectInformationPanel;
    private final ViewClass viewClass;
    private final ModelWithSample model;

    /**
     * Starts as -1 with a null hash id, so the constructor's first setSegmentationLevel call
     * rebuilds the rows unless the model also reports level -1 with a null hash id.
     */
    private int segmentationLevel = -1;
    /**
     * Null when the analysis has no first group. When it holds more than one node, both
     * getTableHeader and createVOVector add a Segmentation column, so header and cells stay
     * aligned.
     */
    private SegmentationNodeList segmentationNodes;
    private String segmentationHashId;

    /**
     * initComponents must run before the table is configured, because it places sampleTablePanel
     * in the layout. The final setSegmentationLevel call must come after selectInformationPanel is
     * assigned, because it pushes the level into that panel.
     */
    public SelectSamplePanelStep(final AbstractModelWizard modelWizard, final Analyse analyse, final ModelWithSample model) {
        super(modelWizard);
        this.model = model;

        initComponents();

        viewClass = new ViewClass("Samples", "Select samples", this);

        // Init the table panel.
        final JTable table = sampleTablePanel.getTable();
        // Multiple-interval selection lets the toolbar buttons and select-by helpers act on many
        // scattered rows at once.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The table starts empty here; its rows arrive later through setTableList in
        // setSegmentationLevel.
        sampleTablePanel.initTable(new SampleTableModel(analyse), null, false);
        sampleTablePanel.setSortable(true);
        sampleTablePanel.addRowHeader();

        // For classification models the information panel gets a callback that builds an HTML
        // table of train, test and excluded counts per class of the model's factor and shows it in
        // a dialog.
        if (model instanceof IClassificationModel classificationModel) {
            selectInformationPanel = new SelectInformationPanel(true, true, 10, () -> {

                final CategoryFactor factor = classificationModel.getFactor();

                final StringBuffer htmlString = new StringBuffer();
                htmlString.append("<table style=\"width:100%\">");

                htmlString.append("<tr>");
                htmlString.append("<th style=\"width:20%\" align=\"left\">Name</th>");
                htmlString.append("<th align=\"right\">Train</th>");
                htmlString.append("<th align=\"right\">Test</th>");
                htmlString.append("<th align=\"right\">Excluded</th>");
                htmlString.append("</tr>");

                // classSubSum is indexed [class][0 train, 1 test, 2 excluded]. The loops below add
                // these into column totals: for example, train counts of 6 and 2 give
                // classSummary[0] = 8.
                final int[][] classSubSum = getClassSummary(table, factor);
                final int[] classSummary = new int[3];
                for (int i = 0; i < classSubSum.length; i++) {
                    for (int u = 0; u < classSummary.length; u++) {
                        classSummary[u] += classSubSum[i][u];
                    }
                }
                for (final CatClass cc : factor.getAllClasses()) {
                    htmlString.append("<tr>");
                    htmlString.append("<td>");
                    htmlString.append(cc.getName());
                    htmlString.append("</td>");

                    final int classIndex = factor.getClassIndex(cc);

                    for (int i = 0; i < 3; i++) {
                        htmlString.append("<td align=\"right\">");
                        final int sum = classSubSum[classIndex][i];
                        // Zero counts leave the cell blank. A positive sum also means
                        // classSummary[i] is at least that sum, so the divisor is never zero. For
                        // example, 6 of 8 train samples passes 0.75 to toPercent.
                        if (sum > 0) {
                            htmlString.append(sum);
                            htmlString.append(" (" + RtDataFormat.toPercent(sum / (float) classSummary[i]) + ")");
                        }
                        htmlString.append("</td >");
                    }

                    htmlString.append("</tr>");
                }

                // An empty row that separates the class rows from the totals row.
                htmlString.append("<tr>");
                htmlString.append("</tr>");

                htmlString.append("<tr>");
                htmlString.append("<th align=\"left\">Total</th>");
                for (int i = 0; i < classSummary.length; i++) {
                    htmlString.append("<th align=\"right\">");
                    htmlString.append(classSummary[i]);
                    htmlString.append("</th>");
                }
                htmlString.append("</tr>");

                htmlString.append("</table>");

                BreezeOptionDialog.showDialog(modelWizard.getFrame(), MessageType.INFORMATION_OPTION.createConfig()
                        .setColor(modelWizard.getPageColor()).setTitle(factor.getName() + " summary")
                        .setText("").setCustomPanel(new BreezeHtmlPanel(htmlString.toString())));

            }, analyse, model);
        }
        else {
            selectInformationPanel = new SelectInformationPanel(true, true, analyse, model);
        }
        // Seeds the information panel's preview settings from the analysis workflow before any
        // rows are shown.
        selectInformationPanel.previewSettingsFromWorkflow(Workflow.getWorkflow(analyse));

        // Add listener to update status bar when selected samples are changed
        sampleTablePanel.addIntervalListener(new int[] { includeColumn, testColumn }, () -> selectInformationPanel.updateInformation(sampleTablePanel));
        // The opposite direction: samples picked in the information panel become the table
        // selection.
        selectInformationPanel.setSampleSelectedCallback(samples -> sampleTablePanel.selectSamples(samples));

        sampleTablePanel.addCellAdjustmentButtons(toolBarRightPanel, modelWizard, false);
        // Draws cells of column class ClassificationFactor, the objects createVOVector puts in the
        // Model classes column, with the sample's root class name and color.
        table.setDefaultRenderer(ClassificationFactor.class, new ClassificationFactorCellRenderer());

        // Add components
        setLeftSettingsPanel(selectInformationPanel);
        setRightSettingsPanel(new VariableSettingsPanel(modelWizard, sampleTablePanel, analyse, model));
        
        // Initial row load, using the segmentation level and hash id the model carries.
        setSegmentationLevel(analyse, new SegmentationIdentifier(model.getSegmentationLevel(), model.getSegmentationHashId()));
    }

    /**
     * Counts rows per category value index split into train (0), test (1) and excluded (2). The
     * array has getMaxIndex() + 1 rows, so a value's integer part indexes it directly. Rows with
     * no value for the factor are skipped. Excluded rows are counted in column 2 whatever their
     * test flag, so a row is counted in exactly one column.
     */
    private int[][] getClassSummary(final JTable table, final CategoryFactor factor) {
        final int[][] summary = new int[factor.getMaxIndex() + 1][3];

        for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
            final SampleClass sampleClass = (SampleClass)table.getValueAt(rowIndex, includeColumn);
            final Float value = sampleClass.getSample().getVariableValue(factor);
            if (value != null) {
                if (sampleClass.isIncluded()) {
                    if (sampleClass.getTest().isIncluded()) {
                        // Test
                        summary[value.intValue()][1]++;
                    }
                    else {
                        // Train
                        summary[value.intValue()][0]++;
                    }
                }
                else {
                    // Not included
                    summary[value.intValue()][2]++;
                }
            }
        }

        return summary;
    }

    private void setSegmentationLevel(final Analyse analyse, final SegmentationIdentifier identifier) {
        // Rebuilds the rows only when the level or the hash id differs from the stored pair;
        // otherwise it just refreshes the existing rows.
        if (segmentationLevel != identifier.Level || segmentationHashId != identifier.HashId) {
            segmentationLevel = identifier.Level;
            segmentationHashId = identifier.HashId;
            // Stores the new pair first, so a repeat call with the same identifier takes the cheap
            // updateTable branch.
            selectInformationPanel.setSegmentationLevel(segmentationLevel, segmentationHashId);

            // Update segmentation node
            final Group group = analyse.getFirstGroup();
            // The node list comes from the parent of the analysis's first group. With no group
            // there are no nodes and no Segmentation column.
            segmentationNodes = group == null ? null : group.getParent().getSegmentationNodes(segmentationLevel, segmentationHashId);

            // The counter numbers samples across all groups and measurements in sorted order. That
            // index is later passed to model.sampleIsIncluded and sampleIsIncludedForTest, so this
            // iteration order decides which model flags each row receives.
            int sampleCounter = 0;
            final ArrayList<SampleClass> samples = new ArrayList<>();
            for (final AnalyseSpectralGroup gr : MeasurementDataSource.getSortedGroups(analyse.getGroups())) {
                // Iterates over all measurements.
                for (final Measurement m : MeasurementDataSource.getSortedMeasurements(gr)) {
                    // Measurements without data add no rows and consume no indices.
                    if (m.hasData()) {
                        // Only samples belonging to the current segmentation level and hash id
                        // become rows.
                        for (final Sample s : m.getSamples(new SegmentationIdentifier(segmentationLevel, segmentationHashId))) {
                            samples.add(new SampleClass(s, sampleCounter++));
                        }
                    }
                }
            }
            // The second argument is the first row, or null when there are no samples.
            sampleTablePanel.setTableList(samples, samples.isEmpty() ? null : samples.get(0));
        }
        else {
            sampleTablePanel.updateTable();
        }
    }

    @Override
    public LeaveResult checkValidContent(final WizardControlCallback callback) {
        if (sampleTablePanel.getTable().getRowCount() == 0) {
            BreezeOptionDialog.showDialog(mainpanel, MessageType.INFORMATION_OPTION.createConfig().setTitle("No samples").setText("No samples are available"));
            return LeaveResult.Failed;
        }
        if (!hasIncluded()) {
            BreezeOptionDialog.showDialog(mainpanel,
                    MessageType.INFORMATION_OPTION.createConfig().setTitle("No samples included").setText("At least one sample must be included"));
            return LeaveResult.Failed;
        }

        return LeaveResult.Ok;
    }

    /**
     * Stops at the first included row. An empty table returns false.
     */
    private boolean hasIncluded() {
        final BreezeTable table = sampleTablePanel.getTable();
        for (int i = 0; i < table.getRowCount(); i++) {
            if (((BreezeIntervalClass)table.getValueAt(i, includeColumn)).isIncluded()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getType() {
        return "PPSelectSamplePanel";
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // A white background with a grid bag layout: toolbar buttons in row 1, column 0; cell
        // adjustment buttons in row 1, column 1; and the table below spanning both columns.
        setBackground(new java.awt.Color(255, 255, 255));
        setLayout(new java.awt.GridBagLayout());

        toolBarPanel.setOpaque(false);

        // Include and Exclude set the flag only on the selected rows. Include Only first clears
        // the flag on every row, so with rows A, B and C included and only B selected, just B
        // stays included.
        toolBarPanel.add(EntryMainHelper.createButton("Include", "include", () -> changeIncluded(true, false)));
        toolBarPanel.add(EntryMainHelper.createButton("Include Only", "include_only", () -> changeIncluded(true, true)));
        toolBarPanel.add(EntryMainHelper.createButton("Exclude", "exclude", () -> changeIncluded(false, false)));

        toolBarPanel.add(createSeparatorPanel());

        // Moves the selected rows into the test or train set without touching their include flag.
        toolBarPanel.add(EntryMainHelper.createButton("includeTestButton", "Test", "testset", () -> changedTrainTest(true)));
        toolBarPanel.add(EntryMainHelper.createButton("includeTrainButton", "Train", "trainset", () -> changedTrainTest(false)));

        toolBarPanel.add(createSeparatorPanel());

        // Guards against an empty table, where the interval 0 to -1 would be out of range.
        toolBarPanel.add(EntryMainHelper.createButton("Select all", "selectall", () -> {
            if (sampleTablePanel.getTable().getRowCount() > 0) {
                sampleTablePanel.getTable().setRowSelectionInterval(0, sampleTablePanel.getTable().getRowCount() - 1);
            }
        }));

        toolBarPanel.add(EntryMainHelper.createButton("Deselect all", "deselectall", () -> {
            sampleTablePanel.getTable().clearSelection();
        }));

        toolBarPanel.add(createSeparatorPanel());

        // Opens the balance dialog, which rewrites the train flags through the model.
        toolBarPanel.add(EntryMainHelper.createButton("Balance Train", "open_modal", () -> balanceModelTrainData()));

        final JPanel toolBarRowPanel = new JPanel(new GridBagLayout());
        toolBarRowPanel.setOpaque(false);
        toolBarRightPanel.setOpaque(false);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        toolBarRowPanel.add(toolBarPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        toolBarRowPanel.add(toolBarRightPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        sampleTablePanel.setName("sampleTable"); // NOI18N
        sampleTablePanel.setOpaque(false);
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // REMAINDER lets the table span both toolbar columns, and the weights give it all spare
        // space.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        toolBarRowPanel.add(sampleTablePanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        add(toolBarRowPanel, gridBagConstraints);

    }

    /**
     * Builds a 10 by 35 pixel transparent panel whose vertical separator stretches to its full
     * height. It is used between toolbar button groups.
     */
    public static JComponent createSeparatorPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setMinimumSize(new Dimension(10, 35));
        panel.setPreferredSize(new Dimension(10, 35));

        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0f;
        panel.add(new BreezeSeparator.Vertical(), gridBagConstraints);

        return panel;
    }

    /**
     * On confirm, a progress dialog pushes the table's current include and test flags into the
     * model, lets the model balance the train data using the radio button choices, and then copies
     * the resulting flags back into the table rows.
     */
    private void balanceModelTrainData() {
        BreezeOptionDialog.showDialog(getFrame(),
                MessageType.CONFIRM_OPTION.createConfig()
                        .setColor(BreezeType.Analyse.getColor()).setTitle("Balance")
                        .setCustomPanel(new BalancePanel())
                        .setActionListener(l -> {

                            final BalancePanel panel = (BalancePanel)l.getBreezeCustomPanel();

                            BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                                @Override
                                public void runAction() throws Exception {
                                    // Must run before balancing, so the model works on the flags
                                    // the user has just edited rather than on its previous state.
                                    model.updateSampleInclusionAndTestFlags(getProgressManager(), getSampleIndex(), getTestIndex());

                                    model.balanceTrainData(getProgressManager(), panel.isIncludedOnly(), panel.isRandom());
                                    // Pulls the balanced flags back into the rows and refreshes
                                    // the counts. Without this the table would still show the
                                    // flags from before balancing.
                                    updateTableAndInformation();
                                    repaint();
                                }

                            }, "Balancing model", 0);
                        }));
    }

    /**
     * The selected values are the row objects, cast to SampleClass here. true marks them as test,
     * false as train. The information panel is refreshed because the counts change.
     */
    private void changedTrainTest(final boolean toTest) {
        for (final SampleClass bic : (List<SampleClass>)sampleTablePanel.getSelectedValues()) {
            bic.test.setIncluded(toTest);
        }
        sampleTablePanel.repaint();
        selectInformationPanel.updateInformation(sampleTablePanel);
    }

    /**
     * include sets or clears the flag on the selected rows. selectNone first clears it on every
     * table row, which produces the Include Only behaviour.
     */
    private void changeIncluded(boolean include, boolean selectNone) {
        if (selectNone) {
            final BreezeTable table = sampleTablePanel.getTable();
            for (int i = 0; i < table.getRowCount(); i++) {
                ((BreezeIntervalClass)table.getValueAt(i, includeColumn)).setIncluded(false);
            }
        }
        for (BreezeIntervalClass bic : ((List<BreezeIntervalClass>)sampleTablePanel.getSelectedValues())) {
            bic.setIncluded(include);
        }
        sampleTablePanel.repaint();
        selectInformationPanel.updateInformation(sampleTablePanel);
    }

    /**
     * Turns each SampleClass into a row vector and builds the matching header. The column order is
     * Sample, Type, optional Model classes, Measurement, Thumbnail, Group, optional Segmentation,
     * identifiers, category factors, property factors and sample descriptors, and both methods
     * must keep the same order and conditions.
     */
    private class SampleTableModel extends DefaultBreezeTableImpl {
        private final Analyse analyse;

        public SampleTableModel(final Analyse group) {
            this.analyse = group;
        }

        @Override
        public Vector createVOVector(final Object object) {
            final Vector vector = new Vector();
            final SampleClass sc = (SampleClass)object;

            final Sample s = sc.sample;
            final Measurement mes = s.measurement();
            final Group inParent = mes.getParent();

            // Special.
            vector.add(sc);
            // The include object and the test object go first, at includeColumn and testColumn.
            vector.add(sc.test);

            // Each row gets its own wrapper around the same classification model; the renderer
            // resolves the row's class from the sample.
            if (analyse.getModelMethod().isClassification()) {
                vector.add(new ClassificationFactor((IClassificationModel)model));
            }

            // Add measurement specific items.
            vector.add(mes);
            vector.add(new ThumbnailSample(mes.getCustomImageFile(), mes, s));
            vector.add(inParent);

            // Segmentation node, or N/A if not found.
            if (segmentationNodes != null && segmentationNodes.size() > 1) {
                final SegmentationNode node = segmentationNodes.getSegmentation(s.getSegmentationHashId());
                if (node != null) {
                    vector.add(node);
                }
                else {
                    vector.add("N/A");
                }
            }

            // Add identifiers.
            for (final Identifier id : inParent.getIdentifiers()) {
                vector.add(id);
            }

            // Add category factors.
            for (final CategoryFactor cf : inParent.getCategoryFactors()) {
                vector.add(cf);
            }

            // Add property factors.
            for (final PropertyFactor pf : inParent.getPropertyFactors()) {
                vector.add(pf);
            }

            // The descriptor cells use the analysis's segmentation identifier, the same one
            // getTableHeader passes to getDescriptorNodes.
            final SegmentationIdentifier segIdent = analyse.getSegmentationIdentifier();
            MeasurementTableModel.addSampleDescriptors(vector, s, false,
                    mes, inParent, TableSource.Table, segIdent);
            
            return vector;
        }

        @Override
        public List<Object> getTableHeader(final List list) {
            final ArrayList<Object> header = new ArrayList<>(Arrays.asList(new String[] { "Sample", "Type" }));
            if (analyse.getModelMethod().isClassification()) {
                header.add("Model classes");
            }
            header.addAll(Arrays.asList(new String[] { "Measurement", "Thumbnail", "Group" }));

            // Must match the condition in createVOVector, otherwise every later header would sit
            // over the wrong cells.
            if (segmentationNodes != null && segmentationNodes.size() > 1) {
                header.add("Segmentation");
            }

            // All identifier, factor and descriptor header names come from this first group.
            final Group analyseGroup = analyse.getFirstGroup();

            for (final Identifier id : analyseGroup.getIdentifiers()) {
                header.add(id.getName());
            }
            for (final CategoryFactor cf : analyseGroup.getCategoryFactors()) {
                header.add(cf.toString());
            }
            for (final PropertyFactor pf : analyseGroup.getPropertyFactors()) {
                header.add(pf.toString());
            }
            
            final SegmentationIdentifier segIdent = analyse.getSegmentationIdentifier();
            final Collection nodes = MeasurementTableModel.getDescriptorNodes(analyseGroup.getParent(), false, TableSource.Table, segIdent);
            for (final Object node : nodes) {
                header.add(ReportUtils.serializeHeader(node));                
            }
            return header;
        }

        /**
         * Refreshes the information panel preview with the currently selected samples.
         */
        @Override
        public void valueChanged() {
            showPreviewOnSelected();
        }

    }

    @Override
    public void settingsToggled(boolean left, boolean right) {
        showPreviewOnSelected();

        SwingUtilities.invokeLater(() -> sampleTablePanel.updateColumnWidth());

    }

    /**
     * Collects the Sample of each selected SampleClass for the preview. A null selection or
     * non-SampleClass values yield an empty or shorter list.
     */
    private void showPreviewOnSelected() {
        List selectedValues = sampleTablePanel.getSelectedValues();
        List<Sample> samples = new ArrayList<>();
        if (selectedValues != null) {
            for (Object value : selectedValues) {
                if (value instanceof SampleClass sc) {
                    samples.add(sc.sample);
                }
            }
        }
        selectInformationPanel.setData(samples);
    }

    // ===============================================================
    // CLASS SampleClass
    // ===============================================================
    /**
     * Binding the {@link Sample} class to an {@link TrainTestClass}.
     */
    public static class SampleClass extends BreezeIndexIntervalClass {

        /**
         * The table row's identity; it also carries the include flag through its superclass.
         */
        public final Sample sample;
        public final TrainTestClass test;

        /**
         * The sample and its test object share one index, the sequence number given in
         * setSegmentationLevel.
         */
        public SampleClass(final Sample sample, final int index) {
            super(index);
            this.sample = sample;
            this.test = new TrainTestClass(this, index);
            // New rows start in the train set until updateTableAndInformation copies the model's
            // test flags in.
            this.test.setIncluded(false); // By default not included in test set.
        }

        @Override
        public String toString() {
            // The Sample column shows the sample's recursive name using the index label.
            return sample.getRecursiveName(Sample.DefaultSampleLabel.IDX);
        }

        public TrainTestClass getTest() {
            return test;
        }

        public Sample getSample() {
            return sample;
        }

        public Measurement getMeasurement() {
            return sample.measurement();
        }

    }

    /**
     * This class represents a table entry in the table panels. The {@code TrainTestClass} binds itself to the {@code SampleClass} and can visualize certain
     * rows differently.
     */
    public static class TrainTestClass extends BreezeIndexIntervalClass {

        /**
         * trainColor is a fixed color, and testColor is a translucent blue with alpha 100.
         * getIntervalColor always returns testColor, which marks rows whose test flag is set.
         */
        public static final Color trainColor = RtPerfectSpread.getColorFromString("#00AE7E");
        public static final Color testColor = new Color(0, 155, 255, 100);

        private final BreezeIntervalClass parent;

        public TrainTestClass(final BreezeIntervalClass parent, final int index) {
            super(index);
            this.parent = parent;
        }

        @Override
        public String toString() {
            // An included flag here means the row belongs to the test set, so the Type column
            // reads Test or Train.
            return isIncluded() ? "Test" : "Train";
        }

        /**
         * Links the test object back to its SampleClass row.
         */
        @Override
        public BreezeIntervalClass getParent() {
            return parent;
        }

        @Override
        public Color getIntervalColor() {
            return testColor;
        }
    }

    @Override
    public boolean showRightSettingsPanel() {
        return false;
    }

    @Override
    public void enterStep() {
        setSegmentationLevel(model.getAnalyse(), model.getSegmentationIdentifier());
        updateTableAndInformation();
        SwingUtilities.invokeLater(() -> settingsToggled(true, true));
    }

    // Copies the model's inclusion and test flags into the table rows.
    private void updateTableAndInformation() {
        final JTable table = sampleTablePanel.getTable();
        for (int i = 0; i < table.getRowCount(); i++) {
            final SampleClass sampleClass = (SampleClass)table.getValueAt(i, includeColumn);
            // The row's index, assigned in setSegmentationLevel, selects which model flag applies
            // to it.
            sampleClass.setIncluded(model.sampleIsIncluded(sampleClass.getIndex()));
            sampleClass.getTest().setIncluded(model.sampleIsIncludedForTest(sampleClass.getIndex()));
        }
        selectInformationPanel.updateInformation(sampleTablePanel);
    }

    @Override
    public LeaveResult leaveStep(final WizardControlCallback callback, final boolean apply) {
        if (apply) {
            return WizardPanel.LeaveProgressAction.create(getFrame(), callback, manager -> {
                model.updateSampleInclusionAndTestFlags(manager, getSampleIndex(), getTestIndex());
                model.applyChanges(manager);
            }, "Applying changes");
        }
        return LeaveResult.Ok;
    }

    /**
     * One entry per table row, taken from the include column.
     */
    private boolean[] getSampleIndex() {
        return SelectHelper.getIndex(sampleTablePanel.getTable(), includeColumn);
    }

    /**
     * One entry per table row, taken from the test column.
     */
    private boolean[] getTestIndex() {
        return SelectHelper.getIndex(sampleTablePanel.getTable(), testColumn);
    }

    /**
     * Returns true at the first row marked as test, and false for an empty table.
     */
    protected boolean anyTestObjects() {
        final boolean[] testIndex = getTestIndex();
        for (int i = 0; i < testIndex.length; i++) {
            if (testIndex[i]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    @Override
    public void showEntry(final Object entry, final Object source) {}

    /**
     * A collapsible Select rows by section with a two-column grid of buttons. Each button hands
     * the shared table panel to a TableSettingsPanel selection helper, so these buttons change the
     * selection, not the flags.
     */
    public static class VariableSettingsPanel extends DefaultSettingsPanel {
        @Override
        public String getDescription() {
            return "Select";
        }

        public VariableSettingsPanel(final BreezeMainPanel panel, final BreezeTablePanel sampleTablePanel, final Analyse analyse, final Model model) {
            // Select section.
            final JPanel selectPanel = addCollapseSection("Select rows by", false).getPanel();
            java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.insets = new Insets(10, 0, 0, 0);

            selectPanel.add(EntryMainHelper.createButton("Interval", "selectby/Select_By_Interval", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectByInterval(panel, sampleTablePanel)),
                    gridBagConstraints);
            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.insets = new Insets(10, 0, 0, 0);
            selectPanel.add(
                    EntryMainHelper.createButton("Class", "selectby/Select_By_Class", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectByClass(panel, sampleTablePanel, analyse.getWorkflow())),
                    gridBagConstraints);

            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.insets = new Insets(10, 0, 0, 0);
            selectPanel.add(EntryMainHelper.createButton("Property value", "selectby/Select_By_Value", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectByValue(panel, sampleTablePanel, analyse.getWorkflow())),
                    gridBagConstraints);
            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.insets = new Insets(12, 0, 0, 0);
            selectPanel.add(EntryMainHelper.createButton("Random percentage", "selectby/Select_By_Random", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectByRandom(panel, sampleTablePanel)),
                    gridBagConstraints);

            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.insets = new Insets(12, 0, 0, 0);
            // Opens a binning dialog that, on confirm, applies the chosen percentage to the model
            // and the table.
            final JComponent btn = EntryMainHelper.createButton("Model binning", BreezeType.Analyse.getIcon(), () -> {
                BreezeOptionDialog.showDialog(panel.getFrame(), MessageType.CONFIRM_OPTION.createConfig()
                        .setColor(panel.getPageColor())
                        .setTitle("Select by model binning")
                        .setText("Selects a specified percentage evenly from the model space.")
                        .setHeight(250)
                        .setCustomPanel(new SelectBinningPanel())
                        .setActionListener(l -> {
                            final SelectBinningPanel binPanel = (SelectBinningPanel)l.getBreezeCustomPanel();
                            binPanel.apply(model, sampleTablePanel.getTable());
                        })

                );
            });
            // Binning is disabled when the model is a SampleModel.
            btn.setEnabled(!(model instanceof SampleModel));
            selectPanel.add(btn, gridBagConstraints);
            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 3;
            gridBagConstraints.insets = new Insets(12, 0, 0, 0);
            selectPanel.add(EntryMainHelper.createButton("Included", "include_only", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectIncExc(panel, sampleTablePanel, true)), gridBagConstraints);

            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 3;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.insets = new Insets(12, 0, 0, 0);
            selectPanel.add(EntryMainHelper.createButton("Excluded", "exclude", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectIncExc(panel, sampleTablePanel, false)), gridBagConstraints);

        }

    }

    // ===============================================================
    // CLASS ClassificationFactor
    // ===============================================================
    /**
     * Simple wrapper class for the classification model. Mainly used in table cell rendering to display model class.
     */
    public static class ClassificationFactor {

        /**
         * The classification model whose factor decides each row's class.
         */
        private final IClassificationModel model;

        public ClassificationFactor(final IClassificationModel model) {
            this.model = model;
        }

        /**
         * Resolves the root class of the sample's value for the model's factor. If nothing is
         * found, it retries with the factor of the same name from the sample's measurement
         * workflow. It returns null for a null sample, a null factor or no match.
         */
        public CatClass getRootClass(final Sample sample) {
            final CategoryFactor factor = model.getFactor();
            if (sample != null && factor != null) {
                final SampleValues sv = sample.getSampleValues();

                // Returns the root class of the sample's class.
                final CatClass cls = getCatClass(sv, factor);
                if (cls == null) {
                    // Try to fetch the category factor by name
                    final CategoryFactor namedCategoryFactor = sample.measurement().getWorkflow().getCategoryFactors().getByName(factor.getName());
                    if (namedCategoryFactor != null) {
                        return getCatClass(sv, namedCategoryFactor);
                    }
                }
                return cls;
            }

            return null;
        }

        /**
         * The value's integer part selects the class by value index, and the result is that
         * class's root. A missing value or an unknown index gives null.
         */
        private CatClass getCatClass(final SampleValues sv, final CategoryFactor factor) {
            final Float value = sv.getValue(factor);
            if (value != null) {
                final CatClass catClass = factor.getClassByValueIdx(value.intValue());
                if (catClass != null) {
                    return factor.getRootClass(catClass);
                }
            }
            return null;
        }

        /**
         * Orders two samples by the class index of their root classes. With no factor every pair
         * compares as equal.
         */
        public int compare(final Sample o1, final Sample o2) {
            final CategoryFactor factor = model.getFactor();
            if (factor != null) {
                final CatClass cls1 = getRootClass(o1);
                final CatClass cls2 = getRootClass(o2);
                return Float.compare(factor.getClassIndex(cls1), factor.getClassIndex(cls2));
            }
            return 0;
        }
    }

    // ===============================================================
    // CLASS ClassificationFactorCellRenderer
    // ===============================================================
    /**
     * Renders the classification factor.
     */
    public static class ClassificationFactorCellRenderer extends BreezeTableCellRenderer {

        /**
         * The sample and class are set for each cell in getTableCellRendererComponent and read by
         * paintComponent. cls is reset on every call so one cell's class does not carry over to
         * the next.
         */
        private Sample sample;
        private CatClass cls = null;

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object obj, final boolean selected, final boolean focused, final int row, final int col) {
            sample = getSampleAt(table, row);
            cls = null;
            String text = "-";
            if (obj instanceof ClassificationFactor) {
                final CatClass rootClass = ((ClassificationFactor)obj).getRootClass(sample);
                // A root class that is not included renders as "-" with no class color, the same
                // as a missing class.
                if (rootClass != null && rootClass.isIncluded()) {
                    cls = rootClass;
                    text = cls.getName();
                }
            }

            return super.getTableCellRendererComponent(table, text, selected, focused, row, col);
        }

        @Override
        protected void paintComponent(final Graphics g0) {
            // Fills the background first, lets CatClass draw the class marker (cls may be null),
            // and then has the UI paint the text on top.
            g0.setColor(getBackground());
            g0.fillRect(0, 0, getWidth(), getHeight());

            CatClass.render(g0, cls, getWidth(), getHeight());

            getUI().paint(g0, this);
        }

    }

    /**
     * The balance dialog's options: which rows to balance (only included rows, the default, or all
     * rows) and how to pick them (interval, the default, or random).
     */
    public static class BalancePanel extends AbstractBreezeCustomPanel {

        private final BreezeRadioButton includeOnly;
        private final BreezeRadioButton includeAll;
        private final BreezeRadioButton intervalSelection;
        private final BreezeRadioButton randomSelection;

        public BalancePanel() {
            super();

            setLayout(new GridBagLayout());
            setOpaque(false);

            // Each add passes the current component count, which grows by one with every add.
            add(new BreezeLabel("Balance train data:", false, 16), GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(10, 0, 0, 0)));

            final ButtonGroup butGr = new ButtonGroup();
            includeOnly = new BreezeRadioButton("Only included", butGr, true);
            add(includeOnly, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 20, 0, 0)));

            includeAll = new BreezeRadioButton("All", butGr, false);
            add(includeAll, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 20, 0, 0)));

            add(new BreezeLabel("Selection:", false, 16), GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(10, 0, 0, 0)));

            final ButtonGroup butGrSel = new ButtonGroup();
            intervalSelection = new BreezeRadioButton("Interval", butGrSel, true);
            add(intervalSelection, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 20, 0, 0)));

            randomSelection = new BreezeRadioButton("Random", butGrSel, false);
            add(randomSelection, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 20, 0, 0)));
        }

        /**
         * Read directly by balanceModelTrainData's confirm listener, along with isRandom.
         */
        public boolean isIncludedOnly() {
            return includeOnly.isSelected();
        }

        public boolean isRandom() {
            return randomSelection.isSelected();
        }

        @Override
        public Object getResult() {
            // The dialog's result is unused; the options are read through the getters instead.
            return null;
        }

    }

    // ===============================================================
    // CLASS SampleTablePopup
    // ===============================================================
    /**
     * The {@code SampleTablePopup} class is responsible for showing popup menu when the user is right clicking in the sample table.
     */
    public static class SampleTablePopup extends MouseAdapter {

        /**
         * The panel whose frame hosts the context menu and whose page color styles the dialogs.
         */
        private final EntryMainPanel mainPanel;
        private final BreezeTablePanel tablePanel;

        public SampleTablePopup(final EntryMainPanel panel, final BreezeTablePanel tablePanel) {
            this.mainPanel = panel;
            this.tablePanel = tablePanel;
        }

        /**
         * On a right click, the menu offers a summary based on what the clicked column holds,
         * judged by its value in row 0. A property factor opens a summary view, and a category
         * factor opens an HTML table of per-class counts.
         */
        @Override
        public void mousePressed(final MouseEvent evt) {
            if (SwingUtilities.isRightMouseButton(evt)) {

                final BreezeContextMenu menu = new BreezeContextMenu(mainPanel.getFrame(), BreezeType.Analyse.getColor());
                final BreezeFrame frame = mainPanel.getFrame();

                final JTable table = tablePanel.getTable();
                final int col = table.columnAtPoint(evt.getPoint());

                final Object value = table.getValueAt(0, col);
                if (value instanceof SampleVariableOrIdentifier) {

                    final SampleVariableOrIdentifier factor = (SampleVariableOrIdentifier)value;

                    if (factor instanceof PropertyFactor) {
                        menu.addSeparator();
                        menu.addButtonCloseClick("Show summary", () -> {

                            BreezeOptionDialog.showDialog(frame, MessageType.INFORMATION_OPTION.createConfig().setColor(mainPanel.getPageColor()).setTitle("Summary").setText("")
                                    .setCustomPanel(new ViewPanelCustomPanel(new SummaryViewContainer(mainPanel, value, tablePanel.getEntry(), "Property"), tablePanel.getEntry(), 0.85)));

                        });
                    }
                    if (factor instanceof CategoryFactor) {
                        menu.addSeparator();
                        menu.addButtonCloseClick("Summary", () -> {
                            final CategoryFactor cf = (CategoryFactor)factor;
                            final StringBuffer htmlString = new StringBuffer();
                            htmlString.append("<table style=\"width:100%\">");

                            htmlString.append("<tr>");
                            htmlString.append("<th style=\"width:40%\" align=\"left\">Name</th>");
                            htmlString.append("<th align=\"right\">Number</th>");
                            htmlString.append("<th align=\"right\">Percent</th>");
                            htmlString.append("</tr>");

                            final int[] classSummary = getClassSummary(table, cf);

                            for (final CatClass cc : cf.getAllClasses()) {
                                htmlString.append("<tr>");
                                htmlString.append("<td>");
                                htmlString.append(cc.getName());
                                htmlString.append("</td>");

                                htmlString.append("<td align=\"right\">");
                                // Counts are indexed by the class index. The helper below fills
                                // them by the value's integer part.
                                final int sum = classSummary[cf.getClassIndex(cc)];
                                htmlString.append(sum);
                                htmlString.append("</td >");

                                htmlString.append("<td align=\"right\">");
                                // The percentage denominator is every table row, including rows
                                // with no value for the factor, so the shares can add up to less
                                // than 100%.
                                htmlString.append(RtDataFormat.toPercent(sum / (float)table.getRowCount()));
                                htmlString.append("</td>");
                                htmlString.append("</tr>");
                            }

                            htmlString.append("<tr>");
                            htmlString.append("</tr>");

                            htmlString.append("<tr>");

                            htmlString.append("<th align=\"left\">Total</th>");
                            htmlString.append("<th align=\"right\">");
                            htmlString.append(table.getRowCount());
                            htmlString.append("</th>");
                            htmlString.append("</tr>");

                            htmlString.append("</table>");

                            BreezeOptionDialog.showDialog(frame, MessageType.INFORMATION_OPTION.createConfig().setColor(mainPanel.getPageColor()).setTitle(cf.getName() + " summary")
                                    .setText("").setCustomPanel(new BreezeHtmlPanel(htmlString.toString())));
                        });

                    }

                }

                // The menu is added and positioned only when resize reports true.
                if (menu.resize()) {
                    frame.addPage(menu);
                    menu.setPositionLater(evt);
                }
            }
        }

        /**
         * Counts rows per category value index, reading the SampleClass in column 0 and ignoring
         * the include and test flags. Rows with no value are skipped.
         */
        private int[] getClassSummary(final JTable table, final CategoryFactor factor) {
            final int[] summary = new int[factor.getMaxIndex() + 1];

            for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
                final Float value = ((SampleClass)table.getValueAt(rowIndex, 0)).getSample().getVariableValue(factor);
                if (value != null) {
                    summary[value.intValue()]++;
                }
            }

            return summary;
        }
    }
}
