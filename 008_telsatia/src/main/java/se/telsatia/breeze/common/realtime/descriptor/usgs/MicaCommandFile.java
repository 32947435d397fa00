/*
 * Parses a line-based command file, given as a list of strings, into aliases, global not-features
 * keyed by id, reference entries, deleted channels, a colors file name and a check-signs flag. One
 * Lines cursor is shared by the top-level constructor and every nested type. Each nested
 * constructor consumes lines in a fixed order from the cursor's current line, so the file layout
 * must follow that order exactly. Lines starting with ';' are skipped, except where a reference
 * reads the raw line before it as a title. Tokens starting with '[' are resolved through the alias
 * map, so NUM_ALIAS has to come before any section that uses them.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.map.common.error.ErrorHandler;

public class MicaCommandFile {

	/**
	 * Reads lines until numAlias distinct keys are stored, ignoring lines that are not ALIAS
	 * lines. A repeated key does not grow the map, so one more line is read, and running out of
	 * lines throws. For example, "ALIAS: [W] 0.5" stores "[W]" mapped to "0.5".
	 */
	public static class Alias extends HashMap<String, String> {
		public Alias(Lines lines, int numAlias) {
			while (size() < numAlias) {
				String nextLine = lines.next();
				if (nextLine.startsWith("ALIAS:")) {
					String[] token = getStrings(getValue(nextLine));
					put(token[0], token[1]);
				}
			}
		}
	}

	public static class GlobalNotFeature {

		public final int id;
		public final String file;
		public final int record;
		public final double[] continuumEndpts;

		public GlobalNotFeature(Alias alias, Lines lines) {
			// Expects the cursor on its NOT_FEATURE_ID line, then reads exactly two more lines:
			// file and record first, then the continuum endpoints.
			id = getInt(lines.current());

			String[] token = getStrings(getValue(lines.next()));
			file = getAliasOrValue(alias, token[0]);
			record = RtDataFormat.toNumberInt(token[1]);

			continuumEndpts = getNumbers(alias, getValue(lines.next()));
		}

	}

	public static class Lines {
		private final List<String> lines;
		/**
		 * position indexes the next raw line to read; current is the last non-comment line
		 * returned by next.
		 */
		private int position;
		private String current;

		public Lines(List<String> lines) {
			this.lines = lines;
		}

		public int size() {
			return lines.size();
		}

		private String previous() {
			// position sits one past current, so position - 2 is the raw line just before it,
			// comment lines included. When current is the first line, the index is -1 and "" is
			// returned.
			int prevPosition = position - 2;
			if (prevPosition >= 0 && prevPosition < lines.size()) {
				return lines.get(prevPosition);
			}
			return "";
		}

		private String current() {
			return current;
		}

		private String next() {
			while (position < lines.size()) {
				String line = lines.get(position++);
				if (!line.startsWith(";")) {
					current = line;
					return line;
				}
			}
			// Running past the end throws rather than returning null, so every fixed-count reader
			// fails on a truncated file.
			throw new ErrorHandler.InformationMessageException("No more lines to read");
		}

		private String next(String prefix) {
			String next;
			do {
				// Lines are trimmed before the prefix test and returned trimmed; lines without the
				// prefix are discarded.
				next = next().trim();
			} while (!next.startsWith(prefix));
			return next;
		}

		@SuppressWarnings("unused")
		private String peek() {
			// Runs the same scan as next but on a local copy of position, so the cursor and
			// current stay unchanged; it returns "" at the end.
			int position = this.position;
			while (position < lines.size()) {
				String line = lines.get(position++);
				if (!line.startsWith(";")) {
					return line;
				}
			}
			return "";
		}
	}

	public static class MicaReference {
		public final String file;
		public final int record;
		public final String title;
		public final String name;
		public final List<DiagnosticFeature> features = new ArrayList<>();
		public final List<NotFeature> notFeatures = new ArrayList<>();
		public double[] weightFitDepthConstains;

		public MicaReference(Alias alias, Lines lines) {
			// The title must be read first, while previous still points at the line before the
			// REFERENCE_SPECPR_RECORD line that readReferences has just made current.
			title = getTitle(lines.previous());

			String[] token = getStrings(getValue(lines.current()));
			file = getAliasOrValue(alias, token[0]);
			record = RtDataFormat.toNumberInt(token[1]);

			name = getValue(lines.next());

			// The count line holds two numbers: diagnostic features, then not-features. For
			// example, "2 1" reads two DiagnosticFeatures followed by one NotFeature.
			int[] number = getInts(getValue(lines.next()), " ");
			for (int i = 0; i < number[0]; i++) {
				features.add(new DiagnosticFeature(alias, lines));
			}

			for (int i = 0; i < number[1]; i++) {
				notFeatures.add(new NotFeature(alias, lines));
			}

			// After all features, one more line of numbers closes the entry.
			weightFitDepthConstains = getNumbers(alias, getValue(lines.next()));
		}

		private String getTitle(String previous) {
			if (previous.startsWith(";....") && previous.contains("=")) {
				// For example, ';.... name = "X"' splits at the first '=' into '"X"', which is
				// unquoted to X; a comment without '=' gives a null title.
				String titlePart = previous.split("=", 2)[1].trim();
				if (titlePart.startsWith("\"") && titlePart.endsWith("\"")) {
					return titlePart.substring(1, titlePart.length() - 1);
				}
				return titlePart;
			}
			return null;
		}
	}

	public static class DiagnosticFeature {
		public final String type;
		public final double weight;
		public final double[] continuumEndpts;
		public final double[] continuumConstrains;
		public final double fitConstraints;
		public final double[] depthContains;

		public DiagnosticFeature(Alias alias, Lines lines) {
			// Skips forward to the FEATURE_TYPE line, then reads the next five lines strictly in
			// this order.
			type = getValue(lines.next("FEATURE_TYPE"));
			weight = getFloat(lines.next());
			continuumEndpts = getNumbers(alias, getValue(lines.next()));
			continuumConstrains = getNumbers(alias, getValue(lines.next()));
			fitConstraints = getNumber(alias, getValue(lines.next()));
			depthContains = getNumbers(alias, getValue(lines.next()));
		}
	}

	public static class NotFeature {
		public String type;
		public final int globalId;
		public final double fitConstraints;
		public final double[] relativeDepthContains;
		public final double[] absolutDepthContains;

		public NotFeature(Alias alias, Lines lines) {
			type = getValue(lines.next("FEATURE_TYPE"));
			globalId = getInt(lines.next());
			fitConstraints = getNumber(alias, getValue(lines.next()));

			String nextLine = lines.next();
			// The fourth line decides the kind: an absolute-depth line fills absolutDepthContains,
			// anything else fills relativeDepthContains, and the other array stays null.
			if (nextLine.startsWith("NOT_FEATURE_ABSOLUTE_DEPTH_CONSTRAINTS")) {
				relativeDepthContains = null;
				absolutDepthContains = getNumbers(alias, getValue(nextLine));
			} else {
				relativeDepthContains = getNumbers(alias, getValue(nextLine));
				absolutDepthContains = null;
			}
		}
	}

	private static String getValue(String line) {
		// Takes the text after the first colon, so "NUM_ALIAS: 3" gives "3", and any later colons
		// stay in the value.
		return line.split(":", 2)[1].trim();
	}

	private static int getInt(String line) {
		return RtDataFormat.toNumberInt(getValue(line));
	}

	private static double getFloat(String line) {
		return RtDataFormat.toNumber(getValue(line));
	}

	private static String[] getStrings(String line) {
		return getStrings(line, " ");
	}

	private static String[] getStrings(String line, String regex) {
		// Empty and blank tokens are dropped, so runs of separators act as one.
		return Arrays.stream(line.split(regex)).filter(s -> !s.trim().isEmpty()).toArray(String[]::new);
	}

	private static int[] getInts(String line, String regex) {
		String[] token = getStrings(line, regex);
		int[] ret = new int[token.length];
		for (int i = 0; i < token.length; i++) {
			ret[i] = RtDataFormat.toNumberInt(token[i]);
		}
		return ret;
	}

	private static double getNumber(Alias alias, String tok) {
		return RtDataFormat.toNumber(getAliasOrValue(alias, tok));
	}

	private static double[] getNumbers(Alias alias, String line) {
		String[] token = getStrings(line);
		double[] results = new double[token.length];
		for (int i = 0; i < token.length; i++) {
			results[i] = RtDataFormat.toNumber(getAliasOrValue(alias, token[i]));
		}
		return results;
	}

	private static String getAliasOrValue(Alias alias, String tok) {
		if (tok.startsWith("[")) {
			// A key missing from the map yields null from HashMap.get.
			return alias.get(tok);
		}
		return tok;
	}

	public Alias alias;
	/**
	 * Sections that never appear leave these defaults: an empty map and list, null alias, arrays
	 * and strings, and 0.
	 */
	public HashMap<Integer, GlobalNotFeature> globalNotFeatures = new HashMap<>();
	public List<MicaReference> references = new ArrayList<>();
	public int[] deletedChannels;
	public String fileDnColors;
	public int checkSignsOfDepths;

	public MicaCommandFile(List<String> content) {
		Lines lines = new Lines(content);
		// The counter only limits how many top-level reads happen, since nested readers advance
		// the cursor many lines per iteration. The loop normally ends at END_CMDFILE, or when next
		// throws at the end of input.
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.next();
			if (line.startsWith("FILE_DN_COLORS:")) {
				fileDnColors = getValue(line);
			} else if (line.startsWith("DELETED_CHANNELS:")) {
				deletedChannels = getInts(getValue(line), ",");
			} else if (line.startsWith("NUM_ALIAS:")) {
				int numAlias = getInt(line);
				alias = new Alias(lines, numAlias);

			} else if (line.startsWith("NUM_NOT_FEATURES:")) {
				int numNotFeatures = getInt(line);
				globalNotFeatures = readGlobalNotFeatures(alias, lines, numNotFeatures);

			} else if (line.startsWith("NUM_REFERENCE_ENTRIES:")) {
				int numReferences = getInt(line);
				references = readReferences(alias, lines, numReferences);

			} else if (line.startsWith("CHECK_SIGNS_OF_DEPTHS:")) {
				checkSignsOfDepths = getInt(line);

			} else if (line.startsWith("END_CMDFILE:")) {
				break;
			}
		}

	}

	private static HashMap<Integer, GlobalNotFeature> readGlobalNotFeatures(Alias alias, Lines lines, int numNotFeatures) {
		HashMap<Integer, GlobalNotFeature> ret = new HashMap<>();
		// A count of 0 returns an empty map without reading. A repeated id replaces the earlier
		// entry without growing the map, so scanning continues past it.
		while (ret.size() < numNotFeatures) {
			String nextLine = lines.next();
			if (nextLine.startsWith("NOT_FEATURE_ID:")) {
				GlobalNotFeature notFeature = new GlobalNotFeature(alias, lines);
				ret.put(notFeature.id, notFeature);
				if (ret.size() == numNotFeatures) {
					break;
				}
			}
		}
		return ret;
	}

	private static List<MicaReference> readReferences(Alias alias, Lines lines, int numReferences) {
		List<MicaReference> ret = new ArrayList<>();
		// Lines other than reference records are skipped between entries; unlike the not-feature
		// map, repeated entries all stay in the list.
		while (ret.size() < numReferences) {
			String nextLine = lines.next();
			if (nextLine.startsWith("REFERENCE_SPECPR_RECORD:")) {
				MicaReference reference = new MicaReference(alias, lines);
				ret.add(reference);
				if (ret.size() == numReferences) {
					break;
				}
			}
		}
		return ret;
	}

}
