package se.telsatia.breeze.frontend.common.pp.wizard;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JFileChooser;

import lombok.Generated;
import lombok.SneakyThrows;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyseList;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyseList;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorList;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.realtime.segmentation.SampleImageMask;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.ExtraHeaderValues;
import se.telsatia.breeze.common.util.raw.QgisLauncher;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.Description;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.AnalyseList;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportSegmentation.OutputData;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportSegmentation.OutputFormat;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportSegmentation.SegmentationInputField;
import se.telsatia.breeze.frontend.common.pp.wizard.WizardComponents.CreateFoldersCheckBox;
import se.telsatia.breeze.frontend.common.pp.wizard.WizardComponents.ExportInputField;
import se.telsatia.breeze.frontend.common.pp.wizard.WizardComponents.ExportOptionCheckBox;
import se.telsatia.breeze.frontend.common.pp.wizard.WizardComponents.KeepOriginalSizeCheckBox;
import se.telsatia.breeze.frontend.common.pp.wizard.WizardComponents.MergeSamplesCheckBox;
import se.telsatia.breeze.frontend.common.pp.wizard.WizardComponents.OpenInEvinceCheckBox;
import se.telsatia.breeze.frontend.common.pp.wizard.WizardComponents.OpenInExplorerCheckBox;
import se.telsatia.breeze.frontend.common.pp.wizard.WizardComponents.OpenInQgisCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.play.edit.EditDescriptorPanel;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.util.mat.MatExport;

public class PPExportPredictedSegmentation extends AbstractWizardPanel.AbstractExportWizard {
  private final FileChooserPanel fileSelectionPanel;

  public static class Info extends PPInfo.PPExportInfo {
    @Override
    public String getName() {
      return "Predicted pixel data";
    }

    @Override
    public String getDescription() {
      return "All data for a sample segmentation, or an single category or quantitative property";
    }

    @Override
    public BreezeMainPanel createWizard(EntryMainPanel parent, String type, Object data) {
      return new PPExportPredictedSegmentation(parent, type, data);
    }
  }

  public enum ExportScope {
    AllData("All data"),
    SingleClassification("Single classification"),
    SingleQuantification("Single quantification property");

    private final String description;

    @Override
    public String toString() {
      return description;
    }

    @Generated
    ExportScope(final String description) {
      this.description = description;
    }
  }

  private final SegmentationInputField segmentationComboBox = new SegmentationInputField();
  private final ExportInputField<OutputData> dataInputField =
      new ExportInputField<>("Visualization");
  private final ExportInputField<ExportScope> exportScopeComboBox =
      new ExportInputField<>("Scope");

  private final ExportInputField<BasicAnalyse> analyseComboBox = new ExportInputField<>("Analysis");
  private final ExportInputField<PropertyFactor> propertyComboBox =
      new ExportInputField<>("Property");
  private final ExportInputField<DescriptorTreeNode> nodeComboBox = new ExportInputField<>("Descriptor");

  private final ExportInputField<OutputFormat> formatInputField =
      new ExportInputField<>("File format");
  private final BreezeLabel objectProcessingLabel =
      new BreezeLabel(
          "Objects identified by the segmentation can be exported as separate files, or per measurement image:");
  private final ExportOptionCheckBox keepOriginalSizeCheckBox =
      new KeepOriginalSizeCheckBox();
  private final ExportOptionCheckBox mergeSamplesCheckBox = new MergeSamplesCheckBox();

  private final ExportOptionCheckBox createFoldersCheckBox =
      new CreateFoldersCheckBox();
  private final ExportOptionCheckBox openInEvinceCheckBox = new OpenInEvinceCheckBox();
  private final ExportOptionCheckBox openInQgisCheckBox = new OpenInQgisCheckBox();

  private final OpenInExplorerCheckBox openExplorerCheckBox = new OpenInExplorerCheckBox();

