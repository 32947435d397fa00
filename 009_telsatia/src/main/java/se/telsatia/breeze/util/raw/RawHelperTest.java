/*
 * Unit tests for the static cube operations in RawHelper: spectral, pixel and frame binning,
 * horizontal mirroring, and replacing ignored pixels in a saved raw file. Each test builds a small
 * in-memory FrameCube in which every pixel gets the same default spectrum. It wraps the cube in
 * FrameCube.FrameCubeRawFile so it can be passed to RawHelper, runs one operation, and checks the
 * returned cube's shape and values. Because the input is uniform, binned and mirrored values must
 * equal the input values. The last test instead writes a temporary raw file with a header,
 * processes it, and reads it back.
 */
package se.telsatia.breeze.util.raw;

import static org.hamcrest.Matchers.is;

import java.io.File;
import java.io.IOException;

import org.hamcrest.MatcherAssert;
import org.junit.Test;

import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.raw.FrameCube;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;

public class RawHelperTest {

	@Test
	public void testBinSpectral() {
		// Four bands, two pixels wide and two frames, stored as two-byte samples; the band names
		// are numeric strings, so binning can average them like the values.
		FrameCube cube = new FrameCube(new BandCount(4), new PixelWidth(2), new FrameCount(2),
				new BandNames("10", "20", "30.5", "40"), DataSize.SHORT_2);
		// Every pixel of every frame is expected to carry this spectrum, as the checks below on
		// all frames and pixels assume.
		cube.setDefaultSpectrum(new float[] { 10, 20, 30, 40 });
		cube.setRgbBands(new RgbBands(0, 1, 2));
		int binNumber = 2;
		FrameCube.FrameCubeRawFile rawCube = new FrameCube.FrameCubeRawFile(cube);
		// Adjacent bands are binned in pairs, so 4 bands become 2.
		FrameCube result = RawHelper.binSpectral(rawCube, 2);
		MatcherAssert.assertThat(result.getBandCount().value, is(2));
		BandNames bandNames = result.getBandNames();
		// Band names are averaged as numbers: (10+20)/2 = 15 is written without a decimal part,
		// while (30.5+40)/2 = 35.25 keeps its fraction.
		MatcherAssert.assertThat(bandNames.get(0), is("15"));
		MatcherAssert.assertThat(bandNames.get(1), is("35.25"));
		for (int f = 0; f < result.getLines().value; f++) {
			for (int p = 0; p < result.getWidth().value; p++) {
				// The values are averaged the same way: (10+20)/2 = 15 and (30+40)/2 = 35 in every
				// frame and pixel.
				MatcherAssert.assertThat(result.getValue(f, 0, p), is(15f));
				MatcherAssert.assertThat(result.getValue(f, 1, p), is(35f));
			}
		}
	}

	@Test
	public void testBinSpectralUnEven() {
		FrameCube cube = new FrameCube(new BandCount(5), new PixelWidth(2), new FrameCount(2),
				new BandNames("10", "20", "30.5", "40", "50"), DataSize.SHORT_2);
		cube.setDefaultSpectrum(new float[] { 10, 20, 30, 40, 50 });
		cube.setRgbBands(new RgbBands(0, 1, 2));
		int binNumber = 2;
		FrameCube.FrameCubeRawFile rawCube = new FrameCube.FrameCubeRawFile(cube);
		FrameCube result = RawHelper.binSpectral(rawCube, 2);
		// With 5 bands and a bin size of 2, the count rounds up to 3: bands 0-1 and 2-3 pair off,
		// and band 4 forms a bin on its own.
		MatcherAssert.assertThat(result.getBandCount().value, is(3));
		BandNames bandNames = result.getBandNames();
		MatcherAssert.assertThat(bandNames.get(0), is("15"));
		MatcherAssert.assertThat(bandNames.get(1), is("35.25"));
		// The lone last bin keeps its single name and value, 50, rather than being dropped or
		// averaged with a band that does not exist.
		MatcherAssert.assertThat(bandNames.get(2), is("50"));
		for (int f = 0; f < result.getLines().value; f++) {
			for (int p = 0; p < result.getWidth().value; p++) {
				MatcherAssert.assertThat(result.getValue(f, 0, p), is(15f));
				MatcherAssert.assertThat(result.getValue(f, 1, p), is(35f));
				MatcherAssert.assertThat(result.getValue(f, 2, p), is(50f));
			}
		}
	}

