/*
 * Imports dark and white spectral references, either from user-chosen files or from a
 * measurement's own raw data, and stores them into saved measurements or into a live camera. Both
 * public entry points build an ImportRefenceActions callback set and pass it to doImport, which
 * handles the dark reference first and the white one second. For each reference, doImport calls
 * prepare before ReferenceHelper's quality dialog and hands complete to that dialog. Intermediate
 * data is written to temp raw files in the workspace. Every step is recorded in an AuditTrail,
 * which ends up as a measurement comment or a log line.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.measure.WhiteIntensityHelper;
import se.telsatia.breeze.common.util.raw.RawFileConverter;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.entry.comment.Comment;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.evince.data.PixelDataHelper;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportData;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportDataHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;
import se.telsatia.breeze.hardware.CalibratedReflectanceTargetList;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.breeze.util.raw.RawHelper;
import se.telsatia.map.common.error.Logg;

public class ImportReferenceManager {

	private final BreezeMainPanel mainPanel;

	/**
	 * Used only when no custom dark file is given. The dark is then taken from the HySpex header
	 * of the measurement raw file, or from the header of the custom white file.
	 */
	private final boolean extractDarkReference;
	private final File customDarkReferenceFile;
	private final File customWhiteReferenceFile;
	/**
	 * Positions for cropping the white reference out of an image, passed to
	 * RawHelper.extractWhite. When it is non-null and a raw file exists, a white import runs even
	 * without a custom white file.
	 */
	private final int[] referenceInMeasurement;
	private final File calibratedReflectanceTargetFile;
	private final boolean correctBadPixels;
	private final IntegrationTime integrationTime;
	private final ReferenceStatusCustomPanel.ReferenceStatusDialogType type;

	/**
	 * Stores the options as given. Nothing is validated here, and the array is kept by reference.
	 */
	public ImportReferenceManager(
			BreezeMainPanel mainPanel,
			File customDarkReferenceFile,
			boolean extractDarkReference,
			File customWhiteReferenceFile,
			int[] referenceInMeasurement,
			File calibratedReflectanceTargetFile,
			boolean correctBadPixels,
			IntegrationTime integrationTime,
			ReferenceStatusCustomPanel.ReferenceStatusDialogType type) {
		this.mainPanel = mainPanel;
		this.customDarkReferenceFile = customDarkReferenceFile;
		this.extractDarkReference = extractDarkReference;
		this.customWhiteReferenceFile = customWhiteReferenceFile;
		this.referenceInMeasurement = referenceInMeasurement;
		this.calibratedReflectanceTargetFile = calibratedReflectanceTargetFile;
		this.correctBadPixels = correctBadPixels;
		this.integrationTime = integrationTime;
		this.type = type;
	}

	/**
	 * Collects audit lines in insertion order. toString joins them with newlines and returns ""
	 * when there are none.
	 */
	public static class AuditTrail {
		public void audit(String logText) {
			audits.add(logText);
		}
		
		public Boolean isEmpty() {
			return audits.isEmpty();
		}
		
		@Override
		public String toString() {
			if (isEmpty())
				return "";
			return String.join("\n", audits);
		}

		/**
		 * Adds a Comment only when at least one line was audited. doImportIntoMeasurements always
		 * audits one line first, so on that path a comment is always added.
		 */
		public void addToMeasurementComments(Measurement measurement) {
			if (!isEmpty())
				measurement.getComments().add(new Comment(this));
		}

		private final List<String> audits = new ArrayList<>();
	}

	/**
	 * Prepare hooks default to no-ops, so the runtime path only overrides the complete hooks.
	 */
	private interface ImportRefenceActions {
		default void prepareDark(File tmpDarkRefFile) {}
		void completeDark(File tmpDarkRefFile);
		default void prepareWhite(WhiteImportResult result) {}
		void completeWhite(WhiteImportResult result);
	}

	/**
	 * The progress maximum equals the measurement count, and each doImportIntoMeasurement call
	 * advances it by one step. Every measurement is saved whether or not a dialog was cancelled.
	 * The spectral matrix cache is cleared only after all measurements are saved, before
	 * ApplyChanges runs over the whole list.
	 */
	public void doImportIntoMeasurements(BreezeProgressManager manager, List<Measurement> measurements) {
		manager.setInfoText("Importing references");
		manager.setMaximumAndReset(measurements.size());
		for (Measurement measurement: measurements) {
			AuditTrail logger = new AuditTrail();
			logger.audit("Updated references for integration time " + integrationTime);
			doImportIntoMeasurement(manager, measurement, logger);
			logger.addToMeasurementComments(measurement);
			measurement.save();
		}
		PixelDataHelper.clearSpectralMatrixCache();
		ApplyChanges.applyChangesFull(manager, measurements);
	}

	public void doImportIntoMeasurement(BreezeProgressManager manager, Measurement measurement, AuditTrail logger) {
		// A measurement without data gives a null raw file. In that case doImport can only import
		// from the custom files.
		File rawFile = measurement.hasData() ? measurement.rawFile().file() : null;
		File darkRefFile = new MeasurementFileLocation.DarkRef().file(measurement);
		File whiteRefFile = new MeasurementFileLocation.WhiteRef().file(measurement);
		// The prepare hooks install the temp references on this fake camera before each quality
		// dialog. The complete hooks move the temp files onto the measurement's own reference
		// locations.
		FakeCamera.FakeCameraFromMeasurement camera = new FakeCamera.FakeCameraFromMeasurement(measurement);
		doImport(manager, camera, rawFile, logger, new ImportRefenceActions() {
			@Override
			public void prepareDark(File tmpDarkRefFile) {
				camera.setDarkReference(new SpectralReference.DarkReference(tmpDarkRefFile));
			}
			@Override
			public void completeDark(File tmpDarkRefFile) {
				FileHelper.moveReference(tmpDarkRefFile, darkRefFile);
			}
			@Override
			public void prepareWhite(WhiteImportResult result) {
				camera.setWhiteReference(new SpectralReference.WhiteReference(result.tmpWhiteRefFile));
				camera.setDarkReference(new SpectralReference.DarkReference(result.darkRefForWhite));
			}
			@Override
			public void completeWhite(WhiteImportResult result) {
				FileHelper.moveReference(result.tmpWhiteRefFile, whiteRefFile);
			}
		});
		// Cleared after the reference files may have been replaced.
		measurement.clearCache();
		manager.incStep();
	}

	/**
	 * The raw file is always null here, so only the custom dark and white files can trigger an
	 * import. The audit trail is written to the log instead of a comment.
	 */
	public void doImportIntoRuntime(BreezeProgress progress, Camera camera) {
		progress.setInfoText("Importing references");
		AuditTrail logger = new AuditTrail();
		logger.audit("Imported references to camera " + camera + ", for integration time " + integrationTime);
		doImport(progress, camera, null, logger, new ImportRefenceActions() {
			@Override
			public void completeDark(File tmpDarkRefFile) {
				ReferenceHelper.setDarkReference(camera, tmpDarkRefFile, integrationTime);
			}
			@Override
			public void completeWhite(WhiteImportResult result) {
				ReferenceHelper.setWhiteReference(camera, result.tmpWhiteRefFile, integrationTime);
				// The white intensity reference is built only when the property is enabled and a
				// dark file for the white actually exists on disk.
				if (BreezeProperties.getInstance().useWhiteIntensity() && result.darkRefForWhite != null && result.darkRefForWhite.exists()) {
					logger.audit("Generating Runtime white reference from intensity and dark reference");
					List intensityFrames = WhiteIntensityHelper.createWhiteIntensity(result.darkRefForWhite, result.tmpWhiteRefFile);
					File whiteRawFile = FileHelper.createTempFileInWorkspace("raw");
					// The intensity frames are written to a new workspace raw file using the
					// camera's band names. The reflectance target is then applied to that written
					// file.
					File whiteIntensityRawFile = RawFileWriter.writeFramesAndHeader(whiteRawFile.getParentFile(), FileHelper.getFileName(whiteRawFile), intensityFrames, camera.getBandNames(), null, null);
					applyReflectanceTarget(whiteIntensityRawFile, logger);
					ReferenceHelper.setWhiteIntensityReference(camera, whiteIntensityRawFile, integrationTime);
				}
			}
		});
		Logg.info(logger.toString());
	}

	private void doImport(BreezeProgress progress, Camera camera, File rawFile, AuditTrail logger, ImportRefenceActions actions) {
		// The dark step runs when a custom dark file is given, or when there is no custom white
		// file, extraction is requested and a raw file exists. Example: with a custom white file,
		// extractDarkReference true and no custom dark file, this step is skipped. The dark is
		// then taken from the white file's header in importWhiteToTmp.
		if (customDarkReferenceFile != null || (customWhiteReferenceFile == null && extractDarkReference && rawFile != null)) {
			File tmpDarkRefFile = importDarkToTmp(progress, rawFile, logger);
			// Null when there was nothing to extract, for instance a raw file that is not HySpex
			// or a header with no backgrounds.
			if (tmpDarkRefFile != null) {
				actions.prepareDark(tmpDarkRefFile);
				ReferenceHelper.takeReferenceWithQualityDialog(mainPanel, camera, new ReferenceHelper.TakeReferenceAction() {
					@Override
					public ReferenceStatus take() {
						ReferenceStatus referenceStatus = ReferenceHelper.qualityCheckDarkReference(progress, tmpDarkRefFile, integrationTime, camera.getMaxSignal());
						if (referenceStatus.hasError()) {
							logger.audit("Quality check: " + referenceStatus.getErrorMessage());
						}
						return referenceStatus;
					}

					@Override
					public void complete() {
						actions.completeDark(tmpDarkRefFile);
					}

					@Override
					public void clear() {
						logger.audit("Import cancelled by user action.");
					}
				}, type);
			}
		}
		if (customWhiteReferenceFile != null || (referenceInMeasurement != null && rawFile != null)) {
			// The camera's dark reference is read only after the dark step has run. The white crop
			// then uses whatever dark the camera holds at that point, unless a dark is extracted
			// from the white file.
			WhiteImportResult importWhiteResult = importWhiteToTmp(progress, rawFile, ReferenceHelper.getDarkReferenceFile(camera), logger);
			actions.prepareWhite(importWhiteResult);
			ReferenceHelper.takeReferenceWithQualityDialog(mainPanel, camera, new ReferenceHelper.TakeReferenceAction() {
				@Override
				public ReferenceStatus take() {
					ReferenceStatus referenceStatus = ReferenceHelper.qualityCheckWhiteReference(progress, importWhiteResult.tmpWhiteRefFile, integrationTime, camera.getMaxSignal());
					if (referenceStatus.hasError()) {
						logger.audit("Quality check: " + referenceStatus.getErrorMessage());
					}
					return referenceStatus;
				}

				@Override
				public void complete() {
					actions.completeWhite(importWhiteResult);
				}

				@Override
				public void clear() {
					logger.audit("Import cancelled by user action.");
				}
			}, type);
			// A dark extracted from the white file's header is completed directly, with no dark
			// quality dialog of its own, after the white dialog has run.
			if (importWhiteResult.darkRefExtracted) {
				actions.completeDark(importWhiteResult.darkRefForWhite);
			}
		}
	}

	/**
	 * A custom file is copied to a temp file, and bad pixels are corrected only in that copy, only
	 * when its HySpex header lists more than zero of them. Otherwise the dark is extracted from
	 * the raw file, which must be HySpex; in every other case this returns null.
	 */
	private File importDarkToTmp(BreezeProgress progress, File rawFile, AuditTrail logger) {
		if (customDarkReferenceFile != null) {
			logger.audit("Imported dark reference: " + customDarkReferenceFile);
			File tmpDarkRefFile = importReferenceToTmpFile(progress, customDarkReferenceFile);
			if (HySpexHelper.isHySpexFile(tmpDarkRefFile)) {
				HySpexHeader header = new HySpexHeader(tmpDarkRefFile);
				// Correct bad pixels for imported dark reference
				if (correctBadPixels && header.nobp > 0) {
					logger.audit("Corrected dark reference for " + header.nobp + " bad pixels");
					header.getBadPixels().applyOnFile(progress, tmpDarkRefFile);
				}
			}
			return tmpDarkRefFile;
		}
		else if (rawFile != null && extractDarkReference) {
			if (HySpexHelper.isHySpexFile(rawFile)) {
				HySpexHeader rawHeader = new HySpexHeader(rawFile);
				BadPixels badPixels = rawHeader.getBadPixels();
				BandNames bandNames = RawHeader.findByRaw(rawFile).bandNames();
				return extractDark(progress, rawHeader, bandNames, badPixels, logger);
			}
		}
		return null;
	}

	/**
	 * For a custom file, source and target are the same temp copy. Otherwise the source is the
	 * measurement raw file, and the target is a fixed file name beside it.
	 */
	private WhiteImportResult importWhiteToTmp(BreezeProgress progress, File rawFile, File darkReferenceFile, AuditTrail logger) {
		File whiteRefSrcFile;
		File tmpWhiteRefFile;
		if (customWhiteReferenceFile != null) {
			logger.audit("Imported white reference: " + customWhiteReferenceFile);
			whiteRefSrcFile = tmpWhiteRefFile = importReferenceToTmpFile(progress, customWhiteReferenceFile);
		}
		else {
			// doImport reaches this branch only when referenceInMeasurement is non-null, so
			// extractWhite below always writes the target file.
			logger.audit("Extracting white reference from raw: " + rawFile);
			whiteRefSrcFile = rawFile;
			tmpWhiteRefFile = new File(rawFile.getParent(), "whiteref_measurement.raw");
		}

		File localDarkReferenceFile = darkReferenceFile;
		boolean extractedDarkReference = false;
		if (HySpexHelper.isHySpexFile(whiteRefSrcFile)) {
			HySpexHeader rawHeader = new HySpexHeader(whiteRefSrcFile);
			BadPixels badPixels = rawHeader.getBadPixels();

			// Only a custom white file is searched for an embedded dark, and only when no custom
			// dark file was given and extraction is requested.
			if (customDarkReferenceFile == null && customWhiteReferenceFile != null && extractDarkReference) {
				// Extract dark reference from binary header if exists
				BandNames bandNames = RawHeader.findByRaw(whiteRefSrcFile).bandNames();
				File extractedDark = extractDark(progress, rawHeader, bandNames, badPixels, logger);
				if (extractedDark != null) {
					localDarkReferenceFile = extractedDark;
					extractedDarkReference = true;
				}
			}
			if (correctBadPixels && rawHeader.nobp > 0) {
				// Correct bad pixels for imported white reference
				logger.audit("Corrected white reference for " + rawHeader.nobp + " bad pixels");
				// Bad pixels are corrected in place on the source; for extraction from a
				// measurement that is a temp copy, so the measurement's own raw file stays as is.
				if (customWhiteReferenceFile == null) {
					whiteRefSrcFile = importReferenceToTmpFile(progress, whiteRefSrcFile);
				}
				badPixels.applyOnFile(progress, whiteRefSrcFile);
			}
		}
		// Extract cropped white reference from the image when positions are defined
		if (referenceInMeasurement != null) {
			logger.audit("Extracted cropped white reference from image at positions: " + Arrays.toString(referenceInMeasurement));
			RawHelper.extractWhite(whiteRefSrcFile, tmpWhiteRefFile, localDarkReferenceFile, referenceInMeasurement);
		}

		// This rewrites the temp white's header when a calibrated target file is set.
		applyReflectanceTarget(tmpWhiteRefFile, logger);

		return new WhiteImportResult(tmpWhiteRefFile, localDarkReferenceFile, extractedDarkReference);
	}

	/**
	 * Returns null when the header has no backgrounds, whether they are null or empty. Otherwise
	 * the backgrounds are saved as an ENVI raw file in the workspace with the given band names.
	 * Bad pixels are corrected there when that option is set.
	 */
	private File extractDark(BreezeProgress progress, HySpexHeader rawHeader, BandNames bandNames, BadPixels badPixels, AuditTrail logger) {
		double[][] backgrounds = rawHeader.getBackgrounds();
		if (backgrounds != null && backgrounds.length > 0) {
			// Extract dark reference from binary header
			logger.audit("Extracted dark reference from the HySpex binary header");
			File rawFile = FileHelper.createTempFileInWorkspace("raw");
			rawHeader.saveInEnvi(progress, rawFile, backgrounds, bandNames, "Created by Breeze");
			// Correct bad pixels for extracted dark
			if (correctBadPixels) {
				BadPixels.applyOnHySpexFile(progress, badPixels, logger, rawFile, rawHeader);
			}
			return rawFile;
		}
		return null;
	}

	/**
	 * Does nothing unless a target file is configured and the raw file's header exists.
	 */
	private void applyReflectanceTarget(File tmpWhiteRefFile, AuditTrail logger) {
		RawHeader header = RawHeader.findByRaw(tmpWhiteRefFile);
		if (calibratedReflectanceTargetFile != null && (FileHelper.exists(header.file()))) {
			logger.audit("Reflectance target applied: " + calibratedReflectanceTargetFile);
			addReflectanceTarget(header, calibratedReflectanceTargetFile);
		}
	}

	/**
	 * The temp name is the source file name plus "_". An IOException is rethrown unchecked. The
	 * original file is registered against the temp copy's header.
	 */
	private static File importReferenceToTmpFile(BreezeProgress progress, File importFile) {
		try {
			File tmp = FileHelper.createTempFileInWorkspace(FileHelper.getFileName(importFile)+"_", "raw");
			importReference(progress, importFile, tmp);
			PPImportData.addOrigFile(importFile, RawHeader.findHeaderFileByRaw(tmp));
			return tmp;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Raw files are copied together with their header, skipping a copy onto the same file, and are
	 * converted to BIL when RawFileConverter asks for it. Other formats go through Evince, which
	 * needs a BreezeProgressManager, so any other progress is replaced by an empty manager.
	 */
	public static void importReference(BreezeProgress progress, File importFile, File targetRawFile) throws IOException {
		if (PPImportDataHelper.isRawFile(importFile)) {
			FileHelper.copyFileIfNotSame(importFile, targetRawFile);
			FileHelper.copyFileIfNotSame(RawHeader.findHeaderFileByRaw(importFile), RawHeader.getHeaderFileByRaw(targetRawFile));
			if (RawFileConverter.shouldConvert(RawHeader.findByRaw(targetRawFile))) {
				RawFileConverter.convertToBil(progress, targetRawFile);
			}
		}
		else {
			if (progress instanceof BreezeProgressManager manager) {
				EvinceHelper.importUsingEvince(manager, importFile, targetRawFile);
			}
			else {
				EvinceHelper.importUsingEvince(BreezeProgressManager.createEmpty(), importFile, targetRawFile);
			}
		}
	}

	/**
	 * The target's values are picked for the header's band names, and the header is saved back to
	 * disk.
	 */
	private void addReflectanceTarget(RawHeader header, File calibratedReflectanceTargetFile) {
		header.setReferenceTarget(
				CalibratedReflectanceTargetList
						.fromTargetFile(calibratedReflectanceTargetFile)
						.getReferenceTarget(header.bandNames()));
		header.save();
	}

	/**
	 * darkRefForWhite may be the camera's dark file, a dark extracted from the white file, or
	 * null. darkRefExtracted is true only in the extracted case.
	 */
	public record WhiteImportResult(File tmpWhiteRefFile, File darkRefForWhite, boolean darkRefExtracted) {}

}
