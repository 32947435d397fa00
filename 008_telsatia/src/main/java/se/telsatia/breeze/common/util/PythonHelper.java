/*
 * Finds the Python interpreters the application can use and runs a script with a chosen one,
 * streaming the script's output into a progress console. getInstalledPythonVersions builds
 * PythonVersion entries from the interpreter under the install folder and, on Windows, from each
 * switch parsed out of "py --list". executePythonScriptWithParams turns a chosen PythonVersion
 * into a command line through getPythonRunName and then waits for the process to finish.
 * PythonVersion pairs a path string with a PythonVersionType, and that type decides how the run
 * name and switch are built. getBreezeEmbeddedPython is used both when listing interpreters and
 * when building the command.
 */
package se.telsatia.breeze.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import se.telsatia.breeze.backend.SettingsManager;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

public class PythonHelper {

	public static List<PythonVersion> getInstalledPythonVersions() {

		List<PythonVersion> list = new ArrayList<>();

		if (hasBreezeEmbeddedPython()) {
			list.add(new PythonVersion("Breeze python", PythonVersionType.BREEZE));
		}

		// On non-Windows systems the result is only the single plain "python" entry, whatever was
		// added above.
		if (!SystemUtils.IS_OS_WINDOWS) {
			return List.of(new PythonVersion("python", PythonVersionType.PYTHON));
		}

		// Standard error is merged into the listing. Each line goes through getSwitchFromListLine,
		// and lines that are not switches come back null and are dropped. If "py" cannot be
		// started, the IOException is logged and the list keeps whatever was added before.
		try (BufferedReader r2 = new ProcessBuilder("py", "--list").redirectErrorStream(true).start().inputReader()) {
			r2.lines()
				.map(PythonHelper::getSwitchFromListLine)
				.filter(Objects::nonNull)
				.forEach(line -> list.add(new PythonVersion(line, PythonVersionType.PY_SWITCH)));
		} catch (IOException e) {
			Logg.warn("Failed to initiate py command", e);
		}
		return list;
	}

	/**
	 * Takes a listing line and, if its trimmed text starts with "-", returns the text after the
	 * dash up to the first tab or space. For example, " -V:3.12 *   Python 3.12" gives "V:3.12".
	 * Lines without a leading dash give null.
	 */
	public static String getSwitchFromListLine(String line) {
		String trim = StringUtils.trim(line);
		if (!StringHelper.startsWith(trim, "-")) {
			return null;
		}
		return StringUtils.containsWhitespace(trim)
			? trim.substring(1, StringUtils.indexOfAny(trim, '\t', ' '))
			: trim.substring(1);
	}

	/**
	 * Executes python scripts with parameters. Supports utf-8 strings
	 * <p>
	 * Will append params and run using the command:
	 * <p>
	 * ${python run name} [-${py switch}] ${scriptPath} {@link File#getAbsolutePath()}
	 * {@link File#getAbsolutePath()} {@link File#getAbsolutePath()}...
	 */
	@SneakyThrows
	public static void executePythonScriptWithParams(final BreezeProgressManager progress,
	                                                 final String scriptPath, final PythonVersion version, final File... files) {
		// The console is made visible before anything is started, so the interpreter and loading
		// messages below are shown.
		progress.setConsoleVisible(true);
		List<String> cmd = new ArrayList<>();
		cmd.add(getPythonRunName(version));

		if (version.isPythonPySwitch()) {
			// Any leading dash in the stored path is removed before one dash is added, so both
			// "V:3.12" and "-V:3.12" give the argument "-V:3.12".
			cmd.add("-" + version.getPath().replaceFirst("^-", ""));
			progress.addConsoleText("Using interpreter: " + version);
		}

		cmd.add(scriptPath);
		for (final File f : files) {
			cmd.add(f.getAbsolutePath());
		}

		final ProcessBuilder pb = new ProcessBuilder(cmd);
		// Merging standard error lets script errors reach the console and the exception messages
		// built from the collected output.
		pb.redirectErrorStream(true);
		// These variables make Python use UTF-8 for its I/O, which matches the UTF-8 reader used
		// on the process output below.
		pb.environment().put("PYTHONIOENCODING", "utf-8");
		pb.environment().put("PYTHONUTF8", "1");

		progress.addConsoleText("Loading python environment..");

		Logg.debug("Executing python command: " + String.join(" ", cmd));

		final Process proc = pb.start();

		StringBuilder output = new StringBuilder();

		// Using inputReader to handle utf-8 strings that are outputed from script
		Thread interrupt = ThreadUtil.runAfterConditionIsMet(progress::isAborted, proc::destroy, new Time.MilliSeconds(100));
		// Reading blocks until the process closes its output. Each line is kept for the error
		// messages and echoed to the console, while the watcher thread destroys the process if
		// progress reports an abort.
		try (BufferedReader reader = proc.inputReader(StandardCharsets.UTF_8)) {
			reader.lines().forEach(line -> {
				output.append(line).append(System.lineSeparator());
				progress.addConsoleText(line);
			});
		} finally {
			// Runs whether reading finished or threw: it stops the watcher thread and waits up to
			// one second for it to end.
			interrupt.interrupt();
			interrupt.join(1000);
		}

		// Once the output has closed, the process gets up to five more seconds to exit before the
		// collected output is raised as a warning.
		if (!proc.waitFor(5, TimeUnit.SECONDS)) {
			throw new ErrorHandler.WarningMessageException("Process did not exit within timeout: " + output);
		}

		// A non-zero exit is reported only when the user did not abort, because a destroyed
		// process is expected to exit abnormally.
		if (proc.exitValue() != 0 && !progress.isAborted()) {
			throw new ErrorHandler.WarningMessageException("Script exited with non-zero: " + output);
		}
	}

