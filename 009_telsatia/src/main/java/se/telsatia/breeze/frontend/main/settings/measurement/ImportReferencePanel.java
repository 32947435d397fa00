/*
 * Collects dark and white reference files, an optional calibrated reflectance target, reference
 * positions within a measurement and an integration time, then hands them to an
 * ImportReferenceManager. That manager imports either into a list of measurements or into the
 * runtime of a camera. Change listeners on the two file fields switch dependent controls on and
 * off as files are entered. Picking a white file reveals the HySpex dark-extraction option and
 * enables the position fields. A static last directory is shared by every instance, so each file
 * chooser opens where the previous pick was made.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import java.awt.Component;
import java.awt.Insets;
import java.io.File;
import java.util.List;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.CustomReferenceInterface;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportDataCustomReferencePanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class ImportReferencePanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel implements CustomReferenceInterface{

	/**
	 * Static, so shared by all instances: it is seeded from a constructor argument only while
	 * still null, and afterwards is replaced on every file pick.
	 */
	private static File								lastDirectory	= null;
	private final ReferenceInputField				darkReferenceToImport;
	private final ReferenceInputField				whiteReferenceToImport;
	private final PPImportDataCustomReferencePanel.ReferenceInMeasurement	referenceInMeasurement;
	private final HySpexCamera.CalibratedReflectanceTargetInputField	calibratedReflectanceTarget;
	private final BreezeInputField					integrationTimeInputField	= new BreezeInputField("Integration time", "", "µs");
	private final BreezeCheckBox					extractDarkReferenceCheckBox =
			new BreezeCheckBox("Extract dark reference from the white reference's binary header (HySpex only)",true);
	private final BreezeCheckBox correctBadPixlesCheckBox =
			new BreezeCheckBox("Correct bad pixels in image and references, based on binary headers", true);
	private final BreezeMainPanel mainPanel;

	public ImportReferencePanel(BreezeMainPanel breezeMainPanel, Camera camera) {
		this(breezeMainPanel, camera, WorkspaceManager.getWorkspaceFolder(), null);
	}


	public ImportReferencePanel(BreezeMainPanel breezeMainPanel, Camera camera, File lastDirectory, List<Measurement> measurementsToImportTo) {
		mainPanel = breezeMainPanel;
		// Only the first construction seeds the directory; later panels keep whatever folder the
		// last selected file came from.
		if (ImportReferencePanel.lastDirectory == null)
			ImportReferencePanel.lastDirectory = lastDirectory;
		this.setOpaque(false);
		// A null list means the references go to the active camera's runtime, so only the general
		// explanation label is shown.
		if (measurementsToImportTo != null) {
			this.add(new BreezeLabel("References will be updated for measurements:"),
					GridBagHelper.create(this.getComponentCount(), new Insets(20, 0, 0, 0)));
			this.add(new BreezeLabel(measurementsToImportTo.toString()),
					GridBagHelper.create(this.getComponentCount(), new Insets(10, 0, 20, 0)));
		} else
			this.add(new BreezeLabel("References will be imported and used for the active camera, for the specified integration time."),
					GridBagHelper.create(this.getComponentCount(), new Insets(20, 0, 0, 0)));
		add(darkReferenceToImport = new ReferenceInputField(breezeMainPanel, "Dark reference", false),
				GridBagHelper.create(this.getComponentCount(), new Insets(24, 24, 0, 24)));
		darkReferenceToImport.getTextField().setName("darkReferenceFile");
		add(whiteReferenceToImport = new ReferenceInputField(breezeMainPanel, "White reference", true),
				GridBagHelper.create(this.getComponentCount(), new Insets(24, 24, 0, 24)));
		whiteReferenceToImport.getTextField().setName("whiteReferenceFile");

		// An empty dark field leaves extraction checked and enabled; typing a dark file unchecks
		// and disables it. Extracting from the white header is therefore offered only when no
		// explicit dark file is given.
		darkReferenceToImport.getTextField().addChangeListener((e) -> {
			boolean isEmpty = !darkReferenceToImport.hasValue();
			extractDarkReferenceCheckBox.setSelected(isEmpty);
			extractDarkReferenceCheckBox.setEnabled(isEmpty);
		});
		// Stays hidden until a selected white file is recognised as HySpex in
		// ReferenceInputField.onFileSelected.
		extractDarkReferenceCheckBox.setVisible(false);
		extractDarkReferenceCheckBox.setName("extractDark");
		add(extractDarkReferenceCheckBox, GridBagHelper.create(this.getComponentCount(), new Insets(24, 24, 0, 24)));

		this.add(calibratedReflectanceTarget = new HySpexCamera.CalibratedReflectanceTargetInputField(mainPanel),
				GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));
		calibratedReflectanceTarget.getTextField().setName("calibratedReflectanceTargetFile");
		this.add(referenceInMeasurement = new PPImportDataCustomReferencePanel.ReferenceInMeasurement(mainPanel.getFrame(), this),
				GridBagHelper.create(this.getComponentCount(), new Insets(24, 24, 0, 24)));

		// Starts disabled because no white reference is set yet; the white field's listener below
		// toggles editability from then on.
		calibratedReflectanceTarget.setEnabled(false);
		calibratedReflectanceTarget.setUsage("Only used when also specifying a white reference file above");
		whiteReferenceToImport.getTextField().addChangeListener((e) -> {
			boolean hasValue = whiteReferenceToImport.hasValue();
			calibratedReflectanceTarget.setEditable(hasValue);
			// The "left blank" hint appears only when a white file is set and the target field
			// itself is still empty.
			calibratedReflectanceTarget.setUsage(hasValue && !calibratedReflectanceTarget.hasValue() ?
					"If left blank, no reflectance target will be used" :
						"Only used when also specifying a white reference file above");
		});
		// The integration time field is added only when the camera reports a value. Otherwise it
		// has no parent, and getIntegrationTime yields null.
		IntegrationTime integrationTime = camera.getIntegrationTime();
		if (integrationTime != null) {
			integrationTimeInputField.setValue(integrationTime.value);
			this.add(integrationTimeInputField, GridBagHelper.create(this.getComponentCount(), new Insets(24, 24, 0, 24)));
		}

		this.add(new BreezeLabel(""), GridBagHelper.createLast(this.getComponentCount(), new Insets(24, 24, 0, 24)));
		BreezeFrame.setRelativeSize(this, .8);
	}

	private IntegrationTime getIntegrationTime() {
		//The field is only added to the panel when the camera has an integration time
		if (integrationTimeInputField.isVisible() && integrationTimeInputField.getParent() != null)
			return new IntegrationTime(integrationTimeInputField.getNumberFloat());
		return null;
	}

	@Override
	public Object getResult() {
		// No value is returned through the dialog result; callers run doImportIntoMeasurements or
		// doImportIntoRuntime, which read the fields directly.
		return null;
	}
	/**
	 * Imports the references into the given measurements
	 */
	public void doImportIntoMeasurements(BreezeProgressManager progress, List<Measurement> measurementsToProcess) {
		createImportReferenceManager().doImportIntoMeasurements(progress, measurementsToProcess);
	}

	/**
	 * Imports the references into the runtime used by the given camera
	 */
	public void doImportIntoRuntime(BreezeProgress progress, Camera camera) {
		createImportReferenceManager().doImportIntoRuntime(progress, camera);
	}

	private ImportReferenceManager createImportReferenceManager() {
		// A fresh manager is built from the field state at call time. The extract flag is true
		// only if the checkbox is both visible and selected. For example, a HySpex white file with
		// an empty dark field gives true, while filling in a dark file gives false.
		return new ImportReferenceManager(mainPanel,
				darkReferenceToImport.getFileOrNull(),
				extractDarkReferenceCheckBox.isVisibleAndSelected(),
				whiteReferenceToImport.getFileOrNull(),
				referenceInMeasurement.getValuesOrNull(),
				calibratedReflectanceTarget.getFile(),
				correctBadPixlesCheckBox.isSelected(),
				getIntegrationTime(),
				ReferenceStatusCustomPanel.ReferenceStatusDialogType.ImportReferences);
	};

	/**
	 * A non-static inner class, so its handlers can reach the outer panel's checkbox, position
	 * fields and the shared directory.
	 */
	private class ReferenceInputField extends FileInputField {

		private final boolean isWhite;

		public ReferenceInputField(Component parent, String title, boolean isWhiteReference) {
			super(parent, title, (String) null, null, true);
			this.isWhite = isWhiteReference;
			this.setName(StringHelper.removeSpace(title).toLowerCase());
		}

		@Override
		protected void customizeDialog(jopensaveDialog dialog) {
			FileChooserPanel.addDataFileFilters(dialog, FileChooserPanel.FilterType.IMAGE);
			// Uses the shared static directory, so dark and white choosers open in the same place.
			dialog.setCurrentDirectory(lastDirectory);
			dialog.addAllSupported();
		}

		@Override
		protected void fileSelected(File file) {
			super.fileSelected(file);
			// Stores the parent folder of the chosen file so the next chooser, in this or any
			// later panel, starts there.
			ImportReferencePanel.lastDirectory = file.getParentFile();
		}

		@Override
		protected void onFileSelected() {
			super.onFileSelected();
			// Only the white field drives these updates. A non-HySpex white file hides the extract
			// checkbox, which then counts as off in createImportReferenceManager.
			if (isWhite) {
				File file = getFile();
				extractDarkReferenceCheckBox.setVisible(HySpexHelper.isHySpexFile(file));
				referenceInMeasurement.enableFields();
			}
		}
	}

	@Override
	public boolean usePreferredSize() {
		return true;
	}

	@Override
	public File getWhiteRefOrSelectedFile() {
		// Returns the white file for the reference-in-measurement component, which works against
		// this panel through CustomReferenceInterface.
		return whiteReferenceToImport.getFile();
	}

	@Override
	public boolean useOneReference() {
		// True as soon as a white reference is entered; the reference-in-measurement component
		// queries this through CustomReferenceInterface.
		return whiteReferenceToImport.hasValue();
	}

	@Override
	public String getExtractText() {
		// Label text supplied to the reference-in-measurement component for its position fields.
		return"Extract the white reference at these positions";
	}

}
