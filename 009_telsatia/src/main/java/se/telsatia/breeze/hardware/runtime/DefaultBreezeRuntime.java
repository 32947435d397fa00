package se.telsatia.breeze.hardware.runtime;

import java.io.File;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.tcp.BreezeRuntime;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.CommandReply;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * The program's link to Breeze Runtime. A local runtime process is started when none is running,
 * otherwise the running one is used; commands and replies go over the command port and events
 * come in over the event port. The connection is opened on start, or on the first command when the
 * runtime was already running.
 */
public class DefaultBreezeRuntime implements BreezeRuntime {

	/**
	 * Set only when this instance started the runtime; closeServer kills only this one.
	 */
	private BreezeRuntimeProcess process;
	/**
	 * Non-null only after connect has finished every set-up request; it also marks the link as
	 * open.
	 */
	private BreezeRuntimeConnection commandConnection;
	private BreezeRuntimeConnection eventConnection;
	private File runtimeBinaryFile;
	private String source;
	private UpdateHelper.UpdateVersion version;

	/**
	 * Host of an event server that the runtime should also send its events to; null for none.
	 */
	@Setter
	private String eventServerHost;
	/**
	 * Port of that event server; the one in the properties when null.
	 */
	@Setter
	private String eventServerPort;
	/**
	 * Work folder given to a runtime started here.
	 */
	@Setter
	private File workspacePath;
	/**
	 * Whether the runtime should watch its folders for changed files; left to the runtime when not
	 * set.
	 */
	@Setter
	private Boolean useFileWatcher;

	@Override
	public void send(BreezeProgress pManager, Command command) {
		// Connects first when needed, so the first command to an already running runtime opens the
		// connection.
		connect(pManager);
		// Each command goes as one JSON text ending in a newline.
		commandConnection.send(command.toJsonString() + "\n");
	}

	/**
	 * Null while no connection is open, so the reader threads wait until there is one.
	 */
	@Override
	public String readCommandLine() throws BreezeRuntimeConnection.BreezeRuntimeDisconnectedException {
		// Read into a local once, since closeConnections may set the field to null between the
		// check and the call.
		BreezeRuntimeConnection connection = commandConnection;
		return connection != null ? connection.readLine() : null;
	}

	@Override
	public String readEventLine() throws BreezeRuntimeConnection.BreezeRuntimeDisconnectedException {
		BreezeRuntimeConnection connection = eventConnection;
		return connection != null ? connection.readLine() : null;
	}

	/**
	 * A local runtime counts when its process is found through the pid file; a runtime on another
	 * host counts while the connection to it is open.
	 */
	@Override
	public boolean isAnyBreezeRuntimeRunning() {
		if (BreezeRuntimeProcess.isAnyBreezeRuntimeRunning()) {
			return true;
		}
		// A remote runtime counts as running only while the command connection is open.
		return !BreezeProperties.getInstance().isBreezeRuntimeLocalHost() && commandConnection != null;
	}

	/**
	 * Starts the local runtime set in the properties, or connects to the runtime on the configured
	 * host when it is not local.
	 */
	@Override
	public void startRuntime(BreezeProgress progressManager) {
		BreezeProperties properties = BreezeProperties.getInstance();
		if (properties.isBreezeRuntimeLocal()) {
			startBreezeRuntime(properties.getBreezeRuntimeExeFile(), properties.getCommandPort(),
					properties.showTerminalWindow(), progressManager);
		}
		else {
			connect(progressManager);
		}
	}

	/**
	 * Starts a runtime process from the given executable unless one is already running, then
	 * connects to it.
	 */
	public void startBreezeRuntime(File breezeRuntimePath, int port, boolean showWindow, BreezeProgress progress) {
		runtimeBinaryFile = breezeRuntimePath;
		// A runtime already running is reused and process stays null, so closeServer leaves it
		// running.
		if (!BreezeRuntimeProcess.isAnyBreezeRuntimeRunning()) {
			if (SystemUtils.IS_OS_WINDOWS) {
				process = new BreezeRuntimeProcess.Windows(breezeRuntimePath, port, workspacePath, null, null, null, null, showWindow, progress);
			}
			else if (SystemUtils.IS_OS_MAC) {
				process = new BreezeRuntimeProcess.MacOSX(breezeRuntimePath, port, workspacePath, null, null, null, null, showWindow, progress);
			}
			else {
				process = new BreezeRuntimeProcess.Linux(breezeRuntimePath, port, workspacePath, null, null, null, null, showWindow, progress);
			}
		}
		else {
			Logg.info("Using already running Breeze Runtime");
		}
		// Connects on the port given here, not the one in the properties.
		connect(progress, port);
	}

	private void connect(BreezeProgress progress) {
		// Uses the command port from the properties.
		connect(progress, BreezeProperties.getInstance().getCommandPort());
	}

