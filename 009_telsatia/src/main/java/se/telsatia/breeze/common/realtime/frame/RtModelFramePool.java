/*
 * Keeps reusable model frames of one fixed shape for one analysis in a thread-safe queue. The
 * queue starts with FramePool.INITIAL_POOL_SIZE frames; getFrame hands them out and creates new
 * ones when the queue is empty, and returnFrame takes them back. Each frame it creates is given
 * this pool.
 */
package se.telsatia.breeze.common.realtime.frame;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class RtModelFramePool implements FrameReleasePool<RtModelFrame> {

	private final LinkedBlockingQueue<RtModelFrame> poolQueue = new LinkedBlockingQueue<>();

	private final PixelWidth frameColumns;
	private final List<String> bandNames;
	private final int blocks;
	private final String analyseUid;

	public RtModelFramePool(PixelWidth frameColumns, int blocks, String analyseUid, List<String> bandNames) {
		this.frameColumns = frameColumns;
		this.blocks = blocks;
		this.analyseUid = analyseUid;
		this.bandNames = bandNames;
		for (int i = 0; i < FramePool.INITIAL_POOL_SIZE; i++) {
			poolQueue.add(new RtModelFrame(analyseUid, bandNames, frameColumns, blocks, this));
		}
	}

	@Override
	public RtModelFrame getFrame() {
		// poll does not block, so an empty pool allocates a new frame instead of waiting for one.
		RtModelFrame modelFrame = poolQueue.poll();
		if (modelFrame == null) {
			return new RtModelFrame(analyseUid, bandNames, frameColumns, blocks, this);
		}
		return modelFrame;
	}

	@Override
	public void returnFrame(RtModelFrame frame) {
		poolQueue.add(frame);
	}

	@Override
	public void setSize(int newSize) {
		// Only shrinks: a size above the current count leaves the queue unchanged. Example: with 5
		// frames queued, a size of 3 removes 2 from the head.
		while (poolQueue.size() > newSize) {
			poolQueue.remove();
		}
	}

	@Override
	public boolean equalDimension(BandCount bandCount, PixelWidth columns) {
		return bandNames.size() == bandCount.value && frameColumns.value == columns.value;
	}

	@Override
	public void clear() {
		poolQueue.clear();
	}

	@Override
	public void updateBandCount(BandCount bandCount) {
		throw new RuntimeException("Not implemented");
	}

	public static RtModelFramePool fromClassification(PixelWidth columns, int linesPerBlock, BasicAnalyse analyse) {
		// Builds a one-band pool whose single band name is the analysis uid and the category
		// factor uid joined by an underscore.
		return new RtModelFramePool(columns, linesPerBlock, analyse.getUid(), List.of(analyse.getUid() + "_" + analyse.getCategoryFactor().getUid()));
	}
}
