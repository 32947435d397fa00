/*
 * Wizard step that lists, in a sortable table, the samples of those measurements in an analyse's
 * groups that have data, at the model's segmentation level. In the table the user marks each
 * sample as included or excluded and, separately, as train or test. The first two cells of each
 * row are a SampleClass and its TrainTestClass, and their flags are the working state. The
 * toolbar, the select-by panel and the balance dialog edit those flags and then refresh the left
 * information panel. Entering the step loads the flags from the model by sample index, and leaving
 * forward writes them back through updateSampleInclusionAndTestFlags and applyChanges under a
 * progress dialog.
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
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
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
import se.telsatia.breeze.frontend.main.record.panel.EditMeasurementTableInteraction;
import se.telsatia.breeze.frontend.main.record.panel.SelectBinningPanel;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.AbstractModelWizard;

public class SelectSamplePanelStep extends AbstractViewPanel implements WizardStep {

  /**
   * Column positions of the SampleClass and TrainTestClass cells; they must match the first two
   * entries that createVOVector adds to each row.
   */
  private final int includeColumn = 0;
  private final int testColumn = 1;

  /**
   * Row object for one sample. Its own included flag is the include/exclude state, and its index
   * is the sample's position in the list built by setSegmentationLevel, which is the key used to
   * query the model for flags.
   */
  public static class SampleClass extends BreezeIndexIntervalClass {

    public final Sample sample;
    public final TrainTestClass test;

    public SampleClass(final Sample sample, final int index) {
      super(index);
      this.sample = sample;
      // A new row starts on the Train side until enterStep or balancing loads the model's flags.
      this.test = new TrainTestClass(this, index);
      this.test.setIncluded(false);
    }

    @Override
    public String toString() {
      return this.sample.getRecursiveName(Sample.DefaultSampleLabel.IDX);
    }

    public TrainTestClass getTest() {
      return this.test;
    }
    
    public Sample getSample() {
      return this.sample;
    }
    
    public Measurement getMeasurement() {
      return this.sample.measurement();
    }
    
  }
  

  /**
   * Second-column cell of a row. Its flag is the train/test choice and is kept apart from whether
   * the row itself is included.
   */
  public static class TrainTestClass extends BreezeIndexIntervalClass {

    public final static Color trainColor = RtPerfectSpread.getColorFromString("#00AE7E");
    /**
     * Semi-transparent blue (alpha 100 of 255), returned as the interval colour for every
     * test-column cell.
     */
    public final static Color testColor = new Color(0,155,255,100);
    private final BreezeIntervalClass parent;

    public TrainTestClass(final BreezeIntervalClass parent, final int index) {
      super(index);
      this.parent = parent;
    }

    // Included means the sample belongs to the test set.
    @Override
    public String toString() {
      return isIncluded() ? "Test" : "Train";
    }

    @Override
    public BreezeIntervalClass getParent() {
      return this.parent;
    }

    @Override
    public Color getIntervalColor() {
      return testColor;
    }
  }
  private final BreezeTablePanel sampleTablePanel = new BreezeTablePanel();
  private final SelectInformationPanel selectInformationPanel;
  private final ViewClass viewClass;
  private final Model.ModelWithSample model;
  
  /**
   * Segmentation identifier of the current table contents. setSegmentationLevel rebuilds the rows
   * only when the requested pair differs from it; -1 with a null hash id is the state before the
   * first call.
   */
  private int segmentationLevel = -1;
  /**
   * Nodes of the first group's parent at the cached level, or null when the analyse has no group.
   * The table model reads this to decide whether a Segmentation column exists.
   */
  private SegmentationNodeList segmentationNodes;
  private String segmentationHashId;

  /**
   * Builds the components, installs the table model, picks the information-panel variant, then
   * loads rows for the model's segmentation level. The information panel must exist before
   * setSegmentationLevel runs, because that method forwards the level to it.
   */
  public SelectSamplePanelStep(AbstractModelWizard mainPanel, final Analyse analyse, final Model.ModelWithSample model) {
    super(mainPanel);
    this.model = model;
    initComponents();
    viewClass = new se.telsatia.breeze.frontend.common.view.ViewClass("Samples", "Select samples", this);
    JTable table = sampleTablePanel.getTable();
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Row values come from SampleTableModel, which reads this panel's segmentationNodes and model
    // fields.
    sampleTablePanel.initTable(new SampleTableModel(analyse), null, false);
    sampleTablePanel.setSortable(true);
    sampleTablePanel.addRowHeader();
    // Classification models get an information panel with a callback that builds an HTML table of
    // per-class Train, Test and Excluded counts and shows it in a dialog.
    if (model instanceof Model.IClassificationModel cmodel) {
      selectInformationPanel = new SelectInformationPanel(true, true, 
              10, () -> {
        CategoryFactor category = cmodel.getFactor();
        StringBuffer sb = new StringBuffer();
        sb.append("<table style=\"width:100%\"><tr>");
        sb.append("<th style=\"width:20%\" align=\"left\">Name</th><th align=\"right\">Train</th><th align=\"right\">Test</th><th align=\"right\">Excluded</th></tr>");
        // summary[classIndex] holds the {train, test, excluded} counts over the current table
        // rows.
        int[][] summary = getClassSummary(table, category);
        // Column totals over every summary row, used as the denominators of the percentages.
        int[] total = new int[3];
        for (int c = 0; c < summary.length; c++) {
          for (int i = 0; i < total.length; i++) {
            total[i] += summary[c][i];
          }
        }
        for (CatClass c : category.getAllClasses()) {
          sb.append("<tr><td>");
          sb.append(c.getName());
          sb.append("</td>");
          int classIndex = category.getClassIndex(c);
          for (int i = 0; i < 3; i++) {
            sb.append("<td align=\"right\">");
            int number = summary[classIndex][i];
            // A zero count leaves the cell empty. A positive count means the column total is
            // positive too, so the division never divides by zero. Example: 3 of 4 train samples
            // in one class show as 3 with 75 percent.
            if (number > 0) {
              sb.append(number);
              sb.append(" (" + RtDataFormat.toPercent((float) number / total[i]) + ")");
            }
            sb.append("</td >");
          }
          sb.append("</tr>");
        }
        // An empty row acts as a spacer before the totals row.
        sb.append("<tr></tr><tr><th align=\"left\">Total</th>");
        for (int i = 0; i < total.length; i++) {
          sb.append("<th align=\"right\">");
          sb.append(total[i]);
          sb.append("</th>");
        }
        sb.append("</tr></table>");
        BreezeOptionDialog.showDialog(mainPanel.getFrame(),
                mainPanel.getPageColor(),
                AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
                category.getName() + " summary",
                "",
                new BreezeHtmlPanel(sb.toString()),
                null,
                null);
      }, analyse, model);
    } else {
      selectInformationPanel = new SelectInformationPanel(true, true, analyse, model);
    }

    // Seeds the information panel's preview settings from the analyse's workflow.
    selectInformationPanel.previewSettingsFromWorkflow(Workflow.getWorkflow(analyse));

    // Any interval change in the include or test column recounts the information panel.
    sampleTablePanel.addIntervalListener(new int[] {includeColumn, testColumn}, () -> {
      selectInformationPanel.updateInformation(sampleTablePanel);
    });
    
    // Cells of the Model classes column are ClassificationFactor objects, so they are drawn by
    // this single renderer instance.
    table.setDefaultRenderer(ClassificationFactor.class, new ClassificationFactorCellRenderer());
    
    setLeftSettingsPanel(selectInformationPanel);
    // Holds the select-by buttons; showRightSettingsPanel returns false for this step.
    setRightSettingsPanel(new VariableSettingsPanel(mainPanel, sampleTablePanel, analyse, model));
    setSegmentationLevel(analyse, new SegmentationIdentifier(model.getSegmentationLevel(), model.getSegmentationHashId()));
  }
  
  /**
   * Counts table rows per class value of the factor into three buckets: 0 is train (included, not
   * test), 1 is test (included and test), 2 is excluded whatever its test flag. Rows whose sample
   * has no value for the factor are skipped. The array has getMaxIndex()+1 rows and the value's
   * integer part is the row index. Example: an included test sample with value 2 adds one to
   * summary[2][1].
   */
  private int[][] getClassSummary(JTable table, CategoryFactor factor) {
    int[][] summary = new int[factor.getMaxIndex() + 1][3];
    for (int i = 0; i < table.getRowCount(); i++) {
      // Column 0 holds the SampleClass; the view's sort order does not change the counts.
      SampleClass sampleClass = (SampleClass) table.getValueAt(i, 0);
      Sample sample = sampleClass.getSample();
      Float variableValue = sample.getVariableValue(factor);
      if (variableValue != null) {
        if (sampleClass.isIncluded()) {
          if (sampleClass.getTest().isIncluded()) {
            summary[variableValue.intValue()][1]++;
          } else {
            summary[variableValue.intValue()][0]++;
          }          
        } else {
          summary[variableValue.intValue()][2]++;
        }
      }
    }
    return summary;
  }
  
  /**
   * Rebuilds the row list when the level differs or the hash id is not the same reference as the
   * cached one; otherwise it only refreshes the existing table. Rows follow sorted groups, then
   * sorted measurements, then each measurement's samples, and that order fixes each SampleClass
   * index.
   */
  private void setSegmentationLevel(final Analyse analyse, final SegmentationIdentifier segmentationIdentifier) {
    if (segmentationLevel != segmentationIdentifier.Level || segmentationHashId != segmentationIdentifier.HashId) {
      segmentationLevel = segmentationIdentifier.Level;
      segmentationHashId = segmentationIdentifier.HashId;
      selectInformationPanel.setSegmentationLevel(segmentationLevel, segmentationHashId);
      Group firstGroup = analyse.getFirstGroup();      
      if (firstGroup != null) {
        // Must be assigned before setTableList, because the table model reads segmentationNodes
        // when it builds headers and rows.
        segmentationNodes = firstGroup.getParent().getSegmentationNodes(segmentationLevel, segmentationHashId);             
      } else {
        segmentationNodes = null;
      }
        
      ArrayList<SampleClass> sList = new ArrayList<>();
      int index = 0;
      for (AnalyseSpectralGroup group : MeasurementDataSource.getSortedGroups(analyse.getGroups())) {
        for (Measurement measurement : MeasurementDataSource.getSortedMeasurements(group)) {
          // Measurements without data contribute no rows.
          if (measurement.hasData()) {
            for (Sample sample : measurement.getSamples(new SegmentationIdentifier(segmentationLevel, segmentationHashId))) {
              // index++ numbers samples consecutively across all groups, starting at 0.
              sList.add(new SampleClass(sample, index++));
            }
          }      
        }
      }
      // The second argument is the first row, or null for an empty list.
      sampleTablePanel.setTableList(sList, sList.isEmpty() ? null : sList.get(0));

    } else {
      // Same segmentation: the rows and their flags are kept and only the display is refreshed.
      sampleTablePanel.updateTable();
    }
  }

  /**
   * Blocks leaving when the table has no rows, and then when no row is included. Each case shows
   * an information dialog and returns Failed.
   */
  @Override
  public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback control) {
    if (sampleTablePanel.getTable().getRowCount() == 0) {
      BreezeOptionDialog.showDialog(this.mainpanel,
              AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
              "No samples", "No samples are available");
      return WizardStep.LeaveResult.Failed;
    }
    if (!hasIncluded()) {
      BreezeOptionDialog.showDialog(this.mainpanel,
              AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
              "No samples included", "At least one sample must be included");
      return WizardStep.LeaveResult.Failed;
    }
    return WizardStep.LeaveResult.Ok;
  }
  
  /**
   * Stops at the first included row; an empty table gives false.
   */
  private boolean hasIncluded() {
    JTable table = sampleTablePanel.getTable();
    for (int i = 0; i < table.getRowCount(); i++) {
      BreezeIntervalClass intervalClass = (BreezeIntervalClass) table.getValueAt(i, includeColumn);
      if (intervalClass.isIncluded()) {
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
   * Lays out a left-aligned toolbar in grid row 1 and the sample table in row 2, where the table
   * takes all the extra space.
   */
  private void initComponents() {
    this.setBackground(new java.awt.Color(255, 255, 255));
    this.setLayout(new GridBagLayout());

    JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    toolBarPanel.setOpaque(false);
    // Include and Exclude change only the selected rows; Include Only first excludes every row.
    toolBarPanel.add(EntryMainHelper.createButton("Include", "include", () -> changeIncluded(true, false)));
    toolBarPanel.add(EntryMainHelper.createButton("Include Only", "include_only", () -> changeIncluded(true, true)));
    toolBarPanel.add(EntryMainHelper.createButton("Exclude", "exclude", () -> changeIncluded(false, false)));
    toolBarPanel.add(SelectSamplePanelStep.createSeparatorPanel());
    // Test and Train change the test flag of the selected rows and leave inclusion alone.
    toolBarPanel.add(EntryMainHelper.createButton("includeTestButton", "Test", "testset", () -> changedTrainTest(true)));
    toolBarPanel.add(EntryMainHelper.createButton("includeTrainButton", "Train", "trainset", () -> changedTrainTest(false)));
    toolBarPanel.add(SelectSamplePanelStep.createSeparatorPanel());
    toolBarPanel.add(EntryMainHelper.createButton("Select all", "selectall", () -> {
      // The guard is needed because with no rows the interval would be 0..-1, which JTable rejects
      // with an IllegalArgumentException.
      if (sampleTablePanel.getTable().getRowCount() > 0) {
        sampleTablePanel.getTable().setRowSelectionInterval(0, sampleTablePanel.getTable().getRowCount() - 1);
      }
    }));
    toolBarPanel.add(EntryMainHelper.createButton("Deselect all", "deselectall", () -> sampleTablePanel.getTable().clearSelection()));
    toolBarPanel.add(SelectSamplePanelStep.createSeparatorPanel());
    toolBarPanel.add(EntryMainHelper.createButton("Balance Train", "open_modal", () -> balanceModelTrainData()));

    JPanel propertiesPanel = new JPanel(new java.awt.GridBagLayout());
    propertiesPanel.setOpaque(false);

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    propertiesPanel.add(toolBarPanel, gridBagConstraints);

    this.sampleTablePanel.setName("sampleTable");
    this.sampleTablePanel.setOpaque(false);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    // A 10 px gap separates the toolbar from the table.
    gridBagConstraints.insets = new Insets(10, 0, 0, 0);
    propertiesPanel.add(sampleTablePanel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    this.add(propertiesPanel, gridBagConstraints);

  }

  /**
   * Fixed 10x35 spacer whose vertical separator stretches to its full height; placed between
   * toolbar button groups.
   */
  public static JComponent createSeparatorPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);
    panel.setMinimumSize(new Dimension(10, 35));
    panel.setPreferredSize(new Dimension(10, 35));
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.VERTICAL;
    constraints.weighty = 1;
    panel.add(new BreezeSeparator.Vertical(), constraints);
    return panel;
  }

  /**
   * Asks for balancing options, then in a progress action pushes the table's current flags to the
   * model, lets the model rebalance its train data, and pulls the resulting flags back into the
   * table. Pushing first makes balancing start from the flags the user sees rather than the
   * model's older ones.
   */
  private void balanceModelTrainData() {
    BreezeOptionDialog.showDialog(getFrame(),
            BreezeType.Analyse.getColor(),
            AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
            "Balance", "",
            new BalancePanel(),
            null,
            (e) -> {
              BalancePanel panel = (BalancePanel) e.getBreezeCustomPanel();
              BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
                @Override
                public void runAction() throws Exception {
                  SelectSamplePanelStep.this.model.updateSampleInclusionAndTestFlags(getProgressManager(), getSampleIndex(), getTestIndex());
                  // isIncludedOnly and isRandom come from the two radio groups; Interval is the
                  // non-random choice.
                  SelectSamplePanelStep.this.model.balanceTrainData(getProgressManager(), panel.isIncludedOnly(), panel.isRandom());
                  updateTableAndInformation();
                  SelectSamplePanelStep.this.repaint();
                }

              }, "Balancing model", 0);
            });
  }

  /**
   * Selected values are SampleClass rows and only their TrainTestClass flag changes. The table is
   * repainted and the information panel recounted so colours and counts follow the new flags.
   */
  private void changedTrainTest(boolean included) {
    List selectedValues = sampleTablePanel.getSelectedValues();
    for (Object object : selectedValues) {
      TrainTestClass trainTestClass = ((SampleClass) object).test;
      trainTestClass.setIncluded(included);
    }
    sampleTablePanel.repaint();
    selectInformationPanel.updateInformation(sampleTablePanel);
  }

  /**
   * With only set, every row is excluded first, so the selected rows end up as the only included
   * ones. Example: with 5 rows and rows 2 and 4 selected, Include Only leaves exactly rows 2 and 4
   * included.
   */
  private void changeIncluded(boolean included, boolean only) {
    if (only) {
      BreezeTable table = sampleTablePanel.getTable();
      for (int i = 0; i < table.getRowCount(); i++) {
        BreezeIntervalClass intervalClass = (BreezeIntervalClass) table.getValueAt(i, includeColumn);
        intervalClass.setIncluded(false);
      }
    }

    List selectedValues = sampleTablePanel.getSelectedValues();
    for (Object object : selectedValues) {
      BreezeIntervalClass intervalClass = (BreezeIntervalClass) object;
      intervalClass.setIncluded(included);
    }
    sampleTablePanel.repaint();
    selectInformationPanel.updateInformation(sampleTablePanel);
  }

  /**
   * Turns each SampleClass into a row vector and builds the matching header list. Both branch on
   * the same conditions (a classification method, more than one segmentation node), so headers and
   * cells stay aligned.
   */
  private class SampleTableModel extends DefaultBreezeTableImpl {

    private final Analyse analyse;

    public SampleTableModel(final Analyse analyse) {
      this.analyse = analyse;
    }

    @Override
    public Vector createVOVector(Object vo) {
      Vector vector = new Vector();
      SampleClass sampleClass = (SampleClass) vo;
      Sample sample = sampleClass.sample;
      Measurement measurement = sample.measurement();
      Group group = measurement.getParent();
      // The first two cells are the include and test objects, read back through includeColumn and
      // testColumn.
      vector.add(sampleClass);
      vector.add(sampleClass.test);
      if (analyse.getModelMethod().isClassification()) {
        // Each row gets a fresh ClassificationFactor; the renderer looks up the row's sample
        // itself.
        vector.add(new ClassificationFactor((Model.IClassificationModel) model));
      }
      vector.add(measurement);
      vector.add(new ThumbnailSample(measurement.getCustomImageFile(), measurement, sample));
      vector.add(group);
      // The Segmentation column exists only with more than one node; a sample with no matching
      // node shows N/A.
      if (segmentationNodes != null && segmentationNodes.size() > 1) {
        SegmentationNode segmentation = segmentationNodes.getSegmentation(sample.getSegmentationHashId());
        if (segmentation != null) {
          vector.add(segmentation);
        } else {
          vector.add("N/A");
        }
      }      
      // Identifier and factor cells are the objects themselves, taken from the sample's own group.
      for (Identifier identifier : group.getIdentifiers()) {
        vector.add(identifier);
      }
      for (CategoryFactor factor : group.getCategoryFactors()) {
        vector.add(factor);
      }
      for (PropertyFactor factor : group.getPropertyFactors()) {
        vector.add(factor);
      }
      SegmentationIdentifier segmentationIdentifier = analyse.getSegmentationIdentifier();
      MeasurementTableModel.addSampleDescriptors(vector, sample, false, measurement, group, MeasurementTableModel.TableSource.Table, segmentationIdentifier);
      return vector;
    }

    @Override
    public java.util.List<Object> getTableHeader(java.util.List vector) {
      // Header names follow the same order as the cells in createVOVector.
      ArrayList<Object> headerList = new ArrayList<>(Arrays.asList("Sample", "Type"));
      if (analyse.getModelMethod().isClassification()) {
        headerList.add("Model classes");
      }
      headerList.addAll(Arrays.asList("Measurement", "Thumbnail", "Group"));
      if (segmentationNodes != null && segmentationNodes.size() > 1) {
        headerList.add("Segmentation");
      }      
      // Identifier, factor and descriptor headers are taken from the first group only, so every
      // row is labelled by that group's lists.
      Group group = analyse.getFirstGroup();
      for (Identifier identifier : group.getIdentifiers()) {
        headerList.add(identifier.getName());
      }
      for (CategoryFactor factor : group.getCategoryFactors()) {
        headerList.add(factor.toString());
      }
      for (PropertyFactor factor : group.getPropertyFactors()) {
        headerList.add(factor.toString());
      }
      SegmentationIdentifier segmentationUid = analyse.getSegmentationIdentifier();
      for (Object node : MeasurementTableModel.getDescriptorNodes(group.getParent(), false, MeasurementTableModel.TableSource.Table, segmentationUid)) {
        headerList.add(ReportUtils.serializeHeader(node));
      }
      return headerList;
    }

    @Override
    public void valueChanged() {
      showPreviewOnSelected();
    }
  }

  @Override
  public void settingsToggled(boolean right, boolean visible) {
    showPreviewOnSelected();
    SwingUtilities.invokeLater(sampleTablePanel::updateColumnWidth);
  }

  /**
   * An empty selection does nothing, so the previous preview stays.
   */
  private void showPreviewOnSelected() {
    List selected = sampleTablePanel.getSelectedValues();
    if (selected.size() > 0) {
      List<Sample> selectedList = new ArrayList<Sample>();
      for (Object obj : selected) {
        Sample si = ((SampleClass) obj).sample;
        selectedList.add(si);
      }
      selectInformationPanel.setData(selectedList);
    }
  }

  /**
   * Cell value for the Model classes column; resolves a sample's root class for the model's
   * category factor.
   */
  public static class ClassificationFactor {

    private final Model.IClassificationModel model;

    public ClassificationFactor(final Model.IClassificationModel model) {
      this.model = model;
    }

    /**
     * Returns null when the sample or the model's factor is null. Otherwise the result is a root
     * class or null, using the workflow factor only when the model's factor yields nothing.
     */
    public CatClass getRootClass(final Sample sample) {
      CategoryFactor categoryFactor = this.model.getFactor();
      if ((sample != null) && (categoryFactor != null)) {
        SampleValues sampleValues = sample.getSampleValues();
        CatClass catClass = getCatClass(sampleValues, categoryFactor);
        if (catClass == null) {
          // Check for a workflow factor with the same name.
          CategoryFactor alternativeFactor = sample.measurement().getWorkflow().getCategoryFactors().getByName(categoryFactor.getName());
          if (alternativeFactor != null) {
            catClass = getCatClass(sampleValues, alternativeFactor);
          }
        }
        return catClass;
      } else {
        return null;
      }
    }

    /**
     * Uses the integer part of the sample's value as the factor's value index. A missing value or
     * an unknown index gives null; otherwise the class's root is returned.
     */
    private CatClass getCatClass(SampleValues sampleValues, CategoryFactor factor) {
      Float value = sampleValues.getValue(factor);
      if (value != null) {
        CatClass catClass = factor.getClassByValueIdx(value.intValue());
        if (catClass != null) {
          return factor.getRootClass(catClass);
        }
      }
      return null;
    }

    /**
     * Orders samples by the class index of their root classes; with no factor, every pair compares
     * equal.
     */
    public int compare(Sample s1, Sample s2) {
      CategoryFactor categoryFactor = this.model.getFactor();
      if (categoryFactor != null) {
        CatClass c1 = getRootClass(s1);
        CatClass c2 = getRootClass(s2);
        return Float.compare(categoryFactor.getClassIndex(c1),
                categoryFactor.getClassIndex(c2));
      } else {
        return 0;
      }
    }
  }

  /**
   * Shows the root class name of the row's sample, or "-" when there is none or the class is not
   * included, and paints the class marker under the text.
   */
  public static class ClassificationFactorCellRenderer extends BreezeTableCellRenderer {

    /**
     * Per-cell state set in getTableCellRendererComponent and read by paintComponent. It is reset
     * on each call because one renderer instance serves every cell of the column.
     */
    private Sample sample;
    private CatClass rootClass = null;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
      sample = getSampleAt(table, row);
      rootClass = null;
      Object propValue = "-";
      if (value instanceof ClassificationFactor) {
        CatClass catClass = ((ClassificationFactor) value).getRootClass(sample);
        if (catClass != null && catClass.isIncluded()) {
          rootClass = catClass;
          propValue = rootClass.getName();
        }
      }
      return super.getTableCellRendererComponent(table, propValue, isSelected, hasFocus, row, col);
    }

    @Override
    protected void paintComponent(Graphics g) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      CatClass.render(g, rootClass, getWidth(), getHeight());
      getUI().paint(g, this);
    }
  }

  /**
   * Right-click menu for a sample table that offers a summary for property-factor and
   * category-factor columns. The column's type is judged from the value in its first row.
   */
  public static class SampleTablePopup extends MouseAdapter {

    private final EntryMainPanel mainPanel;
    private final BreezeTablePanel tablePanel;

    public SampleTablePopup(final EntryMainPanel mainPanel, final BreezeTablePanel tablePanel) {
      this.mainPanel = mainPanel;
      this.tablePanel = tablePanel;
    }

    @Override
    public void mousePressed(final MouseEvent e) {
      if (SwingUtilities.isRightMouseButton(e)) {
        final BreezeContextMenu popupDialog = new BreezeContextMenu(mainPanel.getFrame(), BreezeType.Analyse.getColor());
        final BreezeFrame frame = mainPanel.getFrame();
        JTable table = tablePanel.getTable();
        int column = table.columnAtPoint(e.getPoint());
        Object object = table.getValueAt(0, column);
        if (object instanceof SampleVariableOrIdentifier varOrId) {
          if (varOrId instanceof PropertyFactor) {
            popupDialog.addSeparator();
            // A property column gets a summary view of that property for the table's entry.
            popupDialog.addButtonCloseClick("Show summary",
                    () -> BreezeOptionDialog.showDialog(
                            frame,
                            mainPanel.getPageColor(),
                            AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
                            "Summary",
                            "",
                            new ViewPanelCustomPanel(new SummaryViewContainer(mainPanel, object, tablePanel.getEntry(), "Property"), tablePanel.getEntry(), 0.85),
                            null,
                            null));
          }
          if (varOrId instanceof CategoryFactor) {
            popupDialog.addSeparator();
            popupDialog.addButtonCloseClick("Summary", () -> {
              CategoryFactor category = (CategoryFactor) varOrId;
              StringBuffer sb = new StringBuffer();
              sb.append("<table style=\"width:100%\"><tr>");
              sb.append("<th style=\"width:40%\" align=\"left\">Name</th><th align=\"right\">Number</th>");
              sb.append("<th align=\"right\">Percent</th></tr>");
              // Counts every row regardless of its include or test flags, and percentages are of
              // the row count. Example: 4 of 10 rows in a class give 4 and 40 percent.
              int[] summary = getClassSummary(table, category);
              for (CatClass c : category.getAllClasses()) {
                sb.append("<tr><td>");
                sb.append(c.getName());
                sb.append("</td><td align=\"right\">");
                int number = summary[category.getClassIndex(c)];
                sb.append(number);
                sb.append("</td ><td align=\"right\">");
                sb.append(RtDataFormat.toPercent((float) number / table.getRowCount()));
                sb.append("</td></tr>");
              }
              sb.append("<tr></tr><tr><th align=\"left\">Total</th><th align=\"right\">");
              sb.append(table.getRowCount());
              sb.append("</th></tr></table>");
              BreezeOptionDialog.showDialog(frame,
                      mainPanel.getPageColor(),
                      AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
                      category.getName() + " summary",
                      "",
                      new BreezeHtmlPanel(sb.toString()),
                      null,
                      null);
            });
          }
        }
        // The menu is added to the frame and positioned only when resize returns true.
        if (popupDialog.resize()) {
          frame.addPage(popupDialog);
          popupDialog.setPositionLater(e);
        }
      }
    }

    /**
     * One count per class value index over all rows; rows with a null value are skipped, and the
     * integer part of the value is the index.
     */
    private int[] getClassSummary(JTable table, CategoryFactor factor) {
      int[] summary = new int[factor.getMaxIndex() + 1];
      for (int i = 0; i < table.getRowCount(); i++) {
        Sample sample = ((SampleClass) table.getValueAt(i, 0)).getSample();
        Float variableValue = sample.getVariableValue(factor);
        if (variableValue != null) {
          summary[variableValue.intValue()]++;
        }
      }
      return summary;
    }
  }

  /**
   * Options dialog for balancing: which samples to consider (default only included) and how to
   * pick them (default interval). getResult returns null, so the confirm callback reads the
   * getters instead.
   */
  public static class BalancePanel extends AbstractBreezeCustomPanel {

    private final BreezeRadioButton includeOnly;
    private final BreezeRadioButton includeAll;
    private final BreezeRadioButton intervalSelection;
    private final BreezeRadioButton randomSelection;

    public BalancePanel() {
      this.setLayout(new GridBagLayout());
      this.setOpaque(false);

      this.add(new BreezeLabel("Balance train data:", false, 16), GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(10, 0, 0, 0)));
      ButtonGroup buttonGroup1 = new ButtonGroup();
      this.includeOnly = new BreezeRadioButton("Only included", buttonGroup1, true);
      this.add(this.includeOnly, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 20, 0, 0)));
      this.includeAll = new BreezeRadioButton("All", buttonGroup1, false);
      this.add(this.includeAll, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 20, 0, 0)));

      this.add(new BreezeLabel("Selection:", false, 16), GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(10, 0, 0, 0)));
      ButtonGroup buttonGroup2 = new ButtonGroup();
      this.intervalSelection = new BreezeRadioButton("Interval", buttonGroup2, true);
      this.add(this.intervalSelection, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 20, 0, 0)));
      this.randomSelection = new BreezeRadioButton("Random", buttonGroup2, false);
      this.add(this.randomSelection, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(12, 20, 0, 0)));
    }

    public boolean isIncludedOnly() {
      return this.includeOnly.isSelected();
    }

    public boolean isRandom() {
      return this.randomSelection.isSelected();
    }

    @Override
    public Object getResult() {
      return null;
    }
  }

  /**
   * Returns false, so this step does not report its right settings panel as shown.
   */
  @Override
  public boolean showRightSettingsPanel() {
    return false;
  }

  /**
   * Collapsible Selection section whose buttons change the table selection by interval, class,
   * value, random, binning, or include state, laid out in a two-column grid.
   */
  public static class VariableSettingsPanel extends DefaultSettingsPanel {

    public VariableSettingsPanel(BreezeMainPanel mainPanel, final BreezeTablePanel tablePanel, final Analyse analyse, final Model model) {
      DefaultSettingsPanel.SectionCollapsePanel selectionSection = addCollapseSection("Selection", false);
      JPanel panel = selectionSection.getPanel();

      GridBagConstraints gInterval = new GridBagConstraints();
      gInterval.insets = new Insets(10, 0, 0, 0);
      panel.add(EntryMainHelper.createButton("By interval", "selectby/Select_By_Interval", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectByInterval(mainPanel, tablePanel)),
              gInterval);

      GridBagConstraints gClass = new GridBagConstraints();
      gClass.gridx = 1;
      gClass.insets = new Insets(10, 0, 0, 0);
      panel.add(EntryMainHelper.createButton("By class", "selectby/Select_By_Class", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectByClass(mainPanel, tablePanel, analyse.getWorkflow())),
              gClass);
      GridBagConstraints gValue = new GridBagConstraints();
      gValue.gridx = 0;
      gValue.gridy = 1;
      gValue.insets = new Insets(10, 0, 0, 0);
      panel.add(EntryMainHelper.createButton("By value", "selectby/Select_By_Value", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectByValue(mainPanel, tablePanel, analyse.getWorkflow())),
              gValue);

      GridBagConstraints gRandom = new GridBagConstraints();
      gRandom.gridx = 1;
      gRandom.gridy = 1;
      gRandom.insets = new Insets(12, 0, 0, 0);
      panel.add(EntryMainHelper.createButton("By random", "selectby/Select_By_Random", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectByRandom(mainPanel, tablePanel)),
              gRandom);
      GridBagConstraints gBinning = new GridBagConstraints();
      gBinning.gridx = 0;
      gBinning.gridy = 2;
      gBinning.insets = new Insets(12, 0, 0, 0);
      // On confirm, SelectBinningPanel applies binning against the model and the table.
      panel.add(EntryMainHelper.createButton("By binning", "selectby/Select_By_Random", () -> BreezeOptionDialog.showDialog(
              mainPanel.getFrame(),
              mainPanel.getPageColor(),
              AbstractBreezeDialog.MessageType.CONFIRM_INFORMATION_OPTION,
              "Selection by binning",
              "",
              new SelectBinningPanel(),
              null,
              (e) -> ((SelectBinningPanel) e.getBreezeCustomPanel()).apply(model, tablePanel.getTable()))),
              gBinning);
      GridBagConstraints gIncluded = new GridBagConstraints();
      gIncluded.gridx = 0;
      gIncluded.gridy = 3;
      gIncluded.insets = new Insets(12, 0, 0, 0);
      panel.add(EntryMainHelper.createButton("Included", "selectby/Select_By_Included", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectIncExc(mainPanel, tablePanel, true)),
              gIncluded);
      GridBagConstraints gExcluded = new GridBagConstraints();
      gExcluded.gridx = 1;
      gExcluded.gridy = 3;
      // weightx on the last right-column button gives that column the spare width.
      gExcluded.weightx = 1;
      gExcluded.insets = new Insets(12, 0, 0, 0);
      panel.add(EntryMainHelper.createButton("Excluded", "selectby/Select_By_Excluded", () -> EditMeasurementTableInteraction.TableSettingsPanel.selectIncExc(mainPanel, tablePanel, false)),
              gExcluded);
    }
  }

  /**
   * Loads both flags of every row from the model using the row's sample index, not its view
   * position, so sorting does not affect the mapping. The information panel is recounted
   * afterwards.
   */
  private void updateTableAndInformation() {
    JTable table = sampleTablePanel.getTable();
    for (int i = 0; i < table.getRowCount(); i++) {
      SampleClass value = (SampleClass) table.getValueAt(i, includeColumn);
      value.setIncluded(model.sampleIsIncluded(value.getIndex()));
      value.getTest().setIncluded(model.sampleIsIncludedForTest(value.getIndex()));
    }
    selectInformationPanel.updateInformation(sampleTablePanel);
  }

  /**
   * Boolean arrays built from the include and test columns; they are always passed to the model as
   * a pair.
   */
  private boolean[] getSampleIndex() {
    return SelectHelper.getIndex(sampleTablePanel.getTable(), includeColumn);
  }

  private boolean[] getTestIndex() {
    return SelectHelper.getIndex(sampleTablePanel.getTable(), testColumn);
  }

  /**
   * True when any row's test flag is set; false for an empty table.
   */
  protected boolean anyTestObjects() {
    for (boolean b : getTestIndex()) {
      if (b) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void enterStep() {
    setSegmentationLevel(model.getAnalyse(), new SegmentationIdentifier(model.getSegmentationLevel(), model.getSegmentationHashId()));
    updateTableAndInformation();
    SwingUtilities.invokeLater(() -> settingsToggled(true, true));
  }

  @Override
  public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback control, boolean forward) {
    if (forward) {
      return WizardPanel.LeaveProgressAction.create(getFrame(), control, (pm) -> {
        model.updateSampleInclusionAndTestFlags(pm, getSampleIndex(), getTestIndex());
        model.applyChanges(pm);
      }, "Applying changes");
    }
    return LeaveResult.Ok;
  }

  @Override
  public ViewClass getViewClass() {
    return viewClass;
  }

  @Override
  public void showEntry(Object entrydata, Object viewdata) {

  }
}
