/*
 * Builds the right-click context menu for the entry lists and preview of measurements and runs the
 * actions it offers. showMeasurementsPopup wraps addMeasurementsPopup and adds list-level items.
 * addMeasurementsPopup chooses which items to show from the selected entries, the product and the
 * installed tools. Data-changing items go through addTransformButton, then
 * transformImagesWithProgress, then transformImages, then transformAndSave; each callback returns
 * a FrameCube, a Measurement or null, and that choice decides where the result is stored. Crop,
 * merge and mask actions create new measurements in the source's group and locate them by name or
 * by syncing the group. When work finishes, callers get an EntryPopupCallback and the panel is
 * marked dirty.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.realtime.segmentation.spatial.ManualSegmentation;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.average.AverageSpectrumMainPanel;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.measure.SpectralReferenceHelper;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.raw.QgisLauncher;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.entry.workflow.WorkflowMergeHandler;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.evince.data.PixelDataHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryButtonsPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainItemPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.main.record.measurement.RecordMeasurementPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.SpectralPanel;
import se.telsatia.breeze.frontend.main.settings.hardware.MultiCameraSettingsPanel;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.SpectralRoiInputField;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.raw.RawCropHelper;
import se.telsatia.breeze.util.raw.RawHelper;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.IniFileReader;

/**
 * Stateless holder of static menu builders and transform helpers, plus two nested dialog panels
 * for merging. The only shared mutable state is MergePanel's static remembered merge mode.
 */
public class MeasurementPopup {