  public PPExportPredictedSegmentation(EntryMainPanel parent, String type, Object data) {
    super(parent, parent.getPageType(), type, data);

    fileSelectionPanel =
        new FileChooserPanel(
            this, "Select folder to export to, and press Next", false);
    fileSelectionPanel.setMultiSelectionEnabled(false);
    fileSelectionPanel.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    File exportFolder = new File(((Entry) data).getFolder(), "Export");
    exportFolder.mkdirs();
    fileSelectionPanel.setCurrentDirectory(exportFolder);
    viewClassList.add(
        new ViewClass("Export folder", "Select folder to export to", fileSelectionPanel));

    PPDescriptionPanel descriptionPanel =
        new PPDescriptionPanel(
            "Select segmentation, what data to export, and the file format. Press Finish to complete export");

    var workflow = Workflow.getWorkflow(data);
    Objects.requireNonNull(workflow, "No workflow found");
    segmentationComboBox.setLabelWidth(120);
    segmentationComboBox.setChangedListener(
        b -> {
          boolean visible = segmentationComboBox.getSegmentationLevel() > 0;
          objectProcessingLabel.setVisible(visible);
          mergeSamplesCheckBox.setVisible(visible);
          keepOriginalSizeCheckBox.setVisible(visible);
          nodeComboBox.setList(segmentationComboBox.getSelectedNodes(workflow, true));
        });
    segmentationComboBox.init(workflow);
    descriptionPanel.addOption(segmentationComboBox);

    descriptionPanel.addOption(objectProcessingLabel);
    descriptionPanel.addOptionIndent(mergeSamplesCheckBox);
    descriptionPanel.addOptionIndent(keepOriginalSizeCheckBox);

    descriptionPanel.addOption(dataInputField);
    dataInputField.setChangedListener(b -> dataInputChanged(workflow));
    nodeComboBox.setRenderer(new EditDescriptorPanel.DescriptorListCellRenderer());
    descriptionPanel.addOption(nodeComboBox);

    exportScopeComboBox.getComboBox().setName("exportScope");
    exportScopeComboBox.addItems(ExportScope.values());
    exportScopeComboBox.setChangedListener(b -> scopeChanged(workflow));
    descriptionPanel.addOption(exportScopeComboBox);

    analyseComboBox.setChangedListener(
        b -> {
          var analyse = analyseComboBox.getValue();
          propertyComboBox.removeAllItems();
          if (analyse != null) {
            analyse.getPropertyFactors().forEach(propertyComboBox::addItem);
          }
        });
    analyseComboBox.getComboBox().setName("exportAnalyse");
    analyseComboBox.setVisible(false);
    descriptionPanel.addOption(analyseComboBox);
    propertyComboBox.getComboBox().setName("exportProperty");
    propertyComboBox.setVisible(false);
    descriptionPanel.addOption(propertyComboBox);

    formatInputField.addItem(OutputFormat.Envi);
    formatInputField.addItem(OutputFormat.Matlab);

    dataInputField.addItem(OutputData.Pixels);
    dataInputField.addItem(OutputData.Sample);
    dataInputField.selectAndRemember(OutputData.Pixels);

    descriptionPanel.addSeparator("Output file options");
    descriptionPanel.addOption(formatInputField);
    descriptionPanel.addOptionIndent(createFoldersCheckBox);

    descriptionPanel.addOptionIndent(openInEvinceCheckBox);
    descriptionPanel.addOptionIndent(openInQgisCheckBox);
    descriptionPanel.addOptionIndent(openExplorerCheckBox);

    descriptionPanel.addBottomOption(
        new BreezeInfoPanel(
            BreezeInfoPanel.InfoType.Note, ((Entry) data).formatNumberGroupsAndMeasurements() + " will be exported"));

    viewClassList.add(
        new ViewClass("What to export", "Settings for export predicted pixel data", descriptionPanel));
    setLists(viewClassList);
  }

  private void dataInputChanged(Workflow workflow) {
    if (dataInputField.getSelectedItem().equals(OutputData.Pixels)) {
      scopeChanged(workflow);
      exportScopeComboBox.setVisible(true);
      nodeComboBox.setVisible(false);
    } else {
      analyseComboBox.setVisible(false);
      propertyComboBox.setVisible(false);
      exportScopeComboBox.setVisible(false);
      nodeComboBox.setVisible(true);
    }
    super.enabledNextButton(canFinish());
  }

