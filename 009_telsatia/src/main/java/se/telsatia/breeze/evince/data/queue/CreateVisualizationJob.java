package se.telsatia.breeze.evince.data.queue;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;

/**
 * A single job to run to make changes to the visualization panel.
 */
public abstract class CreateVisualizationJob implements VisualizationJob {
	@Override
	public void doJob(BreezeProgressManager breezeProgressManager) {
		// The passed-in progress manager is ignored; a new one with no parent panel runs
		// createVisualization and this call blocks until it finishes.
		new BreezeProgressManager((JPanel) null, 10_000_000) {
			@Override
			public Object doWork() {
				createVisualization(this);
				return null;
			}
		}.invokeNowAndWaitFinish();
	}

	/**
	 * Create the visualization.
	 */
	protected abstract void createVisualization(BreezeProgressManager breezeProgressManager);
}