	/**
	 * Opens the command and event connections unless they are open. The runtime is asked for its
	 * version and the product that started it, and is told about the event server and the file
	 * watcher, before the connection is handed to the reader threads.
	 */
	private synchronized void connect(BreezeProgress progress, int port) {
		// Synchronized with this check, so concurrent sends open only one connection.
		if (commandConnection != null) {
			return;
		}
		BreezeProperties properties = BreezeProperties.getInstance();
		String host = properties.getBreezeRuntimeConnectHost();
		BreezeRuntimeConnection connection = new BreezeRuntimeConnection(progress, host, port);
		try {
			// These requests run before commandConnection is set, so readCommandLine returns null
			// and the reader thread cannot take their replies.
			String versionText = request(connection, new Command("GetProperty", new Command.Argument("Property", "Version"))).getMessage();
			// A blank version text leaves version null.
			version = StringUtils.isBlank(versionText) ? null : new UpdateHelper.UpdateVersion(versionText);
			source = request(connection, new Command("GetProperty", new Command.Argument("Property", "Source"))).getMessage();
			if (eventServerHost != null) {
				request(connection, new Command("SetProperty", new Command.Argument("Name", "EventServer"),
						new Command.Argument("Value", eventServerHost + ":" + (eventServerPort != null ? eventServerPort : properties.getEventServerPort()))));
			}
			if (useFileWatcher != null) {
				request(connection, new Command("SetProperty", new Command.Argument("Name", "UseFileWatcher"),
						new Command.Argument("Value", String.valueOf(useFileWatcher))));
			}
			// Opened last; if it fails, the command connection below is closed and the exception
			// passed on.
			eventConnection = new BreezeRuntimeConnection(progress, host, properties.getEventPort());
		}
		catch (RuntimeException e) {
			// On any failure commandConnection stays null, so the next send tries to connect
			// again.
			connection.close();
			throw e;
		}
		// Set last, so only a connection whose set-up has finished is handed to the readers.
		commandConnection = connection;
		Logg.info("Connected to Breeze Runtime {} on {}:{} (source: {})", version, host, port, source);
	}

	/**
	 * Sends one command on a connection that no reader thread uses yet and reads its reply. A
	 * failed reply throws.
	 */
	private static CommandReply request(BreezeRuntimeConnection connection, Command command) {
		connection.send(command.toJsonString() + "\n");
		try {
			String line;
			// Blank lines and lines with another Id are skipped until the reply carrying this
			// command's Id.
			do {
				line = connection.readLine();
				if (line == null) {
					throw new RuntimeException("Breeze Runtime closed the connection");
				}
			} while (line.isBlank() || !command.getId().equals(new JSONObject(line).optString("Id")));
			CommandReply reply = new CommandReply(line);
			// A reply that did not succeed throws with the command and the reply's message.
			if (!reply.hasSucceded()) {
				throw new RuntimeException(String.format("Breeze Runtime: %s failed: %s", command, reply.getMessage()));
			}
			return reply;
		}
		catch (BreezeRuntimeConnection.BreezeRuntimeDisconnectedException e) {
			// Rethrown unchecked so connect's RuntimeException handler closes the connection.
			throw new RuntimeException("Breeze Runtime disconnected", e);
		}
	}

	/**
	 * Closes the connections and ends the runtime process if this instance started it; a runtime
	 * started elsewhere is left running.
	 */
	@Override
	public synchronized void closeServer() {
		// Afterwards readers get null and the next send connects again.
		closeConnections();
		if (process != null) {
			process.kill();
			process = null;
		}
	}

	/**
	 * Closes the connections and ends any running runtime, also one that this instance did not
	 * start.
	 */
	public synchronized void forceCloseAny() {
		closeServer();
		// Also kills a runtime that another program started.
		BreezeRuntimeProcess.forceKillAny();
	}

	private void closeConnections() {
		// Each field is cleared before its connection is closed, so readers that read the field
		// again get null rather than a closed connection.
		BreezeRuntimeConnection connection = commandConnection;
		commandConnection = null;
		if (connection != null) {
			connection.close();
		}
		connection = eventConnection;
		eventConnection = null;
		if (connection != null) {
			connection.close();
		}
	}

	public boolean hasCreatedOwnBreezeRuntimeProcess() {
		// True only while a process started here has not been closed.
		return process != null;
	}

	/**
	 * Name of the product that started the connected runtime, e.g. "Breeze"; null before the first
	 * connection.
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Null until a connection has been made.
	 */
	@Override
	public UpdateHelper.UpdateVersion getVersion() {
		return version;
	}

	@Override
	public File getRuntimeBinaryFile() {
		// Falls back to the executable in the properties when startBreezeRuntime was never called.
		return runtimeBinaryFile != null ? runtimeBinaryFile : BreezeProperties.getInstance().getBreezeRuntimeExeFile();
	}
}
