/*
 * Checks that a for-each loop over a frame reader, plain or bounded, releases the raw file once
 * the loop ends. Each test writes three one-band, two-pixel frames, counts the frames the loop
 * yields, and then counts the process's open descriptors that link to the raw file.
 */
package se.telsatia.breeze.common.util.raw;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assume.assumeTrue;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class FrameReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void forEachLoopLeavesNoOpenFile() throws IOException {
		Path fds = Paths.get("/proc/self/fd");
		// On systems without a /proc/self/fd directory, assumeTrue marks the test as skipped
		// rather than failed.
		assumeTrue(Files.isDirectory(fds));
		File file = writeThreeFrames();

		int count = 0;
		for (RawFrame frame : new FrameReader(file, RawHeader.findByRaw(file))) {
			count++;
		}

		assertThat(count, is(3));
		// The raw path goes through toRealPath because descriptor links name the resolved file, so
		// a temporary folder reached through a symlink would otherwise never match.
		assertThat(openHandles(fds, file.toPath().toRealPath()), is(0L));
	}

	@Test
	public void forEachLoopOverRowsInBoundsLeavesNoOpenFile() throws IOException {
		Path fds = Paths.get("/proc/self/fd");
		assumeTrue(Files.isDirectory(fds));
		File file = writeThreeFrames();

		int count = 0;
		for (RawFrame frame : new FrameReaderWithBounds(file, RawHeader.findByRaw(file), new Rectangle(0, 0, 2, 2), null, -1, false)) {
			count++;
		}

		// The bounds are two rows high and the file holds three frames, so the loop stops after
		// two.
		assertThat(count, is(2));
		assertThat(openHandles(fds, file.toPath().toRealPath()), is(0L));
	}

	private File writeThreeFrames() throws IOException {
		List<ShortFrame> frames = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			frames.add(new ShortFrame(new BandCount(1), new PixelWidth(2), BandNames.fromIndex(1)));
		}
		return RawFileWriter.writeFramesAndHeader(folder.getRoot(), "measurement", frames);
	}

	private static long openHandles(Path fds, Path target) throws IOException {
		try (Stream<Path> links = Files.list(fds)) {
			return links.filter(link -> {
				try {
					return Files.readSymbolicLink(link).equals(target);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}
}