	@Test
	public void testBinSpatialPixels() {
		// No band names are given here, only counts; four pixels binned by two give a width of 2.
		FrameCube cube = new FrameCube(new BandCount(2), new PixelWidth(4), new FrameCount(2), DataSize.SHORT_2);
		cube.setDefaultSpectrum(new float[] { 10, 20 });
		cube.setRgbBands(new RgbBands(0, 1, 2));
		FrameCube.FrameCubeRawFile rawCube = new FrameCube.FrameCubeRawFile(cube);
		int binNumber = 2;
		FrameCube result = RawHelper.binSpatialPixels(rawCube, 2);
		MatcherAssert.assertThat(result.getWidth().value, is(2));
		for (int f = 0; f < result.getLines().value; f++) {
			for (int p = 0; p < result.getWidth().value; p++) {
				// Each input pixel has the spectrum 10, 20, so an averaged pair of pixels must
				// still read 10 and 20.
				MatcherAssert.assertThat(result.getValue(f, 0, p), is(10f));
				MatcherAssert.assertThat(result.getValue(f, 1, p), is(20f));
			}
		}
	}

	@Test
	public void testBinSpatialPixelsUnEven() {
		FrameCube cube = new FrameCube(new BandCount(2), new PixelWidth(5), new FrameCount(2), DataSize.SHORT_2);
		cube.setDefaultSpectrum(new float[] { 10, 20 });
		cube.setRgbBands(new RgbBands(0, 1, 2));
		FrameCube.FrameCubeRawFile rawCube = new FrameCube.FrameCubeRawFile(cube);
		int binNumber = 2;
		FrameCube result = RawHelper.binSpatialPixels(rawCube, 2);
		// A width of 5 binned by 2 rounds up to 3; the last output pixel comes from the single
		// leftover input pixel and must still read 10 and 20.
		MatcherAssert.assertThat(result.getWidth().value, is(3));
		for (int f = 0; f < result.getLines().value; f++) {
			for (int p = 0; p < result.getWidth().value; p++) {
				MatcherAssert.assertThat(result.getValue(f, 0, p), is(10f));
				MatcherAssert.assertThat(result.getValue(f, 1, p), is(20f));
			}
		}
	}

	@Test
	public void testBinSpatialFrames() {
		FrameCube cube = new FrameCube(new BandCount(2), new PixelWidth(2), new FrameCount(4), DataSize.SHORT_2);
		cube.setDefaultSpectrum(new float[] { 10, 20 });
		cube.setRgbBands(new RgbBands(0, 1, 2));
		int binNumber = 2;
		FrameCube.FrameCubeRawFile rawCube = new FrameCube.FrameCubeRawFile(cube);
		// Binning along frames halves the line count, so 4 frames give 2.
		FrameCube result = RawHelper.binSpatialFrames(rawCube, 2);
		MatcherAssert.assertThat(result.getLines().value, is(2));
		for (int f = 0; f < result.getLines().value; f++) {
			for (int p = 0; p < result.getWidth().value; p++) {
				MatcherAssert.assertThat(result.getValue(f, 0, p), is(10f));
				MatcherAssert.assertThat(result.getValue(f, 1, p), is(20f));
			}
		}
	}

