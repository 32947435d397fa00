/*
 * Runs one capture session over one or more cameras. The constructor groups cameras into holders,
 * creates the realtime panels and fixes the realignment settings. loadWorkflow exports the
 * workflow and loads it on the TCP side, then binds the panels and the table and starts a predict
 * session per panel. It also registers a listener that feeds objects and saved measurements back
 * into the panels. stopCapture stops all of this, adds dark references taken after measuring,
 * realigns and analyses the new measurements, and reloads the group. frameCounts, scanResult,
 * useSamplesFromMeasurement and analyseMode carry state between these calls, so loadWorkflow must
 * run before stopCapture.
 */
package se.telsatia.breeze.backend.measure.state;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.backend.measure.MeasurementTaker;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.measure.settings.MeasureSaveSettings;
import se.telsatia.breeze.backend.measure.settings.MeasureSettings;
import se.telsatia.breeze.backend.measure.settings.ReferenceSettings;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.descriptor.SaturationDescriptor;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.realtime.variable.RtRenderModeVariable;
import se.telsatia.breeze.common.util.AverageFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.entry.application.RuntimeMeasurement;
import se.telsatia.breeze.entry.application.RuntimeObjectFormat;
import se.telsatia.breeze.entry.application.RuntimePredictionMode;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.comment.Comment;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.client.select.active.ActiveRealtimePanel;
import se.telsatia.breeze.frontend.client.workflow.RuntimeWorkflowTable;
import se.telsatia.breeze.frontend.common.entry.EntryMainItemPanel;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.CameraHelper;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.breeze.recorder.RenderMode;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.map.common.error.Logg;

public class MeasurementGrabState {
    private final Workflow workflow;
    private final Group group;
    private final MeasureSettings measureSettings;
    private final BreezeMainPanel mainPanel;
    /**
     * The list keeps panels in creation order, with the primary panel first. The map holds the
     * same panels keyed by holder id, and TCP events are routed through it by the camera id they
     * carry.
     */
    private final List<ActiveRealtimePanel> runtimePanelList = new ArrayList<>();
    private final HashMap<Integer, ActiveRealtimePanel> runtimePanels = new HashMap<>();
    /**
     * Set by the private loadWorkflow to true when measurements are saved to a folder. It switches
     * the listener to tracks and measurement files, and it changes what stopCapture returns.
     */
    private boolean useSamplesFromMeasurement;
    private Camera.TransformAlgorithm transformAlgorithm;
    private final boolean realignBackup;
    private final String realignmentOptions;
    private final String rotateOption;
    /**
     * Not final: it drops to ON_DEMAND when loading the workflow fails, and the retry export reads
     * it again.
     */
    private BreezeRecorder.RecordAnalyseMode analyseMode;
    private RtBasicVariable currentVariable;

    /**
     * Holds one entry per camera, indexed like cameraHolders.getCameras(). It is rebuilt on each
     * loadWorkflow and passed to both the export and the TCP load.
     */
    public final List<FrameCount> frameCounts = new ArrayList<>();
    private final ActiveRealtimePanel primaryRuntimePanel;
    private final BreezeRecorder.RecordMode recordMode;
    private final ActiveRealtimePanel.ActiveTablePanel activeTablePanel;

    private final Camera.MultiCameraMode mode;
    private final MeasurementTaker taker;

    /**
     * Kept so that stopCapture can remove the TCP listener added by loadWorkflow.
     */
    private UUID listenerId;

    private final CameraHolder.CameraHolderList cameraHolders;

    /**
     * Cleared on every loadWorkflow, so setScanResult must be called after loading for post-scan
     * to see entries.
     */
    private final Map<String, String> scanResult = new HashMap<>();

