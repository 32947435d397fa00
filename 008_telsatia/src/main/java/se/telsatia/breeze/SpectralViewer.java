/*
 * Runs a standalone desktop viewer for one spectral data file. Command-line options choose the
 * file and can redirect it to a fresh copy of its folder. The frame then loads the file in a
 * cancellable progress dialog, shows it in an average-spectrum panel, and builds menus whose
 * enabled state follows the loaded measurement. Loading builds a workspace measurement when the
 * folder three levels up holds a workflow.xml; otherwise it wraps the raw file in a measurement
 * with a side-car workflow XML and any dark and white references found. Edits and transforms mark
 * the main panel dirty, which deletes the thumbnail and reloads the same file.
 */
package se.telsatia.breeze;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.SaturationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PcaQuantificationDescriptor;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.average.AverageSpectrumMainPanel;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.measure.SpectralReferenceHelper;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.SamplePath;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportSegmentation;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.MeasurementPopup;
import se.telsatia.breeze.frontend.main.AbstractMainPanel;
import se.telsatia.breeze.frontend.main.play.GraphOverviewPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MetaPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.SpectralPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceCachePanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.main.settings.measurement.SpectralReferences;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.component.SpectralRoiInputField;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.breeze.util.raw.RawHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.dataimport.image.hdr.HdrImageImportInfo;
import se.telsatia.map.dataimport.image.hdr.HySpexImageImportInfo;
import se.telsatia.map.main.Evince;

public class SpectralViewer extends AbstractRuntimeApplication {

    /**
     * Static so the frame's menu builder can read it. Only createMenuBar reads it, so changing it
     * after the frame exists neither adds nor removes the Analyse Tree and Apply Changes items.
     */
    public static boolean showAdvancedAnalysis = false;

    public SpectralViewer(CommandLineSpectralViewerArgs args) {
        // -analysis: read by the frame's menu, made inside the super call below.
        showAdvancedAnalysis = args.analysis();
        // copyFolder runs before the frame is built, so with -copyFolder the frame opens the file
        // inside the copied folder and edits land there instead of in the source folder.
        super(new SpectralViewerFrame(copyFolder(args.getFile(), args.copyFolder())), new Breeze.BreezeErrorHandlingSetup(), new DefaultBreezeRuntime());
        errorHandlingSetup.onGuiDisplay(breezeFrame);
        Breeze.setFrameIcons(breezeFrame);
        breezeFrame.showFullScreen(args.isFullscreen());
        // Display setup is done by this point; what happens next is left to the inherited
        // waitUntilDoneAndClose.
        waitUntilDoneAndClose();
    }

    @Override
    protected UpdateHelper.Product getProduct() {
        return UpdateHelper.Product.SpectralViewer;
    }

    /**
     * Holds the currently open file and its measurement. Every menu action reads these two fields
     * when it is clicked, not when the menu is built.
     */
    public static class SpectralViewerFrame extends BreezeFrame {

        private final EntryMainPanel mainPanel;
        private final AverageSpectrumMainPanel viewPanel;
        /**
         * Null until the first load finishes. Replaced on every openMeasurement.
         */
        private Measurement measurement;
        /**
         * Set at the start of openFile, before the load runs, so the title and the default folder
         * follow the newest request even if that load is cancelled.
         */
        private File file;

        private SpectralViewerHelper.MenuItem radianceMenuItem;
        private SpectralViewerHelper.MenuItem reflectanceMenuItem;
        private SpectralViewerHelper.MenuItem absorbanceMenuItem;
        private JMenu analyseMenu;
        private SpectralViewerHelper.CheckBoxMenuItem enableEditing;
        private JMenu editMenu;
        private static final String defaultTitle = "Telsatia Spectral Viewer";

