/*
 * Maps metadata keys to formatters, each giving a value a display name and a display string for
 * the information list. get looks a key up, and for a key not in the table it builds a fallback
 * whose name is derived from the key. The base formatter rewrites plain numbers and appends a
 * unit; subclasses override format or getUnit for times, temperatures, band lists, creators and
 * timestamps. Formatters holding the InformationEntry read its current entry at format time, so
 * the same value can render differently for a measurement, a camera or any other object.
 */
package se.telsatia.breeze.frontend.common.swing.information;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.util.BreezeUser;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.Logg;

public class InformationFormat {

	/**
	 * Filled once in the constructor; several keys share a display name, such as Original file, so
	 * the names are not unique.
	 */
	private final HashMap<String, FormatText> formatByKey = new HashMap<>();

	/**
	 * A null name keeps the key's own text, since the renderer replaces the key only when a name
	 * is set. FormatUnit reads its fallback unit from the hardware registry here, so that unit is
	 * fixed once this object is built.
	 */
	public InformationFormat(InformationEntry ie) {
		// A plain FormatText named Group, not a FormatGroup, so its row keeps the separator.
		formatByKey.put("DoE", new FormatText("Group", ""));

		formatByKey.put("CreatedBy", new CreatedByText(ie, "Created by"));
		formatByKey.put("CreatedDate", new FormatText("Created date", null));
		formatByKey.put("ModifiedDate", new FormatText("Modified date", null));

		formatByKey.put("FieldOfView", new FormatUnit(ie, "Field of view", "%s"));
		formatByKey.put("DroppedFrames", new FormatText("Dropped", "frames"));

		formatByKey.put("Length", new FormatUnit(ie, "%s"));
		formatByKey.put("Position", new FormatUnit(ie, "%s"));
		formatByKey.put("Height", new FormatText("mm"));
		formatByKey.put("CameraHeight", new FormatText("Height", "pixels"));

		formatByKey.put("Resolution", new FormatUnit(ie, "%s/pixels"));
		formatByKey.put("Speed", new FormatUnit(ie, "%s/sec"));

		formatByKey.put("FrameRate", new FormatText("Frame rate", "frames/sec"));
		formatByKey.put("Frames", new FormatText("frames"));
		formatByKey.put("PixelsPerLine", new FormatText("Pixels per line", "pixels"));

		formatByKey.put("Temperature", new FormatDegree("Temperature"));
		formatByKey.put("IntegrationTime", new FormatText("Integration time", "\u00b5s"));
		formatByKey.put("Type", new FormatText("Type", ""));

		formatByKey.put("MeasurementId", new FormatText("Measurement Id", null));
		formatByKey.put("Time", new FormatTime("Time"));

		formatByKey.put("Wavelength", new FormatSpectralBands(ie, "Spectral bands", "bands"));

		formatByKey.put("DualCameraMode", new FormatTextLabel("Dual camera mode"));
		formatByKey.put("MultiCameraMode", new FormatTextLabel("Multi camera mode"));

		formatByKey.put("ReflectanceTargetValue", new FormatText("Reflectance target average", ""));
		formatByKey.put("ReflectanceTarget", new FormatText("Reflectance target", ""));

		formatByKey.put("SampleMover", new FormatText("Name", ""));
		formatByKey.put("SampleMoverType", new FormatTextLabel("Type"));
		formatByKey.put("FileSize", new FormatText("File size", ""));
		formatByKey.put("OrigFile", new FormatText("Original file", ""));

		formatByKey.put("Version", new FormatText("Breeze version", ""));

		formatByKey.put("RealignMethod", new FormatTextLabel("Realign method"));
		formatByKey.put("DetectorJumpAdjustment", new FormatTextLabel("Detector jump adjustment"));

		formatByKey.put("RgbBands", new FormatBands(ie, "Rgb bands"));
		formatByKey.put("HistogramRange", new FormatMinMaxBands("Histogram range"));
		formatByKey.put("ConvertedTo", new FormatMinMaxBands("Converted to"));
		formatByKey.put("DarkReferenceValidTime", new FormatSeconds("Dark reference valid"));
		formatByKey.put("WhiteReferenceValidTime", new FormatSeconds("White reference valid"));

		formatByKey.put("SystemTime", new FormatSystemTime("System Time"));
		formatByKey.put("WhiteOrigFile", new FormatText("Original file", ""));
		formatByKey.put("WhiteDate", new FormatTime("Date"));
		formatByKey.put("WhiteIntegrationTime", new FormatText("Integration time", "\u00b5s"));
		formatByKey.put("WhiteTemperature", new FormatDegree("Temperature"));
		formatByKey.put("DarkOrigFile", new FormatText("Original file", ""));
		formatByKey.put("DarkDate", new FormatTime("Date"));
		formatByKey.put("DarkIntegrationTime", new FormatText("Integration time", "\u00b5s"));
		formatByKey.put("DarkTemperature", new FormatDegree("Temperature"));
		formatByKey.put("ProjectId", new FormatNone("Project Id"));

		// Each group gets the key _Group# plus its enum name; the renderer recognises the
		// resulting FormatGroup and draws that row as a header.
		for (InformationGroups.InformationGroup group : InformationGroups.InformationGroup.values()) {
			formatByKey.put("_Group#" + group.name(), new FormatGroup(group));
		}
	}

