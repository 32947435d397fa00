/*
 * Keeps the current Breeze workspace folder and a list of recent workspace folders, persisted as
 * YAML in Settings.yaml under the Breeze home folder. A single lazily created instance reads that
 * file once in its constructor. setCurrentWorkspace moves the previous folder into the recent list
 * and then rewrites the whole file through save. If the file is missing or cannot be parsed, the
 * default folder Breeze under the user home stays current.
 */
package se.telsatia.breeze.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

import se.telsatia.map.common.error.Logg;

public class SettingsManager {
    @Getter
    private final List<File> workspaces;
    @Getter
    private File currentWorkspace;
    private final Path defaultWorkspace = Paths.get(WorkspaceManager.getUserHome(), "Breeze");
    private final static Object LOCK = new Object[0];
    private static SettingsManager instance = null;

    public void setCurrentWorkspace(File currentWorkspace) {
        // The default folder is never moved into the recent list. Any other previous folder is
        // appended even if it is already listed, because duplicates are only dropped when save
        // writes the file.
        if (!this.currentWorkspace.toPath().equals(defaultWorkspace)) {
            this.workspaces.add(this.currentWorkspace);
        }
        this.currentWorkspace = currentWorkspace;
        save();
    }

    private SettingsManager() {
        var y = new Yaml(new Constructor(Settings.class, new LoaderOptions()));
        var settings = getBreezeSettingsFile();
        this.currentWorkspace = defaultWorkspace.toFile();
        this.workspaces = new ArrayList<>();
        if (settings.exists()) {
            try (FileInputStream in = new FileInputStream(settings)) {
                Settings s = y.load(in);
                // Each key is optional in the file. A missing rootFolder keeps the default folder,
                // and a missing recent list adds nothing here.
                if (s.recent != null) {
                    Arrays.stream(s.recent).map(File::new).forEach(this.workspaces::add);
                }
                if (s.rootFolder != null) {
                    this.currentWorkspace = new File(s.rootFolder);
                }
            } catch (Exception e) {
                Logg.error("Cannot parse Breeze settings file", e);
            }
        }
        // After construction the recent list is never empty. When the file is absent, unreadable
        // or has no recent entries, the current folder (default or rootFolder) becomes its only
        // entry.
        if (workspaces.isEmpty()) {
            this.workspaces.add(this.currentWorkspace);
        }
    }


    public static SettingsManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new SettingsManager();
            }
            return instance;
        }
    }

    @SneakyThrows
    public void save() {
        // The file is rewritten completely each time. The Breeze home folder must already exist
        // for FileWriter to open it, and any IOException escapes unchecked through @SneakyThrows.
        try (FileWriter writer = new FileWriter(getBreezeSettingsFile())) {
            DumperOptions options = new DumperOptions();
            var representer = new Representer(options);
            // The Settings class is tagged as a plain map so the dump carries no Java class tag.
            // The output is then an ordinary mapping with rootFolder and recent keys, which the
            // constructor's loader maps back onto Settings.
            representer.addClassTag(Settings.class, Tag.MAP);
            var y = new Yaml(representer, options);
            Settings s = new Settings();
            s.rootFolder = this.currentWorkspace.getAbsolutePath();
            // distinct keeps the first occurrence and its order, so recent folders A, B, A are
            // written as A, B.
            s.recent = workspaces.stream().map(File::getAbsolutePath).distinct().toArray(String[]::new);
            y.dump(s, writer);
        }
    }

    public static File getBreezeSettingsFile() {
        return new File(WorkspaceManager.getBreezeHome(), "Settings.yaml");
    }

    @SneakyThrows
    public static String getBreezeInstallFolder() {
        // The code source is either a jar file or a classes directory. For a jar, its containing
        // folder is returned; for a directory, the directory itself is returned.
        URI uri = SettingsManager.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        File file = new File(uri);
        if (file.isFile()) {
            return file.getParentFile().getAbsolutePath();
        }
        return file.getAbsolutePath();
    }

    public static class Settings {
        public String rootFolder;
        public String[] recent;
    }
}
