/*
 * Keeps a static registry of function info objects, each able to create a function and a tree
 * node, and offers lookups and factory methods over it. Name lookups scan the registry in
 * registration order, while default selection and listing use a copy sorted by rank and then
 * description. Extra infos can be appended at runtime through add and then take part in every
 * lookup. There are two creation paths. createNew builds the node from the info and attaches a
 * fresh function, whereas createDefaultFunction lets the new function build its own node.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.realtime.function.segmentation.spatial.PixelClassSegmentation;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.analysistree.DefaultSegmentationPort;
import se.telsatia.breeze.common.entry.tree.evaluatetree.impl.LogicalEvaluate;
import se.telsatia.breeze.common.entry.tree.evaluatetree.impl.MathEvaluate;
import se.telsatia.breeze.common.entry.tree.evaluatetree.impl.NoneEvaluate;
import se.telsatia.breeze.common.entry.tree.evaluatetree.impl.ValueEvaluate;
import se.telsatia.breeze.common.realtime.action.DarkReferenceAction;
import se.telsatia.breeze.common.realtime.action.LogAction;
import se.telsatia.breeze.common.realtime.action.LucidControlAction;
import se.telsatia.breeze.common.realtime.action.OpcUaAction;
import se.telsatia.breeze.common.realtime.action.WebserviceAction;
import se.telsatia.breeze.common.realtime.action.WhiteReferenceAction;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.AreaByClassDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.ConstrainedSpectralUnmixerDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.CountEntryByClassDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.CountMeasuredDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.DepthDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.MetaDataDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.MetaDataEvaluate;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.PythonClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.PythonScriptDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.SaturationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.SegmentationLabelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.SpectralAngleMapperDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.BandMathDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.FunctionDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.IndexOrderDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.RgbDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.TernaryRgbDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.VegetationIndexDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.ClusterClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.ModelDataDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PcaMemoryQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PcaQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationAreaDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredStatisticsDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.TrainTestDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.AxisPercentageDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.ChildDistributionDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.PixelStatisticsDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.PlsPredDistributionDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.PlsPredSpatialDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.DataSlicingDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.ExpressionClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.ExpressionUpdateClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.summary.CountEntryDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.summary.CountSamplesDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.summary.ObjectDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.summary.ReferenceDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.summary.SummaryDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.summary.UniqueIdDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DominantMineralDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.CameraSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.ConstrainedSpectralUnmixerSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.FramesSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.GroupSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.NematodeSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.model.ModelExpressionSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.model.ModelSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.AxisPercentageSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.CoordinateSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthIntervalSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.GridInsetsSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.HorizontalIntervalSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.IntensitySegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.ManualSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.MassCenterSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.OnnxSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.PythonScriptSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.RepresentativeSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.SegmentAnythingSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.ShapefileSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.spatial.StructureSegmentation;

public class FunctionHelper {

  /**
   * Copied from List.of into an ArrayList because List.of is immutable and add must be able to
   * append. Order matters in two places. getFunctionInfo returns the first entry whose name
   * matches. getFunctionsSorted keeps this order for entries equal in both rank and description,
   * because List.sort is stable.
   */
  private static final List<AbstractBreezeFunctionInfo> functions = new ArrayList<>(List.of(
          new MetaDataEvaluate.Info(),
          new PlsPredQuantificationDescriptor.Info(),
          new PlsPredClassificationDescriptor.Info(),
          new CountMeasuredDescriptor.Info(),
          new PlsPredSpatialDescriptor.Info(),
          new PlsPredDistributionDescriptor.Info(),
          new IntensitySegmentation.Info(),
          new ModelSegmentation.Info(),
          new ChildDistributionDescriptor.Info(),
          new HorizontalIntervalSegmentation.Info(),
          new StructureSegmentation.Info(),
          new CountEntryByClassDescriptor.Info(),
          new AreaByClassDescriptor.Info(),
          new GridInsetsSegmentation.Info(),
          new CoordinateSegmentation.Info(),
          new CountEntryDescriptor.Info(),
          new CountSamplesDescriptor.Info(),
          new LogicalEvaluate.Info(),
          new ValueEvaluate.Info(),
          new NoneEvaluate.Info(),
          new ReferenceDescriptor.Info(),
          new MathEvaluate.Info(),
          new SummaryDescriptor.Info(),
          new UniqueIdDescriptor.Info(),
          new DefaultSegmentationPort.Info(),
          new SpatialDescriptor.Info(),
          new PlsPredClassificationAreaDescriptor.Info(),
          new TernaryRgbDescriptor.Info(),
          new ExpressionClassificationDescriptor.Info(),
          new ExpressionUpdateClassificationDescriptor.Info(),
          new ModelExpressionSegmentation.Info(),
          new RepresentativeSegmentation.Info(),
          new ManualSegmentation.Info(),
          new FunctionDescriptor.Info(),
          new ShapefileSegmentation.Info(),
          new PythonScriptDescriptor.Info(),
          new PythonScriptSegmentation.Info(),
          new PythonClassificationDescriptor.Info(),
          new WhiteReferenceAction.Info(),
          new DarkReferenceAction.Info(),
          new WebserviceAction.Info(),
          new ConstrainedSpectralUnmixerDescriptor.Info(),
          new ConstrainedSpectralUnmixerSegmentation.Info(),          
          new UsgsDescriptor.Info(),
          new IndexOrderDescriptor.Info(),
          new PixelClassSegmentation.Info(),
          new OnnxSegmentation.Info(),
          new SegmentAnythingSegmentation.Info(),
          new VegetationIndexDescriptor.Info(),
          new SegmentationLabelDescriptor.Info(),
          new SpectralAngleMapperDescriptor.Info(),
          new LogAction.Info(),
          new LucidControlAction.Info(),
          new OpcUaAction.Info(),
          new MetaDataDescriptor.Info(),
          new GroupSegmentation.Info(),
          new SaturationDescriptor.Info(),
          new MwlDescriptor.Info(),
          new NematodeSegmentation.Info(),
          new PlsPredStatisticsDescriptor.Info(),
          new BandMathDescriptor.Info(),
          new DepthSegmentation.Info(),
          new DepthIntervalSegmentation.Info(),
          new DepthDescriptor.Info(),
          new PcaQuantificationDescriptor.Info(),
          new PcaMemoryQuantificationDescriptor.Info(),
          new ClusterClassificationDescriptor.Info(),
          new FramesSegmentation.Info(),
          new DominantMineralDescriptor.Info(),
          new TrainTestDescriptor.Info(),
          new PixelStatisticsDescriptor.Info(),
          new RgbDescriptor.Info(),
          new DataSlicingDescriptor.Info(),
          new ObjectDescriptor.Info(),
          new ModelDataDescriptor.Info(),
          new AxisPercentageSegmentation.Info(),
          new AxisPercentageDescriptor.Info(),
          new MassCenterSegmentation.Info(),
          new CameraSegmentation.Info()
  ));

  /**
   * Builds a node from the preferred descriptor info for the type. When no descriptor supports the
   * type, null reaches createNew, which dereferences it and throws a NullPointerException.
   */
  public static FunctionTreeNode createDefault(BreezeType breezeType) {
    return createNew(getDefaultDescriptorInfo(breezeType));
  }

  public static FunctionTreeNode createNew(AbstractBreezeFunctionInfo functionInfo) {
    // Node and function are created separately by the same info and then joined with setFunction;
    // the returned node carries that new function.
    var treeNode = functionInfo.createNode();
    treeNode.setFunction(functionInfo.createFunction());
    return treeNode;
  }

  /**
   * Scans the sorted copy, so the choice depends on rank first and description second, not on
   * registration order.
   */
  private static AbstractDescriptorInfo getDefaultDescriptorInfo(BreezeType breezeType) {
    for (AbstractBreezeFunctionInfo functionInfo : getFunctionsSorted()) {
      // Entries that are not AbstractDescriptorInfo are skipped even when they support the type.
      // Because ranks ascend, the supporting descriptor with the lowest rank wins.
      if (functionInfo instanceof AbstractDescriptorInfo descriptorInfo && functionInfo.support(breezeType)) {
        return descriptorInfo;
      }
    }

    // Null when no descriptor supports the type; createDefault passes this on without a check.
    return null;
  }

  public static AbstractBreezeFunctionInfo getFunctionInfo(String functionName) {
    // Null or empty names return null without scanning.
    if (functionName == null || functionName.isEmpty()) return null;

    for (AbstractBreezeFunctionInfo function : functions) {
      // Matches on toString ignoring case, in registration rather than sorted order. If two infos
      // share a name, only the earlier one is ever found, including over one added later through
      // add.
      if (function.toString().equalsIgnoreCase(functionName)) {
        return function;
      }
    }

    return null;
  }

  public static FunctionTreeNode createDefaultFunction(String functionName) {
    AbstractBreezeFunctionInfo function = getFunctionInfo(functionName);
    // Unlike createNew, the node here is built by the newly created function rather than by the
    // info; an unknown name gives null.
    if (function != null) return function.createFunction().createNode();

    return null;
  }

  /**
   * Returns a fresh list on each call, so callers may reorder or trim it without touching the
   * registry.
   */
  public static List<AbstractBreezeFunctionInfo> getFunctionsSorted() {
    // Sorting a copy leaves the registry in registration order, which getFunctionInfo relies on.
    List<AbstractBreezeFunctionInfo> functionsSorted = new ArrayList<>(functions);

    functionsSorted.sort((a, b) -> {
      // Lower rank sorts first: ranks 1.0 and 2.0 order as 1.0 then 2.0, whatever the
      // descriptions.
      if (a.getRank() != b.getRank()) {
        return Double.compare(a.getRank(), b.getRank());
      }

      // Equal ranks fall back to a case-insensitive description order, so Alpha comes before beta
      // even though uppercase letters precede lowercase in plain string order.
      return a.getDescription().compareToIgnoreCase(b.getDescription());
    });

    return functionsSorted;
  }

  public static void add(List<AbstractBreezeFunctionInfo> newFunctions) {
    // Appends without checking for duplicates. New infos join sorted listings and default
    // selection at once, but name lookups still find any earlier info with the same name first.
    functions.addAll(newFunctions);
  }
}
