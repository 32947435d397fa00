/*
 * Starts the external runtime binary with an EventServer that collects events into a list. It
 * sends a Message event through TcpManager and waits until that same event reaches the list.
 */
package se.telsatia.breeze;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import se.telsatia.breeze.JsonServer.EventServer;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.hardware.camera.capture.RuntimeEvent;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeProcess;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * BreezeRuntimeDemo with -eventServer: the runtime is told about the program's EventServer and
 * sends its events there.
 */
public class RuntimeEventServerTest extends AbstractStartTest {

	@Test(timeout = 60000)
	public void eventsReachTheEventServer() throws Exception {
		initForBreezeBehindLicenceCheck(Product.BreezeRuntimeDemo);
		// Copy-on-write, since events may be added by another thread than the test thread reading
		// the list.
		List<RuntimeEvent> events = new CopyOnWriteArrayList<>();
		EventServer eventServer = new EventServer(events::add);
		// as BreezeRuntimeWithSampleMoverAndCamera sets up the runtime with the event server on
		DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
		// The runtime learns the event server's host before TcpManager takes it as manager and
		// before the process starts.
		runtime.setEventServerHost("localhost");
		TcpManager.getInstance().setBreezeRuntimeManager(runtime);
		Process process = new ProcessBuilder("target/Runtime/BreezeRuntime").inheritIO().start();
		try {
			// Waits up to 10 seconds until isSocketAlive reports port 2000 on localhost, otherwise
			// fails with "no runtime".
			ThreadUtil.awaitOrThrow(() -> BreezeRuntimeProcess.isSocketAlive("localhost", 2000), new Time.Seconds(10.0), "no runtime");
			TcpManager.getInstance().sendEvent("Message", "Message 1", 0);
			RuntimeEvent.awaitEvent(events, "Message", "Message 1");
		} finally {
			// Runs even when an assertion fails: the runtime's server and the event server are
			// closed, then the process is destroyed.
			runtime.closeServer();
			eventServer.close();
			process.destroy();
		}
	}
}
