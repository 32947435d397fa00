/*
 * Describes one import source, a file or folder plus its kind, and works out from that pair where
 * its raw data, preview image and source folder are. load fills a crop panel with a preview image.
 * It reads a ready image file if one exists, otherwise the raw file itself when that is an image,
 * and otherwise a thumbnail that TcpManager builds from the raw data. A failure is kept as a
 * message instead of being thrown. The settings panel is created on first request, and the
 * measurement is attached later by whoever runs the import.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.datasource.image.BreezeImportInfo;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.preview.CropImagePanel;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class ImportFile {
	public File fileOrFolder;
	public ImportType type;
	private CollapsePanel panel;
	private CropImagePanel cropImagePanel;
	private Measurement measurement;
	private String lastErrorMessage;

	public enum ImportType {
		BreezeFolder, SpecimFolder, RawFile, EvinceImport
	}

	public ImportFile(File fileOrFolder, ImportType type) {
		this.fileOrFolder = fileOrFolder;
		this.type = type;
	}

	public String getGroupName() {
		return switch (type) {
			case BreezeFolder, SpecimFolder -> getName();
			case RawFile, EvinceImport -> FileHelper.getFileName(fileOrFolder);
		};
	}

	public File getFromFolder() {
		return switch (type) {
			case BreezeFolder -> fileOrFolder;
			// Specim data sits in a "capture" subfolder of the chosen folder.
			case SpecimFolder -> new File(fileOrFolder, "capture");
			case RawFile, EvinceImport -> fileOrFolder.getParentFile();
		};
	}

	public File getRawFile() {
		return switch (type) {
			case BreezeFolder -> {
				// Breeze folders prefer the fixed name "measurement.raw". Without it, the folder
				// name is used instead, so a folder "run1" yields "run1/run1.raw".
				File file = new File(getFromFolder(), "measurement.raw");
				if (file.exists())
					yield file;
				yield new File(getFromFolder(), getName() + ".raw");
			}
			case SpecimFolder -> new File(getFromFolder(), getName() + ".raw");
			case RawFile, EvinceImport -> fileOrFolder;
			default -> null;
		};
	}

	public File getImageFile() {
		return switch (type) {
			case BreezeFolder -> BreezeImportInfo.getImageFile(getFromFolder());
			// Unlike its raw file, the Specim preview image sits in the chosen folder itself, not
			// in "capture".
			case SpecimFolder -> new File(fileOrFolder, fileOrFolder.getName() + ".png");
			case RawFile -> BreezeImportInfo.getImageFile(getRawFile());
			// EvinceImport has no separate image file, so getImage goes straight on to the raw
			// file.
			default -> null;
		};
	}

	public String getName() {
		return fileOrFolder.getName();
	}

	public CollapsePanel getSettingsPanel() {
		return panel == null ? (panel = new CollapsePanel(getName())) : panel;
	}

	public CropImagePanel getCropImagePanel() {
		return cropImagePanel;
	}

	public boolean isLoaded() {
		// Only a successful load or setImage sets the panel, so a failed load never turns this
		// true.
		return cropImagePanel != null;
	}

	public void setImage(BufferedImage image) {
		// Each call builds a new panel, which drops any insets the previous one held.
		cropImagePanel = new CropImagePanel(image, 0, 0, 0, 0, InsetsPanel.InsetsType.Import);
	}

	public void load(BreezeProgressManager manager) {
		try {
			// Cleared first, so a successful retry no longer reports an earlier error.
			lastErrorMessage = null;
			setImage(getImage(manager));
		} catch (TcpManager.CommandErrorException e) {
			// Command errors from the thumbnail request carry their text in the server reply, not
			// in the exception message.
			lastErrorMessage = e.getReply().getMessage();
		} catch (Exception e) {
			lastErrorMessage = e.getMessage();
		}
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	private BufferedImage getImage(BreezeProgressManager manager) throws IOException {
		File imageFile = getImageFile();
		// Order of preference: a separate image file, then a raw file that is itself an image,
		// then a thumbnail generated from the raw data.
		if (imageFile != null && imageFile.exists()) {
			return ImageHelper.readSafely(imageFile, manager);
		}
		File rawFile = getRawFile();
		if (PPImportDataHelper.isImageFile(rawFile)) {
			return ImageHelper.readSafely(rawFile, manager);
		}
		return TcpManager.getInstance().generateThumbnailFromRaw(manager, null, rawFile);
	}

	public void setMeasurement(Measurement measurement) {
		this.measurement = measurement;
	}

	public Measurement getMeasurement() {
		return measurement;
	}

	/**
	 * The copy gets the same image and crop insets but no measurement, settings panel or error
	 * message.
	 */
	public ImportFile duplicate() {
		ImportFile importFile = new ImportFile(fileOrFolder, type);
		if (cropImagePanel != null) {
			importFile.setImage(cropImagePanel.getImage());
			// Insets can be copied only after setImage, because setImage creates the target panel.
			cropImagePanel.getInsetsPanel().copyInsets(importFile.cropImagePanel.getInsetsPanel());
		}
		return importFile;
	}
}
