/*
 * Builds a two-step wizard that reads values from image files and writes them as property values
 * onto the samples of matching measurements. The first step picks the files; the second picks a
 * segmentation and whether missing properties are created. On finish, each file is matched to a
 * measurement whose name equals the file name. ImportFromImageFile then averages every image band
 * over each sample's pixels and stores that average under a property named after the band. The
 * workflow is saved once after all files, and the first file's folder is remembered for the next
 * wizard.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.util.List;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.image.RtPixel2D;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;

public class PPImportValuesIntoSegmentation extends AbstractWizardPanel.AbstractImportWizard {

    private final FileChooserPanel fileSelectionPanel;

    public static class Info extends PPInfo.PPImportInfo {

        @Override
        public String getDescription() {
            return "Variables values from image file(s)";
        }

        @Override
        public String getName() {
            return "Variables from image file(s)";
        }

        @Override
        public String getShortName() {
            return "Variables from image";
        }

        @Override
        public BreezeMainPanel createWizard(EntryMainPanel parentFrame, String name, Object entry) {
            return new PPImportValuesIntoSegmentation(parentFrame, name, entry);
        }

    }

    private final PPExportSegmentation.SegmentationInputField segmentationComboBox = new PPExportSegmentation.SegmentationInputField();
    private final BreezeCheckBox autoCreatePropertiesCheckBox;
    /**
     * Shared by every instance of this wizard, so the folder chosen in one import becomes the
     * starting folder of the next.
     */
    private static File lastDirectory = null;

    public PPImportValuesIntoSegmentation(EntryMainPanel parentFrame, String name, Object entry) {
        super(parentFrame, BreezeType.Project, name, entry);
        fileSelectionPanel = new FileChooserPanel(this,
                "Select image file(s) for value import and press Next", false);
        fileSelectionPanel.addDataFileFilters(FileChooserPanel.FilterType.IMAGE);
        fileSelectionPanel.addAllSupported();
        fileSelectionPanel.setMultiSelectionEnabled(true);
        fileSelectionPanel.setCurrentDirectory(getCurrentDirectory());
        viewClassList.add(new ViewClass("Select image file(s)", "Select image file(s) for variables value import",
                fileSelectionPanel));
        PPDescriptionPanel descriptionPanel = new PPDescriptionPanel("Select to automatically create Properties that does not exist in study." +
                "\nPress Finish to complete import");
        segmentationComboBox.setLabelWidth(120);
        segmentationComboBox.init(Workflow.getWorkflow(entry));
        descriptionPanel.addOption(segmentationComboBox);
        descriptionPanel.addOption(autoCreatePropertiesCheckBox = new BreezeCheckBox("Automatically create Properties (quantification variables)", true));
        autoCreatePropertiesCheckBox.setName("autoCreateProperties");
        viewClassList.add(new ViewClass("Settings", "Setting for file(s) value import",
                descriptionPanel));
        setLists(viewClassList);
    }

    /**
     * Prefers the folder remembered from the last finished selection, falling back to the
     * workspace import path.
     */
    private File getCurrentDirectory() {
        if (lastDirectory != null) {
            return lastDirectory;
        }
        return WorkspaceManager.getInstance().getWorkspace().getImportPath();
    }

    /**
     * Produces no input data; the import work is done in finishWizard.
     */
    @Override
    public Object getInData(BreezeProgressManager pm, UpdateVisualizationJob updater,
                            String destinationName) {
        return null;
    }

    @Override
    protected void finishWizard() {
        List<File> rawFiles = fileSelectionPanel.getSelectedFiles();
        // With no files selected, finishing does nothing, and the remembered folder is kept.
        if (rawFiles != null && rawFiles.size() > 0) {
            // Remembers the parent folder of the first selected file for the next wizard opened.
            lastDirectory = rawFiles.get(0).getParentFile();
            BreezeProgressDialog.startProgress(getFrame(), new WizardProgressAction(this) {
                @Override
                public void onFinish() {
                    mainPanel.selectTab("Table");
                }

                @Override
                public void runAction() throws Exception {
                    // Nothing is imported or saved when the entry yields no measurements.
                    List<Measurement> measurementList = Measurement.getMeasurements(entryData);
                    if (measurementList.size() > 0) {
                        importIntoGroup(measurementList, rawFiles);
                    }
                }

                private void importIntoGroup(List<Measurement> measurementList, List<File> rawFiles) {
                    BreezeProgressManager pm = getProgressManager();
                    // The progress group is sized to the file count; the returned increment is
                    // applied once per file.
                    int inc = pm.setGroupMaximumAndReset(rawFiles.size());
                    for (File rawFile : rawFiles) {
                        // A file without a measurement of the same name is skipped, but it still
                        // advances the progress.
                        Measurement measurement = getMeasurementByName(measurementList, FileHelper.getFileName(rawFile));
                        if (measurement != null) {
                            new ImportFromImageFile(pm, measurement, new RawFileImpl(rawFile), autoCreatePropertiesCheckBox.isSelected(), segmentationComboBox.getSelectedIndex());
                        }
                        pm.incStepGroup(inc);
                    }
                    // A single save for the whole batch, through the workflow of the first
                    // measurement.
                    measurementList.get(0).getWorkflow().save();
                }
            }, "Import values");
        }
    }

    public FileChooserPanel getFileSelectionPanel() {
        return fileSelectionPanel;
    }

    /**
     * Exact, case-sensitive match on the name; returns the first match, or null when none matches.
     */
    private Measurement getMeasurementByName(List<Measurement> measurementList, String fileName) {
        for (Measurement measurement : measurementList) {
            if (measurement.getName().equals(fileName)) {
                return measurement;
            }
        }
        return null;
    }

    /**
     * All the work runs in the constructor: it reads the file header and all frames once, then
     * imports each band in header order.
     */
    protected static class ImportFromImageFile {

        public ImportFromImageFile(BreezeProgressManager pm, Measurement measurement, RawFile rawFile, boolean autoCreatePropertiesCheckBox, int segmentationIndex) {
            RawHeader header = rawFile.header();
            List<RawFrame> frameList = rawFile.readFrames();
            int index = 0;
            for (String bandName : header.bandNames()) {
                pm.setInfoText("Importing properties into " + measurement.getName() + " (" + bandName + ")");
                // Band names are numbered 0, 1, 2 in header order; that number selects the band's
                // values within each frame.
                importPropertyFactors(measurement, bandName, frameList, index++, autoCreatePropertiesCheckBox, segmentationIndex);
            }
        }

        private void importPropertyFactors(Measurement measurement, String bandName, List<RawFrame> frameList, int index, boolean autoCreatePropertiesCheckBox, int segmentationIndex) {
            // Properties are looked up on the measurement's parent by band name; a missing one is
            // created with an empty unit only when auto-create is on.
            PropertyList propertyList = measurement.getParent().getPropertyFactors();
            PropertyFactor propertyFactor = (PropertyFactor) FactorHolder.getFactorByName(bandName, propertyList);
            if (propertyFactor == null && autoCreatePropertiesCheckBox) {
                propertyFactor = propertyList.add(new PropertyFactor(bandName));
                propertyFactor.setUnit("");
            }
            // A band with no matching property and auto-create off is skipped.
            if (propertyFactor != null) {
                setValues(measurement, propertyFactor, frameList, index, segmentationIndex);
            }
        }

        /**
         * Each sample of the chosen segmentation gets its own average, and the measurement is
         * saved once per band.
         */
        private void setValues(Measurement measurement, Factor factor, List<RawFrame> frameList, int index, int segmentationIndex) {
            for (Sample sample : measurement.getSamples(segmentationIndex)) {
                setFactorValueRecursive(factor, getAverageFromSamplePixels(frameList, sample, index), sample);
            }
            measurement.save();
        }

        /**
         * Each object pixel's y picks the frame and its x picks the position in that frame. Values
         * 2, 4 and 6 give 4.0, and a sample with no pixels gets 0.
         */
        private float getAverageFromSamplePixels(List<RawFrame> frameList, Sample sample, int index) {
            double sum = 0;
            int count = 0;
            for (RtPixel2D pixel : sample.getSamplePath().getObjectPixels()) {
                RawFrame rawFrame = frameList.get(pixel.y);
                sum += rawFrame.getFrameValue(index, pixel.x);
                count++;
            }
            if (count > 0) {
                return (float) sum / count;
            }
            return 0;
        }

        /**
         * Writes the value to the sample and then to every descendant, depth first, so child
         * samples get the parent's average.
         */
        private void setFactorValueRecursive(Factor factor, float value, Sample sample) {
            sample.getSampleValues().setValue(factor, value);
            for (BasicSample child : sample.getChildList()) {
                setFactorValueRecursive(factor, value, (Sample) child);
            }
        }

    }

}
