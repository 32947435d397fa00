/*
 * Runs visualization jobs one at a time on a single background thread, shared through a lazily
 * created static instance. Create jobs and update jobs sit in separate queues, and each pass
 * drains the create queue fully, then the update queue, then sleeps 100 ms. Adding an update job
 * first discards queued update jobs for other entry data. A job stays in its queue while it runs,
 * which keeps isWorking true until it finishes.
 */
package se.telsatia.breeze.evince.data.queue;

import java.util.concurrent.LinkedBlockingQueue;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;

public class VisualizationJobQueue {
	public static VisualizationJobQueue getInstance() {
		if (instance == null) {
			instance = new VisualizationJobQueue();
			instance.startProcessQueue();
		}
		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}

	/**
	 * Only clears the running flag; the worker then empties both queues on exit, and this call
	 * waits up to 30 seconds for both to be empty.
	 */
	public static void stopAndWaitUntilQueueIsEmpty() {
		if (instance != null) {
			instance.stop();
			ThreadUtil.awaitAndReturn(() -> instance.createVisualizationJobQueue.isEmpty()
					&& instance.updateVisualizationJobQueue.isEmpty(), new Time.Seconds(30));
		}
	}

	protected static VisualizationJobQueue instance;

	private final LinkedBlockingQueue<CreateVisualizationJob> createVisualizationJobQueue = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<UpdateVisualizationJob> updateVisualizationJobQueue = new LinkedBlockingQueue<>();
	private Thread processQueuesThread;
	private BreezeProgressManager invisibleProgressManager;
	private boolean running = true;

	protected void startProcessQueue() {
		processQueuesThread = new BreezeThread("VisualizationJobQueue") {
			@Override
			public void run() {
				// Setting instance to null through clearInstance also ends this loop after the
				// current pass.
				while (instance != null && running) {
					processQueue(createVisualizationJobQueue);
					processQueue(updateVisualizationJobQueue);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						if (instance != null)
							throw new RuntimeException(e);
					}
				}
				createVisualizationJobQueue.clear();
				updateVisualizationJobQueue.clear();
			}
		};
		processQueuesThread.start();
		invisibleProgressManager = BreezeProgressManager.createEmpty();
	}

	public void stop() {
		running = false;
	}

	public synchronized void addToQueue(CreateVisualizationJob createVisualizationJob) {
		createVisualizationJobQueue.add(createVisualizationJob);
	}

	public synchronized void addToQueue(UpdateVisualizationJob updateVisualizationJob) {
		clearAllJobsWithOtherEntryDataThenThisJob(updateVisualizationJobQueue, updateVisualizationJob);
		updateVisualizationJobQueue.add(updateVisualizationJob);
	}

	public boolean isWorking() {
		return !createVisualizationJobQueue.isEmpty() || !updateVisualizationJobQueue.isEmpty();
	}

	private void clearAllJobsWithOtherEntryDataThenThisJob(LinkedBlockingQueue<UpdateVisualizationJob> updateQueue,
			UpdateVisualizationJob updateVisualizationJob) {
		// Entry data is compared by reference, so a queued job is kept only if it holds the very
		// same object as the new job.
		updateQueue.removeIf(job -> job.getEntryData() != updateVisualizationJob.getEntryData());
	}

	private void processQueue(LinkedBlockingQueue<? extends VisualizationJob> updateQueue) {
		while (!updateQueue.isEmpty() && running) {
			VisualizationJob job = updateQueue.peek();
			try {
				job.doJob(invisibleProgressManager);
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				// Removing in finally drops the job whether it finished or threw, so a failing job
				// is not retried.
				updateQueue.remove(job);
			}
		}
	}
}