	@Test
	public void testBinSpatialFramesUnEven() {
		FrameCube cube = new FrameCube(new BandCount(2), new PixelWidth(2), new FrameCount(5), DataSize.SHORT_2);
		cube.setDefaultSpectrum(new float[] { 10, 20 });
		cube.setRgbBands(new RgbBands(0, 1, 2));
		int binNumber = 2;
		FrameCube.FrameCubeRawFile rawCube = new FrameCube.FrameCubeRawFile(cube);
		FrameCube result = RawHelper.binSpatialFrames(rawCube, 2);
		// Five frames give 3 lines, the last formed from the one leftover frame.
		MatcherAssert.assertThat(result.getLines().value, is(3));
		for (int f = 0; f < result.getLines().value; f++) {
			for (int p = 0; p < result.getWidth().value; p++) {
				MatcherAssert.assertThat(result.getValue(f, 0, p), is(10f));
				MatcherAssert.assertThat(result.getValue(f, 1, p), is(20f));
			}
		}
	}

	@Test
	public void testTransformHorizontalPixelsEven() {
		FrameCube cube = new FrameCube(new BandCount(2), new PixelWidth(2), new FrameCount(5), DataSize.SHORT_2);
		cube.setDefaultSpectrum(new float[] { 10, 20 });
		cube.setRgbBands(new RgbBands(0, 1, 2));
		FrameCube.FrameCubeRawFile rawCube = new FrameCube.FrameCubeRawFile(cube);
		// With uniform pixels, mirroring leaves every value unchanged, so this checks only that
		// the values survive, not that their order is reversed.
		FrameCube result = RawHelper.mirrorHorizontal(rawCube);
		for (int f = 0; f < result.getLines().value; f++) {
			for (int p = 0; p < result.getWidth().value; p++) {
				MatcherAssert.assertThat(result.getValue(f, 0, p), is(10f));
				MatcherAssert.assertThat(result.getValue(f, 1, p), is(20f));
			}
		}
	}

	@Test
	public void testTransformHorizontalPixelsUnEven() {
		// An odd width of 3 covers a middle pixel that has no partner to swap with.
		FrameCube cube = new FrameCube(new BandCount(2), new PixelWidth(3), new FrameCount(5), DataSize.SHORT_2);
		cube.setDefaultSpectrum(new float[] { 10, 20 });
		cube.setRgbBands(new RgbBands(0, 1, 2));
		FrameCube.FrameCubeRawFile rawCube = new FrameCube.FrameCubeRawFile(cube);
		FrameCube result = RawHelper.mirrorHorizontal(rawCube);
		for (int f = 0; f < result.getLines().value; f++) {
			for (int p = 0; p < result.getWidth().value; p++) {
				MatcherAssert.assertThat(result.getValue(f, 0, p), is(10f));
				MatcherAssert.assertThat(result.getValue(f, 1, p), is(20f));
			}
		}
	}

	@Test
	public void testTransformVerticalEvenFrames() {
		FrameCube cube = new FrameCube(new BandCount(2), new PixelWidth(2), new FrameCount(4), DataSize.SHORT_2);
		cube.setDefaultSpectrum(new float[] { 10, 20 });
		cube.setRgbBands(new RgbBands(0, 1, 2));
		FrameCube.FrameCubeRawFile rawCube = new FrameCube.FrameCubeRawFile(cube);
		// Four frames with mirrorHorizontal; as above, only the preservation of the uniform values
		// is checked.
		FrameCube result = RawHelper.mirrorHorizontal(rawCube);
		for (int f = 0; f < result.getLines().value; f++) {
			for (int p = 0; p < result.getWidth().value; p++) {
				MatcherAssert.assertThat(result.getValue(f, 0, p), is(10f));
				MatcherAssert.assertThat(result.getValue(f, 1, p), is(20f));
			}
		}
	}

	@Test
	public void testTransformVerticalUnEvenFrames() {
		FrameCube cube = new FrameCube(new BandCount(2), new PixelWidth(2), new FrameCount(5), DataSize.SHORT_2);
		cube.setDefaultSpectrum(new float[] { 10, 20 });
		cube.setRgbBands(new RgbBands(0, 1, 2));
		FrameCube.FrameCubeRawFile rawCube = new FrameCube.FrameCubeRawFile(cube);
		// Same check with an odd count of 5 frames.
		FrameCube result = RawHelper.mirrorHorizontal(rawCube);
		for (int f = 0; f < result.getLines().value; f++) {
			for (int p = 0; p < result.getWidth().value; p++) {
				MatcherAssert.assertThat(result.getValue(f, 0, p), is(10f));
				MatcherAssert.assertThat(result.getValue(f, 1, p), is(20f));
			}
		}
	}
	
