/*
 * Turns hyperspectral frames into a layered matrix with one float matrix per band, where each
 * frame fills one row and each pixel fills one column. Frames come from raw lists, from one
 * realtime frame list, or from several lists tiled into a square grid. The static readers build an
 * RtFramePredictor per measurement or group, attach white and dark references when the predictor
 * uses them, and run every frame through it before the result is placed in a matrix. Band names
 * come from the raw header. The grid layout also records which cells hold real pixels, so
 * initiateCaseAndDataSet can later mark them in the prediction data set.
 */
package se.telsatia.breeze.evince.matrix;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import no.uib.cipr.matrix.Matrix;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.backend.realtime.holder.RtTransformationModuleHolder;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.FrameReader;
import se.telsatia.breeze.common.util.raw.FramesRawFile;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.map.common.mtj.DenseMatrixFloat;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrixFloat;

public class FrameMatrix extends LayerMatrix {
	/**
	 * One flag per grid cell, true where a real pixel was copied and false where a tile was
	 * padding. Only the multi-list grid constructor sets it; other instances keep it null.
	 */
	private boolean[][] includeMatrix;

	public FrameMatrix(List<RawFrame> frames) {
		// No pixel-to-layer mapping is given. The first frame supplies width (columns) and band
		// count (rows), so an empty list fails at get(0).
		super(new int[0]);
		RawFrame firstFrame = frames.get(0);
		readData(frames, firstFrame.getColumns(), firstFrame.getRows());
	}

	public FrameMatrix(RtFrameStackList.RealtimeFrameList it, int[] pixelToLayer) {
		super(pixelToLayer);
		readData(it, it.getWidth(), it.getBandCount());
	}

	/**
	 * Lists are laid out row by row in a square grid of side ceil(sqrt(n)). For example, 5 lists
	 * give side 3: lists 0–2 fill grid row 0, lists 3–4 fill row 1, and row 2 stays empty with
	 * height 0. Each grid row is as tall as its longest list (colHeight) and each grid column as
	 * wide as its widest list (rowWidth).
	 */
	public FrameMatrix(List<RtFrameStackList.RealtimeFrameList> list, int[] pixelToLayer) {
		super(pixelToLayer);
		int length = (int) Math.ceil(Math.sqrt(list.size()));
		int[] rowWidth = new int[length];
		int[] colHeight = new int[length];
		int count = 0;
		RtFrameStackList.RealtimeFrameList[][] listMatrix = new RtFrameStackList.RealtimeFrameList[length][length];
		for (int r = 0; r < length; r++) {
			for (int c = 0; c < length; c++) {
				if (count < list.size()) {
					listMatrix[r][c] = list.get(count++);
					colHeight[r] = Math.max(colHeight[r], listMatrix[r][c].size());
					rowWidth[c] = Math.max(rowWidth[c], listMatrix[r][c].getWidth().value);
				}
			}
		}
		int totalWidth = 0;
		for (int c = 0; c < length; c++) {
			totalWidth += rowWidth[c];
		}
		int totalHeight = 0;
		for (int r = 0; r < length; r++) {
			totalHeight += colHeight[r];
		}
		// The band count is taken from the first list and used for every tile.
		BandCount bc = list.get(0).getBandCount();
		DenseMatrixFloat[] matrices = addMatrices(bc.value, totalHeight, totalWidth);
		includeMatrix = new boolean[totalHeight][totalWidth];
		int caseHeight = 0;
		for (int r = 0; r < length; r++) {
			int caseWidth = 0;
			for (int c = 0; c < length; c++) {
				// Tile placement example: A (10 frames, width 100) at cell (0,0) and B (8 frames,
				// width 120) at (0,1) give a 10×220 matrix. B fills rows 0–7 of columns 100–219,
				// and rows 8–9 there stay excluded.
				if (listMatrix[r][c] != null) {
					int height = 0;
					for (RtFrame frame : listMatrix[r][c]) {
						int width = frame.getColumns().value;
						int caseRow = caseHeight + height;
						for (int x = 0; x < width; x++) {
							int caseColumn = caseWidth + x;
							// A realtime frame spreads its pixels over several FloatMatrix blocks.
							// block[x] picks the block, index[x] the column in it, and the band is
							// the row.
							int pixelIndex = frame.index[x];
							FloatMatrix block = frame.floatMatrix[frame.block[x]];
							for (int b = 0; b < bc.value; b++) {
								matrices[b].set(caseRow, caseColumn, block.get(b, pixelIndex));
							}
							includeMatrix[caseRow][caseColumn] = true;
						}
						height++;
					}
				}
				caseWidth += rowWidth[c];
			}
			caseHeight += colHeight[r];
		}
	}

