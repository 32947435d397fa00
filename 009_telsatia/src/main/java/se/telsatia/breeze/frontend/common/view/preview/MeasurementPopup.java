/*
 * Builds the context menu shown for selected measurements and entries, and carries out the actions
 * it offers, from renaming and opening in external tools to transforms, cropping, white reference
 * extraction, zooming and merging. showMeasurementsPopup creates the menu for the entry list and
 * hands it to addMeasurementsPopup, which adds items depending on what is selected and how many
 * measurements that selection holds. Most items open a dialog whose OK listener starts a progress
 * dialog. The work then runs inside a ProgressAction and ends by refreshing the entry list,
 * marking the panel dirty and reporting to an EntryPopupCallback. Every transform item goes
 * through addTransformButton, transformImagesWithProgress, transformImages and transformAndSave,
 * with a TransformCallback doing the change for each raw file. The nested panels collect merge
 * options, and getMerged takes the last child of a resynced group as the merge result.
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

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.realtime.segmentation.spatial.ManualSegmentation;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.average.AverageSpectrumMainPanel;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.raw.QgisLauncher;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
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
import se.telsatia.breeze.frontend.common.swing.dialog.WizardCustomPanel;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.main.record.measurement.RecordMeasurementPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.SpectralPanel;
import se.telsatia.breeze.frontend.main.settings.hardware.MultiCameraSettingsPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.hardware.camera.component.SpectralRoiInputField;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.raw.RawCropHelper;
import se.telsatia.breeze.util.raw.RawHelper;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.IniFileReader;

/**
 * This class holds static code for showing measurements popup menu
 */
public class MeasurementPopup {

