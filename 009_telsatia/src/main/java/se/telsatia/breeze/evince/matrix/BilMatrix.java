package se.telsatia.breeze.evince.matrix;

import java.io.IOException;
import java.util.List;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

/**
 * The Class BilMatrix.
 */
public class BilMatrix extends AbstractDataMatrix{

	/** The list. */
	private List<? extends Frame> frames;
	
	/** The number of frames. */
	protected int noFrames;
	
	/** The pixels per frame. */
	protected int pixels;
	
	/** The bands. */
	protected int bands;
	
	/** The n. */
	private int n;

	/**
	 * Instantiates a new bil matrix.
	 *
	 * @param dimensions the dimensions
	 */
	public BilMatrix(int[] dimensions) {
		// The dimensions argument is not used; sizes are set only by setFrames, which must be
		// called before any other access.
		super("BilMatrix");
	}
	
	/**
	 * Sets the frames.
	 *
	 * @param list the new frames
	 */
	public void setFrames(List<? extends Frame> list) {
		this.frames = list;
		this.noFrames = list.size();
		
		// Pixels and bands are taken from the first frame only: frame columns are pixels and frame
		// rows are bands. The list must not be empty, and all frames are assumed to be the same
		// size.
		Frame frame = list.get(0);
		pixels = frame.getColumns().value;
		bands = frame.getRows().value;
		
		// Each frame gives one observation per pixel, so 100 pixels over 5 frames give N = 500.
		n = pixels * noFrames;
		setFoldN(noFrames);
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix#getTreeType()
	 */
	@Override
	public byte getTreeType() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix#clone()
	 */
	@Override
	public Object clone() {
		return null;
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix#createTableModel(boolean)
	 */
	@Override
	public SimpleTableModel createTableModel(boolean primary) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see se.telsatia.map.data.DataMatrix#getColumnDescription(int, int)
	 */
	@Override
	public String getColumnDescription(int col, int position) {
		return null;
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.data.DataMatrix#getK()
	 */
	@Override
	public int getK() {
		return bands;
	}
	
	/* (non-Javadoc)
	 * @see se.telsatia.map.data.DataMatrix#getN()
	 */
	@Override
	public int getN() {
		return n;
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.data.DataMatrix#getRowDescription(int, int)
	 */
	@Override
	public String getRowDescription(int row, int position) {
		return null;
	}
	
	/**
	 * This delegates to getValue, so an override in a subclass applies here too.
	 */
	public final double getFoldValue(int row, int col){
		return getValue(row, col);
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.data.DataMatrix#getValue(int, int)
	 */
	@Override
	public double getValue(int row, int col){
		// Rows interleave frames within each band: row = band * noFrames + frame. For example,
		// with 5 frames, row 12 is band 2 of frame 2, read at pixel col.
		int band = row/noFrames;
		int presicion = row%noFrames;
		if (presicion < frames.size()) {
			return frames.get(presicion).getFrameValue(col, band);
		}
		return 15;
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.data.DataMatrix#isModel()
	 */
	@Override
	public boolean isModel() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see se.telsatia.map.data.DataMatrix#setKInfo(int, int, java.lang.String)
	 */
	@Override
	public void setKInfo(int colPrecision, int band, String information) {
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.data.DataMatrix#setNInfo(int, int, java.lang.String)
	 */
	@Override
	public void setNInfo(int colPrecision, int n, String information) {}

	/* (non-Javadoc)
	 * @see se.telsatia.map.data.DataMatrix#setValue(int, int, double, boolean)
	 */
	@Override
	public void setValue(int row, int col, double value, boolean skipListener) {}

	/* (non-Javadoc)
	 * @see se.telsatia.map.data.DataMatrix#setValue(int, int, double)
	 */
	@Override
	public void setValue(int row, int col, double value) {}

	/* (non-Javadoc)
	 * @see se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix#ClearChild()
	 */
	@Override
	protected void ClearChild() throws IOException {}

	/* (non-Javadoc)
	 * @see se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix#LoadChild(se.telsatia.map.common.RandomInputStream)
	 */
	@Override
	protected void LoadChild(RandomInputStream in) throws IOException {}

	/* (non-Javadoc)
	 * @see se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix#SaveChild(se.telsatia.map.common.RandomOutputStream)
	 */
	@Override
	protected void SaveChild(RandomOutputStream out) throws IOException {}

	/* (non-Javadoc)
	 * @see se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix#getDataInfo(int)
	 */
	@Override
	public AbstractDataInfo getDataInfo(int row) {
		return null;
	} 
	
	/**
	 * The Class RtFrameBilMatrix.
	 */
	public static class RtFrameBilMatrix extends BilMatrix {

		/** The list. */
		private RtFrame[] frames;
		
		/** The block. */
		private int[] block;
		
		/** The index. */
		private int[] index;
		
		/**
		 * Instantiates a new rt frame bil matrix.
		 *
		 * @param dimensions the dimensions
		 */
		public RtFrameBilMatrix(int[] dimensions) {
			super(dimensions);
		}
		
		/**
		 * Sets the frames.
		 *
		 * @param list the new frames
		 */
		public void setFrames(List<? extends Frame> list) {
			super.setFrames(list);
			// The frames are copied into an array so that getValue avoids a list lookup and a cast
			// on every read.
			frames = new RtFrame[list.size()];
		
			for (int i=0; i<list.size(); i++)
				frames[i] = (RtFrame)list.get(i);
			
			RtFrame frame = frames[0];
			// The block and index tables of the first frame are used for all frames: block[band]
			// selects the float matrix and index[band] the row within it.
			block = frame.block;
			index = frame.index;
		}
		
		/* (non-Javadoc)
		 * @see se.telsatia.breeze.evince.matrix.BilMatrix#getValue(int, int)
		 */
		@Override
		public double getValue(int row, int col){
			// This uses the same row decomposition as the parent, but reads straight from the
			// frame's float matrix at (col, index[band]).
			int band = row/noFrames;
			int presicion = row%noFrames;
			return frames[presicion].floatMatrix[block[band]].get(col, index[band]);
		}
	}
}
