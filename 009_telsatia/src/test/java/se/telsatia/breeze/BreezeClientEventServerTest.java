/*
 * The event server is a socket on a free port, given in the /e argument. The test starts the
 * runtime executable itself and waits for it, then sends one event through TcpManager. It passes
 * when the runtime connects to that socket and writes the event as a JSON line.
 */
package se.telsatia.breeze;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeProcess;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * The runtime client started with /e=host:port: the runtime it connects to sends its events to the
 * event server on that port.
 */
public class BreezeClientEventServerTest extends AbstractStartTest {

	@Test(timeout = 60000)
	public void runtimeSendsItsEventsToTheEventServerOfTheEArgument() throws Exception {
		// Port 0 lets the system pick a free port, which is then written into the argument.
		try (ServerSocket eventServer = new ServerSocket(0)) {
			BreezeClient.CommandLineClientArgs args = new BreezeClient.CommandLineClientArgs(new String[] {"/e=localhost:" + eventServer.getLocalPort()});
			initForBreezeBehindLicenceCheck(Product.BreezeRuntimeClient);

			// as startBreezeClient hands the argument on; the client connects to a running runtime
			DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
			runtime.setEventServerHost(args.getEventServerHost());
			runtime.setEventServerPort(args.getEventServerPort());
			TcpManager.getInstance().setBreezeRuntimeManager(runtime);
			// This process is started here, not by the DefaultBreezeRuntime, so closeServer leaves
			// it running and the finally block destroys it.
			Process process = new ProcessBuilder("target/Runtime/BreezeRuntime").inheritIO().start();
			try {
				ThreadUtil.awaitOrThrow(() -> BreezeRuntimeProcess.isSocketAlive("localhost", 2000), new Time.Seconds(10.0), "no runtime");
				TcpManager.getInstance().sendEvent("Message", "to the event server", 0);
				// Without this limit, a runtime that never connects would block accept until the
				// 60-second test timeout.
				eventServer.setSoTimeout(10000);
				try (Socket client = eventServer.accept()) {
					JSONObject event = new JSONObject(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
					assertEquals("to the event server", event.getString("Message"));
				}
			} finally {
				runtime.closeServer();
				process.destroy();
			}
		}
	}
}
