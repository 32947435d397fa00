package se.telsatia.breeze.common.util;

import se.telsatia.breeze.common.hardware.BasicCamera;

/**
 * An interface for getting the number of frames to average
 */
public interface FramesToAverage {

  /**
   * Number of frames the camera averages.
   */
  int framesToAverage();

  /**
   * Gets the {@code framesToAverage} of a {@link BasicCamera}, if it implements the interface. Otherwise return 1
   */
  static int get(BasicCamera camera) {
    // Cameras that do not implement this interface count as averaging a single frame.
    if (camera instanceof FramesToAverage) {
      return ((FramesToAverage) camera).framesToAverage();
    }
    return 1;
  }

}
