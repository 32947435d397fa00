/*
 * Starts the application or one of its non-visual modes. It parses the command-line arguments,
 * sets the look and feel and verifies the license, then loads the extension libraries and
 * databases. After that it either runs a script without the main window, opens the script editor,
 * or builds the main frame behind a timed start-up splash. All state is held in static fields: the
 * single frame built by showGUI, initNoShow or initForBreeze, the splash frame, and the update
 * description that checkForUpdates stores and showUpdateInformation reads. checkLicense runs
 * before initExtended and before the frame is built, because it selects the running product and
 * loads its ini settings. A static initializer deletes temp entries older than seven days when the
 * class is first loaded.
 */
package se.telsatia.map.main;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.SystemUtils;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.AbstractRandomStream;
import se.telsatia.map.common.MacHelper;
import se.telsatia.map.common.connection.Url;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.progress.SwingWorker;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.common.update.UpdatePanel;
import se.telsatia.map.datasetcontainer.database.DataBaseControl;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.script.gui.ScriptFilePanel;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.wizard.RegisterWizard;

/**
 * Evince is the class to start the Map-Evince program.
 */
public class Evince {
	/**
	 * the version of map
	 */
	public final static int mapVersionNr = 8;
	static {
		// removes temp files older than seven days
		clearTempFiles();
	}

	/**
	 * Check for a new release. If one is found the update information is shown,
	 * otherwise the update info cell of the status bar is cleared.
	 */
	public static void checkForUpdates() {
		// The dialog is opened through invokeLater so that it is built on the Swing event thread,
		// while the status-bar text is set directly inside the callback.
		UpdateHelper.getDownloadFile(UpdateHelper.Product.Evince, new UpdateHelper.UpdateCheckCallback() {
			@Override
			public void update(UpdateHelper.DownloadFile downloadFile) {
				// Only when newer(...) returns true is the download remembered, so that
				// showUpdateInformation can offer it later; otherwise the update cell is cleared.
				if (InitClass.getEvinceVersion().newer(downloadFile.getVersion())) {
					Evince.updateDownloadFile = downloadFile;
					Main_GUI.getStatusBar().setUpdateInfo("Update: Available!");
					SwingUtilities.invokeLater(()-> Evince.showUpdateInformation());
				}else {
					Main_GUI.getStatusBar().setUpdateInfo(null);
				}
			}

			@Override
			public void updateFailed(Exception e) {
				// A failure reported with a null exception leaves the status text unchanged, for
				// example the "Update: Automatic" text that showGUI sets.
				if (e != null) {
					Main_GUI.getStatusBar().setUpdateInfo("Update: Failed");
				}
			}
		});
	}
	
	/**
	 * Assigned only by checkForUpdates when a newer release is found; while it is null,
	 * showUpdateInformation only reports that no update is available.
	 */
	static private UpdateHelper.DownloadFile updateDownloadFile;
	
	/**
	 * Non-null from the moment showUpdateInformation builds the dialog; it is reset to null only
	 * in cancel, and updateDialogVisible reads it.
	 */
	static private JDialog updateDialog;
	
	public static boolean updateDialogVisible() {return updateDialog != null;}

