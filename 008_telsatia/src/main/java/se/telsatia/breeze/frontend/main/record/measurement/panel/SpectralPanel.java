/*
 * Shows the references stored with a measurement and provides the actions that change them. A
 * combined dark-and-white line plot sits on the left. On the right are a white reference line and
 * contour, plus a tab container with dark reference views; the after-scan and Wr dark tabs are
 * added only when the measurement holds those references. showEntry stores the selected
 * measurement in a shared field, swaps contours for thumbnails, refreshes titles and tab
 * visibility, and re-evaluates which toolbar buttons are enabled. The button actions use that same
 * field or the current selection, and run long work in progress dialogs.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import lombok.Getter;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.SpectralViewer;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluateResult;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.average.AverageSpectrumMainPanel;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.measure.SpectralReferenceHelper;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.entry.comment.Comment;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.SpectralMatrixCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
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
import se.telsatia.breeze.frontend.common.swing.table.BreezeHtmlPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.TabViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.SimpleImageViewPanel;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferencePanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.main.settings.measurement.SpectralReferences;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.BrowserLauncher;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2D;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class SpectralPanel extends ViewContainer {
    /**
     * Shared pattern for the timestamp that updatePlotTile appends to reference line titles.
     */
    protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final BreezeButton compressReferencesButton;
    private final ReferenceContour reference100ContourWhite;
    private final ReferenceContour reference0ContourDark;
    private final ReferenceContour reference0ContourDarkAfter;
    private final ReferenceContour reference0ContourDarkWr;
    private final BreezeButton extractReferenceFromImageButton;
    /**
     * Set on every showEntry, never null after that. The combined plot's postSetup uses it as a
     * floor for the y-axis maximum.
     */
    private MaxSignal maxsignal;
    private final ReferenceLineAverage whiteRefLinePlot;
    private final ReferenceLineAverage darkRefLinePlot;
    private final ReferenceLineAverage darkRefLinePlotAfter;
    private final ReferenceLineAverage darkRefLinePlotWr;
    private final BreezeButton reflectanceTargetButton;
    private final BreezeButton copyReferenceButton;
    private final BreezeButton helpButton;
    /**
     * Entry currently shown, set by showEntry. The extract and copy buttons read it directly, so
     * they assume showEntry has run at least once.
     */
    private Measurement measurement;
    protected static final String darkWhiteTitle = "Dark and white reference";
    private final PlotViewPanel darkWhitePlot;
    private final CorrectedPanel correctedPanel;
    private final BreezeButton importReferenceButton;
    private SimpleImageViewPanel darkReferenceImage;
    private SimpleImageViewPanel whiteReferenceImage;
    private final TabViewContainer tabViewContainer;
    private final ViewContainer darkRefTabPanel;
    private final ViewContainer darkRefAfterTabPanel;
    private final ViewContainer darkRefWrTabPanel;
    /**
     * Optional camera; when present its id is appended to every matrix name, so each camera gets
     * its own reference matrices.
     */
    protected Camera camera;

    public SpectralPanel(BreezeMainPanel mainPanel) {
        this(mainPanel, null);
    }

    /**
     * Create new SpectralPanel specifying camera, camera value can be null
     *
     * @param mainPanel main panel
     * @param camera    Camera can be null
     */
    public SpectralPanel(BreezeMainPanel mainPanel, Camera camera) {
        // The suffix keeps matrix names apart between cameras, e.g. camera id 2 gives
        // "reference_100_line_camera2"; with no camera the names are used bare.
        super(mainPanel, false);

        this.camera = camera; // note: null is fine
        String suffix;
        if (camera != null) {
            suffix = "_camera" + camera.getId();
        } else {
            suffix = "";
        }

        correctedPanel = new CorrectedPanel(this);
        // Combined plot with two matrices: index 0 is the white line and index 1 the dark line. It
        // spans column 0 and four grid rows.
        addViewPanel(darkWhitePlot = new PlotViewPanel(mainPanel, darkWhiteTitle, "Line",
                new String[]{
                        "reference_100_line" + suffix,
                        "reference_0_line" + suffix}) {

            @Override
            public void plotSetup(AbstractPlotLayout initLayout) {
                super.plotSetup(initLayout);
                Properties p = new Properties();
                p.put("width", "5");
                initLayout.setLine(new Object[]{"vector", p});
                initLayout.show("autorescale", 0d);
            }

            @Override
            public void dataUpdated(AbstractPlotLayout layout, int matrixId, boolean matrixAdded) {
                // Maps matrix index to layer in reverse: matrix 0 (white) goes to layer 2 and
                // matrix 1 (dark) to layer 1, which matches the colors set in postSetup. The layer
                // is hidden when its matrix is removed.
                AbstractAxisLayer axis = layout.getLayer(2 - matrixId);
                if (axis != null) {
                    axis.setLayerVisible(matrixAdded);
                }
            }

            @Override
            public void postSetup(BreezeProgressManager progressManager, AbstractPlotLayout layout) {
                super.postSetup(progressManager, layout);
                layout.setDataRange(new Object[]{"Y", "AVERAGE"});
                AbstractDataMatrix m = layout.getPlotInit().getMatrix(0);
                // The y range is based on whichever is larger: the measurement's max signal (or
                // its default) or the largest value in matrix 0. For example, a peak of 4000 gives
                // ymin -200 and ymax 4200. The x range uses the matrix's K count padded by the
                // same 5 percent.
                double max = Math.max(MaxSignal.getDefaultIfNull(maxsignal).value, getMaxValue(m));
                layout.show("ymin", -max * 0.05);
                layout.show("ymax", max * 1.05);
                layout.show("xmin", -m.getK() * 0.05);
                layout.show("xmax", m.getK() * 1.05);
                // Layer 1 holds the dark line (black) and layer 2 the white line, following the
                // reversed mapping in dataUpdated.
                layout.getLayer(1).setColor(new Object[]{"fixed", Color.black});
                layout.getLayer(2).setColor(new Object[]{"fixed", getWhiteReferenceColor()});
            }

            // Scans every N by K cell of the matrix and keeps the largest value. It starts from 0,
            // so a matrix with only negative values returns 0.
            private double getMaxValue(AbstractDataMatrix matrix) {
                double max = 0;
                for (int p = 0; p < matrix.getN(); p++) {
                    for (int w = 0; w < matrix.getK(); w++) {
                        max = Math.max(max, matrix.getValue(p, w));
                    }
                }
                return max;
            }

            @Override
            public String[] getMatrixType() {
                // When the reflectance-target checkbox is ticked, only the white matrix name gets
                // "_reftarget" appended after any camera suffix. The dark name is left unchanged.
                String[] theType = super.getMatrixType();
                if (correctedPanel.isSelected()) {
                    return new String[]{theType[0] + "_reftarget", theType[1]};
                }
                return theType;
            }

            @Override
            protected String getNoContentAvailableText() {
                return "No references available";
            }
        }, 0, 0, 1, 4);

        // The right column stacks the white line in row 0, the white contour in row 1 and the dark
        // tabs in rows 2 and 3. setImagesForCompressedReferences removes the white contour and may
        // re-add it, or replace it with a thumbnail, at the same cell.
        addViewPanel(whiteRefLinePlot = new ReferenceLineAverage(mainPanel, "White reference",
                "reference_100_line" + suffix, getWhiteReferenceColor()), 1, 0, 1, 1);
        addViewPanel(reference100ContourWhite = new ReferenceContour(mainPanel, "reference_100_contour" + suffix), 1, 1, 1, 1);
        // Each contour starts with the error icon on its title label. The white contour's title
        // text is later set from the warning lookup in showEntry.
        reference100ContourWhite.getTitleLabel().setIcon(ImageHelper.getResourceIcon("error"));

        darkRefTabPanel = new ViewContainer();
        darkRefTabPanel.addViewPanel(darkRefLinePlot = new ReferenceLineAverage(
                mainPanel, "Dark reference",
                "reference_0_line" + suffix,
                Color.black), 0, 0, 1, 1);
        darkRefTabPanel.addViewPanel(reference0ContourDark = new ReferenceContour(mainPanel, "reference_0_contour" + suffix), 0, 1, 1, 1);
        reference0ContourDark.getTitleLabel().setIcon(ImageHelper.getResourceIcon("error"));

        // After dark reference tab
        darkRefAfterTabPanel = new ViewContainer();
        darkRefAfterTabPanel.addViewPanel(darkRefLinePlotAfter = new ReferenceLineAverage(
                mainPanel, "Dark reference (After)",
                "reference_0_line_after" + suffix,
                Color.black), 0, 0, 1, 1);
        darkRefAfterTabPanel.addViewPanel(reference0ContourDarkAfter = new ReferenceContour(
                mainPanel, "reference_0_contour_after" + suffix), 0, 1, 1, 1);
        reference0ContourDarkAfter.getTitleLabel().setIcon(ImageHelper.getResourceIcon("error"));

        // Wr dark reference tab
        darkRefWrTabPanel = new ViewContainer();
        darkRefWrTabPanel.addViewPanel(darkRefLinePlotWr = new ReferenceLineAverage(
                mainPanel, "Dark reference (Wr)",
                "reference_0_line_wr" + suffix,
                Color.black), 0, 0, 1, 1);
        darkRefWrTabPanel.addViewPanel(reference0ContourDarkWr = new ReferenceContour(
                mainPanel, "reference_0_contour_wr" + suffix), 0, 1, 1, 1);
        reference0ContourDarkWr.getTitleLabel().setIcon(ImageHelper.getResourceIcon("error"));

        tabViewContainer = new TabViewContainer(mainPanel);
        // Only the "before" tab is added here; updateAfterTabVisibility adds and removes the after
        // and Wr tabs for each measurement.
        tabViewContainer.addTab("Dark Reference (Before)", darkRefTabPanel);

        addViewPanel(tabViewContainer, 1, 2, 1, 2);

        reflectanceTargetButton = createReflectanceTargetButton(mainPanel);

        // Imports into the measurements selected at click time, not only the one shown, into the
        // current workspace folder.
        importReferenceButton = EntryMainHelper.createButton("importReference", "Import", "material/open_in_new", () ->
                importReference(mainPanel, Measurement.getMeasurements(mainPanel.getSelectedEntries()), WorkspaceManager.getWorkspaceFolder()));

        // Two confirmations in sequence: the first dialog shows the size table from
        // getCompressMessage, and its action opens a second irreversible-change warning. Only that
        // second one calls compressReferences.
        compressReferencesButton = EntryMainHelper.createButton("compress", "Reference averaging", "material/compress",
                () -> BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                        .setColor(mainPanel.getPageColor())
                        .setIcon(null)
                        .setTitle("Replace reference raw data with averages")
                        .setCustomPanel(getCompressMessage())
                        .setActionListener(averagingEvent ->
                                BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                        .setTitle("Confirm averaging")
                                        .setHeight(150)
                                        .setColor(mainPanel.getPageColor())
                                        .setOkButtonText("Continue")
                                        .setText("This will permanently remove the original references and replace with the average values.\n\n" +
                                                "Are you sure you want continue?")
                                        .setActionListener(event -> compressReferences())))));
        // Initial state from the user's access right; showEntry recomputes it with the selection
        // taken into account.
        compressReferencesButton.setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.ModifyMeasurements));

        extractReferenceFromImageButton = EntryMainHelper.createButton("extract", "Extract white reference", "material/ink_selection", () -> {
            // Reads the measurement field, so it needs an entry shown first. It stops with a
            // warning before extraction when the measurement holds no image data.
            if (!measurement.hasData()) {
                throw new ErrorHandler.WarningMessageException("The measurement " + measurement + " has no data.");
            }
            SpectralReferenceHelper.extractWhiteReference(mainPanel.getFrame(), mainPanel, measurement);
        });
        extractReferenceFromImageButton.setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.ModifyMeasurements));

        copyReferenceButton = EntryMainHelper.createButton("copyReference", "Copy to camera", "material/file_copy", () ->
                openCopyReferenceDialog(mainPanel));
        copyReferenceButton.setToolTipText("Copy references to Breeze Runtime");

        helpButton = EntryMainHelper.createButton("Help", "material/help", () ->
                BrowserLauncher.open("https://help.vendor.example/docs/measurement-references-tab"));

    }

    /**
     * Static so other views can reuse it. The list must be non-empty, because getFirst throws on
     * an empty list and the first measurement seeds the reference camera model. The panel from the
     * dialog event is cast back to ImportReferencePanel to run the import in a cancellable
     * progress task, and the main panel is then marked dirty.
     */
    public static void importReference(BreezeMainPanel mainPanel, List<Measurement> measurements, File workspace) {
        BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                .setColor(mainPanel.getPageColor())
                .setTitle("Import references")
                .setCustomPanel(new ImportReferencePanel(mainPanel,
                        new FakeCamera.FakeCameraFromMeasurement(measurements.getFirst()), workspace, measurements)).setActionListener(event ->
                        BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {

                            @Override
                            public void runAction() {
                                ImportReferencePanel panel = (ImportReferencePanel) event.getBreezeCustomPanel();
                                panel.doImportIntoMeasurements(getProgressManager(), measurements);
                                mainPanel.setDirty(true);
                            }
                        }, "Importing references")));
    }

    private void compressReferences() {
        // Keeps only measurements whose white and dark references are both still uncompressed. A
        // measurement where either one is already averaged is skipped as a whole.
        List<Measurement> measurements = Measurement.getMeasurements(getMainPanel().getSelectedEntries()).stream()
                .filter(m -> !m.whiteReference().isCompressed() && !m.darkReference().isCompressed())
                .toList();
        // An empty result, including when nothing is selected, ends here with an information
        // message and no progress dialog is started.
        if (measurements.isEmpty()) {
            throw new ErrorHandler.InformationMessageException("No measurement reference to create average from");
        }
        BreezeProgressDialog.startProgressWithCancel(getMainPanel().getFrame(), new ProgressAction() {

            @Override
            public void runAction() {
                // The averaging itself is done by the transform with the CompressReferences
                // algorithm over the filtered list; the other arguments are left empty or at their
                // None values.
                TcpManager.getInstance().transformData(getProgressManager(), null, measurements,
                        Camera.TransformAlgorithm.CompressReferences, false, "", "", RtFramePredictor.ReferenceConvertTo.None);
            }

            @Override
            public void actionFinished() {
                // Clears the cached data sets and file caches so views reload the rewritten
                // reference files. Each measurement then gets an audit comment recording that its
                // references were averaged.
                DataSetCache.clearMeasurements(measurements);
                measurements.forEach(Measurement::clearFilesCache);
                SpectralPanel.this.getMainPanel().setDirty(true);
                measurements.forEach(m -> {
                    ImportReferenceManager.AuditTrail trail = new ImportReferenceManager.AuditTrail();
                    trail.audit("References compressed by averaging.");
                    m.getComments().add(new Comment(trail));
                });
            }
        }, "Averaging references and storing data");
    }

    /**
     * Open the copy references dialog and copies all references from the measurement to the active camera.
     *
     * @param mainPanel main panel
     */
    private void openCopyReferenceDialog(BreezeMainPanel mainPanel) {
        // Both the dark and the white reference files must exist. A measurement missing either one
        // stops here with a warning.
        if (!FileHelper.exists(measurement.darkReference().file()) || !FileHelper.exists(measurement.whiteReference().file())) {
            throw new ErrorHandler.WarningMessageException("The measurement doesn't have any references that can be copied to the active camera.");
        }
        // The target camera is taken from the registry when the dialog opens, and the same
        // instance is the one connected to after confirmation.
        Camera camera = HardwareRegistry.getInstance().getActiveCamera();

        //Dialog text.
        String text = "The dark and white white references from the measurement " + measurement.getName() + " will be copied to the active camera, "
                + camera + ".\n\nDo you want to continue?";

        //Shows dialog.
        BreezeOptionDialog.showDialog(mainPanel, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                .setTitle("Copy references to camera")
                .setText(text).setActionListener(event -> new ConnectProgressAction.ConnectCamera(mainPanel.getFrame(), camera) {

                    // Runs once the camera connection succeeds. All four references are sent with
                    // the measurement's integration time, in the order dark, dark after, dark Wr,
                    // white, and then a toast and a log line confirm it.
                    @Override
                    public void afterConnection(BreezeProgress progress, Camera camera) {
                        //Sets the dark reference.
                        ReferenceHelper.setDarkReference(camera, measurement.darkReference(), measurement.getIntegrationTime());

                        //Sets the dark reference after scan.
                        ReferenceHelper.setDarkReference(camera, measurement.darkReferenceAfter(), measurement.getIntegrationTime());

                        //Sets the dark reference for Wr calibration.
                        ReferenceHelper.setDarkReference(camera, measurement.darkReferenceWr(), measurement.getIntegrationTime());

                        //Sets the white reference.
                        ReferenceHelper.setWhiteReference(camera, measurement.whiteReference(), measurement.getIntegrationTime());

                        ToastHandler.getInstance().showToast(getFrame(), "References copied to Runtime");
                        Logg.info("References from measurement " + measurement + " copied to the camera " + camera);
                    }
                }));
    }

    /**
     * Creates the panel describing the reference averaging for the selected measurements.
     *
     * @return message custom panel.
     */
    private BreezeHtmlPanel getCompressMessage() {
        StringBuilder text = new StringBuilder("<html>" +
                "This action will reduce disk usage by replacing the original references with just the average values.");
        text.append("<br/>");
        text.append("<br/>");
        List<Measurement> measurements = Measurement.getMeasurements(getMainPanel().getSelectedEntries());
        // If no selected measurement has a dark or white reference file, a short "No references"
        // panel is returned instead of the table. Its close button is hidden and ok reads "OK".
        if (measurements.stream().noneMatch(m -> FileHelper.exists(m.darkReference().file()) || FileHelper.exists(m.whiteReference().file()))) {
            return new BreezeHtmlPanel("No references") {

                @Override
                public void customButton(BreezeButton cancel, BreezeButton close, BreezeButton ok) {
                    close.setVisible(false);
                    ok.setText("OK");
                }
            };

        }
        // The Measurement column appears only when more than one measurement is selected;
        // setRowMeasurementName follows the same rule.
        boolean multipleMeasurements = measurements.size() > 1;
        text.append("<table border='1' cellpadding='5' cellspacing='0' fontsize='12px'>").append("<tr>");
        if (multipleMeasurements) {
            text.append("<th>Measurement</th>");
        }
        text.append("<th>Reference name</th>").append("<th>Original size</th>").append("<th>New size (estimated)</th>").append("</tr>");
        for (Measurement m : measurements) {
            // Measurements without a raw file get no row, because the size estimate needs its
            // header.
            if (m.rawFile() == null) {
                continue; //Skip measurements without raw file.
            }
            boolean isDarkReferenceRow = FileHelper.exists(m.darkReference().file());
            boolean isWhiteReferenceRow = FileHelper.exists(m.whiteReference().file());
            // A measurement with neither reference file still gets one row; its three data cells
            // are merged into a "No references" note.
            if (!isDarkReferenceRow && !isWhiteReferenceRow) {
                text.append("<tr>");
                setRowMeasurementName(m, multipleMeasurements, text, true);
                text.append("<td colspan=3 align='center'><i>No references</i></td></tr>");
                continue;
            }
            // One frame of 4-byte values: pixel width times band count times 4. For example, 1000
            // pixels and 200 bands give 800,000 bytes.
            long frameSize = (long) m.rawFile().header().pixelWidth().value * 4 * m.rawFile().header().bandCount().value;
            if (isDarkReferenceRow) {
                // Estimate is one full frame plus pixel width times frame count times 4 times
                // 0.55. With 1000 pixels, 100 frames and the frame above: 800,000 + 220,000 =
                // 1,020,000 bytes, shown by byteCountToDisplaySize as "996 KB".
                String estimatedDarkSize = FileUtils.byteCountToDisplaySize(frameSize + (long) (m.rawFile().header().pixelWidth().value * m.darkReference().header().frameCount().value * 4 * 0.55));
                text.append("<tr>");
                setRowMeasurementName(m, multipleMeasurements, text, true);
                text.append("<td>Dark reference</td>");
                // An already averaged reference shows a merged note in place of the original and
                // estimated sizes.
                if (m.darkReference().isCompressed()) {
                    text.append("<td colspan=2 align='center'><i>Already stored as average</i>");
                } else {
                    text.append("<td>").append(FileUtils.byteCountToDisplaySize(m.darkReference().file().length())).append("</td>").append("<td>").append(estimatedDarkSize);
                }
                text.append("</td></tr>");
            }
            if (isWhiteReferenceRow) {
                String estimatedWhiteSize = FileUtils.byteCountToDisplaySize(frameSize + (long) (m.rawFile().header().pixelWidth().value * m.whiteReference().header().frameCount().value * 4 * 0.55));
                text.append("<tr>");
                // Passes false so that, when a dark row above already spans two rows, the white
                // row adds no name cell of its own.
                setRowMeasurementName(m, multipleMeasurements, text, false);
                text.append("<td>White reference</td>");
                if (m.whiteReference().isCompressed()) {
                    text.append("<td colspan=2 align='center'><i>Already stored as average</i>");
                } else {
                    text.append("<td>").append(FileUtils.byteCountToDisplaySize(m.whiteReference().file().length())).append("</td>").append("<td>").append(estimatedWhiteSize);
                }
                text.append("</td></tr>");
            }
        }
        text.append("</table>");
        text.append("<br/><br/>");
        text.append("<b>This action cannot be undone</b>");
        text.append("<br/><br/>");
        text.append("<a href='").append("https://help.vendor.example/docs/reference-averaging").append("'>Click here to learn more</a>");
        text.append("</html>");
        // The main dialog's close button is relabelled "Continue"; its action listener opens the
        // second confirmation.
        return new BreezeHtmlPanel(text.toString()) {

            @Override
            public void customButton(BreezeButton cancel, BreezeButton close, BreezeButton ok) {
                close.setText("Continue");
            }
        };
    }

    /**
     * Adds a measurement name to the current row in the HTML table.
     *
     * @param m                       measurement containing the references
     * @param multipleMeasurements    multiple measurements
     * @param r                       row builder
     * @param isDarkMeasurementColumn true if the row is the dark reference row
     */
    private static void setRowMeasurementName(Measurement m, boolean multipleMeasurements, StringBuilder r, boolean isDarkMeasurementColumn) {
        // The result depends only on which reference files exist. With both present, the dark row
        // emits a name cell with rowspan 2 and the white row emits none. With just one present, or
        // with neither present, a single plain cell is emitted. With a single measurement, nothing
        // is emitted.
        boolean isDarkReferenceRow = FileHelper.exists(m.darkReference().file());
        boolean isWhiteReferenceRow = FileHelper.exists(m.whiteReference().file());
        if (multipleMeasurements) {
            if (isDarkReferenceRow && isWhiteReferenceRow && isDarkMeasurementColumn) {
                r.append("<td rowspan=2>");
                r.append(m.getName()).append("</td>");
            } else if (isDarkReferenceRow ^ isWhiteReferenceRow || !isDarkReferenceRow) {
                r.append("<td>");
                r.append(m.getName()).append("</td>");
            }
        }
    }

    /**
     * Creates reflectance target button.
     *
     * @param mainPanel main panel
     * @return reflectance target button.
     */
    public static BreezeButton createReflectanceTargetButton(BreezeMainPanel mainPanel) {
        // Applies to the entries selected when clicked, read through the main panel, so it works
        // without a SpectralPanel instance.
        return EntryMainHelper.createButton("reflectanceTarget",
                "Set reflectance target", "material/open_in_new", () ->
                        applyReflectanceTargetOnMeasurements(mainPanel, Measurement.getMeasurements(mainPanel.getSelectedEntries())));
    }

    /**
     * Applies reflectance target on measurements, a panel is shown to select file or a fixed value.
     *
     * @param mainPanel    main panel
     * @param measurements measurements
     */
    public static void applyReflectanceTargetOnMeasurements(BreezeMainPanel mainPanel, List<Measurement> measurements) {
        BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.POPUP_OPTION.createConfig()
                .setColor(mainPanel.getPageColor())
                .setTitle("Specify calibrated reflectance target")
                .setCustomPanel(new ReflectanceTargetPanel(mainPanel, measurements))
                .setActionListener(event -> {
                    // The panel's getters return at most one of the two inputs: a file when the
                    // file option is chosen and filled in, or a fixed value when the fixed option
                    // is chosen. Either input may be null.
                    ReflectanceTargetPanel panel = (ReflectanceTargetPanel) event.getBreezeCustomPanel();
                    File file = panel.getCalibratedReflectanceTargetFile();
                    Float fixedValue = panel.getUniformReflectanceValue();
                    // Only the reflectance-target arguments and the apply-target flag are set on
                    // the manager; the other reference inputs are passed as null or false. Only
                    // applyReflectanceTargetOnly is then called on it, inside a non-cancellable
                    // progress task.
                    ImportReferenceManager manager = new ImportReferenceManager(
                            mainPanel, null, null,
                            false, null,
                            false, null,
                            file, fixedValue,
                            true, null,
                            ReferenceStatusCustomPanel.ReferenceStatusDialogType.ImportReferences);

                    BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {

                        @Override
                        public void runAction() {
                            manager.applyReflectanceTargetOnly(getProgressManager(), measurements);
                        }
                    }, "Updating calibrated reflectance target");
                }));
    }

    /**
     * Subclasses should override this method to return true.
     *
     * @return true if runtime.
     */
    protected boolean isRuntime() {
        // Returning true hides all toolbar buttons in addComponent and skips the thumbnail swap in
        // showEntry.
        return false;
    }

    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        super.addComponent(mainPanel);
        // Add buttons to the button panel.
        if (!isRuntime()) {
            // Button order and separators here set the layout of the right-hand toolbar.
            mainPanel.addRightButton(importReferenceButton);
            mainPanel.addRightButton(extractReferenceFromImageButton);
            mainPanel.addRightButton(reflectanceTargetButton);
            mainPanel.addRightButton(new BreezeSeparator(1));
            mainPanel.addRightButton(correctedPanel);
            mainPanel.addRightButton(new BreezeSeparator(1));
            mainPanel.addRightButton(compressReferencesButton);
            mainPanel.addRightButton(new BreezeSeparator(1));
            mainPanel.addRightButton(copyReferenceButton);
            mainPanel.addRightButton(new BreezeSeparator(1));
            mainPanel.addRightButton(helpButton);
        }
    }

    /**
     * White stands out on a dark theme; on a light theme a generated palette color is used so the
     * white line stays visible.
     */
    private Color getWhiteReferenceColor() {
        if (BreezeTheme.getInstance().isDarkMode()) {
            return Color.white;
        } else {
            return RtPerfectSpread.generateColor(1);
        }
    }

    @Override
    public void showEntry(Object entry, Object viewObject) {
        // Assigned first because setImagesForCompressedReferences reads this field to choose
        // between thumbnails and contours.
        measurement = Measurement.getMeasurement(entry);
        if (!isRuntime()) {
            setImagesForCompressedReferences();
        }
        super.showEntry(entry, viewObject);
        // Re-read after super.showEntry and replaced with a default when the measurement has none,
        // so postSetup always sees a value.
        maxsignal = MaxSignal.getDefaultIfNull(getMaxSignal(measurement));
        correctedPanel.showEntry(measurement);
        // Any EM0005 warning becomes the white contour title; an empty title clears a warning left
        // by the previous entry.
        EvaluateResult w = getWarning(entry);
        if (w != null) {
            reference100ContourWhite.setTitle(w.getDescription() + " (colored white)");
        } else {
            reference100ContourWhite.setTitle("");
        }
        updateAfterTabVisibility();
        updatePlotTitles();

        boolean singleMeasurement = EntryMainHelper.isSingleMeasurementSelected(mainpanel);
        // Import and extract need raw-format data, so a null or non-raw measurement disables both.
        boolean hasData = measurement != null && measurement.getDataFormat().isRaw();
        importReferenceButton.setEnabled((singleMeasurement || mainpanel.getSelectedEntries().size() > 1) && hasData);
        boolean canModify = BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.ModifyMeasurements);
        extractReferenceFromImageButton.setEnabled(canModify && singleMeasurement && hasData);
        boolean hasReferences = measurement != null && measurement.hasReferences();
        reflectanceTargetButton.setEnabled(hasReferences);
        // Enabled only with references and a white reference target; the hasReferences check runs
        // first and covers a null measurement.
        correctedPanel.setEnabled(hasReferences && measurement.whiteReference().getReferenceTarget() != null);
        // && binds tighter than ||, so any multi-selection enables averaging for users who may
        // modify measurements. The references are then checked per measurement in compressReferences.
        compressReferencesButton.setEnabled(canModify && (singleMeasurement && hasReferences || mainpanel.getSelectedEntries().size() > 1));
        copyReferenceButton.setEnabled(singleMeasurement && hasReferences);
    }

    /**
     * Shows or hides the "Dark Reference (After)" and "Dark Reference (Wr)" sub-tabs based on measurement metadata.
     */
    private void updateAfterTabVisibility() {
        // The extra tabs are never shown for Telops measurements
        boolean isTelops = measurement != null && measurement.isTelopsCamera();

        // An extra dark tab is shown only when its reference object is non-null and not empty. Add
        // and remove are guarded by hasPanel, so repeated calls never create a tab twice.
        boolean hasAfter = !isTelops && measurement != null
                && measurement.darkReferenceAfter() != null
                && !measurement.darkReferenceAfter().isEmpty();
        if (hasAfter) {
            if (!tabViewContainer.hasPanel(darkRefAfterTabPanel)) {
                tabViewContainer.addTab("Dark Reference (After)", darkRefAfterTabPanel);
            }
        } else {
            if (tabViewContainer.hasPanel(darkRefAfterTabPanel)) {
                tabViewContainer.removeTab(darkRefAfterTabPanel);
            }
        }
        boolean hasWr = !isTelops && measurement != null
                && measurement.darkReferenceWr() != null
                && !measurement.darkReferenceWr().isEmpty();
        if (hasWr) {
            if (!tabViewContainer.hasPanel(darkRefWrTabPanel)) {
                tabViewContainer.addTab("Dark Reference (Wr)", darkRefWrTabPanel);
            }
        } else {
            if (tabViewContainer.hasPanel(darkRefWrTabPanel)) {
                tabViewContainer.removeTab(darkRefWrTabPanel);
            }
        }
        // The tab list is shown only when at least one extra tab exists; with just the "before"
        // tab the header list is hidden.
        tabViewContainer.showViewList(hasAfter || hasWr);
    }

    /**
     * For a Measurement the stored warning is looked up by ID. For SpectralReferences the white
     * reference's warnings are collected into a fresh list and then searched by ID. Other entry
     * types give null.
     */
    private static EvaluateResult getWarning(Object entry) {
        if (entry instanceof Measurement measurement) {
            return measurement.getWarningById("EM0005");
        } else if (entry instanceof SpectralReferences refs) {
            List<EvaluateResult> list = new ArrayList<>();
            SpectralReference.addWarnings(refs.whiteReference, list);
            return EvaluateResult.getWarningById(list, "EM0005");
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the titles from their original text on every call, so repeated calls do not stack
     * suffixes. The combined plot title adds the measurement name, plus an adjustment note when
     * the checkbox is ticked.
     */
    protected void updatePlotTitles() {
        if (measurement != null) {
            darkWhitePlot.setTitle(darkWhiteTitle + (correctedPanel.isSelected() ? ", adjusted using reflectance target" : "") + " (" + measurement.getName() + ")");
            updatePlotTile(getWhiteRefLinePlot(), SpectralMatrixCache.getWhiteReference(measurement));
            updatePlotTile(getDarkRefLinePlot(), SpectralMatrixCache.getDarkReference(measurement));
            if (darkRefLinePlotAfter != null) {
                updatePlotTile(darkRefLinePlotAfter, SpectralMatrixCache.getDarkReferenceAfter(measurement));
            }
            if (darkRefLinePlotWr != null) {
                updatePlotTile(darkRefLinePlotWr, SpectralMatrixCache.getDarkReferenceWr(measurement));
            }
        } else {
            darkWhitePlot.setTitle(darkWhiteTitle);
            updatePlotTile(getWhiteRefLinePlot(), null);
            updatePlotTile(getDarkRefLinePlot(), null);
            if (darkRefLinePlotAfter != null) {
                updatePlotTile(darkRefLinePlotAfter, null);
            }
            if (darkRefLinePlotWr != null) {
                updatePlotTile(darkRefLinePlotWr, null);
            }
        }
    }

    /**
     * A missing reference or missing file resets to the original title; otherwise two spaces and
     * the reference date in parentheses are appended.
     */
    private void updatePlotTile(ReferenceLineAverage referenceLineAverage, SpectralReference reference) {
        if (reference == null || !reference.fileExists()) {
            referenceLineAverage.setTitle(referenceLineAverage.getOrigTitle());
        } else {
            referenceLineAverage.setTitle(referenceLineAverage.getOrigTitle() + "  (" + sdf.format(reference.getDate()) + ")");
        }
    }

    /**
     * Removes the current thumbnail panels and contours, then adds back one view per reference at
     * the same grid cell. A thumbnail is used when its file exists and the contour otherwise. With
     * no measurement, both cells are left empty.
     */
    private void setImagesForCompressedReferences() {
        if (darkReferenceImage != null) {
            darkRefTabPanel.removeViewPanel(darkReferenceImage);
        }
        darkRefTabPanel.removeViewPanel(reference0ContourDark);
        if (whiteReferenceImage != null) {
            removeViewPanel(whiteReferenceImage);
        }
        removeViewPanel(reference100ContourWhite);
        if (measurement == null) {
            this.repaint();
            return;
        }
        if (FileHelper.exists(measurement.whiteReference().thumbNailFile())) {
            addViewPanel(whiteReferenceImage = new SimpleImageViewPanel(measurement.whiteReference().thumbNailFile()), 1, 1, 1, 1);
        } else {
            addViewPanel(reference100ContourWhite, 1, 1, 1, 1);
        }
        if (FileHelper.exists(measurement.darkReference().thumbNailFile())) {
            darkRefTabPanel.addViewPanel(darkReferenceImage = new SimpleImageViewPanel(measurement.darkReference().thumbNailFile()), 0, 1, 1, 1);
        } else {
            darkRefTabPanel.addViewPanel(reference0ContourDark, 0, 1, 1, 1);
        }
        this.repaint();
    }

    protected PlotViewPanel getDarkWhitePlot() {
        return darkWhitePlot;
    }

    protected ReferenceLineAverage getWhiteRefLinePlot() {
        return whiteRefLinePlot;
    }

    protected ReferenceLineAverage getDarkRefLinePlot() {
        return darkRefLinePlot;
    }

    /**
     * Overridable source of the y-axis floor for the combined plot; returns null for a null
     * measurement, and showEntry then uses the default.
     */
    protected MaxSignal getMaxSignal(Measurement theMeasurement) {
        if (theMeasurement != null) {
            return theMeasurement.getMaxSignal();
        }
        return null;
    }

    /**
     * Reads the reflectance level from the second underscore-separated token of the matrix name:
     * "reference_100_line" gives 100 and "reference_0_contour" gives 0. A zero level is reported
     * as dark and anything else as white.
     */
    private static abstract class ReferencePlot extends PlotViewPanel {

        protected final int reflectance;

        public ReferencePlot(PPEntryMainInterface mainPanel, String title, String mode, String matrixName) {
            super(mainPanel, title, mode, new String[]{matrixName});
            String[] array = matrixName.split("_");
            reflectance = array.length > 1 ? RtDataFormat.toNumberInt(array[1]) : 0;
        }

        @Override
        protected final String getNoContentAvailableText() {
            return "No " + (reflectance == 0 ? "dark" : "white") + " reference available";
        }
    }


    /**
     * Line plot of one reference, averaged along Y and drawn in a fixed color.
     */
    public static class ReferenceLineAverage extends SpectralPanel.ReferencePlot {

        private final Color color;
        @Getter
        private final String origTitle;

        public ReferenceLineAverage(BreezeMainPanel mainPanel, String title, String matrixName, Color color) {
            super(mainPanel, title, "Line", matrixName);
            this.color = color;
            origTitle = title;
        }

        @Override
        public void plotSetup(AbstractPlotLayout initLayout) {
            super.plotSetup(initLayout);
            Properties p = new Properties();
            p.put("width", "5");
            initLayout.setLine(new Object[]{"vector", p});
        }

        @Override
        public void postSetup(BreezeProgressManager progressManager, AbstractPlotLayout layout) {
            super.postSetup(progressManager, layout);
            layout.setDataRange(new Object[]{"Y", "AVERAGE"});
            layout.setColor(new Object[]{"fixed", color});
        }
    }

    /**
     * Intensity image of one reference, drawn with a 255-entry custom color scale and an intensity
     * legend on the right.
     */
    private static class ReferenceContour extends ReferencePlot {

        public ReferenceContour(BreezeMainPanel mainPanel, String matrixName) {
            super(mainPanel, "", "Contour2D", matrixName);
            getContentPanel().setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForeground()));
        }

        @Override
        public void plotSetup(AbstractPlotLayout initLayout) {
            super.plotSetup(initLayout);
            Properties p = new Properties();
            // Scale entry 1 is black and entry 255 white; entries 2 to 254 take color indexes 1 to
            // 253 of the configured scale. For example, i = 1 writes color2 from colorIdx[1], and
            // i = 253 writes color254 from colorIdx[253].
            int[][] colorIdx = BreezeProperties.getInstance().getColorScale().create().createColorIndex(false);
            p.setProperty("colorscheme", "[custom]");
            p.setProperty("colors", "255");
            p.setProperty("color1", "rgba(0,0,0,1)");
            for (int i = 1; i < 254; i++) {
                p.setProperty("color" + (i + 1), "rgba(" + colorIdx[i][0] + "," + colorIdx[i][1] + "," + colorIdx[i][2] + ",1)");
            }
            p.setProperty("color255", "rgba(255,255,255,1)");
            p.put("min", "0");
            p.put("max", "100");
            initLayout.setColor(new Object[]{"amplitude", p});
            // The legend reuses the same properties, so its colors and its 0 to 100 range match
            // the plot.
            LegendWindow w = initLayout.addLegend(new Object[]{"color", "right", p});
            w.setDimension(10, 100);
            w.setPosition(100, 50);
            w.setTitleNoAutoText("Intensity");
            w.setDescription("");
            w.syPercent = 0.05;
            w.shPercent = 0.90;
            initLayout.getLayer(1).setLayerName((reflectance == 0 ? "Dark" : "White") + " reference intensity");
        }

        @Override
        public void postSetup(BreezeProgressManager progressManager, AbstractPlotLayout layout) {
            super.postSetup(progressManager, layout);
            ((Contour2D) layout).getAxisPlot().setKeepAspectRatio(false);
            // The data range is set from the matrix count: 10 matrices give 10 / 2 + 1 = 6.0. When
            // no init matrix exists, the range is left as it is.
            AbstractDataMatrix matrix = layout.getInitMatrix(0);
            if (matrix != null) {
                layout.setDataRange(new Object[]{"range", "matrix", matrix.getMatrixCount() / 2 + 1d});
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

        /**
         * Static switch for the Delete menu item; while false only the Spectral Viewer item and a
         * separator are added.
         */
        private static boolean CanDeleteFeature = false;

        @Override
        public void addCustomMenuItems(AbstractPlotLayout layout, BreezeContextMenu menu) {
            BreezeMainPanel panel = getMainPanel();
            BreezeFrame frame = panel.getFrame();
            AbstractDataMatrix matrix = layout.getInitMatrix(0);
            // Extra items appear only for spectral intensity matrices, because they give access to
            // the reference's raw file; other matrices get only the inherited items.
            if (matrix instanceof SpectralMatrixCache.SpectralIntensityMatrix sim) {

                // Show spectral viewer
                final RawFile rawFile = sim.reference.rawFile();
                final String name = rawFile.file().getName();
                menu.addButtonCloseClick("Spectral Viewer", () -> BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {

                    @Override
                    public void runAction() {
                        // Missing thumbnails are generated inside the progress task before the
                        // viewer dialog opens, since the viewer panel is built from this raw file
                        // wrapper.
                        SpectralViewer.MeasurementRawFile o = new SpectralViewer.MeasurementRawFile(rawFile) {
                        };
                        if (!o.getThumbnailFile().exists()) {
                            o.updateThumbnail(getProgressManager(), null, false);
                        }
                        BreezeOptionDialog.showDialog(frame,
                                AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION.createConfig()
                                        .setColor(panel.getPageColor())
                                        .setTitle("Spectral Viewer " + "(" + name + ")")
                                        .setCustomPanel(new ViewPanelCustomPanel(new AverageSpectrumMainPanel(panel, o, ""), o.getWorkflow(), 0.95)));
                    }
                }, "Creating thumbnail"));

                // Delete
                if (CanDeleteFeature) {
                    menu.addButtonCloseClick("Delete", () -> {
                        BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                                .setColor(panel.getPageColor())
                                .setTitle("Confirm delete")
                                .setText(getDeleteText(name))
                                .setActionListener(event -> {
                                    // Deletes the reference raw file after confirmation and marks
                                    // the main panel dirty.
                                    rawFile.delete();
                                    panel.setDirty(true);
                                }));
                    });
                }

                menu.addSeparator();
            }
            super.addCustomMenuItems(layout, menu);
        }

        /**
         * The name is placed between the fixed opening phrase and the confirmation question.
         */
        public static String getDeleteText(String name) {
            return "You are about to delete " + name + "\n\n\n\n" + "Are you sure you want to continue?";
        }

    }

    /**
     * Gets calibrated reflectance target from file selection or a fixed value
     * used for all wavelengths
     */
    public static class ReflectanceTargetPanel extends AbstractBreezeCustomPanel {
        private final BreezeRadioButton fromFileRadioButton;
        private final HySpexCamera.CalibratedReflectanceTargetInputField calibratedReflectanceTargetInputField;
        private final BreezeInputField.Number fixedNumberInputField;

        /**
         * Create a new ReflectanceTargetPanel.
         *
         * @param mainPanel    main panel
         * @param measurements measurements
         */
        public ReflectanceTargetPanel(BreezeMainPanel mainPanel, List<Measurement> measurements) {
            setOpaque(false);
            setLayout(new GridBagLayout());
            add(new BreezeLabel("Set the calibrated reflectance target for measurements:"),
                    GridBagHelper.create(getComponentCount(), new Insets(20, 0, 0, 0)));
            add(new BreezeLabel(measurements.toString()), GridBagHelper.create(getComponentCount(), new Insets(10, 0, 20, 0)));
            ButtonGroup buttonGroup = new ButtonGroup();
            // Both radio buttons share one group, and the file option starts selected, which
            // matches setFromFile(true) at the end.
            fromFileRadioButton = new BreezeRadioButton("Import from a file", buttonGroup, true);
            add(fromFileRadioButton, GridBagHelper.create(getComponentCount(), new Insets(20, 0, 0, 0)));
            calibratedReflectanceTargetInputField = new HySpexCamera.CalibratedReflectanceTargetInputField(mainPanel, "");
            add(calibratedReflectanceTargetInputField, GridBagHelper.create(getComponentCount(), new Insets(10, 20, 0, 0)));
            fromFileRadioButton.setCallback((button, state) -> setFromFile(state));
            // This callback inverts its state so that selecting the fixed-value option disables
            // the file field and enables the number field.
            add(new BreezeRadioButton("Use the same value for all wavelengths (1 = 100% white)", buttonGroup, false,
                    (button, state) -> setFromFile(!state)), GridBagHelper.create(getComponentCount(), new Insets(20, 0, 0, 0)));
            // The fixed value defaults to 1, described in the option label as 100 percent white.
            fixedNumberInputField = new BreezeInputField.Number("", 1d, " ");
            fixedNumberInputField.setUnitLabelWidth(100);
            add(fixedNumberInputField, GridBagHelper.createLast(getComponentCount(), new Insets(10, 20, 0, 0)));
            setFromFile(true);
            setPreferredSize(new Dimension(600, 400));
        }

        /**
         * Exactly one input is active at a time: true makes the file field editable and disables
         * the number field, and false does the reverse.
         */
        private void setFromFile(boolean state) {
            calibratedReflectanceTargetInputField.setEditable(state);
            fixedNumberInputField.setEnabled(!state);
        }

        /**
         * Gets importing reflectance target from file.
         *
         * @return true if importing reflectance target from file otherwise use fixed value.
         */
        public boolean isFromFile() {
            return fromFileRadioButton.isSelected();
        }

        /**
         * Gets calibrated reflectance target file.
         *
         * @return calibrated reflectance target file or null if fixed value option selected.
         */
        public File getCalibratedReflectanceTargetFile() {
            // Returns null both when the fixed option is chosen and when the file option is chosen
            // without a file entered.
            if (isFromFile() && calibratedReflectanceTargetInputField.hasValue()) {
                return calibratedReflectanceTargetInputField.getFile();
            } else {
                return null;
            }
        }

        /**
         * Fixed reflectance target value.
         *
         * @return fixed reflectance target value or null.
         */
        public Float getUniformReflectanceValue() {
            if (!isFromFile()) {
                return fixedNumberInputField.getNumberFloat();
            }
            return null;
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
     * Toolbar widget holding the reflectance-target checkbox and a label summarizing the white
     * reference target. The combined plot reads isSelected to pick its white matrix name.
     */
    private static class CorrectedPanel extends JPanel {
        private final BreezeCheckBox checkBox;
        private final BreezeLabelField labelField;

        public CorrectedPanel(SpectralPanel panel) {
            super(new GridBagLayout());
            setOpaque(false);
            // Toggling only marks the main panel dirty; the combined plot picks up the new state
            // through getMatrixType and updatePlotTitles.
            add(checkBox = new BreezeCheckBox("Visualize white reference using reflectance target", false, selected -> {
                panel.getMainPanel().setDirty(true);
            }), GridBagHelper.create(0, new Insets(0, 0, 0, 0)));
            add(labelField = new BreezeLabelField("", 0, 0, "", 0, 17, 14), GridBagHelper.create(1, new Insets(0, 32, 0, 0)));
        }

        /**
         * Three label texts. "No measurement data" is used for a null measurement or an empty
         * white reference. "Not specified" is used when the white reference has no target.
         * Otherwise the average is shown, plus the target file name when the metadata has one; for
         * example, "/data/targets/panel.csv" shows as "(file: panel.csv)".
         */
        public void showEntry(Measurement measurement) {
            StringBuilder text = new StringBuilder();
            if (measurement != null && !measurement.whiteReference().isEmpty()) {
                RtReferenceTarget target = measurement.whiteReference().getReferenceTarget();
                if (target != null) {
                    text.append("Average: ");
                    text.append(target.getAverage());
                    String filename = measurement.getMetaProperties().getMetaValueNullIfMissing("ReflectanceTarget");
                    if (filename != null) {
                        text.append(" (file: ");
                        text.append(new File(filename).getName());
                        text.append(")");
                    }
                } else {
                    text.append("Not specified");
                }
            } else {
                text.append("No measurement data");
            }
            labelField.setValue(text.toString());
        }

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