        public SpectralViewerFrame(File file) {
            super(UpdateHelper.Product.SpectralViewer);
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // The menu bar is built before mainPanel and viewPanel are assigned. This is safe
            // because its lambdas read those fields only when a menu is used or a state is polled.
            // It also assigns the three export items that openMeasurement later enables.
            setJMenuBar(createMenuBar());

            // Replaces the dirty-flag handling so that any change marked dirty, such as a
            // transform from the Edit menu, reloads the file from disk. Clearing the flag does
            // nothing here.
            mainPanel = new EntryMainPanel(this, getPageType(), "", false, false) {
                @Override
                public void setDirty(boolean dirty) {
                    if (dirty && SpectralViewerFrame.this.measurement != null) {
                        // Deleting the thumbnail makes getMeasurement call updateThumbnail during
                        // the reload, so the picture matches the changed data.
                        SpectralViewerFrame.this.measurement.getThumbnailFile().delete();
                        SpectralViewerFrame.this.openFile(SpectralViewerFrame.this.file);
                    }
                }
            };

            List<ViewClass> views = new ArrayList<>();
            viewPanel = new AverageSpectrumMainPanel(mainPanel, null, "");
            views.add(new ViewClass("Overview", viewPanel));
            setMainPanel(mainPanel);
            addMainPage();
            // Only the overview view is registered, and the middle and top-right areas are hidden,
            // which leaves a single-measurement layout.
            mainPanel.middlePanel.setVisible(false);
            mainPanel.topRightPanel.setVisible(false);
            mainPanel.setLists(views, new ArrayList<>(), "Study_big");
            setSize(1000, 800);
            setLocationRelativeTo(null);
            // The viewer always starts read-only. Editing of the original file needs the Edit menu
            // toggle.
            viewPanel.editingEnabled = false;

            updateTitle();

            if (FileHelper.exists(file)) {
                openFile(file);
            } else {
                // With no readable file, the open dialog is queued on the event thread so it
                // appears after construction finishes. If the user cancels it, the frame stays
                // empty.
                SwingUtilities.invokeLater(this::showOpenDialog);
            }
            updateTheme();
        }

        /**
         * Builds, for example, "Telsatia Spectral Viewer [Read-only mode] (/data/scan.hdr)" when
         * editing is off and a file is set. It must be called again after the edit toggle or the
         * file changes.
         */
        private void updateTitle() {
            StringBuilder sb = new StringBuilder(defaultTitle);
            if (!isEditMode()) {
                sb.append(" [Read-only mode]");
            }
            if (file != null) {
                sb.append(" (").append(file.getAbsolutePath()).append(")");
            }
            setTitle(sb.toString());
        }

        public AverageSpectrumMainPanel getViewPanel() {
            return viewPanel;
        }

        private boolean isEditMode() {
            return viewPanel.editingEnabled;
        }

        /**
         * Loads the measurement inside a cancellable progress dialog and refreshes the title when
         * done. The true flag asks getMeasurement to exclude references from the measurement,
         * which also allows HySpex header backgrounds to serve as the dark reference.
         */
        public void openFile(File file) {
            this.file = file;
            BreezeProgressDialog.startProgressWithCancel(this, new ProgressAction() {
                @Override
                public void runAction() {
                    SpectralViewerFrame.this.openMeasurement(SpectralViewer.getMeasurement(getProgressManager(), file, true));
                    SpectralViewerFrame.this.updateTitle();
                }
            }, "Loading file");
        }

        /**
         * Shows the already loaded measurement again without reading the file. Used after analysis
         * changes are applied.
         */
        public void reOpen() {
            openMeasurement(measurement);
        }

        /**
         * Resets menu state for the newly shown measurement. Radiance export is offered only for
         * HySpex files, and reflectance and absorbance only when the measurement's reference type
         * reports both. Editing is switched off on every open.
         */
        public void openMeasurement(Measurement measurement) {
            this.measurement = measurement;
            radianceMenuItem.setEnabled(HySpexHelper.isHySpexFile(measurement.rawFile().file()));
            RtFramePredictor.ReferenceType useRef = measurement.getReferenceType();
            reflectanceMenuItem.setEnabled(useRef.both());
            absorbanceMenuItem.setEnabled(useRef.both());
            viewPanel.showEntry(measurement, null);
            SpectralViewerHelper.updateStates(analyseMenu);
            viewPanel.editingEnabled = false;
            // Passes the editing toggle as the source item, the same way the toggle's own handler
            // does, while disabling the edit items.
            SpectralViewerHelper.enableMenuItems(editMenu, false, enableEditing);
        }