    /**
     * Entry point for a right click in the entry list. It builds a red context menu and fills it
     * through addMeasurementsPopup, using a callback that only marks the panel dirty. It then
     * appends Select all and Delete. The menu is added as a page and positioned only when resize()
     * reports true.
     */
    public static void showMeasurementsPopup(EntryMainItemPanel mainPanel, List<Object> selected, MouseEvent e) {
        // check for record measurement
        if (mainPanel instanceof RecordMeasurementPanel) {
            // On a record measurement panel, a placeholder as the first selected item means there
            // is no real measurement under the cursor, so no menu is built at all. Only the first
            // selected item is checked.
            if (selected.getFirst() instanceof EntryMeasurementPanel.EmptyMeasurement) {
                return;
            }
        }

        BreezeFrame frame = mainPanel.getFrame();
        BreezeContextMenu menu = new BreezeContextMenu(frame, Color.red);
        // No preview panel is passed here, so the Zoom, Move samples and Spectral Viewer items,
        // which are added only for a preview, never appear in this menu.
        addMeasurementsPopup(frame, mainPanel, null, selected, menu, e.getPoint(), s -> {
            mainPanel.setDirty(true);
        });

        menu.addSeparator();
        menu.addButtonCloseClick("Select all", () -> mainPanel.getEntryList().selectAll());
        // The item is always added but is enabled only for users with the CanDelete right. It acts
        // on mainPanel.getSelectedEntry(), not on the selected list passed to this method.
        menu.addButtonCloseClick("Delete", () -> mainPanel.entryDeleteClicked(mainPanel.getSelectedEntry()))
                .setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.CanDelete));
        // The built menu is shown and positioned at the mouse event only when resize() returns
        // true.
        if (menu.resize()) {
            frame.addPage(menu);
            menu.setPositionLater(e);
        }
    }

    /**
     * Adds every selection-dependent item to menu. measurements is the Measurement subset of
     * selected, and its first element serves as the primary measurement for items that need one
     * reference. previewPanel may be null, which leaves out the preview-only items. mousePosition
     * is used only by Move samples. callback receives an action label such as Update Image or
     * Merged once the work has finished.
     */
    public static void addMeasurementsPopup(BreezeFrame frame, EntryMainPanel mainPanel, PreviewPanel previewPanel, List<Object> selected, BreezeContextMenu menu, Point mousePosition, EntryPopupCallback callback) {
        // get the measurements from the list
        List<Measurement> measurements = Measurement.getMeasurements(selected);

        // check for single entry
        if (selected.size() == 1 && selected.getFirst() instanceof Entry) {
            // Rename is offered only when exactly one item is selected and that item is an Entry.
            Entry singleEntry = (Entry) selected.getFirst();

            // action: rename
            menu.addButtonCloseClick("Rename", () -> {
                // build the dialog
                AbstractBreezeDialog.ConfigBuilder configBuilder = AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig();
                configBuilder.setColor(mainPanel.getPageColor());
                configBuilder.setTitle("Rename");
                configBuilder.setText("Enter new name:");
                // The input field starts with the current name, so pressing OK without editing
                // changes nothing.
                configBuilder.setInputObject(singleEntry.getName());

                // the event will be fired if the user press the OK button
                configBuilder.setActionListener(event -> {
                    try {
                        // get the text,  check that the text is valid,  just ignore the rest
                        String newName = event.getInputText();
                        // An empty name, or a name equal to the current one, is ignored silently,
                        // with no dialog and no call to rename. Any other name is validated first,
                        // so rename is never reached with a name that checkValidNameOrThrow
                        // rejects.
                        if (!newName.isEmpty() && !newName.equals(singleEntry.getName())) {
                            FileHelper.checkValidNameOrThrow(newName);

                            // The title is updated and the toast is shown only after rename
                            // returns without throwing.
                            singleEntry.rename(newName);
                            mainPanel.setFormatedTitle(singleEntry);
                            ToastHandler.getInstance().showToast(frame, "Renamed");
                        }
                    } catch (InvalidPathException ex) {
                        // Reached when the name is not allowed as a path. The message quotes the
                        // entry's current name, and the failure is logged as an error.
                        AbstractBreezeDialog.ConfigBuilder config = AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig();
                        config.setColor(mainPanel.getPageColor());
                        config.setTitle("Rename failed");
                        String illegalName = singleEntry.toString();
                        config.setText("'" + illegalName + "' could not be renamed on disk since the chosen name is not allowed" + "\n\n" + "Avoid special characters like \\ / : * ? \" < > | ;");
                        BreezeOptionDialog.showDialog(frame, config);
                        Logg.error("Rename failed", ex);
                    } catch (FileAlreadyExistsException ex) {
                        // name already exists
                        String newFileName = event.getInputText();
                        // This message quotes the new name instead, read again from the event,
                        // because that is the name that collides. Unlike the other two failures,
                        // this case is logged only at debug level.
                        AbstractBreezeDialog.ConfigBuilder config = AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig();
                        config.setColor(mainPanel.getPageColor());
                        config.setTitle("Rename failed");
                        config.setText("'" + newFileName + "' already exists." + "\n\n" + "Please choose another name and try again");
                        BreezeOptionDialog.showDialog(frame, config);
                        Logg.debug("Rename failed (the file '" + newFileName + "' already exists)");
                    } catch (Exception ex) {
                        // failed to rename
                        AbstractBreezeDialog.ConfigBuilder config = AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig();
                        // Any other failure ends up here. This broad clause must stay after the
                        // two specific ones, because Java rejects a catch of a subclass that
                        // follows a catch of its superclass.
                        config.setColor(mainPanel.getPageColor());
                        config.setTitle("Rename failed");
                        config.setText("'" + singleEntry.toString() + "' could not be renamed on disk" + "\n\n" + "Please close any explorer window or files that are opened and try again");
                        BreezeOptionDialog.showDialog(frame, config);
                        Logg.error("Rename failed", ex);
                    }
                });

                // Shows the input dialog. The listener above runs only when the user confirms with
                // OK.
                BreezeOptionDialog.showDialog(frame, configBuilder);
            });
        }

        /*
         * The first selected item is an entry
         */
        if (!selected.isEmpty() && selected.getFirst() instanceof Entry) {
            // This block only needs the first item to be an Entry, so Open in also appears for a
            // multi-selection. File Browser then opens the location of that first entry only.
            Entry singleEntry = (Entry) selected.getFirst();

            // other submenu
            menu.addSubMenu("Open in", openInMenu -> {
                // open in explorer
                openInMenu.addButtonCloseClick("File Browser", () -> FileHelper.openExplorerOnPath(singleEntry));

                // This return leaves only the submenu builder, not addMeasurementsPopup. Without
                // measurements the submenu holds just File Browser, while Evince and QGIS, when
                // available, receive every selected measurement.
                if (measurements.isEmpty()) {
                    return;
                }

                // open in Evince
                if (EvinceHelper.isEvinceAvailable()) {
                    openInMenu.addButtonCloseClick("Evince", () -> EvinceHelper.startEvince(measurements));
                }

                // open in QGIS
                if (QgisLauncher.isQgisInstalled()) {
                    // The launcher is built only if QGIS is installed, at the time the submenu is
                    // filled, and the button then reuses it.
                    QgisLauncher launcher = QgisLauncher.builder().build();
                    openInMenu.addButtonCloseClick("QGIS", () -> launcher.openMeasurementsAsLayers(measurements));
                }
            });
        }

        /*
         * No measurements selected
         * */
        if (measurements.isEmpty()) {
            // Every later item works on measurements, so a selection without any measurement gets
            // nothing further. That includes Merge Studies at the end.
            return;
        }

        // add separator line since we have measurements in the list
        menu.addSeparator();

        // also select the first measurement as primary for some methods
        Measurement primaryMeasurement = measurements.getFirst();

        // actions for all selected measurements
        menu.addButtonCloseClick("Apply Changes", () -> ApplyChanges.applyChanges(mainPanel.getFrame(), measurements));
        // After the bands are set, the callback is told to update the image, and the panel is
        // marked dirty and its list repainted.
        menu.addButtonCloseClick("Set RGB bands", () -> RgbBandPanel.setRgbBands(mainPanel, measurements, () -> {
            callback.onFinished("Update Image");
            mainPanel.setDirty(true);
            mainPanel.getEntryList().repaint();
        }));
        menu.addButtonCloseClick("Set reflectance target", () -> SpectralPanel.applyReflectanceTargetOnMeasurements(mainPanel, measurements));

        // hide the transform menu if we running client in product
        if (frame.getProduct().equals(UpdateHelper.Product.BreezeRuntimeClient)) {
            return;
        }

        // handle transformations for all selected measurements
        menu.addSubMenu("Transform", transformMenu -> {
            // Each binning item asks for a factor with 2 as default, and the typed text reaches
            // the lambda as o, parsed with toNumberInt. applyReferences is true for spectral
            // binning, pixel binning and mirror horizontal, so those also transform the white and
            // dark references. Frame binning and mirror vertical leave the references as they are.
            addTransformButton(mainPanel, transformMenu, measurements, "Spectral binning", "Enter binning factor", "2", (s, p, f, o) -> RawHelper.binSpectral(f, RtDataFormat.toNumberInt(o.toString())), true, false, callback);
            addTransformButton(mainPanel, transformMenu, measurements, "Pixel binning", "Enter binning factor", "2", (s, p, f, o) -> RawHelper.binSpatialPixels(f, RtDataFormat.toNumberInt(o.toString())), true, false, callback);
            addTransformButton(mainPanel, transformMenu, measurements, "Frames binning", "Enter binning factor", "2", (s, p, f, o) -> RawHelper.binSpatialFrames(f, RtDataFormat.toNumberInt(o.toString())), false, false, callback);

            transformMenu.addSeparator();
            addTransformButton(mainPanel, transformMenu, measurements, "Mirror horizontal", null, null, (s, p, f, o) -> RawHelper.mirrorHorizontal(f), true, false, callback);
            addTransformButton(mainPanel, transformMenu, measurements, "Mirror vertical", null, null, (s, p, f, o) -> RawHelper.mirrorVertical(f), false, false, callback);

            transformMenu.addSeparator();
            // Rotations go through dataTransform, which returns null, so transformAndSave writes
            // nothing locally. Their dataTransform flag is true, which makes transformImages
            // reload the measurement instead of rewriting its metadata.
            addTransformButton(mainPanel, transformMenu, measurements, "Rotate left", null, null, (s, p, f, o) -> dataTransform(s, p, Camera.TransformAlgorithm.RotateLeft), false, true, callback);
            addTransformButton(mainPanel, transformMenu, measurements, "Rotate right", null, null, (s, p, f, o) -> dataTransform(s, p, Camera.TransformAlgorithm.RotateRight), false, true, callback);

            transformMenu.addSeparator();
            // The confirm dialog passes its own result as o, which this lambda ignores.
            // pseudoReflectance receives only the progress manager and the measurement, and the
            // cube it returns is saved over the raw file.
            addTransformButton(mainPanel, transformMenu, measurements, "Pseudo reflectance", "confirm", null, (s, p, f, o) -> {
                return RawHelper.pseudoReflectance(s, p);
            }, false, false, callback);

            transformMenu.addSubMenu("Mask", maskMenu -> {
                // The wavelength dialog delivers a boolean[] with one flag per band, and
                // dataTransformMaskSpectrum turns it into the list of indexes to mask.
                addTransformButton(mainPanel, maskMenu, measurements, "Water absorption wavelengths", "wavelength", null, (s, p, f, o) -> dataTransformMaskSpectrum(s, p, (boolean[]) o), false, true, callback);

                // Segmentation nodes are collected only from the primary measurement's workflow.
                // Each resulting button still masks every selected measurement with the chosen
                // node.
                ArrayList<SegmentationNode> segmentationNodes = new ArrayList<>();
                SegmentationNode.addSegmentationsRecursive(segmentationNodes, primaryMeasurement.getWorkflow().getRoot());
                maskMenu.addSubMenu("Segmentation pixels", segmentationMenu -> {
                    for (SegmentationNode segmentationNode : segmentationNodes) {
                        addTransformButton(mainPanel, segmentationMenu, measurements, segmentationNode.getAliasOrNodeString(), null, null, (s, p, f, o) -> dataTransformMaskPixels(s, p, List.of(segmentationNode)), false, true, callback);
                    }
                });
            });

            // Smoothing is offered only when the feature flag is on. The three levels pass 5, 10
            // or 15 as sigma.
            if (BreezeFrame.isSmoothFeature()) {
                transformMenu.addSubMenu("Smooth", smoothMenu -> {
                    addTransformButton(mainPanel, smoothMenu, measurements, "Low - 5 px", null, null, (s, p, f, o) -> dataTransformSmooth(s, p, 5), false, true, callback);
                    addTransformButton(mainPanel, smoothMenu, measurements, "Medium - 10 px", null, null, (s, p, f, o) -> dataTransformSmooth(s, p, 10), false, true, callback);
                    addTransformButton(mainPanel, smoothMenu, measurements, "High - 15 px", null, null, (s, p, f, o) -> dataTransformSmooth(s, p, 15), false, true, callback);
                });
            }

            // The backup items need every selected measurement to have a backup, and Realign dual
            // camera also needs every one of them to be multi-camera. Delete backup asks for
            // confirmation first.
            if (hasBackup(measurements, false)) {
                transformMenu.addSeparator();
                addTransformButton(mainPanel, transformMenu, measurements, "Revert from backup", null, null, (s, p, f, o) -> RawHelper.revertBackup(s, p, f), false, true, callback);
                addTransformButton(mainPanel, transformMenu, measurements, "Delete backup", "confirm", null, (s, p, f, o) -> RawHelper.deleteBackup(p), false, true, callback);
                if (hasBackup(measurements, true)) {
                    transformMenu.addSeparator();
                    addTransformButton(mainPanel, transformMenu, measurements, "Realign dual camera", null, null, (s, p, f, o) -> RawHelper.realginBackup(s, p, f), false, true, callback);
                }
            }
        });

        // action: crop (single)
        if (measurements.size() == 1 && selected.getFirst() instanceof Measurement) {
            // Crop needs exactly one measurement and also requires the first selected item to be
            // that Measurement itself.
            Measurement singleMeasurement = (Measurement) selected.getFirst();
            menu.addButtonCloseClick("Crop", () -> cropImage(frame, mainPanel, callback, singleMeasurement));
        }

        // action: crop samples into measurements
        menu.addButtonCloseClick("Crop samples...", () -> {
            // The total is counted before the dialog opens, so the panel can show it and the
            // progress bar can use it as its maximum. It is not counted again after OK.
            int totalSampleNumber = getTotalSamples(measurements);

            // show the dialog
            AbstractBreezeDialog.ConfigBuilder config = AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig();
            config.setColor(mainPanel.getPageColor());
            config.setTitle("Crop samples into measurements");
            // The panel receives the measurement and sample counts. Its settings are read back in
            // runAction through getBreezeCustomPanel.
            config.setCustomPanel(new CropSamplesPanel(measurements.size(), totalSampleNumber));
            // note that if the user pushes OK,  this event will be fired. Otherwise not
            config.setActionListener(e -> {
                BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                    @Override
                    public void runAction() {
                        // get the custom panel
                        CropSamplesPanel cropSamplesPanel = (CropSamplesPanel) e.getBreezeCustomPanel();

                        // prepare the progress
                        BreezeProgressManager manager = getProgressManager();
                        // One progress group spans every sample of every measurement, and
                        // incStepGroup advances it once for each cropped sample.
                        int oneStepFromMax = manager.setGroupMaximumAndReset(totalSampleNumber);

                        // Collects each crop so that applyChangesFull can handle all new
                        // measurements in one call after the loops.
                        ArrayList<Measurement> cropedMeasurements = new ArrayList<>();

                        // loop all top level measurements
                        for (Measurement measurement : measurements) {
                            // get the original raw header
                            RawHeader rawHeader = measurement.rawFileThrowIfNotExists().header();
                            // The header just read comes from the source raw file. Reading it
                            // throws if that file is missing, which ends the whole action. The
                            // header is then given to updateBounds for each sample.
                            manager.setInfoText("Cropping " + measurement.getName() + " into samples");
                            // New names are made unique against this group's children. Each name
                            // is the source name, an underscore and the sample's recursive name
                            // with colons turned into underscores, so source A with sample S:1
                            // gives the base name A_S_1.
                            Group parentGroup = measurement.getParent();

                            // crop one measurement for each sample
                            for (Sample sample : measurement.getSamplesForCurrentLevel()) {
                                // get the area for this sample
                                Rectangle sampleBounds = sample.getSamplePath().getOrCreateGeneralPath().getBounds();

                                // update the bounds with the panel values
                                Rectangle area = cropSamplesPanel.updateBounds(sampleBounds, rawHeader);

                                // create an unique name for the new measurement that we want to create
                                Measurement cropped = RawCropHelper.createMeasurementUniqueName(measurement, parentGroup.getChildList(), measurement.getName() + "_" + sample.getRecursiveName(Sample.DefaultSampleLabel.SAMPLE_ONLY).replace(':', '_'));

                                // perform the crop, original -> cropped
                                RawCropHelper.cropImage(manager, area.x, area.y, area.x + area.width, area.y + area.height, measurement, cropped);
                                // The crop above passes right and bottom as x plus width and y
                                // plus height, so an area 10 wide and 20 high at (5, 7) runs from
                                // 5, 7 to 15, 27. Each cropped measurement is inserted into the
                                // list at once.
                                cropedMeasurements.add(cropped);
                                mainPanel.getEntryList().insertElement(cropped);

                                // increase the counters
                                manager.incStepGroup(oneStepFromMax);
                            }

                            // check if we should delete the original measurement
                            if (cropSamplesPanel.isDeleteMeasurement()) {
                                // The original is deleted only after every one of its samples has
                                // been cropped, since the loop above reads its raw data.
                                measurement.delete(true);
                                mainPanel.getEntryList().removeItem(measurement);
                            }
                        }

                        // apply changes on the new measurements (or resave)
                        ApplyChanges.applyChangesFull(manager, cropedMeasurements);

                        // Once all crops are done, the selection returns to the primary
                        // measurement and the panel is marked dirty.
                        mainPanel.selectEntry(primaryMeasurement);
                        mainPanel.setDirty(true);
                    }
                }, "Cropping samples into measurements");
            });
            // show the dialog here (when the config is filed)
            BreezeOptionDialog.showDialog(frame, config);
        });

        // actions for a single measurement
        if (measurements.size() == 1 && selected.getFirst() instanceof Measurement) {
            // Same condition as Crop, so primaryMeasurement is the only measurement here.
            Measurement singleMeasurement = primaryMeasurement;
            // action: extract white reference
            menu.addButtonCloseClick("Extract white reference", () -> extractWhiteReference(frame, mainPanel, singleMeasurement));

            // Zoom, Move samples and Spectral Viewer need the preview. The list menu passes null,
            // so these items are missing there.
            if (previewPanel != null) {
                // get the selected instances
                List<Sample> selectedSamples = previewPanel.getSelectedSamples();
                // add zoom menu
                menu.addSubMenu("Zoom", zoomMenu -> {
                    // The selected samples are read when the menu is built, and the
                    // zoom-to-selection item appears only if at least one sample is selected.
                    if (!selectedSamples.isEmpty()) {
                        zoomMenu.addButtonCloseClick("To selected sample(s)", () -> {
                            // calculate the zoom rectangles
                            int minX = Integer.MAX_VALUE;
                            // Takes the union of all selected sample bounds. Boxes at (10, 20)
                            // sized 30 by 40 and at (50, 5) sized 10 by 10 give x from 10 to 60
                            // and y from 5 to 60, so the zoom rectangle is (10, 5) sized 50 by 55.
                            // The maxima start at 0 and the minima at the largest int.
                            int minY = Integer.MAX_VALUE;
                            int maxX = 0;
                            int maxY = 0;
                            for (Sample sample : selectedSamples) {
                                Rectangle zoom = sample.getSamplePath().getOrCreateGeneralPath().getBounds();
                                minX = Math.min(minX, zoom.x);
                                minY = Math.min(minY, zoom.y);
                                maxX = Math.max(maxX, zoom.x + zoom.width);
                                maxY = Math.max(maxY, zoom.y + zoom.height);
                            }
                            previewPanel.zoomTo(new Rectangle(minX, minY, maxX - minX, maxY - minY));
                        });
                    }
                    zoomMenu.addButtonCloseClick("All", previewPanel::zoomAll);
                });

                if (!selectedSamples.isEmpty()) {
                    // Only the first selected sample decides this. Its segmentation hash looks up
                    // the node in the measurement's workflow, and Move samples is offered only
                    // when that node exists and uses ManualSegmentation.
                    SegmentationNode segmentationNode = singleMeasurement.getWorkflow().getSegmentationNodes().getSegmentation(selectedSamples.getFirst().getSegmentationHashId());
                    if (segmentationNode != null && segmentationNode.getFunction() instanceof ManualSegmentation) {
                        // Panning starts from the position where the menu was opened.
                        menu.addButtonCloseClick("Move samples(s)", () -> previewPanel.panSamples(mousePosition));
                    }
                }

                menu.addButtonCloseClick("Spectral Viewer", () -> {
                    // Opens the spectral viewer for this one measurement in a dialog without
                    // buttons, passing the measurement's workflow and 0.95 to
                    // ViewPanelCustomPanel.
                    AverageSpectrumMainPanel averagePanelFactory = new AverageSpectrumMainPanel(mainPanel, singleMeasurement, "");
                    ViewPanelCustomPanel viewPanelCustomPanel = new ViewPanelCustomPanel(averagePanelFactory, singleMeasurement.getWorkflow(), 0.95);
                    AbstractBreezeDialog.ConfigBuilder configBuilder = AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION.createConfig();
                    configBuilder.setColor(mainPanel.getPageColor());
                    configBuilder.setTitle("Spectral Viewer");
                    configBuilder.setCustomPanel(viewPanelCustomPanel);
                    BreezeOptionDialog.showDialog(frame, configBuilder);
                });
            }
        }

        /*
         * Merge support
         * */
        if (measurements.size() > 1 && selected.getFirst() instanceof Measurement) {
            // check for HySpex data
            if (HySpexMergeHelper.comesFromCoreScanner(measurements)) {
                // Merging needs more than one measurement and a Measurement as the first selected
                // item. Data that comes from the core scanner gets this dedicated merge, and all
                // other data gets the generic Merge below.
                menu.addButtonCloseClick("Merge Core Scanner data", () -> {
                    // restricted to the HySpex camera
                    if (!IniFileReader.getInstance().isCameraInstalled("HySpex SDK") && !IniFileReader.getInstance().isEmpty()) {
                        // The merge is blocked only when the HySpex SDK camera is not installed
                        // and the ini file is not empty, so an empty ini file lets it continue.
                        AbstractBreezeDialog.ConfigBuilder configBuilder = AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig();
                        configBuilder.setColor(mainPanel.getPageColor());
                        configBuilder.setTitle("Merge Core Scanner data");
                        configBuilder.setText("Merging core scanner data is only available when the HySpex camera has been selected when installing Breeze.");
                        BreezeOptionDialog.showDialog(frame, configBuilder);
                        return;
                    }

                    // check mergeable state
                    if (!HySpexMergeHelper.areMergeable(measurements)) {
                        // areMergeable judges the selection as a whole. The message names SWIR,
                        // VNIR and Profiler as required.
                        AbstractBreezeDialog.ConfigBuilder configBuilder = AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig();
                        configBuilder.setColor(mainPanel.getPageColor());
                        configBuilder.setTitle("Merge Core Scanner data");
                        configBuilder.setText("At minimum, the SWIR, VNIR and Profiler measurements are needed to merge Core Scanner data. Select those and try again.\n\nLWIR, MWIR are optional. The Sony ICLE RGB image is never merged.");
                        BreezeOptionDialog.showDialog(frame, configBuilder);
                        return;
                    }

                    // Measurements that the helper does not accept are dropped. hasUnsupported is
                    // true when any were dropped, and the panel then mentions this.
                    List<Measurement> goodMeasurements = HySpexMergeHelper.filterMergeableMeasurements(measurements);
                    boolean hasUnsupported = measurements.size() > goodMeasurements.size();
                    AbstractBreezeDialog.ConfigBuilder configBuilder = AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig();
                    configBuilder.setColor(mainPanel.getPageColor());
                    configBuilder.setTitle("Merge Core Scanner data");
                    configBuilder.setCustomPanel(new HySpexMergePanel(goodMeasurements, hasUnsupported));
                    // This merge runs with startProgress, which has no cancel option, unlike the
                    // generic merge and the transforms.
                    configBuilder.setActionListener(evt -> BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
                        @Override
                        public void runAction() {
                            try { // catch exception if file could not be created
                                BreezeProgressManager progressManager = getProgressManager();
                                // get the panel
                                HySpexMergePanel mergePanel = (HySpexMergePanel) evt.getBreezeCustomPanel();
                                // merge validates the typed name before anything is sent. An
                                // invalid name throws InvalidPathException, which is caught below
                                // to show the illegal name dialog.
                                Measurement mergedMeasurement = mergePanel.merge(progressManager);

                                // A null result means the parent group had no children after
                                // syncing. It is reported by throwing an information message out
                                // of runAction.
                                if (mergedMeasurement != null) {
                                    callback.onFinished("Update Image");
                                    // The callback fires before updateMeasurement applies the
                                    // changes and selects the merged measurement.
                                    updateMeasurement(mainPanel, progressManager, mergedMeasurement);

                                } else {
                                    throw new ErrorHandler.InformationMessageException("The merged measurement was not found.");
                                }
                            } catch (InvalidPathException ex) {
                                AbstractBreezeDialog.ConfigBuilder config = AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig();
                                config.setColor(mainPanel.getPageColor());
                                config.setTitle("Illegal name");
                                config.setText("The name cannot contain special characters like \\ / : * ? \" < > | ;");
                                BreezeOptionDialog.showDialog(frame, config);
                            }

                        }
                    }, "Merging Core Scanner data..."));
                    BreezeOptionDialog.showDialog(frame, configBuilder);
                });
            } else {
                // Generic merge for every other selection of several measurements.
                menu.addButtonCloseClick("Merge", () -> {
                    AbstractBreezeDialog.ConfigBuilder configBuilder = AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig();
                    configBuilder.setColor(mainPanel.getPageColor());
                    configBuilder.setTitle("Merge");
                    // MergePanel sorts the given list in place by its first band, so the
                    // measurements list captured by this menu is reordered as well.
                    configBuilder.setCustomPanel(new MergePanel(measurements));
                    configBuilder.setActionListener(evt -> BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
                        @Override
                        public void runAction() {
                            MergePanel mergePanel = (MergePanel) evt.getBreezeCustomPanel();
                            // apply returns the merged measurement, which may be null, together
                            // with any realignment error, which may also be null.
                            ImmutablePair<Measurement, TcpManager.CommandErrorException> pair = mergePanel.apply(getProgressManager());
                            callback.onFinished("Update Image");
                            mainPanel.getEntryList().sort();
                            // The list is sorted and the result selected before the error check,
                            // so the merged measurement is already in place when a realignment
                            // error is then thrown as an information message carrying the reply
                            // text.
                            mainPanel.getEntryList().setSelectedValue(pair.left);
                            mainPanel.setDirty(true);
                            mainPanel.getEntryList().repaint();
                            if (pair.right != null) {
                                throw new ErrorHandler.InformationMessageException(pair.right.getReply().getMessage());
                            }
                        }
                    }, "Merging"));
                    BreezeOptionDialog.showDialog(frame, configBuilder);
                });
            }
        }

        /*
         * Merge studies
         * */
        if (selected.size() > 1 && selected.getFirst() instanceof Workflow) {
            // Study merging needs more than one item and a Workflow as the first one. The dialog
            // lists every selected item on its own line and proposes Merged Study, made unique
            // against the selection.
            menu.addButtonCloseClick("Merge Studies", () -> {
                StringBuilder text = new StringBuilder();
                for (Object object : selected) {
                    text.append("\n").append(object.toString());
                }

                AbstractBreezeDialog.ConfigBuilder configBuilder = AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig();
                configBuilder.setColor(mainPanel.getPageColor());
                configBuilder.setTitle("Merge Studies");
                configBuilder.setText("Do you want to merge:\n" + text + "\n\nInto one study?");
                configBuilder.setInputObject(EntryMainHelper.getUniqueName("Merged Study", selected));
                configBuilder.setActionListener(evt -> BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
                    @Override
                    public void runAction() {
                        // The typed name becomes the name of the merged study. The new workflow is
                        // added to the panel before the callback reports Merged.
                        Workflow mergedWorkflow = WorkflowMergeHandler.merge(getProgressManager(), WorkflowMergeHandler.getWorkflows(selected), evt.getInputText());
                        mainPanel.addEntry(mergedWorkflow);
                        callback.onFinished("Merged");
                        mainPanel.setDirty(true);
                    }
                }, "Merging"));
                BreezeOptionDialog.showDialog(frame, configBuilder);
            });
        }
    }

    /**
     * Opens the crop dialog for one measurement and reuses the stored inset positions for
     * segmentation crops. On OK the crop either goes into a new measurement, after a second dialog
     * asks for its name, or overwrites the source. In both cases the current insets are stored for
     * the next crop.
     */
    public static void cropImage(BreezeFrame frame, EntryMainPanel mainPanel, EntryPopupCallback callback, Measurement singleMeasurement) {
        AbstractBreezeDialog.ConfigBuilder config = AbstractBreezeDialog.MessageType.POPUP_OPTION.createConfig();
        config.setColor(mainPanel.getPageColor());
        config.setTitle("Crop Image");
        config.setCustomPanel(CropImagePanel.useStoredPositions(singleMeasurement.getThumbnailFile(), InsetsPanel.InsetsType.Segmentation));
        config.setActionListener(evt -> {
            // keep track of the panel
            CropImagePanel cropImage = (CropImagePanel) evt.getBreezeCustomPanel();
            // The panel's choice decides between a new measurement and cropping the source itself.
            if (cropImage.saveAsNewMeasurement()) {
                List<Entry> list = mainPanel.getEntryList().getList();
                AbstractBreezeDialog.ConfigBuilder configInner = AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig();
                configInner.setColor(mainPanel.getPageColor());
                configInner.setTitle("New measurement");
                configInner.setText("Enter name for the cropped measurement:");
                // The default name is the source name with _crop appended, made unique within the
                // entry list, so M becomes M_crop unless that name is taken.
                configInner.setInputObject(EntryMainHelper.getUniqueName(singleMeasurement.getName() + "_crop", list));
                configInner.setActionListener(innerEvent -> {
                    // get the name
                    String name = innerEvent.result().toString();

                    // action for crop with grid
                    if (cropImage.hasGrid()) {
                        // With a grid, the helper creates the measurements from the typed name
                        // itself. Without one, a single new measurement is created first and then
                        // used as the crop target.
                        RawCropHelper.cropMeasurementIntoGrid(frame, mainPanel, singleMeasurement, list, cropImage, callback, name);
                    } else {
                        Measurement newMeasurement = RawCropHelper.createMeasurement(singleMeasurement, list, name);
                        RawCropHelper.crop(frame, mainPanel, cropImage, singleMeasurement, newMeasurement, callback);
                    }
                });
                BreezeOptionDialog.showDialog(frame, configInner);
            } else {
                // Source and target are the same measurement here, so the crop replaces its own
                // data.
                RawCropHelper.crop(frame, mainPanel, cropImage, singleMeasurement, singleMeasurement, callback);
            }

            // store the inset positions between crop tasks
            cropImage.storePositions();
        });
        BreezeOptionDialog.showDialog(frame, config);
    }

    /**
     * Runs a two-step wizard: the first step picks the white area on the thumbnail, and the second
     * sets the calibrated reflectance target. After OK, a progress task extracts a white reference
     * from that region into a temporary file and checks its quality with a camera built from the
     * measurement. Only when that check completes is the file moved to the measurement's white
     * reference location, after which the reflectance step runs.
     */
    public static void extractWhiteReference(BreezeFrame frame, EntryMainPanel mainPanel, Measurement singleMeasurement) {
        AbstractBreezeDialog.ConfigBuilder config = AbstractBreezeDialog.MessageType.WIZARD_OPTION.createConfig();
        config.setColor(mainPanel.getPageColor());
        WizardCustomPanel wizardPanel = new WizardCustomPanel(new String[]{"Select white reference", "Set calibrated reflectance target"},
                new CropImagePanel(singleMeasurement.getThumbnailFile(), InsetsPanel.InsetsType.WhiteReference),
                new SpectralPanel.ReflectanceTargetPanel(mainPanel, List.of(singleMeasurement)));
        config.setCustomPanel(wizardPanel);
        config.setActionListener(action -> {
            // keep track of the panel
            WizardCustomPanel panel = (WizardCustomPanel) action.getBreezeCustomPanel();
            // start the progress
            BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                @Override
                public void runAction() {
                    // get panel 1 for wizard
                    CropImagePanel cropImagePanel = (CropImagePanel) panel.getPanel(0);

                    // create a place for the extracted white reference
                    File lightReference = FileHelper.createTempFileInWorkspace("raw");

                    // perform the extract
                    RawHelper.extractWhite(singleMeasurement.rawFile().file(), lightReference, singleMeasurement.darkReference().file(), new int[]{cropImagePanel.top(), cropImagePanel.bottomPos(), cropImagePanel.left(), cropImagePanel.rightPos()});

                    // create a camera from the logged measurement
                    FakeCamera.FakeCameraFromMeasurement camera = new FakeCamera.FakeCameraFromMeasurement(singleMeasurement);
                    // extractWhite above received the raw file, the output file, the dark
                    // reference and the region in the order top, bottom, left, right. The camera
                    // built from the measurement now holds the extracted file and supplies the
                    // integration time and maximum signal for the quality check.
                    camera.setWhiteReference(new SpectralReference.WhiteReference(lightReference));

                    // use this dialog to show result
                    ReferenceHelper.takeReferenceWithQualityDialog(mainPanel, camera, new ReferenceHelper.TakeReferenceAction() {
                        @Override
                        public ReferenceStatus take() {
                            // take() only checks the quality of the extracted file and moves
                            // nothing.
                            return ReferenceHelper.qualityCheckWhiteReference(getProgressManager(), lightReference, camera.getIntegrationTime(), camera.getMaxSignal());
                        }

                        @Override
                        public void complete() {
                            // The temporary file replaces the measurement's white reference only
                            // here, when the quality dialog completes.
                            FileHelper.moveReference(lightReference, new MeasurementFileLocation.WhiteRef().file(singleMeasurement));
                        }

                    }, ReferenceStatusCustomPanel.ReferenceStatusDialogType.ImportReferences);

                    // clear cache here
                    singleMeasurement.clearCache();

                    // perform next wizard step, define the reflectance target
                    SpectralPanel.ReflectanceTargetPanel reflectanceTargetPanel = (SpectralPanel.ReflectanceTargetPanel) panel.getPanel(1);
                    // Step two runs after the reference step. Caches are cleared before and after
                    // it, so that later reads go back to the changed files.
                    reflectanceTargetPanel.perform(getProgressManager(), List.of(singleMeasurement));

                    // clear cache here
                    singleMeasurement.clearCache();
                }
            }, "Extracting white reference");
        });
        BreezeOptionDialog.showDialog(frame, config);
    }

    /**
     * Applies changes to one measurement, then sorts the entry list, selects the measurement,
     * marks the panel dirty and repaints. When the panel has no entry list, only the apply step
     * runs.
     */
    public static void updateMeasurement(BreezeMainPanel mainPanel, BreezeProgressManager progressManager, Measurement mergedMeasurement) {
        ApplyChanges.applyChangesFull(progressManager, List.of(mergedMeasurement));
        if (mainPanel.getEntryList() != null) {
            mainPanel.getEntryList().sort();
            mainPanel.getEntryList().setSelectedValue(mergedMeasurement);
            mainPanel.setDirty(true);
            mainPanel.getEntryList().repaint();
        }
    }

    /**
     * Transform callbacks that hand the work to TcpManager return null, so transformAndSave saves
     * nothing itself. The backup flag passed is true only while the measurement has no backup yet.
     */
    private static FrameCube dataTransform(BreezeProgressManager progressManager, Measurement singleMeasurement, Camera.TransformAlgorithm algo) {
        TcpManager.getInstance().transformData(progressManager, Collections.singletonList(singleMeasurement), algo, !singleMeasurement.hasBackup(), "", "");
        return null;
    }

    private static FrameCube dataTransformMaskSpectrum(BreezeProgressManager progressManager, Measurement singleMeasurement, boolean[] bands) {
        // Joins the indexes of the true flags with semicolons: {false, true, true, false, true}
        // gives 1;2;4, and no true flag gives an empty string.
        String semicolonSeparatedIndexes = IntStream.range(0, bands.length).filter(i -> bands[i]).mapToObj(String::valueOf).collect(Collectors.joining(";"));
        TcpManager.getInstance().transformDataMaskSpectrum(progressManager, Collections.singletonList(singleMeasurement), !singleMeasurement.hasBackup(), semicolonSeparatedIndexes);
        return null;
    }

    private static FrameCube dataTransformMaskPixels(BreezeProgressManager progressManager, Measurement singleMeasurement, List<SegmentationNode> segmentations) {
        // Changes are applied first where needed. The workflow is then exported to a temporary xml
        // file, which is passed together with the segmentations to the mask request.
        ApplyChanges.applyChangesOnNeeded(progressManager, Collections.singletonList(singleMeasurement));
        // export the workflow as a compressed runtime xml with RGB prediction mode
        Workflow singleWorkflow = singleMeasurement.getWorkflow();
        File xmlfile = FileHelper.createTempFileInWorkspace("xml");
        PPExportBreezeRuntime.export(BreezeProgressManager.createEmpty(), singleWorkflow, singleWorkflow.getName(), "", xmlfile,
                new RtPredictionMode(RtPredictionMode.PredictionMode.Rgb), singleWorkflow.getSegmentationLevel(), singleWorkflow.isParallelMeasurementSegmentation(), singleWorkflow.isIncludeChildObjects(), false, null, true,
                false, null);
        TcpManager.getInstance().transformDataMaskPixels(progressManager, Collections.singletonList(singleMeasurement), !singleMeasurement.hasBackup(), xmlfile, segmentations);
        return null;
    }

    private static FrameCube dataTransformSmooth(BreezeProgressManager progressManager, Measurement singleMeasurement, int sigma) {
        // sigma is 5, 10 or 15, depending on the Smooth item chosen.
        TcpManager.getInstance().transformDataSmooth(progressManager, Collections.singletonList(singleMeasurement), !singleMeasurement.hasBackup(), sigma);
        return null;
    }

    /**
     * Returns true only when every measurement has a backup and, with dualCamera set, every one is
     * also multi-camera. The first measurement that fails ends the loop with false, and an empty
     * list gives true.
     */
    private static boolean hasBackup(List<Measurement> singleMeasurement, boolean dualCamera) {
        // check if all selected measurements has backup
        for (Measurement one : singleMeasurement) {
            if (!one.hasBackup() || (dualCamera && !one.isMultiCamera())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one menu button that runs a transform on all measurements. requestDialog chooses what
     * is asked first: confirm shows a yes/no dialog, wavelength shows a band selector, and any
     * other text becomes the prompt of an input dialog prefilled with buttonHint. Whatever the
     * dialog returns becomes the result handed to callback for each raw file.
     */
    private static void addTransformButton(EntryMainPanel mainPanel, BreezeContextMenu transformMenu, List<Measurement> measurements, String name, String requestDialog, String buttonHint, TransformCallback callback, boolean applyReferences, boolean dataTransform, EntryPopupCallback callbackPopup) {
        BreezeFrame frame = mainPanel.getFrame();
        transformMenu.addButtonCloseClick(name, () -> {
            if (requestDialog != null) {
                if (requestDialog.equals("confirm")) {
                    AbstractBreezeDialog.ConfigBuilder config = AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig();
                    config.setColor(mainPanel.getPageColor());
                    config.setTitle("Confirm");
                    config.setText("Confirm " + name);
                    config.setActionListener(a -> transformImagesWithProgress(mainPanel, measurements, name, callback, a.result(), applyReferences, dataTransform, callbackPopup, frame));
                    BreezeOptionDialog.showDialog(frame, config);
                } else if (requestDialog.equals("wavelength")) {
                    Measurement first = measurements.getFirst(); // as guide for wavelengths
                    // The bands come from the first measurement only, with its water absorption
                    // bands preselected, and the chosen mask is applied to every measurement.
                    boolean[] defaultValue = first.getBandNames().getWaterAbsoptionIndexes();
                    AbstractBreezeDialog.ConfigBuilder config = AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig();
                    // This dialog uses the Settings color rather than the page color.
                    config.setColor(BreezeType.Settings.getColor());
                    config.setTitle("Select wavelengths to mask - included wavelengths are removed from the image");
                    SpectralRoiInputField.SpectralROIInputPanel panel = new SpectralRoiInputField.SpectralROIInputPanel(first.getBandNames(), defaultValue, first.getRootSample());
                    config.setCustomPanel(panel);
                    config.setActionListener(a -> transformImagesWithProgress(mainPanel, measurements, name, callback, a.result(), applyReferences, dataTransform, callbackPopup, frame));
                    BreezeOptionDialog.showDialog(frame, config);
                } else {
                    AbstractBreezeDialog.ConfigBuilder config = AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig();
                    config.setColor(mainPanel.getPageColor());
                    config.setTitle("Option");
                    config.setText(requestDialog);
                    config.setInputObject(buttonHint);
                    config.setActionListener(a -> transformImagesWithProgress(mainPanel, measurements, name, callback, a.result(), applyReferences, dataTransform, callbackPopup, frame));
                    BreezeOptionDialog.showDialog(frame, config);
                }
            } else {
                // With no request dialog, the transform starts at once with a null result.
                transformImagesWithProgress(mainPanel, measurements, name, callback, null, applyReferences, dataTransform, callbackPopup, frame);
            }
        });
    }

    public static void transformImagesWithProgress(EntryMainPanel mainPanel, List<Measurement> measurements, String name, TransformCallback callback, Object result, boolean applyReferences, boolean dataTransform, EntryPopupCallback callbackPopup, BreezeFrame frame) {
        // start progress
        ProgressAction action = new ProgressAction() {
            @Override
            public void runAction() {
                transformImages(mainPanel, measurements, getProgressManager(), name, callback, result, applyReferences, dataTransform, callbackPopup);
            }
        };
        // The progress title is the button name followed by image(s), for example Rotate left
        // image(s).
        BreezeProgressDialog.startProgressWithCancel(frame, action, name + " image(s)");
    }

    /**
     * Handles the measurements one by one inside the progress task and checks for abort before
     * each. For each one it transforms the raw file and, if asked, its references, then drops the
     * thumbnail, caches and result files. Finally it either reloads the measurement or updates its
     * metadata and saves. After the loop, changes are applied to all measurements and the UI is
     * refreshed.
     */
    private static void transformImages(EntryMainPanel mainPanel, List<Measurement> measurements, BreezeProgressManager progressManager, String name, TransformCallback callback, Object result, boolean applyReferences, boolean dataTransform, EntryPopupCallback callbackPopup) {
        // prepares the maximum
        int oneStepFactor = progressManager.setGroupMaximumAndReset(measurements.size());
        progressManager.setInfoText(name + " image(s)");

        // loop all measurements
        for (Measurement singleMeasurement : measurements) {
            // make sure we should still run
            if (progressManager.isAborted()) {
                break;
            }
            // get the current width
            int origWidth = singleMeasurement.rawFileThrowIfNotExists().header().pixelWidth().value;

            // get fov
            Double fieldOfView = singleMeasurement.getMetaProperties().getMetaNumberNullIfMissing("FieldOfView");

            // Width and FieldOfView are read before this call because the transform can change the
            // raw file. Both are later given to updateMetaProperties along with the new header.
            // FieldOfView is null when the meta value is missing.
            transformAndSave(callback, progressManager, singleMeasurement, singleMeasurement.rawFile(), result);
            // References are transformed only for items built with applyReferences and only when
            // the measurement has references. An empty white reference is skipped, while the dark
            // reference is always processed.
            if (applyReferences && singleMeasurement.hasReferences()) {
                SpectralReference.WhiteReference whiteReference = singleMeasurement.whiteReference();
                if (!whiteReference.isEmpty()) {
                    transformAndSave(callback, progressManager, singleMeasurement, whiteReference, result);
                }
                transformAndSave(callback, progressManager, singleMeasurement, singleMeasurement.darkReference(), result);
            }

            // delete thumbnail
            ThumbnailManager.deleteAndRemoveMeasurementImageFromCache(singleMeasurement);
            // Thumbnail, spectral matrix and dataset caches are cleared and the results deleted,
            // so nothing computed from the old data remains.
            singleMeasurement.clearCache();
            PixelDataHelper.clearSpectralMatrixCache();
            DataSetCache.clearParents(singleMeasurement);
            // delete result
            singleMeasurement.deleteResultFiles();
            // Server-side transforms changed the files outside this object, so the measurement is
            // reloaded. Local transforms instead update the metadata from the new header and save.
            if (dataTransform) {
                singleMeasurement.reload(true);
            } else {
                RawCropHelper.updateMetaProperties(singleMeasurement, origWidth, fieldOfView, singleMeasurement.rawFile()
                                                                                                              .header());
                singleMeasurement.save();
            }
            progressManager.incStepGroup(oneStepFactor);
        }
        // This runs for the whole list, even when the loop stopped early because of an abort.
        ApplyChanges.applyChangesFull(progressManager, measurements);
        mainPanel.getEntryList().repaint();
        callbackPopup.onFinished("Update Image");
        mainPanel.setDirty(true);
    }

    private static void transformAndSave(TransformCallback callback, BreezeProgressManager progressManager, Measurement singleMeasurement, RawFile raw, Object result) {
        // A null cube means the callback wrote its output itself, as the TcpManager-based ones do,
        // so nothing is saved here. A non-null cube overwrites the file it came from.
        FrameCube cube = callback.onAction(progressManager, singleMeasurement, raw, result);
        if (cube != null) {
            cube.save(raw.file());
        }
    }

    /**
     * Sums the samples at the current level over all measurements. The total is the progress
     * maximum for Crop samples and is also shown in its panel.
     */
    private static int getTotalSamples(List<Measurement> measurements) {
        int totalSampleNumber = 0;
        for (Measurement measurement : measurements) {
            totalSampleNumber += measurement.getSamplesForCurrentLevel().size();
        }
        return totalSampleNumber;
    }

    /**
     * Receives a short action label, such as Update Image or Merged, once an action has finished.
     */
    public interface EntryPopupCallback {
        void onFinished(String action);
    }

    /**
     * Called once per raw file, with the dialog result as result. It returns a cube to be saved
     * over raw, or null when it has saved its own output.
     */
    public interface TransformCallback {
        FrameCube onAction(BreezeProgressManager progressManager, Measurement singleMeasurement, RawFile raw, Object result);
    }

    /**
     * Dialog panel for the core scanner merge. It lists the measurements to be merged and offers a
     * name field prefilled with a name that is unique in the first measurement's group. merge
     * reads that field, and getResult returns null because callers take the panel itself from the
     * event.
     */
    public static class HySpexMergePanel extends AbstractBreezeCustomPanel {

        BreezeInputField nameInputField;
        List<Measurement> measurements;

        public HySpexMergePanel(List<Measurement> measurements, boolean hasUnusedMeasurements) {
            this.measurements = measurements;
            setLayout(new GridBagLayout());
            setOpaque(false);

            int width = 600;
            int height = 500;
            setPreferredSize(new Dimension(width, height));

            // create the info text
            StringBuilder info = new StringBuilder();
            info.append("These measurements will be merged and co-aligned into a single data cube:");
            info.append("\n");
            info.append("\n");
            for (Measurement measurement : measurements) {
                info.append(measurement).append("\n");
            }
            info.append("\n");
            // The note about removed measurements appears only when the caller filtered some out.
            if (hasUnusedMeasurements) {
                info.append("Other, unsupported measurements have been removed from the selection. ");
            }
            info.append("This can take a few minutes.");

            int row = 0;

            // add info
            BreezeTextArea infoTextArea = new BreezeTextArea();

            // create new font from this
            Font oldFont = infoTextArea.getFont();
            // Keeps the font's family and style but sets its size to 12.
            Font newFont = new Font(oldFont.getFontName(), oldFont.getStyle(), 12);
            infoTextArea.setFont(newFont);
            infoTextArea.setEditable(false);
            infoTextArea.setTextBackground(BreezeTheme.getInstance().getPanelBackground());
            infoTextArea.setBorder(BorderFactory.createEmptyBorder());
            infoTextArea.setText(info.toString());
            add(infoTextArea, GridBagHelper.createWithWeigthX1(row++, new Insets(0, 0, 0, 0)));

            // calculate the next measurement name
            Group parentGroup = measurements.getFirst().getParent();
            // The helper supplies the base name, which is then made unique against the children of
            // the first measurement's group.
            String originalName = HySpexMergeHelper.getUniqueMeasurementNameForMerge(measurements);
            nameInputField = new BreezeInputField("Merged measurement name", EntryMainHelper.getUniqueName(originalName, parentGroup.getChildList()), "");
            add(nameInputField, GridBagHelper.createWithWeigthX1(row, new Insets(20, 0, 0, 0)));
        }

        /**
         * Validates the typed name first, so an invalid name throws before anything is sent. It
         * then asks the server for the merge and returns the last child of the first measurement's
         * group after a resync, or null when that group is empty.
         */
        public Measurement merge(BreezeProgressManager progressManager) {
            String name = nameInputField.getValue();
            FileHelper.checkValidNameOrThrow(name);
            TcpManager.getInstance().transformDataHySpexMerge(progressManager, measurements, Camera.TransformAlgorithm.MergeSeparateFilesHySpex, name);
            Group parent = measurements.getFirst().getParent();
            return getMerged(progressManager, parent);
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
     * Panel for the generic merge, with a name field, a merge method and the multi-camera
     * settings. The chosen method is kept in a static field that starts as ScaleDown, so each new
     * panel opens with the method picked last in this process.
     */
    public static class MergePanel extends AbstractBreezeCustomPanel {

        private final List<Measurement> measurements;
        private final BreezeComboBoxInputField<Camera.MultiCameraMode> methodComboBox = new BreezeComboBoxInputField<>("Merge method");
        // retain choice between multiple instance calls
        private static Camera.MultiCameraMode lastMultiCameraMode = Camera.MultiCameraMode.ScaleDown;
        private final BreezeInputField nameInputField;
        private final Group group;
        private MultiCameraSettingsPanel multiCameraSettingsPanel;

        public MergePanel(List<Measurement> measurements) {
            // The list is stored and then sorted in place by first band name, ascending, when both
            // names are numbers. A pair where either name is not numeric compares as equal, so
            // first bands 700 and 450 put the 450 measurement first.
            this.measurements = measurements;

            // sort after the first band
            measurements.sort((o1, o2) -> {
                String band1 = o1.getBandNames().get(0);
                String band2 = o2.getBandNames().get(0);

                // handle only numbers currently
                if (RtDataFormat.isNumber(band1) && RtDataFormat.isNumber(band2)) {
                    double d1 = RtDataFormat.toNumber(band1);
                    double d2 = RtDataFormat.toNumber(band2);
                    return Double.compare(d1, d2);
                }
                return 0;
            });

            // The first measurement after sorting decides the group used for the names and for the
            // output folder.
            group = measurements.getFirst().getParent();

            setLayout(new GridBagLayout());
            setOpaque(false);

            int width = 700;
            int height = 650;
            setPreferredSize(new Dimension(width, height));

            int row = 0;
            JLabel infoTextArea = new JLabel("Merge data from two or more images into a new measurement.");
            Font oldFont = infoTextArea.getFont();
            Font newFont = new Font(oldFont.getFontName(), oldFont.getStyle(), 12);
            infoTextArea.setFont(newFont);
            add(new BreezeExternalLinkPanel(infoTextArea, "merging-images"), GridBagHelper.createWithWeigthX1(row++, new Insets(20, 0, 20, 0)));

            // The default name joins all names in sorted order, so measurements A and B give
            // Merged_A_B, which is then made unique within the group.
            String defaultName = "Merged_" + measurements.stream().map(Measurement::getName).collect(Collectors.joining("_"));
            nameInputField = new BreezeInputField("New measurement name", EntryMainHelper.getUniqueName(defaultName, group.getChildList()), "");
            add(nameInputField, GridBagHelper.createWithWeigthX1(row++, new Insets(20, 0, 0, 0)));

            methodComboBox.setLabelWidth(110);
            add(methodComboBox, GridBagHelper.createWithWeigthX1(row++, new Insets(20, 0, 0, 0)));
            methodComboBox.addItem(Camera.MultiCameraMode.ScaleUp);
            methodComboBox.addItem(Camera.MultiCameraMode.ScaleDown);
            methodComboBox.addItem(Camera.MultiCameraMode.Parallel);
            // The listener stores the mode in the static field and forwards it to the settings
            // panel. That panel is created below, and the earlier mode is selected only after it
            // exists.
            methodComboBox.setChangedListener(multiCameraMode -> {
                lastMultiCameraMode = multiCameraMode;
                multiCameraSettingsPanel.setMultiCameraMode(multiCameraMode);
            });

            multiCameraSettingsPanel = new MultiCameraSettingsPanel(BreezeFrame.getInstance(), false);
            add(multiCameraSettingsPanel, GridBagHelper.createLast(row, new Insets(20, 0, 0, 0)));

            // select the previous mode
            methodComboBox.setSelectedItem(lastMultiCameraMode);
        }

        /**
         * Builds a runtime workflow file for the measurements and asks the server to merge them
         * into a new folder in the group. getMerged then picks up the result. For scale modes the
         * merged data is realigned, and any error is returned rather than thrown. Changes are
         * applied only when a merged measurement was found.
         */
        public ImmutablePair<Measurement, TcpManager.CommandErrorException> apply(BreezeProgressManager progressManager) {
            File workflow = ApplyChanges.createRuntimeWorkflow(progressManager, ApplyChanges.createWorkflow(measurements, false));

            Camera.MultiCameraMode mode = methodComboBox.getValue();

            // merge one complete group
            TcpManager.getInstance().merge(progressManager, workflow, measurements, mode.name(), new File(group.getFolder(), EntryMainHelper.getUniqueName(nameInputField.getValue(), group.getChildList())));

            // The folder name was made unique again just above against the group's current
            // children, so it can differ from the name shown in the field.
            Measurement mergedMeasurement = getMerged(progressManager, group);
            TcpManager.CommandErrorException exception = null;
            if (mergedMeasurement != null) {
                if (mode.isScale()) {
                    exception = multiCameraSettingsPanel.realignMergedData(progressManager, mergedMeasurement);
                }
                ApplyChanges.applyChangesFull(progressManager, List.of(mergedMeasurement));
            }
            return ImmutablePair.of(mergedMeasurement, exception);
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
     * Used by both merge panels, so the result depends on the newly merged measurement being last
     * in the child list after syncing. An empty group gives null, which the core scanner merge
     * reports as not found.
     */
    private static Measurement getMerged(BreezeProgressManager progressManager, Group group) {
        // refresh the group from disk and take its last child as the merged measurement
        group.syncToExisting(progressManager);

        int size = group.getChildList().size();
        if (size > 0) {
            return group.getChildList().get(size - 1);
        }
        return null;
    }
}