	public FormatText get(String key) {
		FormatText formatText = formatByKey.get(key);
		if (formatText != null) {
			return formatText;
		} else {
			// A new fallback is built on every miss; it is not stored in the map.
			return new FormatUnknown(StringHelper.formatLabel(key));
		}
	}

	@AllArgsConstructor
	@NoArgsConstructor
	@Getter
	@Setter
	public static class FormatText {

		private String name;
		private String unit;

		public FormatText(String unit) {
			this(null, unit);
		}

		/**
		 * Plain decimal numbers are rewritten by NiceDataFormat, while scientific notation and
		 * non-numbers pass through as they are. The unit comes from getUnit, so overrides apply,
		 * and it is added after a space only when it is non-empty.
		 */
		public String format(String metavalue) {
			if (NiceDataFormat.isNumber(metavalue) && !NiceDataFormat.isNumberScientific(metavalue)) {
				metavalue = NiceDataFormat.toString(NiceDataFormat.toNumber(metavalue), 12, false);
			}

			String unit = getUnit();
			if (StringUtils.isNotEmpty(unit)) {
				return metavalue + " " + unit;
			}

			return metavalue;
		}
	}

	public static class FormatUnit extends FormatText {

		private final InformationEntry ie;
		private final String unitFormat;

		public FormatUnit(InformationEntry ie, String unitFormat) {
			this(ie, null, unitFormat);
		}

		public FormatUnit(InformationEntry ie, String name, String unitFormat) {
			super(name, HardwareRegistry.getInstance().getSampleMoverUnit());

			this.ie = ie;
			this.unitFormat = unitFormat;
		}

		/**
		 * When the entry is a measurement, the unit of its sample mover type is used; otherwise
		 * the unit captured at construction. unitFormat wraps it, so with a unit of mm the pattern
		 * %s/sec gives mm/sec.
		 */
		@Override
		public String getUnit() {
			if (ie.entry instanceof Measurement m) {
				return String.format(unitFormat, m.getSampleMoverType().getUnit());
			}

			return String.format(unitFormat, super.getUnit());
		}
	}

	public static class FormatGroup extends FormatText {

		public FormatGroup(InformationGroups.InformationGroup group) {
			// The group's toString is the display name and the unit is empty, so the value prints
			// without one.
			super(group.toString(), "");
		}
	}

	public static class FormatUnknown extends FormatText {

		public FormatUnknown(String name) {
			super(name, null);
		}

		@Override
		public String format(String metavalue) {
			// Unlike the base class, it tests numbers with RtDataFormat, uses NiceDataFormat's
			// default output and never adds a unit.
			return RtDataFormat.isNumber(metavalue) ? NiceDataFormat.toString(NiceDataFormat.toNumber(metavalue)) : metavalue;
		}
	}

	public static class FormatNone extends FormatText {

		public FormatNone(String name) {
			super(name, null);
		}

		@Override
		public String format(String metavalue) {
			// The value is returned as is, with no number rewriting and no unit.
			return metavalue;
		}
	}

	public static class FormatTextLabel extends FormatText {

		public FormatTextLabel(String name) {
			super(name, "");
		}

		@Override
		public String format(String metavalue) {
			// The value goes through formatLabel, the helper that also names unknown keys; no unit
			// is added.
			return StringHelper.formatLabel(metavalue);
		}
	}

	public static class FormatTime extends FormatText {

		private final SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		private final SimpleDateFormat viewformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		public FormatTime(String name) {
			super(name, "");
		}

		@Override
		public String format(String metavalue) {
			// Only exactly fourteen digits are parsed as yyyyMMddHHmmss and shown with separators.
			// Any other input, or a parse failure, which is only logged at debug level, comes back
			// unchanged.
			if (metavalue.matches("\\d{14}")) {
				try {
					return viewformat.format(inFormat.parse(metavalue));
				} catch (ParseException e) {
					Logg.debug("Cannot parse date: "+metavalue);
				}
			}

			return metavalue;
		}
	}

	public static class FormatDegree extends FormatText {

		public FormatDegree(String name) {
			super(name, "\u00b0C");
		}

		@Override
		public String format(String metavalue) {
			if (NiceDataFormat.isNumber(metavalue) && !NiceDataFormat.isNumberScientific(metavalue)) {
				double degree = NiceDataFormat.toNumber(metavalue);

				// Below -10 the value is shown in kelvin instead, so -20 becomes 253.15 K; other
				// values, non-numbers and scientific notation go through the base format with the
				// °C unit.
				if (degree < -10) {
					return NiceDataFormat.toString(celsiusToKelvin(degree)) + " K";
				}
			}

			return super.format(metavalue);
		}

