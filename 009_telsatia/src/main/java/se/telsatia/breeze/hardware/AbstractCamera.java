/*
 * Base camera that keeps its connection flag, id, layout weight and minimized flag in its own
 * fields, while field of view and measurement length are stored in the shared BreezeProperties
 * singleton. Field of view is stored per camera, but measurement length is one value for all
 * cameras. Capture type defaults to line scan, and the XML node name and type label come from the
 * device name, camera type and toString that subclasses supply.
 */
package se.telsatia.breeze.hardware;

import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

public abstract class AbstractCamera implements Camera, Camera.SetFieldOfViewCamera, Camera.SetMeasureLengthCamera {

    /**
     * Stays false until setConnected is called.
     */
    private boolean connected;
    private int id;
    /**
     * Share of the space the camera's view gets next to other cameras' views, and whether the view
     * is folded away.
     */
    private double weight = 1;
    private boolean minimized;


    @Override
    public String getXmlNodeName() {
        return getDeviceName();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setFieldOfView(FieldOfView fieldOfView) {
        // Passes itself so the properties store can keep a separate field of view for each camera.
        BreezeProperties.getInstance().setCameraFieldOfView(this, fieldOfView);
    }

    @Override
    public FieldOfView getFieldOfView() {
        return BreezeProperties.getInstance().getCameraFieldOfView(this);
    }

    @Override
    public void setMeasureLength(MeasurementLength length) {
        // No camera is passed, so setting the length on one camera changes it for every camera.
        BreezeProperties.getInstance().setMeasureLength(length);
    }

    @Override
    public MeasurementLength getMeasurementLength() {
        return BreezeProperties.getInstance().getMeasurementLength();
    }

    @Override
    public CameraCaptureType getCaptureType() {
        // Subclasses that capture in another way must override this.
        return CameraCaptureType.Linescan;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public boolean isMinimized() {
        return minimized;
    }

    @Override
    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    @Override
    public String formatType() {
        // For example, a camera whose toString gives "Cam1" and whose type is "Area" yields "Cam1
        // (Area)".
        return this + " (" + getCameraType() + ")";
    }

}