	/**
	 * Get python run name from {@link PythonVersion}.
	 * <p>
	 * If {@link PythonVersion} is neither py-switch nor breeze embedded, its path is returned.
	 * On Windows a py-switch run name will be "py", and breeze embedded will return the path to the
	 * breeze embedded python when it is installed. On other systems "python" is returned.
	 */
	private static String getPythonRunName(final PythonVersion version) {
		if (!version.isPythonPySwitch() && !version.isBreeze()) return version.getPath();

		if (SystemUtils.IS_OS_WINDOWS) {
			// On Windows, a BREEZE version whose embedded interpreter is missing falls back to
			// "py".
			if (hasBreezeEmbeddedPython() && version.isBreeze()) {
				return getBreezeEmbeddedPython().getAbsolutePath();
			}
			return "py";
		}

		return "python";
	}

	@Getter
	@Setter
	public static class PythonVersion {

		/**
		 * The type is fixed when the object is built, while the path can be changed through the
		 * setter, so changing the path never re-infers the type.
		 */
		private final PythonVersionType type;
		private String path;

		public PythonVersion(final String path, final PythonVersionType type) {
			this.path = path;
			this.type = type;
		}

		/**
		 * The type is inferred in a fixed order: an existing file wins, then the exact names, then
		 * the switch pattern. For example, "V:3.12" and "3.12-64" become PY_SWITCH, while "3.12"
		 * alone matches neither alternative and becomes NONE.
		 */
		public PythonVersion(final String path) {
			this.path = path;
			if (StringUtils.isNotBlank(path)) {
				if (new File(path).exists()) {
					this.type = PythonVersionType.CUSTOM;
				} else if ("Breeze python".equals(path)) {
					this.type = PythonVersionType.BREEZE;
				} else if ("python".equals(path) || "python3".equals(path) || "py".equals(path)) {
					this.type = PythonVersionType.PYTHON;
				} else if (path.matches("(?:V:\\d+(?:\\.\\d+)+|\\d+(?:\\.\\d+)+-\\d+)")){
					this.type = PythonVersionType.PY_SWITCH;
				} else {
					this.type = PythonVersionType.NONE;
				}
			} else {
				this.type = PythonVersionType.NONE;
			}
		}

		@Override
		public String toString() {
			return this.path;
		}

		@Override
		public boolean equals(Object o) {
			// Two versions are equal only when both the path text and the type match.
			return (o instanceof PythonVersion that)
				&& StringHelper.equals(this.path, that.path)
				&& this.type == that.type;
		}

		public boolean isEmpty() {
			return StringUtils.isEmpty(this.path);
		}

		public boolean isBreeze() {
			return type == PythonVersionType.BREEZE;
		}

		public boolean isPythonPySwitch() {
			return this.type == PythonVersionType.PY_SWITCH;
		}
	}

	public enum PythonVersionType {
		PY_SWITCH,
		PYTHON,
		BREEZE,
		CUSTOM,
		NONE
	}

	private static File getBreezeEmbeddedPython() {
		String breezeEmbeddedPython = "python";
		if (SystemUtils.IS_OS_WINDOWS) {
			breezeEmbeddedPython += ".exe";
		}
		// Returns null when the "python" folder is missing. Otherwise it tries python/<exe>, then
		// python/Scripts/<exe>, then python/bin/<exe>, where <exe> is "python.exe" on Windows and
		// "python" elsewhere.
		if (FileHelper.notExists(new File(SettingsManager.getBreezeInstallFolder(), "python"))) {
			return null;
		}
		File f = Paths.get(SettingsManager.getBreezeInstallFolder(), "python", breezeEmbeddedPython).toFile();
		if (FileHelper.exists(f)) {
			return f;
		}
		f = Paths.get(SettingsManager.getBreezeInstallFolder(), "python", "Scripts", breezeEmbeddedPython).toFile();
		if (FileHelper.exists(f)) {
			return f;
		}
		f = Paths.get(SettingsManager.getBreezeInstallFolder(), "python", "bin", breezeEmbeddedPython).toFile();
		if (FileHelper.exists(f)) {
			return f;
		}
		return null;
	}

	public static boolean hasBreezeEmbeddedPython() {
		return FileHelper.exists(getBreezeEmbeddedPython());
	}

	static void main() {
		// Prints the discovered versions and the embedded interpreter path for a manual check.
		System.out.println(getInstalledPythonVersions());
		System.out.println(getBreezeEmbeddedPython());
	}

}
