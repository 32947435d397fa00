/*
 * Builds command lines for the QGIS desktop program and starts it as a separate process to show
 * raster files, projects or PyQGIS scripts. The builder takes an explicit executable or asks the
 * nested QgisFinder, which tries the QGIS_EXE environment variable, then fixed per-OS locations
 * (the newest install found under the Windows program folders), and finally a bare "qgis" name
 * left for PATH lookup. Each public open method checks that its input files exist and are
 * readable, puts the executable first in the argument list, appends flags and paths, and hands the
 * list to run.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.telsatia.breeze.entry.measurement.Measurement;

public final class QgisLauncher {

    /** Resultatobjekt med stdout/stderr bundna. */
    public static final class Result {
        /**
         * As filled by run, this is always 0 and stderr is empty, since the started process is
         * never waited on and its real exit status is not read.
         */
        public final int exitCode;
        public final String stdout;
        public final String stderr;

        Result(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        @Override
        public String toString() {
            return "QGIS exit=" + exitCode
                    + "\n--- stdout ---\n" + stdout
                    + "\n--- stderr ---\n" + stderr;
        }
    }

    // --- Fält & konstruktor (privat) ---
    private final Path qgisExecutable;
    /**
     * When false, ProcessBuilder's default pipes are used and nothing in this class reads them.
     */
    private final boolean inheritIO;   // styr om QGIS ska ärva konsolens IO

    private QgisLauncher(Path qgisExecutable, boolean inheritIO) {
        this.qgisExecutable = qgisExecutable;
        this.inheritIO = inheritIO;
    }

    // --- Builder ---
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Path qgisExecutable;
        private boolean inheritIO = false;

        public Builder qgisExecutable(Path qgisExecutable) {
            this.qgisExecutable = qgisExecutable;
            return this;
        }

        /** true: öppna QGIS med samma stdout/stderr som din process (bra för konsol). */
        public Builder inheritIO(boolean inheritIO) {
            this.inheritIO = inheritIO;
            return this;
        }

        public QgisLauncher build() {
            // An explicitly set executable is used as given, even if it does not exist;
            // auto-detection happens only when none was set, and it never yields null because of
            // its PATH fallback.
            Path qgis = (qgisExecutable != null) ? qgisExecutable : autoDetectQgis();
            return new QgisLauncher(qgis, inheritIO);
        }
    }


    /**
     * Each raster becomes a positional argument after the executable, in list order; an empty list
     * is rejected before any file check, and the first unreadable path aborts with
     * IllegalArgumentException before anything is started.
     */
    public Result openFiles(List<Path> rasters) {
        Objects.requireNonNull(rasters, "rasters");
        if (rasters.isEmpty()) {
            throw new IllegalArgumentException("No rasters provided.");
        }
        for (Path r : rasters) ensureReadable(r, "Raster");
        List<String> cmd = new ArrayList<>();
        cmd.add(qgisExecutable.toString());
        cmd.addAll(rasters.stream().map(Path::toString).toList());
        return run(cmd);
    }

    /** Öppna befintligt .qgz/.qgs-projekt (valfritt med extra lager). */
    public Result openProjectWithLayers(Path project, List<Path> additionalLayers) {
        Objects.requireNonNull(project, "project");
        ensureReadable(project, "Project");
        List<String> cmd = new ArrayList<>();
        cmd.add(qgisExecutable.toString());
        // Explicit projektflagga
        cmd.add("--project");
        cmd.add(project.toString());
        if (additionalLayers != null && !additionalLayers.isEmpty()) {
            for (Path p : additionalLayers) ensureReadable(p, "Layer");
            cmd.addAll(additionalLayers.stream().map(Path::toString).toList());
        }
        return run(cmd);
    }

    /** Öppna nytt projekt med angivna lager som positionsargument. */
    public Result openNewProjectWithLayers(List<Path> layers) {
        Objects.requireNonNull(layers, "layers");
        if (layers.isEmpty()) {
            throw new IllegalArgumentException("No layers provided.");
        }
        for (Path p : layers) ensureReadable(p, "Layer");
        List<String> cmd = new ArrayList<>();
        cmd.add(qgisExecutable.toString());
        cmd.addAll(layers.stream().map(Path::toString).toList());
        return run(cmd);
    }

    /**
     * Kör ett PyQGIS-skript via `--code`.
     */
    public Result runWithPyQgis(Path script, List<Path> args) {
        Objects.requireNonNull(script, "pythonScript");
        ensureReadable(script, "Python script");
        List<String> cmd = new ArrayList<>();
        cmd.add(qgisExecutable.toString());
        cmd.add("--code");
        cmd.add(script.toString());
        if (args != null && !args.isEmpty()) {
            cmd.addAll(args.stream().map(Path::toString).toList());
        }
        return run(cmd);
    }

    // --- intern kärna ---
    private Result run(List<String> cmd) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            if (inheritIO) pb.inheritIO();

            pb.start();

            return new Result(0, "Launched QGIS: " + String.join(" ", cmd),"");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps only measurements that have data and whose raw header carries map information; if none
     * qualify, the empty list makes openNewProjectWithLayers throw IllegalArgumentException.
     */
    public void openMeasurementsAsLayers(List<Measurement> measurements) {
        List<Path> files = new ArrayList<>();
        for (Measurement m : measurements) {
            // Endast mätningar med data och kartinformation
            if (!m.hasData()) continue;
            if (!m.rawFile().header().hasMapInfo()) continue;
            files.add(m.rawFile().path());
        }
        openNewProjectWithLayers((files));
    }

    // --- utils ---
    private static void ensureReadable(Path p, String label) {
        if (p == null) throw new IllegalArgumentException(label + " path is null.");
        if (!Files.exists(p)) throw new IllegalArgumentException(label + " does not exist: " + p);
        if (!Files.isReadable(p)) throw new IllegalArgumentException(label + " is not readable: " + p);
    }

    // --- auto-detektion ---
    private static Path autoDetectQgis() {
        return QgisFinder.find();
    }

    /**
     * Any exception during detection counts as not installed. Files resolves the relative "qgis"
     * fallback against the working directory, not PATH, so that fallback only passes if an
     * executable file of that name is there.
     */
    public static boolean isQgisInstalled() {
        try {
            var path = autoDetectQgis();
            return path != null && Files.isExecutable(path);
        } catch (Exception e) {
            return false;
        }
    }
    public final class QgisFinder {

        private QgisFinder() {}

        public enum Platform { Windows, MacOSX, Linux, Other }

        /** Hittar bästa QGIS-startfil för detta system. */
        public static Path find() {
            Platform platform = detectPlatform();

            // 0) Miljövariabel
            String env = System.getenv("QGIS_EXE");
            if (env != null && !env.isBlank()) {
                Path p = Paths.get(env);
                if (Files.isExecutable(p)) return p;
            }

            // 1) OS-specifik
            if (platform == Platform.Windows) {
                Path win = findLatestQgisOnWindows();
                if (win != null) return win;
            }
            if (platform == Platform.MacOSX) {
                Path mac = Paths.get("/Applications/QGIS.app/Contents/MacOS/QGIS");
                if (Files.isExecutable(mac)) return mac;
            }
            if (platform == Platform.Linux) {
                Path lin = Paths.get("/usr/bin/qgis");
                if (Files.isExecutable(lin)) return lin;
                Path alt = Paths.get("/usr/local/bin/qgis");
                if (Files.isExecutable(alt)) return alt;
            }

            // 2) PATH fallback
            return Paths.get("qgis");
        }

        // --- interna hjälpare ---

        private static Platform detectPlatform() {
            // Matching is on lowercase substrings: "win" gives Windows, "mac" gives MacOSX, "nix"
            // or "nux" gives Linux, and anything else gives Other, which skips straight to the
            // PATH fallback.
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            if (os.contains("win")) return Platform.Windows;
            if (os.contains("mac")) return Platform.MacOSX;
            if (os.contains("nix") || os.contains("nux")) return Platform.Linux;
            return Platform.Other;
        }

        /**
         * Captures major and minor, plus an optional third patch number, from the first dotted
         * version in a folder name.
         */
        private static final Pattern VERSION_IN_NAME =
                Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

        /**
         * Order matters: within one bin folder the LTR binary is preferred, then qgis-bin.exe,
         * then qgis.exe.
         */
        private static final List<String> QGIS_EXE_NAMES = List.of(
                "qgis-ltr-bin.exe",
                "qgis-bin.exe",
                "qgis.exe"
        );

        /** Söker C:\Program Files \ QGIS* \ bin \ (qgis-ltr-bin|qgis-bin|qgis).exe */
        private static Path findLatestQgisOnWindows() {
            Path[] roots = new Path[] {
                    Paths.get("C:\\Program Files"),
                    Paths.get("C:\\Program Files (x86)")
            };

            List<QgisCandidate> found = new ArrayList<>();

            for (Path root : roots) {
                if (!Files.isDirectory(root)) continue;
                // Only entries matching QGIS* that are directories and contain a known executable
                // in bin become candidates; folders without a parsable version get {-1,-1,-1} so
                // they sort after every versioned one.
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(root, "QGIS*")) {
                    for (Path d : ds) {
                        if (!Files.isDirectory(d)) continue;
                        Path exe = findQgisExeInDir(d);
                        if (exe == null) continue;

                        int[] v = parseVersionFromFolder(d.getFileName().toString());
                        found.add(new QgisCandidate(exe, v == null ? new int[]{-1,-1,-1} : v));
                    }
                } catch (IOException ignore) {
                    // skydd: hoppa över rotmappar som inte kan läsas
                }
            }

            if (found.isEmpty()) return null;

            // Sortera: högst version först (-1.-1.-1 om okänd)
            found.sort((a, b) -> {
                // jämför major, minor, patch
                int dMaj = Integer.compare(b.v[0], a.v[0]);
                if (dMaj != 0) return dMaj;
                int dMin = Integer.compare(b.v[1], a.v[1]);
                if (dMin != 0) return dMin;
                int dPat = Integer.compare(b.v[2], a.v[2]);
                if (dPat != 0) return dPat;
                // stabila tie-breakers (t.ex. "Program Files" först om det finns flera lika nya)
                boolean aPF = a.path.toString().contains("Program Files (x86)");
                boolean bPF = b.path.toString().contains("Program Files (x86)");
                if (aPF != bPF) return aPF ? 1 : -1;
                return a.path.toString().compareToIgnoreCase(b.path.toString());
            });

            return found.get(0).path;
        }

        private static Path findQgisExeInDir(Path qgisRootDir) {
            Path bin = qgisRootDir.resolve("bin");
            if (!Files.isDirectory(bin)) return null;

            // Vanliga exe-namn i Programfiles-installationer:
            for (String exe : QGIS_EXE_NAMES) {
                Path p = bin.resolve(exe);
                if (Files.isExecutable(p)) return p;
            }
            return null;
        }

        private static int[] parseVersionFromFolder(String folderName) {
            // Plocka första x.y(.z) i mappnamnet, t.ex. "QGIS 3.34.6"
            Matcher m = VERSION_IN_NAME.matcher(folderName);
            // Returns null when no version is present; a missing patch part counts as 0, and digit
            // runs too long for an int also give null through NumberFormatException.
            if (!m.find()) return null;
            try {
                int maj = Integer.parseInt(m.group(1));
                int min = Integer.parseInt(m.group(2));
                String pat = m.group(3);
                int patch = (pat == null) ? 0 : Integer.parseInt(pat);
                return new int[]{maj, min, patch};
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static final class QgisCandidate {
            final Path path;
            final int[] v; // {major, minor, patch}
            QgisCandidate(Path path, int[] v) { this.path = path; this.v = v; }
        }
    }
}
