/*
 * Holds the application's user settings in shared static maps and lists, reads and writes them as
 * a sectioned text file in a dot-directory under the user home, and offers path, platform and
 * formatting helpers. LoadIni reads the file line by line and hands each known section header to a
 * loader that consumes lines up to an [END] line. Most setters update a map and then call SaveIni,
 * which rewrites every section into a temporary file that then replaces the settings file.
 * Resolving the settings directory first runs a migration that copies an older dot-directory into
 * the new one, splits its archives per product and derives a YAML settings file from the old root
 * path. All state is static, so every caller in the process sees and changes the same settings.
 */
package se.telsatia.map.main;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

public final class IniManager {
	/**
	 * Exit codes, kept apart from the directory, window and proxy index constants below even
	 * though their values overlap.
	 */
	public static final byte EXIT_ERROR = 1;
	public static final byte EXIT_MEMORY = 2;
	public static final byte EXIT_LICENSE = 3;
	/**
	 * Byte keys for workingDir; each value is also the index of its section name in dirnames,
	 * which both saving and loading rely on.
	 */
	public static final byte EVINCEDIRECTORY = 0;
	public static final byte DATADIRECTORY = 1;
	public static final byte PICTUREDIRECTORY = 2;
	public static final byte TEMPLATENAME = 3;
	public static final byte WORKFLOWDIRECTORY = 4;
	public static final byte MODELDIRECTORY = 5;
	public static final byte IMAGEDIRECTORY = 6;
	public static final byte FOLDERDIRECTORY = 7;
	public static final byte ALTSCRIPTDIR = 8;
	public static final byte PLAYDATADIR = 9;
	public static final byte OUTPUTFOLDERDIRECTORY = 10;
	public static final byte BREEZEWORKSPACEDIRECTORY = 11;
	/**
	 * Order must match the byte constants above; the last entry is the name that getRootPath later
	 * searches for in the old settings file.
	 */
	public static final String[] dirnames = { "EVINCE", "DATA", "PICTURE", "TEMPLATE", "WORKFLOW", "MODEL", "IMAGE",
			"FOLDER", "ALTSCRIPTDIR", "PLAYDATA", "OUTPUTFOLDER", "ROOTPATH" };
	/**
	 * Keys for windowsShow, indexing windowsnames the same way the directory constants index
	 * dirnames.
	 */
	public static final byte HINTS = 0;
	public static final byte LICENSERENEW = 1;
	public static final byte DATASETCHECK = 2;
	public static final byte ZEROTOEXCLUDE = 3;
	public static final String[] windowsnames = { "HINTS", "LICENSERENEW", "DATASETCHECK", "ZEROTOEXCLUDE" };
	/**
	 * Keys for proxySettings; loadProxy matches names from proxynames case-insensitively, while
	 * the has-methods compare stored values exactly.
	 */
	public static final byte PROXYENABLE = 0;
	public static final byte PROXYHOST = 1;
	public static final byte PROXYPORT = 2;
	public static final byte PROXYUSER = 3;
	public static final byte PROXYPASSWORD = 4;
	public static final byte PROXYAUTHENTICATION = 5;
	public static final byte PROXYAUTOUPDATE = 6;
	public static final String[] proxynames = { "ENABLE", "HOST", "PORT", "USER", "PASSWORD", "AUTHENTICATION",
			"DOAUTOUPDATE" };
	public static final byte DEDICATED = 0;
	public static final byte AUTOCONNECT = 1;
	public static final String[] clusternames = { "DEDICATED", "AUTOCONNECT" };
	/**
	 * Both arrays are empty because the plot and data maps use String keys, which saveHashMap
	 * writes by their own text instead of by index.
	 */
	public static final String[] plotnames = {};
	public static final String[] datanames = {};
	/**
	 * Recent lists hold paths in file order; loading appends to them and saving writes them back
	 * one path per line.
	 */
	private static List<File> recentProject = new Vector<File>(11);
	/**
	 * Values are File when loaded or set by setWorkDir and String when set by setWorkPath.
	 */
	private static HashMap<Byte, Object> workingDir = new HashMap<Byte, Object>();
	private static HashMap<Byte, Boolean> windowsShow = new HashMap<Byte, Boolean>();
	private static HashMap<Byte, String> proxySettings = new HashMap<Byte, String>();
	private static HashMap<Byte, String> clusterSettings = new HashMap<Byte, String>();
	private static HashMap plotSettings = new HashMap();
	private static HashMap dataSettings = new HashMap();
	private static HashMap<String, String> scriptSettings = new HashMap<String, String>();
	private static HashMap<String, String> userSettings = new HashMap<String, String>();
	private static HashMap<String, String> importSettings = new HashMap<String, String>();
	/**
	 * LoadIni trims this list to its first 10 entries after reading.
	 */
	private static List<String> recentDatabase = new Vector<String>(11);
	private static List<File> recentWorkspace = new Vector<File>(11);

	/**
	 * On Windows the whole string is wrapped in double quotes so a path with spaces stays one
	 * token on a command line; other systems get it unchanged.
	 */
	public static String Abs(String n) {
		if (isWindowsOS()) {
			return "\"" + n + "\"";
		}
		return n;
	}

