/*
 * Collects dark and white reference files, an optional calibrated reflectance target, reference
 * positions inside a measurement and an integration time. It then passes them to an
 * ImportReferenceManager, which either updates references in given measurements or applies them to
 * a camera at runtime. The constructor adds components one row after another and wires change
 * listeners so dependent fields follow whether files are chosen. The inner ReferenceInputField
 * shares the static lastDirectory and shows the HySpex-only extraction checkboxes when a chosen
 * file is a HySpex file. The doImport methods read the field values at the moment they are called.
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

public class ImportReferencePanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel implements CustomReferenceInterface {

    private final ReferenceInputField darkReferenceToImport;
    /**
     * Starts unselected and hidden; it only appears once onFileSelected finds that the chosen dark
     * file is a HySpex file.
     */
    private final BreezeCheckBox extractDarkReferenceCheckBox
            = new BreezeCheckBox("Extract dark reference from the dark reference's binary header (HySpex only)", false);
    private final ReferenceInputField whiteReferenceToImport;
    private final PPImportDataCustomReferencePanel.ReferenceInMeasurement referenceInMeasurement;
    private final HySpexCamera.CalibratedReflectanceTargetInputField calibratedReflectanceTarget;
    private final BreezeMainPanel mainPanel;
    private final BreezeInputField integrationTimeInputField
            = new BreezeInputField("Integration time", "", "µs");
    /**
     * Starts selected. The dark-file listener deselects and disables it whenever a dark file is
     * given, and selects and enables it again when the dark file is cleared.
     */
    private final BreezeCheckBox extractDarkReferenceWrCheckBox
            = new BreezeCheckBox("Extract dark reference from the white reference's binary header (HySpex only)", true);
    private final BreezeCheckBox correctBadPixlesCheckBox
            = new BreezeCheckBox("Correct bad pixels in image and references, based on binary headers", true);
    /**
     * Static, so the directory last browsed is shared by every instance of this panel and kept
     * between panels.
     */
    private static File lastDirectory = null;

    public ImportReferencePanel(BreezeMainPanel mainPanel, Camera camera) {
        // Passing null measurements makes the panel show the text about importing for the active
        // camera.
        this(mainPanel, camera, WorkspaceManager.getWorkspaceFolder(), null);
    }

    public ImportReferencePanel(BreezeMainPanel mainPanel, Camera camera, File currentFolder, List<Measurement> measurements) {
        this.mainPanel = mainPanel;
        // Only the first panel seeds the directory; later panels keep whatever directory was last
        // browsed.
        if (lastDirectory == null) {
            lastDirectory = currentFolder;
        }
        setOpaque(false);
        // A non-null list means the references go into those measurements; null means the runtime
        // camera case.
        if (measurements != null) {
            add(new BreezeLabel("References will be updated for measurements:"),
                    GridBagHelper.create(getComponentCount(), new Insets(20, 0, 0, 0)));
            add(new BreezeLabel(measurements.toString()),
                    GridBagHelper.create(getComponentCount(), new Insets(10, 0, 20, 0)));
        } else {
            add(new BreezeLabel("References will be imported and used for the active camera, for the specified integration time."),
                    GridBagHelper.create(getComponentCount(), new Insets(20, 0, 0, 0)));
        }
        // Each component uses the current component count as its grid index, so rows follow the
        // order of add calls, and inserting one shifts every later row.
        add(darkReferenceToImport = new ReferenceInputField(mainPanel,
                        "Dark reference", false),
                GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));
        darkReferenceToImport.getTextField().setName("darkReferenceFile");
        // Hidden until a HySpex dark file is chosen.
        extractDarkReferenceCheckBox.setVisible(false);
        extractDarkReferenceCheckBox.setName("extractDark");        
        add(extractDarkReferenceCheckBox,
                GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));
        add(whiteReferenceToImport = new ReferenceInputField(mainPanel,
                        "White reference", true),
                GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));
        whiteReferenceToImport.getTextField().setName("whiteReferenceFile");
        // For example, typing a dark file path makes hasValue true, so extracting dark from the
        // white header is turned off, because the dark comes from its own file.
        darkReferenceToImport.getTextField().addChangeListener(l -> {
            extractDarkReferenceWrCheckBox.setSelected(!darkReferenceToImport.hasValue());
            extractDarkReferenceWrCheckBox.setEnabled(!darkReferenceToImport.hasValue());            
        });
        extractDarkReferenceWrCheckBox.setVisible(false);
        extractDarkReferenceWrCheckBox.setName("extractDarkWr");                
        add(extractDarkReferenceWrCheckBox,
                GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));
        add(calibratedReflectanceTarget = new HySpexCamera.CalibratedReflectanceTargetInputField(mainPanel),
                GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));
        calibratedReflectanceTarget.getTextField().setName("calibratedReflectanceTargetFile");
        add(referenceInMeasurement = new PPImportDataCustomReferencePanel.ReferenceInMeasurement(mainPanel.getFrame(), this),
                GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));
        // Starts disabled; the white-reference listener below then switches it editable only while
        // a white file is given.
        calibratedReflectanceTarget.setEnabled(false);
        calibratedReflectanceTarget.setUsage("Only used when also specifying a white reference file above");
        // With a white file present and no target, the usage text says that a blank target means
        // none is used. In every other case it reverts to the original hint.
        whiteReferenceToImport.getTextField().addChangeListener(l -> {
            calibratedReflectanceTarget.setEditable(whiteReferenceToImport.hasValue());
            calibratedReflectanceTarget
                    .setUsage(whiteReferenceToImport.hasValue() && !calibratedReflectanceTarget.hasValue() ? "If left blank, no reflectance target will be used" : "Only used when also specifying a white reference file above");
        });
        // The integration time field is added only when the camera reports a value. If it is never
        // added, its parent stays null and getIntegrationTime returns null.
        IntegrationTime it = camera.getIntegrationTime();
        if (it != null) {
            integrationTimeInputField.setValue(it.value);            
            add(integrationTimeInputField,
                    GridBagHelper.create(getComponentCount(), new Insets(24, 24, 0, 24)));
        }
        add(new BreezeLabel(""),
                GridBagHelper.createLast(getComponentCount(), new Insets(24, 24, 0, 24)));
        BreezeFrame.setRelativeSize(this, 0.8);
    }

    /**
     * Returns null unless the field is both shown and placed in this panel; otherwise its number
     * is wrapped as an IntegrationTime.
     */
    private IntegrationTime getIntegrationTime() {
        if (integrationTimeInputField.isVisible()
                && integrationTimeInputField.getParent() != null) {
            return new IntegrationTime(integrationTimeInputField.getNumberFloat());
        }
        return null;
    }

    /**
     * Builds a fresh manager from the current field values, so changes made after construction are
     * included.
     */
    public void doImportIntoMeasurements(BreezeProgressManager progressManager, List<Measurement> measurements) {
        ImportReferenceManager man = createImportReferenceManager();
        man.doImportIntoMeasurements(progressManager, measurements);
    }

    public void doImportIntoRuntime(BreezeProgress progressManager, Camera camera) {
        ImportReferenceManager man = createImportReferenceManager();
        man.doImportIntoRuntime(progressManager, camera);
    }
    
    /**
     * The extract flags use isVisibleAndSelected, so a hidden checkbox counts as false even when
     * selected. For example, extractDarkReferenceWrCheckBox starts selected but contributes false
     * until a HySpex white file is picked. The bad-pixel flag uses plain isSelected, which starts
     * true.
     */
    private ImportReferenceManager createImportReferenceManager() {
        ImportReferenceManager man = new ImportReferenceManager(mainPanel,
                        darkReferenceToImport.getFileOrNull(),
                        null,
                        extractDarkReferenceCheckBox.isVisibleAndSelected(),
                        whiteReferenceToImport.getFileOrNull(),
                        extractDarkReferenceWrCheckBox.isVisibleAndSelected(),
                        referenceInMeasurement.getValuesOrNull(), calibratedReflectanceTarget.getFile(), null,
                        correctBadPixlesCheckBox.isSelected(), getIntegrationTime(), 
                        ReferenceStatusCustomPanel.ReferenceStatusDialogType.ImportReferences);
        return man;
    }

    @Override
    public boolean usePreferredSize() {
        return true;
    }

    /**
     * Gives no result object; the import itself happens through the doImport methods.
     */
    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public File getWhiteRefOrSelectedFile() {
        return whiteReferenceToImport.getFile();
    }

    /**
     * True as soon as a white file is entered, which tells the positions panel to work from that
     * single reference.
     */
    @Override
    public boolean useOneReference() {
        return whiteReferenceToImport.hasValue();
    }

    @Override
    public String getExtractText() {
        return "Extract the white reference at these positions";
    }


    /**
     * A file field for one reference; isWhite decides which extraction checkbox a selection
     * controls.
     */
    private class ReferenceInputField extends FileInputField {

        private final boolean isWhite;

        public ReferenceInputField(final Component parent, final String title, boolean isWhite) {
            super(parent, title, (String) null, null, true);
            this.isWhite = isWhite;
            // The component name is the title without spaces in lower case, for example "Dark
            // reference" becomes "darkreference".
            setName(StringHelper.removeSpace(title).toLowerCase());
        }

        @Override
        protected void customizeDialog(jopensaveDialog chooser) {
            FileChooserPanel.addDataFileFilters(chooser, FileChooserPanel.FilterType.IMAGE);
            // Opens at the shared lastDirectory, so both fields start where the last selection was
            // made.
            chooser.setCurrentDirectory(lastDirectory);
            chooser.addAllSupported();
        }

        @Override
        protected void fileSelected(File f) {
            super.fileSelected(f);
            // Stores the parent of the chosen file for the next dialog in any instance of this
            // panel.
            lastDirectory = f.getParentFile();
        }
        
        @Override
        protected void onFileSelected() {
            // Runs the base handling first, then reads back the chosen file.
            super.onFileSelected();
            File file = getFile();
            // A white file controls the white-header checkbox and a dark file controls the
            // dark-header checkbox. Both branches re-enable the position fields in
            // referenceInMeasurement.
            if (isWhite) {
                extractDarkReferenceWrCheckBox.setVisible(HySpexHelper.isHySpexFile(file));
                referenceInMeasurement.enableFields();
            } else {
                extractDarkReferenceCheckBox.setVisible(HySpexHelper.isHySpexFile(file));
                referenceInMeasurement.enableFields();
            }
        }
    }



}