	public boolean isOrigMatrix() {
		return true;
	}

	/**
	 * Appends bandCount new matrices of size frames × width through addMatrices, so repeated calls
	 * add bands after the existing ones. Each frame x writes slot x + pixelX*N of a band's data
	 * array, which is column-major row x, column pixelX. The slot is unique per frame and pixel,
	 * so threads working on different frames never write the same element.
	 */
	public void readData(List<? extends Frame> f, PixelWidth pixelWidth, BandCount bandCount) {
		Frame firstFrame = f.get(0);
		final int N = f.size();
		final int k = bandCount.value;
		final int M = pixelWidth.value;
		DenseMatrixFloat[] matrices = addMatrices(k, N, pixelWidth.value);
		if (firstFrame instanceof RtFrame) {
			RtFrame firstMxFrame = (RtFrame) firstFrame;
			// The first frame's block/index layout is reused for every frame, so all frames must
			// share it.
			int[] block = firstMxFrame.block;
			int[] index = firstMxFrame.index;
			new RtThreader() {
				@Override
				protected void doOp(boolean zero, int begin, int end) {
					for (int x = begin; x < end; x++) {
						FloatMatrix[] floatMatrix = ((RtFrame) f.get(x)).floatMatrix;
						for (int b = 0; b < k; b++) {
							float[] floatData = matrices[b].data;
							int pixelX = 0;
							for (int y = 0; pixelX < M; y += N, pixelX++) {
								floatData[x + y] = floatMatrix[block[pixelX]].get(b, index[pixelX]);
							}
						}
					}
				};
			}.execute(N);
		} else {
			DataSize type = firstFrame.getType();
			if (type.equals(DataSize.BYTE_1)) {
				new RtThreader() {
					@Override
					protected void doOp(boolean zero, int begin, int end) {
						for (int x = begin; x < end; x++) {
							byte[][] origframe = ((ByteFrame) f.get(x)).origframe;
							for (int b = 0; b < k; b++) {
								float[] floatData = matrices[b].data;
								byte[] valuesb = origframe[b];
								int pixelX = 0;
								for (int y = 0; pixelX < M; y += N, pixelX++) {
									// The mask reads the byte as unsigned, giving 0..255; a raw
									// byte of -1 becomes 255.
									floatData[x + y] = valuesb[pixelX] & 0xff;
								}
							}
						}
					};
				}.execute(N);
			} else if (type.equals(DataSize.SHORT_2)) {
				new RtThreader() {
					@Override
					protected void doOp(boolean zero, int begin, int end) {
						for (int x = begin; x < end; x++) {
							short[][] origframe = ((ShortFrame) f.get(x)).origframe;
							for (int b = 0; b < k; b++) {
								float[] floatData = matrices[b].data;
								short[] valuesb = origframe[b];
								int pixelX = 0;
								for (int y = 0; pixelX < M; y += N, pixelX++) {
									// The mask reads the short as unsigned, giving 0..65535.
									floatData[x + y] = valuesb[pixelX] & 0xffff;
								}
							}
						}
					};
				}.execute(N);
			} else if (type.equals(DataSize.FLOAT_4)) {
				new RtThreader() {
					@Override
					protected void doOp(boolean zero, int begin, int end) {
						for (int x = begin; x < end; x++) {
							float[][] origframe = ((FloatFrame) f.get(x)).origframe;
							for (int b = 0; b < k; b++) {
								float[] floatData = matrices[b].data;
								float[] valuesb = origframe[b];
								int pixelX = 0;
								for (int y = 0; pixelX < M; y += N, pixelX++) {
									floatData[x + y] = valuesb[pixelX];
								}
							}
						}
					};
				}.execute(N);
			} else {
				// Types other than byte, short and float fall back to the slower per-value
				// getFrameValue access.
				new RtThreader() {
					@Override
					protected void doOp(boolean zero, int begin, int end) {
						for (int x = begin; x < end; x++) {
							Frame frame1 = f.get(x);
							for (int b = 0; b < k; b++) {
								float[] floatData = matrices[b].data;
								int pixelX = 0;
								for (int y = 0; pixelX < M; y += N, pixelX++) {
									floatData[x + y] = frame1.getFrameValue(b, pixelX);
								}
							}
						}
					};
				}.execute(N);
			}
		}
	}

