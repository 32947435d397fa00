/*
 * Locates the dark or white reference file that belongs to a measurement file by probing sibling
 * files in its folder under a fixed priority of name patterns, and reads a timestamp from a
 * reference file name. getReferenceFile holds the whole search; the Dark and White wrappers only
 * pick the type and unwrap a RawFile to its File. extractWhiteReference is separate from the
 * search: it runs a two-page wizard, then imports a white reference into a measurement inside a
 * cancellable progress dialog and saves the entry afterwards.
 */
package se.telsatia.breeze.common.util.measure;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.dialog.WizardCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.CropImagePanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.SpectralPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;

/**
 * A class for fetching the corresponding spectral reference file for a given
 * measurement file.
 */
public class SpectralReferenceHelper {

	/**
	 * One candidate naming rule: the reference name is prefix + measurement base name + suffix,
	 * followed by fixedExt or, when that is null, by each extension from the caller's list in
	 * turn.
	 */
	private static class Pattern {
		Pattern(String prefix, String suffix, String fixedExt) {
			this.prefix = prefix;
			this.suffix = suffix;
			this.fixedExt = fixedExt;
		}
		final String prefix;
		final String suffix;
		final String fixedExt; // If non-null, use this extension exclusively
	}

	public static File getDarkReferenceFile(RawFile file) {
		return getDarkReferenceFile(file.file());
	}

	public static File getDarkReferenceFile(File file) {
		return getReferenceFile(file, SpectralReference.ReferenceType.Dark);

	}

	public static File getWhiteReferenceFile(RawFile file) {
		return getWhiteReferenceFile(file.file());
	}

	public static File getWhiteReferenceFile(File file) {
		return getReferenceFile(file, SpectralReference.ReferenceType.White);
	}

	/**
	 * Returns the first candidate that exists on disk and never returns null. Example for a dark
	 * reference of /d/sample.img: /d/sample.drw, then darkref_sample.img, darkref_sample.img
	 * again, darkref_sample.raw, then sample_darkref and sample_dark with the same three
	 * extensions. If none of these exist, /d/darkref_sample.raw is returned even though it is
	 * absent, so callers must check that it exists.
	 */
	public static File getReferenceFile(File measurementFile, SpectralReference.ReferenceType referenceType) {
		File parent = measurementFile.getParentFile();
		String name = FileHelper.getFileName(measurementFile);
		String ext = FileHelper.getExtension(measurementFile);
		
		// The measurement's own extension is tried first, so a reference that shares it wins over
		// the .img or .raw variant of the same pattern.
		String[] extChecks = { ext, "img", "raw"};

		// Build candidate patterns in priority order
		final Pattern patterns[];

		if (referenceType.isDark()) {
			patterns = new Pattern[] {
					new Pattern("",          "",       "drw"),    // SPECIAL: Check this first off
					new Pattern("darkref_",  "",       null),     // Prefix with extension
					new Pattern("",          "_darkref", null),
					new Pattern("",          "_dark",  null) }; // Suffix
		} else {
			patterns =  new Pattern[] {
					new Pattern("",          "",       "wrw"),    // SPECIAL: Check this first off
					new Pattern("whiteref_", "",       null),     // Prefix with extension
					new Pattern("",         "_whiteref", null),
					new Pattern("",         "_white", null) };   // Suffix
		}

		// A measurement File with no parent folder skips the search and falls through to the
		// default name, which is then built with a null parent.
		if (parent != null) {
			for (Pattern p : patterns) {
				if (p.fixedExt != null) {
					Path candidate = Paths.get(parent.getAbsolutePath(), p.prefix + name + p.suffix + "." + p.fixedExt);
					if (Files.exists(candidate))
						return candidate.toFile();
				} else {
					for (String checkExt : extChecks) {
						Path candidate = Paths.get(parent.getAbsolutePath(), p.prefix + name + p.suffix + "." + checkExt);
						if (Files.exists(candidate))
							return candidate.toFile();
					}
				}
			}
		}

		// Default if nothing was found
		if (referenceType.equals(SpectralReference.ReferenceType.Dark)) {
			// darkref_<name>.raw
			return new File(parent, "darkref_" + name + ".raw");
		}
		// whiteref_<name>.raw
		return new File(parent, "whiteref_" + name + ".raw");
	}

