/*
 * Collects a time and a JVM memory snapshot for each script row, then writes them as
 * semicolon-separated lines followed by size, total and average rows, also printing the summary.
 */
package se.telsatia.map.main.script;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;

public class ScriptPerformance {
	private static class Action {
		public String scriptrow;
		public long time;
		public double max; // in mb
		public double total; // in mb
		public double used; // in mb

		public Action(String scriptrow, long time, double max, double total, double used) {
			this.scriptrow = scriptrow;
			this.time = time;
			// Bytes become megabytes, so 536870912 gives 512.0.
			this.max = max / 1024 / 1024;
			this.total = total / 1024 / 1024;
			this.used = used / 1024 / 1024;
		}
	}

	private final List<Action> list = new ArrayList<>();

	public void add(String scriptRow, long time) {
		Runtime runtime = Runtime.getRuntime();
		long max = runtime.maxMemory();
		long total = runtime.totalMemory();
		// Memory is sampled when add is called, not while the row ran.
		long used = total - runtime.freeMemory();
		list.add(new Action(scriptRow, time, max, total, used));
	}

	public void export(File file) {
		long totalTime = 0;
		double averageTime = 0;
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write("Description;Time;Max Memory;Total Memory;Used Memory");
			bw.newLine();
			for (Action a : list) {
				// Semicolons become colons so a row cannot split into extra columns.
				String scriptrow = a.scriptrow.replace(";", ":");
				bw.write(scriptrow);
				bw.write(";");
				bw.write(String.valueOf(a.time));
				bw.write(";");
				bw.write(String.valueOf(a.max));
				bw.write(";");
				bw.write(String.valueOf(a.total));
				bw.write(";");
				bw.write(String.valueOf(a.used));
				bw.newLine();

				// Skip calculation of user dialog
				if (!scriptrow.contains("showinputdialog")) {
					totalTime += a.time;
				}
			}
			// An empty list gives 0 / 0, which is NaN.
			averageTime = (double) totalTime / list.size();

			System.out.println("Script Performance:");

			bw.write("size;");
			bw.write(NiceDataFormat.toString(list.size()));
			System.out.println("Size: " + NiceDataFormat.toString(list.size()));
			bw.newLine();

			bw.write("total;");
			bw.write(NiceDataFormat.toString(totalTime));
			System.out.println("Total: " + NiceDataFormat.toString(totalTime) + " ms");
			bw.newLine();

			bw.write("average;");
			bw.write(NiceDataFormat.toString(averageTime));
			System.out.println("Average: " + NiceDataFormat.toString(averageTime) + " ms");

			bw.flush();
			bw.close();
		} catch (IOException ex) {
			ErrorHandler.logAndReportException(ex);
		}
	}
}