	public static void clearSettings() {
		recentProject.clear();
		recentWorkspace.clear();
		workingDir.clear();
		recentWorkspace.clear();
	}

	/**
	 * Renders the text scaled by zoomLevel into a transparent offscreen image and draws that image
	 * at the origin of gc. Example: a 50 px wide, 12 px high string at zoom 2 gives a 100 by 24
	 * image; a zero size skips drawing entirely.
	 */
	public static void drawImageString(Graphics gc, String text, Color background, double zoomLevel) {
		FontMetrics metrics = gc.getFontMetrics();
		int w = (int) (metrics.stringWidth(text) * zoomLevel);
		int h = (int) (metrics.getHeight() * zoomLevel);
		if (w > 0 && h > 0) {
			BufferedImage tmpImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = tmpImage.createGraphics();
			g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
					java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Font f = gc.getFont();
			g2d.setFont(new Font(f.getFontName(), f.getStyle(), (int) (f.getSize() * zoomLevel)));
			g2d.setColor(background);
			// The baseline sits at the scaled ascent, so the glyphs start at the top edge of the
			// image.
			g2d.drawString(text, 0, (int) (metrics.getAscent() * zoomLevel));
			g2d.dispose();
			gc.drawImage(tmpImage, 0, 0, null);
		}
	}

	public static File getDataDir() {
		return getOrCreateDir(Slash(getTelsatiaPath()) + "Data");
	}

	public static File getEdbDir() throws IOException {
		return getOrCreateDir(Slash(getTelsatiaPath()) + "Edb");
	}

	public static File getEvinceSettingsFile(String filename) {
		return getEvinceSettingsFile(filename, UpdateHelper.Product.Evince);
	}

	/**
	 * Resolving the directory triggers the settings migration first, so the returned file lives in
	 * the migrated location.
	 */
	public static File getEvinceSettingsFile(String filename, UpdateHelper.Product product) {
		File telsatiaDir = getOrCreateTelsatiaDir(product);
		File out = new File(Slash(telsatiaDir.getAbsolutePath()) + filename);
		return out;
	}

	public static String getFileSeparator() {
		FileSystem fs = FileSystems.getDefault();
		return fs.getSeparator();
	}

	/**
	 * Uses 1024-based units and truncates below a gigabyte. Example: 1536 gives "1 KB", 5,000,000
	 * gives "4 MB", and three gibibytes give "3.0 GB" with one decimal.
	 */
	public static String getFineSize(long size) {
		if (size < 1024)
			return size + " bytes";
		if (size < 1024 * 1024) {
			return ((int) (size / 1024)) + " KB";
		}
		if (size < 1024 * 1024 * 1024) {
			return ((int) (size / 1024 / 1024)) + " MB";
		}
		// The gigabyte case switches to float division so the one-decimal format has a fraction to
		// show.
		float f = (float) size;
		f /= 1024 * 1024 * 1024;
		return String.format("%.1f GB", f);
	}

	public static String getIdFile() {
		return Slash(getTelsatiaPath()) + "license.id";
	}

	public static Boolean getImportSettings(String setting, boolean default_value) {
		Boolean result = getImportSettings(setting);
		if (result != null) {
			return result;
		}
		return default_value;
	}

	public static String[][] getInspectorShift() {
		String[][] data = { { new String("Prototyp"), new String("0") }, { new String("SN410037"), new String("3") },
				{ new String("SN410038"), new String("9") }, { new String("SN410041"), new String("0") },
				{ new String("SN410042"), new String("3") } };
		return data;
	}

	public static String getJavaHome() {
		return System.getProperty("java.home");
	}

