/*
 * Launches the runtime client. main wraps the arguments in CommandLineClientArgs.
 * startBreezeClient then initialises the platform for the client product, applies the general
 * arguments and an optional workspace override, builds a frame whose panel is a ClientMainPanel,
 * and points the runtime at an event server. It then blocks in waitUntilDoneAndClose. If that
 * returns normally the JVM exits with status 0; any exception during startup is logged and shown
 * in an error dialog instead, and System.exit is not reached. CommandLineClientArgs adds parsing
 * of an "/e" argument into event server host and port.
 */
package se.telsatia.breeze;

import java.io.File;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.telsatia.breeze.backend.LicenseManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.client.ClientMainPanel;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.Evince;

public class BreezeClient extends AbstractBreeze {
	/**
	 * Logs under the Breeze class's category, not BreezeClient's.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Breeze.class);

	public static void main(String[] args) {
		try {
			startBreezeClient(new CommandLineClientArgs(args));
			// Reached only after waitUntilDoneAndClose returns, and ends the JVM whatever other
			// threads are still running.
			System.exit(0);
		} catch (Exception e) {
			Logg.error("Cannot start Breeze", e);
			JOptionPane.showMessageDialog(null, "Cause: " + e.getMessage(),
					"Cannot start Breeze Runtime Client", JOptionPane.ERROR_MESSAGE);
		}
	}

	private static void startBreezeClient(CommandLineClientArgs cmd) {
		UpdateHelper.UpdateVersion breezeVersion = InitClass.getBreezeVersion();
		logger.info("Starting Breeze Runtime Client " + breezeVersion.format(true));

		Evince.initForBreeze(false, UpdateHelper.Product.BreezeRuntimeClient, breezeVersion);

		LicenseManager licenseManager = new LicenseManager();
		// Shared arguments are read before the workspace override and before the frame and runtime
		// are created.
		readGeneralCommandLineArgs(cmd);

		// Without a workspace argument, the WorkspaceManager singleton keeps its own path.
		if (cmd.workspacePath() != null)
			WorkspaceManager.getInstance().overrideWorkspacePath(new File(cmd.workspacePath()));

		DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
		// The frame calls this back with itself to build its main panel, so the panel sees the
		// same parsed arguments.
		BreezeFrame.CreatePanelCallback createPanelCallback = (frame) -> new ClientMainPanel(frame, cmd);
		BreezeFrame frame = new BreezeFrame(WorkspaceManager.getInstance(), runtime, getGraphicsDevice(),
				createPanelCallback, UpdateHelper.Product.BreezeRuntimeClient, cmd.showCursor(), cmd.isTouchScreen(),
				cmd.isDevelopment());

		// Both values are null when no "/e" argument was given, and the port is passed on as an
		// unparsed string.
		runtime.setEventServerHost(cmd.getEventServerHost());
		runtime.setEventServerPort(cmd.getEventServerPort());

		new BreezeClient(frame, new Breeze.BreezeErrorHandlingSetup(), runtime, licenseManager,
				WorkspaceManager.getInstance(), cmd.isFullscreen()).waitUntilDoneAndClose();
	}

	public BreezeClient(BreezeFrame frame, Breeze.BreezeErrorHandlingSetup errorHandling, DefaultBreezeRuntime runtime,
			LicenseManager licenseManager, WorkspaceManager workspaceManager, boolean fullscreen) {
		super(frame, errorHandling, runtime, licenseManager, workspaceManager, fullscreen);
		// Exit requests raised by the frame are routed to stop().
		frame.setRequestExit(this::stop);
	}

	@Override
	protected UpdateHelper.Product getProduct() {
		return UpdateHelper.Product.BreezeRuntimeClient;
	}

	public static class CommandLineClientArgs extends Breeze.CommandLineBreezeArgs {

		public CommandLineClientArgs(String[] args) {
			super(args);
		}

		public static CommandLineClientArgs defaults() {
			return new CommandLineClientArgs(new String[] {});
		}

		/**
		 * Only arguments starting with "/e" count, and the last one wins. A bare "/e" gives
		 * "localhost". A longer one skips three characters and keeps the text before the first
		 * colon, so "/e:server:5000" gives "server". With no "/e" argument the result is null.
		 */
		public String getEventServerHost() {
			String host = null;
			for (String arg : parser.getRawArgs()) {
				if (arg.startsWith("/e")) {
					host = "localhost"; // default is localhost
					if (arg.length() > 2) {
						host = arg.substring(3).split(":")[0];
					}
				}
			}
			return host;
		}


		/**
		 * Uses the same scan as the host. "/e:server:5000" yields "5000". "/e:server" and a bare
		 * "/e" leave null, because the port is set only when splitting on ':' gives exactly two
		 * parts.
		 */
		public String getEventServerPort() {
			String port = null;
			for (String arg : parser.getRawArgs()) {
				if (arg.startsWith("/e")) {
					if (arg.length() > 2) {
						String[] portdef = arg.substring(3).split(":");
						if (portdef.length == 2)
							port = portdef[1];
					}
				}
			}
			return port;
		}

		/**
		 * Object shapes are included unless the flag turns them off.
		 */
		public boolean isIncludeObjectShape() {
			return parser.getFlag("objectShape", true);
		}

	}

}
