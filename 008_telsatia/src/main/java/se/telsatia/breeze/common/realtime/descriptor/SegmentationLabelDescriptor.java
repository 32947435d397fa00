/*
 * Turns a plain-text label file into a classification analysis, so numeric label results can be
 * shown as class names and drawn as colored cells. Setting a file remembers its folder for the
 * next dialog and calls getAnalyse at once. getAnalyse finds or builds an analysis keyed by a hash
 * of the file's absolute path and records it in a hidden analyse parameter. Built analyses are
 * added to the master cache's shared analysis list, so later calls for the same path reuse them.
 * Index 0 is the label and index 1 the confidence; only index 0 gets class names and custom cell
 * drawing.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.filechooser.FileNameExtensionFilter;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyseList;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class SegmentationLabelDescriptor extends AbstractDescriptor implements CustomRenderingDescriptor {

  /**
   * Passed as the version of every analysis this class builds.
   */
  private static final String version = "1";

  private final WorkflowAnalyseParameter analyseParameter;
  private final FileParameter fileParameter;

  /**
   * Static, so every instance shares the last folder, and any instance's choice changes where the
   * next dialog opens; it starts as null.
   */
  private static File lastFolder;

  public SegmentationLabelDescriptor(AbstractBreezeFunctionInfo info) {
    super(info);
    // Hidden from the user; it only records the analysis that getAnalyse last produced.
    addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
    analyseParameter.setVisible(false);
    addParameter(fileParameter = new FileParameter("file", "File", "", "Label file") {
      @Override
      public void customizeDialog(jopensaveDialog dialog) {
        dialog.addChoosableFileFilter(new FileNameExtensionFilter("Label text file (*.txt; *.names)", "txt", "names"));
        // The remembered folder is applied only when nothing is selected yet, so an existing
        // selection keeps its own directory.
        if (dialog.getSelectedFile() == null) {
          dialog.setCurrentDirectory(lastFolder);
        }
      }

      @Override
      public void setValueStr(String valueStr) {
        super.setValueStr(valueStr);
        // Only a path that exists updates lastFolder; getAnalyse then runs immediately so the
        // analysis is built and stored as soon as the file is set.
        File file = new File(valueStr);
        if (file.exists()) {
          lastFolder = file.getParentFile();
        }
        SegmentationLabelDescriptor.this.getAnalyse();
      }
    });

    addOutput("value");
    addOutput("confidence");
  }

  @Override
  public BasicAnalyse getAnalyse() {
    // Runs on every call, including each getFactor call, and overwrites the hidden parameter each
    // time, with null when no analysis can be obtained.
    BasicAnalyse analyse = getOrCreateAnalyse(fileParameter.getFile(getWorkflow()));
    this.analyseParameter.setValue(analyse);
    return analyse;
  }

  public BasicAnalyse getOrCreateAnalyse(File file) {
    // Returns null in three cases: the file does not exist, the master cache has no analysis list,
    // or reading the file fails.
    if (FileHelper.exists(file)) {
      RtAnalyseList list = BreezeMasterCache.getRtAnalyseListOrNull();
      if (list == null) {
        return null;
      }
      // The id depends only on the absolute path, so descriptors pointing at the same file share
      // one analysis, and later edits to the file's contents are not re-read once that analysis is
      // in the list.
      String id = "Label_" + StringHelper.hashCode(file.getAbsolutePath());
      BasicAnalyse analyse = list.byId(id);
      if (analyse != null) {
        return analyse;
      }
      String fileName = FileHelper.getFileName(file);
      RtAnalyse rtAnalyse = new RtAnalyse(id, "Label (" + fileName + ")", BasicAnalyse.ModelMethod.ClassificationLabel, getStudyId(), version);
      // A minimal model setup: one model named Label with a single module named Base and no
      // parameters added here.
      RtModelParameters levels = new RtModelParameters();
      RtModelParameters.RtModel model = new RtModelParameters.RtModel("Label");
      RtModelParameters.RtModuleSetup base = new RtModelParameters.RtModuleSetup("Base");
      model.getModules().add(base);
      levels.addModel(model);
      rtAnalyse.setModelParameters(levels);
      try {
        // One class per line of the label file
        CategoryFactor factor = new CategoryFactor("Type", "LabelType");
        // Each line becomes one class in file order, blank lines included. A read failure is
        // logged and nothing is added, so the file is read again on the next call.
        for (String line : Files.readAllLines(file.toPath())) {
          factor.addClass(StringHelper.formatLabel(line));
        }
        rtAnalyse.getCategoryFactors().add(factor);
      } catch (IOException ex) {
        Logg.error(ex.getMessage(), ex);
        return null;
      }
      // The analysis is added only after every line has been read, so a failed read never leaves a
      // partial analysis in the list.
      list.add(rtAnalyse);
      return rtAnalyse;
    } else {
      return null;
    }
  }

  @Override
  public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
    // Any index other than 0 is labelled Confidence.
    if (index == 0) {
      return "Label";
    }
    return "Confidence";
  }

  @Override
  public String getStringValue(float value, int index, int subIndex) {
    Factor factor = getFactor(index);
    // The float is truncated to a class value index, e.g. 2.7 becomes 2; index 1, or a value with
    // no matching class, falls back to the inherited formatting.
    if (index == 0 && factor instanceof CategoryFactor category) {
      CatClass catClass = category.getClassByValueIdx((int) value);
      if (catClass != null) {
        return catClass.getName();
      }
    }
    return super.getStringValue(value, index, subIndex);
  }

  @Override
  public boolean renderCellAt(int index) {
    return index == 0;
  }

  @Override
  public void renderCell(Sample sample, float value, Graphics g, int x, int y, int index) {
    if (index == 0) {
      // Only index 0 is drawn; when no analysis exists the factor is null and nothing is painted.
      CategoryFactor factor = (CategoryFactor) getFactor(index);
      if (factor != null) {
        CatClass.render(g, factor.getClassByValueIdx((int) value), x, y);
      }
    }
  }

  @Override
  public RenderData getStringValueAndOptionalBoxColor(String value, FunctionResult result) {
    // Only the text is returned, with no box color.
    return new RenderData(value);
  }

  @Override
  public Factor getFactor(int index) {
    // The same category factor is returned for every index, so the confidence output resolves to
    // the label factor too.
    BasicAnalyse analyse = getAnalyse();
    return analyse != null ? analyse.getCategoryFactor() : null;
  }

  @Override
  public ResultType getResultType(int index) {
    // Every output, label and confidence alike, is numeric.
    return ResultType.Numeric;
  }

  public static class Info extends AbstractDescriptorInfo {
    @Override
    public String getImageIcon() {
      return "label";
    }

    @Override
    public AbstractBreezeFunction createFunction() {
      return new SegmentationLabelDescriptor(this);
    }

    @Override
    public String toString() {
      return "LabelDescriptor";
    }

    @Override
    public String getDescription() {
      return "Segmentation label";
    }

    @Override
    public String getHelp() {
      return "segmentation-label";
    }
  }
}