	@Test
	public void testReplaceIgnoredPixelsWithZero() throws IOException {
		// The same scenario runs for one-, two- and four-byte samples, so the ignore value and
		// zero are written and read back in each storage size.
		for(DataSize dataSize : new DataSize[] { DataSize.BYTE_1, DataSize.SHORT_2, DataSize.FLOAT_4 }) {
			
			FrameCube cube = new FrameCube(new BandCount(2), new PixelWidth(2), new FrameCount(4), dataSize);
			// 10 and 30 are chosen so that no default pixel holds the ignore value 20.
			cube.setDefaultSpectrum(new float[] { 10, 30 });
			cube.setRgbBands(new RgbBands(0, 1, 2));
			// pixels whose spectrum contains the ignore value 20 are expected to become zero
			cube.setSpectrum(0, 1, new float[] { 10, 20 });
			// Frame 1, pixel 0 has 20 in its first band, while frame 0, pixel 1 above has it in
			// its second band, so the ignore value is covered in either band.
			cube.setSpectrum(1, 0, new float[] { 20, 10 });
			
			// The cube is saved to a temporary file, because replaceIgnoredPixelsWithZero works on
			// a raw file rather than on a cube.
			File tempFile = File.createTempFile("temp", ".raw");
			cube.save(tempFile);
			
			// 20 is passed as the ignore value, and the same file is read back afterwards, so the
			// replacement must be written into that file.
			RawHelper.replaceIgnoredPixelsWithZero(BreezeProgressImpl.createEmpty(), tempFile, 20, true);
			RawFileImpl rawFile = new RawFileImpl(tempFile);
			FrameListFromRaw frames = rawFile.readFrames();
	
			// getFrameValue takes the band and then the pixel: in frame 0, pixel 0 keeps 10 and
			// 30, while pixel 1, whose spectrum held 20, is zero in both bands, not only in the
			// band that held 20.
			MatcherAssert.assertThat(frames.get(0).getFrameValue(0, 0), is(10f));
			MatcherAssert.assertThat(frames.get(0).getFrameValue(1, 0), is(30f));
			MatcherAssert.assertThat(frames.get(0).getFrameValue(0, 1), is(0f));
			MatcherAssert.assertThat(frames.get(0).getFrameValue(1, 1), is(0f));
			
			// In frame 1 the zeroed pixel is pixel 0, and pixel 1 keeps its default spectrum.
			MatcherAssert.assertThat(frames.get(1).getFrameValue(0, 0), is(0f));
			MatcherAssert.assertThat(frames.get(1).getFrameValue(1, 0), is(0f));
			MatcherAssert.assertThat(frames.get(1).getFrameValue(0, 1), is(10f));
			MatcherAssert.assertThat(frames.get(1).getFrameValue(1, 1), is(30f));
			
			// Frames 2 and 3 held no ignore value and must come back unchanged.
			for (int i = 2; i < cube.getFrameList().size(); i++) {
				MatcherAssert.assertThat(frames.get(i).getFrameValue(0, 0), is(10f));
				MatcherAssert.assertThat(frames.get(i).getFrameValue(1, 0), is(30f));
				MatcherAssert.assertThat(frames.get(i).getFrameValue(0, 1), is(10f));
				MatcherAssert.assertThat(frames.get(i).getFrameValue(1, 1), is(30f));
			}
			
			// The header file beside the raw file is deleted along with the raw file itself, so
			// each data size leaves no temporary files behind.
			RawHeader.findHeaderFileByRaw(tempFile).delete();
			tempFile.delete();
		}
	}
}
