/*
 * Runs the system process-list command, keeps the first output line that contains any of the given
 * filter strings, and splits that line into name, PID, session name, session and memory fields.
 * The constructor parses the line with the Windows tasklist column order, and
 * getFirstTaskListProcessLineMac runs ps -A as another source of lines.
 */
package se.telsatia.breeze.common.util.performance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class TasklistProcess {

	private final String name;
	private final int pid;
	private final String sessionName;
	private final String session;
	private final int memUsage;

	public TasklistProcess(String processName) {
		// If no line contains the name, this is null and the tokenizer cannot be built, so
		// construction fails.
		String firstTaskListProcessLine = getFirstTaskListProcessLine(processName);
		// Tokens are taken strictly in column order, so a process name containing a space would
		// shift every later field.
		StringTokenizer tokenizer = new StringTokenizer(firstTaskListProcessLine, " ", false);
		this.name = tokenizer.nextToken();
		this.pid = Integer.parseInt(tokenizer.nextToken());
		this.sessionName = tokenizer.nextToken();
		this.session = tokenizer.nextToken();
		this.memUsage = parseMemUsage(tokenizer);

	}

	/**
	 * Keeps only the digits of the next token, so a grouped figure such as 12,345 becomes 12345;
	 * any unit written after a space stays unread.
	 */
	private int parseMemUsage(StringTokenizer tokenizer) {
		StringBuilder builder = new StringBuilder(tokenizer.nextToken());
		for (int i = builder.length() - 1; i >= 0; i--) {
			if (!Character.isDigit(builder.charAt(i))) {
				builder.deleteCharAt(i);
			}
		}
		return Integer.parseInt(builder.toString());
	}

	public String getName() {
		return name;
	}

	public int getPid() {
		return pid;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getSession() {
		return session;
	}

	public int getMemUsage() {
		return memUsage;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("name=" + name);
		builder.append(", pid=" + pid);
		builder.append(", sessionName=" + sessionName);
		builder.append(", session=" + session);
		builder.append(", memUsage=" + memUsage);
		return builder.toString();
	}

	public static String getFirstTaskListProcessLine(String... filters) {
		return getFirstTaskListProcessLine(new ProcessBuilder("tasklist"), filters);
	}

	public static String getFirstTaskListProcessLineMac(String... filters) {
		return getFirstTaskListProcessLine(new ProcessBuilder("ps", "-A"), filters);
	}

	/**
	 * Returns the first output line that contains any filter, or null when the output ends without
	 * a match. The output is decoded as code page 437, and an I/O failure is rethrown unchecked.
	 */
	public static String getFirstTaskListProcessLine(ProcessBuilder builder, String... filters) {
		try {
			Process process = builder.start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "CP437"))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					for (String filter : filters) {
						if (line.contains(filter)) {
							return line;
						}
					}
				}
				return null;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		TasklistProcess process = new TasklistProcess("BreezeRuntime.exe");
		System.out.println(process);

	}

}
