/*
 * Keeps the current workspace folder and a list of recently used workspaces, stored as YAML in a
 * settings file. getInstance lazily builds one shared instance whose constructor loads the file,
 * and each setCurrentWorkspace call writes it back through save. Settings is the plain data shape
 * used for both reading and writing. initForTest points at another settings file and rebuilds the
 * instance.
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

  /**
   * The previous workspace moves into the recent list unless it is the default folder. Repeated
   * entries can build up in memory, and distinct() in save collapses them.
   */
  public void setCurrentWorkspace(File file) {
    if (!currentWorkspace.toPath().equals(defaultWorkspace)) {
      workspaces.add(currentWorkspace);
    }
    currentWorkspace = file;
    save();
  }

  public static class Settings {
    public String rootFolder;
    public String[] recent;
  }

  /**
   * Field initializers such as defaultWorkspace run before this body even though they are declared
   * below, so the default is ready here. A missing or unreadable file leaves the default
   * workspace, and parse errors are logged, not thrown.
   */
  private SettingsManager() {
    var yaml = new Yaml(new Constructor(Settings.class, new LoaderOptions()));

    File settingsFile = getBreezeSettingsFile();
    currentWorkspace = defaultWorkspace.toFile();
    workspaces = new ArrayList<>();

    if (settingsFile.exists()) {
      try (FileInputStream in = new FileInputStream(settingsFile)) {
        Settings settings = yaml.load(in);
        if (settings.recent != null) {
          Arrays.stream(settings.recent).map(File::new).forEach(workspaces::add);
        }
        if (settings.rootFolder != null) {
          currentWorkspace = new File(settings.rootFolder);
        }
      } catch (Exception e) {
        Logg.error("Cannot parse Breeze settings file", e);
      }
    }
    // The recent list is therefore never empty after construction.
    if (workspaces.isEmpty()) {
      workspaces.add(currentWorkspace);
    }
  }

  private static final Object LOCK = new Object[0];
  private static SettingsManager instance;

  /**
   * Creation happens under LOCK, so concurrent first calls build only one instance.
   */
  public static SettingsManager getInstance() {
    synchronized (LOCK) {
      if (instance == null) {
        instance = new SettingsManager();
      }
      return instance;
    }
  }

  @Getter private final List<File> workspaces;
  @Getter private File currentWorkspace;
  private final Path defaultWorkspace = Paths.get(WorkspaceManager.getUserHome(), "Breeze");
  private static File testSettingsFile;

  @SneakyThrows
  public void save() {
    try (var out = new FileWriter(getBreezeSettingsFile())) {
      var options = new DumperOptions();
      var representer = new Representer(options);
      // Tagging Settings as a plain map keeps a class tag out of the file, matching the untagged
      // form the constructor reads back into Settings.
      representer.addClassTag(Settings.class, Tag.MAP);
      var yaml = new Yaml(representer, options);
      var settings = new Settings();
      settings.rootFolder = currentWorkspace.getAbsolutePath();
      settings.recent =
          workspaces.stream().map(File::getAbsolutePath).distinct().toArray(String[]::new);
      yaml.dump(settings, out);
    }
  }

  public static void initForTest(File testSettingsFile) {
    SettingsManager.testSettingsFile = testSettingsFile;
    instance = new SettingsManager();
  }

  /**
   * A file set through initForTest takes precedence over Settings.yaml in the home folder.
   */
  public static File getBreezeSettingsFile() {
    return testSettingsFile != null
        ? testSettingsFile
        : new File(WorkspaceManager.getBreezeHome(), "Settings.yaml");
  }

  /**
   * Returns path to the Breeze installation folder. If the code is loaded from a jar file, the
   * parent folder of that jar file will be returned.
   *
   * @return Breeze installation folder
   */
  @SneakyThrows
  public static String getBreezeInstallFolder() {
    // Converting the code-source URL through a URI decodes escapes such as %20 before the File is
    // made.
    URI location = SettingsManager.class.getProtectionDomain().getCodeSource().getLocation().toURI();
    File file = new File(location);
    if (file.isFile()) {
      return file.getParentFile().getAbsolutePath();
    }
    return file.getAbsolutePath();
  }
}
