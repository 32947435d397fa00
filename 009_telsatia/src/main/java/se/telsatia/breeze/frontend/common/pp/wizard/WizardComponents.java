/*
 * Builds the Swing widgets for export wizard pages so that their choices carry over from one
 * export to the next. Checkboxes and text fields read a stored export option from BreezeProperties
 * when they are built, keyed by the component name. They write it back only when store() is
 * called. The combo box field instead hands its selection to SelectionMemory, using its parent and
 * name as the identity. The checkboxes for opening results in an external viewer disable
 * themselves when that viewer cannot be found at construction time.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.awt.Dimension;
import java.io.File;

import se.telsatia.breeze.common.util.raw.QgisLauncher;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.SelectionMemory;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

public class WizardComponents {

	public static class ExportInputField<T> extends BreezeComboBoxInputField<T> {

		public ExportInputField(String labeText) {
			super(labeText, "", BreezeInputFieldHelper.Format.OneRow);
			setLabelWidth(120);
			setUnitLabelWidth(100);
			// The lowercased label becomes the component name, and that name is the key passed to
			// SelectionMemory. Two labels that differ only in case therefore share one key.
			setName(labeText.toLowerCase());
		}

		public void selectAndRemember(T selected) {
			// Passes the parent container and name as the identity, so calling this before the
			// field is added to a container gives SelectionMemory a different parent than later
			// calls.
			SelectionMemory.applyComboBoxIdentity(getParent(), getComboBox(), getName(), selected);
		}

		public void remember() {
			// Stores the current combo box selection under the same parent and name identity that
			// selectAndRemember uses.
			SelectionMemory.rememberIdentity(getParent(), getName(), getSelectedItem());
		}
	}

	public static class ExportOptionCheckBox extends BreezeCheckBox.BreezeCheckBoxWithUsage {

		public ExportOptionCheckBox(String name, String description, boolean defaultValue, BreezeCheckBox.CheckBoxCallback callback) {
			super(name, description, defaultValue, "", callback);
			// The stored option wins, and the constructor's defaultValue, already applied by
			// super, is only the fallback. For example, a stored false turns off a box whose
			// default is true.
			setSelected(BreezeProperties.getInstance().isExportOption(getName(), isSelected()));
		}

		public void store() {
			// Persists the current state under getName(); without this call a change the user
			// makes is lost when the wizard closes.
			BreezeProperties.getInstance().setExportOption(getName(), isSelected());
		}
	}

	public static class ExportTextField extends BreezeInputField {

		public ExportTextField(String name, String labelText, String initialValue) {
			super(labelText, initialValue, "");
			setName(name);
			setLabelWidth(120);
			setUnitLabelWidth(100);
			// Gives the text box a fixed preferred size of 200 by 30 pixels, next to the 120 and
			// 100 pixel label widths.
			getTextField().setPreferredSize(new Dimension(200, 30));
			// Overwrites initialValue with any stored option, so initialValue only shows when
			// nothing was saved under this name.
			setValue(BreezeProperties.getInstance().getExportOption(name, initialValue));
		}

		public void store() {
			BreezeProperties.getInstance().setExportOption(getName(), getValue());
		}
	}

	public static class OpenInExplorerCheckBox extends ExportOptionCheckBox {

		public OpenInExplorerCheckBox() {
			super("openExplorer", "Open file location after export", true, null);
		}

		public void setFolder(File folder) {
			// A null folder is shown as "N/A" rather than causing an exception.
			String folderText = folder != null ? folder.getAbsolutePath() : "N/A";
			setUsage("Folder: " + folderText);
		}
	}

	public static class OpenInQgisCheckBox extends ExportOptionCheckBox {

		public OpenInQgisCheckBox() {
			super("openQgis", "Open files in QGIS after export", false, null);
			// Availability is checked once, in the constructor, so installing QGIS later has no
			// effect on a box that already exists.
			boolean enabled = QgisLauncher.isQgisInstalled();
			setEnabled(enabled);
			if (!enabled) {
				// The hint is appended to the existing label text, so the description stays
				// visible.
				setText(getText() + " (Install QGIS to enable this option)");
			}
		}
	}

	public static class OpenInEvinceCheckBox extends ExportOptionCheckBox {

		public OpenInEvinceCheckBox() {
			super("openEvince", "Open files in Evince after export", false, null);
			// As with QGIS, Evince availability is checked only when the box is created.
			boolean enabled = EvinceHelper.isEvinceAvailable();
			setEnabled(enabled);
			if (!enabled) {
				setText(getText() + " (Install Evince to enable this option)");
			}
		}
	}

	public static class CreateFoldersCheckBox extends ExportOptionCheckBox {

		public CreateFoldersCheckBox() {
			super("newFolder", "Create sub folder for each exported file", true, null);
		}
	}

	public static class MergeSamplesCheckBox extends ExportOptionCheckBox {

		public MergeSamplesCheckBox() {
			super("mergeSamples", "Put all objects from a measurement in the same exported image", false, null);
		}
	}

	public static class KeepOriginalSizeCheckBox extends ExportOptionCheckBox {

		public KeepOriginalSizeCheckBox() {
			super("keepOriginalSize", "Keep original measurement resolution (pixels outside objects are set to zero)", false, null);
		}
	}

}
