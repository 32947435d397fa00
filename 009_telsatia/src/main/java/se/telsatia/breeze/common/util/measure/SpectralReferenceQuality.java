/*
 * Grades a white or dark spectral reference from its per-frame matrices, ending in a
 * ReferenceState and, on failure, a message. The private base constructor derives three
 * statistics: per-column 95th-percentile values, the spread of column means across frames, and
 * that spread's maximum as a percent of MaxSignal. Each subclass computes any extra statistics and
 * then calls checkQuality at the end of its own constructor, because state and message stay null
 * until that call. checkQuality applies the shared 5% line-variation limit first and the
 * subclass's checkQualityLocal second, turning any thrown exception into Error with its message.
 * Warning is never assigned in the shown code.
 */
package se.telsatia.breeze.common.util.measure;

import java.io.File;
import java.util.Arrays;

import org.jblas.FloatMatrix;
import org.jblas.MatrixFunctions;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.MaxSignal;

public abstract class SpectralReferenceQuality
{
	private final SpectralReference reference;
	/**
	 * One row with one entry per column: the sample standard deviation, across frames, of each
	 * frame's mean for that column.
	 */
	private final FloatMatrix stdevLines;
	private final float stderrLinesMaxPercent; // Max of stdev across lines in % of max signal
	private final Top95PercentMaxValues maxValues;
	protected ReferenceState state;
	protected String message;
	/**
	 * Half-open column range [start, end) used when taking maxima and pixel statistics; null means
	 * the whole line is used.
	 */
	private final int[] edges;

	public enum ReferenceState
	{
		Good, Warning, Error;
		
		/**
		 * Matching ignores case, so "error" yields Error; null or any unrecognised text falls
		 * through to Good instead of failing.
		 */
		public static ReferenceState parse(String state)
		{
			for (ReferenceState aState:values())
			{
				if (aState.name().equalsIgnoreCase(state))
					return aState;
			}
			return ReferenceState.Good;
		}
	}
	
	/**
	 * Every frame is expected to have as many columns as the first frame, since all line buffers
	 * are sized from matrix[0].
	 */
	private SpectralReferenceQuality(SpectralReference aReference, MaxSignal maxSignal, int[] edges)
	{
		reference = aReference;
		this.edges = edges;
		FloatMatrix[] matrix = aReference.getMatrix();
		maxValues = new Top95PercentMaxValues(calculateTop95MaxValues(matrix));
		stdevLines = calculateStdevOverLines(matrix, getAverageLine(matrix));
		// Example: a largest column stdev of 40 with MaxSignal 4000 gives 40 / 4000 * 100 = 1%.
		stderrLinesMaxPercent = getMax(stdevLines, edges) / maxSignal.value * 100;
	}

	/**
	 * With edges, only columns from edges[0] up to but excluding edges[1] are scanned, starting
	 * from 0; without edges, the whole line's max is returned.
	 */
	private float getMax(FloatMatrix line, int[] edges)
	{
		if (edges != null)
		{
			float max = 0;
			for (int i = edges[0]; i < edges[1]; i++) {
				max = Math.max(max, line.get(i));
			}
			return max;
		}
		else
		{
			return line.max();
		}
	 }

	/**
	 * State and message are reset on each call, and the local checks run only when the line check
	 * passes, so only the first failing message is kept. Example: stderrLinesMaxPercent 6 gives
	 * Error with "Variation over lines is higher than 5%".
	 */
	protected void checkQuality(MaxSignal maxSignal)
	{
		try 
		{
			state = ReferenceState.Good;
			message = "";
			if (stderrLinesMaxPercent > 5)
				throw new RuntimeException("Variation over lines is higher than 5%");
			else 
				checkQualityLocal(maxSignal);
		}
		catch (Exception e)
		{
			message = e.getMessage();
			state	  = ReferenceState.Error;
		}
	}
	
	protected abstract void checkQualityLocal(MaxSignal maxSignal);
	
	/**
	 * Sums each frame's squared deviation of column means from the average line, then divides by
	 * frame count minus one. Example: two frames whose column means are 10 and 14 around an
	 * average of 12 give (4 + 4) / 1 = 8, so the stdev is about 2.83.
	 */
	private static FloatMatrix calculateStdevOverLines(FloatMatrix[] matrix, FloatMatrix averageLine)
	{
		final FloatMatrix variance = new FloatMatrix(1, matrix[0].columns);

		for (FloatMatrix m:matrix)
		{
			FloatMatrix l = m.columnMeans().sub(averageLine);
			FloatMatrix l2 = MatrixFunctions.powi(l, 2);
			variance.addi(l2);
		}
		variance.divi(matrix.length-1);
		FloatMatrix stdev = MatrixFunctions.sqrt(variance);
		return stdev;
	}
	
	/**
	 * The plain mean, per column, of every frame's column-mean line.
	 */
	private static FloatMatrix getAverageLine(FloatMatrix[] matrix)
	{
		final FloatMatrix averageLine = new FloatMatrix(1, matrix[0].columns);

		for (final FloatMatrix m:matrix)
			averageLine.addi(m.columnMeans());
		averageLine.divi(matrix.length);
		
		return averageLine;
	}
	
