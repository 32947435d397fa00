/*
 * Builds a frame stack list by adding one given frame stack to the list builder a chosen number of
 * times. The first method gets a stack with no model frames from FrameStackCreator and passes it
 * to the second, repeating method.
 */
package se.telsatia.breeze.util.datacreation;

import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.datacreation.FrameStackCreator;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class FrameStackListCreator {

  public static RtFrameStackList frameStackListWith_FrameStackWithEmptyFramesAndNoModelFrames(
      final int frameCount,
      final BandCount bandCount,
      final PixelWidth pw,
      final BandNames bandNames) {
    return frameStackListWith_SpecificFrameStack(
        frameCount,
        FrameStackCreator.frameStackWith_EmptyRawRefAndAbsFrame_NoModelFrames(
            bandCount, pw, bandNames));
  }

  public static RtFrameStackList frameStackListWith_SpecificFrameStack(
      final int size, final RtFrameStack frameStack) {
    final RtFrameStackList.Builder builder = new RtFrameStackList.Builder();
    // The same stack object is passed on every pass. A size of zero or less skips the loop, and
    // the builder is then built with no frames added.
    for (int i = 0; i < size; i++) {
      builder.addFrame(frameStack);
    }
    return builder.build();
  }
}
