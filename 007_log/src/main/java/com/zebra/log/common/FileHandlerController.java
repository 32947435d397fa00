package com.zebra.log.common;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Custom FileHandler that prunes old log files whenever the log rolls over
 * and keeps only the most recent log files.
 */
public class FileHandlerController extends FileHandler {
	/**
	 * Name of the newest matching file seen so far; a change in it is how a rollover is detected
	 * after each publish.
	 */
	private String lastFileName = null;
	private final String logDir;
	private final String logNamePattern;
	private final int maxCount;
	private final String controllerType;

	public FileHandlerController(String pattern, int limit, int count, boolean append, 
			String logDir, String logNamePattern, String controllerType) throws IOException, SecurityException {
		super(pattern, limit, count, append);
		this.logDir = logDir;
		this.logNamePattern = logNamePattern;
		// The handler's own rotation count doubles as the number of files kept on disk; zero or
		// less turns pruning off.
		this.maxCount = count;
		this.controllerType = controllerType;
		
		// Initial pruning
		pruneOldLogFiles();
		
		// Track the current log file
		lastFileName = getCurrentLogFileName();
	}
	
	@Override
	public synchronized void publish(LogRecord record) {
		super.publish(record);
		
		// Check if we've rolled to a new file
		String currentFileName = getCurrentLogFileName();
		// Null means no matching file or no directory, which is never treated as a rollover.
		if (currentFileName != null && !currentFileName.equals(lastFileName)) {
			// File rolled over, prune old files
			pruneOldLogFiles();
			lastFileName = currentFileName;
		}
	}
	
	private String getCurrentLogFileName() {
		File dir = new File(logDir);
		if (!dir.exists() || !dir.isDirectory()) {
			return null;
		}
		
		// Find the log files matching our pattern
		File[] logFiles = dir.listFiles(new FilenameFilter() {
			// Files must begin with the part of logNamePattern before the first controllerType; if
			// controllerType is absent from the pattern the prefix is empty and any name
			// containing controllerType matches.
			private final String prefix = logNamePattern.indexOf(controllerType) >= 0 
				? logNamePattern.substring(0, logNamePattern.indexOf(controllerType)) 
				: "";
			
			@Override
			public boolean accept(File dir, String name) {
				// Lock files created by FileHandler are left out so they are neither counted nor
				// deleted.
				return name.startsWith(prefix) && 
				       name.contains(controllerType) &&
				       !name.endsWith(".lck");
			}
		});
		
		if (logFiles == null || logFiles.length == 0) {
			return null;
		}
		
		// Sort by timestamp in filename (oldest first)
		Arrays.sort(logFiles, new LogFileComparator());
		
		// Return the most recent file name
		return logFiles[logFiles.length - 1].getName();
	}
	
	private void pruneOldLogFiles() {
		File dir = new File(logDir);
		if (!dir.exists() || !dir.isDirectory() || maxCount <= 0) {
			return;
		}
		
		// Find all log files matching our pattern
		File[] logFiles = dir.listFiles(new FilenameFilter() {
			private final String prefix = logNamePattern.indexOf(controllerType) >= 0 
				? logNamePattern.substring(0, logNamePattern.indexOf(controllerType)) 
				: "";
			
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix) && 
				       name.contains(controllerType) &&
				       !name.endsWith(".lck");
			}
		});
		
		// Nothing is deleted while the number of matching files is at or below maxCount; for
		// example 7 files with maxCount 5 deletes the 2 oldest.
		if (logFiles == null || logFiles.length <= maxCount) {
			return; // No pruning needed
		}
		
		// Sort by timestamp in filename (oldest first)
		Arrays.sort(logFiles, new LogFileComparator());
		
		// Delete oldest files beyond maxCount
		int filesToDelete = logFiles.length - maxCount;
		for (int i = 0; i < filesToDelete; i++) {
			try {
				// A failed delete returns false and is not retried, so more than maxCount files
				// can remain until the next rollover.
				logFiles[i].delete();
			} catch (Exception e) {
				// Ignore deletion errors
			}
		}
	}
	
	/**
	 * Comparator that sorts log files by timestamp in filename (oldest first).
	 * Expected format: <controller>_<yyyy>.<MM>.<dd>_<hh>-<mm>-<ss>.<number>
	 */
	private class LogFileComparator implements Comparator<File> {
		/**
		 * Captures the timestamp and the trailing rotation number; for example
		 * "x_SCALE_2024.01.05_03-04-05.2" gives "2024.01.05_03-04-05" and 2.
		 */
		private final Pattern logPattern = Pattern.compile(
			".*" + Pattern.quote(controllerType) + "_(\\d{4}\\.\\d{2}\\.\\d{2}_\\d{2}-\\d{2}-\\d{2})\\.(\\d+)$"
		);
		
		@Override
		public int compare(File f1, File f2) {
			LogFileInfo info1 = parseLogFileName(f1.getName());
			LogFileInfo info2 = parseLogFileName(f2.getName());
			
			if (info1 == null || info2 == null) {
				// If we can't parse, fall back to last modified time
				if (info1 == null && info2 == null) {
					return Long.compare(f1.lastModified(), f2.lastModified());
				}
				// Unparsable names sort before parsable ones, so they are treated as oldest and
				// deleted first.
				return info1 != null ? 1 : -1;
			}
			
			// Compare by timestamp first
			int timeCompare = info1.timestamp.compareTo(info2.timestamp);
			if (timeCompare != 0) {
				return timeCompare;
			}
			
			// Then by number
			return Integer.compare(info1.number, info2.number);
		}
		
		private LogFileInfo parseLogFileName(String fileName) {
			Matcher matcher = logPattern.matcher(fileName);
			if (matcher.find()) {
				try {
					String timestamp = matcher.group(1);
					// A number too large for an int throws here and the file is then treated as
					// unparsable.
					int number = Integer.parseInt(matcher.group(2));
					return new LogFileInfo(timestamp, number);
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}
	}
	
	private static class LogFileInfo {
		String timestamp;
		int number;
		
		LogFileInfo(String timestamp, int number) {
			this.timestamp = timestamp;
			this.number = number;
		}
	}
}
