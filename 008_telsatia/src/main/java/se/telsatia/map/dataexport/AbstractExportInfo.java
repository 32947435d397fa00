package se.telsatia.map.dataexport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;

/**
 * Base of the export formats: each format writes the table model to the chosen file in SaveNow.
 */
public abstract class AbstractExportInfo extends AbstractInfo {

	/**
	 * Lets the user choose file and format among the registered exports that fit the model, then
	 * writes it.
	 *
	 * @param model the data to export
	 * @param imageSave true for the data cube formats, false for the table formats
	 */
	public static void ExportDataNow(SimpleTableModel model, boolean imageSave) {
		// With no fitting format the dialog is never shown.
		ExportDataNow(model, imageSave, getExportInfos(model, imageSave));
	}

	/**
	 * Lets the user choose the file for the given format and writes the model to it.
	 */
	public static void ExportDataNow(SimpleTableModel model, boolean imageSave, AbstractExportInfo exportInfo) {
		List<AbstractExportInfo> infos = new ArrayList<AbstractExportInfo>();
		// The dialog then offers only this one format.
		infos.add(exportInfo);
		ExportDataNow(model, imageSave, infos);
	}

	/**
	 * Writes the model to the file without a dialog; the format is the given one, or else the first
	 * registered export whose extension matches.
	 *
	 * @return true when a format was found and the file was written
	 */
	public static boolean ExportDataNow(ProgressManager progress, File file, String extension, AbstractExportInfo exportInfo,
			SimpleTableModel model, boolean imageSave, Properties properties) {
		if (exportInfo == null) {
			// Here imageSave allows the data cube formats beside the table formats.
			List<AbstractExportInfo> infos = getExportInfos(model, false);
			if (imageSave) {
				infos.addAll(getExportInfos(model, true));
			}
			for (AbstractExportInfo info : infos) {
				if (jopensaveDialog.equalExtension(extension, info.getExt())) {
					exportInfo = info;
					break;
				}
			}
		}
		// No fitting format throws, so this method never returns false.
		if (exportInfo == null) {
			throw new RuntimeException("No export format for extension: " + extension);
		}
		// Fields are set on the registered instance, so each export overwrites those of the one
		// before.
		exportInfo.model = model;
		exportInfo.file = file;
		exportInfo.SaveNow(progress, properties);
		return true;
	}

