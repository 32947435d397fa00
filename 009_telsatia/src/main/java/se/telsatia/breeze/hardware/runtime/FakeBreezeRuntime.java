/*
 * Each sent command gets its reply built and queued at once, and readCommandLine hands the replies
 * out again in send order. The reply copies the command's Id, so a reader that matches replies to
 * commands by Id finds its answer. The start and close methods do nothing, and the version and
 * binary file stay null.
 */
package se.telsatia.breeze.hardware.runtime;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.hardware.tcp.BreezeRuntime;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * Runtime for tests: every command is answered at once with a successful, empty reply, and no
 * events are sent.
 */
public class FakeBreezeRuntime implements BreezeRuntime {

	/**
	 * A concurrent queue, so send and readCommandLine can run on different threads without a lock.
	 */
	private final ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<>();

	@Override
	public void send(BreezeProgress pManager, Command command) {
		JSONObject reply = new JSONObject();
		reply.put("Id", command.getId());
		reply.put("Success", true);
		reply.put("Message", "");
		replies.add(reply.toString());
	}

	@Override
	public String readCommandLine() {
		// Null when no reply is queued, as DefaultBreezeRuntime returns while it has no
		// connection.
		return replies.poll();
	}

	@Override
	public String readEventLine() {
		return null;
	}

	@Override
	public boolean isAnyBreezeRuntimeRunning() {
		return false;
	}

	@Override
	public void closeServer() {
	}

	@Override
	public void startRuntime(BreezeProgress progressManager) {
	}

	@Override
	public UpdateHelper.UpdateVersion getVersion() {
		return null;
	}

	@Override
	public File getRuntimeBinaryFile() {
		return null;
	}
}