    public MeasurementGrabState(BreezeMainPanel mainPanel,
                                MeasurementTaker taker,
                                List<Camera> cameras,
                                Group group,
                                MeasureSettings measureSettings,
                                BreezeRecorder.RecordMode recordMode,
                                RtBasicVariable currentVariable,
                                Camera.MultiCameraMode mode,
                                BreezeRecorder.RecordAnalyseMode analyseMode) {
        this.mainPanel = mainPanel;
        this.taker = taker;
        this.group = group;
        this.measureSettings = measureSettings;
        this.recordMode = recordMode;
        this.currentVariable = currentVariable;
        this.mode = mode;
        this.analyseMode = analyseMode;
        this.workflow = group.getParent();
        // The holder list must not be empty, because getFirst is called on it straight after.
        this.cameraHolders = CameraHolder.getHolders(cameras, mode);

        CameraHolder first = this.cameraHolders.getFirst();
        // analyseMode is assigned above this call because createRuntimePanel reads the field.
        this.primaryRuntimePanel = createRuntimePanel(mainPanel, taker, workflow, recordMode, first, currentVariable);

        runtimePanelList.add(this.primaryRuntimePanel);

        // Realignment settings apply only when there is more than one camera; the else branch
        // turns them all off.
        if (cameras.size() > 1) {
            this.realignBackup = BreezeProperties.getInstance().isMultiCameraBackup();

            if (mode.isScale()) {
                this.transformAlgorithm = BreezeProperties.getInstance().getMultiCameraRealignAlgorithmForMerge();
                String algorithmOptions = Camera.TransformAlgorithm.getAlgorithmOptions(transformAlgorithm);
                // An empty options string is stored as null.
                this.realignmentOptions = algorithmOptions.isEmpty() ? null : algorithmOptions;
                // The rotate option is read only when an algorithm is actually selected; with None
                // it stays empty.
                this.rotateOption = this.transformAlgorithm.equals(Camera.TransformAlgorithm.None) ? "" : BreezeProperties.getInstance().getMultiCameraRotate();
            } else {
                this.transformAlgorithm = BreezeProperties.getInstance().getMultiCameraRealignAlgorithm();

                // If the mode does not support the configured algorithm, realignment falls back to
                // None rather than failing.
                if (!mode.support(this.transformAlgorithm)) {
                    this.transformAlgorithm = Camera.TransformAlgorithm.None;
                }

                this.realignmentOptions = null;
                this.rotateOption = "";
            }

            // Only SeparateFiles gets a panel for each further holder. In other modes a single
            // primary panel covers every camera.
            if (mode.equals(Camera.MultiCameraMode.SeparateFiles)) {
                for (int i = 1; i < this.cameraHolders.size(); i++) {
                    runtimePanelList.add(createRuntimePanel(mainPanel, taker, workflow, recordMode, this.cameraHolders.get(i), currentVariable));
                }
            }
        } else {
            this.transformAlgorithm = Camera.TransformAlgorithm.None;
            this.realignmentOptions = null;
            this.realignBackup = false;
            this.rotateOption = "";
        }

        this.activeTablePanel = taker.getActiveTablePanel();
    }

    /**
     * Registers the panel under the holder's id. A later holder with the same id would replace the
     * earlier map entry, but both panels would stay in runtimePanelList.
     */
    private ActiveRealtimePanel createRuntimePanel(BreezeMainPanel mainPanel, MeasurementTaker taker, Workflow workflow, BreezeRecorder.RecordMode recordMode, CameraHolder first, RtBasicVariable currentVariable) {
        ActiveRealtimePanel panel = new ActiveRealtimePanel(mainPanel, taker, workflow, first, null, recordMode, analyseMode, currentVariable);
        runtimePanels.put(first.getId(), panel);
        return panel;
    }

