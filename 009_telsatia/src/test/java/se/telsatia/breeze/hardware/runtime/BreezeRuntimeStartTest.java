/*
 * Starts one runtime for the whole class in the static @BeforeClass method and closes it in
 * @AfterClass. Both methods are public, so MeasurementTransformTest calls them to get the same
 * runtime. The tests check where the runtime leaves its pid file, that no classification training
 * methods are offered, and that a thumbnail generated by the runtime scales its three colour bands
 * alike.
 */
package se.telsatia.breeze.hardware.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * Starts the runtime as Breeze does, from a fresh user.home, and asks it what the model wizard
 * asks.
 */
public class BreezeRuntimeStartTest extends AbstractStartTest {
	/**
	 * This field is static because JUnit's class-level hooks are static, and all tests share this
	 * one instance.
	 */
	private static DefaultBreezeRuntime runtime;

	@BeforeClass
	public static void startRuntime() {
		initForBreezeBehindLicenceCheck(Product.Breeze);
		runtime = new DefaultBreezeRuntime();
		runtime.startBreezeRuntime(new File("target/Runtime/BreezeRuntime"), 2000, false, BreezeProgressImpl.createEmpty());
		TcpManager.getInstance().setBreezeRuntimeManager(runtime);
	}

	@AfterClass
	public static void closeRuntime() {
		TcpManager.clearInstance();
		runtime.closeServer();
	}

	@Test(timeout = 60000)
	public void runtimePidFileIsUnderTheProgramsHome() {
		// The runtime's pid file is expected under user.home/.Telsatia/Breeze, not in the working
		// folder.
		assertTrue(Files.exists(Paths.get(System.getProperty("user.home"), ".Telsatia", "Breeze", "runtime.pid")));
	}

	@Test(timeout = 60000)
	public void trainMethodsAreNoneWhereTheRuntimeTrainsThem() {
		assertTrue(TcpManager.getInstance().getMLMethods("Classification").isEmpty());
	}

	@Test(timeout = 60000)
	public void thumbnailShowsTheBandsTheProgramMarksScaledAlike() throws Exception {
		// one pixel, bands at 400 to 750 nm, band b holding 100 (b + 1)
		File raw = Files.createTempFile("cube", ".raw").toFile();
		// One pixel with 8 bands of 2 bytes gives 16 bytes. Band b holds 100 (b + 1) in
		// little-endian order; for example, band 7 holds 800 = 0x0320, written as 0x20 then 0x03.
		byte[] data = new byte[16];
		for (int b = 0; b < 8; b++) {
			data[2 * b] = (byte) (100 * (b + 1));
			data[2 * b + 1] = (byte) (100 * (b + 1) >> 8);
		}
		Files.write(raw.toPath(), data);
		Files.writeString(Paths.get(raw.getPath().replace(".raw", ".hdr")), "ENVI\nsamples = 1\nlines = 1\nbands = 8\nheader offset = 0\n"
				+ "data type = 12\ninterleave = bil\nbyte order = 0\nwavelength = {400, 450, 500, 550, 600, 650, 700, 750}\n");
		// These are the band indices the header picks for red, green and blue from its
		// wavelengths, taken within the cube's 8 bands.
		int[] bands = new RawFileImpl(raw).header().rgbBands().getWithin(8);
		// top is the largest of the three chosen band values. Each channel is expected to be 255 ×
		// value / top, truncated by integer division. For example, bands 6, 3 and 1 hold 700, 400
		// and 200, giving 255, 145 and 72.
		int top = 100 * (Math.max(bands[0], Math.max(bands[1], bands[2])) + 1);
		assertEquals(new Color(25500 * (bands[0] + 1) / top, 25500 * (bands[1] + 1) / top, 25500 * (bands[2] + 1) / top),
				new Color(TcpManager.getInstance().generateThumbnailFromRaw(BreezeProgressImpl.createEmpty(), null, raw).getRGB(0, 0)));
	}
}
