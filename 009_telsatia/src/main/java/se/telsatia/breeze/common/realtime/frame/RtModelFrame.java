/*
 * A frame holding one analysis's model output, tagged with that analysis uid so that stacks and
 * pools can key it. It either wraps existing matrix data without band names or allocates a new
 * frame whose band count is the number of given band names.
 */
package se.telsatia.breeze.common.realtime.frame;

import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class RtModelFrame extends RtFrame {

	private final String analyseUid;

	public RtModelFrame(String analyseUid, FloatMatrix data, int linesPerBlock) {
		super(data, linesPerBlock);
		this.analyseUid = analyseUid;
		this.bandNames = null;
	}

	public RtModelFrame(String analyseUid, List<String> bandNames, PixelWidth columns, int linesPerBlock) {
		// Passes a null pool.
		this(analyseUid, bandNames, columns, linesPerBlock, null);
	}

	public RtModelFrame(String analyseUid, List<String> bandNames, PixelWidth columns, int linesPerBlock, FrameReleasePool pool) {
		super(new BandCount(bandNames.size()), columns, new BandNames(bandNames), linesPerBlock, pool);
		this.analyseUid = analyseUid;
	}

	public String getAnalyseUid() {
		return analyseUid;
	}
}
