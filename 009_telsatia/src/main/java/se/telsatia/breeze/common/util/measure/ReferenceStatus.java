/*
 * Holds the quality status of a spectral reference, either read from text of semicolon-separated
 * key=value pairs or built from a bare state with all numbers zero. All fields are set once in a
 * constructor, and hasError and getErrorMessage judge the state and the saturation counts.
 */
package se.telsatia.breeze.common.util.measure;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

public class ReferenceStatus
{
	@Getter
	private final boolean isWhiteReference;
	@Getter
	private final SpectralReferenceQuality.ReferenceState state;
	@Getter
	private final String type;
	@Getter
	private final String message;
	@Getter
	private final double stderrLines;
	@Getter
	private final double stderrPixels;
	@Getter
	private final double min;
	@Getter
	private final double max;
	@Getter
	private final double median;
	@Getter
	private final double mean;
	@Getter
	private final double stdError;
	@Getter
	private final int saturatedPixels;
	@Getter
	private final int totalSaturated;
	@Getter
	private final Map<String, String> fieldMap;
	
	public ReferenceStatus(Map<String, String> fieldMap, boolean isWhiteReference)
	{
		this.fieldMap = fieldMap;
		this.isWhiteReference = isWhiteReference;
		state = SpectralReferenceQuality.ReferenceState.parse(get("State"));
		type = get("Type");
		message = get("Message");
		stderrLines = RtDataFormat.toNumber(get("StderrLines"));
		stderrPixels = RtDataFormat.toNumber(get("StderrPixels"));
		saturatedPixels = RtDataFormat.toNumberInt(get("SaturatedPixels"));
		totalSaturated = RtDataFormat.toNumberInt(get("TotalSaturated"));
		min = RtDataFormat.toNumber(get("Min"));
		max = RtDataFormat.toNumber(get("Max"));
		median = RtDataFormat.toNumber(get("Median"));
		mean = RtDataFormat.toNumber(get("Mean"));
		stdError = RtDataFormat.toNumber(get("StdError"));
	}

	public ReferenceStatus(SpectralReferenceQuality.ReferenceState state, boolean isWhiteReference)
	{
		this.state = state;
		this.isWhiteReference = isWhiteReference;
		type = "";
		message = "";
		stderrLines = 0;
		stderrPixels = 0;
		saturatedPixels = 0;
		totalSaturated = 0;
		min = 0;
		max = 0;
		median = 0;
		mean = 0;
		stdError = 0;
		fieldMap = new HashMap<>();
	}

	/**
	 * Tries the key as given and then in lower case, so "Min" finds either "Min" or "min" but not
	 * "MIN".
	 */
	private String get(String key)
	{
		if (fieldMap.containsKey(key))
		{
			return fieldMap.get(key);
		}
		return fieldMap.get(key.toLowerCase());
	}
	
	/**
	 * Always false while reference quality verification is switched off in the properties,
	 * whatever the state.
	 */
	public boolean hasError()
	{
		return BreezeProperties.getInstance().verifyReferenceQuality() &&
				(state == SpectralReferenceQuality.ReferenceState.Error || saturatedPixels > 0 || totalSaturated > 0);
	}

	/**
	 * An Error state takes precedence and returns the stored message; unlike hasError, this
	 * ignores the verification setting.
	 */
	public String getErrorMessage()
	{
		if (state == SpectralReferenceQuality.ReferenceState.Error)
		{
			return message;
		}
		else if (saturatedPixels > 0 || totalSaturated > 0)
		{
			final String refType = isWhiteReference ? "White" : "Dark";
			return refType + " reference has saturated pixels.";
		}
		return "";
	}

	/**
	 * Example: "State=Good; Min=1;x" splits on ';' into "State"->"Good" and "Min"->"1", with keys
	 * and values trimmed. "x" has no '=' and is dropped, the limit of 2 keeps any further '='
	 * inside a value, and a repeated key keeps its last value. Null or empty text gives an empty
	 * map.
	 */
	public static ReferenceStatus parse(String text, boolean isWhiteReference)
	{
		final Map<String, String> statusValues = new HashMap<>();
		if (text == null || text.isEmpty())
		{
			return new ReferenceStatus(statusValues, isWhiteReference);
		}

		for (String pair : text.split(";"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
			{
				statusValues.put(kv[0].trim(), kv[1].trim());
			}
		}

		return new ReferenceStatus(statusValues, isWhiteReference);
	}
}
