/*
 * Collects extra header entries to be written out as "key = value" lines, keeping insertion order
 * and treating keys as case-insensitive. entries holds each value and whether it is wrapped in
 * braces. keyIndex maps each lower-case key to the spelling first added, so a later add with
 * different casing overwrites that entry in place. Values can be copied from an RtHdrParser, and
 * updateParserGeoValues rewrites a parser's geo keys through EnviGeoHelper for an x/y offset.
 */
package se.telsatia.breeze.common.util.raw;

import java.util.LinkedHashMap;
import java.util.Map;

import se.telsatia.map.common.error.Logg;

public class ExtraHeaderValues {
	private static final class HeaderEntry {
		final String value;
		final boolean braces;

		HeaderEntry(String value, boolean braces) {
			this.value = value;
			this.braces = braces;
		}
	}

	/**
	 * Keyed by the first-added spelling; putting an existing key again keeps its position in the
	 * output.
	 */
	private final LinkedHashMap<String, HeaderEntry> entries = new LinkedHashMap<>();
	// lower-case key -> key as first added, so lookups ignore case
	private final Map<String, String> keyIndex = new LinkedHashMap<>();
	private String type;
	/**
	 * Defaults to Wavelength until setBandKeyName replaces it.
	 */
	private String bandKeyName = "Wavelength";

	public ExtraHeaderValues() {
		this("ENVI");
	}

	public ExtraHeaderValues(String type) {
		this.type = type;
	}

	public ExtraHeaderValues(RtHdrParser hdrParser) {
		this("ENVI");
		addValues(hdrParser);
	}

	public void addValues(RtHdrParser hdrParser) {
		// data ignore value is the only copied key that is written without braces.
		addIfExists(hdrParser, "data ignore value", false);
		addIfExists(hdrParser, "map info", true);
		addIfExists(hdrParser, "coordinate system string", true);
		addIfExists(hdrParser, "pixel size", true);
		addIfExists(hdrParser, "data gain values", true);
	}

	public void add(final String key, final String value, boolean useBraces) {
		String lowerKey = key.toLowerCase();
		String existingKey = keyIndex.get(lowerKey);
		// For example, add("Map Info", a) followed by add("map info", b) leaves one entry, "Map
		// Info" with value b.
		if (existingKey != null) {
			entries.put(existingKey, new HeaderEntry(value, useBraces));
		} else {
			keyIndex.put(lowerKey, key);
			entries.put(key, new HeaderEntry(value, useBraces));
		}
	}

	public void add(final String key, final String value) {
		add(key, value, false);
	}

	public void add(final String key) {
		// A null value reserves the key, so hasKey reports true while getText and hasText ignore
		// it.
		add(key, null);
	}

	public boolean hasKey(String key) {
		return keyIndex.containsKey(key.toLowerCase());
	}

	public void addIfExists(RtHdrParser hdrParser, String key, boolean braces) {
		if (hdrParser.contains(key)) {
			String valueStr = hdrParser.get(key);
			// Null or blank parser values are skipped, so they never replace an existing entry.
			if (valueStr != null && !valueStr.isBlank()) {
				add(key, valueStr, braces);
			}
		}
	}

	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (var e : entries.entrySet()) {
			HeaderEntry entry = e.getValue();
			// Null or blank values produce no line, which matches the test in hasText.
			if (entry.value == null || entry.value.isBlank()) {
				continue;
			}
			sb.append(e.getKey()).append(" = ");
			if (entry.braces) {
				sb.append('{').append(entry.value).append('}');
			} else {
				sb.append(entry.value);
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	public boolean hasText() {
		for (HeaderEntry entry : entries.values()) {
			if (entry.value != null && !entry.value.isBlank()) {
				return true;
			}
		}
		return false;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setBandKeyName(String name) {
		this.bandKeyName = name;
	}

	public String getBandKeyName() {
		return bandKeyName;
	}

	public RtHdrParser updateParserGeoValues(RtHdrParser hrp, int xOffset, int yOffset) {
		// Rewrites only when an offset is positive and all three geo keys are present; otherwise
		// hrp is returned untouched.
		if ((xOffset > 0 || yOffset > 0) && hrp.contains("map info") && hrp.contains("coordinate system string")
				&& hrp.contains("pixel size")) {
			try {
				// Changes go to the clone returned here, and that clone is what the method
				// returns; on an exception the error is logged and hrp is returned as it stood at
				// that point.
				hrp = hrp.clone();
				EnviGeoHelper h = EnviGeoHelper
						.parse(hrp.get("map info"), hrp.get("coordinate system string"), hrp.get("pixel size"))
						.forCrop0Based(xOffset, yOffset);
				hrp.set("map info", h.toMapInfoLine());
				hrp.set("coordinate system string", h.toCoordinateSystemStringLine());
				hrp.set("pixel size", h.toPixelSizeLine());
			} catch (Exception e) {
				Logg.error("Cannot read map info", e);
			}
		}
		return hrp;
	}

}