  private void scopeChanged(Workflow workflow) {
    var hasCategory = ExportScope.SingleClassification == exportScopeComboBox.getValue();
    var hasProperty = ExportScope.SingleQuantification == exportScopeComboBox.getValue();
    analyseComboBox.removeAllItems();

    var analyses = workflow.getConnectedAnalysis(false);
    for (var analyse : analyses) {
      if (hasCategory && !analyse.getCategoryFactors().isEmpty()) {
        analyseComboBox.addItem(analyse);
      } else if (hasProperty && !analyse.getPropertyFactors().isEmpty()) {
        analyseComboBox.addItem(analyse);
      }
    }
    analyseComboBox.setVisible(hasCategory || hasProperty);
    propertyComboBox.setVisible(hasProperty);

    formatInputField.removeAllItems();
    switch (exportScopeComboBox.getValue()) {
      case AllData -> {
        formatInputField.addItem(OutputFormat.Envi);
        formatInputField.addItem(OutputFormat.Matlab);
      }
      case SingleClassification ->
          formatInputField.addItem(OutputFormat.EnviClassificationImage);
      case SingleQuantification -> formatInputField.addItem(OutputFormat.Envi);
    }
    super.enabledNextButton(canFinish());
  }

  private boolean canFinish() {
    if( dataInputField.getSelectedItem().equals(OutputData.Pixels) ) {
      return switch (exportScopeComboBox.getValue()) {
        case AllData -> true;
        case SingleClassification -> analyseComboBox.hasValue();
        case SingleQuantification -> analyseComboBox.hasValue() && propertyComboBox.hasValue();
      };
    } else {
      return nodeComboBox.hasValue();
    }
  }

  @Override
  public void enterStep(int step) {
    super.enterStep(step);
    if (step == 1) {
      openExplorerCheckBox.setFolder(fileSelectionPanel.approveSelectionAndGetSelectedFolder());
    }
  }