        private JMenuBar createMenuBar() {
            JMenuBar menuBar = new JMenuBar();

            JMenu fileMenu = new JMenu("File");
            fileMenu.add(new SpectralViewerHelper.MenuItem("Open...", e -> showOpenDialog()));
            if (SystemUtils.IS_OS_WINDOWS) {
                fileMenu.add(new SpectralViewerHelper.MenuItem("Associate with file extensions...", e -> associateExtensions()));
            }
            fileMenu.addSeparator();
            fileMenu.add(new SpectralViewerHelper.MenuItem("Exit", e -> {
                exit();
                // exit() runs first, then the JVM is ended with status 0 whatever exit() did.
                System.exit(0);
            }));

            editMenu = new JMenu("Edit");
            // The toggle is the only switch for editing. It updates the view panel flag, enables
            // or disables the rest of the Edit menu, and rewrites the title to drop or add the
            // read-only marker.
            enableEditing = new SpectralViewerHelper.CheckBoxMenuItem("Enable editing of the original file", false, (source, state) -> {
                viewPanel.editingEnabled = state;
                SpectralViewerHelper.enableMenuItems(editMenu, state, source);
                updateTitle();
            });
            editMenu.add(enableEditing);
            editMenu.add(new SpectralViewerHelper.MenuItem("Set RGB bands", e -> viewPanel.setRgbBands()));
            editMenu.addSeparator();
            editMenu.add(new SpectralViewerHelper.MenuItem("Import references", e -> {
                SpectralPanel.importReference(mainPanel, List.of(measurement), file.getParentFile());
            }));
            editMenu.add(new SpectralViewerHelper.MenuItem("Extract white reference", e -> {
                MeasurementPopup.extractWhiteReference(this, mainPanel, measurement);
            }));
            editMenu.addSeparator();
            editMenu.add(new SpectralViewerHelper.MenuItem("Crop", e -> {
                // The crop callback does nothing, so the view is not reloaded by this item the way
                // transforms reload it.
                MeasurementPopup.cropImage(this, mainPanel, m -> {
                }, measurement);
            }));
            editMenu.addSeparator();
            JMenu subTransform = new JMenu("Transform");
            editMenu.add(subTransform);
            // Each transform ends by marking the panel dirty, which triggers the reload in the
            // overridden setDirty.
            addTranformations(subTransform, e -> mainPanel.setDirty(true));
            // Edit items start disabled because the frame starts read-only.
            SpectralViewerHelper.enableMenuItems(editMenu, false, enableEditing);

            JMenu viewMenu = new JMenu("View");
            viewMenu.add(new SpectralViewerHelper.MenuItem("References", e -> {
                SpectralReferences ref = new SpectralReferences(measurement);
                // The reference panel is built around the active camera from the hardware registry
                // as well as the measurement's references.
                AbstractViewPanel panel = new ReferenceCachePanel.CachedSpectralPanel(mainPanel, ref, HardwareRegistry.getInstance().getActiveCamera());
                showDialog(panel, ref, ReferenceHelper.getReferenceTitle(measurement));
            }));
            viewMenu.add(new SpectralViewerHelper.MenuItem("Metadata", e -> {
                showDialog(new MetaPanel(mainPanel), measurement, "Metadata for " + measurement.getName());
            }));

            analyseMenu = new JMenu("Analyse");
            if (SpectralViewer.showAdvancedAnalysis) {
                analyseMenu.add(new SpectralViewerHelper.MenuItem("Analyse Tree", e -> {
                    showDialog(new GraphOverviewPanel(mainPanel, measurement.getWorkflow()), measurement, "Analyse Tree for " + measurement.getName());
                }));
                analyseMenu.addSeparator();
                analyseMenu.add(new SpectralViewerHelper.MenuItem("Apply Changes", "published_with_changes", e -> {
                    applyChanges();
                }));
                analyseMenu.addSeparator();
            }
            // The check state is polled from the supplier, so it reflects whether the measurement
            // already carries PCA quantification info rather than remembering the last click.
            analyseMenu.add(new SpectralViewerHelper.StateCheckBoxMenuItem("PCA", () -> {
                return SpectralViewerHelper.hasInfo(measurement,new PcaQuantificationDescriptor.Info());
            }, (source, state) -> {
                viewPanel.showPcaWithScatter(state, true);
            }));
            // One Info instance is shared by the state supplier and the toggle handler, so both
            // refer to the same descriptor.
            SaturationDescriptor.Info satInfo = new SaturationDescriptor.Info();
            analyseMenu.add(new SpectralViewerHelper.StateCheckBoxMenuItem("Saturation/Intensity", () -> {
                return SpectralViewerHelper.hasInfo(measurement,satInfo);
            }, (source, state) -> {
                // Unlike PCA, toggling saturation changes the analysis tree and then applies it,
                // which ends in reOpen.
                applyAnalysisTree(satInfo,state);
            }));
            analyseMenu.addSeparator();
            analyseMenu.add(new SpectralViewerHelper.StateCheckBoxMenuItem("Show dual images", () -> {
                // The null check covers polling before viewPanel is assigned, since this menu is
                // built first in the constructor.
                return viewPanel != null && viewPanel.hasDualPanel();
            }, (source, state) -> {
                viewPanel.showDualPanel(state);
            }));

            JMenu exportMenu = new JMenu("Export");
            exportMenu.add(new SpectralViewerHelper.MenuItem("Open in Evince", e -> EvinceHelper.startEvince(file)));
            exportMenu.addSeparator();
            exportMenu.add(new SpectralViewerHelper.MenuItem("Raw", e -> export(RtFramePredictor.ReferenceConvertTo.None)));
            // These three items are kept in fields because openMeasurement enables or disables
            // them per file.
            exportMenu.add(this.radianceMenuItem = new SpectralViewerHelper.MenuItem("Radiance", e -> export(RtFramePredictor.ReferenceConvertTo.Radiance)));
            exportMenu.add(this.reflectanceMenuItem = new SpectralViewerHelper.MenuItem("Reflectance", e -> export(RtFramePredictor.ReferenceConvertTo.Reflectance)));
            exportMenu.add(this.absorbanceMenuItem = new SpectralViewerHelper.MenuItem("Absorbance", e -> export(RtFramePredictor.ReferenceConvertTo.Absorbance)));

            JMenu helpMenu = new JMenu("Help");
            helpMenu.add(new SpectralViewerHelper.MenuItem("Help", e -> viewPanel.getViewer().help()));
            helpMenu.add(new SpectralViewerHelper.CheckBoxMenuItem("Classic/Dark mode", BreezeTheme.getInstance().isDarkMode(), (source, state) -> {
                // The theme change is applied through the main panel's frame. updateTheme and
                // repaint then bring this frame's own colours in line.
                AbstractMainPanel.changeThemeClearInstance(mainPanel.getFrame(), state ? "dark" : "classic");
                updateTheme();
                this.repaint();
            }));
            helpMenu.addSeparator();
            helpMenu.add(new SpectralViewerHelper.MenuItem("About", e -> {
                JOptionPane.showMessageDialog(
                        this,
                        "Telsatia Spectral Viewer\nVersion 1.0",
                        "About",
                        JOptionPane.INFORMATION_MESSAGE
                );
            }));

            menuBar.add(fileMenu);
            menuBar.add(editMenu);
            menuBar.add(viewMenu);
            menuBar.add(analyseMenu);
            menuBar.add(exportMenu);
            menuBar.add(helpMenu);

            return menuBar;
        }

