/*
 * Lets a camera report and set how many frames to average; the static helper returns one for any
 * other camera.
 */
package se.telsatia.breeze.common.util;

import se.telsatia.breeze.hardware.Camera;

public interface IFramesToAverage extends Camera {

    int getFramesToAverage();

    void setFramesToAverage(int framesToAverage);

    static int get(Camera camera) {
        if (camera instanceof IFramesToAverage) {
            return ((IFramesToAverage) camera).getFramesToAverage();
        }
        // Cameras that do not implement this interface count as averaging a single frame.
        return 1;
    }

}