	/**
	 * For each column, collects that column's value from every row of every frame, sorts the
	 * values and takes the one at index floor(n * 0.95). Example: 25 frames of 4 rows give 100
	 * values, and index 95 picks the 96th smallest. The buffer is sized from the first frame's row
	 * count, so every frame is expected to have that many rows.
	 */
	private static float[] calculateTop95MaxValues(FloatMatrix[] matrix)
	{
		final float[] tempArray = new float[matrix[0].columns];
		final float[] maxArray = new float[matrix[0].rows*matrix.length];
		
		for (int column = 0; column < matrix[0].columns; column++)
		{
			int listArrayIndex = 0;
			for (int i = 0; i < matrix.length; i++)
			{
				for (int row = 0; row < matrix[i].rows; row++)
				{
					maxArray[listArrayIndex] = matrix[i].get(row, column);
					listArrayIndex++;
				}
			}
			
			// The same buffer is reused for every column; each pass overwrites it completely
			// before sorting.
			Arrays.sort(maxArray);
			tempArray[column] = maxArray[(int) (maxArray.length*0.95)];
		}
		return tempArray;
	}
	
	public FloatMatrix getStdevLines()
	{
		return stdevLines;
	}
	
	public float getStderrLinesMaxPercent()
	{
		return stderrLinesMaxPercent;
	}
	
	public Top95PercentMaxValues getMaxValues()
	{
		return maxValues;
	}	
	