  @Override
  protected void finishWizard() {
    File exportFolder = fileSelectionPanel.approveSelectionAndGetSelectedFolder();
    if (exportFolder != null) {
      BreezeProgressDialog.startProgressWithCancel(
          getFrame(),
          new AbstractWizardPanel.WizardProgressAction(this) {
            private List<File> folders;

            @Override
            public void onFinish() {
              if (openInEvinceCheckBox.isSelected() && folders != null) {
                EvinceHelper.startEvince(folders, createImportTemplate());
              }
              if (openExplorerCheckBox.isSelected()) {
                FileHelper.openExplorerOnPath(exportFolder);
              }
            }

            private String createImportTemplate() {
              return "createTable('viewdataset',dataset);plot=createPlot('contour2d',dataset.get('xtraining'),{'fold=true'});plot.setTitle('Breeze Prediction ($range)');plot.setDataRange('range', 'matrix', 2);plot.setColor('amplitude',{'min=0','max=100','colorscheme="
                  + mainPanel.getColorScale()
                  + "'});plot.addLegend('color','right',{'title=$range'});";
            }

            @Override
            public void runAction() {
              if (canFinish()) {
                setInfoText("Exporting " + new Info().getName() + "...");
                var analyse = getAnalyse();
                var factor = getFactor(analyse);
                folders =
                    new ExportPredictedSegmentations<>(exportFolder, analyseComboBox.getValue(),
                        factor, nodeComboBox.getSelectedItem())
                        .perform(
                            getProgressManager(),
                            Measurement.getMeasurements(entryData),
                            getFormat(analyse),
                            dataInputField.getSelectedItem(),
                            RtFramePredictor.ReferenceConvertTo.None,
                            segmentationComboBox.getSelectedIndex(),
                            null,
                            5,
                            keepOriginalSizeCheckBox.isSelected(),
                            mergeSamplesCheckBox.isSelected(),
                            createFoldersCheckBox.isSelected());
                if (openInQgisCheckBox.isVisibleAndSelected()) {
                  QgisLauncher.builder().build()
                      .openNewProjectWithLayers(FileHelper.listRawAndImgFiles(folders));
                }
                dataInputField.remember();
                keepOriginalSizeCheckBox.store();
                mergeSamplesCheckBox.store();
                createFoldersCheckBox.store();
                openInEvinceCheckBox.store();
                openInQgisCheckBox.store();
                openExplorerCheckBox.store();
              } else {
                throw new RuntimeException("Provide all settings before finishing");
              }
            }

            private OutputFormat getFormat(BasicAnalyse analyse) {
              var format = formatInputField.getSelectedItem();
              if (dataInputField.getSelectedItem().equals(OutputData.Pixels)) {
                return format;
              } else if (format.equals(OutputFormat.Envi) && analyse != null && analyse.getModelMethod().isClassification()) {
                return OutputFormat.EnviClassificationImage;
              } else {
                return format;
              }
            }

            private BasicAnalyse getAnalyse() {
              if (dataInputField.getSelectedItem().equals(OutputData.Pixels)) {
                return analyseComboBox.getSelectedItem();
              } else {
                return nodeComboBox.getSelectedItem().getAnalyse();
              }
            }

            private Factor getFactor(BasicAnalyse analyse) {
              if (analyse != null) {
                if (dataInputField.getSelectedItem().equals(OutputData.Pixels)) {
                  return exportScopeComboBox.getSelectedItem().equals(ExportScope.SingleClassification)
                      ? analyse.getCategoryFactor()
                      : propertyComboBox.getValue();
                } else {
                  return nodeComboBox.getSelectedItem().getFactor();
                }
              } else {
                return null;
              }
            }
          },
          "Export predicted pixel data");
    }
  }

  public static class ExportPredictedSegmentations<T extends Factor<T>> extends PPExportSegmentation.ExportSegmentations {
    private final BasicAnalyse analyse;
    private final Factor<T> factor;
    private final DescriptorTreeNode node;

    public static class DataNotFoundException extends Exception {
      public DataNotFoundException(String cause) {
        super(cause);
      }
    }

    public ExportPredictedSegmentations(File exportFolder) {
      this(exportFolder, null, null, null);
    }

    public ExportPredictedSegmentations(File file, BasicAnalyse analyse, Factor<T> factor, DescriptorTreeNode node) {
      super(file);
      this.analyse = analyse;
      this.factor = factor;
      this.node = node;
    }

    @Override
    protected boolean isSegmentation() {
      return false;
    }

    @Override
    protected RawFile getRawFile(Measurement m) {
      try {
        return new CachedRawFile(m, new MeasurementFileLocation.Prediction());
      } catch (FileNotFoundException e) {
        throw new RuntimeException(
            "Cannot find prediction file for measurement: " + m.getName(), e);
      }
    }

