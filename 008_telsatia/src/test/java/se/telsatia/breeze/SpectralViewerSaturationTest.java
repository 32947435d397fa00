/*
 * Checks the per-pixel saturation layers of a tiny measurement end to end. It writes a 3 by 2
 * pixel, 4-band ENVI header and raw data, starts the runtime executable and waits for its command
 * port. It then adds a saturation descriptor to the measurement's analysis tree and applies the
 * changes. Finally it reads back the two layers that the descriptor's factors select and checks
 * three pixels. The finally block clears the TcpManager instance and ends the runtime process even
 * when an assertion fails.
 */
package se.telsatia.breeze;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.SaturationDescriptor;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.raw.FrameListForBand;
import se.telsatia.breeze.common.util.raw.PredictionDataCache;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeProcess;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * The spectral viewer's Analyse › Saturation/Intensity on a raw file: the runtime stand-in's Apply
 * Changes gives each pixel its largest band value as a percentage of the 16-bit maximum
 * (Saturated) and the percentage of its bands at that maximum (Bands), in the layers the viewer
 * reads.
 */
public class SpectralViewerSaturationTest extends AbstractStartTest {
	private static final int SAMPLES = 3, LINES = 2, BANDS = 4;

	@Test(timeout = 120000)
	public void saturationLayersHoldEachPixelsSaturation() throws Exception {
		File folder = Files.createDirectories(Files.createTempDirectory("saturation").resolve("recordings/scan1")).toFile();
		Files.writeString(new File(folder, "scan.hdr").toPath(), "ENVI\nsamples = " + SAMPLES + "\nlines = " + LINES + "\nbands = " + BANDS
				+ "\nheader offset = 0\ndata type = 12\ninterleave = bil\nbyte order = 0\n");
		// pixel (0, 0): two of four bands at 65535; pixel (1, 0): at most 32768; all others 100
		ByteBuffer data = ByteBuffer.allocate(SAMPLES * LINES * BANDS * 2).order(ByteOrder.LITTLE_ENDIAN);
		// The loops follow BIL order, where each line holds one row of samples per band, so a
		// value's position is (line * BANDS + band) * SAMPLES + sample.
		for (int line = 0; line < LINES; line++) {
			for (int band = 0; band < BANDS; band++) {
				for (int sample = 0; sample < SAMPLES; sample++) {
					boolean saturated = line == 0 && sample == 0 && band < 2;
					// The cast keeps the low 16 bits, so 65535 and 32768 are written little-endian
					// with those bit patterns.
					data.putShort((short) (saturated ? 65535 : line == 0 && sample == 1 && band == 3 ? 32768 : 100));
				}
			}
		}
		File raw = new File(folder, "scan.raw");
		Files.write(raw.toPath(), data.array());

		initForBreezeBehindLicenceCheck(Product.SpectralViewer);
		BreezeProperties properties = BreezeProperties.getInstance();
		Process runtime = new ProcessBuilder(BreezeRuntimeProcess.getDefaultBreezeRuntimePath().getPath(), "/product:" + Product.SpectralViewer).inheritIO().start();
		try {
			// Polls every 100 ms with no limit of its own; only the test's timeout ends a wait for
			// a runtime that never listens.
			while (!BreezeRuntimeProcess.isSocketAlive(properties.getBreezeRuntimeConnectHost(), properties.getCommandPort())) {
				Thread.sleep(100);
			}
			TcpManager.getInstance().setBreezeRuntimeManager(new DefaultBreezeRuntime());
			// what the viewer's menu item does: the descriptor into the file's analyse tree, then Apply Changes
			Measurement measurement = SpectralViewer.getMeasurement(BreezeProgressManager.createEmpty(), raw, true);
			SaturationDescriptor.Info info = new SaturationDescriptor.Info();
			// The returned node holds the descriptor, whose analysis name and factors later pick
			// the layers out of the prediction header's band names.
			FunctionTreeNode node = SpectralViewerHelper.updateAnalysisTree(null, measurement, info, true);
			SpectralViewerHelper.applyChanges(BreezeProgressImpl.createEmpty(), measurement, () -> {});

			SaturationDescriptor saturation = (SaturationDescriptor) node.getFunction();
			RawHeader header = new RawHeader(measurement.getPredictionHdrFile());
			// Factor 0 selects the Saturated layer and factor 1 the Bands layer.
			FrameListForBand saturated = PredictionDataCache.getPredictionDataLayer(measurement,
					ThumbnailHelper.getBandLayer(header.bandNames(), saturation.getAnalyse(), saturation.getFactor(0)));
			FrameListForBand bands = PredictionDataCache.getPredictionDataLayer(measurement,
					ThumbnailHelper.getBandLayer(header.bandNames(), saturation.getAnalyse(), saturation.getFactor(1)));
			// Pixel (0, 0) peaks at 65535, which gives 100 percent, and 2 of its 4 bands are at
			// 65535, which gives 50.
			assertEquals(100f, saturated.getFrame(0)[0], 0.001f);
			assertEquals(50f, bands.getFrame(0)[0], 0.001f);
			// Pixel (1, 0) peaks at 32768, which gives 100 * 32768 / 65535 ≈ 50.0008, and none of
			// its bands reaches 65535, so Bands is 0.
			assertEquals(100f * 32768 / 65535, saturated.getFrame(0)[1], 0.001f);
			assertEquals(0f, bands.getFrame(0)[1], 0.001f);
			assertEquals(100f * 100 / 65535, saturated.getFrame(1)[2], 0.001f);
		} finally {
			// Clears the runtime connection that was set on the TcpManager singleton before the
			// process behind it is destroyed.
			TcpManager.clearInstance();
			runtime.destroy();
		}
	}
}
