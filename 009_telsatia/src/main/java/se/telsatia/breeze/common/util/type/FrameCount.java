/*
 * Holds a frame count as an int, where -1 marks continuous capture, and converts lengths, times
 * and speeds into frame counts for a camera. The static getFrameCount overloads do the float
 * arithmetic: the length-and-camera form adds camera-specific extra frames and hands off to the
 * speed and frame-rate form. The constructors truncate those floats to int. fromReference rescales
 * a count by the ratio of effective frame rates between two cameras, and toArgument joins counts
 * with commas.
 */
package se.telsatia.breeze.common.util.type;

import java.util.List;

import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexLineProfiler;

public class FrameCount implements Comparable<FrameCount> {

    /**
     * isContinuously tests value == -1, so any FrameCount built with -1 is continuous, not only
     * this instance.
     */
    public final static FrameCount Continuously = new FrameCount(-1);

    public final int value;

    public FrameCount(int value) {
        this.value = value;
    }

    public FrameCount(Time time, Camera camera) {
        // The int cast truncates toward zero, so 12.9 frames becomes 12.
        this((int)getFrameCount(time,camera));
    }
    
    public FrameCount(LengthValue length, Camera camera) {
        this((int)getFrameCount(length,camera));
    }

    /**
     * The lines that cover the length when each line covers the resolution; the inverse of
     * LengthValue(Resolution, FrameCount).
     */
    public FrameCount(LengthValue length, Resolution resolution) {
        // Length 10 with resolution 0.3 gives 33.33, stored as 33.
        this((int) (length.value / resolution.value));
    }

    public FrameCount(LengthValue length, Speed speed, FrameRate frameRate, int framesToAverage) {
        this((int)getFrameCount(length,speed,frameRate,framesToAverage));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FrameCount && ((FrameCount) other).value == value;
    }

    public int getValue() {
        return value;
    }

    public boolean isFixed() {
        return !isContinuously();
    }

    public boolean isContinuously() {
        return value == -1;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }

    public FrameCount added(int frameCount) {
        return new FrameCount(value + frameCount);
    }

    public FrameCount multiplied(int frameCount) {
        return new FrameCount(value * frameCount);
    }

    @Override
    public int compareTo(FrameCount o) {
        // A continuous count compares greater than every fixed count and equal to itself.
        if (isContinuously() || o.isContinuously()) {
            // Boolean.compare orders false before true, which puts fixed counts first.
            return Boolean.compare(isContinuously(), o.isContinuously());
        }
        return Integer.compare(value, o.value);
    }

    public static FrameCount fromReference(MeasurementLength length, Camera currentCamera, Camera referenceCamera) {
        // When the reference camera's capture type uses frame counts, its own frame count for the
        // length is rounded up and used as is.
        if (referenceCamera != null && referenceCamera.getCaptureType().useFrameCount()) {
            return new FrameCount((int)Math.ceil(length.getFrameCountValue(referenceCamera)));
        }
        float referenceFrameCount = length.getFrameCountValue(currentCamera);
        // Effective rate is frame rate divided by frames averaged: for a reference at 100 fps
        // averaging 2 (50) and a current camera at 200 fps averaging 1 (200), 400 frames scale by
        // 0.25 to 100, rounded up.
        if (referenceCamera != null && referenceCamera != currentCamera) {
            float referenceCameraFrameRate = referenceCamera.getFrameRate().value / IFramesToAverage.get(referenceCamera);
            float currentCameraFrameRate = currentCamera.getFrameRate().value / IFramesToAverage.get(currentCamera);
            float frameCountProportionMultiplyer = referenceCameraFrameRate / currentCameraFrameRate;
            return new FrameCount((int)Math.ceil(referenceFrameCount * frameCountProportionMultiplyer));
        }
        // With no reference camera, or with the same camera, the count is truncated rather than
        // rounded up.
        return new FrameCount((int)referenceFrameCount);
    }

    public static String toArgument(List<FrameCount> frameCount) {
        StringBuilder sb = new StringBuilder();
        // Produces comma-separated values with no spaces, for example 10,20; an empty list gives
        // an empty string.
        for (int i = 0; i < frameCount.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(frameCount.get(i).value);
        }
        return sb.toString();
    }

    public static float getFrameCount(Camera camera,MeasurementLength.LengthUnit lengthUnit, float length){
        // Scaled units are multiplied into a length, seconds go through the time overload, and any
        // other unit is taken as a frame count already.
        if(lengthUnit.isScale()){
            return getFrameCount(new LengthValue(length * lengthUnit.getScale()), camera);
        }else if(lengthUnit.equals(MeasurementLength.LengthUnit.sec)){
            return getFrameCount(new Time.Seconds(length), camera);
        }else{
            return length;
        }
    }
    
    public static float getFrameCount(Time exposureTime, Camera camera) {
        float frameRate = camera.getFrameRate().value;
        // For example, 0.5 s at 200 fps gives 100 frames.
        return exposureTime.toSeconds() * frameRate;
    }
    
    /**
     * Get total number of frames needed for the given length.
     * HySpex cameras in "master" control mode add one extra frame,
     * HySpex line profilers add 3885 extra frames.
     */
    public static float getFrameCount(LengthValue length, Camera camera) {
        int additionalFrames = 0;
        if (camera instanceof HySpexCamera) {
            // The control mode must equal master exactly, since equals is case-sensitive.
            boolean isMaster = ((HySpexCamera)camera).getSettings().getControlMode().equals("master");
            additionalFrames = (isMaster)?1:0;
        } else if (camera instanceof HySpexLineProfiler) {
            additionalFrames = 3885;
        }

        return getFrameCount(length,new Speed(camera),camera.getFrameRate(),IFramesToAverage.get(camera))+additionalFrames;
    }
    public static float getFrameCount(LengthValue length, Speed movementSpeed, FrameRate frameRate, int framesToAverage) {
        // Length over speed is the travel time; times frame rate gives raw frames, divided by
        // frames averaged. Example: 100 over 20 is 5, times 50 fps is 250, averaging 2 gives 125.
        return (length.value / movementSpeed.value) * frameRate.value / framesToAverage;
    }
}
