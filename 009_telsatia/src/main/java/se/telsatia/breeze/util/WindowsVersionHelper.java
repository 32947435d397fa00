/*
 * Builds a text of the form "release (Build number.revision)" for the running Windows system. It
 * runs the reg query command once for each of three values under the CurrentVersion key, merges
 * the answers and caches the result for the rest of the run.
 */
package se.telsatia.breeze.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class WindowsVersionHelper {
    
    /**
     * Returns the data part of the first output line that mentions the value name, or null when no
     * line matches or anything fails, including a missing reg command.
     */
    private static String queryRegistry(String valueName) {
        try {
            Process p = new ProcessBuilder(
                    "reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
                    "/v", valueName
            ).redirectErrorStream(true).start();

            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                return br.lines()
                        .filter(l -> l.contains(valueName))
                        .map(l -> l.replaceAll(".*" + valueName + "\\s+\\S+\\s+", "").trim())
                        .findFirst()
                        .orElse(null);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String cachedWindowsVersion = null;

    public static String getWindowsVersionInfo() {
        // The result is never null once set, so the registry is queried only on the first call.
        if (cachedWindowsVersion != null) {
            return cachedWindowsVersion;
        }

        String displayVersion = queryRegistry("DisplayVersion"); // 23H2
        String build = queryRegistry("CurrentBuildNumber");      // 22631
        String ubr = queryRegistry("UBR");                       // 0x0000272E or decimal

        String displayVer = displayVersion;
        String revision = null;

        // Convert UBR from hex or decimal
        if (ubr != null) {
            // Hex data is converted to decimal, so "0x1A" becomes "26"; unparsable hex leaves the
            // revision null, and the build is then shown without a suffix.
            if (ubr.startsWith("0x")) {
                try {
                    int revNum = Integer.parseInt(ubr.substring(2), 16);
                    revision = Integer.toString(revNum);
                } catch (NumberFormatException ignored) {}
            } else {
                revision = ubr;
            }
        }

        // Build the string
        String fullBuild = (build != null && revision != null)
                ? build + "." + revision
                : build;

        // A missing release or build is shown as "unknown" rather than as null.
        String info = String.format("%s (Build %s)", displayVer != null ? displayVer : "unknown", fullBuild != null ? fullBuild : "unknown");

        return cachedWindowsVersion = info;
    }

    /**
     * Prints the combined version text to standard output.
     */
    static void main() {
        System.out.println(getWindowsVersionInfo());
    }
}
