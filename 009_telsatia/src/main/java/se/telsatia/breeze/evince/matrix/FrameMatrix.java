/*
 * Builds a layered float matrix with one layer per spectral band, where rows are frames and
 * columns are pixels, from captured measurement frames. The static readers run each measurement's
 * raw frames through an RtFramePredictor, with optional white and dark references and pixel
 * reduction, and pass the resulting frame lists to the constructors. The constructors copy values
 * into per-band layers that addMatrices creates. When several measurements are loaded together,
 * their lists are tiled into a grid and includeMatrix marks the cells that hold real pixels;
 * initiateCaseAndDataSet later copies that mask into the data set. Band names from the raw header
 * are attached once a matrix is built.
 */
package se.telsatia.breeze.evince.matrix;

import java.io.FileNotFoundException;
import java.io.IOException;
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
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.FrameReader;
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
import se.telsatia.breeze.frontend.main.settings.testscan.TestScanRealTimePanel;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.mtj.DenseMatrixFloat;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrixFloat;

public class FrameMatrix extends LayerMatrix {

	/**
	 * Set only by the grid constructor and null otherwise; true where a frame pixel was copied,
	 * false for padding cells of the grid.
	 */
	private boolean[][] includeMatrix;

	public FrameMatrix(RandomInputStream in, MapProperty mp) throws IOException {
		super(in, mp);
	}

	/**
	 * The first frame's columns are used as the pixel width and its rows as the band count, so an
	 * empty list fails on get(0).
	 */
	public FrameMatrix(List<? extends RawFrame> frames) {
		super(new int[0]);
		RawFrame firstFrame = frames.get(0);
		readData(frames, firstFrame.getColumns(), firstFrame.getRows());
	}

	public FrameMatrix(RtFrameStackList.RealtimeFrameList frameList, int[] defaultBand) {
		super(defaultBand);
		readData(frameList, frameList.getWidth(), frameList.getBandCount());
	}

