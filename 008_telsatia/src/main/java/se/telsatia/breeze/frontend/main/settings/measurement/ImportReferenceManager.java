/*
 * Imports dark, dark-after and white spectral references, from user-chosen files or from a
 * measurement's own HySpex raw data, and either stores them with measurements or sets them on a
 * live camera. Each public entry point supplies an ImportRefenceActions callback set and calls
 * doImport. doImport handles dark before, then dark after, then white. For each one it copies or
 * extracts the data into a temporary file, calls the matching prepare hook, and runs a
 * quality-check dialog whose complete step calls the matching complete hook. The constructor's
 * immutable settings steer every step, and an AuditTrail collects messages that end up as a
 * measurement comment or a log line.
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
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.entry.comment.Comment;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.evince.data.PixelDataHelper;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportData;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportDataHelper;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportHelper;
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

	/**
	 * Stores the import settings without checking them. A non-null referenceInMeasurement holds
	 * crop positions for cutting the white reference out of image data.
	 * uniformReflectanceTargetValue is used only when no calibrated target file exists.
	 */
	public ImportReferenceManager(BreezeMainPanel mainPanel, File customDarkReferenceFile, File customDarkReferenceAfterFile,
								  boolean extractDarkReference, File customWhiteReferenceFile,
								  boolean extractDarkReferenceWr,
								  int[] referenceInMeasurement, File calibratedReflectanceTargetFile,
								  Float uniformReflectanceTargetValue,
								  boolean correctBadPixels, IntegrationTime integrationTime,
								  ReferenceStatusCustomPanel.ReferenceStatusDialogType type) {
		this.mainPanel = mainPanel;
		this.customDarkReferenceFile = customDarkReferenceFile;
		this.customDarkReferenceAfterFile = customDarkReferenceAfterFile;
		this.extractDarkReference = extractDarkReference;
		this.customWhiteReferenceFile = customWhiteReferenceFile;
		this.extractDarkReferenceWr = extractDarkReferenceWr;
		this.referenceInMeasurement = referenceInMeasurement;
		this.calibratedReflectanceTargetFile = calibratedReflectanceTargetFile;
		this.uniformReflectanceTargetValue = uniformReflectanceTargetValue;
		this.correctBadPixels = correctBadPixels;
		this.integrationTime = integrationTime;
		this.type = type;
	}

	/**
	 * Collects human-readable messages in the order they are audited, so one import run can be
	 * recorded as a single comment.
	 */
	public static class AuditTrail {
		public void audit(String message) {
			audits.add(message);
		}

		public Boolean isEmpty() {
			return audits.isEmpty();
		}

		@Override
		public String toString() {
			// An empty trail renders as an empty string rather than an empty join.
			if (isEmpty()) {
				return "";
			}
			return String.join("\n", audits);
		}

		/**
		 * Adds nothing when no message was audited, so a run that changed nothing leaves no empty
		 * comment on the measurement.
		 */
		public void addToMeasurementComments(Measurement measurement) {
			if (! isEmpty()) {
				measurement.getComments().add(new Comment(this));
			}
		}

		private final List<String> audits = new ArrayList<>();
	}

	/**
	 * Hooks that doImport calls around each quality dialog. A prepare hook runs before the check,
	 * and a complete hook runs from the dialog's complete step. Only completeDark and
	 * completeWhite must be implemented; the rest default to doing nothing.
	 */
	private interface ImportRefenceActions {
		default void prepareDark(File tmpRef) {}
		void completeDark(File tmpRef);
		default void prepareDarkAfter(File tmpRef) {}
		default void completeDarkAfter(File tmpRef) {}

		default void completeDarkWr(File tmpRef) {}
		default void prepareWhite(WhiteImportResult whiteImportResult) {}
		void completeWhite(WhiteImportResult whiteImportResult);
	}

	/**
	 * The progress maximum is the measurement count, and doImportIntoMeasurement advances it by
	 * one step for each measurement.
	 */
	public void doImportIntoMeasurements(BreezeProgressManager p, List<Measurement> measurements) {
		p.setInfoText("Importing references");
		p.setMaximumAndReset(measurements.size());
		for (Measurement measurement: measurements) {
			// A fresh trail for each measurement. The opening message means every measurement gets
			// an import comment, even if every dialog is cancelled.
			final AuditTrail audits = new AuditTrail();
			audits.audit("Updated references for integration time " + integrationTime);
			doImportIntoMeasurement(p, measurement, audits);
			audits.addToMeasurementComments(measurement);
			measurement.save();
		}
		// Changes are applied once for the whole list, after every measurement has been saved.
		PixelDataHelper.clearSpectralMatrixCache();
		ApplyChanges.applyChangesFull(p, measurements);
	}

	public void doImportIntoMeasurement(BreezeProgressManager p, Measurement measurement, AuditTrail audits) {
		// A measurement without data gives a null file, which turns off every extraction from raw
		// data in doImport.
		final File file = measurement.hasData() ? measurement.rawFile().file() : null;
		final File darkRefFile = new MeasurementFileLocation.DarkRef().file(measurement);
		final File darkRefAfterFile = new MeasurementFileLocation.DarkRefAfter().file(measurement);
		final File darkRefWrFile = new MeasurementFileLocation.DarkRefWr().file(measurement);
		final File whiteRefFile = new MeasurementFileLocation.WhiteRef().file(measurement);
		final FakeCamera.FakeCameraFromMeasurement camera = new FakeCamera.FakeCameraFromMeasurement(measurement);

		// Seeds the camera with the measurement's stored dark reference. The white step asks the
		// camera for its dark reference file, so it has one even when no new dark is imported.
		if (FileHelper.exists(darkRefFile)) {
			camera.setDarkReference(new SpectralReference.DarkReference(darkRefFile));
		}

		doImport(p, camera, file, audits, new ImportRefenceActions() {
			@Override
			public void prepareDark(File tmpDarkRefFile) {
				// The temporary dark replaces the camera's dark before its quality check, so later
				// steps see the new dark.
				camera.setDarkReference(new SpectralReference.DarkReference(tmpDarkRefFile));
			}

			@Override
			public void completeDark(File tmpDarkRefFile) {
				// Only on completion is the temporary file moved over the measurement's dark
				// reference location.
				FileHelper.moveReference(tmpDarkRefFile, darkRefFile);
			}

			@Override
			public void prepareDarkAfter(File tmpDarkRefFile) {
				// No need to do anything
			}

			@Override
			public void completeDarkAfter(File tmpDarkRefAfterFile) {
				FileHelper.moveReference(tmpDarkRefAfterFile, darkRefAfterFile);
			}

			@Override
			public void completeDarkWr(File tmpRef) {
				FileHelper.moveReference(tmpRef, darkRefWrFile);
			}

			@Override
			public void prepareWhite(WhiteImportResult whiteImportResult) {
				// Both white and the dark used for it are put on the camera before the white
				// quality check.
				camera.setWhiteReference(new SpectralReference.WhiteReference(whiteImportResult.tmpWhiteRefFile));
				camera.setDarkReference(new SpectralReference.DarkReference(whiteImportResult.darkRefForWhite));
			}

			@Override
			public void completeWhite(WhiteImportResult whiteImportResult) {
				// When white was extracted from the measurement, the moved file is the one written
				// next to the raw file rather than a workspace temp file.
				FileHelper.moveReference(whiteImportResult.tmpWhiteRefFile, whiteRefFile);
			}
		});

		// Caches are cleared after the files move, so later reads load the new references.
		measurement.clearCache();
		PixelDataHelper.clearSpectralMatrixCache();
		p.incStep();
	}

	/**
	 * Passes a null raw file, so only custom reference files can be imported here, and completed
	 * references go straight onto the camera for the configured integration time.
	 */
	public void doImportIntoRuntime(BreezeProgress p, Camera camera) {
		p.setInfoText("Importing references");
		final AuditTrail audits = new AuditTrail();
		audits.audit("Imported references to camera " + camera + ", for integration time " + integrationTime);

		doImport(p, camera, null, audits, new ImportRefenceActions() {
			@Override
			public void completeDark(File tmpDarkRefFile) {
				ReferenceHelper.setDarkReference(camera, tmpDarkRefFile, SpectralReference.ReferenceType.Dark, integrationTime);
			}

			@Override
			public void completeWhite(WhiteImportResult whiteImportResult) {
				ReferenceHelper.setWhiteReference(camera, whiteImportResult.tmpWhiteRefFile, integrationTime);
				// A white intensity reference is built only when the property is enabled and a
				// dark reference for white exists on disk. It is derived from the dark and white
				// frames, written as a temp raw with the camera's band names, given the
				// reflectance target and set on the camera.
				if (BreezeProperties.getInstance().useWhiteIntensity()) {
					if (whiteImportResult.darkRefForWhite != null && whiteImportResult.darkRefForWhite.exists()) {
						audits.audit("Generating Runtime white reference from intensity and dark reference");
						final List<short[]> whiteIntensity = WhiteIntensityHelper.createWhiteIntensity(whiteImportResult.darkRefForWhite, whiteImportResult.tmpWhiteRefFile);
						final File tmpWhiteIntensityFile = FileHelper.createTempFileInWorkspace("raw");
						final File tmpWhiteIntensityHeader = RawFileWriter.writeFramesAndHeader(
								tmpWhiteIntensityFile.getParentFile(), FileHelper.getFileName(tmpWhiteIntensityFile), whiteIntensity, camera.getBandNames(), null, null);

						applyReflectanceTarget(tmpWhiteIntensityHeader, audits);
						ReferenceHelper.setWhiteIntensityReference(camera, tmpWhiteIntensityHeader, integrationTime);
					}
				}
			}
		});

		// The runtime import has no measurement to comment on, so the trail is only logged.
		Logg.info(audits.toString());
	}

	/**
	 * Rewrites only the reflectance target in each measurement's white reference header, and
	 * leaves the reference data unchanged. Precedence runs calibrated file first, then uniform
	 * value, then removal of any target.
	 */
	public void applyReflectanceTargetOnly(BreezeProgressManager p, List<Measurement> measurements) {
		final int gr = p.setGroupMaximumAndReset(measurements.size());

		for (Measurement measurement : measurements) {
			// Skipped measurements still advance the group so its total reaches
			// measurements.size().
			if (! measurement.hasData()) {
				p.incStepGroup(gr);
				continue;
			}

			p.setInfoText("Measurement: " + measurement.getName());

			final SpectralReference.WhiteReference whiteReference = measurement.whiteReference();
			if (! FileHelper.exists(whiteReference.file())) {
				p.incStepGroup(gr);
				continue;
			}

			final AuditTrail audits = new AuditTrail();
			final RawHeader header = whiteReference.header();
			// The header must be loaded before it is changed and saved, or saving could overwrite
			// fields it has not yet read.
			header.readIfNeeded();

			if (calibratedReflectanceTargetFile != null && calibratedReflectanceTargetFile.exists()) {
				audits.audit("Applied reflectance target file: " + calibratedReflectanceTargetFile.getAbsolutePath());
				measurement.getMetaProperties().addProperty("ReflectanceTarget", calibratedReflectanceTargetFile.getAbsolutePath());
				addReflectanceTarget(header, calibratedReflectanceTargetFile);
			} else if (uniformReflectanceTargetValue != null) {
				audits.audit("Applied calibrated reflectance target of uniform value " + uniformReflectanceTargetValue);
				measurement.getMetaProperties().removeProperty("ReflectanceTarget");
				addUniformReflectanceTarget(header, uniformReflectanceTargetValue);
			} else {
				// Removal is audited only when a target was actually set. Otherwise the trail
				// stays empty and no comment is added.
				if (whiteReference.getReferenceTarget() != null) {
					audits.audit("Removed usage of calibrated reflectance target");
				}
				measurement.getMetaProperties().removeProperty("ReflectanceTarget");
				header.setReferenceTarget(null);
				header.save();
			}

			audits.addToMeasurementComments(measurement);
			measurement.save();
			// The thumbnail and cached data depend on the white reference, so they are dropped to
			// be rebuilt.
			ThumbnailManager.deleteAndRemoveMeasurementImageFromCache(measurement);
			PixelDataHelper.clearSpectralMatrixCache();
			DataSetCache.clearParents(measurement);

			p.incStepGroup(gr);
		}

		ApplyChanges.applyChangesFull(p, measurements);

		// mainPanel may be null when this runs without the main window, and the repaint is then
		// skipped.
		if (mainPanel != null) {
			mainPanel.repaintEntryList();
			mainPanel.setDirty(true);
		}
	}

	/**
	 * tmpWhiteRefFile is the finished white output. darkRefForWhite is the dark used when cropping
	 * white. darkRefExtracted is true when a new temp dark was produced for white, either
	 * extracted from a header or copied, and doImport then stores it as the dark WR.
	 */
	public record WhiteImportResult(File tmpWhiteRefFile, File darkRefForWhite, boolean darkRefExtracted) {}

	/**
	 * The three blocks run independently and in a fixed order. Dark before comes first so that
	 * prepareDark can replace the camera's dark before the white step reads it.
	 */
	private void doImport(BreezeProgress p, Camera camera, File file, AuditTrail audits, ImportRefenceActions onDone) {
		if ((customDarkReferenceFile != null && customDarkReferenceFile.exists()) || (extractDarkReference && file != null)) {
			final File tmpDarkRefFile = importDarkToTmp(p, customDarkReferenceFile, file, true, audits);
			// Null means neither a custom file nor header extraction yielded a dark, and the block
			// is skipped silently.
			if (tmpDarkRefFile != null) {
				onDone.prepareDark(tmpDarkRefFile);
				// take runs the quality check and records any error, complete commits through the
				// hook, and clear records a cancellation.
				ReferenceHelper.takeReferenceWithQualityDialog(mainPanel, camera, new ReferenceHelper.TakeReferenceAction() {
					@Override
					public ReferenceStatus take() {
						final ReferenceStatus status = ReferenceHelper.qualityCheckDarkReference(p, tmpDarkRefFile, integrationTime,
								camera.getMaxSignal(), SpectralReference.ReferenceType.Dark);
						if (status.hasError()) {
							audits.audit("Quality check: " + status.getErrorMessage());
						}
						return status;
					}

					@Override
					public void complete() {
						onDone.completeDark(tmpDarkRefFile);
					}

					@Override
					public void clear() {
						audits.audit("Import cancelled by user action.");
					}
				}, type);
			}
		}

		// Also runs when only a before-dark file is given. For example, with a custom dark before
		// and no dark after, that same file is imported a second time as the after reference, with
		// refBefore set to false.
		if ((customDarkReferenceAfterFile != null && customDarkReferenceAfterFile.exists())
				|| (customDarkReferenceFile != null && customDarkReferenceFile.exists()) || (extractDarkReference && file != null)) {
			final File tmpDarkRefAfterFile =
					importDarkToTmp(p, (customDarkReferenceAfterFile != null && customDarkReferenceAfterFile.exists()) ? customDarkReferenceAfterFile : customDarkReferenceFile, file, false, audits);
			if (tmpDarkRefAfterFile != null) {
				onDone.prepareDarkAfter(tmpDarkRefAfterFile);
				ReferenceHelper.takeReferenceWithQualityDialog(mainPanel, camera, new ReferenceHelper.TakeReferenceAction() {
					@Override
					public ReferenceStatus take() {
						final ReferenceStatus status = ReferenceHelper.qualityCheckDarkReference(p, tmpDarkRefAfterFile, integrationTime,
								camera.getMaxSignal(), SpectralReference.ReferenceType.DarkAfter);
						if (status.hasError()) {
							audits.audit("Quality check: " + status.getErrorMessage());
						}
						return status;
					}

					@Override
					public void complete() {
						onDone.completeDarkAfter(tmpDarkRefAfterFile);
					}

					@Override
					public void clear() {
						audits.audit("Import cancelled by user action.");
					}
				}, type);
			}
		}

		if ((customWhiteReferenceFile != null && customWhiteReferenceFile.exists()) || (referenceInMeasurement != null && file != null)) {
			// The dark currently on the camera is passed in as the fallback dark for white.
			final WhiteImportResult importWhiteResult = importWhiteToTmp(p, file, ReferenceHelper.getDarkReferenceFile(camera), audits);
			onDone.prepareWhite(importWhiteResult);

			ReferenceHelper.takeReferenceWithQualityDialog(mainPanel, camera, new ReferenceHelper.TakeReferenceAction() {
				@Override
				public ReferenceStatus take() {
					final ReferenceStatus status = ReferenceHelper.qualityCheckWhiteReference(p, importWhiteResult.tmpWhiteRefFile,
							integrationTime, camera.getMaxSignal());
					if (status.hasError()) {
						audits.audit("Quality check: " + status.getErrorMessage());
					}
					return status;
				}

				@Override
				public void complete() {
					onDone.completeWhite(importWhiteResult);
				}

				@Override
				public void clear() {
					audits.audit("Import cancelled by user action.");
				}
			}, type);

			// Stored as dark WR only when the white step produced a new dark file.
			if (importWhiteResult.darkRefExtracted && importWhiteResult.darkRefForWhite != null) {
				onDone.completeDarkWr(importWhiteResult.darkRefForWhite);
			}
		}
	}

	/**
	 * refBefore chooses which background set is taken from a HySpex header. A custom file is tried
	 * first, as header extraction and then as a plain copy. A HySpex raw file comes second. Null
	 * is returned when neither applies.
	 */
	private File importDarkToTmp(BreezeProgress p, File darkFile, File rawFile, Boolean refBefore, AuditTrail audits) {
		if (darkFile != null && darkFile.exists()) {
			if (extractDarkReference && HySpexHelper.isHySpexFile(darkFile)) {
				final HySpexHeader hySpexHeader = new HySpexHeader(darkFile);
				final BadPixels badPixels = hySpexHeader.getBadPixels();
				final File tmpDarkRefFile = extractDark(p, hySpexHeader, RawHeader.findByRaw(darkFile), badPixels, refBefore, audits);
				// When the header holds no backgrounds, the code falls through and imports the
				// file itself as the dark.
				if (tmpDarkRefFile != null)
					return tmpDarkRefFile;
			}

			// The label reads (before) or (after), and is empty if refBefore is null.
			audits.audit("Imported dark reference " + (refBefore != null ? refBefore ? "(before)" : "(after)" : "") + ": " + darkFile);
			final File tmpDarkRefFile = importReferenceToTmpFile(p, darkFile, audits);

			if (HySpexHelper.isHySpexFile(tmpDarkRefFile)) {
				final HySpexHeader hySpexHeader = new HySpexHeader(tmpDarkRefFile);
				// nobp is the header's bad pixel count. Correction runs only when there are some
				// and it is enabled.
				if (correctBadPixels && hySpexHeader.nobp > 0) {
					audits.audit("Corrected dark reference for " + hySpexHeader.nobp + " bad pixels");
					final BadPixels badPixels = hySpexHeader.getBadPixels();
					badPixels.applyOnFile(p, tmpDarkRefFile);
				}
			}
			return tmpDarkRefFile;
		} else if (rawFile != null && extractDarkReference && HySpexHelper.isHySpexFile(rawFile)) {
			final HySpexHeader hySpexHeader = new HySpexHeader(rawFile);
			final BadPixels badPixels = hySpexHeader.getBadPixels();
			return extractDark(p, hySpexHeader, RawHeader.findByRaw(rawFile), badPixels, refBefore, audits);
		}

		return null;
	}

	/**
	 * Picks the white source as either the imported custom file or the measurement raw. It may
	 * derive a dark for white, optionally fixes bad pixels and crops, and then applies the
	 * reflectance target to the output header.
	 */
	private WhiteImportResult importWhiteToTmp(BreezeProgress p, File rawFile, File darkReferenceFile, AuditTrail audits) {
		File whiteRefFile = null;
		File whiteRefOut = null;
		File darkRefForWhite = darkReferenceFile;
		boolean darkRefExtracted = false;

		boolean withWhiteReference = customWhiteReferenceFile != null && customWhiteReferenceFile.exists();

		if (withWhiteReference) {
			audits.audit("Imported white reference: " + customWhiteReferenceFile);
			whiteRefFile = importReferenceToTmpFile(p, customWhiteReferenceFile, audits);
			whiteRefOut = whiteRefFile;
		} else {
			audits.audit("Extracting white reference from raw: " + rawFile);
			whiteRefFile = rawFile;
			// When white is extracted from the measurement, the output goes next to the raw file
			// instead of a temp file. whiteRefFile is the measurement raw itself, so bad pixel
			// correction below works on a temp copy of that raw.
			whiteRefOut = new File(rawFile.getParent(), "whiteref_measurement.raw");
		}

		if (HySpexHelper.isHySpexFile(whiteRefFile)) {
			final HySpexHeader hySpexHeader = new HySpexHeader(whiteRefFile);
			final BadPixels badPixels = hySpexHeader.getBadPixels();

			// With a custom white file, only extractDarkReferenceWr allows dark extraction. When
			// white comes from the measurement, either flag allows it.
			if ((withWhiteReference ? extractDarkReferenceWr : (extractDarkReference || extractDarkReferenceWr))) {
				final RawHeader header = RawHeader.findByRaw(whiteRefFile);
				final File tmpDarkRefFile = extractDark(p, hySpexHeader, header, badPixels, true, audits);
				if (tmpDarkRefFile != null) {
					darkRefForWhite = tmpDarkRefFile;
					darkRefExtracted = true;
				}
			}

			if (correctBadPixels && hySpexHeader.nobp > 0) {
				audits.audit("Corrected white reference for " + hySpexHeader.nobp + " bad pixels");
				if (! withWhiteReference) {
					whiteRefFile = importReferenceToTmpFile(p, whiteRefFile, audits);
				}
				badPixels.applyOnFile(p, whiteRefFile);
			}
		}

		// Without an extracted dark, the existing dark is copied to a temp file so it can be
		// stored as dark WR. If the copy fails, only an error is logged and darkRefForWhite stays
		// the original file.
		if (! darkRefExtracted && darkReferenceFile != null && FileHelper.exists(darkReferenceFile)) {
			try {
				final File tmpExistingDarkRef = FileHelper.createTempFileInWorkspace("raw");
				importReference(p, darkReferenceFile, tmpExistingDarkRef, audits);
				darkRefForWhite = tmpExistingDarkRef;
				darkRefExtracted = true;
				audits.audit("Saved existing dark reference as dark reference WR");
			} catch (IOException e) {
				Logg.error("Failed to copy existing dark reference for WR", e);
			}
		}

		if (referenceInMeasurement != null) {
			audits.audit("Extracted cropped white reference from image at positions: " + Arrays.toString(referenceInMeasurement));
			// Crops white from the given positions using darkRefForWhite as the dark.
			RawHelper.extractWhite(whiteRefFile, whiteRefOut, new SpectralReference.DarkReference(darkRefForWhite), referenceInMeasurement);
		}

		// Works on the header next to whiteRefOut, and is skipped there when that header does not
		// exist.
		applyReflectanceTarget(whiteRefOut, audits);

		return new WhiteImportResult(whiteRefOut, darkRefForWhite, darkRefExtracted);
	}

	/**
	 * Returns null when the HySpex header has no background rows for the requested side. Otherwise
	 * it writes them as an ENVI raw in the workspace, using band names and a description from the
	 * data file's raw header.
	 */
	private File extractDark(BreezeProgress p, HySpexHeader hySpexHeaderForData, RawHeader targetHeaderRefOnly, BadPixels badPixels, Boolean refBefore, AuditTrail audits) {
		final double[][] dark = hySpexHeaderForData.getBackgrounds(refBefore);
		if (dark != null && dark.length > 0) {
			audits.audit("Extracted dark reference (" + (refBefore != null ? refBefore ? "before" : "after" : "default") + ") from the HySpex binary header");
			final File tmpDarkRefFile = FileHelper.createTempFileInWorkspace("raw");
			hySpexHeaderForData.saveInEnvi(p, tmpDarkRefFile, dark, targetHeaderRefOnly.bandNames(), targetHeaderRefOnly.getDescription());

			if (correctBadPixels) {
				BadPixels.applyOnHySpexFile(p, badPixels, audits, tmpDarkRefFile, hySpexHeaderForData);
			}
			return tmpDarkRefFile;
		}
		return null;
	}

	private void applyReflectanceTarget(File tmpImportWhiteRef, AuditTrail audits) {
		final RawHeader tmpHeader = RawHeader.findByRaw(tmpImportWhiteRef);
		// Without a readable header there is nothing to attach the target to.
		if (tmpHeader == null || ! FileHelper.exists(tmpHeader.file())) return;

		// Unlike applyReflectanceTargetOnly, an existing target is left alone when neither option
		// is set.
		if (calibratedReflectanceTargetFile != null && FileHelper.exists(calibratedReflectanceTargetFile)) {
			audits.audit("Reflectance target applied: " + calibratedReflectanceTargetFile);
			addReflectanceTarget(tmpHeader, calibratedReflectanceTargetFile);
		} else if (uniformReflectanceTargetValue != null) {
			audits.audit("Applied calibrated reflectance target of uniform value " + uniformReflectanceTargetValue);
			addUniformReflectanceTarget(tmpHeader, uniformReflectanceTargetValue);
		}
	}

	/**
	 * Builds a target list with a single point at 0 carrying the value, resolves it against the
	 * header's band names, and saves it into the header.
	 */
	private void addUniformReflectanceTarget(RawHeader header, float uniformReflectanceTargetValue) {
		final CalibratedReflectanceTargetList list = new CalibratedReflectanceTargetList();
		list.add(0, uniformReflectanceTargetValue);
		header.setReferenceTarget(list.getReferenceTarget(header.bandNames()));
		header.save();
	}

	private static File importReferenceToTmpFile(BreezeProgress p, File refFile, AuditTrail audits) {
		try {
			// The temp file name starts with the source file's name, so imported copies stay
			// identifiable in the workspace.
			final File tmpFile = FileHelper.createTempFileInWorkspace(FileHelper.getFileName(refFile) + "_", "raw");
			importReference(p, refFile, tmpFile, audits);
			// Records the source file in the temp header's import metadata.
			PPImportHelper.addOrigFile(refFile, RawHeader.findHeaderFileByRaw(tmpFile));
			return tmpFile;
		} catch (IOException e) {
			// IOException is rethrown unchecked, so a failed copy aborts the whole import rather
			// than returning null.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Raw sources are copied together with their header and converted in place when the converter
	 * asks for it. Any other format goes through the Evince importer.
	 */
	public static void importReference(BreezeProgress p, File source, File tmpFile, AuditTrail audits) throws IOException {
		if (PPImportDataHelper.isRawFile(source)) {
			FileHelper.copyFileIfNotSame(source, tmpFile);
			FileHelper.copyFileIfNotSame(RawHeader.findHeaderFileByRaw(source), RawHeader.getHeaderFileByRaw(tmpFile));
			final RawHeader tmpHeader = RawHeader.findByRaw(tmpFile);

			if (RawFileConverter.shouldConvert(tmpHeader, PPImportData.DataIgnoreAction.Replace)) {
				RawFileConverter.convert(p, tmpFile, tmpHeader, false, audits);
			}
		} else {
			if (p instanceof BreezeProgressManager) {
				EvinceHelper.importUsingEvince((BreezeProgressManager) p, source, tmpFile);
			} else {
				// The Evince importer needs a progress manager, so an empty one stands in when a
				// plain progress is given.
				EvinceHelper.importUsingEvince(BreezeProgressManager.createEmpty(), source, tmpFile);
			}
		}
	}

	/**
	 * Replaces any existing target with one loaded from the calibrated target file, resolved
	 * against the header's bands.
	 */
	private void addReflectanceTarget(RawHeader header, File targetFile) {
		header.setReferenceTarget(CalibratedReflectanceTargetList.fromTargetFile(targetFile).getReferenceTarget(header.bandNames()));
		header.save();
	}

	/**
	 * All settings are final and set once in the constructor, so every import run by this instance
	 * uses the same options.
	 */
	private final BreezeMainPanel mainPanel;
	private final File customDarkReferenceFile, customDarkReferenceAfterFile;
	private final boolean extractDarkReference;
	private final File customWhiteReferenceFile;
	private final boolean extractDarkReferenceWr;
	private final int[] referenceInMeasurement;
	private final File calibratedReflectanceTargetFile;
	private final Float uniformReflectanceTargetValue;
	private final boolean correctBadPixels;
	private final IntegrationTime integrationTime;
	private final ReferenceStatusCustomPanel.ReferenceStatusDialogType type;
}