	/**
	 * Each band matrix is registered with the layer matrix first, and only then is its dense
	 * storage returned, so the caller writes straight into the registered matrices.
	 */
	private DenseMatrixFloat[] addMatrices(final int k, final int N, final int M) {
		DenseMatrixFloat[] dmfs = new DenseMatrixFloat[k];
		for (int b = 0; b < k; b++) {
			MVmatrixFloat mvMatrix = new MVmatrixFloat(N, M);
			mvMatrix.setFoldN(k);
			addMatrix(mvMatrix);
			dmfs[b] = (DenseMatrixFloat) mvMatrix.getInternalMatrixPublic();
		}
		return dmfs;
	}

	/**
	 * Include flags are written column by column to match the column-major row order. With a grid
	 * height of 10, cell (r=3, c=1) becomes observation 13. The calibration type is changed only
	 * when the reference settings use a reference: 2 for reflectance, 1 for any other conversion.
	 */
	public void initiateCaseAndDataSet(Case cs, DataSet predictionDataSet, RtFramePredictor.RefSettings refSettings) {
		//Set predictive properties
		if (includeMatrix != null) {
			InnerColumnBoolean includeColumn = (InnerColumnBoolean) predictionDataSet.getObsDataInfo()
					.getPrimaryColumnByType(1);
			int row = 0;
			for (int c = 0; c < includeMatrix[0].length; c++) {
				for (boolean[] f : includeMatrix) {
					includeColumn.setValueBool(row++, f[c]);
				}
			}

		}
		if (refSettings.referenceType.using()) {
			if (refSettings.convertTo.equals(RtFramePredictor.ReferenceConvertTo.Reflectance)) {
				cs.setCalibrationType((byte) 2);
			} else {
				cs.setCalibrationType((byte) 1);
			}
		}
	}

	/**
	 * Measurements are first split into groups, and each group gets its own predictor, so settings
	 * read from a group's first measurement apply to the whole group. Every measurement adds one
	 * frame list, and the lists are then tiled into the grid matrix. Layers and band names come
	 * from the first measurement's header, so an empty input fails at get(0).
	 */
	public static FrameMatrix readReferenceOrRawFrameMatrix(BreezeProgress progress,
			List<Measurement> measurements, FrameListFromRaw.Reduce reduce) {
		List<RtFrameStackList.RealtimeFrameList> frameLists = new ArrayList<>();
		List<ApplyChanges.MeasurementList> splitMeasurementLists = ApplyChanges.MeasurementList
				.splitMeasurementsIntoSpecificLists(measurements);
		int m = progress.setGroupMaximumAndReset(splitMeasurementLists.size());
		for (ApplyChanges.MeasurementList measurementList : splitMeasurementLists) {
			addMeasurementsToFrameList(progress, reduce, frameLists, measurementList.getMeasurements());
			progress.incStepGroup(m);
		}
		RawHeader rHeader = measurements.get(0).rawFile().header();
		FrameMatrix fmatrix = new FrameMatrix(frameLists, rHeader.rgbBands().getWithin(rHeader.bandCount().value));
		setBandNames(rHeader, fmatrix);
		return fmatrix;
	}

	private static void addMeasurementsToFrameList(BreezeProgress progress, FrameListFromRaw.Reduce reduce,
			List<RtFrameStackList.RealtimeFrameList> frameLists, List<Measurement> measurementList) {
		Measurement firstMeasurement = measurementList.get(0);
		// The group's first measurement supplies max signal, header, workflow and reference
		// settings for a single predictor that is reused for every measurement in the group.
		MaxSignal maxDataSignal = firstMeasurement.getMetaProperties().getMaxSignal(new MaxSignal(0.0F));
		RawHeader rHeader = firstMeasurement.rawFile().header();
		RtFramePredictor predict = new RtFramePredictor(progress, rHeader.bandCount(), new PixelWidth(
				rHeader.pixelWidth().value / reduce.x), rHeader.bandNames(), maxDataSignal,
				new RtFramePredictor.FramePoolSettings(true),
				firstMeasurement.getWorkflow(), firstMeasurement.getRefSettings(null));

		int count = 1;
		for (Measurement measurement1 : measurementList) {
			// Abort is checked before each measurement and ends the whole load with a cancellation
			// exception.
			if (progress.isAborted()) {
				throw new BreezeProgress.ProgressActionCancelledException();
			}
			progress.setInfoText("Loading " + measurement1.getName() + " (" + count + " of "
					+ measurementList.size() + ")");
			frameLists.add(readReferenceOrRawFrameMatrix(progress, predict, measurement1, reduce)
					.getReferenceOrRawFrameList());
			count++;
		}
	}

