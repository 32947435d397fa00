/*
 * Runs one measurement capture session for a workflow group. The constructor groups the cameras
 * into holders and builds a realtime panel for the first holder, plus one per further holder in
 * SeparateFiles mode. loadWorkflow exports the workflow, loads it on the TCP backend, starts the
 * panels and the table, and registers a TCP event listener. stopCapture stops all of these,
 * attaches dark references, optionally realigns multi-camera data and applies changes, then
 * returns the measurements. frameCounts, scanResult, useSamplesFromMeasurement, analyseMode and
 * listenerId are shared between these calls, so loadWorkflow must run before setScanResult and
 * stopCapture in each session.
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
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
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
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.breeze.recorder.RenderMode;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.map.common.error.Logg;

public class MeasurementGrabState
{
    /**
     * Always the parent of group, taken in the constructor, so exports and comments act on the
     * workflow that owns the group.
     */
    private final Workflow workflow;
    private final Group group;
    private final MeasureSettings measureSettings;
    private final BreezeMainPanel mainPanel;
    private final List<ActiveRealtimePanel> runtimePanels = new ArrayList<>();
    /**
     * Keyed by CameraHolder id. Lookups in loadWorkflow and in the TCP listener use Camera.getId
     * and camera ids from incoming messages, so a panel is only found when those ids equal the
     * holder ids.
     */
    private final HashMap<Integer, ActiveRealtimePanel> runtimePanelsMap = new HashMap<>();
    /**
     * Set by the private loadWorkflow to true only when measurements are saved to the group
     * folder. It switches the listener between tracks and objects and selects what stopCapture
     * returns.
     */
    private boolean useSamplesFromMeasurement;
    /**
     * Not final because a non-scale mode that does not support the configured algorithm replaces
     * it with None, which makes stopCapture skip realignment.
     */
    private Camera.TransformAlgorithm transformAlgorithm;
    private final boolean realignBackup;
    private final String realignmentOptions;
    private final String rotateOption;
    /**
     * Not final because a failed workflow load falls back to ON_DEMAND, and that mode then holds
     * for the panels and for stopCapture.
     */
    private BreezeRecorder.RecordAnalyseMode analyseMode;
    /**
     * Replaced by reset with the primary panel's selected variable, so the next session keeps the
     * user's choice.
     */
    private RtBasicVariable currentVariable;
    /**
     * One entry per camera, in the order of cameraHolders.getCameras(), and rebuilt by each
     * loadWorkflow. Index i is read as the frame count of camera i.
     */
    public final List<FrameCount> frameCounts = new ArrayList<>();
    private final ActiveRealtimePanel primaryRuntimePanel;//panel for cameras[0]
    private final BreezeRecorder.RecordMode recordMode;
    private final ActiveRealtimePanel.ActiveTablePanel activeTablePanel;
    private final Camera.MultiCameraMode mode;
    private final MeasurementTaker taker;
    /**
     * Registered by loadWorkflow and removed by stopCapture; events arrive only between those two
     * calls.
     */
    private UUID listenerId;
    private final CameraHolder.CameraHolderList cameraHolders;
    /**
     * Cleared on each loadWorkflow and filled by setScanResult. When it is non-empty, stopCapture
     * passes it to Camera.postScan.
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
                                BreezeRecorder.RecordAnalyseMode analyseMode)
    {
        this.mainPanel = mainPanel;
        this.taker = taker;
        this.group = group;
        this.measureSettings = measureSettings;
        this.recordMode = recordMode;
        this.currentVariable = currentVariable;
        this.mode = mode;
        this.analyseMode = analyseMode;
        this.workflow = group.getParent();

        // The first holder always gets the primary panel, whatever the multi-camera mode.
        this.cameraHolders = CameraHolder.getHolders(cameras, mode);
        CameraHolder one = this.cameraHolders.getFirst();
        runtimePanels.add(primaryRuntimePanel = createRuntimePanel(mainPanel, taker, workflow, recordMode, one, currentVariable));
        if (cameras.size() > 1)
        {
            this.realignBackup = BreezeProperties.getInstance().isMultiCameraBackup();
            // Scale mode uses the merge algorithm. An empty options string becomes null so the
            // backend uses its defaults, and a rotate option is only read when the algorithm is
            // not None.
            if (mode.isScale())
            {
                this.transformAlgorithm = BreezeProperties.getInstance().getMultiCameraRealignAlgorithmForMerge();
                String opt = Camera.TransformAlgorithm.getAlgorithmOptions(transformAlgorithm);
                this.realignmentOptions = opt.isEmpty() ? null : opt;
                this.rotateOption = transformAlgorithm.equals(Camera.TransformAlgorithm.None) ? "" : BreezeProperties.getInstance().getMultiCameraRotate();
            }
            else
            {
                this.transformAlgorithm = BreezeProperties.getInstance().getMultiCameraRealignAlgorithm();
                // An algorithm the mode does not support falls back to None.
                if (!mode.support(transformAlgorithm))
                {
                    this.transformAlgorithm = Camera.TransformAlgorithm.None;
                }
                //use default options
                this.realignmentOptions = null;
                this.rotateOption = "";
            }
            //if multiple cameras are to be stored as separate raw-files, add panel for later cameras
            if (mode.equals(Camera.MultiCameraMode.SeparateFiles))
            {
                for (int i = 1; i < cameraHolders.size(); i++)
                {
                    var holder = cameraHolders.get(i);
                    runtimePanels.add(createRuntimePanel(mainPanel, taker, workflow, recordMode, holder, currentVariable));
                }
            }
        }
        else
        {
            // A single camera never realigns: no algorithm, options, rotation or backup.
            this.rotateOption = "";
            this.transformAlgorithm = Camera.TransformAlgorithm.None;
            this.realignmentOptions = null;
            this.realignBackup = false;
        }
        activeTablePanel = taker.getActiveTablePanel();
    }

    private ActiveRealtimePanel createRuntimePanel(BreezeMainPanel mainPanel, MeasurementTaker taker, Workflow workflow, BreezeRecorder.RecordMode recordMode, CameraHolder holder, RtBasicVariable currentVariable)
    {
        // The panel is built with the analyseMode current at construction; loadWorkflow passes the
        // possibly changed mode again through setApplication.
        var panel = new ActiveRealtimePanel(mainPanel, taker, workflow, holder, null, recordMode, analyseMode, currentVariable); //parent is not set here
        runtimePanelsMap.put(holder.getId(), panel);
        return panel;
    }

    public RuntimeWorkflow loadWorkflow(MeasurementCallback callback, BreezeProgressManager progress)
    {
        Logg.trace("enter");
        // Rebuilt in camera order so the loop over cameras below can index frameCounts by the same
        // i.
        frameCounts.clear();
        var cameras = cameraHolders.getCameras();
        for (Camera camera : cameras)
        {
            var frameCount = measureSettings.lengthSettings().totalMeasurementLengthFrameCount(camera);
            frameCounts.add(frameCount);
        }
        // Clearing here means scan results from an earlier session never reach this session's
        // postScan, so setScanResult has to be called after this method.
        scanResult.clear();

        var prediction = new RuntimePredictionMode(workflow);

        //take chunks from prediction, blending from properties
        RtPredictionMode rgb = new RtPredictionMode(RtPredictionMode.PredictionMode.Rgb);
        RtPredictionMode.PredictionModeSetup setup = rgb.getPredictionSetup();
        setup.setChunks(prediction.getPredictionSetup().getChunks());
        ((RtPredictionMode.RgbModeSetup)setup).setBlending(BreezeProperties.getInstance().isBlend());

        final MeasureSaveSettings ui = measureSettings.getSaveSettings();
        // A null folder means nothing is saved, and the private loadWorkflow then sets
        // useSamplesFromMeasurement to false.
        File measurementsFolder = ui.shouldSaveMeasurements() ? group.getFolder() : null;
        Comment comment = new Comment(ui.getComment());
        // Any earlier comments are replaced by the single comment from the save settings.
        workflow.getComments().clear();
        workflow.getComments().add(comment);

        int chunks = BreezeProperties.getInstance().getChunks();
        var cam = cameras.getFirst();
        boolean useRef = CameraHelper.useAnyUsingReferences(cameras);
        var refUse = CameraHelper.anyCameraReferences(cameras, measureSettings);
        progress.setInfoText("Loading workflow data");
        progress.setIndeterminate(true);

        RuntimeWorkflow workflowRuntime;
        try
        {
            // Reset before loading so that functionErrorId only reflects a failure from this load.
            workflow.functionErrorId = null;
            workflowRuntime = loadWorkflow(progress, rgb, ui, measurementsFolder, chunks, cam, useRef, refUse);
        }
        catch (Exception e)
        {
            Logg.error("Cannot load workflow", e);
            analyseMode = BreezeRecorder.RecordAnalyseMode.ON_DEMAND;
            ToastHandler.getInstance().showToast("Error in Analyse Tree", Toast.IconType.Warning);
            //retry with analyseTree disabled
            workflowRuntime = loadWorkflow(progress, rgb, ui, measurementsFolder, chunks, cam, useRef, refUse);
        }

        final RtBasicVariable variableToUse;
        // A variable kept from an earlier session wins over the workflow's default.
        if (this.currentVariable == null)
        {
            variableToUse = getDefaultVariable(workflow);
        }
        else
        {
            variableToUse = this.currentVariable;
        }

        if (runtimePanelsMap.size() == 1)
        {
            FrameCount one = frameCounts.getFirst();
            primaryRuntimePanel.setApplication(workflowRuntime, variableToUse, one, analyseMode);
            // With one panel the data stream port from properties is used as is.
            new TcpPredictSession(primaryRuntimePanel, one, callback, workflowRuntime, BreezeProperties.getInstance().getDataStreamPort());
        }
        else
        {
            // Each camera gets its own session on consecutive ports: with base port P and three
            // cameras, cameras 0, 1 and 2 use P, P+1 and P+2.
            for (int i = 0; i < cameras.size(); i++)
            {
                var nextCam = cameras.get(i);
                var panel = runtimePanelsMap.get(nextCam.getId());
                var frameCount = frameCounts.get(i);
                RtBasicVariable newVariable;
                // Cameras whose type id contains the checked text are always shown as
                // RgbSquareRoot instead of the selected variable.
                if (nextCam.getCameraType().getId().contains("Telops")) //TODO: could we do this in an uncoupled way?
                {
                    newVariable = new RtRenderModeVariable(RenderMode.RgbSquareRoot);
                }
                else
                {
                    newVariable = variableToUse;
                }
                panel.setApplication(workflowRuntime, newVariable, frameCount, analyseMode);
                new TcpPredictSession(panel, frameCount, callback, workflowRuntime, BreezeProperties.getInstance().getDataStreamPort() + i);
            }
        }

        // The table is told whether measurements are saved and whether several panels are active.
        activeTablePanel.setApplication(workflowRuntime, new RuntimeWorkflowTable.RTableConfig(measureSettings.getSaveSettings().shouldSaveMeasurements(), runtimePanelsMap.size() > 1));
        activeTablePanel.start();

        // Dispatches backend events by kind. Object events go to the panel of their camera, and
        // measurement events attach saved measurement files to the group.
        listenerId = TcpManager.getInstance().addListener(event ->
        {
            if (event.isObject())
            {
                RuntimeObjectFormat.DescriptorValues dvs = RuntimeObjectFormat.DescriptorValues.fromJSON(event.getMessage());
                ActiveRealtimePanel panel = runtimePanelsMap.get(dvs.getCameraId());
                // When saving, objects are added as tracks; otherwise as plain objects.
                if (useSamplesFromMeasurement)
                {
                    panel.addTrack(dvs);
                }
                else
                {
                    panel.addObject(dvs);
                }
                activeTablePanel.needUpdate();
            }
            else if (event.isMeasurement())
            {
                // Measurement events are ignored unless measurements are saved.
                if (useSamplesFromMeasurement)
                {
                    //create Measurement and set on panel, if not previously set
                    RuntimeMeasurement measurement = RuntimeMeasurement.fromJSON(event.getMessage());
                    File f = new File(group.getFolder(), measurement.getName());
                    // Only files that already exist in the group folder are attached.
                    if (f.exists())
                    {
                        ActiveRealtimePanel panel = runtimePanelsMap.get(measurement.getCameraId());
                        Measurement oldM = group.getMeasurement(f.getName());
                        // A measurement is created and added to the group and to the panel's added
                        // list only once per file name. That added list is what stopCapture waits
                        // on.
                        if (oldM == null)
                        {
                            oldM = new Measurement(f, group);
                            group.addChild(oldM);
                            panel.getAddedMeasurements().add(oldM);
                        }
                        List<Sample> samples = oldM.getSamples(group.getParent().getSegmentationLevel());
                        for (Sample s : samples )
                        {
                            RuntimeObjectFormat.DescriptorValues dv = new RuntimeObjectFormat.DescriptorValues(s);
                            // Samples go to the primary panel whichever camera sent the
                            // measurement.
                            primaryRuntimePanel.addObject(dv);
                        }
                        panel.setMeasurement(oldM);
                    }
                }
            }
            else if (event.isError())
            {
                ToastHandler.getInstance().showToast(event.getMessageError(), Toast.IconType.Error);
            }
            else if (event.isWarning())
            {
                ToastHandler.getInstance().showToast(event.getMessageError(), Toast.IconType.Warning);
            }
            else
            {
                Logg.trace("Unknown event: " + event);
            }
        });
        return workflowRuntime;
    }

    private RuntimeWorkflow loadWorkflow(BreezeProgressManager progress, RtPredictionMode prediction, MeasureSaveSettings save,
                                         File measurementsFolder, int chunks, Camera cam, boolean useRef,
                                         Optional<RtFramePredictor.ReferenceUsage> refUse)
    {
        // The workflow is exported to a temporary XML file with the given prediction mode. The
        // analyse tree is included only if the current analyseMode says so, so the retry after the
        // fallback exports without it.
        final File xmlT = FileHelper.createTempFileInWorkspace("xml");
        PPExportBreezeRuntime.export(progress, workflow, this.workflow.getName(), "", xmlT, prediction,
                                     workflow.getSegmentationLevel(), workflow.isParallelMeasurementSegmentation(),
                                     workflow.isIncludeChildObjects(), false, null, analyseMode.includeAnalyseTree(),
                                     false, frameCounts);
        try
        {
            // The backend loads the exported XML with the reference usage (None when absent), the
            // save target, the frame counts and the multi-camera mode. The XML file is then kept
            // on the result.
            RuntimeWorkflow ret = TcpManager
                    .getInstance()
                    .loadWorkflow(progress, xmlT, cam, useRef,
                                  refUse.orElse(RtFramePredictor.ReferenceUsage.None), measurementsFolder,
                                  save.getMeasurementName(group), save.shouldSaveRawData(), frameCounts,
                                  save.isCropMeasurement(),
                                  BreezeProperties.getInstance().getLoginUser().toString(), chunks, true,
                                  this.mode);
            ret.setXmlFile(xmlT);
            // Set only after a successful load; a failed load leaves the value from before.
            useSamplesFromMeasurement = measurementsFolder != null;
            return ret;
        }
        catch (TcpManager.CommandErrorException e)
        {
            // Backend command errors and method errors record the failing function node id on the
            // workflow before rethrowing. Other exceptions propagate without setting it.
            this.workflow.functionErrorId = e.getFunctionId();
            throw e;
        }
        catch (FunctionTreeNodeWithId.MethodException e)
        {
            this.workflow.functionErrorId = e.getNode().getUid();
            throw e;
        }
    }


    public void setScanResult(Map<String, String> samples)
    {
        this.scanResult.clear();
        // A null or empty argument leaves the map empty, and stopCapture then skips postScan.
        if (samples != null && !samples.isEmpty())
        {
            this.scanResult.putAll(samples);
        }
    }

    //one panel per camera holder
    public List<ActiveRealtimePanel> getRuntimePanels()
    {
        return runtimePanels;
    }

    public List<Measurement> stopCapture(BreezeProgressManager progress)
    {
        // Panels are stopped before the backend prediction so they no longer consume frames while
        // it finalizes.
        for (ActiveRealtimePanel runtimePanel : runtimePanelsMap.values())
        {
            runtimePanel.stop();
        }
        progress.setInfoText("Finalizing measurements");
        try
        {
            TcpManager.getInstance().stopPredict(progress);
        }
        catch (Exception e)
        {
            // A failure to stop prediction is only logged, and finalization continues.
            Logg.debug("Error finalizing measurements", e);
        }
        activeTablePanel.stop();
        taker.setStatus(MeasurementTaker.MeasurementStatus.Finalizing);
        final List<Measurement> added = new ArrayList<>(); //measurements added
        for (ActiveRealtimePanel panel : runtimePanelsMap.values())
        {
            final List<Measurement> index; //measurements added for this camera
            if (recordMode.equals(BreezeRecorder.RecordMode.Measurement))
            {
                var holder = panel.getCamera();
                // In Measurement mode, waits up to fifteen seconds for the listener to add at
                // least one measurement for this panel. Without one, dark references and postScan
                // are skipped for that panel.
                boolean ok = ThreadUtil.awaitAndReturn(() -> !panel.getAddedMeasurements().isEmpty(), Time.FifteenSeconds);
                if (ok)
                {
                    // A copy of the added list is passed so later additions by the listener do not
                    // change the iteration.
                    takeDarkReferenceAfter(progress, new ArrayList<>(panel.getAddedMeasurements()),
                            measureSettings.referenceSettings(), holder.getReference());
                    Camera cam = holder.getCameras().getFirst();
                    Measurement first = panel.getAddedMeasurements().peek();
                    Measurement m = panel.getMeasurement();
                    // postScan targets the panel's current measurement, or the first added one
                    // when none is set. It runs only when scan results exist.
                    if ((m != null || first != null) && !scanResult.isEmpty())
                    {
                        m = m != null ? m : first;
                        cam.postScan(scanResult, m);
                    }
                }
                else
                {
                    Logg.warn("No measurements added for cameraHolder: " + holder.getId());
                }
            }
            else
            {
                // Other record modes only pause briefly before collecting what was added.
                ThreadUtil.sleep(200);
            }
            index = new ArrayList<>(panel.getAddedMeasurements());
            // In single mode each panel's measurements are realigned on their own, and their
            // cached thumbnails are dropped because the images change.
            if (mode.isSingle())
            {
                if (!transformAlgorithm.equals(Camera.TransformAlgorithm.None))
                {
                    TcpManager.getInstance().transformData(progress, index, transformAlgorithm, realignBackup, realignmentOptions, rotateOption);
                    ThumbnailManager.deleteAndRemoveMeasurementImagesFromCache(index);
                }
            }
            added.addAll(index);
        }

        // Only without the analyse tree: other multi-camera modes are realigned together through a
        // temporary runtime workflow. Then changes are applied now (ON_EACH_MEASUREMENT) or only
        // marked as needed.
        if (!analyseMode.includeAnalyseTree() && !added.isEmpty())
        {
            //auto-transform before apply changes
            if (!mode.isSingle() && !transformAlgorithm.equals(Camera.TransformAlgorithm.None))
            {
                final Workflow w = ApplyChanges.createWorkflow(added, false);
                final File workflow = ApplyChanges.createRuntimeWorkflow(progress, w);
                TcpManager.getInstance().transformData(progress, workflow, added, transformAlgorithm, realignBackup, realignmentOptions, rotateOption, null);
            }

            if (analyseMode.equals(BreezeRecorder.RecordAnalyseMode.ON_EACH_MEASUREMENT))
            {
                ApplyChanges.applyChanges(progress, added, true, true, true, true);
            }
            else
            {
                Workflow.setApplyChangesNeededOnMeasurements(progress, added);
            }
        }

        // After removal no further events reach the panels or the group.
        TcpManager.getInstance().removeListener(listenerId);
        progress.setInfoText("Loading measurements");
        // Brings the group in line with the files on disk before reading its children.
        group.syncToExisting(progress);

        final Measurement last;
        final int size;
        // The last child of the group is taken as the latest measurement and reported to the save
        // settings. The entry list is sorted and marked dirty only when the main panel is an
        // EntryMainItemPanel.
        if ( (size = group.getChildList().size() ) > 0)
        {
            last = (Measurement) group.getChildList().get(size - 1);
            if (mainPanel instanceof EntryMainItemPanel)
            {
                var entry = (EntryMainItemPanel) mainPanel;
                entry.getEntryList().sort();
                entry.setDirty(true);
            }
            measureSettings.getSaveSettings().onMeasurementCallback(last);
        }
        else
        {
            last = null;
        }
        // With saved measurements, one measurement per panel that has one is returned, and the
        // list may be empty. Otherwise a one-element list holds the group's last measurement,
        // which is null for an empty group.
        if (useSamplesFromMeasurement)
        {
            List<Measurement> chameas = new ArrayList<>();
            for (var panel : runtimePanelsMap.values())
            {
                var cameam = panel.getMeasurement();
                if (cameam != null)
                {
                    chameas.add(cameam);
                }
            }
            return chameas;
        }
        else
        {
            return Collections.singletonList(last);
        }
    }

    /**
     * attach reference as a file to measurement.
     *
     * fixes hyspex background (if any) as part of process
     */
    private static void takeDarkReferenceAfter(BreezeProgressManager progress, List<Measurement> measurements, ReferenceSettings settings, Camera fallback)
    {
        // Computed once. When the registered sample mover passes the isAlaskaCoreScanner check, no
        // new dark reference is taken.
        boolean alaska = SampleMover.isAlaskaCoreScanner(HardwareRegistry.getInstance().getSampleMover());
        for (Measurement measurement : measurements)
        {
            RawFile rawFile = measurement.rawFile();
            // Measurements without a raw file are skipped entirely, including the cache clear at
            // the end of the loop.
            if (rawFile == null)
            {
                continue;
            }
            var wr = BreezeProperties.getInstance().getWhiteReferenceCaptureMode();
            // When white references are captured, the white-reference dark is preferred, with the
            // general dark as fallback. The one found is copied next to the measurement.
            if (wr.capture())
            {
                var darkRefWR = ReferenceHelper.getDarkReferenceWr(fallback);
                if (darkRefWR == null)
                {
                    darkRefWR = ReferenceHelper.getDarkReference(fallback);
                }
                if (darkRefWR != null)
                {
                    FileHelper.copyRawFile(progress, darkRefWR.rawFile(), new MeasurementFileLocation.DarkRefWr().file(measurement));
                }
            }
            if (fallback.takeDarkAfterMeasurement())
            {
                // This runs for each measurement in the loop, so with several measurements a new
                // dark reference may be taken for each one, depending on shouldTakeDarkReference.
                if (!alaska && settings.shouldTakeDarkReference(fallback))
                {
                    settings.takeDarkReference(progress, fallback, SpectralReference.ReferenceType.DarkAfter);
                }
                SpectralReference.DarkReferenceAfter ref = ReferenceHelper.getDarkReferenceAfter(fallback);
                if (ref != null)
                {
                    // For raw files whose header HySpexHeader recognises, the averaged dark frames
                    // are written into the header as the trailing background, and the measurement
                    // is marked and saved. The reference raw file is copied for every format.
                    if (HySpexHeader.isHySpexFile(rawFile.file()))
                    {
                        HySpexHeader header = new HySpexHeader(rawFile.file());
                        AverageFrame darkRef = new AverageFrame(ref.readFrames());
                        header.backgroundLast = HySpexHelper.createBackground(darkRef);
                        header.replace();
                        measurement.getMetaProperties().addProperty("DarkRefAfter", "True");
                        measurement.save();
                    }
                    FileHelper.copyRawFile(progress, ref.rawFile(), new MeasurementFileLocation.DarkRefAfter().file(measurement));
                }
            }
            //ensure new image files and dark/after rawFile is reloaded
            measurement.clearFilesCache();
        }
    }

    /**
     * Dispose of values that should not persist beyond a scanning session
     */
    public void reset()
    {
        // The selected variable is read before the panels are reset, so the next loadWorkflow
        // shows it again.
        this.currentVariable = getCurrentVariable();
        for (ActiveRealtimePanel panel : runtimePanelsMap.values())
        {
            panel.reset();
        }
        // A static flag shared by every ActiveRealtimePanel is cleared, not only by the panels of
        // this session.
        ActiveRealtimePanel.InReRenderMode = false;
    }

    public void cleanUp()
    {
        for (ActiveRealtimePanel panel : runtimePanelsMap.values())
        {
            panel.cleanUp();
        }
    }

    public RtBasicVariable getCurrentVariable()
    {
        //the variable displayed in last run, possibly changed by user selection,
        //otherwise utilises the default
        return primaryRuntimePanel.getSelectedVariable();
    }

    private RtBasicVariable getDefaultVariable(Workflow workflow)
    {
        // Test scans always show plain RGB.
        if (recordMode.equals(BreezeRecorder.RecordMode.TestScan))
        {
            return new RtRenderModeVariable(RenderMode.Rgb);
        }
        List<DescriptorTreeNode> segonlyDescriptors = workflow.getSegmentationLevelDescriptorNodes(true);
        var playMode = recordMode.equals(BreezeRecorder.RecordMode.Play);
        for (DescriptorTreeNode node : segonlyDescriptors)
        {
            BasicAnalyse analyse = node.getAnalyse();
            // Takes the first matching segmentation-level node; in play mode any node with an
            // analyse qualifies. A saturation node without an analyse is skipped.
            if (node.getFunction() instanceof SaturationDescriptor || (playMode && analyse != null))
            {
                // A qualifying node whose analyse has no factor is skipped, and the loop moves on
                // to the next node.
                Factor factor = analyse != null ? analyse.getFactor() : null;
                if (factor != null)
                {
                    // The variable is object-only when the node produces no thumbnail result. Its
                    // range is the factor's min and max, and its name is built from the factor
                    // name, the factor and the analyse.
                    boolean objectOnly = !node.hasThumbnailResult();
                    String name = RtBasicVariable.getNameAndId(factor.getName(), factor, analyse);
                    return new RtBasicVariable(new RuntimeWorkflow.AnalyseVariableHolder(0, null), factor.getName(), name, factor.getMin(), factor.getMax())
                    {
                        @Override
                        public String getNameAndId()
                        {
                            return name;
                        }

                        @Override
                        public boolean isObjectOnly()
                        {
                            return objectOnly;
                        }

                        @Override
                        public Factor getFactor()
                        {
                            return factor;
                        }
                    };
                }
            }
        }
        // When no node qualifies, the default is plain RGB.
        return new RtRenderModeVariable(RenderMode.Rgb);
    }

    /**
     * Passed to each TcpPredictSession created in loadWorkflow, one per panel.
     */
    public interface MeasurementCallback
    {
        /**
         * @param frame frame that live stream should display
         */
        void onFrame(int frame);

        void onFinish();
    }
}
