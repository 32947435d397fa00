/*
 * Makes a rectangle that covers a whole frame stack list. It passes origin 0, 0, then the list's
 * pixel width and its frame count.
 */
package se.telsatia.breeze.util.datacreation;

import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.realtime.segmentation.spatial.SpatialRectangleObject;

public class SpatialObjectCreator {

  public static SpatialRectangleObject spatialObjectWithSameSizeAsFrameStackList(
      final RtFrameStackList list) {
    return new SpatialRectangleObject(0, 0, list.getWidth().value, list.frameCount().value);
  }
}