	public FrameMatrix(List<RtFrameStackList.RealtimeFrameList> frameLists, int[] defaultBand) {
		super(defaultBand);
		// Tiles the frame lists into a square grid, each cell sized by its row's and column's largest list
		int rows, columns;
		// The grid is the smallest square that holds every list: for example, 5 lists give sqrt
		// 2.236, so a 3x3 grid whose last 4 cells stay null.
		double sqrt = Math.sqrt(frameLists.size());
		rows = columns = (int) Math.ceil(sqrt);
		int[] maxHeight = new int[rows];
		int[] maxWidth = new int[columns];
		int index = 0;
		RtFrameStackList.RealtimeFrameList[][] frameListMatrix = new RtFrameStackList.RealtimeFrameList[rows][columns];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				if (index < frameLists.size()) {
					frameListMatrix[r][c] = frameLists.get(index++);
					// A cell is as tall as its list has frames (one matrix row per frame) and as
					// wide as its pixel width; each grid row and column takes its largest cell.
					maxHeight[r] = Math.max(maxHeight[r], frameListMatrix[r][c].size());
					maxWidth[c] = Math.max(maxWidth[c], frameListMatrix[r][c].getWidth().value);
				}
			}
		}
		int totColumns = 0;
		for (int c = 0; c < columns; c++) {
			totColumns += maxWidth[c];
		}
		int totRows = 0;
		for (int r = 0; r < rows; r++) {
			totRows += maxHeight[r];
		}
		
		// Every list is copied with the first list's band count.
		BandCount bandCount = frameLists.get(0).getBandCount();
		DenseMatrixFloat[] matrices = addMatrices(bandCount.value, totRows, totColumns);
		includeMatrix = new boolean[totRows][totColumns];
		int rowOffset = 0;
		for (int r = 0; r < rows; r++) {
			int colOffset = 0;
			for (int c = 0; c < columns; c++) {
				if (frameListMatrix[r][c] != null) {
					int frameIndex = 0;
					for (RtFrame frame : frameListMatrix[r][c]) {
						int frameColumns = frame.getColumns().value;
						int row = rowOffset + frameIndex;
						for (int p = 0; p < frameColumns; p++) {
							int col = colOffset + p;
							// For pixel p, block[p] picks which FloatMatrix holds it and index[p]
							// its column there; the band w is the row.
							int findex = frame.index[p];
							FloatMatrix matrix = frame.floatMatrix[frame.block[p]];
							for (int w = 0; w < bandCount.value; w++) {
								matrices[w].set(row, col, matrix.get(w, findex));
							}
							// Cells that are never written keep 0 in the layers and false here,
							// which lets padding be excluded later.
							includeMatrix[row][col] = true;
						}
						frameIndex++;
					}
				}
				// Offsets advance by the maximum width even past empty cells, so columns stay
				// aligned: widths {100, 80} put the second grid column at column 100.
				colOffset += maxWidth[c];
			}
			rowOffset += maxHeight[r];
		}
	}

	public boolean isOrigMatrix() {
		return true;
	}

	/**
	 * Adds a new layer per band rather than replacing existing ones, which is how
	 * addPredictionMatrix appends layers. Each layer has numberOfFrames rows and pixelWidth
	 * columns, and the value for frame i and pixel p goes to data[i + p * numberOfFrames]: with 10
	 * frames, pixel 3 of frame 2 lands at index 32. RtThreader splits the frames into start/end
	 * ranges, and each range writes only its own frames' indexes.
	 */
	public void readData(final List<? extends Frame> frames, final PixelWidth pixelWidth,
			final BandCount bandCount) {
		Frame frame0 = frames.get(0);
		final int numberOfFrames = frames.size();
		final int numberOfBands = bandCount.value;
		final int numberOfPixels = pixelWidth.value;
		final DenseMatrixFloat[] matrices = addMatrices(numberOfBands, numberOfFrames, pixelWidth.value);

		if (frame0 instanceof RtFrame) {
			// The block and index mapping of the first frame is applied to every frame in the
			// list.
			final int[] block = ((RtFrame) frame0).block;
			final int[] idx = ((RtFrame) frame0).index;
			new RtThreader() {
				@Override
				protected void doOp(boolean isMainThread, int start, int end) {
					for (int i = start; i < end; i++) {
						RtFrame frame = (RtFrame) frames.get(i);
						FloatMatrix[] floatMatrix = frame.floatMatrix;
						for (int w = 0; w < numberOfBands; w++) {
							float[] matrix = matrices[w].data;
							for (int p = 0, pOffset = 0; p < numberOfPixels; p++, pOffset += numberOfFrames) {
								matrix[i + pOffset] = floatMatrix[block[p]].get(w, idx[p]);
							}
						}
					}
				}
			}.execute(numberOfFrames);
		} else {
			DataSize type = frame0.getType();
			if (type.equals(DataSize.BYTE_1)) {
				new RtThreader() {
					@Override
					protected void doOp(boolean isMainThread, int start, int end) {
						for (int i = start; i < end; i++) {
							Frame frame = frames.get(i);
							byte[][] bframe = ((ByteFrame) frame).origframe;
							for (int w = 0; w < numberOfBands; w++) {
								float[] matrix = matrices[w].data;
								byte[] bfw = bframe[w];
								// Masking with 0xFF reads bytes as unsigned, so byte -1 becomes
								// 255.
								for (int p = 0, pOffset = 0; p < numberOfPixels; p++, pOffset += numberOfFrames)
									matrix[i + pOffset] = 0xFF & bfw[p];
							}
						}
					}
				}.execute(numberOfFrames);
			} else if (type.equals(DataSize.SHORT_2)) {
				new RtThreader() {
					@Override
					protected void doOp(boolean isMainThread, int start, int end) {
						for (int i = start; i < end; i++) {
							Frame frame = frames.get(i);
							short[][] sframe = ((ShortFrame) frame).origframe;
							for (int w = 0; w < numberOfBands; w++) {
								float[] matrix = matrices[w].data;
								short[] sfw = sframe[w];
								// Masking with 0xFFFF reads shorts as unsigned, so short -1
								// becomes 65535.
								for (int p = 0, pOffset = 0; p < numberOfPixels; p++, pOffset += numberOfFrames) {
									matrix[i + pOffset] = 0xFFFF & sfw[p];
								}
							}
						}
					}
				}.execute(numberOfFrames);
			} else if (type.equals(DataSize.FLOAT_4)) {
				new RtThreader() {
					@Override
					protected void doOp(boolean isMainThread, int start, int end) {
						for (int i = start; i < end; i++) {
							Frame frame = frames.get(i);
							float[][] fframe = ((FloatFrame) frame).origframe;
							for (int w = 0; w < numberOfBands; w++) {
								float[] matrix = matrices[w].data;
								float[] ffw = fframe[w];
								for (int p = 0, pOffset = 0; p < numberOfPixels; p++, pOffset += numberOfFrames)
									matrix[i + pOffset] = ffw[p];
							}
						}
					}
				}.execute(numberOfFrames);
			} else {
				// Any other data size falls back to reading each value through getFrameValue.
				new RtThreader() {
					@Override
					protected void doOp(boolean isMainThread, int start, int end) {
						for (int i = start; i < end; i++) {
							Frame frame = frames.get(i);
							for (int w = 0; w < numberOfBands; w++) {
								float[] matrix = matrices[w].data;
								for (int p = 0, pOffset = 0; p < numberOfPixels; p++, pOffset += numberOfFrames)
									matrix[i + pOffset] = frame.getFrameValue(w, p);
							}
						}
					}
				}.execute(numberOfFrames);
			}
		}
	}

	/**
	 * Each band's MVmatrixFloat is registered with addMatrix and told the band count through
	 * setFoldN; the returned internal dense matrices let callers write straight into their data
	 * arrays.
	 */
	private DenseMatrixFloat[] addMatrices(int bands, int rows, int cols) {
		DenseMatrixFloat[] matrices = new DenseMatrixFloat[bands];
		for (int i = 0; i < bands; i++) {
			MVmatrixFloat matrix = new MVmatrixFloat(rows, cols);
			matrix.setFoldN(bands);
			addMatrix(matrix);
			matrices[i] = (DenseMatrixFloat) matrix.getInternalMatrixPublic();
		}
		return matrices;
	}

	public void initiateCaseAndDataSet(Case cse, DataSet dataSet, RtFramePredictor.RefSettings refSettings) {
		if (includeMatrix != null) {
			ObservationInfo obsDataInfo = dataSet.getObsDataInfo();
			InnerColumnBoolean incExc = (InnerColumnBoolean) obsDataInfo.getPrimaryColumnByType(1);
			int index = 0;
			// The mask is flattened column by column, all rows of column 0 first, so in a 2-row
			// mask cell (r, c) goes to index c * 2 + r.
			for (int c = 0; c < includeMatrix[0].length; c++) {
				for (boolean[] element : includeMatrix) {
					incExc.setValueBool(index++, element[c]);
				}
			}

		}
		// Calibration type 2 is used when converting to reflectance and 1 for any other
		// conversion; the case is left untouched when no reference is used.
		if (refSettings.referenceType.using()) {
			if (refSettings.convertTo.equals(RtFramePredictor.ReferenceConvertTo.Reflectance))
				cse.setCalibrationType((byte) 2);
			else
				cse.setCalibrationType((byte) 1);
		}

	}

	/**
	 * Measurements are split into groups that each share one predictor, with one progress step per
	 * group. Each measurement becomes one frame list and so one cell of the grid. The default
	 * bands and band names come from the first measurement's header.
	 */
	public static FrameMatrix readReferenceOrRawFrameMatrix(final BreezeProgress pManager,
			List<Measurement> measurements, final FrameListFromRaw.Reduce reduce) {
		List<RtFrameStackList.RealtimeFrameList> frameLists = new ArrayList<>();
		List<ApplyChanges.MeasurementList> lists = ApplyChanges.MeasurementList.splitMeasurementsIntoSpecificLists(measurements);
		int groupIndex = pManager.setGroupMaximumAndReset(lists.size());
		for (ApplyChanges.MeasurementList list : lists) {
			addMeasurementsToFrameList(pManager, reduce, frameLists, list.getMeasurements());
			pManager.incStepGroup(groupIndex);
		}
		RawHeader firstHeader = measurements.get(0).rawFile().header();
		FrameMatrix matrix = new FrameMatrix(frameLists, firstHeader.rgbBands().getWithin(firstHeader.bandCount().value));
		setBandNames(firstHeader, matrix);
		return matrix;
	}

	private static void addMeasurementsToFrameList(final BreezeProgress pManager, final FrameListFromRaw.Reduce reduce,
			List<RtFrameStackList.RealtimeFrameList> frameLists, List<Measurement> measurements) {
		Measurement m0 = measurements.get(0);
		MaxSignal maxSignal = m0.getMetaProperties().getMaxSignal(new MaxSignal(0.0F));
		RawHeader header = m0.rawFile().header();
		// The predictor's pixel width is the header width divided by reduce.x in integer division,
		// matching the reduced frames it will receive.
		RtFramePredictor framePredictor = new RtFramePredictor(pManager, header.bandCount(),
				new PixelWidth(header.pixelWidth().value / reduce.x), header.bandNames(), maxSignal, new RtFramePredictor.FramePoolSettings(true),
				m0.getWorkflow(), m0.getRefSettings(null));
		int index = 1;
		for (Measurement measurement : measurements) {
			// Checked before each measurement so a cancelled progress stops loading with
			// ProgressActionCancelledException.
			if (pManager.isAborted())
				throw new BreezeProgress.ProgressActionCancelledException();
			pManager.setInfoText(
					"Loading " + measurement.getName() + " (" + index + " of " + measurements.size() + ")");
			frameLists.add(readReferenceOrRawFrameMatrix(pManager, framePredictor, measurement, reduce)
					.getReferenceOrRawFrameList());
			index++;
		}
		framePredictor.stop();
	}

	public static FrameMatrix readReferenceOrRawFrameMatrix(final BreezeProgress pManager, Measurement measurement,
			RtFramePredictor.RefSettings refSettings) {
		MaxSignal maxSignal = measurement.getMetaProperties().getMaxSignal(new MaxSignal(0.0F));
		RawHeader header = measurement.rawFile().header();
		FrameListFromRaw.Reduce reduce = refSettings.reduce;
		// If reduce.x exceeds the pixel width the division gives 0, so reduction falls back to 1:
		// a width of 8 with reduce 16 is loaded unreduced.
		if (header.pixelWidth().value / reduce.x < 1) {
			reduce = new FrameListFromRaw.Reduce(1);
		}
		Workflow workflow = measurement.getWorkflow();
		RtFramePredictor framePredictor = new RtFramePredictor(pManager, header.bandCount(),
				new PixelWidth(header.pixelWidth().value / reduce.x), header.bandNames(), maxSignal, new RtFramePredictor.FramePoolSettings(true),
				workflow, refSettings);
		List<RtModule> list = TransformationParameter.getTransformationModules(workflow.getExplorePixelFilter(),
				framePredictor.getBlocks());
		// The workflow's pixel-filter transformations are added after the
		// absolute-reference-or-raw holder, and only when there is at least one.
		if (list.size() > 0)
			framePredictor.add(framePredictor.getAbsRefOrRawHolder(),
					new RtTransformationModuleHolder(list, header.bandCount(), new PixelWidth(header.pixelWidth().value / reduce.x), header.bandNames(),
							framePredictor.getBlocks(), true));
		pManager.setInfoText("Loading " + measurement.getName());
		RtFrameStackList frameList = readReferenceOrRawFrameMatrix(pManager, framePredictor, measurement, reduce);
		FrameMatrix matrix = new FrameMatrix(frameList.getReferenceOrRawFrameList(),
				header.rgbBands().getWithin(header.bandCount().value));
		matrix.setImage(measurement.isRgbData());
		framePredictor.stop();
		setBandNames(header, matrix);
		return matrix;
	}

	/**
	 * Returns the index of the first added layer: with 3 existing layers and a 2-band prediction
	 * file it returns 3 and names layers 3 and 4 from the prediction header. If the prediction
	 * file is missing, the stack trace is printed, no layers are added and the current count is
	 * still returned.
	 */
	public int addPredictionMatrix(Measurement measurement, FrameListFromRaw.Reduce reduce) {
		int matrixCount = getMatrixCount();
		try {
			CachedRawFile predictionRawFile = new CachedRawFile(measurement, new MeasurementFileLocation.Prediction(), reduce);
			List<RawFrame> predictionFrames = predictionRawFile.readFrames();
			RawHeader header = predictionRawFile.header();
			readData(predictionFrames, predictionFrames.get(0).getColumns(), predictionFrames.get(0).getRows());
			BandNames bandNames = header.bandNames();
			for (int i = matrixCount; i < getMatrixCount(); i++) {
				getMatrixAt(i).setName(bandNames.get(i - matrixCount));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return matrixCount;
	}

	private static void setBandNames(RawHeader header, FrameMatrix matrix) {
		BandNames bandNames = header.bandNames();
		for (int i = 0; i < matrix.getMatrixCount(); i++) {
			// getOrInterpolate is used because the matrix may have a different number of layers
			// than the header lists names.
			matrix.getMatrixAt(i).setName(bandNames.getOrInterpolate(i));
		}
	}

	/**
	 * Runs every frame of one measurement through the predictor and collects the resulting frame
	 * stacks in capture order.
	 */
	public static RtFrameStackList readReferenceOrRawFrameMatrix(BreezeProgress pManager,
			RtFramePredictor framePredictor, Measurement measurement, FrameListFromRaw.Reduce reduce) {
		try {
			SpectralReference.WhiteReference whiteReference = null;
			SpectralReference.DarkReference darkReference = null;
			// References are built only when the predictor uses a reference type; a missing white
			// or dark file gives an empty reference object, and otherwise both stay null.
			if (framePredictor.getReferenceType().using()) {
				if (new MeasurementFileLocation.WhiteRef().file(measurement).exists())
					whiteReference = new SpectralReference.WhiteReference(measurement, reduce);
				else
					whiteReference = new SpectralReference.EmptyWhiteReference();
				if (new MeasurementFileLocation.DarkRef().file(measurement).exists())
					darkReference = new SpectralReference.DarkReference(measurement, reduce);
				else
					darkReference = new SpectralReference.EmptyDarkReference();
			}

			RawFile rawFile = measurement.rawFile();
			int capturedFramesCountThisMeasurement = 0;
			List<RtFrameStack> frameStacks = new ArrayList<>();

			// Frames of this raw file type are read as a list at once; other files are streamed
			// through a FrameReader iterator that try-with-resources closes.
			if (rawFile instanceof TestScanRealTimePanel.FramesRawFile) {
				for (RawFrame frame : rawFile.readFrames()) {
					if (reduce.x != 1)
						frame = frame.recudeFrame(reduce);
					frameStacks.add(framePredictor.apply(frame, capturedFramesCountThisMeasurement, whiteReference,
							darkReference, measurement));
					// Counts frames within this measurement and is passed to the predictor as the
					// frame's position.
					capturedFramesCountThisMeasurement++;
				}
			} else {
				try (FrameReader.FrameIterator iterator = new FrameReader(rawFile.file(), rawFile.header(), null, true, reduce,
						rawFile.getBadPixels()).iterator()) {
					while (iterator.hasNext()) {
						Frame frame = iterator.next();
						if (reduce.x != 1)
							frame = frame.recudeFrame(reduce);
						frameStacks.add(framePredictor.apply(frame, capturedFramesCountThisMeasurement, whiteReference,
								darkReference, measurement));
						capturedFramesCountThisMeasurement++;
					}
				}
			}
			return new RtFrameStackList(frameStacks);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Averages every band over all lines into a bands x pixels matrix: the sums are built in place
	 * and then scaled by 1/lines, so lines with values 1, 2, 3 and 6 give 12/4 = 3. Pixel and line
	 * counts come from layer 0, and padding zeros in a grid matrix count toward the mean.
	 */
	public MVmatrix createAverage() {
		AbstractDataMatrix dm0 = getMatrixAt(0);
		int pixels = dm0.getK();
		int bands = getK();
		int lines = dm0.getN();

		MVmatrix avg = new MVmatrix(bands, pixels);
		Matrix m = avg.getInternalMatrixPublic();
		for (int b = 0; b < bands; b++) {
			Matrix dm = ((MVmatrixFloat) getMatrixAt(b)).getInternalMatrixPublic();
			for (int p = 0; p < pixels; p++) {
				for (int l = 0; l < lines; l++) {
					double v1 = m.get(b, p);
					double v2 = dm.get(l, p);
					m.set(b, p, v1 + v2);
				}
			}
		}
		m.scale(1.0 / lines);

		return avg;
	}

	/**
	 * Returns 0 when no layer has the name, which is the same result as a match on the first
	 * layer.
	 */
	public int getMatrixIndex(String name) {
		for (int i = 0; i < getMatrixCount(); i++)
			if (getMatrixAt(i).getName().equals(name))
				return i;

		return 0;
	}

	/**
	 * Uses the reduce factor from the case and 1 when no case is set.
	 */
	public int getReduce() {
		Case c = getCase();
		if (c != null)
			return c.getReduce();
		else
			return 1;
	}
}