	public ReferenceState getState()
	{
		return state;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public File getFile()
	{
		return reference.file();
	}
	
	public FrameCount getFrameCount()
	{
		return reference.header().frameCount();
	}
	
	public SpectralReference getReference()
	{
		return reference;
	}
	
	public int[] getEdges()
	{
		return edges;
	}
	
	/**
	 * The pixel statistic exists only on the white subclass, so it is appended only for that type.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(", State: " + state);
		sb.append(", Message: " + message);
		sb.append(", Stderr Lines: " + RtDataFormat.toString(getStderrLinesMaxPercent()));
		if (this instanceof WhiteReferenceQuality)
			sb.append(", Stderr Pixels: " + RtDataFormat.toString(((WhiteReferenceQuality)this).getStderrPixelsMaxPercent()));
		return sb.toString();
	}
	
	/**
	 * Adds a check on how evenly the signal spreads across pixels within a frame, measured inside
	 * margins of 10% of the width on each side.
	 */
	public static class WhiteReferenceQuality extends SpectralReferenceQuality
	{
		private final FloatMatrix stdevPixels;
		private final float stderrPixelsMaxPercent; // Max of stdev across pixels in % of max signal		
	
		public WhiteReferenceQuality(SpectralReference whiteReference, MaxSignal maxSignal)
		{
			// The edges are computed from the matrix before the base constructor runs, because the
			// base class uses them for its line maximum; getEdges on the next line reads them
			// back.
			super(whiteReference, maxSignal, WhiteReferenceQuality.getEdgesByPercent(whiteReference.getMatrix(), 0.1));
			stdevPixels = calculateStdevOverPixels(whiteReference.getMatrix(), getEdges());
			stderrPixelsMaxPercent = stdevPixels.max() / maxSignal.value * 100;
			// Called last because checkQualityLocal reads stderrPixelsMaxPercent, which would
			// still be 0 if the check ran from the base constructor.
			checkQuality(maxSignal);
		}
		
		/**
		 * Example: 640 columns times 0.1 gives a border of 64 and the range [64, 576); 90 columns
		 * give a border of 9, which is under 10 and so becomes 0, making the range [0, 90).
		 */
		private static int[] getEdgesByPercent(FloatMatrix[] matrix, double percent)
		{
			int columns = matrix[0].columns;
			int border = (int) (columns*percent);
			if (border < 10) border = 0;
			return new int[] {border, columns-border};
		}
		
		private static int[] findDarkEdges(FloatMatrix[] matrix, MaxSignal maxSignal)
		{
			int columns = matrix[0].columns;
			float darkLevel = (float) (maxSignal.value*0.25);  
			int edgeLeft = 0, edgeRight = columns;
			for (FloatMatrix m:matrix)
			{
				FloatMatrix line = m.columnMeans();
				for (int c = 0; c < columns; ++c)
				{
					if (line.get(c) < darkLevel)
						edgeLeft = Math.max(edgeLeft, c);
					else
						break;
				}
				for (int c = columns-1; c > 0; --c)
				{
					if (line.get(c) < darkLevel)
						edgeRight = Math.min(edgeRight, c);
					else
						break;
				}
			}
			return new int[] {edgeLeft, edgeRight};
		}
		
		/**
		 * For each frame, takes the mean of all samples inside the edges. It then sums the squared
		 * distance of each in-range column mean from that value and divides by width minus one,
		 * giving one stdev per frame.
		 */
		private static FloatMatrix calculateStdevOverPixels(FloatMatrix[] matrix, int[] edges)
		{
			FloatMatrix meanOverPixels = new FloatMatrix(matrix.length);
			for (int i = 0; i < matrix.length; i++)
			{
				meanOverPixels.put(i, mean(matrix[i], edges));
			}
			
			FloatMatrix variance = new FloatMatrix(matrix.length);
			
			for (int i = 0; i < matrix.length; i++) 
			{
				FloatMatrix meanPixels = matrix[i].columnMeans();
				for (int j = edges[0]; j < edges[1]; j++)
				{
					// Squared deviations are summed over every column in the edge range for each
					// frame.
					variance.put(i, variance.get(i) + (float) Math.pow((meanOverPixels.get(i)-meanPixels.get(j)), 2));
				}
			}
			// Example: edges [64, 576) make every frame's sum divided by 576 - 64 - 1 = 511.
			variance.divi(edges[1]-edges[0]-1);
			FloatMatrix stdev = MatrixFunctions.sqrt(variance);
			return stdev;
		}
		
		/**
		 * Averages every row of every column in the edge range; an empty range leaves count at 0,
		 * and 0f / 0 gives NaN.
		 */
		private static float mean(FloatMatrix signal, int[] edges)
		{
			float acc = 0;
			int count = 0;
			for (int column = edges[0]; column < edges[1]; column++)
			{
				for (int row = 0; row < signal.rows; row++)
				{
					acc += signal.get(row, column);
					count++;
				}
			}
			return acc / count;
		}

		public FloatMatrix getStdevPixels()
		{
			return stdevPixels;
		}
		
		public float getStderrPixelsMaxPercent()
		{
			return stderrPixelsMaxPercent;
		}				
		
		@Override
		protected void checkQualityLocal(MaxSignal maxSignal)
		{
			// The checks run in order and the first failure stops the rest. Example: with
			// MaxSignal 4000, a mean under 2000 fails the low check, one over 3960 fails the
			// saturation check, and otherwise a pixel variation over 5% fails.
			if (getMaxValues().mean() < maxSignal.value*0.5)
				throw new RuntimeException("White reference less than 50% of max signal");
			if (getMaxValues().mean() > maxSignal.value*0.99)
				throw new RuntimeException("White reference over 99% of max signal, possible saturation");
			if (stderrPixelsMaxPercent > 5)
				throw new RuntimeException("Variation over pixels is higher than 5%");
		}		
	}
	
	public static class DarkReferenceQuality extends SpectralReferenceQuality
	{
		public DarkReferenceQuality(SpectralReference darkReference, MaxSignal maxSignal)
		{
			// Null edges make the line maximum cover every column.
			super(darkReference, maxSignal, null);
			checkQuality(maxSignal);
		}
		
		@Override
		protected void checkQualityLocal(MaxSignal maxSignal)
		{
			// Example: with MaxSignal 4000, a percentile mean above 2800 fails.
			if (getMaxValues().mean() > maxSignal.value*0.7)
				throw new RuntimeException("Dark reference over 70% of max signal");
		}		
	}
	
	/**
	 * Both factories load the reference from the file and return an already graded result.
	 */
	public static WhiteReferenceQuality fromWhiteReference(File whiteReferenceFile, MaxSignal maxSignal)
	{
		return new WhiteReferenceQuality(new SpectralReference.WhiteReference(whiteReferenceFile), maxSignal);
	}
	
	public static DarkReferenceQuality fromDarkReference(File darkReferenceFile, MaxSignal maxSignal)
	{
		return new DarkReferenceQuality(new SpectralReference.DarkReference(darkReferenceFile), maxSignal);
	}
	
	/**
	 * Summary statistics over the per-column 95th-percentile values.
	 */
	public static class Top95PercentMaxValues
	{
		/**
		 * mean is an int, so each += truncates the running sum back to a whole number and the
		 * division is integer division. Example: 1.6 then 2.6 gives 1, then 3, then 3 / 2 = 1.
		 */
		private int mean = 0;
		private final float std, stderror, median, min, max;

		public Top95PercentMaxValues(float[] maxValues)
		{
			for (float v:maxValues)
				mean += v;
			mean /= maxValues.length;
			
			float variance = 0;
			for (float v:maxValues)
				variance += (v-mean)*(v-mean);
			// This is the sample standard deviation (n - 1 divisor), and stderror is that value
			// relative to the mean.
			this.std = (float) Math.sqrt(variance/(maxValues.length-1));
			this.stderror = this.std/this.mean;
			
			// The array passed in is sorted in place. For even lengths the median is the upper
			// middle element: with 4 values, index 2.
			Arrays.sort(maxValues);
			this.median = maxValues[maxValues.length/2];		
			this.min = maxValues[0];
			this.max = maxValues[maxValues.length-1];
			
		}
		
		public float min()
		{
			return min;
		}

		public float mean()
		{
			return mean;
		}

		public float median()
		{
			return median;
		}

		public float max()
		{
			return max;
		}

		public float std()
		{
			return std;
		}

		public float stderror() 
		{
			return stderror;
		}
	}

}
