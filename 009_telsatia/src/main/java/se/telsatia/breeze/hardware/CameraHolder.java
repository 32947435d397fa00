/*
 * Presents one or more Camera objects as a single recording source with a name, band count, field
 * of view, pixel width, id and reference camera. getHolders turns a camera list and a multi-camera
 * mode into holders. With more than one camera it gives one SingleCamera per camera for
 * SeparateFiles, one MultiCamera spanning all cameras for multi modes, or one SingleCamera picked
 * by the stored setting index. MultiCamera works out its combined width and band count once, in
 * its constructor. CameraHolderList flattens holders back into the cameras they cover.
 */
package se.telsatia.breeze.hardware;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

public abstract class CameraHolder {


    public abstract String getName();

    public abstract BandCount getBandCount();

    public abstract FieldOfView getFieldOfView();

    public abstract PixelWidth getWidth();

    /**
     * Kept as the list passed in, not a copy, and returned as is by getCameras.
     */
    private final List<Camera> cameras;

    public CameraHolder(List<Camera> list) {
        this.cameras = list;
    }

    public List<Camera> getCameras() {
        return cameras;
    }

    public abstract Camera getReference();

    /**
     * Follows the reference camera's id; MultiCamera overrides this to a fixed 0.
     */
    public int getId() {
        return getReference().getId();
    }

    /**
     * Needs every wrapped camera to report connected; an empty list gives true.
     */
    public boolean isConnected() {
        for (Camera camera : cameras) {
            if (!camera.isConnected()) {
                return false;
            }
        }
        return true;
    }

    public boolean useReferencesWhenRecordingWithThisCamera() {
        return CameraHelper.useAnyUsingReferences(cameras);
    }


    public static class SingleCamera extends CameraHolder {
        private final Camera camera;

        public SingleCamera(Camera camera) {
            // List.of throws NullPointerException for a null camera and yields an immutable
            // one-element list.
            super(List.of(camera));
            this.camera = camera;
        }

        @Override
        public String getName() {
            return Camera.getCameraTypeName(camera);
        }

        @Override
        public Camera getReference() {
            return camera;
        }

        @Override
        public BandCount getBandCount() {
            return camera.getBandCount();
        }

        @Override
        public FieldOfView getFieldOfView() {
            return camera.getFieldOfView();
        }

        @Override
        public PixelWidth getWidth() {
            return camera.getWidth();
        }

    }

    public static class MultiCamera extends CameraHolder {

        /**
         * Camera whose field of view, and in scale modes whose width, stand for the whole group.
         */
        private final Camera referenceCamera;
        private final Camera.MultiCameraMode multiCameraMode;
        /**
         * Null when any camera was disconnected at construction, so callers of getWidth and
         * getBandCount must handle null.
         */
        private final PixelWidth pixelWidth;
        private final BandCount bandCount;

        public MultiCamera(List<Camera> list, Camera.MultiCameraMode multiCameraMode) {
            super(list);
            this.multiCameraMode = multiCameraMode;
            // Connection state is checked only here, so a group built while a camera was offline
            // keeps null width and band count even after it reconnects.
            if (isConnected()) {
                referenceCamera = getReferenceCamera(list, multiCameraMode);
                // Scale modes keep the reference width and add band counts: cameras with 100 and
                // 50 bands give 150. Other modes add widths and keep the reference band count:
                // widths 640 and 320 give 960.
                if (multiCameraMode.isScale()) {
                    pixelWidth = referenceCamera.getWidth();
                    bandCount = new BandCount(list.stream().mapToInt(cam -> cam.getBandCount().value).sum());
                } else {
                    pixelWidth = new PixelWidth(list.stream().mapToInt(cam -> cam.getWidth().value).sum());
                    bandCount = referenceCamera.getBandCount();
                }
            } else {
                // Throws NoSuchElementException on an empty list.
                referenceCamera = list.getFirst();
                pixelWidth = null;
                bandCount = null;
            }
        }

        /**
         * ScaleDown picks the camera with the smallest width and ScaleUp the largest. For widths
         * 640 and 1024, ScaleDown picks the 640 camera. Any other mode uses the first camera. The
         * null fallback is reached only for an empty list.
         */
        private static Camera getReferenceCamera(List<Camera> list, Camera.MultiCameraMode multiCameraMode) {
            if (multiCameraMode.equals(Camera.MultiCameraMode.ScaleDown)) {
                //The restrained camera is the one with the smallest number of pixels
                return list.stream().min(Comparator.comparingInt(camera -> camera.getWidth().value)).orElse(null);
            } else if (multiCameraMode.equals(Camera.MultiCameraMode.ScaleUp)) {
                //The restrained camera is the one with the largest number of pixels
                return list.stream().max(Comparator.comparingInt(camera -> camera.getWidth().value)).orElse(null);
            } else {
                return list.getFirst();
            }
        }

        @Override
        public String getName() {
            return multiCameraMode.isScale() ? "Merge" : "Parallel";
        }

        @Override
        public BandCount getBandCount() {
            return bandCount;
        }

        @Override
        public FieldOfView getFieldOfView() {
            return referenceCamera.getFieldOfView();
        }

        @Override
        public PixelWidth getWidth() {
            return pixelWidth;
        }

        @Override
        public Camera getReference() {
            return referenceCamera;
        }

        @Override
        public int getId() {
            // A fixed id of 0, whatever the reference camera's own id.
            return 0;
        }

    }

    /**
     * An empty input gives an empty list. With several cameras and a mode that fits none of the
     * three branches, the list is also empty.
     */
    public static CameraHolderList getHolders(List<Camera> cameras, Camera.MultiCameraMode multiCameraMode) {
        CameraHolder.CameraHolderList list = new CameraHolder.CameraHolderList();
        if (cameras.size() > 1) {
            //add multiple cameras
            if (multiCameraMode.equals(Camera.MultiCameraMode.SeparateFiles)) {
                for (Camera camera : cameras) {
                    list.add(new CameraHolder.SingleCamera(camera));
                }
            } else if (multiCameraMode.isMulti()) {
                //it is a multi camera session, just add one camera
                list.add(new CameraHolder.MultiCamera(cameras, multiCameraMode));
            } else if (multiCameraMode.isSingle()) {
                //use only one camera
                Camera.MultiCameraSetting settings = BreezeProperties.getInstance().getMultiCameraSetting();
                // An index outside the camera list throws IndexOutOfBoundsException.
                list.add(new CameraHolder.SingleCamera(cameras.get(settings.index())));
            }
        } else if (cameras.size() == 1) {
            //single camera
            list.add(new CameraHolder.SingleCamera(cameras.getFirst()));
        }
        return list;

    }

    public static class CameraHolderList extends ArrayList<CameraHolder> {
        /**
         * Concatenates in holder order into a new list; a camera shared by two holders would
         * appear twice.
         */
        public List<Camera> getCameras() {
            ArrayList<Camera> cameras = new ArrayList<>();
            for (CameraHolder holder : this) {
                cameras.addAll(holder.getCameras());
            }
            return cameras;
        }
    }


}
