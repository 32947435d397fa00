/*
 * Records camera and sample-mover settings once at construction, then writes them into a
 * measurement's metadata with values that depend on that measurement. The constructor derives
 * resolution from field of view and pixel width. It also gathers extra key/value pairs from a
 * remote camera and from the sample mover into one list. Each call to addMeasurementProperties
 * clears the measurement's properties and writes the full set again, computing length and speed
 * from the stored resolution.
 */
package se.telsatia.breeze.backend.measure;

import java.util.Map;

import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.samplemover.tray.FakeSampleMover;

public class MetaDataHelper {

    private final PixelWidth pixelsPerLine;
    private final BandCount wavelength;
    private final FieldOfView fov;
    private final Resolution resolution;
    private final String cameraName;
    private final MaxSignal maxSignal;
    private final String sampleMoverName;
    private final FrameRate frameRate;
    private final IntegrationTime integrationTime;
    /**
     * Read once through IFramesToAverage and used only in the speed calculation.
     */
    private final int framesToAverage;
    private final InformationPanel.InformationList specificInformationList = new InformationPanel.InformationList();

    public MetaDataHelper(Camera camera, SampleMover sampleMover) {
        pixelsPerLine = camera.getWidth();
        wavelength = camera.getBandCount();
        fov = camera.getFieldOfView();
        resolution = new Resolution(fov, pixelsPerLine);
        cameraName = camera.toString();
        maxSignal = camera.getMaxSignal();
        // A FakeSampleMover gets an empty name, which later leaves the SampleMover property out of
        // the metadata.
        sampleMoverName = sampleMover instanceof FakeSampleMover ? "" : sampleMover.toString();
        frameRate = camera.getFrameRate();
        integrationTime = camera.getIntegrationTime();
        framesToAverage = IFramesToAverage.get(camera);

        // Only remote cameras add to the extra information, while the sample mover is always asked
        // to add its own.
        if (camera instanceof RemoteCamera<?> remoteCamera) {
            remoteCamera.add(specificInformationList);
        }
        sampleMover.addAddtionalInformation(specificInformationList);

    }

    public void addMeasurementProperties(Measurement measurement, FrameCount frameCount,
                                         FrameCount droppedFrames) {
        MetaDataProperties metaProperties = measurement.getMetaProperties();
        // Clearing first means that properties left from an earlier call are not kept.
        metaProperties.clear();

        metaProperties.addProperty("Time", measurement.getEntryData().getSimpleCreatedDate());
        metaProperties.addProperty("CreatedBy", measurement.getEntryData().getCreatedBy());
        metaProperties.addProperty("FieldOfView", String.valueOf(fov.value));
        // Length comes from the stored resolution and this measurement's frame count.
        metaProperties.addProperty("Length",
                String.valueOf(new LengthValue(resolution, frameCount).value));
        metaProperties.addProperty("Resolution", String.valueOf(resolution.value));
        // Speed depends on resolution, frame rate and frames to average, but not on the frame
        // count.
        metaProperties.addProperty("Speed",
                String.valueOf(new Speed(resolution, frameRate, framesToAverage).value));
        metaProperties.addProperty("CameraName", cameraName);
        metaProperties.addProperty("FrameRate", String.valueOf(frameRate.value));
        metaProperties.addProperty("Frames", String.valueOf(frameCount.value));
        // The dropped-frame count is optional, and when it is null the DroppedFrames key is left
        // out.
        if (droppedFrames != null) {
            metaProperties.addProperty("DroppedFrames", String.valueOf(droppedFrames.value));
        }
        metaProperties.addProperty("MaxSignal", String.valueOf(maxSignal.value));
        metaProperties.addProperty("PixelsPerLine", String.valueOf(pixelsPerLine.value));
        metaProperties.addProperty("Wavelength", String.valueOf(wavelength.value));
        metaProperties.addProperty("IntegrationTime", String.valueOf(integrationTime.value));

        // Extra camera and sample-mover pairs are added after the fixed keys, in the order they
        // were collected.
        for (Map.Entry<String, String> pair : specificInformationList.getList()) {
            metaProperties.addProperty(pair.getKey(), pair.getValue());
        }

        // An empty name, as set for a fake sample mover, omits the SampleMover key.
        if (sampleMoverName.length() > 0) {
            metaProperties.addProperty("SampleMover", sampleMoverName);
        }
    }


}
