package se.telsatia.breeze.backend.realtime;

import se.telsatia.breeze.common.realtime.frame.FrameStack;

/**
 * Visualization add on applied to processed frame stacks
 */
public interface VisualizationAddOn {


	/**
	 * Apply visualization to frame stack
	 * @param frameStack
	 */
	void apply(FrameStack frameStack);

}
