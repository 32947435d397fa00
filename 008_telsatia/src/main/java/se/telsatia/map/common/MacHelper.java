package se.telsatia.map.common;

import java.awt.Color;
import java.awt.Image;
import java.awt.Window;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * Mac operative system utils
 *
 */
public class MacHelper {
	
	/** Enables Mac specific extensions.
	 * @param topWindow the top window
	 * @param macOSXApplicationName the mac osx application name
	 * @param iconImage the main image icon
	 */
	public static void setup(final Window topWindow, final String macOSXApplicationName, final ImageIcon iconImage) {
		Logg.debug("Updating window settings for macOS");
		// Enables Mac specific properties for the top window
		enableOSXFullscreen(topWindow);
		// Asks the window to toggle full screen during setup, immediately after enabling it.
		requestToggleFullScreen(topWindow);
		// Sets up the name used by the about menu item
		System.setProperty("com.apple.mrj.application.apple.menu.about.name",
				macOSXApplicationName);
		// Only this step depends on the platform check; the reflective calls run everywhere and
		// log if the Apple classes are absent.
		if (UpdateHelper.getPlatform().equals(UpdateHelper.Platform.MacOSX)) {
			UIManager.put("Table.gridColor", new ColorUIResource(Color.lightGray));
		}
		// use Image Icon in Mac Dock
		setDockIcon(topWindow, iconImage);
	}

	/** Enable OSX full screen capabilities.
	 * @param topWindow the top window
	 */
	public static void enableOSXFullscreen(final Window topWindow) {
		try {
			// Resolved by reflection so the code loads on platforms without com.apple.eawt. A
			// missing class is logged, not thrown.
			final Class fullScreenUtilitiesClass = Class.forName("com.apple.eawt.FullScreenUtilities");
			Method methodSetWindowCanFullScreen = fullScreenUtilitiesClass.getMethod(
					"setWindowCanFullScreen", new Class<?>[]{Window.class, Boolean.TYPE});
			methodSetWindowCanFullScreen.setAccessible(true);
			methodSetWindowCanFullScreen.invoke(null, topWindow, true);
        }
        catch (ClassNotFoundException ignored) {
        	Logg.error("Class com.apple.eawt.FullScreenUtilities not found", ignored);
        }
        catch (Exception e) {
        	Logg.error("Cannot enable Mac OSX full screen", e);
        }
	}
	
	/** Request toggling full screen in OSX.
	 * @param topWindow the top window
	 */
	public static void requestToggleFullScreen(final Window topWindow) {
		try {
			Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
			Method methodGetApplication = applicationClass.getMethod("getApplication");
			methodGetApplication.setAccessible(true);
			Object application = methodGetApplication.invoke(null);
			Method methodRequestToggleFullScreen = application.getClass().getMethod("requestToggleFullScreen", new Class<?>[] { Window.class});;
			methodRequestToggleFullScreen.setAccessible(true);
			methodRequestToggleFullScreen.invoke(application, topWindow);
		}
        catch (ClassNotFoundException ignored) {
        	Logg.error("Class com.apple.eawt.Application not found", ignored);
        }
        catch (Exception e) {
        	Logg.error("Cannot enable request toggle full screen on Mac OSX", e);
        }
	}
	
	/** Set Dock Icon for MacOSX.
	 * @param topWindow the top window
	 * @param imageIcon the icon image to use
	 */
	public static void setDockIcon(final Window topWindow, final ImageIcon imageIcon) {
		try {
			Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
			Method methodGetApplication = applicationClass.getMethod("getApplication");
			methodGetApplication.setAccessible(true);
			Object application = methodGetApplication.invoke(null);
			Method methodSetDockIconImage = applicationClass.getMethod("setDockIconImage", new Class<?>[] { Image.class });
			methodSetDockIconImage.setAccessible(true);
			// A null icon raises an exception here, which the generic catch logs.
			methodSetDockIconImage.invoke(application, imageIcon.getImage());
		}
        catch (ClassNotFoundException ignored) {
        	Logg.error("Class com.apple.eawt.Application not found", ignored);
        }
        catch (Exception e) {
        	Logg.error("Cannot set dock icon on Mac OSX", e);
        }

	}
}
