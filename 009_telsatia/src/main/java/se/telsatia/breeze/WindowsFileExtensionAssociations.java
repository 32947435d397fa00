/*
 * Registers and unregisters file-extension associations for the current Windows user by running
 * reg.exe as child processes. Associating first reads the install folder from the machine's
 * uninstall registry entry. It then writes a ProgID with an open command, and only after that
 * points each extension key at the ProgID. Removing deletes only the extension keys and leaves the
 * ProgID in place. A failed reg call is logged for its extension and the loop moves on.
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
   * Registry class name written as the default value of each associated extension key, and the key
   * under which the open command is stored.
   */
  private static final String progId = "Telsatia.SpectralViewerImage.1";

  /**
   * Associates file extensions with this Java application on Windows.
   * Creates registry entries under HKCU\Software\Classes.
   *
   * @param extensions List of file extensions (e.g. ".png", "bmp")
   */
  public static void associateExtensionsForApp(List<String> extensions) {
    // If the ProgID or its command cannot be written, no extension is touched.
    if(!registerApp()) return;

    // Only IOException and InterruptedException are caught. An IllegalArgumentException from
    // validation stops the loop and reaches the caller, leaving earlier extensions associated.
    for (String ext : extensions) {
      try {
        ext = normalizeAndValidateExtension(ext);
        // /ve targets the key's default value and /f overwrites without prompting, so running this
        // again simply rewrites the same value.
        runRegCommand(
            "reg", "add",
            "HKCU\\Software\\Classes\\." + ext,
            "/ve",
            "/d", progId,
            "/f"
        );
      } catch (IOException | InterruptedException e) {
        // ext has already been reassigned, so the log shows the normalized form, e.g. "png" for
        // ".PNG".
        Logg.warn("Failed to associate extension " + ext, e);
      }
    }

    Logg.info("Associated Spectral Viewer with extensions: " + extensions);
  }

  /**
   * Removes file extension associations for this Java application on Windows.
   * Deletes registry entries under HKCU\Software\Classes.
   *
   * @param extensions List of file extensions (e.g. ".png", "bmp")
   */
  public static void removeExtensionsForApp(List<String> extensions) {
    // Deletes the whole extension key, whatever ProgID it points to. The ProgID written by
    // registerApp is not removed.
    for (String ext : extensions) {
      try {
        ext = normalizeAndValidateExtension(ext);
        runRegCommand(
            "reg", "delete",
            "HKCU\\Software\\Classes\\." + ext,
            "/f"
        );
      } catch (IOException | InterruptedException e) {
        Logg.warn("Failed to remove extension " + ext, e);
      }
    }

    Logg.info("Removed Spectral Viewer for extensions: " + extensions);
  }

  /**
   * Returns false instead of throwing, so callers only learn that setup failed, with the reason
   * logged.
   */
  private static boolean registerApp() {
    String appPath;
    try {
      appPath = getAppPath();
    } catch (Exception e) {
      Logg.error("Could not locate Spectral Viewer executable path.", e);
      return false;
    }

    try {
      // Create ProgID
      runRegCommand(
          "reg", "add",
          "HKCU\\Software\\Classes\\" + progId,
          "/ve",
          "/d", "Telsatia Spectral Viewer Image",
          "/f"
      );

      // Create shell open command
      runRegCommand(
          "reg", "add",
          "HKCU\\Software\\Classes\\" + progId + "\\shell\\open\\command",
          "/ve",
          "/d", "\\\"" + appPath + "\\\" \\\"%1\\\"",
          "/f"
      );
      return true;
    } catch (IOException | InterruptedException e) {
      Logg.error("Failed to create ProgID and shell command.", e);
      return false;
    }
  }

  /**
   * stderr is merged into stdout. Any non-zero exit code from reg becomes an IOException that
   * includes the full command.
   */
  private static void runRegCommand(String... cmd) throws IOException, InterruptedException {
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.redirectErrorStream(true);
    Process process = pb.start();
    int exitCode = process.waitFor();
    if (exitCode != 0) {
      throw new IOException("reg command + '" +   Arrays.toString(cmd) + "' failed with exit code: " + exitCode);
    }
  }

  /**
   * Trims, lowercases and strips one leading dot: " .PNG" becomes "png". "..png" keeps a dot after
   * stripping and is rejected, and so is "tar.gz".
   */
  private static String normalizeAndValidateExtension(String ext) {
    if (ext == null) {
      throw new IllegalArgumentException("Extension cannot be null");
    }
    String normalized = ext.trim().toLowerCase();
    if (normalized.startsWith(".")) {
      normalized = normalized.substring(1);
    }
    if (normalized.isEmpty()) {
      throw new IllegalArgumentException("Extension cannot be empty or only a dot");
    }
    if (!normalized.matches("[a-z0-9]+")) {
      throw new IllegalArgumentException("Invalid extension '" + ext + "'. Allowed characters: [a-z0-9], no dots.");
    }
    return normalized;
  }

    /**
     * Reads the InstallLocation value of the product's uninstall key under HKLM and appends
     * SpectralViewer.exe to it.
     */
    private static String getAppPath() throws IOException, InterruptedException {
        String regKey = "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Telsatia Breeze";

        ProcessBuilder pb = new ProcessBuilder(
            "reg", "query", regKey,
            "/v", "InstallLocation",
            "/t", "REG_SZ"
        );
        pb.redirectErrorStream(true);
        Process process = pb.start();

        String installLocation = null;
        // Output is read to the end before waitFor, so the child process cannot stall on a full
        // output pipe.
        try (BufferedReader r = new BufferedReader(
            new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("InstallLocation")) {
                    // Expected format: InstallLocation    REG_SZ    C:\Program Files\MyApp
                    String[] parts = line.split("\\s+", 3); // split into 3 fields max
                    if (parts.length >= 3) {
                        installLocation = parts[parts.length - 1]; // last part = path
                        break;
                    }
                }
            }
        }

        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("Registry query failed with exit code: " + exitCode);
        }

        // Both a missing line and an empty value end up here as an IllegalStateException, which
        // registerApp catches as a general Exception.
        if (installLocation == null || installLocation.isBlank()) {
            throw new IllegalStateException("InstallLocation not found for key: " + regKey);
        }

        return Paths.get(installLocation, "SpectralViewer.exe").toString();
    }

    /**
     * Associates and then removes two sample extensions, so the registry ends without those
     * extension keys. The ProgID stays.
     */
    static void main() {
        List<String> extensions = new ArrayList<>(List.of("sample1", "sample2"));
        associateExtensionsForApp(extensions);
        removeExtensionsForApp(extensions);
    }
}
