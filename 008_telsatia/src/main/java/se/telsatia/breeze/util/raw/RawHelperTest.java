/*
 * JUnit tests for RawHelper's spectral and spatial binning and mirroring, and for RawFileConverter
 * replacing pixels that hold given values with zero. Each test builds a small FrameCube in memory
 * and gives every pixel the same default spectrum. It then wraps the cube in a FrameCubeRawFile
 * for the operation under test and checks the resulting dimensions and per-band values. Because
 * the input is uniform, the spatial and mirror tests mainly check the output shape and that values
 * are neither summed nor lost. The spectral tests check how bands and their names are averaged.
 */
package se.telsatia.breeze.util.raw;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.raw.RawFileConverter;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager;

public class RawHelperTest
{

  @Test
  public void testBinSpectral()
  {
    // Four bands, two pixels per line and two frames, stored as 2-byte values, with a numeric name
    // for each band.
    FrameCube frameCube = new FrameCube(new BandCount(4),
                                        new PixelWidth(2),
                                        new FrameCount(2),
                                        new BandNames("10", "20", "30.5", "40"),
                                        DataSize.SHORT_2);

    // Every pixel gets the spectrum 10, 20, 30, 40, so each binned band has one predictable value
    // at all positions.
    frameCube.setDefaultSpectrum(new float[]{10f, 20f, 30f, 40f});
    frameCube.setRgbBands(new RgbBands(0, 1, 2));

    // A factor of 2 pairs bands (10, 20) and (30, 40).
    FrameCube binnedFrameCube = RawHelper.binSpectral(new FrameCube.FrameCubeRawFile(frameCube), 2);

    MatcherAssert.assertThat(binnedFrameCube.getBandCount().value, Matchers.is(2));

    BandNames bandNames = binnedFrameCube.getBandNames();
    // Names are averaged numerically: (10 + 20) / 2 = 15 and (30.5 + 40) / 2 = 35.25, with no
    // trailing ".0" on whole numbers.
    MatcherAssert.assertThat(bandNames.get(0), Matchers.is("15"));
    MatcherAssert.assertThat(bandNames.get(1), Matchers.is("35.25"));

    for (int l = 0; l < binnedFrameCube.getLines().value; l++) {
      for (int p = 0; p < binnedFrameCube.getWidth().value; p++) {
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 0, p), Matchers.is(15f));
        // Data values average to 35, not 35.25, because the values are 30 and 40 even though the
        // band name is 30.5.
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 1, p), Matchers.is(35f));
      }
    }
  }

  @Test
  public void testBinSpectralUnEven()
  {
    // Five bands with a factor of 2 leave the last band without a partner.
    FrameCube frameCube = new FrameCube(new BandCount(5),
                                        new PixelWidth(2),
                                        new FrameCount(2),
                                        new BandNames("10", "20", "30.5", "40", "50"),
                                        DataSize.SHORT_2);

    frameCube.setDefaultSpectrum(new float[]{10f, 20f, 30f, 40f, 50f});
    frameCube.setRgbBands(new RgbBands(0, 1, 2));

    FrameCube binnedFrameCube = RawHelper.binSpectral(new FrameCube.FrameCubeRawFile(frameCube), 2);

    // Five bands give two full pairs plus one leftover band, so three bands.
    MatcherAssert.assertThat(binnedFrameCube.getBandCount().value, Matchers.is(3));

    BandNames bandNames = binnedFrameCube.getBandNames();
    MatcherAssert.assertThat(bandNames.get(0), Matchers.is("15"));
    MatcherAssert.assertThat(bandNames.get(1), Matchers.is("35.25"));
    // The leftover band keeps its own name and value, 50, instead of being dropped or merged.
    MatcherAssert.assertThat(bandNames.get(2), Matchers.is("50"));

    for (int l = 0; l < binnedFrameCube.getLines().value; l++) {
      for (int p = 0; p < binnedFrameCube.getWidth().value; p++) {
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 0, p), Matchers.is(15f));
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 1, p), Matchers.is(35f));
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 2, p), Matchers.is(50f));
      }
    }
  }

  @Test
  public void testBinSpatialPixels()
  {
    FrameCube frameCube = new FrameCube(new BandCount(2),
                                        new PixelWidth(4),
                                        new FrameCount(2),
                                        DataSize.SHORT_2);

    frameCube.setDefaultSpectrum(new float[]{10f, 20f});
    frameCube.setRgbBands(new RgbBands(0, 1, 2));

    // Merges neighbouring pixels along the line, so a width of 4 becomes 2.
    FrameCube binnedFrameCube = RawHelper.binSpatialPixels(new FrameCube.FrameCubeRawFile(frameCube), 2);

    MatcherAssert.assertThat(binnedFrameCube.getWidth().value, Matchers.is(2));

    for (int l = 0; l < binnedFrameCube.getLines().value; l++) {
      for (int p = 0; p < binnedFrameCube.getWidth().value; p++) {
        // Two merged pixels each holding 10 must still read 10, not 20, so merged pixels are
        // averaged rather than summed.
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 0, p), Matchers.is(10f));
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 1, p), Matchers.is(20f));
      }
    }
  }

  @Test
  public void testBinSpatialPixelsUnEven()
  {
    FrameCube frameCube = new FrameCube(new BandCount(2),
                                        new PixelWidth(5),
                                        new FrameCount(2),
                                        DataSize.SHORT_2);

    frameCube.setDefaultSpectrum(new float[]{10f, 20f});
    frameCube.setRgbBands(new RgbBands(0, 1, 2));

    // Five pixels binned by 2 give two pairs and one leftover pixel.
    FrameCube binnedFrameCube = RawHelper.binSpatialPixels(new FrameCube.FrameCubeRawFile(frameCube), 2);

    // The leftover pixel forms a third output pixel instead of being discarded.
    MatcherAssert.assertThat(binnedFrameCube.getWidth().value, Matchers.is(3));

    for (int l = 0; l < binnedFrameCube.getLines().value; l++) {
      for (int p = 0; p < binnedFrameCube.getWidth().value; p++) {
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 0, p), Matchers.is(10f));
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 1, p), Matchers.is(20f));
      }
    }
  }

  @Test
  public void testBinSpatialFrames()
  {
    FrameCube frameCube = new FrameCube(new BandCount(2),
                                        new PixelWidth(2),
                                        new FrameCount(4),
                                        DataSize.SHORT_2);

    frameCube.setDefaultSpectrum(new float[]{10f, 20f});
    frameCube.setRgbBands(new RgbBands(0, 1, 2));

    // Merges consecutive frames, so 4 frames become 2 lines.
    FrameCube binnedFrameCube = RawHelper.binSpatialFrames(new FrameCube.FrameCubeRawFile(frameCube), 2);

    MatcherAssert.assertThat(binnedFrameCube.getLines().value, Matchers.is(2));

    for (int l = 0; l < binnedFrameCube.getLines().value; l++) {
      for (int p = 0; p < binnedFrameCube.getWidth().value; p++) {
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 0, p), Matchers.is(10f));
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 1, p), Matchers.is(20f));
      }
    }
  }

  @Test
  public void testBinSpatialFramesUnEven()
  {
    FrameCube frameCube = new FrameCube(new BandCount(2),
                                        new PixelWidth(2),
                                        new FrameCount(5),
                                        DataSize.SHORT_2);

    frameCube.setDefaultSpectrum(new float[]{10f, 20f});
    frameCube.setRgbBands(new RgbBands(0, 1, 2));

    FrameCube binnedFrameCube = RawHelper.binSpatialFrames(new FrameCube.FrameCubeRawFile(frameCube), 2);

    // Five frames give two merged pairs plus one leftover frame, which is kept, so 3 lines.
    MatcherAssert.assertThat(binnedFrameCube.getLines().value, Matchers.is(3));

    for (int l = 0; l < binnedFrameCube.getLines().value; l++) {
      for (int p = 0; p < binnedFrameCube.getWidth().value; p++) {
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 0, p), Matchers.is(10f));
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 1, p), Matchers.is(20f));
      }
    }
  }

  @Test
  public void testTransformHorizontalPixelsEven()
  {
    FrameCube frameCube = new FrameCube(new BandCount(2),
                                        new PixelWidth(2),
                                        new FrameCount(5),
                                        DataSize.SHORT_2);

    frameCube.setDefaultSpectrum(new float[]{10f, 20f});
    frameCube.setRgbBands(new RgbBands(0, 1, 2));

    // With a uniform cube, mirroring cannot change any value, so these checks confirm the
    // transform keeps every band value intact across all lines and pixels.
    FrameCube binnedFrameCube = RawHelper.mirrorHorizontal(new FrameCube.FrameCubeRawFile(frameCube));

    for (int l = 0; l < binnedFrameCube.getLines().value; l++) {
      for (int p = 0; p < binnedFrameCube.getWidth().value; p++) {
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 0, p), Matchers.is(10f));
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 1, p), Matchers.is(20f));
      }
    }
  }

  @Test
  public void testTransformHorizontalPixelsUnEven()
  {
    FrameCube frameCube = new FrameCube(new BandCount(2),
                                        new PixelWidth(3),
                                        new FrameCount(5),
                                        DataSize.SHORT_2);

    frameCube.setDefaultSpectrum(new float[]{10f, 20f});
    frameCube.setRgbBands(new RgbBands(0, 1, 2));

    // An odd width of 3 is mirrored here to cover the case with a centre pixel.
    FrameCube binnedFrameCube = RawHelper.mirrorHorizontal(new FrameCube.FrameCubeRawFile(frameCube));

    for (int l = 0; l < binnedFrameCube.getLines().value; l++) {
      for (int p = 0; p < binnedFrameCube.getWidth().value; p++) {
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 0, p), Matchers.is(10f));
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 1, p), Matchers.is(20f));
      }
    }
  }

  @Test
  public void testTransformVerticalEvenFrames()
  {
    FrameCube frameCube = new FrameCube(new BandCount(2),
                                        new PixelWidth(2),
                                        new FrameCount(4),
                                        DataSize.SHORT_2);

    frameCube.setDefaultSpectrum(new float[]{10f, 20f});
    frameCube.setRgbBands(new RgbBands(0, 1, 2));

    FrameCube binnedFrameCube = RawHelper.mirrorHorizontal(new FrameCube.FrameCubeRawFile(frameCube));

    // Values are identical at every position, so any reordering of pixels or frames must still
    // read 10 and 20 in each band.
    for (int l = 0; l < binnedFrameCube.getLines().value; l++) {
      for (int p = 0; p < binnedFrameCube.getWidth().value; p++) {
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 0, p), Matchers.is(10f));
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 1, p), Matchers.is(20f));
      }
    }
  }

  @Test
  public void testTransformVerticalUnEvenFrames()
  {
    FrameCube frameCube = new FrameCube(new BandCount(2),
                                        new PixelWidth(2),
                                        new FrameCount(5),
                                        DataSize.SHORT_2);

    frameCube.setDefaultSpectrum(new float[]{10f, 20f});
    frameCube.setRgbBands(new RgbBands(0, 1, 2));

    FrameCube binnedFrameCube = RawHelper.mirrorHorizontal(new FrameCube.FrameCubeRawFile(frameCube));

    for (int l = 0; l < binnedFrameCube.getLines().value; l++) {
      for (int p = 0; p < binnedFrameCube.getWidth().value; p++) {
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 0, p), Matchers.is(10f));
        MatcherAssert.assertThat(binnedFrameCube.getValue(l, 1, p), Matchers.is(20f));
      }
    }
  }

  @Test
  public void testReplaceIgnoredPixelsWithZero() throws IOException
  {
    // The replacement is checked for 1-, 2- and 4-byte storage, since each is read and written
    // differently.
    DataSize[] dataSizes = new DataSize[]{
      DataSize.BYTE_1,
      DataSize.SHORT_2,
      DataSize.FLOAT_4
    };
    for (DataSize dataSize : dataSizes) {
      FrameCube frameCube = new FrameCube(new BandCount(2),
                                          new PixelWidth(2),
                                          new FrameCount(4),
                                          dataSize);

      // The default spectrum 10, 30 contains no 20, so only pixels given a spectrum below are
      // affected.
      frameCube.setDefaultSpectrum(new float[]{10f, 30f});
      frameCube.setRgbBands(new RgbBands(0, 1, 2));
      // Two pixels, one in frame 0 and one in frame 1, each get a spectrum that contains 20 in one
      // band.
      frameCube.setSpectrum(0, 1, new float[]{10f, 20f});
      frameCube.setSpectrum(1, 0, new float[]{20f, 10f});
      // Any pixel with a band equal to one of these values is treated as ignored.
      List<Float> withValues = List.of(20f);

      File file = File.createTempFile("temp", ".raw");
      frameCube.save(file);
      ImportReferenceManager.AuditTrail auditTrail = new ImportReferenceManager.AuditTrail();
      // Source and destination are the same file, so the conversion rewrites the temp file in
      // place before it is read back.
      RawFileConverter.convert(BreezeProgressImpl.createEmpty(), file, file, withValues, null, true, auditTrail);

      List<RawFrame> frameList = new RawFileImpl(file).readFrames();

      // The unaffected pixel in frame 0 keeps its default 10 and 30.
      MatcherAssert.assertThat(frameList.get(0).getFrameValue(0, 0), Matchers.is(10f));
      MatcherAssert.assertThat(frameList.get(0).getFrameValue(1, 0), Matchers.is(30f));
      // The pixel holding 20 reads zero in both bands, including the band that held 10, so the
      // whole spectrum is cleared and not just the matching value.
      MatcherAssert.assertThat(frameList.get(0).getFrameValue(0, 1), Matchers.is(0f));
      MatcherAssert.assertThat(frameList.get(0).getFrameValue(1, 1), Matchers.is(0f));

      MatcherAssert.assertThat(frameList.get(1).getFrameValue(0, 0), Matchers.is(0f));
      MatcherAssert.assertThat(frameList.get(1).getFrameValue(1, 0), Matchers.is(0f));
      MatcherAssert.assertThat(frameList.get(1).getFrameValue(0, 1), Matchers.is(10f));
      MatcherAssert.assertThat(frameList.get(1).getFrameValue(1, 1), Matchers.is(30f));

      // Frames 2 and 3 had no pixel with 20, so all four of their values stay at the default.
      for (int i = 2; i < frameCube.getFrameList().size(); i++) {
        MatcherAssert.assertThat(frameList.get(i).getFrameValue(0, 0), Matchers.is(10f));
        MatcherAssert.assertThat(frameList.get(i).getFrameValue(1, 0), Matchers.is(30f));
        MatcherAssert.assertThat(frameList.get(i).getFrameValue(0, 1), Matchers.is(10f));
        MatcherAssert.assertThat(frameList.get(i).getFrameValue(1, 1), Matchers.is(30f));
      }

      // Saving the cube also wrote a header file beside the raw file, so both are removed before
      // the next data size reuses the pattern.
      RawHeader
        .findHeaderFileByRaw(file)
        .delete();

      file.delete();
    }
  }
}
