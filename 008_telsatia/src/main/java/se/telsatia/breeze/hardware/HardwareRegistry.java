/*
 * Lazily created singleton that holds one CameraList per camera slot, each with a fresh instance
 * of every camera type from createCameraList, plus one fixed list of sample movers. The camera
 * selected for each slot is resolved from BreezeProperties on the first getCamera call and cached
 * in cameraHashMap. switchToCamera and setRemoteCamera replace a cached camera and disconnect the
 * one being replaced, and getSampleMover and switchToSampleMover do the same for the mover.
 * Multi-camera queries such as getCamerasForRecord and getActiveCamera combine the cached cameras
 * with the multi-camera mode. disconnectAndClearInstance disconnects everything and drops the
 * singleton, so the next getInstance builds new hardware objects.
 */
package se.telsatia.breeze.hardware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;

import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.camera.AlliedVisionCamera;
import se.telsatia.breeze.hardware.camera.BaslerCamera;
import se.telsatia.breeze.hardware.camera.DeeTeeCamera;
import se.telsatia.breeze.hardware.camera.HaipCamera;
import se.telsatia.breeze.hardware.camera.IDSCamera;
import se.telsatia.breeze.hardware.camera.InnoSpecCamera;
import se.telsatia.breeze.hardware.camera.InnoSpecPhotonFocusCamera;
import se.telsatia.breeze.hardware.camera.TelsatiaDataServerCamera;
import se.telsatia.breeze.hardware.camera.TelsatiaSimulatorCamera;
import se.telsatia.breeze.hardware.camera.QtechnologyCamera;
import se.telsatia.breeze.hardware.camera.SonyCamera;
import se.telsatia.breeze.hardware.camera.SpecimCamera;
import se.telsatia.breeze.hardware.camera.SpecimJsonRpcCamera;
import se.telsatia.breeze.hardware.camera.TeledyneCamera;
import se.telsatia.breeze.hardware.camera.UnispectralCamera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexLineProfiler;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexTelopsCamera;
import se.telsatia.breeze.hardware.camera.rgb.RgbUsbCamera;
import se.telsatia.breeze.hardware.samplemover.GenericSampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.HySpexCoreScannerTable;
import se.telsatia.breeze.hardware.samplemover.tray.HySpexStepperTable;
import se.telsatia.breeze.hardware.samplemover.tray.InnoSpecStepperTable;
import se.telsatia.breeze.hardware.samplemover.tray.LabScanner;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;
import se.telsatia.breeze.hardware.samplemover.tray.SisuCHEMA;
import se.telsatia.breeze.hardware.samplemover.tray.ViaSpecII;
import se.telsatia.breeze.hardware.samplemover.umbioinspector.UmbioInspector;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class HardwareRegistry {
    public static int MaxSupportedCameras = 9;
    private static HardwareRegistry instance = null;
    /**
     * One CameraList per slot, indexed by slot number. Its size follows the configured camera
     * count through the constructor and updateCamerasAvailable.
     */
    private final List<CameraList> cameraLists = new ArrayList<>();
    /**
     * The first entry of slot 0's list. Its XML node name is the default selection for slot 0 when
     * BreezeProperties stores none.
     */
    private final TelsatiaSimulatorCamera defaultCamera;
    @Getter
    private final SampleMoverList sampleMoverList;
    /**
     * Cache of the selected camera per slot id. A slot with no entry is looked up again from
     * BreezeProperties by getCamera.
     */
    private final HashMap<Integer, Camera> cameraHashMap = new HashMap<>();
    private SampleMover selectedSampleMover;
    /**
     * Provider names reported by the local runtime or set from outside. Null means no filtering,
     * so each slot offers its whole list.
     */
    private List<String> availableCameras;
    /**
     * Optional dedicated white reference mover. When null, the selected sample mover takes that
     * role.
     */
    private IWhiteReferenceMover whiteReferenceMover;

    /**
     * Checks the field directly, so calling this when there is no instance does not create one
     * just to disconnect it.
     */
    public static void disconnectAndClearInstance(BreezeProgressManager bpm) {
        if (instance != null) {
            getInstance().disconnect(bpm);
            instance = null;
        }
    }

    /**
     * Synchronized so that concurrent first calls through this method create a single registry.
     */
    public static synchronized HardwareRegistry getInstance() {
        if (instance == null) {
            instance = new HardwareRegistry();
        }
        return instance;
    }

    /**
     * Builds one camera list per configured slot. At least one slot is required, because
     * defaultCamera is read from the first list and getFirst throws on an empty list.
     */
    public HardwareRegistry() {
        for (int i = 0; i < BreezeProperties.getInstance().getNumberOfCameras(); i++) {
            cameraLists.add(createCameraList(i));
        }

        // The cast holds because createCameraList always puts a TelsatiaSimulatorCamera first.
        defaultCamera = (TelsatiaSimulatorCamera)(cameraLists.getFirst().get(0));
        sampleMoverList = new SampleMoverList(
                new InnoSpecStepperTable(),
                new ViaSpecII(),
                new SisuCHEMA(),
                new LabScanner(),
                new HySpexStepperTable<>(),
                new HySpexCoreScannerTable(),
                new UmbioInspector(),
                new GenericSampleMover()
        );
    }

    /**
     * Each call creates new camera objects, and CameraList stamps them all with the slot id, so
     * slots never share a camera instance. Order matters because the name lookups fall back to the
     * first entry.
     */
    private CameraList createCameraList(int id) {
        return new CameraList(id,
                new TelsatiaSimulatorCamera(),
                new HySpexCamera(),
                new HySpexTelopsCamera(),
                new HySpexLineProfiler(),
                new SpecimCamera(),
                new SpecimJsonRpcCamera(),
                new InnoSpecPhotonFocusCamera(),
                new InnoSpecCamera(),
                new AlliedVisionCamera("ResononAlliedVisionCamera",
                        "Resonon Allied-based"),
                new BaslerCamera("ResononBaslerCamera",
                        "Resonon Basler-based"),
                new IDSCamera("IDSCamera",
                        "IDS Camera"),
                new DeeTeeCamera(),
                new BaslerCamera("BaslerCamera",
                        "Basler Pylon SDK"),
                new UnispectralCamera(),
                new QtechnologyCamera(),
                new SonyCamera(),
                new RgbUsbCamera(),
                new HaipCamera(),
                new TeledyneCamera("TeledyneCamera", "Teledyne DALSA"),
                new TelsatiaDataServerCamera()
        );
    }

    /**
     * Grows or shrinks the slot lists to the configured count. Shrinking walks down from the last
     * slot, dropping its cached camera and disconnecting it if connected; for example, going from
     * 3 to 1 removes slot 2 and then slot 1. Weights are reset in both cases.
     */
    public void updateCamerasAvailable() {
        int breezeNumberOfCameras = BreezeProperties.getInstance().getNumberOfCameras();

        if (cameraLists.size() < breezeNumberOfCameras) {
            for (int i = cameraLists.size(); i < breezeNumberOfCameras; i++) {
                cameraLists.add(createCameraList(i));
            }
        } else {
            for (int i = cameraLists.size() - 1; i >= breezeNumberOfCameras; i--) {
                cameraLists.remove(i);
                Camera removed = cameraHashMap.remove(i);
                if (removed != null && removed.isConnected()) {
                    removed.disconnect(BreezeProgressManager.createEmpty());
                }
            }
        }
        clearWeights();
    }

    /**
     * The provider list is fetched from the local runtime over TCP and kept once it succeeds. Any
     * exception, including a missing property, leaves it null, so the fetch is retried on the next
     * call. Cameras are kept only if their toString matches one of the names split on ';'.
     */
    public List<Camera> getAvailableCameras(int cameraIndex) {
        CameraList cameraList = getCameraList(cameraIndex);
        if (availableCameras == null && BreezeProperties.getInstance().isBreezeRuntimeLocal()) {
            try {
                availableCameras = Arrays.asList(TcpManager.getInstance().getProperty("AvailableCameraProviders").split(";"));
            } catch (Exception ex) {
                /*Ignore */
            }
        }
        if (availableCameras != null) {
            return cameraList.list.stream().filter(camera -> availableCameras.contains(camera.toString())).collect(Collectors.toList());
        }
        // Without a provider list, the slot's own backing list is returned rather than a filtered
        // copy.
        return cameraList.list;
    }

    public List<String> getAvailableCamera() {
        return availableCameras;
    }

    public void setAvailableCamera(List<String> availableCameras) {
        this.availableCameras = availableCameras;
    }

    /**
     * Returns null for an index beyond the configured slots instead of throwing.
     */
    public CameraList getCameraList(int cameraIndex) {
        return cameraLists.size() > cameraIndex ? cameraLists.get(cameraIndex) : null;
    }

    /**
     * The slot index in the multi-camera setting is used only in Single mode with a second camera
     * present. If that slot has no camera, the setting is rewritten to index 0 and the first
     * camera is returned. Every other case returns slot 0.
     */
    public Camera getActiveCamera() {
        if (getSecondCamera() != null) {
            Camera.MultiCameraSetting multiCameraSetting = BreezeProperties.getInstance().getMultiCameraSetting();
            if (multiCameraSetting.mode().equals(Camera.MultiCameraMode.Single)) {
                Camera camera = getCamera(multiCameraSetting.index());
                if (camera == null) {
                    BreezeProperties.getInstance()
                            .setMultiCameraSetting(new Camera.MultiCameraSetting(multiCameraSetting.mode(), 0));
                    return getFirstCamera();
                } else {
                    return camera;
                }
            }
        }
        return getFirstCamera();
    }

    /**
     * Checks only the cameras that will record, so outside a multi mode just the active camera
     * counts.
     */
    public boolean anyCameraHasShutter() {
        return getCamerasForRecord().stream().anyMatch(Camera::hasShutter);
    }

    public Camera getFirstCamera() {
        return getCamera(0);
    }

    public Camera getSecondCamera() {
        return getCamera(1);
    }

    /**
     * In a multi mode, every slot with a selected camera is returned in slot order and empty slots
     * are skipped. Otherwise the result is a one-element list with the active camera, which holds
     * null if slot 0 resolves to no camera.
     */
    public List<Camera> getCamerasForRecord() {
        if (hasMultiModeCameras()) {
            ArrayList<Camera> cameras = new ArrayList<>();
            for (int i = 0; i < cameraLists.size(); i++) {
                Camera camera = getCamera(i);
                if (camera != null) {
                    cameras.add(camera);
                }
            }
            return cameras;
        } else {
            return Collections.singletonList(getActiveCamera());
        }
    }

    /**
     * Only cameras already resolved into the cache appear, sorted by id. Slots never queried
     * through getCamera are missing.
     */
    public List<Camera> getCameras() {
        ArrayList<Camera> cameras = new ArrayList<>(cameraHashMap.values());
        cameras.sort(Comparator.comparingInt(Camera::getId));
        return cameras;
    }

    public static boolean hasSecondCamera() {
        return getInstance().getSecondCamera() != null;
    }

    /**
     * True only when a second camera is selected and the mode's isMulti is true.
     */
    public static boolean hasMultiModeCameras() {
        if (hasSecondCamera()) {
            return BreezeProperties.getInstance().getMultiCameraSetting().mode().isMulti();
        }
        return false;
    }

    /**
     * Resets weight to 1.0 and clears the minimized flag on each cached camera.
     */
    public void clearWeights() {
        for (Camera camera : getCameras()) {
            camera.setWeight(1.0);
            camera.setMinimized(false);
        }
    }

    /**
     * Compares cameras by raw offset value. Throws if no camera records, since get is called on an
     * empty Optional; getMaxOffset behaves the same way.
     */
    public LengthValue getMinOffset() {
        return new LengthValue(getCamerasForRecord().stream()
                .min(Comparator.comparing((camera) -> camera.getOffset().value)).get()
                .getOffset().value);
    }

    public LengthValue getMaxOffset() {
        return new LengthValue(getCamerasForRecord().stream()
                .max(Comparator.comparing((camera) -> camera.getOffset().value)).get()
                .getOffset().value);
    }

    /**
     * Resolves a slot lazily. The stored name defaults to the default camera's node name for slot
     * 0 and to "none" for other slots. "none" in any case leaves the slot empty. A name missing
     * from the list still yields the list's first camera, because getByXmlNodeName falls back to
     * it. Once cached, a camera is returned without reading the properties again.
     */
    public Camera getCamera(int id) {
        if (!cameraHashMap.containsKey(id)) {
            String selectedCamera = BreezeProperties.getInstance()
                    .getSelectedCamera(id, id == 0 ? defaultCamera.getXmlNodeName() : "none");
            if (selectedCamera.equalsIgnoreCase("none")) {
                cameraHashMap.remove(id);
            } else {
                if (getCameraList(id) == null) {
                    return null;
                }
                Camera camera = getCameraList(id).getByXmlNodeName(selectedCamera);
                if (camera != null) {
                    cameraHashMap.put(id, camera);
                }
            }
        }
        return cameraHashMap.get(id);
    }

    /**
     * Returns false when the same instance already occupies the slot, so callers skip persisting.
     * Otherwise the old camera is disconnected if connected and removed. A null device leaves no
     * entry, so the next getCamera reads the slot from BreezeProperties again.
     */
    public boolean setRemoteCamera(Camera selectedDevice, int id) {
        Camera currentCamera = cameraHashMap.get(id);
        if (selectedDevice == currentCamera) {
            return false;
        }
        if (currentCamera != null) {
            if (currentCamera.isConnected()) {
                currentCamera.disconnect(BreezeProgressManager.createEmpty());
            }
            cameraHashMap.remove(id);
        }
        if (selectedDevice != null) {
            cameraHashMap.put(id, selectedDevice);
        }
        return true;
    }

    public void switchToCamera(Camera selectedDevice) {
        switchToCamera(selectedDevice, 0);
    }

    /**
     * The choice is written to BreezeProperties only when the slot actually changed.
     */
    public void switchToCamera(Camera selectedDevice, int id) {
        if (setRemoteCamera(selectedDevice, id)) {
            BreezeProperties.getInstance().setSelectedCamera(id, selectedDevice);
        }
    }

    /**
     * Resolved from BreezeProperties and cached. When the stored name matches no mover, the result
     * stays null and the lookup repeats on the next call.
     */
    public SampleMover getSampleMover() {
        if (selectedSampleMover == null) {
            String selectedDevice = BreezeProperties.getInstance().getSelectedSampleMover();
            selectedSampleMover = sampleMoverList.getByXmlNodeName(selectedDevice);
        }
        return selectedSampleMover;
    }

    public String getSampleMoverUnit() {
        return getSampleMoverType().getUnit();
    }

    /**
     * Translation is the fallback when no mover is selected, so getSampleMoverUnit also works
     * without one.
     */
    public RemoteSampleMoverSettings.MoverType getSampleMoverType() {
        var sampleMover = getSampleMover();
        if (sampleMover != null) {
            return sampleMover.getType();
        }
        return RemoteSampleMoverSettings.MoverType.Translation;
    }

    /**
     * The identity check avoids disconnecting and re-persisting the mover already in use. A
     * connected previous mover is disconnected before the new one is persisted and cached.
     */
    public void switchToSampleMover(SampleMover sampleMover) {
        if (sampleMover == selectedSampleMover) {
            return;
        }
        if (selectedSampleMover != null && selectedSampleMover.isConnected()) {
            selectedSampleMover.disconnect(BreezeProgressManager.createEmpty());
        }
        BreezeProperties.getInstance().setSelectedSampleMover(sampleMover);
        selectedSampleMover = sampleMover;
    }

    /**
     * Disconnects only the cached cameras and the selected mover, each only if connected, and
     * reports through the given progress manager.
     */
    private void disconnect(BreezeProgressManager bpm) {
        for (Camera camera : cameraHashMap.values()) {
            if (camera.isConnected()) {
                camera.disconnect(bpm);
            }
        }
        if (selectedSampleMover != null && selectedSampleMover.isConnected()) {
            selectedSampleMover.disconnect(bpm);
        }
    }

    public void setWhiteReferenceMover(IWhiteReferenceMover whiteReferenceMover) {
        this.whiteReferenceMover = whiteReferenceMover;
    }

    // Falls back to the selected sample mover when no dedicated white reference mover is set
    public IWhiteReferenceMover getWhiteReferenceMover() {
        if (whiteReferenceMover != null) {
            return whiteReferenceMover;
        }
        // Reads the cached field rather than calling getSampleMover, so this is null until a mover
        // has been resolved or switched to.
        return selectedSampleMover;
    }

    /**
     * Backed by a fixed-size Arrays.asList list, so add first swaps in a growable copy.
     */
    public static class SampleMoverList implements Iterable<SampleMover> {
        private List<SampleMover> list;

        public SampleMoverList(SampleMover... sampleMover) {
            list = Arrays.asList(sampleMover);
        }

        /**
         * Matches case-insensitively and returns null when no mover matches.
         */
        public SampleMover getByXmlNodeName(String xmlNode) {
            return list.stream().filter(h -> h.getXmlNodeName().equalsIgnoreCase(xmlNode)).findAny().orElse(null);
        }

        @Override
        public @NonNull Iterator<SampleMover> iterator() {
            return list.iterator();
        }

        public void add(SampleMover sampleMover) {
            list = new ArrayList<>(list);
            list.add(sampleMover);
        }
    }

    /**
     * Every camera passed to the constructor gets the slot id, but cameras added later through add
     * are not stamped.
     */
    public static class CameraList implements Iterable<Camera> {
        private List<Camera> list;

        public CameraList(int id, Camera... camera) {
            list = Arrays.asList(camera);
            for (Camera c : list) {
                c.setId(id);
            }
        }

        /**
         * Exact, case-sensitive match, unlike the mover lookup. An unknown name falls back to the
         * first camera instead of null.
         */
        public Camera getByXmlNodeName(String xmlNode) {
            return list.stream().filter(h -> h.getXmlNodeName().equals(xmlNode)).findAny().orElseGet(() -> list.getFirst());
        }

        /**
         * Matches either the device name or toString, falling back to the first camera.
         */
        public Camera getByDeviceName(String deviceName) {
            return list.stream().filter(h -> h.getDeviceName().equals(deviceName) || h.toString().equals(deviceName)).findAny().orElseGet(() -> list.getFirst());
        }

        @Override
        public @NonNull Iterator<Camera> iterator() {
            return list.iterator();
        }

        public Camera get(int index) {
            return list.get(index);
        }

        public void add(Camera camera) {
            list = new ArrayList<>(list);
            list.add(camera);
        }

        /**
         * Compares by toString rather than identity. Returns 0 when nothing matches, which looks
         * the same as a match at the first position.
         */
        public int indexOf(Camera camera) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).toString().equals(camera.toString())) {
                    return i;
                }
            }
            return 0;
        }

        public List<Camera> getList() {
            return list;
        }
    }
}
