/*
 * Tracks whether a Breeze process is running by way of a pid file under the configured Telsatia
 * path. setBreezeRunning writes the current process id, getPid reads it back, isBreezeRunning asks
 * the operating system whether that process is alive, and breezeExit deletes the file.
 */
package se.telsatia.breeze.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

import lombok.SneakyThrows;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.main.IniManager;

public class BreezeProcess {
  /**
   * Resolved once at class load from the configured Telsatia path.
   */
  static final File pidFile = Paths.get(IniManager.getTelsatiaPath(), "Breeze", "breeze.pid").toFile();

  /**
   * Empty when the file is missing or reading it throws IOException.
   */
  public static Optional<Long> getPid() {
    if (!pidFile.exists()) {
      return Optional.empty();
    }
    String pidString;
    try (BufferedReader reader = new BufferedReader(new FileReader(pidFile));) {
      pidString = reader.readLine();
    } catch (IOException e) {
      return Optional.empty();
    }
    // An empty file makes readLine return null, and null or non-numeric text makes parseLong throw
    // NumberFormatException out to the caller.
    return Optional.of(Long.parseLong(pidString));
  }

  public static boolean isBreezeRunning() {
    Optional<Long> optionalPid = getPid();
    if (optionalPid.isEmpty()) {
      return false;
    }
    // Also false when ProcessHandle.of finds no process for the id, for example when the process
    // that wrote the file has ended.
    Boolean isRunning = ProcessHandle.of(optionalPid.get()).map(h -> h.isAlive()).orElse(false);
    Logg.debug("Breeze process " + optionalPid.get() + " " + (isRunning ? "is running" : "is not running"));
    return isRunning;
  }

  public static void breezeExit() {
    FileUtils.deleteQuietly(pidFile);
  }

  @SneakyThrows
  public static void setBreezeRunning() {
    // RuntimeMXBean names commonly take the form pid@host, so the part before @ is taken as the
    // pid, which getPid later parses as a long.
    String processName = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    // @SneakyThrows lets an IOException from writing escape unchecked; FileWriter without append
    // replaces any earlier content.
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(pidFile))) {
      writer.write(processName);
    }
  }

}