	public static FrameMatrix readReferenceOrRawFrameMatrix(BreezeProgress progress, Measurement m1,
			RtFramePredictor.RefSettings refSettings) {
		MaxSignal maxDataSignal = m1.getMetaProperties().getMaxSignal(new MaxSignal(0.0F));
		RawHeader rHeader = m1.rawFile().header();

		FrameListFromRaw.Reduce reduce = refSettings.reduce;
		// Integer division can drop the reduced width to zero (width 4, reduce 8 gives 0);
		// reduction then falls back to 1 so the predictor keeps at least one pixel.
		if (rHeader.pixelWidth().value / reduce.x < 1) {
			reduce = new FrameListFromRaw.Reduce(1);
		}

		Workflow workflow = m1.getWorkflow();
		RtFramePredictor predict = new RtFramePredictor(progress, rHeader.bandCount(), new PixelWidth(
				rHeader.pixelWidth().value / reduce.x), rHeader.bandNames(), maxDataSignal,
				new RtFramePredictor.FramePoolSettings(true),
				workflow, refSettings);
		List tm = TransformationParameter
				.getTransformationModules(workflow.getExplorePixelFilter(), predict.getBlocks());
		// Transformation modules from the workflow's pixel filter run after the
		// absolute-reference-or-raw stage, and only when at least one exists.
		if (tm.size() > 0) {
			predict.add(predict.getAbsRefOrRawHolder(), new RtTransformationModuleHolder(tm, rHeader.bandCount(),
					new PixelWidth(rHeader.pixelWidth().value / reduce.x), rHeader.bandNames(), predict.getBlocks(), true));
		}
		progress.setInfoText("Loading " + m1.getName());
		RtFrameStackList wslist = readReferenceOrRawFrameMatrix(progress, predict, m1, reduce);
		FrameMatrix wsMatrix = new FrameMatrix(wslist.getReferenceOrRawFrameList(), rHeader.rgbBands()
				.getWithin(rHeader.bandCount().value));
		wsMatrix.setImage(m1.isRgbData());
		setBandNames(rHeader, wsMatrix);
		return wsMatrix;
	}