        /**
         * Updates the measurement's analysis tree for the descriptor, adding or removing it
         * according to state, and then applies the changes so the view reopens with the result.
         */
        private void applyAnalysisTree(AbstractDescriptorInfo info, boolean state) {
            SpectralViewerHelper.updateAnalysisTree(this, measurement,info,state);
            applyChanges();
        }

        private void applyChanges() {
            // reOpen runs as the completion callback, so the view is refreshed only after the
            // helper has applied the changes.
            SpectralViewerHelper.applyChanges(this, measurement, () -> {
                reOpen();
            });
        }

        /**
         * Copies the theme's main panel background to both the frame background and foreground.
         */
        private void updateTheme() {
            Color background = BreezeTheme.getInstance().getMainPanelBackground();
            mainPanel.getFrame().setBackgroundFromTheme();
            setBackground(background);
            setForeground(background);
        }

        public void showOpenDialog() {
            jopensaveDialog fc = new jopensaveDialog("Open file", this);
            fc.setPreview(null, true);
            FileChooserPanel.addDataFileFilters(fc, FileChooserPanel.FilterType.HS);
            fc.addAllSupported();
            // Starts beside the current file, or in the workspace folder when nothing is open yet.
            fc.setCurrentDirectory(getDefaultFolder());
            if (fc.openshow()) {
                openFile(fc.getSelectedFile());
            }
        }

