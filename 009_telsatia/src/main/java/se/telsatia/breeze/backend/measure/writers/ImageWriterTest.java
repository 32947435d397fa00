/*
 * Checks that FileImageWriter turns a three-frame, one-pixel-wide frame list into a PNG one column
 * wide and three rows high, with exact RGB values per row. One test uses the default histogram
 * settings with max signal 500, and the other uses a 40% clip with max signal 300. Both tests
 * build their frames with createReflectanceFrameListWithData and read the written file back
 * through ImageIO.
 */
package se.telsatia.breeze.backend.measure.writers;

import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.datacreation.FrameStackCreator;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.test.SlowTestCategory;

@Category(SlowTestCategory.class)
public class ImageWriterTest {

  @Rule public TemporaryFolder tempFolder = new TemporaryFolder();

  private File pngFile;

  @Before
  public void setup() {
    // A new temporary folder is made for each test, so every test writes its own file.
    pngFile = new File(tempFolder.getRoot(), "file.png");
  }

  @Test
  public void shouldWriteRGBAndHistogramAdjustedImageCreatedFromFrames() throws IOException {
    RtFrameStackList frameList = createReflectanceFrameListWithData();
    // With defaults, the clip limit is (int)(3 rows × 1 pixel × 0.01) = 0, so the stretch changes
    // nothing and each channel becomes value × 255 / 500. For example, 69 becomes 35, and 581
    // exceeds the max signal and clamps to 255.
    FileImageWriter imageWriter =
        new FileImageWriter(
            frameList.getWidth(),
            new RgbBands(64, 128, 192),
            new MaxSignal(500.0F),
            new FileImageWriter.ImageHistogram());
    imageWriter.write(pngFile, frameList);
    Raster raster = ImageIO.read(pngFile).getRaster();
    // Indexed [x][y]: one column holding three rows, each an RGB triple.
    int[][][] expected = { { { 35, 67, 100 }, { 67, 133, 198 }, { 100, 198, 255 } } };
    MatcherAssert.assertThat("image width is correct",
        raster.getWidth(),
        CoreMatchers.equalTo(frameList.getWidth().value));
    MatcherAssert.assertThat("image height is correct",
        raster.getHeight(),
        CoreMatchers.equalTo(frameList.frameCount().value));
    assertDataEquals(raster, expected);
  }

  @Test
  public void shouldWriteRGBAndHistogramAdjustedImageCreatedFromFramesWithDifferentHistogramPercentageAndMaxSignal()
      throws IOException {
    RtFrameStackList frameList = createReflectanceFrameListWithData();
    FileImageWriter.ImageHistogram histogram = new FileImageWriter.ImageHistogram();
    // The limit becomes (int)(3 × 0.4) = 1 pixel per end, so in each channel the smallest of the
    // three values maps to 0 and the largest to 255.
    histogram.perctage = 0.4;
    FileImageWriter imageWriter =
        new FileImageWriter(
            frameList.getWidth(), new RgbBands(64, 128, 192), new MaxSignal(300.0F), histogram);
    imageWriter.write(pngFile, frameList);
    Raster raster = ImageIO.read(pngFile).getRaster();
    // The middle red value follows from buckets 2300, 4433 and 6566 at max signal 300: (4433 −
    // 2300) × 10000 / 4266 ≈ 5000, which gives 127.
    int[][][] expected = { { { 0, 0, 0 }, { 127, 195, 255 }, { 255, 255, 255 } } };
    MatcherAssert.assertThat("image width is correct",
        raster.getWidth(),
        CoreMatchers.equalTo(frameList.getWidth().value));
    MatcherAssert.assertThat("image height is correct",
        raster.getHeight(),
        CoreMatchers.equalTo(frameList.frameCount().value));
    assertDataEquals(raster, expected);
  }

  @SuppressWarnings("unused")
  private void printRasterDataInArrayFormat(Raster raster) {
    for (int x = 0; x < raster.getWidth(); x++) {
      for (int y = 0; y < raster.getHeight(); y++) {
        int[] pixel = raster.getPixel(x, y, (int[]) null);
        System.out.printf("{ %d, %d, %d }, ", pixel[0], pixel[1], pixel[2]);
      }
    }
  }

  /**
   * Every raster pixel is compared, so expected must have an entry for each column and row.
   */
  private void assertDataEquals(Raster raster, int[][][] expected) {
    for (int x = 0; x < raster.getWidth(); x++) {
      for (int y = 0; y < raster.getHeight(); y++) {
        int[] pixel = raster.getPixel(x, y, (int[]) null);
        MatcherAssert.assertThat(
            String.format("pixel x%d y%dshould equal expected data", x, y),
            pixel,
            CoreMatchers.equalTo(expected[x][y]));
      }
    }
  }

  private RtFrameStackList createReflectanceFrameListWithData() {
    RtFrameStackList.Builder builder = new RtFrameStackList.Builder();
    // Three frames give three image rows.
    for (int fi = 0; fi < 3; fi++) {
      builder.addFrame(FrameStackCreator.frameStackWith_SpecificRawRefAndAbsFrame(createReflectanceFrameWithData(fi)));
    }
    RtFrameStackList frameList = builder.build();
    return frameList;
  }

  private RtFrame createReflectanceFrameWithData(int frameIndex) {
    // Has 256 bands and one pixel width, so the RGB bands 64, 128 and 192 are all in range.
    RtFrame ref = new RtFrame(new BandCount(256), new PixelWidth(1), BandNames.fromIndex(256), 1);
    for (int i = 0; i < 256; i++) {
      // Band i of frame fi holds 5 + i × (fi + 1). Bands 64, 128 and 192 therefore give
      // 69/133/197, 133/261/389 and 197/389/581.
      ref.setFrameValue(i, 0, 5 + (i * (frameIndex + 1)));
    }
    return ref;
  }
}