	/**
	 * Reads the prediction file of the measurement and appends its bands as new matrices. The
	 * return value is the index of the first appended band. If the file is missing, only a stack
	 * trace is printed and nothing is added, so the count still equals the returned index.
	 */
	public int addPredictionMatrix(Measurement m1, FrameListFromRaw.Reduce reduce) {
		int before = getMatrixCount();
		try {
			CachedRawFile rawFile = new CachedRawFile(m1, new MeasurementFileLocation.Prediction(), reduce);
			List<RawFrame> frames = rawFile.readFrames();
			RawHeader rHeader = rawFile.header();
			readData(frames, frames.get(0).getColumns(), frames.get(0).getRows());
			BandNames bandNames = rHeader.bandNames();
			// New matrices are named with exact header names, without the interpolation used by
			// setBandNames.
			for (int i = before; i < getMatrixCount(); i++) {
				getMatrixAt(i).setName(bandNames.get(i - before));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return before;
	}

	private static void setBandNames(RawHeader rHeader, FrameMatrix wsMatrix) {
		BandNames bandNames = rHeader.bandNames();
		for (int i = 0; i < wsMatrix.getMatrixCount(); i++) {
			// getOrInterpolate is used so that every band matrix gets a name even where the
			// header's name list does not directly cover that index.
			wsMatrix.getMatrixAt(i).setName(bandNames.getOrInterpolate(i));
		}
	}

	/**
	 * Each frame is optionally reduced, then run through the predictor together with its running
	 * frame number and the references. When the predictor uses references, each of the four
	 * reference kinds is loaded from its file if that file exists and otherwise replaced by its
	 * empty variant; when it does not, all four are passed as null.
	 */
	public static RtFrameStackList readReferenceOrRawFrameMatrix(BreezeProgress progress, RtFramePredictor predict,
			Measurement m1, FrameListFromRaw.Reduce reduce) {
		try {
			SpectralReference.WhiteReference wr = null;
			SpectralReference.DarkReference dr = null;
			SpectralReference.DarkReferenceAfter drAfter = null;
			SpectralReference.DarkReferenceWr drWr = null;
			if (predict.getReferenceType().using()) {
				if (new MeasurementFileLocation.WhiteRef().file(m1).exists()) {
					wr = new SpectralReference.WhiteReference(m1, reduce);
				} else {
					wr = new SpectralReference.EmptyWhiteReference();
				}
				if (new MeasurementFileLocation.DarkRef().file(m1).exists()) {
					dr = new SpectralReference.DarkReference(m1, reduce);
				} else {
					dr = new SpectralReference.EmptyDarkReference();
				}
				if (new MeasurementFileLocation.DarkRefAfter().file(m1).exists()) {
					drAfter = new SpectralReference.DarkReferenceAfter(m1, reduce);
				} else {
					drAfter = new SpectralReference.EmptyDarkReferenceAfter();
				}
				if (new MeasurementFileLocation.DarkRefWr().file(m1).exists()) {
					drWr = new SpectralReference.DarkReferenceWr(m1, reduce);
				} else {
					drWr = new SpectralReference.EmptyDarkReferenceWr();
				}
			}
			SpectralReference.RtReferences references = new SpectralReference.RtReferences(wr, dr, drAfter, drWr);
			RawFile rawFile = m1.rawFile();
			int number = 0;
			List frames = new ArrayList<>();
			// Frame-based raw files are read in one go; other files are streamed through a
			// FrameReader that try-with-resources closes even when the predictor throws.
			if (rawFile instanceof FramesRawFile) {
				List<RawFrame> rawFrames = rawFile.readFrames();
				for (RawFrame rawFrame : rawFrames) {
					if (reduce.x != 1) {
						rawFrame = rawFrame.recudeFrame(reduce);
					}
					frames.add(predict.apply(rawFrame, number, references, m1));
					number++;
				}
			} else {
				try (FrameReader.FrameIterator iterator = new FrameReader(rawFile.file(), rawFile.header(), null, true,
						reduce, rawFile.getBadPixels()).iterator()) {
					while (iterator.hasNext()) {
						Frame rawFrame = iterator.next();
						if (reduce.x != 1) {
							rawFrame = rawFrame.recudeFrame(reduce);
						}
						frames.add(predict.apply(rawFrame, number, references, m1));
						number++;
					}
				}
			}
			return new RtFrameStackList(frames);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a band × pixel matrix in which each entry is the mean of that band and pixel over
	 * all N frame rows: frame values 3 and 5 give (3+5)·(1/2) = 4. Sums are built up in the new
	 * matrix and scaled once at the end.
	 */
	public MVmatrix createAverage() {
		AbstractDataMatrix firstMatrix = getMatrixAt(0);
		int M = firstMatrix.getK();
		int k = getK();
		int N = firstMatrix.getN();
		MVmatrix newMatrix = new MVmatrix(k, M);
		Matrix average = newMatrix.getInternalMatrixPublic();
		for (int b = 0; b < k; b++) {
			Matrix bValues = ((MVmatrixFloat) getMatrixAt(b)).getInternalMatrixPublic();
			for (int m = 0; m < M; m++) {
				for (int n = 0; n < N; n++) {
					average.set(b, m, average.get(b, m) + bValues.get(n, m));
				}
			}
		}
		average.scale(1. / N);
		return newMatrix;
	}

	/**
	 * Returns the first band matrix with this name. An unknown name also yields 0, the same as a
	 * match on the first matrix.
	 */
	public int getMatrixIndex(String string) {
		for (int i = 0; i < getMatrixCount(); i++) {
			if (getMatrixAt(i).getName().equals(string)) {
				return i;
			}
		}
		return 0;
	}

	public BandNames getBandNames() {
		List<String> names = new ArrayList<>();
		for (int k = 0; k < getMatrixCount(); k++) {
			names.add(getMatrixAt(k).getName());
		}
		return new BandNames(names);
	}

	/**
	 * Without an attached case, 1 is reported as the reduction factor.
	 */
	public int getReduce() {
		Case c = getCase();
		if (c != null) {
			return c.getReduce();
		}
		return 1;
	}

}