        private void associateExtensions() {
            ArrayList<String> exts = new ArrayList<>(Arrays.asList(HdrImageImportInfo.hdrExtArray));
            // The HDR list's last entry is dropped before the HySpex extensions are appended. The
            // message text and the association both use this combined list.
            exts.removeLast();
            exts.addAll(List.of(HySpexImageImportInfo.hdrExtArray));
            BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                    .setColor(BreezeType.Project.getColor())
                    .setTitle("Associate files with Spectral Viewer")
                    .setText("Spectral Viewer will be configured open i Windows for supported file extensions, for example when double-clicking a file in File Explorer.\n\n" +
                            "This applies to files with extensions: %s\n\n".formatted(exts) +
                            "Tip: you can override this for individual file extensions in Windows 'Default Apps' app.\n")
                    .setActionListener(result -> {
                        // The whole combined extension list is passed to the Windows association
                        // helper in one call.
                        WindowsFileExtensionAssociations.associateExtensionsForApp(exts);
                    }));
        }

        private File getDefaultFolder() {
            if (file != null) {
                return file.getParentFile();
            }
            return WorkspaceManager.getWorkspaceFolder();
        }

        /**
         * Shows a view panel for the entry in a dialog that has only a Close button. The panel
         * receives the current edit mode, so it is read-only unless editing is enabled.
         */
        private void showDialog(AbstractViewPanel panel, Object entry, String title) {
            BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION.createConfig()
                    .setOkButtonText("Close")
                    .setColor(getPageType().getColor())
                    .setTitle(title)
                    .setCustomPanel(new ViewPanelCustomPanel(panel, entry, 0.8, isEditMode())));
        }

        /**
         * Registers five transforms on the current raw file. The three binning items ask for an
         * integer factor with a default of 2, parsed from the entered text. The two mirror items
         * take no input. Only spectral binning, pixel binning and horizontal mirroring pass true
         * for updating the thumbnail.
         */
        private void addTranformations(JMenu jMenu, MeasurementPopup.EntryPopupCallback callback) {
            addTransformButton(jMenu, "Spectral binning", "Enter binning factor", "2", (params, entry, rawFile, textInput) -> {
                return RawHelper.binSpectral(rawFile, RtDataFormat.toNumberInt(textInput.toString()));
            }, true, false, callback);
            addTransformButton(jMenu, "Pixel binning", "Enter binning factor", "2", (params, entry, rawFile, textInput) -> {
                return RawHelper.binSpatialPixels(rawFile, RtDataFormat.toNumberInt(textInput.toString()));
            }, true, false, callback);
            addTransformButton(jMenu, "Frames binning", "Enter binning factor", "2", (params, entry, rawFile, textInput) -> {
                return RawHelper.binSpatialFrames(rawFile, RtDataFormat.toNumberInt(textInput.toString()));
            }, false, false, callback);
            jMenu.addSeparator();
            addTransformButton(jMenu, "Mirror horizontal", null, null, (params, entry, rawFile, textInput) -> {
                return RawHelper.mirrorHorizontal(rawFile);
            }, true, false, callback);
            addTransformButton(jMenu, "Mirror vertical", null, null, (params, entry, rawFile, textInput) -> {
                return RawHelper.mirrorVertical(rawFile);
            }, false, false, callback);
        }

        /**
         * The description picks the prompt. Null runs the transform at once with null input.
         * "confirm" asks for confirmation. "wavelength" opens a band selector. Any other text
         * becomes an input prompt prefilled with defaultValue. Each path transforms only the
         * current measurement and passes the dialog result as the transform's text input.
         */
        private void addTransformButton(JMenu jMenu, String title, String description, String defaultValue, MeasurementPopup.TransformCallback transformCallback, boolean updateThumbnail, boolean useBestQuality, MeasurementPopup.EntryPopupCallback callback) {
            jMenu.add(new SpectralViewerHelper.MenuItem(title, e -> {
                BreezeFrame frame = mainPanel.getFrame();
                // Built when the item is clicked, so it always holds the measurement open at that
                // moment.
                List selectedEntries = List.of(measurement);
                if (description != null) {
                    if (description.equals("confirm")) {
                        BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(mainPanel.getPageColor()).setTitle("Confirm")
                                .setText("Confirm " + title)
                                .setActionListener(res -> {
                                    MeasurementPopup.transformImagesWithProgress(mainPanel, selectedEntries, title, transformCallback, res.result(), updateThumbnail, useBestQuality, callback, frame);
                                }));
                    } else if (description.equals("wavelength")) {
                        Measurement measurement = (Measurement) selectedEntries.getFirst();
                        BandNames bandNames = measurement.getBandNames();
                        // Preselects the bands that match the water absorption ranges. The
                        // selected bands are the ones removed from the image.
                        boolean[] includedWavelengths = bandNames.getMatchingIndexes(BandNames.WATER_ABSORPTION_RANGES);

                        BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                                .setColor(BreezeType.Settings.getColor())
                                .setTitle("Select wavelengths to mask - included wavelengths are removed from the image")
                                .setCustomPanel(new SpectralRoiInputField.SpectralROIInputPanel(bandNames, includedWavelengths, measurement.getRootSample()))
                                .setActionListener(res -> {
                                    MeasurementPopup.transformImagesWithProgress(mainPanel, selectedEntries, title, transformCallback, res.result(), updateThumbnail, useBestQuality, callback, frame);
                                }));
                    } else {
                        BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig().setColor(mainPanel.getPageColor()).setTitle("Option")
                                .setText(description)
                                .setInputObject(defaultValue)
                                .setActionListener(res -> {
                                    MeasurementPopup.transformImagesWithProgress(mainPanel, selectedEntries, title, transformCallback, res.result(), updateThumbnail, useBestQuality, callback, frame);
                                }));
                    }
                } else {
                    MeasurementPopup.transformImagesWithProgress(mainPanel, selectedEntries, title, transformCallback, null, updateThumbnail, useBestQuality, callback, frame);
                }
            }));
        }

        private BreezeType getPageType() {
            return BreezeType.Project;
        }

        /**
         * Asks for a target directory, starting beside the current file, and exports the current
         * measurement in ENVI format converted as requested. The conversion and the success toast
         * run inside a cancellable progress dialog.
         */
        public void export(RtFramePredictor.ReferenceConvertTo convertTo) {
            jopensaveDialog fc = new jopensaveDialog("Choose export folder", this);
            fc.setCurrentDirectory(file.getParentFile());
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.saveshow()) {
                File exportFolder = fc.getSelectedFile();
                if (exportFolder != null) {
                    BreezeProgressDialog.startProgressWithCancel(this, new ProgressAction() {
                        @Override
                        public void runAction() {
                            setInfoText("Exporting segmentations");
                            new PPExportSegmentation.ExportSegmentations(exportFolder).perform(getProgressManager(), List.of(SpectralViewerFrame.this.measurement), PPExportSegmentation.OutputFormat.Envi, convertTo, 0, null, 5);
                            ToastHandler.getInstance().showToast("Exported");
                        }
                    }, "Export spectral pixel data");
                }
            }
        }
    }

    public static class CommandLineSpectralViewerArgs extends CommandLineArgs {

        public CommandLineSpectralViewerArgs(String[] args) {
            super(args);
        }

        /**
         * Resolves the file from the "measurement" option first, then from the first positional
         * argument, and returns null if neither is given. The frame then shows the open dialog.
         */
        public File getFile() {
            String file = parser.getString("measurement", null);
            if (file != null) {
                return new File(file);
            }
            List<String> positional = parser.getPositional();
            if (!positional.isEmpty()) {
                return new File(positional.getFirst());
            }
            return null;
        }

        public boolean copyFolder() {
            return parser.getFlag("copyFolder", false);
        }

        public boolean analysis() {
            return parser.getFlag("analysis", false);
        }
    }

    /**
     * Builds the measurement for the file's folder. If no thumbnail exists yet it renders one,
     * passing the same exclusion flag so the thumbnail uses the same references as the
     * measurement.
     */
    public static Measurement getMeasurement(BreezeProgressManager progressManager, File file, boolean excludeReferencesFromMeasurement) {
        Measurement measurement = getOrCreateMeasurement(progressManager, file, file.getParentFile(), excludeReferencesFromMeasurement);
        if (!measurement.getThumbnailFile().exists()) {
            measurement.updateThumbnail(progressManager, null, excludeReferencesFromMeasurement);
        }
        return measurement;
    }

    /**
     * Looks two levels above the data folder for a workflow. For example,
     * /w/flow/grp/meas/scan.hdr gives folder meas, group grp and workflow folder flow. It uses the
     * workspace classes only when flow/workflow.xml exists.
     */
    private static Measurement getOrCreateMeasurement(BreezeProgressManager progressManager, File file, File folder, boolean excludeReferencesFromMeasurement) {
        File groupFolder = folder.getParentFile();
        File workFlowFolder = groupFolder.getParentFile();
        if (isWorkflow(workFlowFolder)) {
            Workflow workflow = new Workflow(workFlowFolder);
            Group group = new Group(groupFolder, workflow);
            return new Measurement(folder, group);
        } else {
            return createMeasurementOutsideWorkspace(progressManager, file, folder, excludeReferencesFromMeasurement);
        }
    }

    /**
     * Wraps a loose file as a measurement whose folder, name, extension, workflow, references and
     * max signal are fixed when it is created. None of them is looked up again later.
     */
    private static Measurement createMeasurementOutsideWorkspace(BreezeProgressManager progressManager, File file, File folder, boolean excludeReferencesFromMeasurement) {
        String name = FileHelper.getFileName(file);
        String ext = FileHelper.getExtension(file);

        // The workflow XML sits beside the data and is named after it, so scan.hdr in /data uses
        // /data/scan_workflow.xml. Both branches override getXml so that this file is used instead
        // of the folder's default.
        File workflowFile = new File(folder, name+"_workflow.xml");
        Workflow workflow;
        if (workflowFile.exists()) {
            workflow = new Workflow(folder) {
                @Override
                public File getXml() {
                    return workflowFile;
                }
            };
        } else {
            // With no side-car file, a new workflow named "Workflow" is created in the same
            // folder.
            workflow = new Workflow("Workflow", folder) {
                @Override
                public File getXml() {
                    return workflowFile;
                }
            };
        }
        // Read once here and returned by getMaxSignal for the life of this measurement.
        MaxSignal maxSignal = MaxSignal.fromFile(file, true);
        RawFileImpl rawFile = new RawFileImpl(file);
        SpectralReference.DarkReference darkReference = getDarkReference(rawFile, excludeReferencesFromMeasurement);
        SpectralReference.WhiteReference whiteReference = getWhiteReference(rawFile);
        return new MeasurementRawFile(rawFile) {
            @Override
            public File getFolder() {
                return folder;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getBaseName() {
                return name;
            }

            @Override
            public String getBaseExt() {
                return ext;
            }

            @Override
            public Workflow getWorkflow() {
                return workflow;
            }

            @Override
            public SpectralReference.DarkReference darkReference() {
                return darkReference;
            }

            @Override
            public SpectralReference.WhiteReference whiteReference() {
                return whiteReference;
            }

            @Override
            public MaxSignal getMaxSignal() {
                return maxSignal;
            }
        };
    }

    /**
     * Prefers a dark reference file next to the data. Without one, and only when references are
     * excluded and the file is HySpex, it builds a dark reference from the header's background
     * rows, provided at least one row exists. Every other case gives an empty dark reference.
     */
    private static SpectralReference.DarkReference getDarkReference(RawFile rawFile, boolean excludeReferencesFromMeasurement) {
        File darkRefFile = SpectralReferenceHelper.getDarkReferenceFile(rawFile);
        if (!FileHelper.exists(darkRefFile)) {
            if (excludeReferencesFromMeasurement && HySpexHeader.isHySpexFile(rawFile.file())) {
                HySpexHeader header = new HySpexHeader(rawFile.file());
                RawHeader rawHeader = new RawHeader(header);
                double[][] bp = header.getBackgrounds();
                if (bp != null && bp.length > 0) {
                    return new SpectralReference.DarkReference(header.createFramesBp(bp), rawHeader) {
                        @Override
                        public boolean exits() {
                            // Reports the reference as present, since it comes from header data
                            // rather than from a file on disk.
                            return true;
                        }
                    };
                }
            }
            return new SpectralReference.EmptyDarkReference();
        } else {
            return new SpectralReference.DarkReference(darkRefFile);
        }
    }

    /**
     * Uses the white reference file next to the data when it exists, otherwise an empty white
     * reference.
     */
    private static SpectralReference.WhiteReference getWhiteReference(RawFileImpl rawFile) {
        File whiteRefFile = SpectralReferenceHelper.getWhiteReferenceFile(rawFile);
        return FileHelper.exists(whiteRefFile) ? new SpectralReference.WhiteReference(whiteRefFile) : new SpectralReference.EmptyWhiteReference();
    }

    private static boolean isWorkflow(File file) {
        return new File(file, "workflow.xml").exists();
    }

    /**
     * For /a/b/scan.hdr with the flag set, this deletes any existing /a/b_copy, copies /a/b there,
     * and returns /a/b_copy/scan.hdr. Without the flag, or if the file does not exist, the path is
     * returned unchanged. Copy or delete failures are rethrown unchecked.
     */
    public static File copyFolder(File file, boolean copyFolder) {
        if (copyFolder && FileHelper.exists(file)) {
            try {
                File folder = file.getParentFile();
                File copy = new File(folder.getParentFile(), folder.getName() + "_copy");
                if (copy.exists()) {
                    FileUtils.deleteDirectory(copy);
                }
                FileHelper.copyFolder(BreezeProgressImpl.createEmpty(), folder, copy);
                return new File(copy, file.getName());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return file;
    }

    public static void main(String[] args) {
        CommandLineSpectralViewerArgs cmdArgs = new CommandLineSpectralViewerArgs(args);
        // Platform initialisation must come before the viewer is constructed, because the
        // constructor builds and shows the frame straight away.
        Evince.initForBreeze(true, UpdateHelper.Product.SpectralViewer, null);
        new SpectralViewer(cmdArgs);
    }

    public static class MeasurementRawFile extends MeasurementWithoutIO {

        private final RawFile rawFile;

        /**
         * Derives the measurement from the raw header. Pixel width gives the x extent and frame
         * count gives the y extent.
         */
        public MeasurementRawFile(RawFile file) {
            this.rawFile = file;
            RawHeader header = file.header();
            int width = header.pixelWidth().value;
            int height = header.frameCount().value;

            RootSample sample = new RootSample();
            // The root sample selects the whole image as a rectangle. For width 384 and 1000
            // frames the corners are (0,0), (384,0), (384,1000) and (0,1000).
            int[][] selection = new int[][]{{0, 0}, {width, 0}, {width, height}, {0, height}};
            sample.getSamplePath().setSelectionPaths(List.of(new SamplePath.SelectionPath(null, selection)));
            replaceRootSample(sample);
            // The entry name is the data file's name as FileHelper returns it.
            getEntryData().setName(FileHelper.getFileName(file.file()));
        }

        @Override
        public RawFile rawFile() {
            return rawFile;
        }

        /**
         * Uses a PNG beside the raw file if one exists. Otherwise it returns the JPG path even
         * when that file is missing too, so callers check exists() on the result.
         */
        @Override
        public File getThumbnailFile() {
            File file = FileHelper.withExtension(rawFile.file(), "png");
            if (file.exists()) {
                return file;
            }
            return FileHelper.withExtension(rawFile.file(), "jpg");
        }
    }
}