    /**
     * Returns the loaded runtime workflow after wiring the panels, the table and the TCP listener.
     * Each call adds a new listener and overwrites listenerId.
     */
    public RuntimeWorkflow loadWorkflow(MeasurementCallback callback, BreezeProgressManager pManager) {
        Logg.trace("enter");
        frameCounts.clear();
        List<Camera> cameras = cameraHolders.getCameras();

        for (Camera camera : cameras) {
            // Takes the total measurement length per camera. For example, two cameras give two
            // frame counts, at index 0 and index 1.
            frameCounts.add(measureSettings.lengthSettings().totalMeasurementLengthFrameCount(camera));
        }

        scanResult.clear();

        // Prediction always runs in Rgb mode. Only the chunk setting is copied from the workflow's
        // own preferred setup, and blending comes from the properties.
        RuntimePredictionMode preferredSetup = new RuntimePredictionMode(workflow);
        RtPredictionMode mode = new RtPredictionMode(RtPredictionMode.PredictionMode.Rgb);
        RtPredictionMode.PredictionModeSetup modeSetup = mode.getPredictionSetup();
        modeSetup.setChunks(preferredSetup.getPredictionSetup().getChunks());
        ((RtPredictionMode.RgbModeSetup) modeSetup).setBlending(
                BreezeProperties.getInstance().isBlend());
        MeasureSaveSettings saveSettings = measureSettings.getSaveSettings();
        // folder is null when measurements are not saved. That later leaves
        // useSamplesFromMeasurement false.
        final File folder = saveSettings.shouldSaveMeasurements() ? group
                .getFolder() : null;
        Comment measurementComment = new Comment(
                saveSettings.getComment());
        // Any earlier workflow comments are replaced by the single comment from the save settings.
        workflow.getComments().clear();
        workflow.getComments().add(measurementComment);
        int chunks = BreezeProperties.getInstance().getChunks();

        Camera first = cameras.getFirst();
        boolean useReferences = CameraHelper.useAnyUsingReferences(cameras);
        Optional<RtFramePredictor.ReferenceType> referenceType = CameraHelper
                .anyCameraReferences(cameras, measureSettings);

        pManager.setInfoText("Loading workflow data");
        pManager.setIndeterminate(true);

        RuntimeWorkflow runtimeWorkflow;

        try {
            // Clears the error id from an earlier attempt; the private loadWorkflow sets it again
            // if a function fails.
            workflow.functionErrorId = null;
            runtimeWorkflow = loadWorkflow(pManager, mode, saveSettings, folder, chunks, first, useReferences, referenceType);
        } catch (Exception e) {
            Logg.error("Cannot load workflow", e);
            // Retries once with analyseMode set to ON_DEMAND. A second failure is not caught and
            // reaches the caller.
            analyseMode = BreezeRecorder.RecordAnalyseMode.ON_DEMAND;

            ToastHandler.getInstance().showToast("Error in Analyse Tree", Toast.IconType.Warning);

            runtimeWorkflow = loadWorkflow(pManager, mode, saveSettings, folder, chunks, first, useReferences, referenceType);
        }

        // A variable kept by reset takes precedence over the default derived from the workflow.
        RtBasicVariable rtBasicVariable = this.currentVariable == null ? getDefaultVariable(workflow) : this.currentVariable;

        // With a single panel, it gets the first frame count and the base data stream port.
        if (runtimePanels.size() == 1) {
            FrameCount frameCount = this.frameCounts.getFirst();
            primaryRuntimePanel.setApplication(runtimeWorkflow, rtBasicVariable, frameCount, analyseMode);
            new TcpPredictSession(primaryRuntimePanel, frameCount, callback, runtimeWorkflow, BreezeProperties.getInstance().getDataStreamPort());
        } else {
            // With several panels, camera i uses frame count i and port base plus i; for example,
            // the third camera listens on base plus 2. Each panel is looked up by camera id.
            // Cameras whose type name contains "Telops" are shown with an RgbSquareRoot render
            // variable instead of the chosen one.
            for (int i = 0; i < cameras.size(); i++) {
                Camera camera = cameras.get(i);
                ActiveRealtimePanel runtimePanel = runtimePanels.get(camera.getId());
                FrameCount frameCount = this.frameCounts.get(i);
                runtimePanel.setApplication(runtimeWorkflow,
                        camera.getCameraType().getName().contains("Telops")
                                ? new RtRenderModeVariable(RenderMode.RgbSquareRoot) : rtBasicVariable, frameCount, analyseMode);
                new TcpPredictSession(runtimePanel, frameCount, callback, runtimeWorkflow, BreezeProperties.getInstance().getDataStreamPort() + i);
            }
        }

        // The table is told whether measurements are saved and whether more than one panel is
        // active.
        activeTablePanel.setApplication(runtimeWorkflow, new RuntimeWorkflowTable.RTableConfig(measureSettings.getSaveSettings().shouldSaveMeasurements(), runtimePanels.size() > 1));
        activeTablePanel.start();

        // Object events go to the panel for the camera id in the message. They are added as tracks
        // when saving and as plain objects otherwise, and the table is then flagged for an update.
        listenerId = TcpManager.getInstance().addListener(event -> {
            if (event.isObject()) {
                RuntimeObjectFormat.DescriptorValues jsonObject = RuntimeObjectFormat.DescriptorValues.fromJSON(event
                        .getMessage());
                ActiveRealtimePanel selectedPanel = this.runtimePanels.get(jsonObject.getCameraId());

                if (useSamplesFromMeasurement) {
                    selectedPanel.addTrack(jsonObject);
                } else {
                    selectedPanel.addObject(jsonObject);
                }

                this.activeTablePanel.needUpdate();
            } else if (event.isMeasurement()) {
                if (this.useSamplesFromMeasurement) {
                    RuntimeMeasurement measurement = RuntimeMeasurement.fromJSON(event.getMessage());
                    File measurementFile = new File(group.getFolder(), measurement.getName());

                    if (measurementFile.exists()) {
                        ActiveRealtimePanel panel = runtimePanels.get(measurement.getCameraId());
                        Measurement groupMeasurement = this.group.getMeasurement(measurementFile.getName());

                        if (groupMeasurement == null) {
                            groupMeasurement = new Measurement(measurementFile, this.group);
                            this.group.addChild(groupMeasurement);

                            panel.getAddedMeasurements().add(groupMeasurement);
                        }

                        int segmentationLevel = group.getParent().getSegmentationLevel();

                        for (Sample sample : groupMeasurement.getSamples(segmentationLevel)) {
                            primaryRuntimePanel.addObject(new RuntimeObjectFormat.DescriptorValues(sample));
                        }

                        panel.setMeasurement(groupMeasurement);
                    }
                }
            } else if (event.isError()) {
                ToastHandler.getInstance().showToast(event.getMessageError(), Toast.IconType.Error);
            } else if (event.isWarning()) {
                ToastHandler.getInstance().showToast(event.getMessageError(), Toast.IconType.Warning);
            } else {
                Logg.trace("Unknown event: " + event);
            }
        });

        return runtimeWorkflow;
    }

