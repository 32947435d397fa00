/*
 * Shows the dark and white references of the measurement being viewed, or of a camera when one is
 * given, as line plots, per-pixel contour plots or stored thumbnails. It also offers toolbar
 * actions that change those references: import, extract a white reference from the image, set a
 * calibrated reflectance target, average the references to save disk space, and copy them to the
 * active camera. Each time an entry is shown, showEntry stores the measurement in a field,
 * rebuilds the image cells and refreshes titles and button states. The nested plot panels, dialogs
 * and button actions all read that shared field.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.SpectralViewer;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluateResult;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.average.AverageSpectrumMainPanel;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.entry.comment.Comment;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.PixelDataHelper;
import se.telsatia.breeze.evince.data.SpectralMatrixCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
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
import se.telsatia.breeze.frontend.common.swing.table.BreezeHtmlPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.CropImagePanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.SimpleImageViewPanel;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferencePanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.main.settings.measurement.SpectralReferences;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.breeze.hardware.CalibratedReflectanceTargetList;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.raw.RawHelper;
import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2D;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Main panel for visualization of references of measurements and cameras.
 *
 * If the camera is set, it will display the references for the camera. Otherwise, it will display the references for the
 * main measurements
 *
 */
public class SpectralPanel extends ViewContainer {

    /**
     * Formats reference dates for the line-plot titles; updatePlotTile appends the result after
     * the original title.
     */
    protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final BreezeButton compressReferencesButton;
    /**
     * Per-pixel intensity plot of the white reference; setImagesForCompressedReferences swaps it
     * in and out of grid cell (1,1).
     */
    private final ReferenceContour reference100ContourWhite;
    /**
     * Per-pixel intensity plot of the dark reference; it shares grid cell (1,3) with the dark
     * thumbnail image in the same way.
     */
    private final ReferenceContour reference0ContourDark;
    private final BreezeButton extractReferenceFromImageButton;
    /**
     * Signal ceiling of the shown measurement, set in showEntry and read by the combined plot's
     * postSetup to size its Y axis.
     */
    private MaxSignal maxsignal;
    @Getter(AccessLevel.PROTECTED)
    private final ReferenceLineAverage WhiteRefLinePlot;
    @Getter(AccessLevel.PROTECTED)
    private final ReferenceLineAverage DarkRefLinePlot;
    private final BreezeButton reflectanceTargetButton;
    private final BreezeButton copyReferenceButton;
    private final BreezeButton helpButton;
    /**
     * Entry currently shown; set in showEntry and read by the button actions, so they act on
     * whatever was shown last.
     */
    private Measurement measurement;
    protected static final String darkWhiteTitle = "Dark and white reference";
    @Getter(AccessLevel.PROTECTED)
    private final PlotViewPanel DarkWhitePlot;
    private final CorrectedPanel correctedPanel;
    private final BreezeButton importReferenceButton;
    /**
     * Thumbnail views that replace the contour plots when the reference has a thumbnail file; null
     * until first needed.
     */
    private SimpleImageViewPanel darkReferenceImage;
    private SimpleImageViewPanel whiteReferenceImage;
    /**
     * Null means the panel shows measurement references; otherwise matrix names get a camera
     * suffix so that camera data is kept apart.
     */
    protected Camera camera;

    public SpectralPanel(BreezeMainPanel mainpanel) {
        // Delegates with no camera, so the panel works on the selected measurements.
        this(mainpanel, null);
    }

