/*
 * Buffers output samples in a queue drained by a background worker that runs from connect until
 * disconnect clears the connected flag.
 */
package se.telsatia.breeze.hardware.output;

import java.util.concurrent.LinkedBlockingDeque;

import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.hardware.Output;
import se.telsatia.breeze.hardware.tcp.Command;

public class RemoteAction {

	private boolean connected;
	private final LinkedBlockingDeque<Command.ArgumentList> queue = new LinkedBlockingDeque<>();
	private BreezeThread thread;

	public RemoteAction(Output output, String name) {
	}

	public void connect(BreezeProgress progress, BreezeInterface breezeInterface) {
		connected = true;
		// Takes the oldest sample and clears the rest, so a backlog is dropped; an empty queue
		// means a 50 ms pause before polling again.
		thread = new BreezeThread(getClass().getName(), () -> {
			while (connected) {
				Command.ArgumentList args = queue.poll();
				if (args != null) {
					queue.clear();
				} else {
					ThreadUtil.sleep(50L);
				}
			}
		});
		thread.start();
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		// The worker loop exits at its next check of this flag; nothing waits for it to finish.
		this.connected = false;
		this.thread = null;
	}

	public void outputHeader(String headerLine, Command.ArgumentList args) {
	}

	public void outputSample(Command.ArgumentList args) {
		this.queue.add(args);
	}
}
