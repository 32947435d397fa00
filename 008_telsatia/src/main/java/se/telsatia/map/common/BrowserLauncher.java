/*
 * Opens a URI, file or string in the user's browser, trying Desktop.browse first and otherwise
 * starting a platform-specific command chosen from UpdateHelper's platform value.
 */
package se.telsatia.map.common;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.IniManager;

public class BrowserLauncher {
	public static void openTelsatiaWebSite() {
		BrowserLauncher.open(IniManager.getWebSite());
	}


	public static void open(File file) {
		open(file.toURI());
	}
	/**
	 * A malformed string is turned into an unchecked RuntimeException.
	 */
	public static void open(String uri) {
		try {
			open(new URI(uri));
		} catch (URISyntaxException ex) {
			throw new RuntimeException(ex);
		}
	}
	/**
	 * Uses the platform's URL opener when there is no desktop or it cannot browse.
	 * IOException is wrapped in RuntimeException.
	 */
	public static void open(URI uri) {
		try {
			Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
			if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
				desktop.browse(uri);
			} else {
				// The process is started and not waited for, so the command's failures after
				// launch are not seen here.
				new ProcessBuilder(getCommand(uri.toString())).start();
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Windows goes through rundll32's FileProtocolHandler, macOS through open, and Linux, LinuxArm
	 * and Unknown all through xdg-open.
	 */
	private static List<String> getCommand(String uri) throws IOException {
		UpdateHelper.Platform platform = UpdateHelper.getPlatform();

		return switch (platform) {
			case Windows -> List.of("rundll32", "url.dll,FileProtocolHandler", uri);
			case MacOSX -> List.of("open", uri);
			case LinuxArm, Linux, Unknown -> List.of("xdg-open", uri);
		};
	}
}