	/**
	 * Builds the java launcher path under the running JRE and quotes it on Windows through Abs.
	 */
	public static String getJavaRunPath() {
		return Abs(Slash(getJavaHome()) + Slash("bin") + "java");
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	public static String getJavaWindowRunPath() {
		return Abs(Slash(getJavaHome()) + Slash("bin") + "javaw");
	}

	/**
	 * Prefers the main window; without one it falls back to the first AWT frame, and returns null
	 * when no frame exists.
	 */
	public static Frame getMainFrame() {
		if (Main_GUI.get() == null) {
			if (Frame.getFrames().length == 0)
				return null;
			return Frame.getFrames()[0];
		} else {
			return Main_GUI.get();
		}
	}

	@Deprecated
	public static Main_GUI getMainGUI() {
		return Main_GUI.get();
	}

	public static int getModelDataType() {
		return 4;
	}

	/**
	 * A failed migration is logged and does not stop the directory from being returned or created.
	 */
	public static File getOrCreateTelsatiaDir(UpdateHelper.Product product) {
		try {
			migrateSettingsDirectory(product);
		} catch (IOException e) {
			Logg.error("Error during settings folder migration", e);
		}
		return getOrCreateDir(getTelsatiaPath());
	}

	/**
	 * Moves settings from the old ~/.Evince directory into ~/.Telsatia once. The ".moved" file
	 * records which product did the move. When it lists only products other than the current one,
	 * both have run since the move, and the old directory is removed.
	 */
	private static void migrateSettingsDirectory(UpdateHelper.Product product) throws IOException {
		File oldDir = new File(getEvincePathOld());
		File indicatorFile = new File(getTelsatiaPath(), ".moved");
		if (indicatorFile.exists()) {
			// Builds the names of the products other than the one now running.
			Stream<UpdateHelper.Product> other = Stream.of(UpdateHelper.Product.Breeze, UpdateHelper.Product.Evince)
					.filter(p -> p != product);
			Set<String> otherProducts = other.map(UpdateHelper.Product::toString).collect(Collectors.toSet());
			// The indicator holds the name of the product that migrated. When all its lines belong
			// to other products, a different product is now running after the move, so the old
			// directory is dropped. An empty indicator also passes this check.
			if (new HashSet<String>(otherProducts).containsAll(Files.readAllLines(indicatorFile.toPath()))) {
				if (oldDir.exists()) {
					FileUtils.deleteQuietly(oldDir);
					Logg.info("Removed old config dir");
				}
			}
		}
		File newDir = new File(getTelsatiaPath());

		// Migration runs only while the old directory exists and no indicator has been written
		// yet.
		if (oldDir.exists() && !indicatorFile.exists()) {
			Logg.info("Migrating old directory: " + oldDir.getAbsolutePath() + " to " + getTelsatiaPath());
			// copyDirectory rethrows a failed copy, so an IO error leaves here before the old
			// directory is deleted.
			copyDirectory(oldDir, newDir);
			if (!FileUtils.deleteQuietly(oldDir)) {
				Logg.warn("Could not remove old Evince settings directory");
			}
			File breezeDir = new File(newDir, "Breeze");// Breeze settings.yaml and log files will go here
			File oldBreezeRuntimeLog = new File(newDir, "BreezeRuntime.log");
			// The runtime log moves into its product subdirectory unless a file of that name is
			// already there; the delete below removes any leftover either way.
			if (oldBreezeRuntimeLog.exists() && !new File(breezeDir, oldBreezeRuntimeLog.getName()).exists()) {
				FileUtils.moveToDirectory(oldBreezeRuntimeLog, breezeDir, true);
			}
			FileUtils.deleteQuietly(oldBreezeRuntimeLog);
			File evinceLicenseKey = new File(newDir, "evince.key");
			File breezeLicenseKey = new File(newDir, "license.key");
			// Key and id files are copied under their new names only when the new name is free, so
			// an existing file is never overwritten.
			if (evinceLicenseKey.exists() && !breezeLicenseKey.exists()) {
				Files.copy(evinceLicenseKey.toPath(), breezeLicenseKey.toPath());
			}
			File evinceIdFile = new File(newDir, "evince.id");
			File breezeIdFile = new File(newDir, "license.id");
			if (evinceIdFile.exists() && !breezeIdFile.exists()) {
				Files.copy(evinceIdFile.toPath(), breezeIdFile.toPath());
			}

			// Old archives are copied into both product subdirectories, creating them first; the
			// first copy leaves out files whose names start with the runtime-log prefix.
			File oldArchives = new File(newDir, "archives");
			if (oldArchives.exists()) {
				File evinceDir = new File(newDir, "Evince");
				if (!Files.isDirectory(evinceDir.toPath())) {
					Files.createDirectory(evinceDir.toPath());
				}
				if (!Files.isDirectory(breezeDir.toPath())) {
					Files.createDirectory(breezeDir.toPath());
				}
				FileUtils.copyDirectory(oldArchives, new File(evinceDir, "archives"),
						(file) -> !file.getName().startsWith("BreezeRuntime"));
				FileUtils.copyDirectory(oldArchives, new File(breezeDir, "archives"));
				moveLogFileToArchive(evinceDir);
				moveLogFileToArchive(breezeDir);
				FileUtils.deleteQuietly(oldArchives);
			}
			// Writing the current product's name marks the migration as done and records who did
			// it for the check above.
			Files.writeString(indicatorFile.toPath(), product.toString());
		} else if (!oldDir.exists() && indicatorFile.exists()) {
			FileUtils.deleteQuietly(indicatorFile);
			Logg.debug("Removed moved indicator");
		}

		// Runs on every call, whether or not a migration took place.
		createYamlFileIfNotExists(newDir);
	}

	/**
	 * Creates the YAML settings file in the product subdirectory only when the old ini exists and
	 * the YAML file does not; the subdirectory is created if needed.
	 */
	private static void createYamlFileIfNotExists(File newDir) throws IOException {
		File oldSettings = new File(newDir, "evince.ini");
		File newSettingsDir = new File(newDir.getAbsolutePath(), "Breeze");
		File newSettings = new File(newSettingsDir, "Settings.yaml");
		if (oldSettings.exists() && !newSettings.exists()) {
			Logg.info("Creating new Breeze settings file: " + newSettings);
			String workspace = getRootPath(oldSettings);
			newSettingsDir.mkdirs();
			// CREATE_NEW makes the write fail with an IOException if the file appeared after the
			// existence check, instead of overwriting it.
			Files.writeString(newSettings.toPath(), "rootFolder: " + workspace, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE_NEW);
		}
	}

	/**
	 * The old ini stores a key on one line and its value on the next, so the line after the first
	 * ROOTPATH line is returned; without such a pair the result is an empty string.
	 */
	private static String getRootPath(File oldSettings) throws IOException {
		boolean nextValue = false;
		// ISO-8859-1 maps every byte to a character, so reading cannot fail on encoding.
		for (String line : Files.readAllLines(oldSettings.toPath(), StandardCharsets.ISO_8859_1)) {
			if (line.equals("ROOTPATH")) {
				nextValue = true;
			} else if (nextValue) {
				return line;
			}
		}
		return "";
	}

	/**
	 * Copies recursively and overwrites existing files. An IO error on a single file is logged and
	 * rethrown, so the caller can stop before anything is removed.
	 */
	public static void copyDirectory(File srcDir, File destDir) throws IOException {
		// A directory is mirrored by recursing into each child with the same name under destDir;
		// anything else is copied as a single file.
		if (srcDir.isDirectory()) {
			// create the destination directory if it doesn't exist
			destDir.mkdirs();
			// recursively copy all subdirectories and files
			String[] children = srcDir.list();
			for (String child : children) {
				copyDirectory(new File(srcDir, child), new File(destDir, child));
			}
		} else {
			// copy the file
			try {
				Files.copy(srcDir.toPath(), destDir.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				Logg.warn("Failed copy file", e);
				throw e;
			}
		}
	}

	/**
	 * Appends the old error and debug logs to archive files named with today's date as year, month
	 * and day digits, under the given product directory.
	 */
	private static void moveLogFileToArchive(File telsatiaDir) throws IOException {
		String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File archiveDir = new File(telsatiaDir, "archives");
		File newlog = new File(archiveDir, "error." + dateStr + ".log");
		File oldErrorLog = new File(getEvincePathOld(), "error.log");
		if (oldErrorLog.exists()) {
			// touch creates the target first because writing with only APPEND requires the file to
			// exist.
			FileUtils.touch(newlog);
			Files.write(newlog.toPath(), Files.readAllBytes(oldErrorLog.toPath()), StandardOpenOption.APPEND);
		}
		File newdebuglog = new File(archiveDir, "debug." + dateStr + ".log");
		File oldDebugLog = new File(getEvincePathOld(), "debug.log");
		if (oldDebugLog.exists()) {
			FileUtils.touch(newdebuglog);
			Files.write(newdebuglog.toPath(), Files.readAllBytes(oldDebugLog.toPath()), StandardOpenOption.APPEND);
		}
	}

	public static String getPathSeparator() {
		return File.pathSeparator;
	}

	public static int getPredictionDataType() {
		return 4;
	}

	/**
	 * Returns the configured host only when the proxy is enabled and a host is set; otherwise it
	 * returns the web site address.
	 */
	public static String getProxyHost() {
		String r = proxySettings.get(PROXYHOST);
		if (hasProxy() && r != null) {
			return r;
		} else {
			return getWebSite();
		}
	}

	public static String getProxyPassword() {
		String r = proxySettings.get(PROXYPASSWORD);
		if (r == null) {
			return "";
		}
		return r;
	}

	/**
	 * Falls back to "8080" when the proxy is disabled or no port is stored.
	 */
	public static String getProxyPort() {
		String r = proxySettings.get(PROXYPORT);
		if (hasProxy() && r != null) {
			return r;
		} else {
			return "8080";
		}
	}

	public static String getProxyUser() {
		String r = proxySettings.get(PROXYUSER);
		if (r == null) {
			return "";
		}
		return r;
	}

	/**
	 * @return the recentDatabase
	 */
	public static List<String> getRecentDatabase() {
		return recentDatabase;
	}

	/**
	 * @return the recentProject
	 */
	public static List<File> getRecentProject() {
		return recentProject;
	}

	public static List<File> getRecentWorkspace() {
		return recentWorkspace;
	}

	public static File getSamplesDir() throws IOException {
		return getOrCreateDir(getStartDirSlash() + "Samples");
	}

	public static File getScriptDir() throws IOException {
		return getOrCreateDir(Slash(getTelsatiaPath()) + "Script");
	}

	public static String getScriptName(String typename, String modelName, int type) {
		return getScriptName(null, typename, modelName, type);
	}

	/**
	 * Looks up script settings from the given type down to zero and returns the first one found.
	 * Example: prefix null, typename "X", no model and type 2 try SCRIPT_X_DEFAULT_2, then _1,
	 * then _0. A negative type returns null without any lookup.
	 */
	public static String getScriptName(String prefix, String typename, String modelName, int type) {
		for (int i = type; i >= 0; i--) {
			StringBuilder s = new StringBuilder();
			s.append("SCRIPT_");
			if (prefix != null) {
				s.append(prefix).append("_");
			}
			s.append(typename);
			if (modelName != null && modelName.length() > 0) {
				s.append("_").append(modelName);
			}
			// The level number is the only part that changes between iterations.
			s.append("_DEFAULT_").append(i);
			String m = getScriptSettings(s.toString());
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	public static String getScriptSettings(String setting) {
		Object r = scriptSettings.get(setting);
		if (r != null) {
			return r.toString();
		}
		return null;
	}

	public static String getWebSite() {
		return "https://www.vendor.example/";
	}

	public static String getWebSite(String page) {
		return "https://www.vendor.example/" + page;
	}

	public static String getUserPage(String page) {
		return "https://license.vendor.example/" + page;
	}

	/**
	 * Queries DNS through JNDI for the CNAME record of the host name; a missing record or lookup
	 * failure surfaces as an exception from the chain.
	 */
	public static String getCNAME(String hostname) throws NamingException {
		Properties env = new Properties();
		env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
		String value = new InitialDirContext(env).getAttributes(hostname, new String[] { "CNAME" }).get("CNAME").get()
				.toString();
		// A trailing root dot is removed, so "a.b." becomes "a.b"; values of two characters or
		// fewer are returned as they are.
		if (value.length() > 2 && value.endsWith(".")) {
			return value.substring(0, value.length() - 1);
		}
		return value;
	}

	/**
	 * Uses the working directory if the expected jar is there; otherwise uses the parent of the
	 * code-source location when that path exists, and falls back to the working directory.
	 */
	public static String getStartDir() {
		String st = System.getProperty("user.dir");
		File f = new File(Slash(st) + "Evince.jar");
		if (!f.exists()) {
			java.net.URL url = IniManager.class.getProtectionDomain().getCodeSource().getLocation();
			// A literal plus is escaped before decoding because URLDecoder would otherwise turn it
			// into a space.
			f = new File(java.net.URLDecoder.decode(url.getPath().replace("+", "%2B"), StandardCharsets.UTF_8));
			if (f.exists()) {
				return f.getParentFile().getPath();
			}
		}
		return st;
	}

	public static String getStartDirSlash() {
		return Slash(getStartDir());
	}

	public static StatusBar getStatusBar() {
		return Main_GUI.getStatusBar();
	}

	public static File getTempDir() {
		return getOrCreateDir(Slash(System.getProperty("java.io.tmpdir")) + "Evince");
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	public static String getUsername() {
		return System.getProperty("user.name");
	}

	public static String getUserSettings(String setting) {
		Object r = userSettings.get(setting);
		if (r != null) {
			return r.toString();
		}
		return null;
	}

	/**
	 * The data directory defaults to the samples directory when none is stored; other types return
	 * null when unset.
	 */
	public static File getWorkDir(byte type) {
		File f = (File) workingDir.get(type);
		if (type == DATADIRECTORY && f == null) {
			try {
				return IniManager.getSamplesDir();
			} catch (IOException e) {
				return null;
			}
		}
		return f;
	}

	/**
	 * Matches names case-insensitively and returns the index, or -1 when no name matches.
	 */
	public static byte getWorkDirType(String s) {
		for (byte i = 0; i < dirnames.length; i++) {
			if (dirnames[i].equalsIgnoreCase(s))
				return i;
		}
		return -1;
	}

	public static File getWorkflowDir() {
		return getOrCreateDir(Slash(getTelsatiaPath()) + "Workflow");
	}

	/**
	 * String.valueOf covers both stored forms, a File or a String path.
	 */
	public static String getWorkPath(byte type) {
		Object f = workingDir.get(type);
		if (f != null) {
			return String.valueOf(f);
		} else {
			return null;
		}
	}

	public static boolean hasAuthentication() {
		// Only the exact text TRUE enables authentication; a missing value means off.
		return "TRUE".equals(proxySettings.get(PROXYAUTHENTICATION));
	}

    /**
     * Auto-update is on unless the stored value is exactly FALSE, so a missing value means on.
     */
    public static boolean hasAutoupdate() {
        return !("FALSE".equals(proxySettings.get(PROXYAUTOUPDATE)));
    }

	public static boolean hasProxy() {
		return "TRUE".equals(proxySettings.get(PROXYENABLE));
	}

	/**
	 * Defaults to true when no value is stored.
	 */
	public static boolean is3dAccelerated() {
		String r = (String) plotSettings.get("3dAccelerated");
		if (r != null) {
			return r.equals("TRUE");
		}
		return true;
	}

	/**
	 * Checks os.arch for "64", which matches values such as amd64 and aarch64.
	 */
	public static boolean is64bit() {
		String s = System.getProperty("os.arch");
		return s.contains("64");
	}

	public static boolean isAutoConnected() {
		return "TRUE".equals(clusterSettings.get(AUTOCONNECT));
	}

	public static boolean isDedicated() {
		return "TRUE".equals(clusterSettings.get(DEDICATED));
	}

	public static boolean isMacOS() {
		String os = System.getProperty("os.name");
		return os.toLowerCase().startsWith("mac");
	}

	public static boolean isWindowsOS() {
		String os = System.getProperty("os.name");
		return os.toLowerCase().startsWith("wind");
	}

	/**
	 * Loads once per process, using a fixed product, when no settings file has been loaded yet.
	 */
	public static void LoadIniIfNeeded() {
		if (evinceini == null)
			LoadIni(UpdateHelper.Product.Breeze);
	}

	public static void LoadIni(UpdateHelper.Product product) {
		try {
			IniManager.LoadIni(IniManager.getEvinceSettingsFile("evince.ini", product));
		} catch (IOException iOException) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(iOException);
		}
	}

	private static File evinceini;

	/**
	 * Must run before SaveIni can write back to the same file, because it stores the file
	 * reference SaveIni uses.
	 */
	public static void LoadIni(File evinceini) throws IOException {
		clearSettings();
		// A missing file is created empty, so a first start yields default settings instead of an
		// error.
		evinceini.createNewFile();
		IniManager.evinceini = evinceini;
		RandomInputStream f = new RandomInputStream(null, IniManager.evinceini, null);
		String name;
		// Lines outside a known section header are skipped; each loader consumes its section up to
		// [END] before the next header is looked for.
		while ((name = f.readLine()) != null) {
			if (name.equals("[RECENT]")) {
				loadRecent(f, recentProject);
			} else if (name.equals("[WORKDIR]")) {
				loadWorkdir(f);
			} else if (name.equals("[WINDOWS]")) {
				loadWindows(f);
			} else if (name.equals("[PROXY]")) {
				loadProxy(f);
			} else if (name.equals("[PLOT]")) {
				loadPlot(f);
			} else if (name.equals("[DATA]")) {
				loadData(f);
			} else if (name.equals("[SCRIPT]")) {
				loadSettings(f, scriptSettings);
			} else if (name.equals("[IMPORT]")) {
				loadImport(f);
			} else if (name.equals("[RECENTDATABASE]")) {
				loadRecentDatabase(f);
			} else if (name.equals("[USER]")) {
				loadSettings(f, userSettings);
			} else if (name.equals("[RECENTWORKSPACE]")) {
				loadRecent(f, recentWorkspace);
			} else if (name.equals("[CLUSTER]")) {
				loadCluster(f);
			}
		}
		f.close();
		// subList keeps only the first ten entries of the loaded list.
		if (recentDatabase.size() > 10)
			recentDatabase = recentDatabase.subList(0, 10);
	}

	public static void reloadAllDataTrees(DataTreeInterface dataTree) {
		Main_GUI.reloadAllDataTrees(dataTree);
	}

	/**
	 * Writes every section into a temporary file in the same directory and then swaps it in, so a
	 * failed write leaves the old file in place.
	 */
	public static void SaveIni() {
		try {
			if (evinceini == null)
				evinceini = IniManager.getEvinceSettingsFile("evince.ini");
			// createTempFile only reserves a unique name next to the settings file; the file
			// itself is deleted before the stream opens that path.
			File out = File.createTempFile("evince", "ini", evinceini.getParentFile());
			out.delete();
			RandomOutputStream f = new RandomOutputStream(out, true, null);
			savePathVector(f, "[RECENT]", recentProject);
			saveHashMap(f, "[WORKDIR]", workingDir, dirnames, null);
			saveHashMap(f, "[WINDOWS]", windowsShow, windowsnames, null);
			saveHashMap(f, "[PROXY]", proxySettings, proxynames, null);
			saveHashMap(f, "[PLOT]", plotSettings, plotnames, null);
			saveHashMap(f, "[DATA]", dataSettings, datanames, null);
			saveHashMap(f, "[SCRIPT]", scriptSettings, createNames(scriptSettings), null);
			saveHashMap(f, "[IMPORT]", importSettings, createNames(importSettings), null);
			saveVector(f, "[RECENTDATABASE]", recentDatabase);
			saveHashMap(f, "[USER]", userSettings, createNames(userSettings), null);
			savePathVector(f, "[RECENTWORKSPACE]", recentWorkspace);
			// The cluster section is written only when it holds at least one value.
			if (!clusterSettings.isEmpty())
				saveHashMap(f, "[CLUSTER]", clusterSettings, clusternames, null);
			f.close();
			boolean ok = true;
			// The old file is deleted before the rename; if that delete fails, the rename is
			// skipped and the temporary file stays beside it.
			if (evinceini.exists()) {
				ok = evinceini.delete();
			}
			if (ok) {
				out.renameTo(evinceini);
			}
		} catch (IOException ex) {
			JOptionPane.showConfirmDialog(IniManager.getMainFrame(),
					"Cannot save evince.ini\nPlease check if the file is used by another program",
					"Cannot save properties", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);
		}
	}

	/**
	 * Changes memory only; the value is written at the next SaveIni.
	 */
	public static void set3dAccelerated(boolean b) {
		plotSettings.put("3dAccelerated", b ? "TRUE" : "FALSE");
	}

	/**
	 * Stores the value under the byte key and saves the whole file straight away, as the other
	 * setters below do.
	 */
	public static void setClusterSettings(byte dEDICATED, String string) {
		clusterSettings.put(dEDICATED, string);
		SaveIni();
	}

	public static void setHelpWindow(CleanUpDialog cleanupDialog) {
		Main_GUI.setHelpWindow(cleanupDialog);
	}

	public static void setImportSettings(String setting, boolean value) {
		importSettings.put(setting, String.valueOf(value));
		SaveIni();
	}

	public static void setProxySettings(byte pROXYENABLE, String string) {
		proxySettings.put(pROXYENABLE, string);
		SaveIni();
	}

	public static void setScriptSettings(String model, String modelconfig) {
		scriptSettings.put(model, modelconfig);
		SaveIni();
	}

	/**
	 * A null or empty value removes the key, so it is not written on the next save.
	 */
	public static void setUserSettings(String setting, String value) {
		if (value != null && !value.equals("")) {
			userSettings.put(setting, value);
		} else {
			userSettings.remove(setting);
		}
		SaveIni();
	}

	public static void setWindow(byte type, boolean enabled) {
		windowsShow.put(type, enabled);
		SaveIni();
	}

	public static void setWorkDir(byte type, File f) {
		workingDir.put(type, f);
		SaveIni();
	}

	public static void setWorkPath(byte type, String f) {
		workingDir.put(type, f);
		SaveIni();
	}

	public static boolean showWindow(byte type) {
		return showWindow(type, true);
	}

	/**
	 * Returns the stored flag, or defaultValue when the window type has never been set.
	 */
	public static boolean showWindow(byte type, boolean defaultValue) {
		Boolean showany = windowsShow.get(type);
		if (showany == null) {
			return defaultValue;
		} else {
			return showany;
		}
	}

	public static String Slash(String input) {
		return input + getFileSeparator();
	}

	/**
	 * Collects the map's keys as strings in the map's iteration order.
	 */
	private static String[] createNames(HashMap m) {
		String[] modelnames = new String[m.size()];
		int pos = 0;
		for (Map.Entry<Object, Object> item : ((Set<Map.Entry<Object, Object>>) m.entrySet())) {
			modelnames[pos++] = item.getKey().toString();
		}
		return modelnames;
	}

	public static String getTelsatiaPath() {
		return Slash(getUserHome()) + ".Telsatia";
	}

	private static String getEvincePathOld() {
		return Slash(getUserHome()) + ".Evince";
	}

	/**
	 * Prefers the canonical path and falls back to the absolute path when resolving it fails.
	 */
	private static String getFilepath(File f) {
		try {
			return f.getCanonicalPath();
		} catch (IOException ex) {
			return f.getAbsolutePath();
		}
	}

	private static Boolean getImportSettings(String setting) {
		Object r = importSettings.get(setting);
		if (r != null) {
			return Boolean.parseBoolean(r.toString());
		}
		return null;
	}

	/**
	 * mkdir creates only the last path element, so a missing parent gives a logged error and a
	 * null result.
	 */
	private static File getOrCreateDir(String name) {
		File dir = new File(name);
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				Logg.error("Could not find or create " + dir.getAbsolutePath());
				return null;
			}
		}
		return dir;
	}

	/**
	 * Creates all missing parents; on Windows it can also mark the directory hidden, and it
	 * returns null after logging any IO failure.
	 */
	public static File getOrCreateDir(String name, boolean hidden) {
		Path path = Path.of(name);
		try {
			Files.createDirectories(path);
			// The dos:hidden attribute is set only on Windows when hidden is requested.
			if (SystemUtils.IS_OS_WINDOWS && hidden) {
				Files.setAttribute(path, "dos:hidden", true);
			}
			return path.toFile();
		} catch (IOException e) {
			Logg.error("Could not create or set attributes on " + path.toAbsolutePath(), e);
			return null;
		}
	}

	/**
	 * Reads and discards name/value pairs up to [END], so this section leaves no settings in
	 * memory.
	 */
	private static void loadData(RandomInputStream f) throws IOException {
		String buf;
		while ((buf = f.readLine()) != null) {
			if (buf.equals("[END]")) {
				break;
			}
			buf = f.readLine();
		}
	}

	private static void loadImport(RandomInputStream f) throws IOException {
		String name;
		while ((name = f.readLine()) != null) {
			if (name.equals("[END]")) {
				break;
			}
			String buf = f.readLine();
			if (buf != null) {
				importSettings.put(name, buf);
			}
		}
	}

	private static void loadCluster(RandomInputStream f) throws IOException {
		String name;
		while ((name = f.readLine()) != null) {
			if (name.equals("[END]")) {
				break;
			}
			String buf = f.readLine();
			if (buf != null) {
				for (byte i = 0; i < clusternames.length; i++) {
					if (name.equalsIgnoreCase(clusternames[i])) {
						clusterSettings.put(i, buf);
						break;
					}
				}
			}
		}
	}

	/**
	 * Stores every pair as read, so a name at end of file gets a null value, which is3dAccelerated
	 * treats as unset.
	 */
	private static void loadPlot(RandomInputStream f) throws IOException {
		String name;
		while ((name = f.readLine()) != null) {
			if (name.equals("[END]")) {
				break;
			}
			String buf = f.readLine();
			plotSettings.put(name, buf);
		}
	}

	/**
	 * Names are matched case-insensitively to proxynames and stored under the matching byte key;
	 * unknown names and a name without a value line are ignored.
	 */
	private static void loadProxy(RandomInputStream f) throws IOException {
		String propertyName;
		while ((propertyName = f.readLine()) != null) {
			if (propertyName.equals("[END]")) {
				break;
			}
			String buf = f.readLine();
			if (buf != null) {
				if (propertyName.equalsIgnoreCase(proxynames[PROXYENABLE])) {
					proxySettings.put(PROXYENABLE, buf);
				} else if (propertyName.equalsIgnoreCase(proxynames[PROXYHOST])) {
					proxySettings.put(PROXYHOST, buf);
				} else if (propertyName.equalsIgnoreCase(proxynames[PROXYPORT])) {
					proxySettings.put(PROXYPORT, buf);
				} else if (propertyName.equalsIgnoreCase(proxynames[PROXYAUTHENTICATION])) {
					proxySettings.put(PROXYAUTHENTICATION, buf);
				} else if (propertyName.equalsIgnoreCase(proxynames[PROXYUSER])) {
					proxySettings.put(PROXYUSER, buf);
				} else if (propertyName.equalsIgnoreCase(proxynames[PROXYPASSWORD])) {
					proxySettings.put(PROXYPASSWORD, buf);
				} else if (propertyName.equalsIgnoreCase(proxynames[PROXYAUTOUPDATE])) {
					proxySettings.put(PROXYAUTOUPDATE, buf);
				}
			}
		}
	}

	/**
	 * Only paths that still exist are kept, so missing entries vanish from the list and from the
	 * next save.
	 */
	private static void loadRecent(RandomInputStream f, List<File> recent) throws IOException {
		String buf;
		while ((buf = f.readLine()) != null) {
			if (buf.equals("[END]")) {
				break;
			}
			File file = new File(buf);
			if (file.exists()) {
				recent.add(file);
			}
		}
	}

	/**
	 * Every line up to [END] is kept as text without checking it.
	 */
	private static void loadRecentDatabase(RandomInputStream f) throws IOException {
		String buf;
		while ((buf = f.readLine()) != null) {
			if (buf.equals("[END]")) {
				break;
			}
			recentDatabase.add(buf);
		}
	}

	private static void loadSettings(RandomInputStream f, HashMap<String, String> settings) throws IOException {
		String name;
		while ((name = f.readLine()) != null) {
			if (name.equals("[END]")) {
				break;
			}
			String buf = f.readLine();
			if (buf != null) {
				settings.put(name, buf);
			}
		}
	}

	/**
	 * A value is true only when it reads true in any case; names not in windowsnames are ignored.
	 */
	private static void loadWindows(RandomInputStream f) throws IOException {
		String name;
		while ((name = f.readLine()) != null) {
			if (name.equals("[END]")) {
				break;
			}
			String buf = f.readLine();
			if (buf != null) {
				Boolean value;
				try {
					value = Boolean.valueOf(buf);
				} catch (Exception ex) {
					value = true;
				}
				for (byte i = 0; i < windowsnames.length; i++) {
					if (name.equalsIgnoreCase(windowsnames[i])) {
						windowsShow.put(i, value);
						break;
					}
				}
			}
		}
	}

	/**
	 * A pair is kept only if the path exists and the name matches dirnames case-insensitively; the
	 * value is stored as a File.
	 */
	private static void loadWorkdir(RandomInputStream f) throws IOException {
		String name;
		while ((name = f.readLine()) != null) {
			if (name.equals("[END]")) {
				break;
			}
			String buf = f.readLine();
			if (buf != null) {
				File file = new File(buf);
				if (file.exists()) {
					for (byte i = 0; i < dirnames.length; i++) {
						if (name.equalsIgnoreCase(dirnames[i])) {
							workingDir.put(i, file);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the header, then for each entry a name line and a value line, then [END]. Byte keys
	 * are written as id[key]; other keys use their own text.
	 */
	private static void saveHashMap(RandomOutputStream f, String name, HashMap m, String[] id, String endOfName)
			throws IOException {
		f.writeLine(name);
		for (Map.Entry n : ((Set<Map.Entry>) m.entrySet())) {
			if (n.getKey() instanceof Byte) {
				Byte key = (Byte) n.getKey();
				f.writeLine(id[key]);
			} else {
				f.writeLine(n.getKey().toString());
			}
			// File values are written as paths; values of any other type, or null, leave an empty
			// value line through the newLine below.
			if (n.getValue() instanceof File) {
				f.write(getFilepath((File) n.getValue()));
			}
			if (n.getValue() instanceof Boolean) {
				f.write(n.getValue().toString());
			}
			if (n.getValue() instanceof String) {
				f.write((String) n.getValue());
			}
			f.newLine();
		}
		f.writeLine("[END]");
	}

	/**
	 * Writes one resolved path per line between the header and [END].
	 */
	private static void savePathVector(RandomOutputStream f, String name, List v) throws IOException {
		f.writeLine(name);
		for (File file : (List<File>) v) {
			f.writeLine(getFilepath(file));
		}
		f.writeLine("[END]");
	}

	/**
	 * Writes each element's text on its own line, so a null element is written as the word null.
	 */
	private static void saveVector(RandomOutputStream f, String name, List v) throws IOException {
		f.writeLine(name);
		for (Object object : v) {
			f.writeLine(String.valueOf(object));
		}
		f.writeLine("[END]");
	}
}
