/*
 * Dark reference for tests whose saveToDisk only records that it was called in a public flag, so a
 * test can check that the call happened.
 */
package se.telsatia.breeze.test.stubs;

import java.awt.Rectangle;

import se.telsatia.breeze.common.util.datacreation.ShortFrameListCreator;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.hardware.Camera;

public class DarkReferenceWithoutIO extends SpectralReference.DarkReference {

  /**
   * Starts false and is set true by saveToDisk; nothing resets it, so it shows that at least one
   * call happened.
   */
  public boolean saveToDiskCalled;

  public DarkReferenceWithoutIO(Camera camera) {
    // Built from emptyShortFrameList with 10 frames, 10 bands and a pixel width of 10.
    super(camera, ShortFrameListCreator.emptyShortFrameList(new FrameCount(10), new BandCount(10), new PixelWidth(10)));
  }

  @Override
  public void saveToDisk(Measurement measurement, Rectangle rectangle) {
    saveToDiskCalled = true;
  }

}
