/*
 * Keeps a YAML change log named log.yaml in a model folder, recording who did what and when. Log
 * reads the whole file into LogFileData, adds one LogEntry, updates the metadata for archive and
 * revert actions, and writes the whole file back. getLogFileData reads the same file for display,
 * with the newest entries first. The file is rewritten in full on every Log call.
 */
package se.telsatia.breeze.util;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.SneakyThrows;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

import se.telsatia.breeze.frontend.common.util.BreezeUserManager;

public class ModelLogHelper {
    public enum Action {
        REMOVE,
        ARCHIVE,
        REVERT,
        CREATED
    }

    public static class LogFileData {
        public LogMetaData metadata;
        public List<LogEntry> entries;
    }

    public static class LogMetaData {
        public List<String> changes;
        /**
         * Set by a REVERT entry to the version it restored and cleared by an ARCHIVE entry; other
         * actions leave it as it was.
         */
        public Integer restoredFromHistoricVersion;
    }

    public static class LogEntry {
        public long timeStamp;
        public String username;
        public String message;
        public Action action;
    }

    public static void Log(File folder, String message, Action action) {
        // Passes -1 as the version, which is stored only when the action is REVERT.
        Log(folder, message, action, -1);
    }

    @SneakyThrows
    public static void Log(File folder, String message, Action action, int version) {
        File logFile = new File(folder, "log.yaml");

        LogFileData logFileData;
        if (logFile.exists()) {
            // A log that parses with no metadata or no entries is filled in below, so the rest of
            // the method never meets a null.
            logFileData = new Yaml(new Constructor(LogFileData.class, new LoaderOptions())).load(Files.readString(logFile.toPath()));
        } else {
            logFileData = new LogFileData();
        }

        if (logFileData.metadata == null) {
            logFileData.metadata = new LogMetaData();
        }
        if (logFileData.entries == null) {
            //List is expected when no logs yet
            logFileData.entries = new ArrayList<>(1);
        }
        if (action == Action.ARCHIVE) {
            logFileData.metadata.restoredFromHistoricVersion = null;
        } else if (action == Action.REVERT) {
            logFileData.metadata.restoredFromHistoricVersion = version;
        }

        LogEntry entry = new LogEntry();
        // Stored in epoch seconds, so entries made in the same second share a timestamp and have
        // no defined order after the sort in getLogFileData.
        entry.timeStamp = Instant.now().getEpochSecond();
        entry.username = BreezeUserManager.getBreezeUser().getUsername();
        entry.message = message;
        entry.action = action;
        logFileData.entries.add(entry);

        try (FileWriter writer = new FileWriter(logFile)) {
            DumperOptions options = new DumperOptions();
            Representer representer = new Representer(options);
            // The root object is written with a plain map tag instead of a Java class tag, so the
            // file reads back through the Constructor bound to LogFileData.
            representer.addClassTag(LogFileData.class, Tag.MAP);
            Yaml yaml = new Yaml(representer, options);
            yaml.dump(logFileData, writer);
        }
    }

    @SneakyThrows
    public static LogFileData getLogFileData(File folder) {
        File logFile = new File(folder, "log.yaml");
        // A missing file gives an empty entry list and null metadata, so callers can iterate the
        // entries without a null check.
        if (!logFile.exists()) {
            LogFileData logFileData = new LogFileData();
            logFileData.entries = new ArrayList<>(0);
            return logFileData;
        }

        LogFileData logFileData = new Yaml(new Constructor(LogFileData.class, new LoaderOptions())).load(Files.readString(logFile.toPath()));
        // The list is sorted newest first by timestamp; the file itself stays in append order.
        logFileData.entries.sort(Comparator.comparingLong((LogEntry a) -> a.timeStamp).reversed());
        return logFileData;
    }
}