    /**
     * Exports the workflow to a temporary XML file, then asks the TCP manager to load it with the
     * save, reference and frame-count settings.
     */
    private RuntimeWorkflow loadWorkflow(BreezeProgressManager pManager, RtPredictionMode mode,
                                         MeasureSaveSettings saveSettings, File folder, int chunks, Camera first,
                                         boolean useReferences, Optional<RtFramePredictor.ReferenceType> referenceType) {
        File temp = FileHelper.createTempFileInWorkspace("xml");

        PPExportBreezeRuntime.export(
                pManager,
                workflow,
                workflow.getName(),
                "",
                temp,
                mode,
                workflow.getSegmentationLevel(),
                workflow.isParallelMeasurementSegmentation().boolValue(),
                workflow.isIncludeChildObjects(),
                false, null,
                this.analyseMode.includeAnalyseTree(),
                false,
                this.frameCounts);

        try {
            RuntimeWorkflow runtimeWorkflow = TcpManager.getInstance().loadWorkflow(
                    pManager,
                    temp,
                    first,
                    useReferences,
                    referenceType
                            .orElse(RtFramePredictor.ReferenceType.None),
                    folder,
                    saveSettings.getMeasurementName(group),
                    saveSettings.shouldSaveRawData(), this.frameCounts,
                    saveSettings.isCropMeasurement(), BreezeProperties.getInstance().getLoginUser().toString(), chunks, true, this.mode);
            // The temporary XML stays attached to the runtime workflow.
            runtimeWorkflow.setXmlFile(temp);

            // Only reached on success, so a failed load leaves the earlier value in place.
            useSamplesFromMeasurement = folder != null;

            return runtimeWorkflow;
        } catch (TcpManager.CommandErrorException e) {
            workflow.functionErrorId = e.getFunctionId();
            throw e;
        } catch (FunctionTreeNodeWithId.MethodException e) {
            workflow.functionErrorId = e.getNode().getUid();
            throw e;
        }
    }

