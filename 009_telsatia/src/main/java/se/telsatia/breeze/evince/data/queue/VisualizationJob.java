package se.telsatia.breeze.evince.data.queue;

import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;

/**
 *
 * The queue is there to ensure that only one draw job is done at a time.
 *
 *
 */

public interface VisualizationJob {

	/**
	 * Called from the single queue thread, one job at a time.
	 */
	void doJob(BreezeProgressManager invisibleProgressManager);

}