    @Override
    @SneakyThrows
    protected File saveSample(
        BreezeProgress progress,
        RawFile raw,
        ExportOutput template,
        OutputFormat format,
        OutputData outputData,
        RtFramePredictor.ReferenceConvertTo convertTo,
        boolean keepSize) {
      File exportFolder = template.folder();
      String template1 = template.name();
      String template2 = template.ext();
      Measurement m = template.measurement();
      Sample s = template.sample();
      File matFile = exportFolder;
      Rectangle r = s.getPath().getOrCreateGeneralPath().getBounds();
      SampleImageMask msk = new SampleImageMask(s, r);
      BandNames bandNames = null;
      int band = 1;
      if( outputData.equals(OutputData.Sample) ) {
        msk.addSampleValues(s, node);
        bandNames = new BandNames(node.getAliasOrNodeString());
      } else {
        BandNames names = raw.header().bandNames();
        bandNames = getRealBandNames(names);
        band = getBand(format, names);
      }

      Description description = new Description("Exported from Breeze");
      List frames = createMaskFrames(raw.readFrames(), r, msk, band, outputData, keepSize);
      if (format.equals(OutputFormat.Matlab)) {
        matFile = new File(exportFolder, template1 + ".mat");
        new MatExport(matFile).export(progress, frames, template1);
      } else {
        ExtraHeaderValues extra = createExtra(m, factor, format, r, keepSize);
        if (format.equals(OutputFormat.EnviClassificationImage)) {
          if (factor instanceof CategoryFactor) {
            BandNames bnames = new BandNames(factor.getName());
            writeRawAndHeader(null, s, msk.getBounds(), exportFolder, template1, template2, bnames, frames, null, description, extra, null, RtInterleave.BSQ, 0);
          } else {
            throw new DataNotFoundException("Incorrect factor type for classification");
          }
        } else if (factor != null && format.equals(OutputFormat.Envi)) {
          BandNames bnames = new BandNames(factor.getName());
          writeRawAndHeader(null, s, msk.getBounds(), exportFolder, template1, template2, bnames, frames, null, description, extra, null, RtInterleave.BSQ, 0);
        } else {
          writeRawAndHeader(null, s, msk.getBounds(), exportFolder, template1, template2, bandNames, frames, null, description, extra, null, null, 0);
        }
      }
      writeXml(exportFolder, exportFolder.getName(), new MetaDataProperties());
      return matFile;
    }

    @Override
    protected String getAnalyseInfo(OutputFormat format) {
      if (analyse == null) {
        return "";
      } else {
        if(format.equals(OutputFormat.EnviClassificationImage)) {
          return FileHelper.sanitizeFileSystemName(String.format("_%s", analyse.getName()));
        } else {
          return FileHelper.sanitizeFileSystemName(
              String.format("_%s_%s", analyse.getName(), factor.getName()));
        }
      }
    }

    @SneakyThrows
    private int getBand(OutputFormat format, BandNames names) {
      if (analyse == null || factor == null || (!format.equals(OutputFormat.EnviClassificationImage) && !format.equals(OutputFormat.Envi))) {
        return -1;
      } else {
        int band = getBand(names, analyse, factor);
        if (band < 0) {
          throw new DataNotFoundException(
              "Cannot find predicted data for analysis " + analyse.getName());
        }
        return band;
      }
    }

    // Predicted bands are named "<analysis uid>_<factor uid>"
    private int getBand(BandNames names, BasicAnalyse analyse, Factor<T> factor) {
      String searchName = analyse.getUid() + "_" + factor.getUid();
      for (int i = 0; i < names.size(); i++) {
        if (names.get(i).equals(searchName)) {
          return i;
        }
      }
      return -1;
    }

    private BandNames getRealBandNames(BandNames names) {
      AnalyseList analyses = BreezeMasterCache.getInstance().getAnalyseList();
      RtAnalyseList rtAnalyses = BreezeMasterCache.getInstance().getRtAnalyseList();

      List<String> realNames = new ArrayList<>();
      for(String bandName : names) {
        realNames.add(getRealName(analyses, rtAnalyses, bandName));
      }
      return new BandNames(realNames);
    }

    private String getRealName(BasicAnalyseList<?> analyses, BasicAnalyseList<RtAnalyse> rtAnalyses,
        String bandName) {
      int index = bandName.lastIndexOf("_");
      if(index >= 0) {
        String analyseName = bandName.substring(0, index);
        BasicAnalyse analyse = (BasicAnalyse) analyses.byId(analyseName);
        if(analyse == null) {
          analyse = rtAnalyses.byId(analyseName);
        }
        if(analyse != null) {
          if(!analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.SamplePca)) {
            String factorName = bandName.substring(index + 1);
            FactorList factors = analyse.getFactorList();
            if(factors != null) {
              Factor factor = factors.getByUid(factorName);
              if(factor != null) factorName = factor.getName();
            }
            if(!factorName.isEmpty()) return factorName.replace(" ", "_");
          }
          return analyse.getName();
        }
      }
      return bandName;
    }
  }
}