    /**
     * Replaces the stored entries with a copy; passing null or an empty map just clears them.
     */
    public void setScanResult(Map<String, String> scanResult) {
        this.scanResult.clear();

        if (scanResult != null && !scanResult.isEmpty()) {
            this.scanResult.putAll(scanResult);
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<ActiveRealtimePanel> getRuntimePanels() {
        return this.runtimePanelList;
    }

    public List<Measurement> stopCapture(BreezeProgressManager pManager) {
        // Panels are stopped before prediction is finalized. A failure in stopPredict is only
        // logged, so finalizing continues.
        for (ActiveRealtimePanel runtimePanel : this.runtimePanels.values()) {
            runtimePanel.stop();
        }

        pManager.setInfoText("Finalizing measurements");

        try {
            TcpManager.getInstance().stopPredict(pManager);
        } catch (Exception e) {
            Logg.debug("Error finalizing measurements", e);
        }

        this.activeTablePanel.stop();
        taker.setStatus(MeasurementTaker.MeasurementStatus.Finalizing);

        List<Measurement> addedMeasurements = new ArrayList<>();

        for (ActiveRealtimePanel runtimePanel : this.runtimePanels.values()) {
            // In Measurement mode, it waits up to fifteen seconds for the listener to report a
            // saved measurement. On timeout it logs a warning and skips the dark reference and
            // post-scan steps; other modes just pause for 200 ms.
            if (recordMode.equals(BreezeRecorder.RecordMode.Measurement)) {
                CameraHolder cameraHolder = runtimePanel.getCamera();

                if (ThreadUtil.awaitAndReturn(() -> !runtimePanel.getAddedMeasurements().isEmpty(), Time.FifteenSeconds)) {
                    // A copy is passed so the loop does not walk the panel's live list.
                    takeDarkReferenceAfter(pManager, new ArrayList<>(runtimePanel.getAddedMeasurements()),
                            measureSettings.referenceSettings(), cameraHolder.getReference());

                    Camera first = cameraHolder.getCameras().getFirst();
                    Measurement firstMeasurement = runtimePanel.getAddedMeasurements().peek();
                    Measurement measurement = runtimePanel.getMeasurement();

                    // Post-scan runs on the holder's first camera, but only when scan results
                    // exist. It uses the panel's current measurement, or else the first one added.
                    if (measurement != null || firstMeasurement != null) {
                        if (!scanResult.isEmpty()) {
                            first.postScan(scanResult, measurement != null ? measurement : firstMeasurement);
                        }
                    }
                } else {
                    Logg.warn("No measurements added for cameraHolder: " + cameraHolder.getId());
                }
            } else {
                ThreadUtil.sleep(200);
            }

            List<Measurement> measurements = new ArrayList<>(runtimePanel.getAddedMeasurements());

            // In single mode, each panel's measurements are realigned on their own, and their
            // cached thumbnails are dropped.
            if (mode.isSingle() && !this.transformAlgorithm.equals(Camera.TransformAlgorithm.None)) {
                TcpManager.getInstance().transformData(pManager, measurements, this.transformAlgorithm,
                        this.realignBackup, this.realignmentOptions, this.rotateOption);
                ThumbnailManager.deleteAndRemoveMeasurementImagesFromCache(measurements);
            }

            addedMeasurements.addAll(measurements);
        }

        // This step is skipped when analysis was part of the recording. Otherwise, in multi-camera
        // modes all new measurements are realigned together through a generated workflow, and then
        // changes are either applied at once or marked as needed.
        if (!analyseMode.includeAnalyseTree()) {
            if (!addedMeasurements.isEmpty()) {
                if (!mode.isSingle() && !this.transformAlgorithm.equals(Camera.TransformAlgorithm.None)) {
                    Workflow workflow = ApplyChanges.createWorkflow(addedMeasurements, false);
                    File runtimeWorkflow = ApplyChanges.createRuntimeWorkflow(pManager, workflow);
                    TcpManager.getInstance().transformData(pManager, runtimeWorkflow, addedMeasurements,
                            this.transformAlgorithm, this.realignBackup, this.realignmentOptions, this.rotateOption, null);
                }

                if (analyseMode.equals(BreezeRecorder.RecordAnalyseMode.ON_EACH_MEASUREMENT)) {
                    ApplyChanges.applyChanges(pManager, addedMeasurements, true, true,
                            true, true);
                } else {
                    Workflow.setApplyChangesNeededOnMeasurements(pManager, addedMeasurements);
                }
            }
        }

        // The listener is removed only after the panels' added lists have been read.
        TcpManager.getInstance().removeListener(this.listenerId);

        pManager.setInfoText("Loading measurements");
        this.group.syncToExisting(pManager);

        Measurement lastMeasurement = null;
        int size = this.group.getChildList().size();

        // With three children, index 2 is taken as the last measurement. If the group is empty,
        // lastMeasurement stays null, and the non-saving path returns a list holding null.
        if (size > 0) {
            lastMeasurement = this.group.getChildList().get(size - 1);
            if (this.mainPanel instanceof EntryMainItemPanel) {
                ((EntryMainItemPanel) this.mainPanel).getEntryList().sort();
                ((EntryMainItemPanel) this.mainPanel).setDirty(true);
            }

            measureSettings.getSaveSettings().onMeasurementCallback(lastMeasurement);
        }

        // When saving, it returns each panel's current measurement and skips panels without one,
        // so the list can be empty.
        if (this.useSamplesFromMeasurement) {
            List<Measurement> measurements = new ArrayList<>();

            for (ActiveRealtimePanel runtimePanel : this.runtimePanels.values()) {
                Measurement measurement = runtimePanel.getMeasurement();

                if (measurement != null) {
                    measurements.add(measurement);
                }
            }

            return measurements;
        }

        return Collections.singletonList(lastMeasurement);
    }

    /**
     * Measurements without a raw file are skipped, including the cache clear. For each remaining
     * measurement whose camera wants a dark reference after measuring and has one due, it takes a
     * new dark reference. For HySpex files, it then writes the averaged dark frames into the
     * header as the last background and marks the measurement with DarkRefAfter.
     */
    private static void takeDarkReferenceAfter(BreezeProgressManager manager, List<Measurement> measurements
            , ReferenceSettings referenceSettings, Camera reference) {
        for (Measurement measurement : measurements) {
            RawFile rawFile = measurement.rawFile();

            if (rawFile == null) {
                continue;
            }

            if (reference.takeDarkAfterMeasurement() && referenceSettings.shouldTakeDarkReference(reference)) {
                referenceSettings.takeDarkReference(manager, reference);

                SpectralReference.DarkReference darkReference = ReferenceHelper
                        .getDarkReference(reference);

                if (darkReference != null) {
                    if (HySpexHeader.isHySpexFile(rawFile.file())) {
                        HySpexHeader hySpexHeader = new HySpexHeader(rawFile.file());
                        hySpexHeader.backgroundLast = HySpexHelper
                                .createBackground(new AverageFrame(darkReference.readFrames()));
                        hySpexHeader.replace();
                        measurement.getMetaProperties().addProperty("DarkRefAfter", "True");
                        measurement.save();
                    }
                }
            }

            measurement.clearFilesCache();
        }
    }

    /**
     * Keeps the primary panel's selected variable before resetting the panels, so the next
     * loadWorkflow reuses it. It also clears the static re-render flag shared by all panels.
     */
    public void reset() {
        this.currentVariable = getCurrentVariable();

        for (ActiveRealtimePanel runtimePanel : this.runtimePanels.values()) {
            runtimePanel.reset();
        }

        ActiveRealtimePanel.InReRenderMode = false;
    }

    public void cleanUp() {
        for (ActiveRealtimePanel runtimePanel : this.runtimePanels.values()) {
            runtimePanel.cleanUp();
        }
    }

    public RtBasicVariable getCurrentVariable() {
        return this.primaryRuntimePanel.getSelectedVariable();
    }

    /**
     * TestScan always gets plain Rgb. Otherwise it uses the first segmentation-level descriptor
     * that is a saturation descriptor, or in Play mode any node with an analyse, provided that
     * analyse has a factor. The factor's name and range set up the variable, which counts as
     * object-only when the node has no thumbnail result. If no node qualifies, it falls back to
     * Rgb.
     */
    private RtBasicVariable getDefaultVariable(Workflow workflow) {
        if (recordMode.equals(BreezeRecorder.RecordMode.TestScan)) {
            return new RtRenderModeVariable(RenderMode.Rgb);
        }

        List<DescriptorTreeNode> analysisTree = workflow.getSegmentationLevelDescriptorNodes(true);

        boolean play = recordMode.equals(BreezeRecorder.RecordMode.Play);

        for (DescriptorTreeNode node : analysisTree) {
            BasicAnalyse analyse = node.getAnalyse();

            if (node.getFunction() instanceof SaturationDescriptor || (play && analyse != null)) {
                // A saturation node without an analyse is skipped.
                Factor factor = analyse != null ? analyse.getFactor() : null;

                if (factor != null) {
                    boolean isObjectOnly = !node.hasThumbnailResult();

                    String id = RtBasicVariable.getNameAndId(factor.getName(), factor, analyse);
                    return new RtBasicVariable(new RuntimeWorkflow.AnalyseVariableHolder(0, null), factor.getName(),
                            id, factor.getMin(), factor.getMax()) {
                        @Override
                        public boolean isObjectOnly() {
                            return isObjectOnly;
                        }
                    };
                }
            }

        }

        return new RtRenderModeVariable(RenderMode.Rgb);
    }

    /**
     * Passed through to every TcpPredictSession created in loadWorkflow.
     */
    public interface MeasurementCallback {
        void onFrame(int ix);

        void onFinish();
    }
}
