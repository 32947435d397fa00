/*
 * Runs queued EvaluateJob instances one at a time on a single background thread that starts in the
 * constructor. Each job gets the same workflow, resolution and progress object. The thread keeps
 * polling until a stop has been requested and the queue is empty, so stopping still runs every job
 * already queued. Failures on the worker thread reach callers later, through queueJob,
 * waitForQueueToEmpty or the join in stopAndWaitUntilFinished.
 */
package se.telsatia.breeze.common.realtime;

import java.util.concurrent.LinkedBlockingQueue;

import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.realtime.evaluate.EvaluateJob;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.thread.ExceptionHandlingThread;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.Resolution;

public class EvaluateWorker {
	private final BasicWorkflow workflow;
	private final LinkedBlockingQueue<EvaluateJob> objectQueue = new LinkedBlockingQueue<>();
	private final Resolution resolution;
	private final ExceptionHandlingThread thread;
	private final BreezeProgress pManager = BreezeProgressImpl.createEmpty();
	private boolean shouldStop = false;

	public EvaluateWorker(BasicWorkflow workflow, Resolution resolution, ExceptionHandlingThread.ThreadExceptionCallback exceptionCallback) {
		this.workflow = workflow;
		this.resolution = resolution;
		// The loop ends only when done() holds, so an empty queue alone does not end the thread;
		// it keeps polling until stopAndWaitUntilFinished sets the flag.
		thread = new ExceptionHandlingThread(getClass().getSimpleName(), () -> {
			while (!done())
				analyseNextObject();
		},exceptionCallback);
		thread.start();
	}

	public EvaluateWorker(BasicWorkflow workflow, Resolution resolution) {
		// Uses a callback that returns false for every exception.
		this(workflow,resolution,e->false);
	}

	private boolean done() {
		return shouldStop && objectQueueEmpty();
	}

	public void queueJob(EvaluateJob analyseJob) {
		// A failure from an earlier job is rethrown here, before the new job is accepted.
		thread.throwIfExceptionHasOccurred();
		try {
			objectQueue.put(analyseJob);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public void stopAndWaitUntilFinished() {
		// Setting the flag does not discard pending jobs; the join returns only after the loop has
		// drained the queue.
		shouldStop = true;
		thread.joinOrThrow();
	}

	public void waitForQueueToEmpty() {
		ThreadUtil.awaitOrThrow(()-> {
			thread.throwIfExceptionHasOccurred();
			return objectQueueEmpty();
		});
	}

	public boolean objectQueueEmpty() {
		return objectQueue.isEmpty();
	}

	private void analyseNextObject() {
		// The job is peeked rather than taken, so it stays in the queue while it runs.
		// objectQueueEmpty therefore stays false until the job finishes, and waitForQueueToEmpty
		// waits for the last job to complete, not just to be dequeued.
		EvaluateJob job = objectQueue.peek();
		if (job != null) {
			job.doJob(pManager, workflow, resolution);
			objectQueue.remove(job);
		} else {
			// When the queue is empty, the thread polls again after a 10 ms sleep.
			ThreadUtil.sleep(10);
		}
	}

	public ExceptionHandlingThread.ThreadExceptionCallback getUnderlyingOnExceptionCallback() {
		return thread.getOnExceptionCallback();
	}

	public boolean hasBeenStopped() {
		return shouldStop;
	}
}
