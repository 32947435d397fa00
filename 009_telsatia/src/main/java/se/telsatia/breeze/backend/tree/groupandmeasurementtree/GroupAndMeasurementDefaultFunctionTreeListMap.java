package se.telsatia.breeze.backend.tree.groupandmeasurementtree;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractFunctionTree;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluateResult;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeListMap;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;

/**
 * The default function tree list map.
 */
public class GroupAndMeasurementDefaultFunctionTreeListMap extends FunctionTreeListMap {

	/** Singleton instance of this class. */
	private static GroupAndMeasurementDefaultFunctionTreeListMap instance;

	/**
	 * Get singleton instance.
	 *
	 * @return the singleton instance
	 */
	public static GroupAndMeasurementDefaultFunctionTreeListMap getInstance() {
		// Lazy creation without synchronisation; concurrent first calls can each build and parse
		// an instance.
		if (instance == null) {
			instance = new GroupAndMeasurementDefaultFunctionTreeListMap();
		}
		return instance;
	}

	/**
	 * Instantiates a new default function tree list map
	 */
	public GroupAndMeasurementDefaultFunctionTreeListMap() {
		// No parent map is passed; the content comes only from the bundled DefaultContext.xml
		// parsed next.
		super(null);
		parse(GroupAndMeasurementDefaultFunctionTreeListMap.class.getResourceAsStream("/DefaultContext.xml"));
	}

	/**
	 * Perform all group descriptors on the group and attach the results to it.
	 * 
	 * @param group
	 *            the group to perform descriptors on.
	 */
	public void performGroupDescriptors(Group group) {
		getFunctionTreeList("group").perform(null, group, null);
	}

	/**
	 * Get the value that corresponds to the first descriptor in a group.
	 * 
	 * @param group
	 *            the group to get value for.
	 * @param dName
	 *            the descriptor name.
	 * @return the value.
	 */
	public double getFirstDescriptorValueByName(Group group, String dName) {
		// Returns 0 both when no tree has that name and when the tree has no descriptor nodes, so
		// 0 cannot be told apart from a real value.
		AbstractFunctionTree aft = getFunctionTreeList("group").getGraphByName(dName);
		if (aft != null) {
			List<DescriptorTreeNode> descStack = aft.getDescriptorNodes();
			if (!descStack.isEmpty()) {
				return group.getDescriptorValue(descStack.get(0));
			}
		}
		return 0;
	}

	/**
	 * Get an explanation for why the function tree failed.
	 * 
	 * @param measurement
	 *            the measurement to check against conditions
	 * @return error message or failed prediction.
	 */
	public List<EvaluateResult> getWarnings(Measurement measurement) {
		List<EvaluateResult> warnings = new ArrayList<EvaluateResult>();
		AbstractFunctionTree fTree = getFunctionTree("measurement", "warning");

		// Warnings are evaluated only once every descriptor the tree needs has a result; otherwise
		// the list stays empty.
		if (measurement.getDescriptorHolder().hasResultForAllDescriptors((EvaluationTree) fTree)) {
			fTree.evaluateAll(measurement).addFailedWithMessage(warnings);
		}
		return warnings;
	}

	/**
	 * @param group
	 *            the group to calculate evaluation against.
	 * @return true if group should be grayed, otherwise false
	 */
	public boolean isGrayed(Group group) {
		AbstractFunctionTree fTree = getFunctionTree("group", "grayed");
		if (fTree != null) {
			// Any positive evaluation counts as grayed; a missing grayed tree means never grayed.
			if (fTree.evaluate(group) > 0.0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parse graph into context holder from disk.
	 */
	public void parseGraphIntoContextHolderFromDisk(){
		// Parses the bundled resource again into this same map; despite the name, it reads from
		// the classpath.
		parse(GroupAndMeasurementDefaultFunctionTreeListMap.class.getResourceAsStream("/DefaultContext.xml"));
	}
}