    /**
     * Opens the full context menu for a list panel at the mouse position. For a
     * RecordMeasurementPanel, entryList must not be empty, because getFirst throws
     * NoSuchElementException on an empty list. The panel is only passed on as an EntryMainPanel,
     * so entries that need the preview panel are left out here.
     */
    public static void showMeasurementsPopup(final EntryMainItemPanel entryMainPanel, List<Object> entryList,
                                             final MouseEvent mouseEvent) {
        // A placeholder row in the recording list gets no menu at all.
        if (entryMainPanel instanceof RecordMeasurementPanel && entryList.getFirst() instanceof EntryMeasurementPanel.EmptyMeasurement) {
            return;
        }
        final BreezeFrame breezeFrame = entryMainPanel.getFrame();
        final BreezeContextMenu breezeContextMenu = new BreezeContextMenu(breezeFrame, Color.red);
        // The button text given to the callback is ignored here; every finished action only marks
        // the panel dirty.
        EntryPopupCallback entryPopupCallback = s -> entryMainPanel.setDirty(true);
        // previewPanel is passed as null, so the Zoom, Move samples and Spectral Viewer items are
        // never added from this entry point.
        addMeasurementsPopup(breezeFrame, entryMainPanel, null, entryList, breezeContextMenu, mouseEvent.getPoint(), entryPopupCallback);
        breezeContextMenu.addSeparator();
        breezeContextMenu.addButtonCloseClick("Select all", () -> entryMainPanel.getEntryList().selectAll());
        // Delete acts on the panel's current selection, not on entryList, and the button stays
        // visible but disabled without the CanDelete access right.
        breezeContextMenu.addButtonCloseClick("Delete", () -> entryMainPanel.entryDeleteClicked(entryMainPanel.getSelectedEntry())).setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.CanDelete));
        // The menu is added as a page and positioned at the mouse event only when resize() returns
        // true.
        if (breezeContextMenu.resize()) {
            breezeFrame.addPage(breezeContextMenu);
            breezeContextMenu.setPositionLater(mouseEvent);
        }
    }

    /**
     * Appends measurement actions to an existing menu, in a fixed order that later code depends
     * on. Items that work on any entry come first. The method returns once there are no
     * measurements, and returns again for the runtime client product. The remaining items each
     * check the selection size and entry type themselves. Nothing runs until a button is clicked;
     * every action closes over the lists and panels captured here.
     */
    public static void addMeasurementsPopup(final BreezeFrame breezeFrame, final EntryMainPanel entryMainPanel,
                                            final PreviewPanel previewPanel, List<Object> entryList, final BreezeContextMenu breezeContextMenu,
                                            final Point clickedPoint, final EntryPopupCallback entryPopupCallback) {
        // measurementList is derived from entryList and may be shorter, for example when workflows
        // or groups are selected, so the two lists are tested separately below.
        List<Measurement> measurementList = Measurement.getMeasurements(entryList);
        // Rename is offered only when exactly one entry is selected and it is an Entry.
        if (entryList.size() == 1 && entryList.getFirst() instanceof Entry){
            final Entry entry = (Entry) entryList.getFirst();
            breezeContextMenu.addButtonCloseClick("Rename", () -> BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                    .setColor(entryMainPanel.getPageColor())
                    .setTitle("Rename")
                    .setText("Enter new name:")
                    .setInputObject(entry.getName())
                    .setActionListener(optionButton -> {
                        try {
                            String inputText = optionButton.getInputText();
                            // An empty or unchanged name does nothing, with no toast and no error.
                            if (!inputText.isEmpty() && !inputText.equals(entry.getName()))
                            {
                                // The catch blocks below sort any exception from the name check or
                                // the rename. InvalidPathException gets the special-character
                                // message, FileAlreadyExistsException gets the duplicate-name
                                // message, and any other exception gets a generic disk message.
                                FileHelper.checkValidNameOrThrow(inputText);
                                entry.rename(inputText);
                                // The panel title is refreshed only after the rename has succeeded
                                // on disk.
                                entryMainPanel.setFormatedTitle(entry);
                                ToastHandler.getInstance().showToast(breezeFrame, "Renamed");
                            }
                        } catch (InvalidPathException e) {
                            BreezeOptionDialog.showDialog(breezeFrame,
                                    AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                                            .setColor(entryMainPanel.getPageColor())
                                            .setTitle("Rename failed")
                                            .setText("'"
                                                    + entry
                                                    + "' could not be renamed on disk since the chosen name is not allowed"
                                                    + "\n\n"
                                                    + "Avoid special characters like \\ / : * ? \" < > | ;"));
                            Logg.error("Rename failed", e);
                        } catch (FileAlreadyExistsException e) {
                            // The input text is read again because the variable declared inside
                            // the try block is not visible in this catch.
                            String inputText = optionButton.getInputText();
                            BreezeOptionDialog.showDialog(breezeFrame,
                                    AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                                            .setColor(entryMainPanel.getPageColor())
                                            .setTitle("Rename failed")
                                            .setText("'"
                                                    + inputText
                                                    + "' already exists."
                                                    + "\n\n"
                                                    + "Please choose another name and try again"));
                            // A duplicate name is logged at debug level without the exception,
                            // while the other two failures are logged at error level with the
                            // exception.
                            Logg.debug("Rename failed (the file '" + inputText + "' already exists)");
                        } catch (Exception e) {
                            BreezeOptionDialog.showDialog(breezeFrame,
                                    AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                                            .setColor(entryMainPanel.getPageColor())
                                            .setTitle("Rename failed")
                                            .setText("'"
                                                    + entry
                                                    + "' could not be renamed on disk"
                                                    + "\n\n"
                                                    + "Please close any explorer window or files that are opened and try again"));
                            Logg.error("Rename failed", e);
                        }
                    })));
        }
        // The Open in submenu uses the first entry for File Browser. The Evince and QGIS items
        // need at least one measurement and the external tool to be present, and they receive the
        // whole measurement list.
        if (!entryList.isEmpty() && entryList.getFirst() instanceof Entry){
            final Entry entry = (Entry) entryList.getFirst();
            breezeContextMenu.addSubMenu("Open in", menu->{
                menu.addButtonCloseClick("File Browser", () -> FileHelper.openExplorerOnPath(entry));
                if (!measurementList.isEmpty()) {
                    if (EvinceHelper.isEvinceAvailable()) {
                        menu.addButtonCloseClick("Evince", () -> EvinceHelper.startEvince(measurementList));
                    }
                    if (QgisLauncher.isQgisInstalled()) {
                        // The launcher is built while the submenu is being built and is reused by
                        // the click action.
                        final QgisLauncher qgisLauncher = QgisLauncher.builder().build();
                        menu.addButtonCloseClick("QGIS",
                                () -> qgisLauncher.openMeasurementsAsLayers(measurementList));
                    }
                }
            });
        }
        // Every item below needs at least one measurement.
        if (measurementList.isEmpty()) {
            return;
        }
        breezeContextMenu.addSeparator();
        // The first measurement serves as the template for all selected ones. Its workflow
        // supplies the segmentation list and its bands decide the spectral crop ranges. It is also
        // the entry reselected after sample cropping and the one shown in the Spectral Viewer.
        final Measurement currentMeasurement = measurementList.getFirst();
        breezeContextMenu.addButtonCloseClick("Apply Changes", () -> ApplyChanges.applyChanges(entryMainPanel.getFrame(), measurementList));
        // After the RGB bands are set, the callback gets "Update Image" and the list is repainted
        // so thumbnails show the new bands.
        breezeContextMenu.addButtonCloseClick("Set RGB bands", () -> RgbBandPanel.setRgbBands(entryMainPanel, measurementList, () -> {
            entryPopupCallback.onFinished("Update Image");
            entryMainPanel.setDirty(true);
            entryMainPanel.getEntryList().repaint();
        }));
        breezeContextMenu.addButtonCloseClick("Set reflectance target", () -> {
            SpectralPanel.applyReflectanceTargetOnMeasurements(entryMainPanel, measurementList);
        });
        // The runtime client product stops here, so Transform, Move, Duplicate, Crop, Extract,
        // Zoom and every merge item are not offered.
        if (breezeFrame.getProduct().equals(UpdateHelper.Product.BreezeRuntimeClient)){
            return;
        }
        // Argument order for addTransformButton: label, prompt, default input, callback, then
        // whether references are transformed too, then whether to reload right away. For example,
        // Spectral binning prompts with "Enter binning factor", prefills "2", parses the input
        // with toNumberInt, also bins the white and dark references, and updates metadata instead
        // of reloading.
        breezeContextMenu.addSubMenu("Transform", subMenu -> {
            addTransformButton(entryMainPanel, subMenu, measurementList, "Spectral binning", "Enter binning factor", "2", (breezeProgressManager, measurement, rawFile, inputObject) -> RawHelper.binSpectral(rawFile, RtDataFormat.toNumberInt(inputObject.toString())), true, false, entryPopupCallback);
            addTransformButton(entryMainPanel, subMenu, measurementList, "Pixel binning", "Enter binning factor", "2", (breezeProgressManager, measurement, rawFile, inputObject) -> RawHelper.binSpatialPixels(rawFile, RtDataFormat.toNumberInt(inputObject.toString())), true, false, entryPopupCallback);
            // Frames binning, unlike the two binning items above, leaves the references untouched.
            addTransformButton(entryMainPanel, subMenu, measurementList, "Frames binning", "Enter binning factor", "2", (breezeProgressManager, measurement, rawFile, inputObject) -> RawHelper.binSpatialFrames(rawFile, RtDataFormat.toNumberInt(inputObject.toString())), false, false, entryPopupCallback);
            subMenu.addSeparator();
            // A null prompt runs the transform at once with a null input object.
            addTransformButton(entryMainPanel, subMenu, measurementList, "Mirror horizontal", null, null, (breezeProgressManager, measurement, rawFile, inputObject) -> RawHelper.mirrorHorizontal(rawFile), true, false, entryPopupCallback);
            addTransformButton(entryMainPanel, subMenu, measurementList, "Mirror vertical", null, null, (breezeProgressManager, measurement, rawFile, inputObject) -> RawHelper.mirrorVertical(rawFile), false, false, entryPopupCallback);
            subMenu.addSeparator();
            // Rotation runs through TcpManager and returns null, so transformAndSave keeps the
            // original measurement. Passing true for updateImmediately reloads it from disk
            // instead of recomputing metadata.
            addTransformButton(entryMainPanel, subMenu, measurementList, "Rotate left", null, null, (breezeProgressManager1, measurement, rawFile, inputObject) -> MeasurementPopup.dataTransform(breezeProgressManager1, measurement, Camera.TransformAlgorithm.RotateLeft), false, true, entryPopupCallback);
            addTransformButton(entryMainPanel, subMenu, measurementList, "Rotate right", null, null, (breezeProgressManager1, measurement, rawFile, inputObject) -> MeasurementPopup.dataTransform(breezeProgressManager1, measurement, Camera.TransformAlgorithm.RotateRight), false, true, entryPopupCallback);
            subMenu.addSeparator();
            // The prompt "confirm" is a special value that shows a yes/no dialog instead of a text
            // input.
            addTransformButton(entryMainPanel, subMenu, measurementList, "Pseudo reflectance", "confirm", null, (breezeProgressManager, measurement, rawFile, inputObject) -> RawHelper.pseudoReflectance(breezeProgressManager, measurement), false, false, entryPopupCallback);
            subMenu.addSubMenu("Mask", maskMenu->{
                // The prompt "wavelength" opens a band picker with water-absorption bands
                // preselected; its result is cast to boolean[] with one flag per band.
                addTransformButton(entryMainPanel, maskMenu, measurementList, "Water absorption wavelengths", "wavelength", null, (breezeProgressManager1, measurement, rawFile, inputObject) -> dataTransformMaskSpectrum(breezeProgressManager1, measurement, (boolean[])inputObject), false, true, entryPopupCallback);
                List<SegmentationNode> segmentationList = new ArrayList<>();
                // Segmentations are collected from the first measurement's workflow only, but each
                // button applies to every selected measurement.
                SegmentationNode.addSegmentationsRecursive(segmentationList, currentMeasurement.getWorkflow().getRoot());
                maskMenu.addSubMenu("Segmentation pixels", segmentationMenu -> {
                    for (SegmentationNode segmentationNode : segmentationList) {
                        // One button per segmentation node; each masks with a list holding only
                        // that node.
                        addTransformButton(entryMainPanel, segmentationMenu, measurementList, segmentationNode.getAliasOrNodeString(), null, null, (breezeProgressManager1, measurement, rawFile, inputObject) -> dataTransformMaskPixels(breezeProgressManager1, measurement, List.of(segmentationNode)), false, true, entryPopupCallback);
                    }
                });
            });
            // The Smooth submenu appears only when the smooth feature flag is on.
            if (BreezeFrame.isSmoothFeature()){
                subMenu.addSubMenu("Smooth", smoothMenu->{
                    // The three levels pass 5, 10 and 15 as the percent argument of
                    // dataTransformSmooth.
                    addTransformButton(entryMainPanel, smoothMenu, measurementList, "Low - 5 px", null, null, (breezeProgressManager, measurement, rawFile, inputObject) -> dataTransformSmooth(breezeProgressManager, measurement, 5), false, true, entryPopupCallback);
                    addTransformButton(entryMainPanel, smoothMenu, measurementList, "Medium - 10 px", null, null, (breezeProgressManager, measurement, rawFile, inputObject) -> dataTransformSmooth(breezeProgressManager, measurement, 10), false, true, entryPopupCallback);
                    addTransformButton(entryMainPanel, smoothMenu, measurementList, "High - 15 px", null, null, (breezeProgressManager, measurement, rawFile, inputObject) -> dataTransformSmooth(breezeProgressManager, measurement, 15), false, true, entryPopupCallback);
                });
            }
            // Backup items appear only if every selected measurement has a backup; one measurement
            // without a backup hides them all.
            if (hasBackup(measurementList, false)) {
                subMenu.addSeparator();
                addTransformButton(entryMainPanel, subMenu, measurementList, "Revert from backup", null, null, (breezeProgressManager, measurement, rawFile, inputObject) -> RawHelper.revertBackup(breezeProgressManager, measurement, rawFile), false, true, entryPopupCallback);
                addTransformButton(entryMainPanel, subMenu, measurementList, "Delete backup", "confirm", null, (breezeProgressManager, measurement, rawFile, inputObject) -> RawHelper.deleteBackup(measurement), false, true, entryPopupCallback);
                // Realign also needs every measurement to be multi-camera, as well as having a
                // backup.
                if (hasBackup(measurementList, true)) {
                    subMenu.addSeparator();
                    addTransformButton(entryMainPanel, subMenu, measurementList, "Realign dual camera", null, null, (breezeProgressManager, measurement, rawFile, inputObject) -> RawHelper.realginBackup(breezeProgressManager, measurement, rawFile), false, true, entryPopupCallback);
                }
            }
        });
        // Move is offered only for a single measurement.
        if (measurementList.size() == 1) {
            breezeContextMenu.addButtonCloseClick("Move", () -> EntryMeasurementPanel.showMoveMeasurementsDialog(entryMainPanel, measurementList));
        }
        // Duplicate uses the first entry but skips workflows. The cast to EntryMainItemPanel
        // throws ClassCastException if the panel is of another kind.
        if (!entryList.isEmpty() && entryList.getFirst() instanceof Entry && !(entryList.getFirst() instanceof Workflow)){
            final Entry entry = (Entry) entryList.getFirst();
            breezeContextMenu.addButtonCloseClick("Duplicate", () -> EntryButtonsPanel.duplicateEntry((EntryMainItemPanel)entryMainPanel, entry, entry.getName()));
        }
        breezeContextMenu.addSubMenu("Crop", menu->{
            // Image crop needs exactly one measurement, and the first selected entry must itself
            // be that Measurement.
            if (measurementList.size() == 1 && entryList.getFirst() instanceof Measurement) {
                final Measurement selectedMeasurement = (Measurement) entryList.getFirst();
                menu.addButtonCloseClick("Image", () -> cropImage(breezeFrame, entryMainPanel, entryPopupCallback, selectedMeasurement));
            }
            menu.addButtonCloseClick("Samples...", () -> {
                // The total is counted when clicked. It sets both the dialog text and the progress
                // maximum, so progress advances once per sample across all measurements.
                final int totalSamples = getTotalSamples(measurementList);
                BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                        .setColor(entryMainPanel.getPageColor())
                        .setTitle("Crop samples into measurements")
                        .setCustomPanel(new CropSamplesPanel(measurementList.size(), totalSamples))
                        .setActionListener(e -> BreezeProgressDialog.startProgressWithCancel(breezeFrame, new ProgressAction() {
                            @Override
                            public void runAction() {
                                CropSamplesPanel cropSamplesPanel = (CropSamplesPanel) e.getBreezeCustomPanel();
                                BreezeProgressManager progressManager = getProgressManager();
                                int stepGroupId = progressManager.setGroupMaximumAndReset(totalSamples);
                                List<Measurement> cropMeasurements = new ArrayList<>();
                                for (Measurement measurement : measurementList) {
                                    // The header is read once per source measurement;
                                    // rawFileThrowIfNotExists stops the whole run if a raw file is
                                    // missing.
                                    final RawHeader rawHeader = measurement.rawFileThrowIfNotExists().header();
                                    progressManager.setInfoText("Cropping " + measurement.getName() + " into samples");
                                    Group group = measurement.getParent();
                                    for (Sample sample : measurement.getSamplesForCurrentLevel()) {
                                        Rectangle r = sample.getSamplePath().getOrCreateGeneralPath().getBounds();
                                        // The sample's shape bounds are adjusted by the dialog's
                                        // settings, using the header, before cropping.
                                        r = cropSamplesPanel.updateBounds(r, rawHeader);
                                        // The new name is the source name, an underscore, then the
                                        // sample name with ':' replaced by '_'. For example,
                                        // source "M1" with sample "A:1" gives "M1_A_1", made
                                        // unique against the group's children.
                                        Measurement m = RawCropHelper.createMeasurementUniqueName(measurement, group.getChildList(), measurement.getName() + "_" + sample.getRecursiveName(Sample.DefaultSampleLabel.SAMPLE_ONLY).replace(':','_'));
                                        // Bounds are passed as corner coordinates. For example,
                                        // Rectangle(10, 20, 30, 40) becomes 10, 20, 40, 60.
                                        RawCropHelper.cropImage(progressManager, r.x, r.y, r.x + r.width, r.y + r.height, measurement, m);
                                        cropMeasurements.add(m);
                                        entryMainPanel.getEntryList().insertElement(m);
                                        progressManager.incStepGroup(stepGroupId);
                                    }
                                    // The source is deleted only after all of its samples are
                                    // cropped, so every crop reads from a source that still
                                    // exists.
                                    if (cropSamplesPanel.isDeleteMeasurement()) {
                                        measurement.delete(true);
                                        entryMainPanel.getEntryList().removeItem(measurement);
                                    }
                                }
                                // Changes are applied once, for every crop after the loop, instead
                                // of once per sample.
                                ApplyChanges.applyChangesFull(progressManager, cropMeasurements);
                                entryMainPanel.selectEntry(currentMeasurement);
                                entryMainPanel.setDirty(true);
                            }
                        }, "Cropping samples into measurements")));
            });
            menu.addSeparator();
            menu.addSubMenu("Spectral", spectralMenu->{
                // Only the first row of each named band-range table is used as that region's
                // wavelength span.
                List<Pair<String, float[]>> spectrumRanges =  List.of(Pair.of("VNIR", BandNames.VNIR_RANGE[0]), Pair.of("SWIR", BandNames.SWIR_RANGE[0]), Pair.of("MWIR", BandNames.MWIR_RANGE[0]), Pair.of("LWIR", BandNames.LWIR_RANGE[0]));
                final BandNames bandNames = currentMeasurement.rawFile().header().bandNames();
                for (Pair<String, float[]> stringPair : spectrumRanges) {
                    String rangeName = stringPair.getLeft();
                    float[] wavelengthRange = stringPair.getRight();
                    // A region is listed only if the first measurement's bands overlap it; other
                    // selected measurements are not checked.
                    if (bandNames.intersectsRange(wavelengthRange)){
                        addTransformButton(entryMainPanel, spectralMenu, measurementList, rangeName, null, null, (breezeProgressManager1, measurement, rawFile, inputObject) -> dataTransformCropSpectrumRange(breezeProgressManager1, measurement, rangeName, wavelengthRange), false, true, entryPopupCallback);
                    }
                }
                spectralMenu.addSeparator();
                // The "cropspectrum" prompt opens a band picker with nothing preselected; the
                // chosen flags become the kept bands of a "Custom" crop.
                addTransformButton(entryMainPanel, spectralMenu, measurementList, "Custom range", "cropspectrum", null, (breezeProgressManager1, measurement, rawFile, inputObject) -> dataTransformCropSpectrumRange(breezeProgressManager1, measurement, "Custom", (boolean[])inputObject), false, true, entryPopupCallback);
            });
        });
        // The reference returned by addSubMenu is kept so the whole Extract submenu can be
        // disabled below.
        final BreezeContextMenu extractMenu = breezeContextMenu.addSubMenu("Extract", menu->{
            if (measurementList.size() == 1) {
                // White-reference extraction works on one measurement only.
                menu.addButtonCloseClick("White reference", () -> SpectralReferenceHelper.extractWhiteReference(breezeFrame, entryMainPanel, measurementList.getFirst()));
            }
            // The HySpex and raw-format checks look only at the first measurement, but the action
            // extracts dark references for every measurement in the list.
            if (measurementList.size() >= 1
                    && measurementList.getFirst().isHySpex()
                    && measurementList.getFirst().rawFile().getDataFormat().isRaw()) {
                menu.addButtonCloseClick("Dark references (from HySpex binary header)", () ->
                        BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                .setColor(entryMainPanel.getPageColor())
                                .setTitle("Extract Dark References")
                                .setText(String.format("This operation will extract and overwrite dark, dark-after, and dark-WR references for %d measurement(s).\n\nDo you want to proceed?", measurementList.size()))
                                .setActionListener(breezeOptionButton -> BreezeProgressDialog.startProgress(entryMainPanel.getFrame(), new ProgressAction() {
                            @Override
                            public void runAction() {
                                BreezeProgressManager progressManager = getProgressManager();
                                // Progress advances by one step per measurement.
                                progressManager.setMaximumAndReset(measurementList.size());
                                for (final Measurement measurement : measurementList) {
                                    measurement.extractDarkReferences();
                                    progressManager.incStep();
                                }
                            }
                        }, "Extracting dark references..."))
                        ));
            }
        });
        // Extract is disabled unless the first measurement's data format is raw.
        extractMenu.setEnabled( measurementList.size() >= 1  && measurementList.getFirst().getDataFormat().isRaw());
        // Zoom, Move samples and Spectral Viewer need a single measurement selected directly and a
        // preview panel; showMeasurementsPopup never supplies one.
        if (measurementList.size() == 1 && entryList.getFirst() instanceof Measurement && previewPanel != null) {
            final List<Sample> selectedSampleList = previewPanel.getSelectedSamples();
            breezeContextMenu.addSubMenu("Zoom", menu->{
                if (!selectedSampleList.isEmpty()) {
                    menu.addButtonCloseClick("To selected sample(s)", () -> {
                        // Computes the union of the selected samples' bounds. For example,
                        // (10,10,20,20) and (50,5,10,10) give left 10, top 5, right 60 and bottom
                        // 30, so the zoom is Rectangle(10,5,50,25).
                        int leftX = Integer.MAX_VALUE;
                        int topY = Integer.MAX_VALUE;
                        int rightX = 0;
                        int bottomY = 0;
                        for (Sample selectedSample : selectedSampleList) {
                            Rectangle bounds = selectedSample.getSamplePath().getOrCreateGeneralPath().getBounds();
                            leftX = Math.min(leftX, bounds.x);
                            topY = Math.min(topY, bounds.y);
                            rightX = Math.max(rightX, bounds.x + bounds.width);
                            bottomY = Math.max(bottomY, bounds.y + bounds.height);
                        }
                        previewPanel.zoomTo(new Rectangle(leftX, topY, rightX - leftX, bottomY - topY));
                    });
                }
                menu.addButtonCloseClick("All", () -> previewPanel.zoomAll());
            });
            if (!selectedSampleList.isEmpty()) {
                // Only the first selected sample's segmentation decides whether samples can be
                // moved, and only manual segmentations allow it.
                SegmentationNode segmentationNode = currentMeasurement.getWorkflow().getSegmentationNodes().getSegmentation(selectedSampleList.getFirst().getSegmentationHashId());
                if (segmentationNode != null &&segmentationNode.getFunction() instanceof ManualSegmentation) {
                    // The menu's click point is handed to the preview so panning starts from where
                    // the menu was opened.
                    breezeContextMenu.addButtonCloseClick("Move samples(s)", () -> previewPanel.panSamples(clickedPoint));
                }
            }
            breezeContextMenu.addButtonCloseClick("Spectral Viewer", () -> BreezeOptionDialog.showDialog(breezeFrame,
                    AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION.createConfig()
                            .setColor(entryMainPanel.getPageColor())
                            .setTitle("Spectral Viewer")
                            .setCustomPanel(new ViewPanelCustomPanel(new AverageSpectrumMainPanel(entryMainPanel, currentMeasurement, ""), currentMeasurement.getWorkflow(), 0.95))));
        }
        // Merging needs more than one measurement, with the first selected entry a Measurement.
        // Core Scanner data gets its own merge flow; any other data uses the generic MergePanel.
        if (measurementList.size() > 1 && entryList.getFirst() instanceof Measurement) {
            if (HySpexMergeHelper.comesFromCoreScanner(measurementList)) {
                breezeContextMenu.addButtonCloseClick("Merge Core Scanner data", () -> {
                    // The merge is refused only if the ini file has entries and the HySpex SDK is
                    // not among them, so an empty ini file lets it through.
                    if (!IniFileReader.getInstance().isCameraInstalled("HySpex SDK") && !IniFileReader.getInstance().isEmpty())
                    {
                        BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                                .setColor(entryMainPanel.getPageColor())
                                .setTitle("Merge Core Scanner data")
                                .setText("Merging core scanner data is only available when the HySpex camera has been selected when installing Breeze."));
                    }
                    else if (HySpexMergeHelper.areMergeable(measurementList))
                    {
                        // Measurements that cannot take part are dropped. The flag records whether
                        // any were dropped so the dialog can say so.
                        List<Measurement> mergeableMeasurements = HySpexMergeHelper.filterMergeableMeasurements(measurementList);
                        boolean hasUnsupportedFilesRemoved = measurementList.size() > mergeableMeasurements.size();
                        BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                .setColor(entryMainPanel.getPageColor())
                                .setTitle("Merge Core Scanner data")
                                .setCustomPanel(new HySpexMergePanel(mergeableMeasurements, hasUnsupportedFilesRemoved))
                                .setActionListener(event -> BreezeProgressDialog.startProgress(entryMainPanel.getFrame(), new ProgressAction() {
                                    @Override
                                    public void runAction() {
                                        try{
                                            BreezeProgressManager progressManager = getProgressManager();
                                            // A null result means no merged measurement was found
                                            // in the group after syncing; it is reported as an
                                            // information message.
                                            Measurement measurement = ((HySpexMergePanel) event.getBreezeCustomPanel()).merge(progressManager);
                                            if (measurement == null) {
                                                throw new ErrorHandler.InformationMessageException("The merged measurement was not found.");
                                            }
                                            entryPopupCallback.onFinished("Update Image");
                                            updateMeasurement(entryMainPanel, progressManager, measurement);
                                        }catch (InvalidPathException e){
                                            BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                                                    .setColor(entryMainPanel.getPageColor())
                                                    .setTitle("Illegal name")
                                                    .setText("The name cannot contain special characters like \\ / : * ? \" < > | ;"));
                                        }
                                    }
                                }, "Merging Core Scanner data..."))
                        );
                    }
                    else
                    {
                        // Each missing item becomes a bullet line. For requirements A and B the
                        // join gives "A\n • B", and the format adds a leading " • ", so both
                        // appear as bullets.
                        final String messagePrefix = "Cannot merge Core Scanner data because the following required measurement(s) are missing:";
                        final String missingMeasurements = String.join("\n \u2022 ", HySpexMergeHelper.getMissingRequirements(measurementList));
                        final String message = String.format(
                                "%s\n\n \u2022 %s\n\n" +
                                        "Please select the missing items and try again." +
                                        "\n" +
                                        "(LWIR and MWIR are optional. Sony ICLE RGB image is never merged.)",
                                messagePrefix, missingMeasurements);
                        BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                                .setColor(entryMainPanel.getPageColor())
                                .setTitle("Merge Core Scanner data")
                                .setText(message)
                        );
                    }
                });
            }
            else
            {
                breezeContextMenu.addButtonCloseClick("Merge", () -> BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                        .setColor(entryMainPanel.getPageColor())
                        .setTitle("Merge")
                        .setCustomPanel(new MergePanel(measurementList))
                        .setActionListener(evt-> BreezeProgressDialog.startProgressWithCancel(entryMainPanel.getFrame(), new ProgressAction() {
                            @Override
                            public void runAction() {
                                // The pair holds the merged measurement, which may be null, and
                                // any realignment error. The error is thrown only after the list
                                // has been sorted, selected and repainted, so the merged data is
                                // visible when the message appears.
                                ImmutablePair<Measurement, TcpManager.CommandErrorException> pair = ((MergePanel)evt.getBreezeCustomPanel()).apply(getProgressManager());
                                entryPopupCallback.onFinished("Update Image");
                                entryMainPanel.getEntryList().sort();
                                entryMainPanel.getEntryList().setSelectedValue(pair.left);
                                entryMainPanel.setDirty(true);
                                entryMainPanel.getEntryList().repaint();
                                if (pair.right != null){
                                    throw new ErrorHandler.InformationMessageException(pair.right.getReply().getMessage());
                                }
                            }
                        }, "Merging"))
                ));
            }
        }
        // Merging studies needs several entries, with a Workflow first. WorkflowMergeHandler picks
        // out the workflows from the mixed list.
        if (entryList.size() > 1 && entryList.getFirst() instanceof Workflow) {
            breezeContextMenu.addButtonCloseClick("Merge Studies", () -> {
                StringBuilder builder = new StringBuilder();
                for (Object o : entryList) {
                    builder.append("\n").append(o.toString());
                }
                BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                        .setColor(entryMainPanel.getPageColor())
                        .setTitle("Merge Studies")
                        .setText("Do you want to merge:\n"+builder+"\n\nInto one study?")
                        .setInputObject(EntryMainHelper.getUniqueName("Merged Study", entryList))
                        .setActionListener(evt-> BreezeProgressDialog.startProgressWithCancel(entryMainPanel.getFrame(), new ProgressAction() {
                            @Override
                            public void runAction() {
                                entryMainPanel.addEntry(WorkflowMergeHandler.merge(getProgressManager(), WorkflowMergeHandler.getWorkflows(entryList), evt.getInputText()));
                                entryPopupCallback.onFinished("Merged");
                                entryMainPanel.setDirty(true);
                            }
                        }, "Merging")));
            });
        }
    }

    /**
     * Opens the crop dialog with positions stored earlier for this thumbnail. On confirm, the
     * image is either cropped in place or into a new measurement; the new measurement is a grid of
     * crops when the panel has a grid, otherwise a single crop.
     */
    public static void cropImage(BreezeFrame breezeFrame, EntryMainPanel entryMainPanel, MeasurementPopup.EntryPopupCallback entryPopupCallback, Measurement currentMeasurement) {
        BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.POPUP_OPTION.createConfig()
                .setColor(entryMainPanel.getPageColor())
                .setTitle("Crop Image")
                .setCustomPanel(CropImagePanel.useStoredPositions(currentMeasurement.getThumbnailFile(), InsetsPanel.InsetsType.Segmentation))
                .setActionListener(event -> {
                    CropImagePanel cropImagePanel = (CropImagePanel) event.getBreezeCustomPanel();
                    // Saving as new opens a second dialog for the name. Otherwise the measurement
                    // is both source and target of the crop.
                    if (cropImagePanel.saveAsNewMeasurement()) {
                        List<Entry> allEntries = entryMainPanel.getEntryList().getList();
                        BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                                .setColor(entryMainPanel.getPageColor())
                                .setTitle("New measurement")
                                .setText("Enter name for the cropped measurement:")
                                .setInputObject(EntryMainHelper.getUniqueName(currentMeasurement.getName() + "_crop", allEntries))
                                .setActionListener(event1 -> {
                                    // The name is the input dialog's result as a string; the
                                    // default suggestion is the source name plus "_crop", made
                                    // unique.
                                    final String newMeasurementName = event1.result().toString();
                                    if (cropImagePanel.hasGrid()) {
                                        RawCropHelper.cropMeasurementIntoGrid(breezeFrame, entryMainPanel, currentMeasurement, allEntries, cropImagePanel, entryPopupCallback, newMeasurementName);
                                    } else {
                                        RawCropHelper.crop(breezeFrame, entryMainPanel, cropImagePanel, currentMeasurement, RawCropHelper.createMeasurement(currentMeasurement, allEntries, newMeasurementName), entryPopupCallback);
                                    }
                                }));
                    } else {
                        RawCropHelper.crop(breezeFrame, entryMainPanel, cropImagePanel, currentMeasurement, currentMeasurement, entryPopupCallback);
                    }
                    // Crop positions are stored on both paths, so the next crop dialog opens with
                    // the same frame.
                    cropImagePanel.storePositions();
                }));
    }

    /**
     * Recomputes a single measurement's results, then re-sorts and selects it in the list. The
     * list steps are skipped when the panel has no entry list.
     */
    public static void updateMeasurement(BreezeMainPanel entryMainPanel, BreezeProgressManager progressManager, Measurement measurement) {
        ApplyChanges.applyChangesFull(progressManager, List.of(measurement));
        if (entryMainPanel.getEntryList() != null)
        {
            entryMainPanel.getEntryList().sort();
            entryMainPanel.getEntryList().setSelectedValue(measurement);
            entryMainPanel.setDirty(true);
            entryMainPanel.getEntryList().repaint();
        }
    }

    /**
     * A rotation done by the server. The boolean is true only while the measurement has no backup,
     * so a rotation after a backup exists passes false. Returning null tells transformAndSave to
     * keep the original measurement.
     */
    private static Object dataTransform(BreezeProgressManager breezeProgressManager1, Measurement measurement, Camera.TransformAlgorithm transformAlgorithm) {
        TcpManager.getInstance().transformData(breezeProgressManager1, Collections.singletonList(measurement), transformAlgorithm, !measurement.hasBackup(), "", "");
        return null;
    }

    /**
     * Masking uses the spectrum path with no output file, so the mask is applied to the
     * measurement itself.
     */
    private static Object dataTransformMaskSpectrum(BreezeProgressManager breezeProgressManager1, Measurement measurement, boolean[] bitFlags) {
        return dataTransformCropSpectrum(breezeProgressManager1, measurement, Camera.TransformAlgorithm.SpectrumMask, bitFlags, null);
    }

    /**
     * Turns a wavelength span into band flags using the measurement's own band names, then crops
     * to those bands.
     */
    private static Object dataTransformCropSpectrumRange(BreezeProgressManager breezeProgressManager1, Measurement measurement, String type, float[] range) {
        final BandNames bandNames = measurement.rawFile().header().bandNames();
        final boolean[] bitFlags = bandNames.getMatchingIndexes(new float[][]{range});
        return dataTransformCropSpectrumRange(breezeProgressManager1, measurement, type, bitFlags);
    }

    /**
     * Crops into a new file in the same group folder. For example, "Scan" with type "VNIR" becomes
     * "Scan (VNIR)", or a unique variant if that name is already taken.
     */
    private static Object dataTransformCropSpectrumRange(BreezeProgressManager breezeProgressManager1, Measurement measurement, String type, boolean[] bitFlags) {
        final Group group = measurement.getParent();
        final String name = measurement.getName() + " (" + type + ")";
        String uniqueName = EntryMainHelper.getUniqueName(name, group.getChildList());
        File croppedFile = new File(group.getFolder(), uniqueName);
        return dataTransformCropSpectrum(breezeProgressManager1, measurement, Camera.TransformAlgorithm.SpectrumCrop, bitFlags, croppedFile);
    }

    /**
     * Sends the selected band indexes as a semicolon list, for example flags
     * [false,true,true,false,true] give "1;2;4". When croppedFile is set, the target measurement
     * entry is created and saved before the transform, and a fresh Measurement is built from that
     * file afterwards.
     */
    private static Object dataTransformCropSpectrum(BreezeProgressManager breezeProgressManager1, Measurement measurement, Camera.TransformAlgorithm spectrumMask, boolean[] bitFlags, File croppedFile) {
        String bandList = IntStream.range(0, bitFlags.length).filter(i -> bitFlags[i]).mapToObj(String::valueOf).collect(Collectors.joining(";"));
        Measurement cropOrReloadedMeasurement = measurement;
        final Group group = measurement.getParent();
        if (croppedFile != null) {
            cropOrReloadedMeasurement = new Measurement(croppedFile.getName(), group);
            // The MaxSignal metadata value is carried over to the new measurement when the source
            // has one.
            String maxSignal = measurement.getMetaProperties().getMetaValueNullIfMissing("MaxSignal");
            if (maxSignal != null) {
                cropOrReloadedMeasurement.getMetaProperties().addProperty("MaxSignal", maxSignal);
            }
            cropOrReloadedMeasurement.save();
        }
        // The boolean is true only for an in-place change on a measurement without a backup;
        // cropping into a new file always passes false.
        TcpManager.getInstance().transformDataMaskSpectrum(breezeProgressManager1, Collections.singletonList(measurement), spectrumMask, croppedFile == null && !measurement.hasBackup(), bandList, croppedFile);
        if (croppedFile != null) {
            // The Measurement is rebuilt from the file after the transform has written it.
            // transformImages sees a Measurement that may not be in the group's child list yet and
            // adds it to the panel.
            return new Measurement(croppedFile, group);
        }
        return cropOrReloadedMeasurement;
    }

    /**
     * Pending changes are applied first, so the exported workflow matches the current data. The
     * workflow is then written to a temporary file and sent with the chosen segmentation nodes to
     * mask their pixels.
     */
    private static Object dataTransformMaskPixels(BreezeProgressManager breezeProgressManager1, Measurement measurement, List<SegmentationNode> segmentationNodeList) {
        ApplyChanges.applyChangesOnNeeded(breezeProgressManager1, Collections.singletonList(measurement));
        final Workflow workflow = measurement.getWorkflow();
        final File multiSamplerJsonFile = FileHelper.createTempFileInWorkspace("xml");
        PPExportBreezeRuntime.export(BreezeProgressManager.createEmpty(), workflow, workflow.getName(), "", multiSamplerJsonFile, new RtPredictionMode(RtPredictionMode.PredictionMode.Rgb), workflow.getSegmentationLevel(), workflow.isParallelMeasurementSegmentation(), workflow.isIncludeChildObjects(), false, null, true, false, null);
        TcpManager.getInstance().transformDataMaskPixels(breezeProgressManager1, Collections.singletonList(measurement), !measurement.hasBackup(), multiSamplerJsonFile, segmentationNodeList);
        return null;
    }

    /**
     * Smooths on the server with the given percent; the flag is true only while no backup exists,
     * as in the other in-place transforms.
     */
    private static Object dataTransformSmooth(BreezeProgressManager breezeProgressManager1, Measurement measurement, int percent) {
        TcpManager.getInstance().transformDataSmooth(breezeProgressManager1, Collections.singletonList(measurement), !measurement.hasBackup(), percent);
        return null;
    }

    /**
     * Returns true only if every measurement has a backup and, when realign is set, is also
     * multi-camera. An empty list returns true.
     */
    private static boolean hasBackup(List<Measurement> measurementList, boolean realign) {
        for (Measurement measurement : measurementList) {
            if (!measurement.hasBackup() || realign && !measurement.isMultiCamera()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one menu button whose click collects input, then calls transformImagesWithProgress. The
     * prompt chooses the dialog: null runs at once with null input; "confirm" shows yes/no;
     * "wavelength" and "cropspectrum" show band pickers; any other text is a question with a text
     * field prefilled with defaultText. The band names for the pickers come from the first
     * measurement.
     */
    private static void addTransformButton(EntryMainPanel entryMainPanel, BreezeContextMenu breezeContextMenu, List<Measurement> measurementList, final String buttonText, final String confirmText, final String defaultText, TransformCallback transformCallback, boolean transformReferences, boolean updateImmediately, EntryPopupCallback entryPopupCallback) {
        final BreezeFrame breezeFrame = entryMainPanel.getFrame();
        breezeContextMenu.addButtonCloseClick(buttonText, () -> {
            if (confirmText != null) {
                Measurement measurement = measurementList.getFirst();
                BandNames bandNames = measurement.getBandNames();
                if (confirmText.equals("confirm")) {
                    BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                            .setColor(entryMainPanel.getPageColor())
                            .setTitle("Confirm")
                            .setText("Confirm " + buttonText)
                            .setActionListener(optionButton -> {
                                transformImagesWithProgress(entryMainPanel, measurementList, buttonText, transformCallback, optionButton.result(), transformReferences, updateImmediately, entryPopupCallback, breezeFrame);
                            }));
                } else if (confirmText.equals("wavelength")) {
                    final boolean[] masked = bandNames.getMatchingIndexes(BandNames.WATER_ABSORPTION_RANGES);
                    BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                            .setColor(BreezeType.Settings.getColor())
                            .setTitle("Select wavelengths to mask - included wavelengths are removed from the image")
                            .setCustomPanel(new SpectralRoiInputField.SpectralROIInputPanel(bandNames, masked, measurement.getRootSample()))
                            .setActionListener(optionButton -> {
                                transformImagesWithProgress(entryMainPanel, measurementList, buttonText, transformCallback, optionButton.result(), transformReferences, updateImmediately, entryPopupCallback, breezeFrame);
                            }));
                } else if (confirmText.equals("cropspectrum")) {
                    BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                            .setColor(BreezeType.Settings.getColor())
                            .setTitle("Select wavelengths to crop - excluded wavelengths are removed from the image")
                            .setCustomPanel(new SpectralRoiInputField.SpectralROIInputPanel(bandNames, new ArrayList<>(), measurement.getRootSample()))
                            .setActionListener(optionButton -> {
                                transformImagesWithProgress(entryMainPanel, measurementList, buttonText, transformCallback, optionButton.result(), transformReferences, updateImmediately, entryPopupCallback, breezeFrame);
                            }));
                } else {
                    BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                            .setColor(entryMainPanel.getPageColor())
                            .setTitle("Option")
                            .setText(confirmText)
                            .setInputObject(defaultText)
                            .setActionListener(optionButton -> {
                                transformImagesWithProgress(entryMainPanel, measurementList, buttonText, transformCallback, optionButton.result(), transformReferences, updateImmediately, entryPopupCallback, breezeFrame);
                            }));

                }
            } else {
                transformImagesWithProgress(entryMainPanel, measurementList, buttonText, transformCallback, null, transformReferences, updateImmediately, entryPopupCallback, breezeFrame);
            }
        });
    }

    /**
     * Runs transformImages in a cancellable progress dialog titled with the button text plus "
     * image(s)".
     */
    public static void transformImagesWithProgress(final EntryMainPanel entryMainPanel, final List<Measurement> measurementList, final String buttonText, final TransformCallback transformCallback, final Object inputObject, final boolean transformReferences, final boolean updateImmediately, final EntryPopupCallback entryPopupCallback, final BreezeFrame breezeFrame) {
        BreezeProgressDialog.startProgressWithCancel(breezeFrame, new ProgressAction() {
            @Override
            public void runAction() {
                transformImages(entryMainPanel, measurementList, getProgressManager(), buttonText, transformCallback, inputObject, transformReferences, updateImmediately, entryPopupCallback);
            }
        }, buttonText + " image(s)");
    }

    /**
     * Applies the callback to each measurement in order and stops at the next one after a cancel.
     * Width and field of view are read before the transform so metadata can be scaled afterwards.
     * Caches, thumbnails and result files of the saved measurement are cleared. Changes are then
     * applied only to the measurements processed before the loop ended.
     */
    private static void transformImages(EntryMainPanel entryMainPanel, List<Measurement> measurementList, BreezeProgressManager progressManager, String buttonText, TransformCallback transformCallback, Object inputObject, boolean transformReferences, boolean updateImmediately, EntryPopupCallback entryPopupCallback) {
        final int stepGroupId = progressManager.setGroupMaximumAndReset(measurementList.size());
        List<Measurement> transformedMeasurements = new ArrayList<>();
        progressManager.setInfoText(buttonText + " image(s)");
        for (Measurement measurement : measurementList) {
            if (progressManager.isAborted()) {
                break;
            }
            final int oldWidth = measurement.rawFileThrowIfNotExists().header().pixelWidth().value;
            Double oldFieldOfView = measurement.getMetaProperties().getMetaNumberNullIfMissing("FieldOfView");
            final Measurement savedMeasurement = MeasurementPopup.transformAndSave(transformCallback, progressManager, measurement, measurement.rawFile(), inputObject);
            // References are transformed with the same input. An empty white reference is skipped,
            // while the dark reference is always passed, and the values returned for references
            // are ignored.
            if (transformReferences && measurement.hasReferences()) {
                SpectralReference.WhiteReference whiteReference = measurement.whiteReference();
                if (!whiteReference.isEmpty()) {
                    MeasurementPopup.transformAndSave(transformCallback, progressManager, measurement, whiteReference, inputObject);
                }
                MeasurementPopup.transformAndSave(transformCallback, progressManager, measurement, measurement.darkReference(), inputObject);
            }
            // A result not yet in its group's child list, such as a spectral crop, is added to the
            // panel.
            if (!savedMeasurement.getParent().getChildList().contains(savedMeasurement)) {
                entryMainPanel.addEntry(savedMeasurement);
            }
            ThumbnailManager.deleteAndRemoveMeasurementImageFromCache(savedMeasurement);
            savedMeasurement.clearCache();
            PixelDataHelper.clearSpectralMatrixCache();
            DataSetCache.clearParents(savedMeasurement);
            savedMeasurement.deleteResultFiles();
            // An immediate update reloads the measurement from disk; otherwise its width and
            // field-of-view metadata are recomputed from the old values and the new header, then
            // saved.
            if (updateImmediately) {
                savedMeasurement.reload(true);
            } else {
                RawCropHelper.updateMetaProperties(savedMeasurement, oldWidth, oldFieldOfView, savedMeasurement.rawFile().header());
                savedMeasurement.save();
            }
            transformedMeasurements.add(savedMeasurement);
            progressManager.incStepGroup(stepGroupId);
        }
        ApplyChanges.applyChangesFull(progressManager, transformedMeasurements);
        entryMainPanel.getEntryList().repaint();
        entryPopupCallback.onFinished("Update Image");
        entryMainPanel.setDirty(true);
    }

    /**
     * Interprets the callback result. A FrameCube is written over the given raw file, which may be
     * a reference, and the source measurement is returned. A Measurement, for example a crop's new
     * measurement, is returned as is. Anything else, including null, returns the source
     * measurement.
     */
    private static Measurement transformAndSave(TransformCallback transformCallback, BreezeProgressManager progressManager, Measurement measurement, RawFile rawFile, Object inputObject) {
        Object outputObject = transformCallback.onAction(progressManager, measurement, rawFile, inputObject);
        if (outputObject instanceof FrameCube) {
            FrameCube frameCube = (FrameCube) outputObject;
            frameCube.save(rawFile.file());
            return measurement;
        }
        if (outputObject instanceof Measurement) {
            return (Measurement) outputObject;
        }
        return measurement;
    }

    /**
     * Sums the sample counts of the current level over all measurements; an empty list gives 0.
     */
    private static int getTotalSamples(List<Measurement> measurementList) {
        int totalSamples = 0;
        for (Measurement measurement : measurementList) {
            List<Sample> sampleList = measurement.getSamplesForCurrentLevel();
            totalSamples += sampleList.size();
        }
        return totalSamples;
    }

    /**
     * Called when an action has finished, with a short label such as "Update Image" or "Merged".
     */
    public interface EntryPopupCallback {
        void onFinished(String buttonText);
    }

    /**
     * Performs one transform. The type of the returned object decides how transformAndSave stores
     * the result.
     */
    public interface TransformCallback {
        Object onAction(BreezeProgressManager progressManager, Measurement measurement, RawFile rawFile, Object inputObject);
    }

    /**
     * Confirmation panel for the Core Scanner merge. It lists the measurements, notes any that
     * were dropped, and asks for a name that defaults to a unique name in the first measurement's
     * group.
     */
    public static class HySpexMergePanel extends AbstractBreezeCustomPanel {
        BreezeInputField nameInputField;
        List<Measurement> measurements;

        public HySpexMergePanel(List<Measurement> measurements, boolean hasUnsupportedFilesRemoved) {
            this.measurements = measurements;
            setLayout(new GridBagLayout());
            setOpaque(false);
            setPreferredSize(new Dimension(600, 500));
            StringBuilder builder = new StringBuilder();
            builder.append("These measurements will be merged and co-aligned into a single data cube:\n\n");
            for (Measurement measurement : measurements) {
                builder.append(measurement).append("\n");
            }
            builder.append("\n");
            if (hasUnsupportedFilesRemoved) {
                builder.append("Other, unsupported measurements have been removed from the selection. ");
            }
            builder.append("This can take a few minutes.");
            int y = 0;
            BreezeTextArea textField = new BreezeTextArea();
            textField.setFont(new Font(textField.getFont().getFontName(), textField.getFont().getStyle(), 12));
            textField.setEditable(false);
            textField.setTextBackground(BreezeTheme.getInstance().getPanelBackground());
            textField.setBorder(BorderFactory.createEmptyBorder());
            textField.setText(builder.toString());
            // The text area takes row 0 and y is incremented so the name field goes on the next
            // row.
            add(textField, GridBagHelper.createWithWeigthX1(y++, new Insets(0, 0, 0, 0)));
            final Group group = measurements.getFirst().getParent();
            final String uniqueName = HySpexMergeHelper.getUniqueMeasurementNameForMerge(measurements);
            add(nameInputField = new BreezeInputField("Merged measurement name", EntryMainHelper.getUniqueName(uniqueName, group.getChildList()), ""), GridBagHelper.createWithWeigthX1(y, new Insets(20, 0, 0, 0)));
        }

        /**
         * Validates the name, which throws InvalidPathException, then asks the server to merge.
         * The result is whatever getMerged finds last in the first measurement's group after
         * syncing.
         */
        public Measurement merge(BreezeProgressManager progressManager) {
            final String newName = nameInputField.getValue();
            FileHelper.checkValidNameOrThrow(newName);
            TcpManager.getInstance().transformDataHySpexMerge(progressManager, measurements, Camera.TransformAlgorithm.MergeSeparateFilesHySpex, newName);
            return MeasurementPopup.getMerged(progressManager, measurements.getFirst().getParent());
        }

        @Override
        public Object getResult() {
            // No result object is returned; callers cast the panel and call merge instead.
            return null;
        }

        @Override
        public boolean usePreferredSize() {
            return true;
        }
    }

    /**
     * Dialog panel for the generic merge. It holds the name, the merge mode and the multi-camera
     * settings, and apply performs the merge.
     */
    public static class MergePanel extends AbstractBreezeCustomPanel {

        private final List<Measurement> measurements;
        private final BreezeComboBoxInputField<Camera.MultiCameraMode> methodComboBox = new BreezeComboBoxInputField<>("Merge method");
        /**
         * Static, so the last chosen mode is shared by every MergePanel for the life of the
         * program, starting at ScaleDown.
         */
        private static Camera.MultiCameraMode lastMultiCameraMode = Camera.MultiCameraMode.ScaleDown;
        private final BreezeInputField nameInputField;
        private final Group group;
        private MultiCameraSettingsPanel multiCameraSettingsPanel;

        public MergePanel(List<Measurement> measurements) {
            this.measurements = measurements;
            // Sorts the caller's list in place by the numeric value of each measurement's first
            // band name. For example, first bands "900" and "450" put the "450" measurement first.
            // Pairs with a non-numeric name compare equal and keep their order.
            measurements.sort((m1, m2) -> {
                final String n1 = m1.getBandNames().get(0);
                final String n2 = m2.getBandNames().get(0);
                if (RtDataFormat.isNumber(n1) && RtDataFormat.isNumber(n2)) {
                    return Double.compare(RtDataFormat.toNumber(n1), RtDataFormat.toNumber(n2));
                }
                return 0;
            });
            group = measurements.getFirst().getParent();
            setLayout(new GridBagLayout());
            setOpaque(false);
            setPreferredSize(new Dimension(700, 650));
            int y = 0;
            JLabel label = new JLabel("Merge data from two or more images into a new measurement.");
            label.setFont(new Font(label.getFont().getFontName(), label.getFont().getStyle(), 12));
            add(new BreezeExternalLinkPanel(label, "merging-images"), GridBagHelper.createWithWeigthX1(y++, new Insets(20, 0, 20, 0)));
            // The default name joins the sorted names, for example "Merged_A_B", made unique in
            // the group.
            String name = "Merged_" + measurements.stream().map(Measurement::getName).collect(Collectors.joining("_"));
            add(nameInputField = new BreezeInputField("New measurement name", EntryMainHelper.getUniqueName(name, group.getChildList()), ""), GridBagHelper.createWithWeigthX1(y++, new Insets(20, 0, 0, 0)));
            methodComboBox.setLabelWidth(110);
            add(methodComboBox, GridBagHelper.createWithWeigthX1(y++, new Insets(20, 0, 0, 0)));
            methodComboBox.addItem(Camera.MultiCameraMode.ScaleUp);
            methodComboBox.addItem(Camera.MultiCameraMode.ScaleDown);
            methodComboBox.addItem(Camera.MultiCameraMode.Parallel);
            // The listener is registered after the items are added. Selection is restored only
            // after multiCameraSettingsPanel exists, because the listener calls that panel.
            methodComboBox.setChangedListener(value -> {
                lastMultiCameraMode = value;
                multiCameraSettingsPanel.setMultiCameraMode(value);
            });

            multiCameraSettingsPanel = new MultiCameraSettingsPanel(BreezeFrame.getInstance(), false);
            add(multiCameraSettingsPanel, GridBagHelper.createLast(y, new Insets(20, 0, 0, 0)));

            methodComboBox.setSelectedItem(lastMultiCameraMode);
        }

        public ImmutablePair<Measurement, TcpManager.CommandErrorException> apply(BreezeProgressManager progressManager) {
            TcpManager.CommandErrorException commandErrorException = null;
            final Workflow workflow = ApplyChanges.createWorkflow(measurements, false);
            final File multiSamplerJsonFile = ApplyChanges.createRuntimeWorkflow(progressManager, workflow);

            Camera.MultiCameraMode multiCameraMode = methodComboBox.getValue();

            // The typed name is made unique again at apply time, so a name taken meanwhile does
            // not overwrite an existing measurement.
            TcpManager.getInstance().merge(progressManager, multiSamplerJsonFile, measurements, multiCameraMode.name(), new File(group.getFolder(), EntryMainHelper.getUniqueName(nameInputField.getValue(), group.getChildList())));

            Measurement measurement = MeasurementPopup.getMerged(progressManager, group);
            if (measurement != null){
                // Realignment runs only for scaling modes. Its error is returned to the caller
                // rather than thrown, so the merge result is still applied and shown.
                if (multiCameraMode.isScale()){
                    commandErrorException = multiCameraSettingsPanel.realignMergedData(progressManager, measurement);
                }
                ApplyChanges.applyChangesFull(progressManager, List.of(measurement));
            }
            return ImmutablePair.of(measurement, commandErrorException);
        }

        @Override
        public Object getResult() {
            return null;
        }

        @Override
        public boolean usePreferredSize() {
            return true;
        }
    }

    /**
     * Syncs the group with the files on disk and returns its last child as the new result. It
     * relies on the merged measurement being last after the sync. An empty group gives null, and a
     * last child that is not a Measurement throws ClassCastException.
     */
    private static Measurement getMerged(BreezeProgressManager progressManager, Group group) {
        group.syncToExisting(progressManager);
        int size = group.getChildList().size();
        if (size > 0) {
            return (Measurement) group.getChildList().get(size - 1);
        }
        return null;
    }
}
