/*
 * Holds a frame rate in frames per second together with a precomputed interval in milliseconds per
 * frame, and converts between the rate, the frame time in milliseconds and the frame period in
 * microseconds.
 */
package se.telsatia.breeze.common.util.type;

import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.hardware.Camera;

public class FrameRate {
    public final float value;
    public final float interval;
    
    public FrameRate(float value) {
        this.value = value;
        // A zero or negative rate sets the interval to 0, so timeMs returns 0 instead of an
        // infinite value.
        if(value > 0){
            this.interval = 1000f/value;
        }else{
            this.interval = 0;
        }
    }
    
    public FrameRate(Speed speed, LengthValue length, FrameCount frameCount) {
        // Frames divided by travel time: 100 frames over length 50 at speed 10 (5 time units)
        // gives a rate of 20.
        this(frameCount.value / (length.value / speed.value));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FrameRate && ((FrameRate) other).value == value;
    }

    public float timeMs(int frameCount) {
        return interval * frameCount;
    }
    
    @Override
    public String toString() {
        return RtDataFormat.toString(value) + " fps";
    }
    
    public Time frameTime() {
        // The long cast truncates, so 30 fps gives 33 ms instead of 33.33.
        return new Time.MilliSeconds((long)frameTimeFloat());
    }
    
    public float frameTimeFloat() {
        return 1000f / value;
    }

    public static FrameRate fromFrameTime(float frameTime) {
        return new FrameRate(1000f / frameTime);
    }

    public float framePeriodFloat() {
        return 1000000f / value;
    }
    
    public static FrameRate fromFramePeriod(float framePeriod) {
        return new FrameRate(1000000f / framePeriod);
    }

    public static FrameRate calculateTargetFrameRate(Camera currentCamera,Camera referenceCamera) {
        Speed targetSpeed = new Speed(currentCamera);
        // The current camera's speed times the reference camera's frames averaged, divided by the
        // reference resolution used for speed.
        return new FrameRate(targetSpeed.value*IFramesToAverage.get(referenceCamera)/referenceCamera.getResolutionForSpeedCalculation().value);
    }
}
