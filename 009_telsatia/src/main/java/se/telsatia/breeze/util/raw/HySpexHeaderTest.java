/*
 * Round-trip tests for HySpexHeader. before() builds a 10/10/10 header with ascending numbered
 * calibration arrays and saves it to a temporary file. Most tests read that file back and compare
 * it with the fixture through the assert helpers. That happens either as a file, as a ByteBuffer,
 * after adding extension fields, or after crop and save. Other tests cover a hand-built
 * little-endian NOFIMA file, the field-of-view helper and how crop remaps bad pixel indices.
 */
package se.telsatia.breeze.util.raw;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HySpexHeaderTest {

  /**
   * Fixture built and saved fresh before each test; the assert helpers use it as the expected
   * side.
   */
  private HySpexHeader header;

  /**
   * The JUnit rule gives each test its own folder and deletes it afterwards, so tests that
   * overwrite the fixture file don't affect each other.
   */
  @Rule public TemporaryFolder tempFolder = new TemporaryFolder();

  @Before
  public void before() throws IOException {
    header = new HySpexHeader(10, 10, 10);
    header.supplier = "AIM";
    header.nobp = 2;
    header.badPixels = new int[] {10,20};

    File file = tempFolder.newFile();
    // One counter runs across every array: spectralCalib gets 0-9, background 10-109,
    // backgroundLast 110-209, RE 210-309 and QE 310-319. Both assert helpers depend on this order.
    double index = 0;
    header.spectralCalib = new double[10];
    for (int i = 0; i < header.spectralCalib.length; i++) {
      header.spectralCalib[i] = (index++);
    }

    header.background = new double[10*10];
    for (int i = 0; i < header.background.length; i++) {
      header.background[i] = (index++);
    }

    header.backgroundLast = new double[10*10];
    for (int i = 0; i < header.backgroundLast.length; i++) {
      header.backgroundLast[i] = (index++);
    }

    header.RE = new double[10*10];
    for (int i = 0; i < header.RE.length; i++) {
      header.RE[i] = (index++);
    }

    header.QE = new double[10];
    for (int i = 0; i < header.QE.length; i++) {
      header.QE[i] = (index++);
    }

    // Later tests reach the written file through the fixture's file field.
    header.save(file);
  }

  @Test
  public void readFromFileTest() throws Exception {
    HySpexHeader header = new HySpexHeader(this.header.file);

    assertHeader(header);

    // Extension fields are set on the loaded copy and written back over the same file, so the
    // second load must parse them as well as the base header.
    header.extensionVersion = 2;
    for (int i = 0; i < header.availableMatrices.length; i++) {
      header.availableMatrices[i] = (byte)(i + 1);
    }

    for (int i = 0; i < header.methodUsed.length; i++) {
      header.methodUsed[i] = (byte)(i + 1);
    }

    for (int i = 0; i < header.rest.length; i++) {
      header.rest[i] = (byte)(i);
    }

    header.resampled_spatial_size = 10;
    header.resampled_spectral_size = 10;
    header.save(this.header.file);
    // The reloaded header is expected to report 10989 as its size once the extension is present.
    // Raising the fixture's value keeps assertHeader's headerSize equality check valid.
    this.header.headerSize = 10989;
    header = new HySpexHeader(this.header.file);

    assertHeader(header);

    assertThat(header.extensionVersion, is(2));
    for (int i = 0; i < header.availableMatrices.length; i++) {
      assertThat(header.availableMatrices[i], is((byte)(i + 1)));
    }
    for (int i = 0; i < header.methodUsed.length; i++) {
      assertThat(header.methodUsed[i], is((byte)(i + 1)));
    }
    assertThat(header.resampled_spatial_size, is(10));
    assertThat(header.resampled_spectral_size, is(10));
    for (int i = 0; i < header.rest.length; i++) {
      assertThat(header.rest[i], is((byte)(i)));
    }
  }

  @Test
  public void readFromByteBufferTest() throws Exception {
    try (
      FileInputStream fis = new FileInputStream(header.file);
      FileChannel channel = fis.getChannel()
    ) {
      // The whole file goes into one heap buffer, sized by casting the channel size to int.
      ByteBuffer buffer = ByteBuffer.allocate((int)channel.size());
      channel.read(buffer);
      // Flip sets the limit to the bytes read and the position back to 0, so the constructor
      // parses from the start.
      buffer.flip();

      HySpexHeader header = new HySpexHeader(buffer);
      assertHeader(header);
    }
  }

  private void assertHeader(HySpexHeader header) {
    // Supplier is the only one of these fields before() sets. The other values come from
    // HySpexHeader itself.
    assertThat(this.header.supplier.trim(), is("AIM"));
    assertThat(this.header.serialNumber, is(1234));
    assertThat(this.header.spatialSize, is(10));
    assertThat(this.header.spectralSize, is(10));
    assertThat(this.header.numberOfFrames, is(10));
    assertThat(this.header.maxFramerate, is(5000d));
    assertThat(this.header.integrationtime, is(10000));

    // Only the first seven characters of name are compared.
    assertThat(this.header.name.substring(0, 7), is(header.name.substring(0, 7)));
    assertThat(this.header.headerSize, is(header.headerSize));
    assertThat(this.header.scalingFactor, is(header.scalingFactor));
    assertThat(this.header.serialNumber, is(header.serialNumber));
    assertThat(this.header.spatialSize, is(header.spatialSize));
    assertThat(this.header.spectralSize, is(header.spectralSize));
    assertThat(this.header.numberOfFrames, is(header.numberOfFrames));
    assertThat(this.header.maxFramerate, is(header.maxFramerate));
    assertThat(this.header.integrationtime, is(header.integrationtime));
    assertThat(this.header.nobp, is(header.nobp));
    assertThat(this.header.badPixels[0], is(header.badPixels[0]));
    assertThat(this.header.badPixels[1], is(header.badPixels[1]));

    // The counter restarts at 0 and walks the arrays in the same order before() filled them.
    double index = 0;
    for (int i = 0; i < this.header.spectralCalib.length; i++) {
      assertThat(header.spectralCalib[i], is(index++));
    }

    for (int i = 0; i < this.header.background.length; i++) {
      assertThat(header.background[i], is(index++));
    }

    for (int i = 0; i < this.header.backgroundLast.length; i++) {
      assertThat(header.backgroundLast[i], is(index++));
    }

    for (int i = 0; i < this.header.RE.length; i++) {
      assertThat(header.RE[i], is(index++));
    }

    for (int i = 0; i < this.header.QE.length; i++) {
      assertThat(header.QE[i], is(index++));
    }
  }

  @Test
  public void testFieldFieldOfView() {
    HySpexHelper.LensInfo lens = HySpexHelper.getLensInfo(1);
    int v = (int)HySpexHelper.getFieldOfView(
      lens, 0.46331e-3, 640
    );
    // The int cast truncates, so any result from 100 up to just below 101 passes.
    assertThat(v, is(100));
  }

  @Test
  public void cropBadPixelsTest() {
    // 3 bands of 4 pixels; bad pixel 12 is band 2, pixel 3. Keeping bands 1-2 and pixels 1-3
    // moves it to band 1, pixel 2 of a 3 pixel wide frame, which is bad pixel 6.
    HySpexHeader header = new HySpexHeader(3, 4, 5);
    header.nobp = 1;
    header.badPixels = new int[] {12};
    header.crop(0, 5, 1, 4, 1, 3);

    // The count stays 1 because the bad pixel lies inside the kept region.
    assertThat(header.nobp, is(1));
    assertThat(header.badPixels[0], is(6));
  }

  @Test
  public void readNofimaFromFileTest() throws Exception {
    // name, spectral and spatial size 1, two doubles, then four one-value arrays, background last
    ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    // The layout is 8 name bytes, then 4 and 4 for the two sizes, then six 8-byte doubles, which
    // fills all 64 bytes.
    buffer.put("NOFIMA S".getBytes()).putInt(1).putInt(1);
    for (int i = 0; i < 6; i++) {
      buffer.putDouble(i);
    }
    File file = tempFolder.newFile();
    Files.write(file.toPath(), buffer.array());

    // Background is the last of the six doubles written, so it reads 5.
    assertThat(new HySpexHeader(file).background[0], is(5d));
  }

  @Test
  public void cropTest() {
    HySpexHeader header = new HySpexHeader(this.header.file);
    // Each start/end pair keeps indices 2 to 7 of 10, with the end excluded. The saved and
    // reloaded header shows this.
    header.crop(2, 8,2, 8,2,8);
    header.save(this.header.file);
    header = new HySpexHeader(this.header.file);

    assertCroppedHeader(header);
  }

  private void assertCroppedHeader(HySpexHeader header) {
    assertThat(this.header.name.substring(0, 7), is(header.name.substring(0, 7)));
    assertThat(3149, is(header.headerSize));
    assertThat(this.header.scalingFactor, is(header.scalingFactor));
    assertThat(this.header.serialNumber, is(header.serialNumber));
    // 8 - 2 = 6 in each dimension.
    assertThat(6, is(header.spatialSize));
    assertThat(6, is(header.spectralSize));
    assertThat(6, is(header.numberOfFrames));
    assertThat(this.header.maxFramerate, is(header.maxFramerate));
    assertThat(this.header.integrationtime, is(header.integrationtime));
    assertThat(this.header.nobp, is(header.nobp));

    // The fixture's bad pixel indices are expected unchanged after this crop.
    assertThat(this.header.badPixels[0], is(header.badPixels[0]));
    assertThat(this.header.badPixels[1], is(header.badPixels[1]));

    // spectralCalib held 0-9, so keeping indices 2-7 leaves 2 to 7.
    double index = 2;
    for (int i = 0; i < header.spectralCalib.length; i++) {
      assertThat(header.spectralCalib[i], is(index++));
    }

    // Background value = 10 + row*10 + column. The first kept element is 10 + 2*10 + 2 = 32 and
    // the last is 10 + 7*10 + 7 = 87.
    assertThat(header.background[0], is(32d));
    assertThat(header.background[header.background.length - 1], is(87d));

    // The same 6x6 window on values offset by 110 gives 132 and 187.
    assertThat(header.backgroundLast[0], is(132d));
    assertThat(header.backgroundLast[header.backgroundLast.length - 1], is(187d));

    // With the offset at 210, the window gives 232 and 287.
    assertThat(header.RE[0], is(232d));
    assertThat(header.RE[header.RE.length - 1], is(287d));

    // QE held 310-319, so its kept indices 2-7 read 312 to 317.
    assertThat(header.QE[0], is(312d));
    assertThat(header.QE[header.QE.length - 1], is(317d));
  }
}