    public SpectralPanel(BreezeMainPanel mainpanel, Camera camera) {
        super(mainpanel, false);
        this.camera = camera;
        // For a camera with id 3 the suffix is "_camera3", giving matrix names such as
        // "reference_100_line_camera3"; without a camera it is empty and the plain names are used.
        String appendCamera = camera != null ? "_camera" + camera.getId() : "";
        correctedPanel = new CorrectedPanel(this);
        // Grid layout: this plot sits in column 0 and spans rows 0 to 3, while column 1 holds
        // white line, white contour, dark line and dark contour from top to bottom.
        addViewPanel(DarkWhitePlot = new PlotViewPanel(mainpanel, darkWhiteTitle, "Line", "reference_100_line" + appendCamera, "reference_0_line" + appendCamera) {
            @Override
            public void plotSetup(AbstractPlotLayout layout) {
                super.plotSetup(layout);
                Properties prop = new Properties();
                prop.put("width", "5");
                layout.setLine("vector", prop);
                layout.show("autorescale", 0.0);
            }

            @Override
            public void dataUpdated(AbstractPlotLayout layout, int layer, boolean visible) {
                // Data layers arrive in matrix order (white = 0, dark = 1) but are drawn on layout
                // layers in reverse, so 0 maps to layer 2 and 1 to layer 1; these match the colors
                // set in postSetup.
                AbstractAxisLayer l = layout.getLayer(2 - layer);
                if (l != null) {
                    l.setLayerVisible(visible);
                }
            }

            @Override
            public void postSetup(BreezeProgressManager progress, AbstractPlotLayout layout) {
                super.postSetup(progress, layout);
                layout.setDataRange("Y", "AVERAGE");
                AbstractDataMatrix data = layout.getPlotInit().getMatrix(0);
                // The Y range covers both the signal ceiling and the largest plotted value. For
                // example, a ceiling of 1000 and a data max of 800 give y = 1000, so the axis runs
                // from -50 to 1050.
                double y = Math.max(MaxSignal.getDefaultIfNull(SpectralPanel.this.maxsignal).value, getMaxValue(data));
                layout.show("ymin", -y * 0.05);
                layout.show("ymax", y * 1.05);
                // Adds 5% margin on both sides of the band axis; with 200 bands the X axis runs
                // from -10 to 210.
                layout.show("xmin", -data.getK() * 0.05);
                layout.show("xmax", data.getK() * 1.05);
                // Layer 1 holds the dark line (black) and layer 2 the white line, matching the
                // reversal in dataUpdated.
                layout.getLayer(1).setColor("fixed", Color.black);
                layout.getLayer(2).setColor("fixed", SpectralPanel.this.getWhiteReferenceColor());
            }

            private double getMaxValue(AbstractDataMatrix data) {
                // Starts at 0, so all-negative or empty data still gives 0 and the signal ceiling
                // decides the range.
                double max = 0;
                for (int n = 0; n < data.getN(); n++) {
                    for (int k = 0; k < data.getK(); k++) {
                        max = Math.max(max, data.getValue(n, k));
                    }
                }
                return max;
            }

            @Override
            public String[] getMatrixType() {
                String[] matrixTypes = super.getMatrixType();
                // When the reflectance-target checkbox is ticked, the white matrix name gets a
                // "_reftarget" suffix so the adjusted white data is plotted; the dark matrix stays
                // as it is.
                if (SpectralPanel.this.correctedPanel.isSelected()) {
                    return new String[] {matrixTypes[0] + "_reftarget", matrixTypes[1]};
                }
                return matrixTypes;
            }
        }, 0, 0, 1, 4);
        addViewPanel(WhiteRefLinePlot = new ReferenceLineAverage(mainpanel, "White reference", "reference_100_line" + appendCamera, getWhiteReferenceColor()), 1, 0, 1, 1);
        addViewPanel(reference100ContourWhite = new ReferenceContour(mainpanel, "reference_100_contour" + appendCamera), 1, 1, 1, 1);
        // Both contour titles carry an error icon; showEntry fills the white one with warning text
        // or clears it.
        reference100ContourWhite.getTitleLabel().setIcon(ImageHelper.getResourceIcon("error"));
        addViewPanel(DarkRefLinePlot = new ReferenceLineAverage(mainpanel, "Dark reference", "reference_0_line" + appendCamera, Color.black), 1, 2, 1, 1);
        addViewPanel(reference0ContourDark = new ReferenceContour(mainpanel, "reference_0_contour" + appendCamera), 1, 3, 1, 1);
        reference0ContourDark.getTitleLabel().setIcon(ImageHelper.getResourceIcon("error"));
        reflectanceTargetButton = createReflectanceTargetButton(mainpanel);
        // Acts on all selected measurements and imports into the workspace folder.
        importReferenceButton = EntryMainHelper.createButton("importReference", "Import", "material/open_in_new", () -> {
            importReference(mainpanel, Measurement.getMeasurements(mainpanel.getSelectedEntries()), WorkspaceManager.getWorkspaceFolder());
        });
        // Two confirmations run in sequence: the first shows the size table from
        // getCompressMessage, and its action opens a second warning that the change is permanent;
        // only that second OK runs compressReferences.
        compressReferencesButton = EntryMainHelper.createButton("compress", "Reference averaging", "material/compress", () -> BreezeOptionDialog.showDialog(mainpanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                .setColor(mainpanel.getPageColor())
                .setIcon(null)
                .setTitle("Replace reference raw data with averages")
                .setCustomPanel(getCompressMessage())
                .setActionListener(evt -> BreezeOptionDialog.showDialog(mainpanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                        .setTitle("Confirm averaging")
                        .setHeight(150)
                        .setColor(mainpanel.getPageColor())
                        .setOkButtonText("Continue")
                        .setText("This will permanently remove the original references and replace with the average values.\n\nAre you sure you want continue?")
                        .setActionListener(evt1 -> compressReferences()))))
        );
        // Set here from the user's rights and set again in showEntry, which also looks at the
        // selection.
        compressReferencesButton.setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.ModifyMeasurements));
        extractReferenceFromImageButton = EntryMainHelper.createButton("extract", "Extract white reference", "material/ink_selection", () -> {
            // Extraction needs raw measurement data; without it a warning is raised instead of
            // opening the wizard.
            if (!measurement.hasData()) {
                throw new ErrorHandler.WarningMessageException("The measurement " + measurement + " has no data.");
            }
            // Two-step wizard: step 0 picks the white area on the measurement thumbnail, step 1
            // sets the reflectance target. Both steps are read back by index in the action below.
            BreezeOptionDialog.showDialog(mainpanel.getFrame(), AbstractBreezeDialog.MessageType.WIZARD_OPTION.createConfig()
                    .setColor(mainpanel.getPageColor())
                    .setCustomPanel(new WizardCustomPanel(new String[] {"Select white reference", "Set calibrated reflectance target"},
                            new CropImagePanel(measurement.getThumbnailFile(), InsetsPanel.InsetsType.WhiteReference),
                            new ReflectanceTargetPanel(mainpanel, List.of(measurement))))
                    .setActionListener(evt -> {
                        WizardCustomPanel wizardPanel = (WizardCustomPanel) evt.getBreezeCustomPanel();
                        BreezeProgressDialog.startProgress(mainpanel.getFrame(), new ProgressAction() {
                            @Override
                            public void runAction() {
                                ImportReferenceManager.AuditTrail audit = new ImportReferenceManager.AuditTrail();
                                CropImagePanel cropPanel = (CropImagePanel) wizardPanel.getPanel(0);
                                // Extraction runs only if an area was chosen. The raw file is
                                // cropped to top, bottom, left and right bounds, the dark
                                // reference is used with it, and the result is written to the
                                // measurement's white-reference location.
                                if (cropPanel.shouldCrop()) {
                                    audit.audit("Extracted cropped white reference at positions: " + Arrays.toString(cropPanel.getInsetsPanel().getInsetsArray()));
                                    RawHelper.extractWhite(measurement.rawFile().file(), new MeasurementFileLocation.WhiteRef().file(measurement),
                                            measurement.darkReference().file(),
                                            new int[] {cropPanel.top(), cropPanel.bottomPos(), cropPanel.left(), cropPanel.rightPos()});
                                    // Clears the cache so the reflectance-target step reads the
                                    // newly written white reference rather than a cached one.
                                    measurement.clearCache();
                                }
                                ((ReflectanceTargetPanel) wizardPanel.getPanel(1)).perform(getProgressManager(), List.of(measurement));
                                measurement.clearCache();
                                // Audit text (crop positions, target choices) becomes a
                                // measurement comment before the save, so it is stored with it.
                                audit.addToMeasurementComments(measurement);
                                measurement.save();
                            }
                        }, "Extracting white reference");
                    }));
        });
        extractReferenceFromImageButton.setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.ModifyMeasurements));
        copyReferenceButton = EntryMainHelper.createButton("copyReference", "Copy to camera", "material/file_copy", () -> {
            openCopyReferenceDialog(mainpanel);
        });
        // The "Copy to camera" action copies both reference files of the shown measurement to the
        // active camera.
        copyReferenceButton.setToolTipText("Copy references to Breeze Runtime");
        helpButton = EntryMainHelper.createButton("Help", "material/help", () -> BrowserLauncher.open("https://help.vendor.example/breeze/measurement-references-tab"));
    }

    /**
     * Opens the import dialog for the given measurements. The dialog's camera is built from the
     * first one, so the list must not be empty; List.getFirst throws on an empty list.
     */
    public static void importReference(BreezeMainPanel mainpanel, List<Measurement> measurements, File workspaceFolder) {
        BreezeOptionDialog.showDialog(mainpanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                .setColor(mainpanel.getPageColor())
                .setTitle("Import references")
                .setCustomPanel(new ImportReferencePanel(mainpanel, new FakeCamera.FakeCameraFromMeasurement(measurements.getFirst()), workspaceFolder, measurements))
                .setActionListener(evt -> BreezeProgressDialog.startProgressWithCancel(mainpanel.getFrame(), new ProgressAction() {
                    @Override
                    public void runAction() {
                        ImportReferencePanel panel = (ImportReferencePanel) evt.getBreezeCustomPanel();
                        // The import runs inside a cancellable progress task and the panel reads
                        // its settings from the dialog at that point; the workspace is then marked
                        // dirty so the change is saved.
                        panel.doImportIntoMeasurements(getProgressManager(), measurements);
                        mainpanel.setDirty(true);
                    }
                }, "Importing references")));

    }


    /**
     * Averages references only for selected measurements whose dark and white references are both
     * still uncompressed. If either one is already averaged, the measurement is skipped.
     */
    private void compressReferences() {
        List<Measurement> measurements = Measurement.getMeasurements(getMainPanel().getSelectedEntries())
                .stream()
                .filter(m -> !m.whiteReference().isCompressed() && !m.darkReference().isCompressed())
                .toList();
        if (measurements.isEmpty()) {
            // Reported as information rather than an error, since nothing needs doing.
            throw new ErrorHandler.InformationMessageException("No measurement reference to create average from");
        }
        BreezeProgressDialog.startProgressWithCancel(getMainPanel().getFrame(), new ProgressAction() {
            @Override
            public void runAction() {
                // The averaging is done by the camera data transform with the
                // reference-compression algorithm, using the progress manager so the user can
                // cancel.
                TcpManager.getInstance().transformData(getProgressManager(), null, measurements, Camera.TransformAlgorithm.CompressReferences, false, "", "", RtFramePredictor.ReferenceConvertTo.None);
            }

            // Runs after the transform. Cached datasets and file caches are cleared so the
            // averaged files are read again, and each measurement gets an audit comment.
            @Override
            public void actionFinished() {
                DataSetCache.clearMeasurements(measurements);
                measurements.forEach(Measurement::clearFilesCache);
                SpectralPanel.this.getMainPanel().setDirty(true);
                measurements.forEach(m -> {
                    ImportReferenceManager.AuditTrail audit = new ImportReferenceManager.AuditTrail();
                    audit.audit("References compressed by averaging.");
                    m.getComments().add(new Comment(audit));
                });
            }
        }, "Averaging references and storing data");
    }

    /**
     * Copying needs both the dark and the white reference file of the shown measurement; if either
     * is missing, a warning is raised instead of the dialog.
     */
    private void openCopyReferenceDialog(BreezeMainPanel mainpanel) {
        if (FileHelper.exists(measurement.darkReference().file()) && FileHelper.exists(measurement.whiteReference().file())) {
            Camera camera = HardwareRegistry.getInstance().getActiveCamera();
            String text = "The dark and white white references from the measurement " + measurement.getName() + " will be copied to the active camera, " + camera + ".\n\nDo you want to continue?";
            BreezeOptionDialog.showDialog(this.mainpanel, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setTitle("Copy references to camera")
                    .setText(text)
                    .setActionListener(evt -> {
                        // The connect action is not stored. afterConnection runs once the camera
                        // is connected and writes both references with the measurement's
                        // integration time.
                        new ConnectProgressAction.ConnectCamera(mainpanel.getFrame(), camera) {
                            @Override
                            public void afterConnection(BreezeProgress progress, Camera camera) {
                                ReferenceHelper.setDarkReference(camera, measurement.darkReference().file(), measurement.getIntegrationTime());
                                ReferenceHelper.setWhiteReference(camera, measurement.whiteReference().file(), measurement.getIntegrationTime());
                                ToastHandler.getInstance().showToast(SpectralPanel.this.getFrame(), "References copied to Runtime");
                                Logg.info("References from measurement " + measurement + " copied to the camera " + camera);
                            }
                        };
                    })
            );
        } else {
            throw new ErrorHandler.WarningMessageException("The measurement doesn't have any references that can be copied to the active camera.");
        }
    }

    /**
     * Builds the dialog body for averaging: an HTML table with current and estimated sizes per
     * reference, or a simple "No references" notice when no selected measurement has either file.
     */
    private BreezeHtmlPanel getCompressMessage() {
        StringBuilder sb = new StringBuilder("<html>This action will reduce disk usage by replacing the original references with just the average values.");
        sb.append("<br/>");
        sb.append("<br/>");
        List<Measurement> measurements = Measurement.getMeasurements(getMainPanel().getSelectedEntries());
        if (measurements.stream().noneMatch(m -> FileHelper.exists(m.darkReference().file()) || FileHelper.exists(m.whiteReference().file()))) {
            // In the no-reference case the middle button is hidden and OK is relabelled, so the
            // dialog only informs.
            return new BreezeHtmlPanel("No references") {
                @Override
                public void customButton(BreezeButton cancelButton, BreezeButton muteButton, BreezeButton okButton) {
                    muteButton.setVisible(false);
                    okButton.setText("OK");
                }
            };
        }

        // With more than one measurement a leading column names the measurement, and
        // setRowMeasurementName fills it.
        boolean many = measurements.size() > 1;

        sb.append("<table border='1' cellpadding='5' cellspacing='0' fontsize='12px'>")
                .append("<tr>");
        if (many) {
            sb.append("<th>Measurement</th>");
        }
        sb.append("<th>Reference name</th>")
                .append("<th>Original size</th>")
                .append("<th>New size (estimated)</th>")
                .append("</tr>");
        for (Measurement measurement : measurements) {
            // Measurements without a raw file are left out, because the estimate below needs the
            // raw header's width and band count.
            if (measurement.rawFile() == null) {
                continue;
            }
            boolean dark = FileHelper.exists(measurement.darkReference().file());
            boolean white = FileHelper.exists(measurement.whiteReference().file());
            if (!dark && !white) {
                sb.append("<tr>");
                setRowMeasurementName(measurement, many, sb, true);
                sb.append("<td colspan=3 align='center'><i>No references</i></td></tr>");
                continue;
            }
            // Size of one averaged frame at 4 bytes per value: width 1024 and 186 bands give
            // 1024*4*186 = 761,856 bytes. The long literal keeps this product in long arithmetic.
            long rawNoBackground = measurement.rawFile().header().pixelWidth().value * 4L * measurement.rawFile().header().bandCount().value;
            if (dark) {
                // Estimate = averaged frame + width*frames*4*0.55. With width 1024 and 100 dark
                // frames that is 761,856 + 225,280 = 987,136 bytes, shown as "964 KB".
                String sizeDark = FileUtils.byteCountToDisplaySize(rawNoBackground + (long) (measurement.rawFile().header().pixelWidth().value * measurement.darkReference().header().frameCount().value * 4 * 0.55));
                sb.append("<tr>");
                setRowMeasurementName(measurement, many, sb, true);
                sb.append("<td>Dark reference</td>");
                // A reference that is already averaged gets one merged cell in place of the two
                // size columns.
                if (measurement.darkReference().isCompressed()) {
                    sb.append("<td colspan=2 align='center'><i>Already stored as average</i>");
                } else {
                    sb.append("<td>").append(FileUtils.byteCountToDisplaySize(measurement.darkReference().file().length())).append("</td>")
                            .append("<td>").append(sizeDark);
                }
                sb.append("</td></tr>");
            }
            if (white) {
                String sizeWhite = FileUtils.byteCountToDisplaySize(rawNoBackground + (long) (measurement.rawFile().header().pixelWidth().value * measurement.whiteReference().header().frameCount().value * 4 * 0.55));
                sb.append("<tr>");
                // firstRow is false for the white row, so when both references exist the name cell
                // from the dark row (rowspan 2) already covers it.
                setRowMeasurementName(measurement, many, sb, false);
                sb.append("<td>White reference</td>");
                if (measurement.whiteReference().isCompressed()) {
                    sb.append("<td colspan=2 align='center'><i>Already stored as average</i>");
                } else {
                    sb.append("<td>").append(FileUtils.byteCountToDisplaySize(measurement.whiteReference().file().length())).append("</td>")
                            .append("<td>").append(sizeWhite);
                }
                sb.append("</td></tr>");
            }
        }
        sb.append("</table>");
        sb.append("<br/><br/>");
        sb.append("<b>This action cannot be undone</b>");
        sb.append("<br/><br/>");
        sb.append("<a href='").append("https://help.vendor.example/breeze/reference-averaging").append("'>Click here to learn more</a>");
        sb.append("</html>");
        return new BreezeHtmlPanel(sb.toString()) {
            @Override
            public void customButton(BreezeButton cancelButton, BreezeButton muteButton, BreezeButton okButton) {
                muteButton.setText("Continue");
            }
        };
    }

    /**
     * Adds the name cell only in many-measurement tables. If both references exist, the dark row
     * gets a cell spanning two rows and the white row gets none. If only one exists, or neither
     * does, each row gets its own cell.
     */
    private static void setRowMeasurementName(Measurement measurement, boolean many, StringBuilder sb, boolean firstRow) {
        boolean dark = FileHelper.exists(measurement.darkReference().file());
        boolean white = FileHelper.exists(measurement.whiteReference().file());
        if (many) {
            if (dark && white && firstRow) {
                sb.append("<td rowspan=2>");
                sb.append(measurement.getName()).append("</td>");
            } else if ((dark ^ white) || !dark) {
                sb.append("<td>");
                sb.append(measurement.getName()).append("</td>");

            }
        }
    }

    /**
     * Static so other views can offer the same reflectance-target action; it applies to the
     * measurements selected when clicked.
     */
    public static BreezeButton createReflectanceTargetButton(BreezeMainPanel mainpanel) {
        return EntryMainHelper.createButton("reflectanceTarget", "Set reflectance target", "material/open_in_new",
                () -> applyReflectanceTargetOnMeasurements(mainpanel, Measurement.getMeasurements(mainpanel.getSelectedEntries())));
    }

    /**
     * Opens the reflectance-target panel in a popup; on OK, perform runs it under its own progress
     * dialog.
     */
    public static void applyReflectanceTargetOnMeasurements(BreezeMainPanel mainpanel, List<Measurement> measurements) {
        BreezeOptionDialog.showDialog(mainpanel.getFrame(), AbstractBreezeDialog.MessageType.POPUP_OPTION.createConfig()
                .setColor(mainpanel.getPageColor())
                .setTitle("Specify calibrated reflectance target")
                .setCustomPanel(new ReflectanceTargetPanel(mainpanel, measurements))
                .setActionListener(evt -> {
                    ReflectanceTargetPanel instance = (ReflectanceTargetPanel) evt.getBreezeCustomPanel();
                    instance.perform(measurements);
                }));

    }

    /**
     * Subclasses return true to drop the editing toolbar and the thumbnail swap in showEntry; here
     * it is always false.
     */
    protected boolean isRuntime() {
        return false;
    }

    @Override
    public void addComponent(BreezeMainPanel mainpanel) {
        super.addComponent(mainpanel);
        // The order here is the toolbar order, with separators grouping import/extract/target, the
        // checkbox, averaging, copying and help.
        if (!isRuntime()) {
            mainpanel.addRightButton(importReferenceButton);
            mainpanel.addRightButton(extractReferenceFromImageButton);
            mainpanel.addRightButton(reflectanceTargetButton);
            mainpanel.addRightButton(new BreezeSeparator(1));
            mainpanel.addRightButton(correctedPanel);
            mainpanel.addRightButton(new BreezeSeparator(1));
            mainpanel.addRightButton(compressReferencesButton);
            mainpanel.addRightButton(new BreezeSeparator(1));
            mainpanel.addRightButton(copyReferenceButton);
            mainpanel.addRightButton(new BreezeSeparator(1));
            mainpanel.addRightButton(helpButton);
        }
    }

    /**
     * Plain white would be hard to see on a light background, so a generated palette color is used
     * there; dark mode uses white.
     */
    private Color getWhiteReferenceColor() {
        if (BreezeTheme.getInstance().isDarkMode()) {
            return Color.white;
        }
        return RtPerfectSpread.generateColor(1);
    }

    @Override
    public void showEntry(Object entry, Object entryFile) {
        // Stored before anything else, because the image swap and the plot callbacks below read
        // this field.
        measurement = Measurement.getMeasurement(entry);
        if (!isRuntime()) {
            setImagesForCompressedReferences();
        }
        super.showEntry(entry, entryFile);
        // Falls back to the default ceiling so the combined plot always has a value to size its Y
        // axis, even without a measurement.
        maxsignal = MaxSignal.getDefaultIfNull(getMaxSignal(measurement));
        correctedPanel.showEntry(measurement);
        // The warning text goes on the white contour's title with "(colored white)", since the top
        // of that plot's color scale is pure white.
        EvaluateResult result = getWarning(entry);
        if (result != null) {
            reference100ContourWhite.setTitle(result.getDescription() + " (colored white)");
        } else {
            reference100ContourWhite.setTitle("");
        }
        updatePlotTitles();

        boolean single = EntryMainHelper.isSingleMeasurementSelected(mainpanel);
        // Import is allowed for one measurement or for any multi-entry selection.
        importReferenceButton.setEnabled(single || mainpanel.getSelectedEntries().size() > 1);
        boolean canModify = BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.ModifyMeasurements);
        extractReferenceFromImageButton.setEnabled(canModify && single);

        // Null-safe: later uses of measurement in these conditions are reached only when this is
        // true.
        boolean enabled = measurement != null && measurement.hasReferences();
        reflectanceTargetButton.setEnabled(enabled);
        correctedPanel.setEnabled(enabled && measurement.whiteReference().getReferenceTarget() != null);
        // Averaging on several entries is allowed even when some lack references; those are
        // filtered out or reported later. Averaging also needs the right to modify measurements.
        compressReferencesButton.setEnabled(canModify && ((single && enabled) || mainpanel.getSelectedEntries().size() > 1));
        copyReferenceButton.setEnabled(single && enabled);
        extractReferenceFromImageButton.setEnabled(canModify && single);

    }

    /**
     * Measurements are asked directly for the warning with this id. For a SpectralReferences
     * entry, the white reference's warnings are collected first and then searched for the same id.
     * Other entries give null, which clears the contour title.
     */
    private static EvaluateResult getWarning(Object entry) {
        if (entry instanceof Measurement measurement) {
            return measurement.getWarningById("EM0005");
        } else if (entry instanceof SpectralReferences reference) {
            ArrayList<EvaluateResult> result = new ArrayList<>();
            SpectralReference.addWarnings(reference.whiteReference, result);
            return EvaluateResult.getWarningById(result, "EM0005");
        }
        return null;
    }

    /**
     * Rebuilds the titles from scratch on every call, so suffixes (adjusted flag, name, dates)
     * never pile up.
     */
    protected void updatePlotTitles() {
        if (measurement != null) {
            DarkWhitePlot.setTitle(darkWhiteTitle + (correctedPanel.isSelected() ? ", adjusted using reflectance target" : "") + " (" + measurement.getName() + ")");
            updatePlotTile(getWhiteRefLinePlot(), SpectralMatrixCache.getWhiteReference(measurement));
            updatePlotTile(getDarkRefLinePlot(), SpectralMatrixCache.getDarkReference(measurement));
        } else {
            DarkWhitePlot.setTitle(darkWhiteTitle);
            updatePlotTile(getWhiteRefLinePlot(), null);
            updatePlotTile(getDarkRefLinePlot(), null);
        }
    }

    /**
     * Appends the reference date only when the file exists. For a missing or null reference the
     * original title is restored.
     */
    private void updatePlotTile(ReferenceLineAverage refavg, SpectralReference reference) {
        if (reference != null && reference.fileExists()) {
            refavg.setTitle(refavg.getOrigTitle() + "  " + "(" + sdf.format(reference.getDate()) + ")");
        } else {
            refavg.setTitle(refavg.getOrigTitle());
        }
    }

    /**
     * Both image cells are emptied first so that the same grid cell never holds two panels. Then
     * each cell gets the stored thumbnail if its file exists, or the contour plot otherwise.
     */
    private void setImagesForCompressedReferences() {
        if (darkReferenceImage != null) {
            removeViewPanel(darkReferenceImage);
        }
        removeViewPanel(reference0ContourDark);
        if (whiteReferenceImage != null) {
            removeViewPanel(whiteReferenceImage);
        }
        removeViewPanel(reference100ContourWhite);
        // With no measurement both cells stay empty; the repaint still clears what was shown
        // before.
        if (measurement == null) {
            repaint();
            return;
        }
        if (FileHelper.exists(measurement.whiteReference().thumbNailFile())) {
            addViewPanel(whiteReferenceImage = new SimpleImageViewPanel(measurement.whiteReference().thumbNailFile()), 1, 1, 1, 1);
        } else {
            addViewPanel(reference100ContourWhite, 1, 1, 1, 1);
        }
        if (FileHelper.exists(measurement.darkReference().thumbNailFile())) {
            addViewPanel(darkReferenceImage = new SimpleImageViewPanel(measurement.darkReference().thumbNailFile()), 1, 3, 1, 1);
        } else {
            addViewPanel(reference0ContourDark, 1, 3, 1, 1);
        }
        repaint();
    }

    /**
     * Protected so subclasses can take the ceiling from elsewhere; null here makes showEntry use
     * the default.
     */
    protected MaxSignal getMaxSignal(Measurement measurement) {
        if (measurement != null) {
            return measurement.getMaxSignal();
        }
        return null;
    }

    /**
     * Single-line plot of one reference's average, drawn in a fixed color. The title passed in is
     * kept unchanged as origTitle for later rebuilding.
     */
    public static class ReferenceLineAverage extends PlotViewPanel {
        private final Color color;
        @Getter
        private final String origTitle;

        public ReferenceLineAverage(BreezeMainPanel mainpanel, String title, String matrix, Color color) {
            super(mainpanel, title, "Line", matrix);
            this.color = color;
            origTitle = title;
        }

        @Override
        public void plotSetup(AbstractPlotLayout layout) {
            super.plotSetup(layout);
            Properties prop = new Properties();
            prop.put("width", "5");
            layout.setLine("vector", prop);

        }

        @Override
        public void postSetup(BreezeProgressManager progress, AbstractPlotLayout layout) {
            super.postSetup(progress, layout);
            // The Y range is taken from the averaged data, the same mode the combined plot uses.
            layout.setDataRange("Y", "AVERAGE");
            layout.setColor("fixed", color);
        }
    }

    /**
     * Per-pixel contour plot of one reference matrix. It disables some base plot features and adds
     * a viewer entry to the context menu.
     */
    private static class ReferenceContour extends PlotViewPanel {
        private final int reflectance;

        public ReferenceContour(BreezeMainPanel mainpanel, String title) {
            super(mainpanel, "", "Contour2D", title);
            this.getContentPanel().setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForeground()));
            String[] x = title.split("_");
            // The number after the first underscore picks the reference: "reference_100_contour"
            // gives 100 and "reference_0_contour" gives 0. A name with no underscore gives 0,
            // which is treated as dark.
            reflectance = x.length > 1 ? RtDataFormat.toNumberInt(x[1]) : 0;
        }

        @Override
        public void plotSetup(AbstractPlotLayout layout) {
            super.plotSetup(layout);
            Properties prop = new Properties();
            // A 255-color custom scale: color1 is forced to black and color255 to white, and
            // colors 2 to 254 come from entries 1 to 253 of the configured scale. The extremes are
            // therefore black and white.
            int[][] color = BreezeProperties.getInstance().getColorScale().create().createColorIndex(false);
            prop.setProperty("colorscheme", "[custom]");
            prop.setProperty("colors", "255");
            prop.setProperty("color1", "rgba(0,0,0,1)");
            for (int i = 1; i < 254; i++) {
                prop.setProperty("color" + (i + 1), "rgba(" + color[i][0] + "," + color[i][1] + "," + color[i][2] + ",1)");
            }
            prop.setProperty("color255", "rgba(255,255,255,1)");
            // The color scale is fixed to 0–100.
            prop.put("min", "" + 0);
            prop.put("max", "" + 100);
            layout.setColor("amplitude", prop);
            LegendWindow legend = layout.addLegend("color", "right", prop);
            legend.setDimension(10, 100);
            legend.setPosition(100, 50);
            legend.setTitleNoAutoText("Intensity");
            legend.setDescription("");
            // Legend placed at 5% from the top and 90% of the plot height.
            legend.syPercent = 0.05;
            legend.shPercent = 0.9;
            layout.getLayer(1).setLayerName((reflectance == 0 ? "Dark" : "White") + " reference intensity");
        }

        @Override
        public void postSetup(BreezeProgressManager progress, AbstractPlotLayout layout) {
            super.postSetup(progress, layout);
            ((Contour2D) (Object) layout).getAxisPlot().setKeepAspectRatio(false);
            AbstractDataMatrix data = layout.getInitMatrix(0);
            if (data != null) {
                // Chooses a matrix by integer half of the matrix count plus one, so 4 and 5
                // matrices both give 3.
                layout.setDataRange("range", "matrix", (double) (data.getMatrixCount() / 2 + 1));
            }
        }

        @Override
        protected boolean supportChange() {
            return false;
        }

        @Override
        protected boolean foldImageData() {
            return false;
        }

        private static boolean CanDeleteFeature = false;
        @Override
        public void addCustomMenuItems(AbstractPlotLayout layout, BreezeContextMenu menu) {
            BreezeMainPanel mainpanel = getMainPanel();
            BreezeFrame frame = mainpanel.getFrame();
            AbstractDataMatrix data = layout.getInitMatrix(0);
            // Viewer and delete entries are offered only when the plotted matrix is a reference
            // intensity matrix, since they need that reference's raw file.
            if (data instanceof SpectralMatrixCache.SpectralIntensityMatrix intensity) {
                RawFile rawFile = intensity.reference.rawFile();
                String fileName = rawFile.file().getName();
                menu.addButtonCloseClick("Spectral Viewer", () -> BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                    @Override
                    public void runAction() {
                        SpectralViewer.MeasurementRawFile measurement = new SpectralViewer.MeasurementRawFile(rawFile) {
                        };
                        // Opening the viewer needs a thumbnail, so one is created first if
                        // missing; this is why the task is labelled "Creating thumbnail".
                        if (!measurement.getThumbnailFile().exists()) {
                            measurement.updateThumbnail(getProgressManager(), null, false);
                        }
                        BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION.createConfig()
                                .setColor(mainpanel.getPageColor())
                                .setTitle("Spectral Viewer (" + fileName + ")")
                                .setCustomPanel(new ViewPanelCustomPanel(new AverageSpectrumMainPanel(mainpanel, measurement, ""),
                                        measurement.getWorkflow(), 0.95))
                        );
                    }
                }, "Creating thumbnail"));
                // The delete entry depends on this static flag, which is false here.
                if (CanDeleteFeature) {
                    menu.addButtonCloseClick("Delete", () -> BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                            .setColor(mainpanel.getPageColor())
                            .setTitle("Confirm delete")
                            .setText(getDeleteText(fileName))
                            .setActionListener(evt -> {
                                rawFile.delete();
                                mainpanel.setDirty(true);
                            })));
                }
                menu.addSeparator();
            }
            super.addCustomMenuItems(layout, menu);
        }

        public static String getDeleteText(String fileName) {
            return "You are about to delete " + fileName + "\n\n\n\nAre you sure you want to continue?";
        }
    }

    /**
     * Dialog panel where the user either picks a calibrated reflectance target file or enters one
     * value for every wavelength, and then applies the choice to measurements.
     */
    public static class ReflectanceTargetPanel extends AbstractBreezeCustomPanel {

        private final BreezeMainPanel mainPanel;
        private final BreezeRadioButton fromFileRadioButton;
        private final HySpexCamera.CalibratedReflectanceTargetInputField calibratedReflectanceTargetInputField;
        private final BreezeInputField.Number fixedNumberInputField;

        public ReflectanceTargetPanel(BreezeMainPanel mainPanel, List<Measurement> measurements) {
            this.mainPanel = mainPanel;
            setOpaque(false);
            setLayout(new GridBagLayout());
            add(new BreezeLabel("Set the calibrated reflectance target for measurements:"), GridBagHelper.create(getComponentCount(), new Insets(20, 0, 0, 0)));
            add(new BreezeLabel(measurements.toString()), GridBagHelper.create(getComponentCount(), new Insets(10, 0, 20, 0)));

            ButtonGroup buttonGroup = new ButtonGroup();
            // The two radio buttons share a group, so exactly one is selected. "From file" is
            // selected at the start.
            fromFileRadioButton = new BreezeRadioButton("Import from a file", buttonGroup, true);
            add(fromFileRadioButton, GridBagHelper.create(getComponentCount(), new Insets(20, 0, 0, 0)));

            calibratedReflectanceTargetInputField = new HySpexCamera.CalibratedReflectanceTargetInputField(mainPanel, "");
            add(calibratedReflectanceTargetInputField, GridBagHelper.create(getComponentCount(), new Insets(10, 20, 0, 0)));

            // Each button's callback calls setFromFile, the second one with the flag inverted, so
            // whichever is selected enables its own input and disables the other.
            fromFileRadioButton.setCallback((b, v) -> setFromFile(v));

            add(new BreezeRadioButton("Use the same value for all wavelengths (1 = 100% white)", buttonGroup, false,
                            (b, v) -> setFromFile(!v)),
                    GridBagHelper.create(getComponentCount(), new Insets(20, 0, 0, 0)));

            fixedNumberInputField = new BreezeInputField.Number("", 1.0, " ");
            fixedNumberInputField.setUnitLabelWidth(100);
            add(fixedNumberInputField, GridBagHelper.createLast(getComponentCount(), new Insets(10, 20, 0, 0)));
            setFromFile(true);
            setPreferredSize(new Dimension(600, 400));
        }

        private void setFromFile(boolean value) {
            calibratedReflectanceTargetInputField.setEditable(value);
            fixedNumberInputField.setEnabled(!value);
        }

        /**
         * Returns nothing because callers read the panel's fields directly through perform.
         */
        @Override
        public Object getResult() {
            return null;
        }

        @Override
        public boolean usePreferredSize() {
            return true;
        }

        /**
         * Runs the same work under a blocking progress dialog.
         */
        public void perform(List<Measurement> measurements) {
            BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
                @Override
                public void runAction() {
                    ReflectanceTargetPanel.this.perform(getProgressManager(), measurements);
                }
            }, "Updating calibrated reflectance target");
        }

        public void perform(BreezeProgressManager progress, List<Measurement> measurements) {
            // The returned multiple is the progress step for one measurement; each handled
            // measurement advances by it.
            int multiple = progress.setGroupMaximumAndReset(measurements.size());
            for (Measurement measurement : measurements) {
                // Measurements without data are skipped silently.
                if (!measurement.hasData()) {
                    continue;
                }
                progress.setInfoText("Measurement: " + measurement.getName());
                SpectralReference.WhiteReference white = measurement.whiteReference();
                // Without a white reference file there is no header to hold a target, so the
                // measurement is skipped but still counted for progress.
                if (!FileHelper.exists(white.file())) {
                    progress.incStepGroup(multiple);
                    continue;
                }
                ImportReferenceManager.AuditTrail audit = new ImportReferenceManager.AuditTrail();
                CalibratedReflectanceTargetList referenceTargetData = null;
                if (fromFileRadioButton.isSelected()) {
                    if (calibratedReflectanceTargetInputField.hasValue()) {
                        File target = calibratedReflectanceTargetInputField.getFile();
                        if (!target.exists()) {
                            // A missing file stops the whole loop; measurements handled before it
                            // have already been saved.
                            throw new RuntimeException("Cannot locate calibrated reflectance target file: " + target.getAbsolutePath());
                        }
                        audit.audit("Applied reflectance target file: " + target.getAbsolutePath());
                        // The file path is stored on the measurement so CorrectedPanel can show
                        // the file name later.
                        measurement.getMetaProperties().addProperty("ReflectanceTarget", target.getAbsolutePath());
                        referenceTargetData = CalibratedReflectanceTargetList.fromTargetFile(target);
                    }
                } else {
                    // Same reflectance value for every band
                    audit.audit("Applied calibrated reflectance target of uniform value " + fixedNumberInputField.getNumberFloat());
                    // A list with a single entry at position 0 holding the entered value. The
                    // stored file path is removed because no file applies.
                    referenceTargetData = new CalibratedReflectanceTargetList();
                    referenceTargetData.add(0, fixedNumberInputField.getNumberFloat());
                    measurement.getMetaProperties().removeProperty("ReflectanceTarget");
                }
                RawHeader header = white.header();
                // The header is read before it is changed and saved, so its other fields are kept.
                header.readIfNeeded();
                if (referenceTargetData != null) {
                    // The target is matched to the white reference's band names before it is
                    // stored in the header.
                    header.setReferenceTarget(referenceTargetData.getReferenceTarget(header.bandNames()));
                } else {
                    // If "From file" is chosen but no file is given, the target data stays null
                    // and any existing target is removed; an audit line is written only if one was
                    // set.
                    if (white.getReferenceTarget() != null) {
                        audit.audit("Removed usage of calibrated reflectance target");
                    }
                    header.setReferenceTarget(null);
                }
                header.save();
                audit.addToMeasurementComments(measurement);
                measurement.save();
                // After saving, the cached thumbnail, the spectral matrices and the parent
                // datasets are dropped, so later views read the changed header.
                ThumbnailManager.deleteAndRemoveMeasurementImageFromCache(measurement);
                PixelDataHelper.clearSpectralMatrixCache();
                DataSetCache.clearParents(measurement);
                progress.incStepGroup(multiple);
            }
            // The changes are applied once for all measurements after the loop, and then the list
            // is repainted and the workspace marked dirty.
            ApplyChanges.applyChangesFull(progress, measurements);
            mainPanel.repaintEntryList();
            mainPanel.setDirty(true);
        }

    }

    /**
     * Toolbar item with a checkbox that switches the combined plot to the target-adjusted white
     * data, and a label showing the current target.
     */
    private static class CorrectedPanel extends JPanel {
        private final BreezeCheckBox checkBox;
        private final BreezeLabelField labelField;

        public CorrectedPanel(SpectralPanel spectralPanel) {
            super(new GridBagLayout());
            setOpaque(false);
            // Toggling only marks the workspace dirty; the plot reads the checkbox state through
            // isSelected when it asks for matrix types.
            add(checkBox = new BreezeCheckBox("Visualize white reference using reflectance target", false,
                            b -> spectralPanel.getMainPanel().setDirty(true)),
            GridBagHelper.create(0, new Insets(0, 0, 0, 0)));
            add(labelField = new BreezeLabelField("", 0, 0, "", 0, 17, 14),
                    GridBagHelper.create(1, new Insets(0, 32, 0, 0)));
        }

        /**
         * Shows the target's average and, if recorded, the target file name. It falls back to "Not
         * specified" when there is no target, and to "No measurement data" when there is no
         * measurement or the white reference is empty.
         */
        public void showEntry(Measurement measurement) {
            StringBuilder sb = new StringBuilder();
            if (measurement != null) {
                if (!measurement.whiteReference().isEmpty()) {
                    RtReferenceTarget referenceTarget = measurement.whiteReference().getReferenceTarget();
                    if (referenceTarget != null) {
                        sb.append("Average: ");
                        sb.append(referenceTarget.getAverage());
                        String file = measurement.getMetaProperties().getMetaValueNullIfMissing("ReflectanceTarget");
                        if (file != null) {
                            sb.append(" (file: ").append(new File(file).getName()).append(")");
                        }
                    } else {
                        sb.append("Not specified");
                    }
                } else {
                    sb.append("No measurement data");
                }
            } else {
                sb.append("No measurement data");
            }
            labelField.setValue(sb.toString());
        }

        /**
         * Passes the enabled state to both children, since disabling a JPanel alone does not
         * disable its components.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            checkBox.setEnabled(enabled);
            labelField.setEnabled(enabled);
        }

        public boolean isSelected() {
            return checkBox.isSelected();
        }
    }
}