	/**
	 * Expects a name that begins with a 15-character yyyyMMdd_HHmmss stamp. When the sixth
	 * character from the end is '_', a four-character extension such as .raw is assumed, and the
	 * character after the underscore is read as a digit of milliseconds, so <stamp>_3.raw gives
	 * the stamp plus 3 ms. Any failure, such as a name that is too short or a stamp that will not
	 * parse, falls back to the file's creation date.
	 */
	public static Date getReferenceFileTimeStamp(File ref) {
		String name = ref.getName();
		try {
			String date = name.substring(0, 15);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT);
			Date d = sdf.parse(date);
			// A trailing "_<digit>" before the extension adds that many milliseconds
			if (name.charAt(name.length() - 6) == '_') {
				int dif = name.charAt(name.length() - 5) - '0';
				return new Date(d.getTime() + dif);
			}
			return d;
		} catch (Exception e) {
			return FileHelper.getCreationDate(ref);
		}
	}

	public static void extractWhiteReference(BreezeFrame breezeFrame, BreezeMainPanel panel, Measurement entry) {
		// The wizard's first page picks a crop region on the measurement thumbnail and its second
		// sets a calibrated reflectance target. The listener reads the pages back by position, so
		// indexes 0 and 1 depend on this order.
		BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.WIZARD_OPTION.createConfig()
				.setColor(panel.getPageColor()).setCustomPanel(new WizardCustomPanel(
						new String[] { "Select white reference", "Set calibrated reflectance target" },
						new CropImagePanel(entry.getThumbnailFile(), InsetsPanel.InsetsType.WhiteReference),
						new SpectralPanel.ReflectanceTargetPanel(panel, List.of(entry))))
				.setActionListener(event -> {
					WizardCustomPanel p = (WizardCustomPanel) event.getBreezeCustomPanel();

					BreezeProgressDialog.startProgressWithCancel(breezeFrame, new ProgressAction() {

						@Override
						public void runAction() {
							CropImagePanel cropPanel = (CropImagePanel) p.getPanel(0);
							SpectralPanel.ReflectanceTargetPanel rt = (SpectralPanel.ReflectanceTargetPanel) p.getPanel(1);
							// Crop bounds are passed as top, bottom, left, right, or as null when
							// the user chose no crop.
							int[] crop = cropPanel.shouldCrop() ? new int[] { cropPanel.top(), cropPanel.bottomPos(),
									cropPanel.left(), cropPanel.rightPos() } : null;
							File additionalMeasurementsFile = rt.getCalibratedReflectanceTargetFile();
							Float uniformReflectance = rt.getUniformReflectanceValue();
							ImportReferenceManager importReferenceManager = new ImportReferenceManager(panel, null, null,
									true, null, true, crop, additionalMeasurementsFile, uniformReflectance, true,
									entry.getIntegrationTime(),
									ReferenceStatusCustomPanel.ReferenceStatusDialogType.ImportReferences);

							ImportReferenceManager.AuditTrail audit = new ImportReferenceManager.AuditTrail();
							// The import runs under this dialog's progress manager and fills the
							// audit trail. The trail is then copied into the measurement comments
							// before the save, so the record of the import is stored with the
							// entry.
							importReferenceManager.doImportIntoMeasurement(getProgressManager(), entry, audit);

							audit.addToMeasurementComments(entry);
							entry.save();
							panel.repaintEntryList();
							panel.setDirty(true);
						}
					}, "Extracting white reference");
				}));
	}

}