		public static double celsiusToKelvin(double celsius) {
			return celsius + 273.15;
		}
	}

	public static class FormatSpectralBands extends FormatText {

		private final InformationEntry ie;

		public FormatSpectralBands(InformationEntry ie, String name, String unit) {
			super(name, unit);
			this.ie = ie;
		}

		@Override
		public String format(String metavalue) {
			// The base format appends the bands unit. The band range is then added in brackets,
			// taken from the measurement's raw file header or from the camera, and left off when a
			// measurement has no raw file or the entry is neither.
			String format = super.format(metavalue);

			if (ie.entry instanceof Measurement m) {
				RawFile rawFile = m.rawFile();
				if (rawFile != null) {
					RawHeader header = rawFile.header();
					return format + " (" + header.bandNames().getFormatedRange() + ")";
				}

			} else if (ie.entry instanceof Camera c) {
				return format + " (" + c.getBandNames().getFormatedRange() + ")";
			}

			return format;
		}
	}

	public static class FormatBands extends FormatText {

		private final InformationEntry ie;

		public FormatBands(InformationEntry ie, String name) {
			super(name, "");
			this.ie = ie;
		}

		@Override
		public String format(String metavalue) {
			// Expects three semicolon-separated band indices. With band names from a measurement's
			// raw file or a camera they become R, G and B labels; otherwise 10;20;30 becomes 10,
			// 20, 30. Any other number of parts goes through formatLabel.
			String[] split = metavalue.split(";");

			if (split.length == 3) {
				if (ie.entry instanceof Measurement m) {
					RawFile rawFile = m.rawFile();

					if (rawFile != null) {
						RawHeader header = rawFile.header();
						return format(split, header.bandNames());
					}

				} else if (ie.entry instanceof Camera c) {
					return format(split, c.getBandNames());
				}

				return split[0] + ", " + split[1] + ", " + split[2];
			}

			return StringHelper.formatLabel(metavalue);
		}

		private static String format(String[] split, BandNames bandNames) {
			// Each part is parsed as an int and looked up in the band names; the nm suffix goes on
			// all three only when isNm is true.
			String unit = bandNames.isNm() ? " nm" : "";

			return "R = " + bandNames.getFormated(RtDataFormat.toNumberInt(split[0])) + unit + ", " +
							"G = " + bandNames.getFormated(RtDataFormat.toNumberInt(split[1])) + unit + ", " +
							"B = " + bandNames.getFormated(RtDataFormat.toNumberInt(split[2])) + unit;
		}
	}

	public static class CreatedByText extends FormatText {

		private final InformationEntry ie;

		public CreatedByText(InformationEntry ie, String name) {
			super(name, "");
			this.ie = ie;
		}

		@Override
		public String format(String metavalue) {
			// For a measurement the passed value is ignored: the creator comes from its entry data
			// and shows as the matching user's toString when the user manager finds that name,
			// otherwise as the raw username.
			if (ie.entry instanceof Measurement m) {
				String username = m.getEntryData().getCreatedBy();
				BreezeUser user = BreezeUserManager.getInstance().findUser(username);

				if (user != null) {
					return user.toString();
				}

				return username;
			}

			return StringHelper.formatLabel(metavalue);
		}
	}

	public static class FormatMinMaxBands extends FormatText {

		public FormatMinMaxBands(String name) {
			super(name, "");
		}

		@Override
		public String format(String metavalue) {
			// Six semicolon-separated values form three min-max pairs, so 0;1;2;3;4;5 becomes 0-1,
			// 2-3, 4-5; any other count goes through formatLabel.
			String[] split = metavalue.split(";");
			if (split.length == 6) {
				return split[0] + "-" + split[1] + ", " +
								split[2] + "-" + split[3] + ", " +
								split[4] + "-" + split[5];
			}

			return StringHelper.formatLabel(metavalue);
		}
	}

	private static class FormatSeconds extends FormatText {

		public FormatSeconds(String name) {
			super(name, "");
		}

		@Override
		public String format(String metavalue) {
			// The value is read as a whole number of seconds and rendered in Time.Seconds' compact
			// form.
			int seconds = RtDataFormat.toNumberInt(metavalue);

			if (Double.isNaN(seconds)) {
				return "N/A";
			}

			return new Time.Seconds(seconds).toCompactNiceString();
		}
	}

	private static class FormatSystemTime extends FormatText {

		private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		public FormatSystemTime(String name) {
			super(name, "");
		}

		@Override
		public String format(String metavalue) {
			// The value must parse as a long, which is wrapped as a NanoTime and printed as a date
			// and time; anything that is not a long gives N/A.
			try {
				BufferedTcpStream.NanoTime time = new BufferedTcpStream.NanoTime(Long.parseLong(metavalue));
				return sdf.format(time.toTimestamp());

			} catch (NumberFormatException e) {
				return "N/A";
			}
		}
	}
}
