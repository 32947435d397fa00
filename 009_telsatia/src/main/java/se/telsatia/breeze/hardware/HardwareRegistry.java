/*
 * Process-wide singleton that holds the camera and sample-mover catalogues and resolves which ones
 * are selected, using BreezeProperties as the persistent store. There is one CameraList per camera
 * slot, and each slot gets its own fresh instance of every camera type, tagged with the slot index
 * as id. Selected cameras are cached per slot in cameraHashMap. getCamera fills that cache lazily
 * from stored names, and setRemoteCamera or switchToCamera replace entries, disconnecting the
 * previous camera. The multi-camera helpers combine this cache with the stored multi-camera
 * setting. disconnectAndClearInstance disconnects cached cameras and the selected mover and drops
 * the singleton, so the next getInstance builds everything anew.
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


    /**
     * Ordered catalogue of every camera type available to one slot.
     */
    public static class CameraList implements Iterable<Camera> {

        private List<Camera> list;

        /**
         * Arrays.asList yields a fixed-size list over the array, and every camera gets the slot
         * index as its id.
         */
        public CameraList(int id, Camera... list) {
            this.list = Arrays.asList(list);
            for (Camera camera : this.list) {
                camera.setId(id);
            }
        }

        /**
         * Falls back to the first entry when no name matches, including a null name, so it returns
         * null only if that entry is null. An empty list throws NoSuchElementException.
         */
        public Camera getByXmlNodeName(String selectedXmlNodeName) {
            return list.stream()
                    .filter(e -> e.getXmlNodeName().equals(selectedXmlNodeName))
                    .findAny()
                    .orElseGet(() -> list.getFirst());
        }

        /**
         * Matches on either the device name or toString, with the same first-entry fallback as
         * getByXmlNodeName.
         */
        public Camera getByDeviceName(String selectedDeviceName) {
            return list.stream()
                    .filter(e -> e.getDeviceName().equals(selectedDeviceName) || e.toString().equals(selectedDeviceName))
                    .findAny()
                    .orElseGet(() -> list.getFirst());
        }

        @NonNull
        @Override
        public Iterator<Camera> iterator() {
            return list.iterator();
        }

        public Camera get(int i) {
            return list.get(i);
        }

        public void add(Camera camera) {
            // Copying into an ArrayList is needed because the fixed-size list from Arrays.asList
            // throws UnsupportedOperationException on add.
            var newList = new ArrayList<>(list);
            newList.add(camera);
            list = newList;
        }

        /**
         * Compares by toString, not identity, and returns 0 when nothing matches, which cannot be
         * told apart from a match on the first entry.
         */
        public int indexOf(Camera camera) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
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

    /**
     * Sample-mover catalogue shared by the whole registry; unlike CameraList, a failed name lookup
     * returns null.
     */
    public static class SampleMoverList implements Iterable<SampleMover> {


        private List<SampleMover> list;

        public SampleMoverList(SampleMover... list) {
            this.list = Arrays.asList(list);
        }

        public SampleMover getByXmlNodeName(String selectedXmlNodeName) {
            return list.stream()
                    .filter(e -> e.getXmlNodeName().equals(selectedXmlNodeName))
                    .findAny().orElse(null);
        }

        @NonNull
        @Override
        public Iterator<SampleMover> iterator() {
            return list.iterator();
        }

        public void add(SampleMover sampleMover) {
            var newList = new ArrayList<>(list);
            newList.add(sampleMover);
            list = newList;
        }
    }

    public static int MaxSupportedCameras = 9;

    /**
     * Only acts on an existing instance, so calling it twice, or before any getInstance, does
     * nothing.
     */
    public static void disconnectAndClearInstance(BreezeProgressManager breezeProgressManager) {
        if (instance != null) {
            HardwareRegistry.getInstance().disconnect(breezeProgressManager);
            instance = null;
        }
    }

    private static HardwareRegistry instance = null;

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized HardwareRegistry getInstance() {
        if (instance == null)
            instance = new HardwareRegistry();
        return instance;
    }

    /**
     * Index in this list is the camera slot number, matching the ids set on its cameras.
     */
    private final List<CameraList> cameraLists = new ArrayList<>();
    @Getter
    private final SampleMoverList sampleMoverList;
    private final TelsatiaSimulatorCamera defaultCamera;

    /**
     * Needs at least one configured slot, since cameraLists.getFirst throws on an empty list.
     */
    public HardwareRegistry() {

        for (int i = 0; i < BreezeProperties.getInstance().getNumberOfCameras(); i++) {
            CameraList cameraList = createCameraList(i);
            cameraLists.add(cameraList);
        }

        // The cast holds because createCameraList always puts TelsatiaSimulatorCamera first; this
        // slot-0 instance is the default for getCamera.
        defaultCamera = (TelsatiaSimulatorCamera) cameraLists.getFirst().get(0);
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
     * Called once per slot, so the same camera type in two slots is two separate objects with
     * different ids.
     */
    private CameraList createCameraList(int index) {
        return new CameraList(index,
                new TelsatiaSimulatorCamera(),
                new HySpexCamera(),
                new HySpexTelopsCamera(),
                new HySpexLineProfiler(),
                new SpecimCamera(),
                new SpecimJsonRpcCamera(),
                new InnoSpecPhotonFocusCamera(),
                new InnoSpecCamera(),
                new AlliedVisionCamera("ResononAlliedVisionCamera", "Resonon Allied-based"),
                new BaslerCamera("ResononBaslerCamera", "Resonon Basler-based"),
                new IDSCamera("IDSCamera", "IDS Camera"),
                new DeeTeeCamera(),
                new BaslerCamera("BaslerCamera", "Basler Pylon SDK"),
                new UnispectralCamera(),
                new QtechnologyCamera(),
                new SonyCamera(),
                new RgbUsbCamera(),
                new HaipCamera(),
                new TelsatiaDataServerCamera()
        );
    }

    /**
     * Brings the slot count in line with the setting. It appends new lists, or removes slots from
     * the top down, dropping and disconnecting each removed slot's cached camera. For example,
     * going from 3 slots to 1 removes slot 2, then slot 1.
     */
    public void updateCamerasAvailable() {
        int target = BreezeProperties.getInstance().getNumberOfCameras();
        if (cameraLists.size() < target) {
            for (int i = cameraLists.size(); i < target; i++) {
                cameraLists.add(createCameraList(i));
            }
        } else {
            for (int i=cameraLists.size()-1; i >= target; i--) {
                cameraLists.remove(i);
                // The int is boxed to an Integer key, so this removes the cache entry for slot i.
                Camera removed = cameraHashMap.remove(i);
                if (removed != null && removed.isConnected())
                    removed.disconnect(BreezeProgressManager.createEmpty());
            }
        }
        clearWeights();
    }

    /**
     * Null means the set of providers is unknown, and then no filtering is done.
     */
    private List<String> availableCameras;

    public List<Camera> getAvailableCameras(int cameraBinding) {
        CameraList cameraList = getCameraList(cameraBinding);
        // Queried only when the runtime is local and the list is still unknown. The property is
        // split on ';' and compared against each camera's toString. A failure is swallowed and
        // leaves the list null, so the query is retried on the next call.
        if (availableCameras == null && BreezeProperties.getInstance().isBreezeRuntimeLocal()) {
            try {
                availableCameras = Arrays.asList(TcpManager.getInstance().getProperty("AvailableCameraProviders").split(";"));
            } catch (Exception ignored) {

            }
        }
        if (availableCameras != null)
            return cameraList.list.stream().filter(camera -> availableCameras.contains(camera.toString())).collect(Collectors.toList());
        else
            return cameraList.list;
    }

    public List<String> getAvailableCamera() {
        return availableCameras;
    }

    public void setAvailableCamera(List<String> availableCameras) {
        this.availableCameras = availableCameras;
    }

    /**
     * Returns null for an index at or beyond the slot count; a negative index throws.
     */
    public CameraList getCameraList(int index) {
        return cameraLists.size() > index ? cameraLists.get(index) : null;
    }

    /**
     * The stored index is used only when a second camera exists and the mode is Single. An index
     * with no camera is reset to 0 in the properties, and the first camera is returned.
     */
    public Camera getActiveCamera() {
        if (getSecondCamera() != null) {
            var sett = BreezeProperties.getInstance().getMultiCameraSetting();
            if (sett.mode().equals(Camera.MultiCameraMode.Single)) {
                //use only one camera
                var cam = getCamera(sett.index());
                if (cam == null) {
                    //if props setting referenced a none-existing, set first as default
                    BreezeProperties.getInstance().setMultiCameraSetting(new Camera.MultiCameraSetting(sett.mode(), 0));
                    return getFirstCamera();
                }
                return cam;
            }
        }
        return getFirstCamera();
    }

    public boolean anyCameraHasShutter() {
        return getCamerasForRecord().stream().anyMatch(cam -> cam.hasShutter());
    }

    public Camera getFirstCamera() {
        return getCamera(0);
    }

    public Camera getSecondCamera() {
        return getCamera(1);
    }

    /**
     * In multi modes it collects the cached camera of each slot, skipping empty slots. Otherwise
     * it gives a one-element list with the active camera.
     */
    public List<Camera> getCamerasForRecord() {
        if (hasMultiModeCameras()) {
            List<Camera> list = new ArrayList<>();
            for (int i = 0; i < cameraLists.size(); i++) {
                var cam = getCamera(i);
                if (cam != null) {
                    list.add(cam);
                }
            }
            return list;
        } else {
            //should not consider multicameramode (single)
            return Collections.singletonList(getActiveCamera());
        }
    }


    /**
     * Width of the lines delivered for this camera: the merged width when it leads merged
     * cameras, otherwise its own width.
     */
    public int getActualWidth(Camera camera) {
        // Finds the holder whose reference is this very instance. For example, in a non-scale
        // multi mode with connected widths 640 and 320, the first camera gets 960 and the second
        // falls through to its own 320. A null holder width also falls through to the camera's own
        // width.
        for (CameraHolder holder : CameraHolder.getHolders(getCamerasForRecord(), BreezeProperties.getInstance().getMultiCameraSetting().mode())) {
            if (holder.getReference() == camera && holder.getWidth() != null) {
                return holder.getWidth().value;
            }
        }
        return camera.getWidth().value;
    }

    /**
     * Holds only cameras already resolved into the cache, sorted by slot id, not the whole
     * catalogue.
     */
    public List<Camera> getCameras() {
        var list = new ArrayList<>(cameraHashMap.values());
        list.sort(Comparator.comparingInt(Camera::getId));
        return list;

    }

    public static boolean hasSecondCamera() {
        return HardwareRegistry.getInstance().getSecondCamera() != null;
    }

    /**
     * Goes through the singleton, and it is true only when slot 1 has a camera and the stored mode
     * reports multi.
     */
    public static boolean hasMultiModeCameras() {
        if (hasSecondCamera()) {
            return BreezeProperties.getInstance().getMultiCameraSetting().mode().isMulti();
        }
        return false;
    }

    /**
     * Applies only to cached cameras, setting each one's weight to 1 and clearing its minimized
     * flag.
     */
    public void clearWeights() {
        for (var cam : getCameras()) {
            cam.setWeight(1);
            cam.setMinimized(false);
        }
    }

    public LengthValue getMinOffset() {
        // Expects cameras in both slot 0 and slot 1; with no second camera, getSecondCamera
        // returns null and this throws NullPointerException.
        float min = Math.min(getFirstCamera().getOffset().value, getSecondCamera().getOffset().value);
        return new LengthValue(min);
    }

    public LengthValue getMaxOffset() {
        float max = Math.max(getFirstCamera().getOffset().value, getSecondCamera().getOffset().value);
        return new LengthValue(max);
    }


    /**
     * Selected camera per slot; an absent key means the slot has not been resolved yet or is set
     * to none.
     */
    private final HashMap<Integer, Camera> cameraHashMap = new HashMap<>();

    /**
     * Resolves lazily from the stored name for the slot.
     */
    public Camera getCamera(int cameraIndex) {
        if (!cameraHashMap.containsKey(cameraIndex)) {

            // Slot 0 defaults to the simulator, and the other slots default to none.
            String defaultValue = cameraIndex == 0 ? defaultCamera.getXmlNodeName() : "none"; //The default Camera should by this class be ALWAYS available and valid

            String name = BreezeProperties.getInstance().getSelectedCamera(cameraIndex, defaultValue);
            // A none slot is not cached, so every call rereads the properties and returns null.
            if (name.equalsIgnoreCase("none"))
                cameraHashMap.remove(cameraIndex);
            else {
                CameraList list = getCameraList(cameraIndex);
                if (list == null) {
                    return null;
                }
                // An unknown stored name resolves to the slot's first entry through the lookup's
                // fallback, and that entry is then cached.
                Camera camera = list.getByXmlNodeName(name);
                if (camera != null) {
                    cameraHashMap.put(cameraIndex, camera);
                }
            }
        }
        return cameraHashMap.get(cameraIndex);
    }

    /**
     * Returns false when the instance is already in the slot, including null for an empty slot.
     * Otherwise it disconnects the old camera if connected and stores the new one; a null camera
     * leaves the slot empty. True tells the caller that the slot changed.
     */
    public boolean setRemoteCamera(Camera camera, int cameraBinding) {
        Camera current = cameraHashMap.get(cameraBinding);

        if (camera == current) {
            return false;
        }

        if (current != null) {
            if (current.isConnected())
                current.disconnect(BreezeProgressManager.createEmpty());
            cameraHashMap.remove(cameraBinding);
        }
        if (camera != null) {
            cameraHashMap.put(cameraBinding, camera);
        }

        return true;
    }

    public void switchToCamera(Camera camera) {
        switchToCamera(camera, 0);
    }

    public void switchToCamera(Camera camera, int cameraIndex) {
        if (setRemoteCamera(camera, cameraIndex)) {
            // Persisted only on a real change.
            BreezeProperties.getInstance().setSelectedCamera(cameraIndex, camera);
        }
    }

    /**
     * Resolved on first use from the stored name. An unknown name leaves it null, and the lookup
     * runs again on each call.
     */
    private SampleMover selectedSampleMover = null;

    public SampleMover getSampleMover() {
        if (selectedSampleMover == null) {
            String name = BreezeProperties.getInstance().getSelectedSampleMover();
            selectedSampleMover = sampleMoverList.getByXmlNodeName(name);
        }
        return selectedSampleMover;
    }

    public String getSampleMoverUnit() {
        return getSampleMoverType().getUnit();
    }

    public RemoteSampleMoverSettings.MoverType getSampleMoverType() {
        var mover = getSampleMover();
        if (mover != null) {
            return mover.getType();
        } else {
            // Translation is the type reported when no mover is selected.
            return RemoteSampleMoverSettings.MoverType.Translation;
        }
    }

    public void switchToSampleMover(SampleMover sampleMover) {
        // An identity check, so reselecting the current mover does not disconnect it.
        if (sampleMover == selectedSampleMover) {
            return;
        }
        if (selectedSampleMover != null) {
            if (selectedSampleMover.isConnected()) {
                selectedSampleMover.disconnect(BreezeProgressManager.createEmpty());
            }
        }
        // A null mover is persisted and clears the selection.
        BreezeProperties.getInstance().setSelectedSampleMover(sampleMover);
        selectedSampleMover = sampleMover;
    }

    /**
     * Only cached cameras are disconnected; catalogue cameras never resolved through getCamera are
     * left alone.
     */
    private void disconnect(BreezeProgressManager manager) {
        for (Camera camera : cameraHashMap.values()) {
            if (camera.isConnected())
                camera.disconnect(manager);
        }

        if (selectedSampleMover != null) {
            if (selectedSampleMover.isConnected())
                selectedSampleMover.disconnect(manager);
        }
    }
}
