/*
 * Opens a TCP link to the Breeze Runtime and exchanges UTF-8 text over it. Construction checks the
 * proxy settings, retries the connect, then wraps the socket streams; send writes and flushes,
 * readLine reads one line, and close shuts the socket. Checked IO errors become unchecked, except
 * socket failures while reading, which become BreezeRuntimeDisconnectedException.
 */
package se.telsatia.breeze.hardware.runtime;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.util.SocketExceptionFilter;
import se.telsatia.map.common.error.Logg;

public class BreezeRuntimeConnection implements Closeable {
	
	private final Socket socket;
	private final BufferedReader reader;
	private final OutputStreamWriter out;
	
	public BreezeRuntimeConnection(BreezeProgress handler, String host, int port) {
		try {
			// Up to 10 attempts with a 250 ms pause after each failure; if all fail, the
			// RuntimeException from RetrySocket propagates, since only IOException is caught here.
			this.socket = new RetrySocket(host, port).connect(handler, 10, new Time.MilliSeconds(250L));
			this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Synchronized so messages from several threads are written whole rather than interleaved; the
	 * flush pushes each message out at once.
	 */
	public synchronized void send(String data) {
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns null at end of stream and also for IO errors the filter does not classify as socket
	 * errors, so callers see null as no data.
	 */
	public String readLine() throws BreezeRuntimeDisconnectedException {
		try {
			return reader.readLine();
		} catch (IOException e) {
			SocketExceptionFilter filter = new SocketExceptionFilter(e);
			if (filter.isSocketException()) throw new BreezeRuntimeDisconnectedException(e);
			return null;
		}
	}

	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static class RetrySocket {

		private final String host;
		private final int port;

		public RetrySocket(String host, int port) {
			this.host = host;
			this.port = port;
		}

		/**
		 * With 10 retries and 250 ms, each attempt can block up to 1000 ms, and each failure adds
		 * 250 ms plus 200 ms before the next try: at most about 10 s of timeouts and 4.3 s of
		 * sleeps before the last error is rethrown.
		 */
		public Socket connect(BreezeProgress handler, int retries, Time sleepTimeBetweenConnections) {
			checkForProxy(host, port);
			
			// Retry the connection a number of times before giving up
			Exception e = null;
			for (int i = 0; i < retries; i++) {
				try {
					if (e != null) {
						ThreadUtil.sleep(200L);
					}
					Socket socket = new Socket();
					socket.connect(new InetSocketAddress(host, port), 1000);
					return socket;
				} catch (Exception e2) {
					Logg.error("Cannot connect to Breeze Runtime (" + (i + 1) + " of " + retries + "): " + e2.getMessage());
					e = e2;
					// Cancellation is checked only after a failed attempt, so an aborted progress
					// stops the retries early.
					if (handler != null && handler.isAborted()) {
						throw new BreezeProgress.ProgressActionCancelledException();
					}
				}
				ThreadUtil.sleep(sleepTimeBetweenConnections);
			}
			throw new RuntimeException(e);
		}

		private static void checkForProxy(String host, int port) {
			try {
				// Sets a JVM-wide property so the default selector consults the operating system's
				// proxy settings; any non-direct proxy with an address for this URI aborts the
				// connect.
				System.setProperty("java.net.useSystemProxies", "true");
				List<Proxy> proxyList = ProxySelector.getDefault().select(new URI("http://" + host + ":" + port));

				for (Proxy proxy : proxyList) {

					InetSocketAddress addr = (InetSocketAddress) proxy.address();

					if (!proxy.type().equals(Proxy.Type.DIRECT) && addr != null) {
						throw new RuntimeException("Proxy settings prevents connection to BreezeRuntime\n(proxy: hostname=" + addr.getHostName() + ", port=" + addr.getPort() + ")" + "\n\nPlease disable proxy for \"" + host + "\" on port " + port
							+ " and try again.");
					}
				}

			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class BreezeRuntimeDisconnectedException extends Exception {
		public BreezeRuntimeDisconnectedException(IOException e) {
			super(e);
		}
	}
}
