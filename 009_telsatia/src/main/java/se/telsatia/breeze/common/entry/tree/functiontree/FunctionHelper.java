/*
 * Keeps a static registry of function info objects, each of which can build a function and a tree
 * node for it. Registered entries are found by a case-insensitive type name, by the first
 * descriptor that supports a data type, or listed in display order. Name lookup scans the registry
 * in registration order, while default selection and display ordering use a sorted copy ranked by
 * getRank and then description. The registry is a single mutable list shared by all callers, so
 * entries appended through add are visible to every later lookup.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.util.ArrayList;
import java.util.Collections;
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
import se.telsatia.breeze.common.realtime.descriptor.model.PcaQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PcaStreamQuantificationDescriptor;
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
     * The immutable List.of is wrapped in an ArrayList so that add can extend the registry at run
     * time. Registration order matters: when two entries have the same toString, the name lookup
     * returns the one listed earlier.
     */
    private static final List<AbstractBreezeFunctionInfo> functions = new ArrayList<>(List.of(
            // Evaluate action    
                    new MetaDataEvaluate.Info(),
                    
            // Descriptors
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
            new PcaStreamQuantificationDescriptor.Info(),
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
     * Builds a node and function for the default descriptor of the given type, that is, the
     * lowest-ranked descriptor info that supports it.
     */
    public static FunctionTreeNode createDefault(BreezeType type) {	        
        return createNew(getDefaultDescriptorInfo(type));
    }
    
	/**
	 * Builds the node from the info and then attaches a fresh function, also created by the info.
	 * createDefaultFunction does it the other way round: there the new function creates its own
	 * node.
	 */
	public static FunctionTreeNode createNew(AbstractBreezeFunctionInfo info) {
	    FunctionTreeNode treeNode = info.createNode();
	    treeNode.setFunction(info.createFunction());
		return treeNode;	    
	}
			
	private static AbstractDescriptorInfo getDefaultDescriptorInfo(BreezeType type) {
	    // Works on the sorted copy, so the choice depends on rank and description, not on
	    // registration order.
	    List<AbstractBreezeFunctionInfo> functions = FunctionHelper.getFunctionsSorted();
        for (AbstractBreezeFunctionInfo function : functions) {
            // Only descriptor infos are considered; evaluate, action and segmentation entries are
            // skipped even if they support the type.
            if (function instanceof AbstractDescriptorInfo && function.support(type)) {
                return (AbstractDescriptorInfo)function;
            }
        }
        return null;
	}
	
    /**
     * Returns null for a null or empty name. Otherwise it returns the first registered info whose
     * toString matches the name, ignoring case.
     */
    public static AbstractBreezeFunctionInfo getFunctionInfo(String type) {
        if (type == null || type.isEmpty()) {
            return null;
        }
        for (AbstractBreezeFunctionInfo info : functions) {
            // Case-insensitive, so a name stored in XML as "abc" would match an info whose
            // toString is "ABC". If several entries share a name, the one earliest in the list
            // wins, which means entries appended through add cannot take over a built-in name.
            if (info.toString().equalsIgnoreCase(type)) {
                return info;
            }
        }
        return null;
    }
    
    /**
     * This is the factory the XML parser calls with an element's "type" attribute. An unknown,
     * null or empty name gives null rather than an exception.
     */
    public static FunctionTreeNode createDefaultFunction(String type) {
        AbstractBreezeFunctionInfo info = getFunctionInfo(type);
        if (info != null) {
            return info.createFunction().createNode();
        }
        return null;
    }
	
	public static List<AbstractBreezeFunctionInfo> getFunctionsSorted() {
	    // Sorts a copy, so the registry itself keeps its registration order for name lookups.
	    List<AbstractBreezeFunctionInfo> result = new ArrayList<>(functions);
	    Collections.sort(result, (o1, o2) -> {
	        // Lower rank comes first; for example, ranks 1.0 and 2.0 order the 1.0 entry first
	        // whatever the descriptions are.
	        if (o1.getRank() != o2.getRank()) {
                return Double.compare(o1.getRank(), o2.getRank()); 
            }
            // Equal ranks fall back to a case-insensitive comparison of descriptions, so "Alpha"
            // sorts before "beta" even though uppercase letters sort before lowercase ones in a
            // plain comparison.
            return o1.getDescription().compareToIgnoreCase(o2.getDescription());
        });
        return result;	    
	}

    /**
     * Appends entries after the built-in ones without checking for duplicate names; from then on
     * they take part in sorting and default-descriptor selection, as well as in name lookup.
     */
    public static void add(List<AbstractBreezeFunctionInfo> infoList) {
        functions.addAll(infoList);
    }
	
}
