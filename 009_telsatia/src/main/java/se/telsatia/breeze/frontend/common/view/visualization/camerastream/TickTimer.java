/*
 * Returns the wall-clock milliseconds since the previous getTickTime call; because lastTime starts
 * at 0, the first call returns the epoch time.
 */
package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

public class TickTimer {
    private long lastTime;
    public long getTickTime() {
        long now = System.currentTimeMillis();
        long returnVal = now - lastTime;
        lastTime = now;
        return returnVal;
    }
}
