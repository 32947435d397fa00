/*
 * Sets up file-extension associations on Windows by running the reg command-line tool against the
 * current user's class registry. associateExtensionsForApp first has registerApp create a ProgID
 * whose open command launches the executable located by getAppPath, then points each extension's
 * default value at that ProgID. removeExtensionsForApp deletes only the extension keys and leaves
 * the ProgID in place. Every registry change goes through runRegCommand, which turns a non-zero
 * exit code into an IOException.
 */
package se.telsatia.breeze;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.telsatia.map.common.error.Logg;

public class WindowsFileExtensionAssociations {
  /**
   * The key that links extensions to the open command; registerApp writes it and each extension
   * entry points to it.
   */
  private static final String progId = "Telsatia.SpectralViewerImage.1";

  public static void associateExtensionsForApp(List<String> aExtensions) {
    // Without a registered ProgID the extension entries would point at nothing, so no extension is
    // touched when registration fails.
    if (!registerApp()) return;
    for (String ext : aExtensions) {
      // Registry failures are logged for each extension and the loop goes on. An invalid extension
      // throws IllegalArgumentException, which is not caught here and stops the rest of the loop;
      // the same holds in removeExtensionsForApp.
      try {
        ext = normalizeAndValidateExtension(ext);
        runRegCommand(
            new String[] {
              "reg", "add", "HKCU\\Software\\Classes\\." + ext, "/ve", "/d", progId, "/f"
            });
      } catch (IOException | InterruptedException e) {
        Logg.warn("Failed to associate extension " + ext, e);
      }
    }
    Logg.info("Associated Spectral Viewer with extensions: " + aExtensions);
  }

  public static void removeExtensionsForApp(List<String> aExtensions) {
    for (String ext : aExtensions) {
      try {
        ext = normalizeAndValidateExtension(ext);
        // The /f flag makes reg delete without asking for confirmation.
        runRegCommand(new String[] {"reg", "delete", "HKCU\\Software\\Classes\\." + ext, "/f"});
      } catch (IOException | InterruptedException e) {
        Logg.warn("Failed to remove extension " + ext, e);
      }
    }
    Logg.info("Removed Spectral Viewer for extensions: " + aExtensions);
  }

  /**
   * Logs and returns false if the install path cannot be found or either registry write fails.
   * Catching Exception also covers the IllegalStateException from getAppPath.
   */
  private static boolean registerApp() {
    String exePath;
    try {
      exePath = getAppPath();

    } catch (Exception e) {
      Logg.error("Could not locate Spectral Viewer executable path.", e);
      return false;
    }
    // In the open command the backslash-escaped quotes become literal quotes in the stored value,
    // so the executable path and %1 each stay a single argument even when they contain spaces.
    try {
      // Create ProgID
      runRegCommand(
          new String[] {
            "reg", "add", "HKCU\\Software\\Classes\\" + progId, "/ve", "/d",
            "Telsatia Spectral Viewer Image", "/f"
          });
      // Create shell command
      runRegCommand(
          new String[] {
            "reg", "add", "HKCU\\Software\\Classes\\" + progId + "\\shell\\open\\command", "/ve",
            "/d", "\\\"" + exePath + "\\\" \\\"%1\\\"", "/f"
          });
    } catch (IOException | InterruptedException e) {
      Logg.error("Failed to create ProgID and shell command.", e);
      return false;
    }
    return true;
  }

  private static void runRegCommand(String[] command) throws IOException, InterruptedException {
    ProcessBuilder pb = new ProcessBuilder(command);
    // Error output is merged into the one stream, which this method never reads; only the exit
    // code decides success.
    pb.redirectErrorStream(true);
    Process p = pb.start();
    int exitCode = p.waitFor();
    if (exitCode != 0) {
      throw new IOException(
          "reg command + '" + Arrays.toString(command) + "' failed with exit code: " + exitCode);
    }
  }

  /**
   * For example, " .PNG " becomes "png", "." fails as empty and "tar.gz" fails the pattern check.
   * Only one leading dot is stripped, so "..png" is rejected too.
   */
  private static String normalizeAndValidateExtension(String extension) {
    if (extension == null) {
      throw new IllegalArgumentException("Extension cannot be null");
    }

    String normalized = extension.trim().toLowerCase();

    if (normalized.startsWith(".")) {
      normalized = normalized.substring(1);
    }

    if (normalized.isEmpty()) {
      throw new IllegalArgumentException("Extension cannot be empty or only a dot");
    }

    // Allow only alphanumeric characters (optional: extend with - or _ if needed)
    if (!normalized.matches("[a-z0-9]+")) {
      throw new IllegalArgumentException(
          "Invalid extension '" + extension + "'. Allowed characters: [a-z0-9], no dots.");
    }

    return normalized;
  }

  /**
   * Reads the install location from the uninstall entry under HKLM and appends the executable name
   * to it.
   */
  private static String getAppPath() throws IOException, InterruptedException {
    ProcessBuilder pb =
        new ProcessBuilder(
            "reg",
            "query",
            "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Telsatia Breeze",
            "/v",
            "InstallLocation",
            "/t",
            "REG_SZ");
    pb.redirectErrorStream(true);

    Process process = pb.start();

    String location = null;
    // The output is read to its end before waitFor, so the exit code is checked only after the
    // query has finished writing.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.trim().startsWith("InstallLocation")) {
          // sample: InstallLocation    REG_SZ    C:\Program Files\Prediktera Breeze\
          String[] parts = line.trim().split("\\s+", 3);
          // The split limit of 3 keeps spaces inside the path: for a line "InstallLocation REG_SZ
          // C:\Program Files\App\" the third part is the whole path.
          if (parts.length >= 3) {
            location = parts[parts.length - 1];
            break;
          }
        }
      }
    }

    int exitCode = process.waitFor();
    if (exitCode != 0) {
      throw new IOException("Registry query failed with exit code: " + exitCode);
    }

    if (location == null || location.isBlank()) {
      throw new IllegalStateException(
          "InstallLocation not found for key: "
              + "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Telsatia Breeze");
    }

    return Paths.get(location, "SpectralViewer.exe").toString();
  }

  /**
   * A round trip with two sample extensions: it registers the ProgID, associates both extensions,
   * then deletes their keys.
   */
  static void main() {
    var exts = new ArrayList<String>(List.of("sample1", "sample2"));
    associateExtensionsForApp(exts);
    removeExtensionsForApp(exts);
  }
}
