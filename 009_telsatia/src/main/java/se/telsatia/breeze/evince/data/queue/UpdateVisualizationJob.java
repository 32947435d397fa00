/*
 * Holds one pending update of a visualization panel for a given entry-data object. Creating the
 * job already flags the panel's window as not ready, and running it performs the subclass update,
 * then stores the entry data on the panel as its latest.
 */
package se.telsatia.breeze.evince.data.queue;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.visualization.AbstractVisualizationPanel;
import se.telsatia.map.main.window.AbstractWindow;

/**
 * A single job to run to make changes to the visualization panel.
 */
public abstract class UpdateVisualizationJob implements VisualizationJob {
	protected final AbstractVisualizationPanel visualizationPanel;
	private final Object entryData;
	private final boolean showProgressBar;

	public UpdateVisualizationJob(AbstractVisualizationPanel visualizationPanel, Object entryData,
			boolean showProgressBar) {
		this.visualizationPanel = visualizationPanel;
		this.entryData = entryData;
		this.showProgressBar = showProgressBar;

		AbstractWindow visualization = visualizationPanel.getVisualization();
		if (visualization != null) {
			visualization.setContentReady(false);
			visualization.setContentInformation("Waiting for content");
			if (showProgressBar)
				visualization.repaint();
		}
	}

	/**
	 * Update the visualization panel.
	 */
	protected abstract void updateVisualizationMatrix(BreezeProgressManager breezeProgressManager);

	public boolean showProgressBar() {
		return showProgressBar;
	}

	public Object getEntryData() {
		return entryData;
	}

	public AbstractVisualizationPanel getVisualizationPanel() {
		return visualizationPanel;
	}

	@Override
	public void doJob(BreezeProgressManager breezeProgressManagerDummy) {
		if (showProgressBar()) {
			// Instead of the passed manager, a new one runs the update here so the panel's
			// progress bar is shown before it and hidden after it within doWork; the passed
			// manager is used only on the other branch.
			new BreezeProgressManager((JPanel) null, 10_000_000) {
				@Override
				public Object doWork() {
					visualizationPanel.showProgressBar(this);
					updateVisualizationMatrix(this);
					visualizationPanel.hideProgressBar(this);
					return null;
				}
			}.invokeNowAndWaitFinish();
		} else {
			updateVisualizationMatrix(breezeProgressManagerDummy);
		}
		// Reached only after the update returns normally, so a thrown exception leaves the panel's
		// last entry data unchanged.
		visualizationPanel.setLastentrydata(getEntryData());
	}
}
