/*
 * Maps numeric unit codes to display labels for the X/Z axis and the Y axis, building each static
 * map lazily on first lookup. Lookups return an empty string for codes not in the map.
 */
package se.telsatia.map.dataimport.spc;

import java.util.HashMap;

public class SpcReferenceData {
	private static HashMap<Integer, String> XZValues;
	private static HashMap<Integer, String> YValues;

	/**
	 * Synchronized with a null check so the shared map is built once, even if several threads look
	 * up labels first.
	 */
	private static synchronized void createXZValues() {
		if (XZValues == null) {
			XZValues = new HashMap<Integer, String>();

			XZValues.put(0, "Arbitrary");
			XZValues.put(1, "cm-1");
			XZValues.put(2, "Micrometers");
			XZValues.put(3, "Nanometers");
			XZValues.put(4, "Seconds");
			XZValues.put(5, "Minutes");
			XZValues.put(6, "Hertz");
			XZValues.put(7, "Kilohertz");
			XZValues.put(8, "Megahertz");
			XZValues.put(9, "(M/z)");
			XZValues.put(10, "Parts per million");
			XZValues.put(11, "Days");
			XZValues.put(12, "Years");
			XZValues.put(13, "Raman Shift (cm-1");
			XZValues.put(14, "eV");
			XZValues.put(16, "Diode Number");
			XZValues.put(17, "Channel");
			XZValues.put(18, "Degrees");
			XZValues.put(19, "F");
			XZValues.put(20, "C");
			XZValues.put(21, "K");
			XZValues.put(22, "Data Points");
			XZValues.put(23, "mSec");
			XZValues.put(24, "uSec");
			XZValues.put(25, "nSec");
			XZValues.put(26, "GHz");
			XZValues.put(27, "cm");
			XZValues.put(28, "m");
			XZValues.put(29, "mm");
			XZValues.put(30, "Hours");
		}
	}
	/**
	 * The Y map is created empty, so getYLabel returns an empty string for every code.
	 */
	private static synchronized void createYValues() {
		if (YValues == null) {
			// no Y labels are known yet
			YValues = new HashMap<Integer, String>();
		}
	}

	/**
	 * get the XZvalue.
	 *
	 * @param Index
	 * @return
	 */
	public String getXZLabel(int Index) {
		createXZValues();

		// For example, code 3 gives Nanometers, while 15, which has no entry, gives an empty
		// string.
		if (XZValues.containsKey(Index)) {
			return XZValues.get(Index);
		} else {
			return "";
		}
	}

	/**
	 * get the YValue label.
	 *
	 * @param Index
	 * @return
	 */
	public String getYLabel(int Index) {
		createYValues();

		if (YValues.containsKey(Index)) {
			return YValues.get(Index);
		} else {
			return "";
		}
	}
}
