/*
 * Abstract node in a tree of module holders, each with a name, child holders and a list of
 * realtime variables. populateFrameStackAccordingToHolderStructure walks the tree depth-first,
 * calling each holder's poolNewFrame for the incoming frame before descending into its children,
 * so a parent always pools before its children. Subclasses supply apply, getResultFrame and
 * poolNewFrame. The remaining methods here return null or false, or do nothing, unless a subclass
 * overrides them.
 */
package se.telsatia.breeze.common.realtime;

import java.util.ArrayList;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.realtime.variable.VariableHolder;
import se.telsatia.breeze.common.util.BreezeProgress;

public abstract class RtModuleHolder implements VariableHolder<RtFrameStack>, HolderCallbackInterface {
	protected ArrayList<RtModuleHolder> holders = new ArrayList<RtModuleHolder>();
	protected List<RtBasicVariable> realtimeVariables = new ArrayList<>();
	private final String name;

	public RtModuleHolder(String name) {
		this.name = name;
	}

	public void addHolder(RtModuleHolder holder) {
		holders.add(holder);
	}

	public abstract FloatMatrix apply(RtFrameStack rtStack, RtFrame result, int index);

	@Override
	public abstract RtFrame getResultFrame(RtFrameStack rtStack);

	protected abstract void poolNewFrame(RtFrameStack rtStack, Frame frame, int camera);

	/**
	 * Declared final so subclasses cannot change the traversal order. Children come from
	 * getChildren, in the order addHolder added them, so overriding getChildren changes which
	 * holders are visited.
	 */
	public final void populateFrameStackAccordingToHolderStructure(RtFrameStack rtStack, Frame frame, int camera) {
		poolNewFrame(rtStack, frame, camera);
		for (RtModuleHolder holder : this.getChildren()) {
			holder.populateFrameStackAccordingToHolderStructure(rtStack, frame, camera);
		}
	}

	public List<RtBasicVariable> getRealtimeVariables() {
		return realtimeVariables;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Returns the live list, so changes made through it alter the tree that the population walk
	 * follows.
	 */
	public List<RtModuleHolder> getChildren() {
		return this.holders;
	}
	
	@Override
	public BasicAnalyse getAnalyse() {
		return null;
	}

	public RtModuleHolder createObjectModuleHolder(BreezeProgress progress, BasicAnalyse analyse,
			FunctionTreeNode node) {
		return null;
	}

	public FloatMatrix applyAndReturnOutsideOfHolderHierarchy(RtFrame frame) {
		return null;
	}

	public String getId() {
		return null;
	}
	
	@Override
	public void optimize(int[] channels) {}

	@Override
	public int[] getIncIdxArray() {
		return null;
	}

	@Override
	public boolean isRuntime() {
		return false;
	}

}