	/**
	 * Show a dialog with the available update, or a message if no update is
	 * available.
	 */
	public static void showUpdateInformation() {
		Main_GUI main = Main_GUI.get();
		if (updateDownloadFile != null) {
			// The dialog is modal, so setVisible(true) below blocks until the panel's callback
			// disposes it; its owner is the static frame, which is null if no frame has been built
			// yet.
			updateDialog = new JDialog(frame, "Update available", true);
			updateDialog.getContentPane().add(new UpdatePanel(updateDownloadFile, new UpdatePanel.UpdateCallback() {
				@Override
				public void downloadComplete(File saveFile) {
					updateDialog.dispose();
					// The next step depends on the platform of the downloaded file: Linux,
					// LinuxArm and Unknown only tell the user where the file is, MacOSX shows the
					// product's macOS text, and Windows alone offers to restart into the
					// downloaded file.
					switch (updateDownloadFile.getPlatform()) {
						case Linux:
						case LinuxArm:
						case Unknown:
							JOptionPane.showConfirmDialog(main, "Please close down Evince and install the downloaded file localed in the Download folder", "Download complete", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,null );
							break;
						
						case MacOSX:	
							JOptionPane.showConfirmDialog(main, UpdateHelper.getMacOSXText(UpdateHelper.Product.Evince), "Download complete", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,null );
							break;
						
						case Windows:	
							if(JOptionPane.showConfirmDialog(main, UpdateHelper.getRestartText(updateDownloadFile.getProduct()), "Download complete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null)== JOptionPane.OK_OPTION) {
								// The downloaded file is started only if closing every project
								// succeeds; if the close is refused, the application keeps running
								// and the file stays downloaded.
								if (main.getProjectsContainer().close()) {
									// The settings are saved before the downloaded executable
									// starts and the JVM exits with status 0; invokeLater queues
									// this work behind the event currently being handled.
									SwingUtilities.invokeLater(()->{
										IniManager.SaveIni();
										UpdateHelper.runExe(saveFile);
										System.exit(0);
									});
							    }		
							}
							break;
						default:
							break;
					}
				}

				@Override
				public void cancel() {
					updateDialog.dispose();
					updateDialog = null;
				}
				
			}, Color.black));
			updateDialog.pack();
			updateDialog.setLocationRelativeTo(null);
			updateDialog.setVisible(true);
		}else {
			JOptionPane.showConfirmDialog(main, "No update is available", "Evince Update", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,null );
		}
	}

	/**
	 * Posts "comment=" plus Comment to the update page of the configured web site and reads one
	 * reply line, which it discards. The request runs on a new thread, but join makes the caller
	 * wait until that thread ends, so the caller is blocked for the whole round trip. Exceptions
	 * inside the thread are logged and reported, not rethrown.
	 */
	public static void checkForWebstart( final String Comment) {
		Thread thread = new Thread(() -> {
			try{
				Url urlHTML = new Url(IniManager.getWebSite("update/updatewebstart.asp"), true, true);
				DataOutputStream printout = new DataOutputStream(urlHTML.getOutputStream());
				String content = "comment="+Comment;
				printout.writeBytes(content);
				printout.flush ();
				printout.close ();

				BufferedReader webIn = new BufferedReader(new InputStreamReader(urlHTML.getInputStream()));
				webIn.readLine();
				webIn.close();
			} catch (Exception e){ 
				ErrorHandler.logAndReportException(e);
			}
		});
		thread.start();
		try {
			// An interrupt while waiting only makes this method return early; the request thread
			// goes on running.
			thread.join();
		} catch (InterruptedException e) {
			// Should not happen
		}
	}
	/**
	 * Returns null while no frame exists; every value this class assigns to frame comes from
	 * Main_GUI.
	 */
	public static Main_GUI getMainGui() {
		if (frame instanceof Main_GUI) {
			return (Main_GUI) frame;
		}
		return null;
	}

	

	
	/**
	 * The extension libraries are located on disk first, then the databases and PerfectSpread are
	 * set up, and ExtClassLoader.Init runs last. Each init path calls this after checkLicense and
	 * before it builds a Main_GUI.
	 */
	public static void initExtended() {
		ExtClassLoader.findExtendedLibrariesByClassDir();
		DataBaseControl.LoadDataBases();
		PerfectSpread.Setup();
		ExtClassLoader.Init();

	}
 
	private static JFrame frame;
	private static StartUpFrame startUpFrame;
	
	/**
	 * Set by the -touchscreen argument in main.
	 */
	public static boolean touchscreen = false;
	
	/**
	 * isHidpi compares against this with a strict greater-than, so a screen reporting exactly 200
	 * dpi does not count.
	 */
	private static int dpiThreshold = 200;

	/**
	 * Initialize map without showing the gui
	 * @param terminateOnExit 
	 * @param productType 
	 */
	public static void initForBreeze(boolean terminateOnExit, Product productType, UpdateHelper.UpdateVersion productVersion) {
		// Unlike initNoShow, this checks the license against the given productVersion, does not
		// guard against a frame that already exists, and never calls initHelp.
		setLookAndFeel();
		if (!checkLicense(productType, productVersion)) {
			try {
				// A failed license check parks the calling thread forever in 100 ms sleeps instead
				// of returning, so nothing after this point runs; only an interrupt ends the wait,
				// and it is rethrown as a RuntimeException.
				while (true)
					Thread.sleep(100L);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		initExtended();

		frame = new Main_GUI(productType,terminateOnExit);
		setFrameIcons(frame);
	}
	
	/**
	 * The defaults are terminate-on-exit and the Evince product.
	 */
	public static void initNoShow() {
		initNoShow(true, Product.Evince);
	}
	public static void initNoShow(boolean terminateOnExit) {
		initNoShow(terminateOnExit, Product.Evince);
	}

	/**
	 * @param terminateOnExit 
	 * @param productType 
	 */
	public static void initNoShow(boolean terminateOnExit, Product productType) {
		// Later calls reuse the existing frame and only update its terminate-on-exit flag, so the
		// license check and the library loading happen once.
		if (frame != null) {
			if (frame instanceof Main_GUI) {
				((Main_GUI) frame).setTerminateOnExit(terminateOnExit);
			}
			return;
		}
		setLookAndFeel();
		if (!checkLicense(productType, InitClass.getEvinceVersion())) {
			try {
				while (true)
					Thread.sleep(100L);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		initExtended();

		frame = new Main_GUI(productType,terminateOnExit);
		Main_GUI mainGui = (Main_GUI) frame;
		setFrameIcons(frame);
		// Help is initialised only for the Evince product.
		if (productType == Product.Evince) {
			mainGui.initHelp();
		}
	}
	
	public static boolean isHidpi() {
		// For example, a screen at 240 dpi gives true and one at 96 dpi gives false.
		return Toolkit.getDefaultToolkit().getScreenResolution() > dpiThreshold;
	}
	
	public static void main(String[] args) {
		/**
		 * Check Java version for error message
		 */
		String version = IniManager.getJavaVersion();
		// The version is split on literal dots, because String.split takes a regex in which a bare
		// "." matches any character; "1.8.0" gives ["1", "8", "0"].
		String[] v = version.split(Pattern.quote("."));
		if ( v.length >= 2 
				&& Integer.parseInt(v[0]) < 1 
				&& Integer.parseInt(v[1]) < 8  ){
			// too old
			setLookAndFeel();
			JOptionPane.showConfirmDialog(null, new JavaErrorPanel(version, "1.8"), "Your Java version is too old", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
			System.exit(3);
			return;
		}
		boolean debugJnlp = false;
		String path = null;
		boolean noLookAndFeel = false;
		List<String> filenames = new ArrayList<String>();
		String templateFile = null;
		String templateName= null;
		String tempVariables = null;
		boolean scriptEditor = false;
		boolean offline = false;
		String importTemplate = null;
		if (args != null) {
			// Flags are matched case-insensitively against a lower-cased copy, but values are cut
			// from the original string, so file names and script text keep their case:
			// -File=C:\Data\A.csv adds C:\Data\A.csv.
			for(int i = 0; i < args.length; i++){
				String ch = args[i];
				Logg.info("Argument " + (i+1) + " = " + ch);
				String param = ch.toLowerCase();
				if(param.equals("-debug")){
					debugJnlp = true;
					continue;
				}
				if(param.equals("-nolookandfeel")){
					noLookAndFeel = true;
					continue;
				}
				if(param.startsWith("-file=")){
					String file = ch.substring(6);
					filenames.add(file);
					continue;
				}
				if(param.startsWith("-files=")){
					// The value is a semicolon-separated list, so -files=a.csv;b.csv adds two
					// names; split drops trailing empty strings, so a final ';' adds nothing.
					filenames.addAll(Arrays.asList(ch.substring(7).split(";")));
					continue;
				}
				// The -template= value is script text that is passed on as the script, while
				// -templatefile= gives a path; "-templatefile=" does not start with "-template=",
				// so the two checks never overlap.
				if(param.startsWith("-template=")){
					templateName = ch.substring("-template=".length());
					continue;
				}
				if(param.startsWith("-templatefile=")){
					templateFile = ch.substring("-templatefile=".length());
					continue;
				}
				if(param.startsWith("-importtemplate=")){
					importTemplate = ch.substring("-importtemplate=".length());
					continue;
				}
				if(param.startsWith("-variables=")){
					tempVariables = ch.substring("-variables=".length());
					continue;
				}
				if(param.startsWith("-scripteditor")){
					scriptEditor = true;
					continue;
				}
				if(param.startsWith("-release")){
					RegisterKeyManager.umbiolicense = false;
					continue;
				}
				if(param.startsWith("-offline")){
					offline = true;
					continue;
				}
				if(param.startsWith("-touchscreen")){
					touchscreen = true;
					continue;
				}

				// Bare arguments that end in .map or .mdl become the project path, with a later
				// one replacing an earlier one; every other bare argument is added as a data file.
				// Unknown dash options are ignored.
				if (!param.startsWith("-")) {
					if (param.endsWith(".map") || param.endsWith(".mdl")) {
						path = ch;
					}else {
						filenames.add(ch);
					}
					continue;
				}
			}
		}
		if(!noLookAndFeel) {
			setLookAndFeel();
		}
		// Script-editor mode builds the main frame hidden, without terminate-on-exit, shows only
		// the script panel and skips the normal start-up.
		if (scriptEditor) {
			try {
				initNoShow(false);
				ScriptFilePanel.showAsFrame(true);				
			} catch (Exception e) {
				ErrorHandler.logAndReportException(e);
			}
			return;
		}
		// When a script has run, the main thread sleeps forever in 500 ms steps, so the GUI start
		// below is reached only if that thread is interrupted.
		if (tryRunScript(templateName, templateFile, tempVariables, offline, debugJnlp)) {
			try {
				while (true)
					Thread.sleep(500L);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
		final boolean debug = debugJnlp;
		final String filePath = path;
		// This is built on the main thread, outside the try, so an exception from a bad import
		// template propagates out of main instead of reaching the start thread's handler.
		final ScriptFile importScript = createImportTemplate(importTemplate);
		try {
			  ExceptionGroup exceptionGroup = new ExceptionGroup();
			// Start-up runs on its own thread and the main thread joins it, so main returns only
			// after showGUI has returned; the frame itself is shown later by the SwingWorker.
			Thread startThread = new Thread(exceptionGroup,() -> {
				ErrorHandler.setProductType(ErrorHandler.ProductType.EVINCE);
				ErrorHandler.registerUncaughtExceptionHandlingForAllThreadsAndEventQueue();
				showGUI(debug, filePath, filenames, importScript);
			});
			// Any exception that escapes showGUI ends up here: it is logged and reported, printed
			// to stderr and shown to the user, and then the JVM exits.
			startThread.setUncaughtExceptionHandler((t, e) -> {
				ErrorHandler.logAndReportException("Evince cannot start", e);
				System.err.println("" + t + " throws exception: " + e.getMessage());
				e.printStackTrace();
				JOptionPane.showConfirmDialog(null, "Evince could not start\n\n" + "Error message: " + e.getMessage() + "\n\nPlease uninstall and reinstall Evince and try again.\n" + "If the problem persists please contact support@vendor.example\n", "Evince cannot start", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			});
			startThread.start();
			startThread.join();
		} catch(Exception e){ErrorHandler.logAndShowEvinceErrorDialogForException(e);}
	}

	private static ScriptFile createImportTemplate(String template) {
		if(template != null) {
			try {
				// A template that ends in a semicolon followed by a double quote loses only the
				// quote, so x=1;" becomes x=1;.
				if(template.endsWith(";\"")){
					template = template.substring(0, template.length()-1);
				}
				ScriptFile scriptFile = new ScriptFile("Custom", "Custom import script","");
				scriptFile.setAddDefaultImportScript(false);
				scriptFile.setScript(template);
				return scriptFile;
			} catch (Exception e) {
				// Any exception thrown while building the ScriptFile is wrapped unchecked and
				// propagates to main.
				throw new RuntimeException(e);
			}
		}
		return null;
	}
	/**
	 * Synchronized on the Evince class, so calls from the start thread and from other threads set
	 * the icons one at a time.
	 */
	public static synchronized void setFrameIcons( Window _this){
		Product.Evince.setFrameIcons(_this);
	}

	public static void setLookAndFeel() {
		try {
			// The JVM-wide default locale is forced to English before the look and feel is chosen,
			// which affects default number and date formatting everywhere.
			Locale.setDefault(Locale.ENGLISH);
			// Only Linux, not LinuxArm, gets the cross-platform look and feel and every other
			// platform gets the native one; on failure the error is logged and the current look
			// and feel stays.
			if (UpdateHelper.getPlatform().equals(UpdateHelper.Platform.Linux)) {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			}else {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}		
	}
	
	public static void showGUI(boolean debug, String path, List<String> filenames, ScriptFile template){
		// A failed license check returns without building any frame.
		if (!checkLicense(Product.Evince, InitClass.getEvinceVersion()))
			return;
		
		// In debug mode no splash is created, so on a fresh start startUpFrame stays null and the
		// four-second wait below is skipped.
		if (!debug) {
			startUpFrame = new StartUpFrame();
			setFrameIcons(startUpFrame);
			startUpFrame.setVisible(true);
		}
		// An existing Main_GUI is reused; libraries are loaded and a new frame is built only when
		// none exists yet.
		frame = Main_GUI.get();
		if (frame == null) {
			Logg.info("Loading libraries");
			initExtended();
		}
		if (frame == null) {
			Logg.info("Setup:");
			Logg.info(" - Frame");
			frame = new Main_GUI(Product.Evince, true);
			Logg.info(" - Distrution manager");
			Main_GUI mainGui = (Main_GUI) frame;
			Logg.info(" - Help");
			mainGui.initHelp();
		}
		Logg.info("Check for updates");
		if (SystemUtils.IS_OS_MAC){
			 MacHelper.setup(frame, "Evince", new ImageIcon(Evince.class.getResource("/images/icons/Evince_256_Mac.png"))); 
		}
		setFrameIcons(frame);
		
		// With auto-update the release check runs; otherwise only the MEVINCE report is sent,
		// which blocks this thread until its reply arrives.
		if(IniManager.hasAutoupdate()){
			Main_GUI.getStatusBar().setUpdateInfo("Update: Automatic");
			checkForUpdates();
		} else {
			Main_GUI.getStatusBar().setUpdateInfo("Update: Manual");
			checkForWebstart("MEVINCE");
		}
		Logg.info("Starting Evince");
		frame.validate();
		frame.setLocationRelativeTo( null );
		// The frame is validated, centred and iconified here; the actual display happens later in
		// showNow, after the splash has gone.
		frame.setState( Frame.ICONIFIED );
		// construct sleeps 4 s only when a splash is showing; finished then disposes the splash
		// and calls showNow with the project path, the data files and the import template.
		SwingWorker swingWorker = new SwingWorker() {
		
			@Override
			public Object construct() {
				try {
					//waits 4 seconds while the start-up frame is shown
					if(startUpFrame != null)Thread.sleep(4000L);
				} catch (InterruptedException e) {
					// Do nothing
				}
				return null;
			}
			@Override
			public void finished() {
				if(startUpFrame != null)startUpFrame.dispose();
				Logg.debug("Starting Evince using jre: "+IniManager.getJavaRunPath());
				((Main_GUI)frame).showNow(path, filenames, template);
			}
		};
		
		swingWorker.start();
	}
	
	/**
	 * Offers a license.key found in the start directory as a replacement for the one in the
	 * settings folder. When no settings license exists, result stays 0, which equals YES_OPTION,
	 * so after the trial notice the file is copied in and the start-directory copy is deleted.
	 * Answering No deletes the start-directory file and keeps the current license. Cancel, or
	 * closing the dialog, leaves both files in place, so the question comes back at the next
	 * start.
	 */
	private static void checkForInstalledLicense(){
		File dir = new File(IniManager.getStartDir());
		if(dir.isDirectory()){
			File license = new File(dir, "license.key");
			if(license.exists()){
				try {
					File licenseToReplace = IniManager.getEvinceSettingsFile("license.key");
					int result = 0;
					if(licenseToReplace.exists()){
						result = JOptionPane.showConfirmDialog(null, "Do you want to replace the current license with the installed license?", "Replace current license", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					} else {
						JOptionPane.showConfirmDialog(null, "Thank you for choosing Evince\nA trial license has been installed, press Ok to continue", "Trial license installed", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
					}
					if(result == JOptionPane.YES_OPTION){
						// The old file is deleted before the copy; if the copy throws an
						// IOException, the error dialog appears and the start-directory file is
						// kept.
						licenseToReplace.delete();
						AbstractRandomStream.CopyFile(license, licenseToReplace);
					}
					if(result == JOptionPane.YES_OPTION || result == JOptionPane.NO_OPTION){
						license.delete(); // the license is either replaced, so the old must be deleted or no do not replace, then the new license must be deleted.
					}
				} catch (IOException e) {
					ErrorHandler.logAndShowEvinceErrorDialogForException(e);
				}
			}
		}
	}
	
	/**
	 * @param product 
	 * @return if the license is ok
	 */
	private static boolean checkLicense(Product product, UpdateHelper.UpdateVersion productRev) {
		// The running product must be set first, because Product.isRunningProductEvince is checked
		// further down.
		UpdateHelper.Product.setRunningProduct(product);
		IniManager.LoadIni(product);
		JComponent.setDefaultLocale(Locale.ENGLISH );
		boolean teknosar = Boolean.parseBoolean("jnlp.demo");
		int nrLib = 0;
		boolean ok;
		if (!teknosar) {
			checkForInstalledLicense();
			RegisterKeyManager manager = new RegisterKeyManager(product); 
			// The local registration file is verified first; when productRev is given, the server
			// is contacted, and if that call returns true the file is parsed again so the
			// refreshed result replaces the first one.
			ok = manager.parseRegAndVerifyInfoFile();
			//if the license is not up to date - get the latest info from the server
			if(productRev != null) {
				boolean checkInfo = UpdateHelper.logUserAndUpdateLicense(UpdateHelper.getPlatform(), product, productRev);
				if(checkInfo) {ok = manager.parseRegAndVerifyInfoFile();}
			}
			
			RegInfo info = RegisterKeyManager.getRegInfo();
			RegisterWizard wizard = new RegisterWizard(info, product);
			// The checks run in order and the first one that matches decides: expired, trial
			// expired, too old for this version, IP out of range, wrong device, altered clock,
			// product not included, fewer than 15 days left. Most of them set ok to false and open
			// the wizard; the wizard's outcome never changes ok, so start-up stops anyway.
			if(ok && info != null) {
				if (info.hasLicenseExpired()) {
					ok = false;
					
					JOptionPane.showConfirmDialog(null, "Please contact sales@vendor.example if you want to renew your license", "Your license has expired",JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
					wizard.executeWizardFrame(product);
				}else if (info.isTrialLicense() && info.hasAllLibrariesExpired(false) && IniManager.showWindow((byte) 1)) {	
					ok = true; // the user may continue using Evince
					
					int response  = JOptionPane.showConfirmDialog(null, "Please contact sales@vendor.example if you want to buy a full license or renew your trial license.\nPress Yes if you want to start the License Wizard.\n" +
							"Press No if you want to continue with your Free license(s)", "Your trial license has expired!"
							, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if(response==JOptionPane.NO_OPTION){
						IniManager.setWindow((byte) 1, false); //do not show again
						
					}else if(response==JOptionPane.YES_OPTION){	
						ok = false;
						wizard.executeWizardFrame(product);
					}				
				} else if (info.isLicenseTooOld()) {
					ok = false;
					// The wizard is optional here, but the method returns false either way.
					if(JOptionPane.showConfirmDialog(null, "The license is not valid for this version but still works for the older versions.\nPlease contact license@vendor.example if you want to renew your license.\n" +
							"Do you want to start the License Wizard?", "Your license is too old", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)  {
						wizard.executeWizardFrame(product);
					}
					
				} else if (!info.matchIp()) {
					JOptionPane.showConfirmDialog(null,"Your IP address is not within the range of the IP specified in your license\nIf your IP is within range, Please check that your computer is connected to Internet and try again", "IP not in range",JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
					ok = false;
					wizard.executeWizardFrame(product);
				} else if (!info.matchSerial()) {
					JOptionPane.showConfirmDialog(null,"The license does not contain this device's identification code","Invalid device id",JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
					ok = false;
					wizard.executeWizardFrame(product);
				} else if (!info.matchVersionDates()) {
					JOptionPane.showConfirmDialog(null,"The computer time has been altered. Please check that you have set a correct computer time.\nContact license@vendor.example if you have " +
							"problem with your license","Altered time settings",JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
					ok = false;		
					wizard.executeWizardFrame(product);
				} else if (!info.hasLicense(product)) {
					JOptionPane.showConfirmDialog(null,product + " is not included in your license\nPlease contact license@vendor.example", "License information",JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
					ok = false;
					wizard.executeWizardFrame(product);
				}else if (info.getDaysUntilExpire(product) < 15 && !info.isFeatureActive(RegInfo.LicenseFeature.Record)) {
					if (info.getDaysUntilExpire(product) < 0) {
						JOptionPane.showConfirmDialog(null,"Your "+product+" license has expired\nPlease contact license@vendor.example", "License information",JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
						ok = false;
						wizard.executeWizardFrame(product);
					} else if (Product.isRunningProductEvince()){
						JOptionPane.showConfirmDialog(null,"Your license will expire in " +  info.getDaysUntilExpire(product) + " day(s)", "License information",JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
					}
				} 
				}else{
					ok = false;
					wizard.executeWizardFrame(product);
				}
			} else {
				ok = true;
				RegisterKeyManager.setDemoLicense();
			}
		return ok;
		}

	/**
	 * Never instantiated; all members are static.
	 */
	private Evince(){
	}
	/**
	 * Only the direct entries of the temp directory are checked; File.delete does not recurse, so
	 * a directory entry is removed only if it is empty.
	 */
	private static void clearTempFiles() {
		File temDir = IniManager.getTempDir();
		if(temDir != null && temDir.exists()){
		File[] files = temDir.listFiles();		
			if (files.length > 0) {
				Date today = new Date(System.currentTimeMillis());
				// Seven days is 24*60*60*1000*7 = 604,800,000 ms, which still fits in an int
				// (maximum 2,147,483,647), whereas 30 days (2,592,000,000) would not.
				today.setTime(today.getTime() - (24 * 60 * 60 * 1000 * 7)); // subtract 7 days in milliseconds
				for (File dir : files) {
					long dateA = dir.lastModified();
					Date ddd = new Date(dateA);
					// Only entries modified strictly before the cutoff are deleted.
					if (ddd.before(today)) // current date before convert date, then remove it.
					{
						Logg.info("The file " + dir+ " was last modified over seven days ago is being removed");
						dir.delete();
					}
				}
			}
		}
	}

	/**
	 * Runs a script given on the command line, by the jnlp.script property or
	 * by a template file.
	 * @return true if a script was run
	 */
	private static boolean tryRunScript(String script, String templateName, String tempVariables, boolean offline, boolean debug) {
		// The script source is chosen in this order: the script argument, then the jnlp.script
		// system property, then the contents of the template file. A template that cannot be
		// loaded shows an error and exits with -1, and an empty script counts as none.
		String javascript = script;
		if(javascript == null){
			javascript = System.getProperty("jnlp.script");
		}
		if (javascript == null && templateName != null) {
			try {
				javascript = new ScriptFile(new File(templateName)).getScript();
			} catch (Exception e) {
				JOptionPane.showConfirmDialog(null, "Error loading template:\n" + templateName + "\nMessage: " + e.getMessage(), "Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
				ErrorHandler.logAndReportException(e);
				System.exit(-1);
			}
		}

		if(javascript != null && javascript.length(  ) > 0){
			try {
				ScriptManager script1 = new ScriptManager(true);
				// Unless offline, a ROUTINE report is sent and its reply awaited before the script
				// runs.
				if(!offline){
					Main_GUI.getStatusBar().setUpdateInfo("Update: N/A");
					checkForWebstart("ROUTINE");
				}
				if (tempVariables != null) {
					// Pairs are separated by ';' and written as name=value: true and false become
					// 1 and 0, numbers become doubles, and anything else is added as a string, so
					// a=2;b=true;c=x adds 2.0, 1.0 and "x". A pair without '=' fails at s[1] and
					// is logged under its name, and the remaining pairs are still added.
					String[] vars = tempVariables.split(";");
					for (String var : vars) {
						String name = "N/A";
						try {
							String[] s = var.split("=");
							name = s[0];
							String str = s[1];
							try {
								double value;
								if (str.equalsIgnoreCase("true")) {
									value = 1;
								} else if (str.equalsIgnoreCase("false")) {
									value = 0;
								} else {
									value = Double.parseDouble(str);
								}
								script1.addVariable(value, name);
							} catch (Exception e) {
								script1.addVariable(str, name);
							}
						} catch (Exception e) {
							ErrorHandler.logAndReportException("Cannot add variable: " + name, e);
						}
					}
				}
				script1.evaluteScript(javascript);
				// Any exception during setup or evaluation is logged and gives false, so main goes
				// on to start the GUI.
				return true;
			} catch (Exception e) {
				ErrorHandler.logAndReportException(e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Both feature queries return a constant false, so callers always take the path where the
	 * feature is off.
	 */
	public static boolean isHotellingT2Feature() {
		return false;
	}

	public static boolean isVipFeature() {
		return false;
	}
}