	/**
	 * The registered exports that support the model; with imageSave only the data cube formats,
	 * otherwise only the table formats.
	 */
	private static List<AbstractExportInfo> getExportInfos(SimpleTableModel model, boolean imageSave) {
		List<AbstractExportInfo> infos = new ArrayList<AbstractExportInfo>();
		for (AbstractInfo info : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.EXPORT_INFO.byteValue())) {
			if (info instanceof AbstractExportInfo) {
				AbstractExportInfo exportInfo = (AbstractExportInfo) info;
				// A format is offered only when its kind matches imageSave and it accepts the
				// model.
				if (exportInfo.isImageSave() == imageSave && exportInfo.supportTableModel(model)) {
					infos.add(exportInfo);
				}
			}
		}
		return infos;
	}

	private static void ExportDataNow(final SimpleTableModel model, boolean imageSave, final List<AbstractExportInfo> infos) {
		if (infos.isEmpty()) {
			return;
		}
		// Title and working directory are set before the formats are added.
		final jopensaveDialog dialog = new jopensaveDialog(imageSave ? "Save Data Cube" : "Save Data", IniManager.getMainFrame());
		File currentDir = IniManager.getWorkDir(IniManager.DATADIRECTORY);
		if (currentDir != null) {
			dialog.setCurrentDirectory(currentDir);
		}
		for (AbstractExportInfo info : infos) {
			dialog.addExtension(info.getExt(), info.getDescription());
		}
		final Properties properties = new Properties();
		final JPanel settingsPanel = new JPanel(new GridBagLayout());
		// The settings shown follow the chosen format.
		dialog.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, event -> {
			settingsPanel.removeAll();
			AbstractExportInfo info = getSelectedInfo(infos, dialog.getFileFilter(), null);
			if (info != null) {
				// The model is set first because the identifiers check box reads it.
				info.model = model;
				info.addExportSettings(settingsPanel, properties);
			}
			settingsPanel.revalidate();
			settingsPanel.repaint();
		});
		// With a filter of no listed format, as for all files, the first format's settings are
		// shown.
		AbstractExportInfo first = getSelectedInfo(infos, dialog.getFileFilter(), null);
		if (first == null) {
			first = infos.get(0);
		}
		first.model = model;
		first.addExportSettings(settingsPanel, properties);
		dialog.setAccessory(settingsPanel);

		if (dialog.saveshow()) {
			File selectedFile = dialog.getSelectedFile();
			// The format comes from the filter, else from the file's extension; with none, nothing
			// is written.
			final AbstractExportInfo info = getSelectedInfo(infos, dialog.getFileFilter(), selectedFile);
			if (info == null) {
				return;
			}
			// The format's extension is added when the name has none.
			if (jopensaveDialog.getFileExtension(selectedFile).length() == 0) {
				// Example: with extension csv the name report becomes report.csv, while report.csv
				// is kept as it is.
				selectedFile = new File(selectedFile.getAbsolutePath() + "." + info.getExt());
			}
			// The folder is remembered for the next save dialog.
			IniManager.setWorkDir(IniManager.DATADIRECTORY, selectedFile.getParentFile());
			info.model = model;
			info.file = selectedFile;
			new ProgressManagerImpl() {
				@Override
				public Object doWork() {
					try {
						// A failed export is logged and reported, not passed on to the caller.
						info.SaveNow(this, properties);
					} catch (Exception e) {
						ErrorHandler.logAndReportException(e);
					}
					return null;
				}
			}.invokeNow();
		}
	}

	/**
	 * The format whose description the chosen filter shows; else the one whose extension the file
	 * has.
	 */
	private static AbstractExportInfo getSelectedInfo(List<AbstractExportInfo> infos, FileFilter filter, File file) {
		if (filter != null) {
			for (AbstractExportInfo info : infos) {
				// Matched by description, so formats need distinct descriptions; the first match
				// wins.
				if (filter.getDescription().equals(info.getDescription())) {
					return info;
				}
			}
		}
		if (file != null) {
			String ext = jopensaveDialog.getFileExtension(file);
			for (AbstractExportInfo info : infos) {
				if (jopensaveDialog.equalExtension(ext, info.getExt())) {
					return info;
				}
			}
			// A single format is taken even when the extension does not match it.
			return infos.size() == 1 ? infos.get(0) : null;
		}
		return null;
	}

	/**
	 * Set before each SaveNow; the instances are shared, so these hold the last export only.
	 */
	protected SimpleTableModel model;
	protected File file;
	protected Properties properties;

	public abstract String getDescription();

	public abstract String getExt();

	/**
	 * True for formats that write the data as a cube (image) rather than as a table.
	 */
	public boolean isImageSave() {
		return false;
	}

	public boolean supportTableModel(SimpleTableModel model) {
		return true;
	}

	@Override
	public String toString() {
		return getDescription();
	}

	/**
	 * Adds the settings of the format to the panel of the save dialog; the first row holds the
	 * choice to write the row and column identifiers.
	 */
	protected void addExportSettings(JPanel configPanel, Properties properties) {
		// The check box starts checked when there is no model.
		final JCheckBox identifiersCheckBox = new JCheckBox("Include identifiers", model == null || model.isIncludeIdentifiers());
		identifiersCheckBox.addActionListener(event -> {
			if (model != null) {
				model.setIncludeIdentifiers(identifiersCheckBox.isSelected());
			}
		});
		// Grid width 0 is GridBagConstraints.REMAINDER, so the check box spans the rest of the
		// row.
		configPanel.add(identifiersCheckBox, new GridBagConstraints(0, 0, 0, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
	}

	@Override
	protected void cleanUpChild() {
		// Drops the model, file and settings of the last export.
		model = null;
		file = null;
		properties = null;
	}

	protected abstract void SaveNow(ProgressManager progress);

	protected void SaveNow(ProgressManager progress, Properties properties) {
		// Stored first so SaveNow of the format can read the settings.
		this.properties = properties;
		SaveNow(progress);
	}
}
