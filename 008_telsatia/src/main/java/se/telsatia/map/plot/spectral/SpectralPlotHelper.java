package se.telsatia.map.plot.spectral;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.swing.JPanel;

import se.telsatia.map.main.ColorScalesHelper;
import se.telsatia.map.plot.PlotPopupMenu;

/**
 * Static helpers for the spectral plot: 1-D linear interpolation over sample vectors, density
 * colouring of scatter points, anti-aliased dot masks, selection borders and shape conversion to
 * panel coordinates.
 */
public class SpectralPlotHelper {

    /**
     * Interpolate a new value based on vector values.
     */
    public static float interpolate(float[] vectorValues, float actualIndex) {
	// Indices are fractional positions in the vector; outside 0..length-1 the end segment slope is
	// continued, so at least two values are needed here or the array access fails.
	if (actualIndex < 0) {
	    // Extrapolate from first two entries
	    return vectorValues[0] + actualIndex * (vectorValues[1] - vectorValues[0]);
	} else if (actualIndex >= vectorValues.length - 1) {
	    // Extrapolate from last two entries
	    return vectorValues[vectorValues.length - 1] + (actualIndex - (vectorValues.length - 1)) * (vectorValues[vectorValues.length - 1] - vectorValues[vectorValues.length - 2]);
	} else {
	    // Calculate lower and upper index
	    int lowerIdx = (int)Math.floor(actualIndex);
	    int upperIdx = lowerIdx + 1;

	    // Interpolate
	    float f = actualIndex - lowerIdx;
	    // Example: values {10, 20} at index 0.25 give 10 + 10 * 0.25 = 12.5.
	    return vectorValues[lowerIdx] + (vectorValues[upperIdx] - vectorValues[lowerIdx]) * f;
	}
    }

    /**
     * Inverse interpolate a new index in a vector based on an actual value.
     */
    public static float inverseInterpolate(float[] vectorValues, float value) {
	// Array length
	int length = vectorValues.length;

	// Special case: Constant
	if (length == 1) {
	    // A single value maps every input to index 0, since there is no slope to extrapolate with.
	    return 0;
	}

	// Extrapolate below
	if (value < vectorValues[0]) {
	    float diff = vectorValues[1] - vectorValues[0];
	    // A flat first segment cannot be inverted, so index 0 is returned instead of dividing by
	    // zero.
	    return diff == 0 ? 0 : (value - vectorValues[0]) / diff;
	}

	// Extrapolate above
	if (value > vectorValues[length - 1]) {
	    float diff = vectorValues[length - 1] - vectorValues[length - 2];
	    // Example: values {0, 2, 4} and value 5 give 2 + (5 - 4) / 2 = 2.5.
	    return (length - 1) + (diff == 0 ? 0 : (value - vectorValues[length - 1]) / diff);
	}

	// Iterate
	for (int i = 0; i < length - 1; i++) {
	    // Current value
	    float currValue = vectorValues[i];

	    // Next value
	    float nextValue = vectorValues[i + 1];

	    // Inside current window
	    if ((value >= currValue && value <= nextValue) || (value <= currValue && value >= nextValue)) {
		// Calc difference between values
		float diff = nextValue - currValue;

		// Return decimal index
		if (diff == 0) {
		    // A flat segment matches a whole range of indices; the lower one is chosen.
		    return i;
		} else {
		    // The first matching window wins, so in a non-monotonic vector later crossings of the
		    // same value are never returned.
		    return i + (value - currValue) / diff;
		}
	    }
	}

	// Fallback - Outside
	return length - 1;
    }

    /**
     * Estimate the grid size.
     */
    private static int estimateGridSize(int size) {
	// Grid side grows with the square root of the point count, kept in 50..512. Example: 1,000,000
	// points give sqrt(100000) = 316.
	return Math.max(50, Math.min((int)Math.sqrt(size / 10f), 512));
    }
    
    /**
     * Compute density buckets and assign to data wrapper
     */
    public static void computeDensityBuckets(DataWrapper dataWrapper) {
        // Calculate size
        int size = dataWrapper.getSize();
        
        // Configure buckets
        int nx = SpectralPlotHelper.estimateGridSize(size);
        int ny = SpectralPlotHelper.estimateGridSize(size);

        // Buckets
        int[] densityBuckets = new int[nx * ny];

        // Normalization
        float xmin = dataWrapper.getXmin();
        float xmax = dataWrapper.getXmax();
        float ymin = dataWrapper.getYmin();
        float ymax = dataWrapper.getYmax();

        // Data points
        float[] dataX = dataWrapper.getDataX();
        float[] dataY = dataWrapper.getDataY();

        // Abort if no points
        if (dataX == null || dataY == null || dataX.length == 0 || dataX.length != dataY.length) {
            // Null, empty or mismatched coordinate arrays leave the dot colours unchanged.
            return;
        }

        // A zero range is replaced by 1 so a constant axis does not divide by zero; all points
        // then map to position 0.
        float xScale = xmax - xmin == 0 ? 1f : xmax - xmin;
        float yScale = ymax - ymin == 0 ? 1f : ymax - ymin;
        float invXScale = 1f / xScale;
        float invYScale = 1f / yScale;

        int dataLength = dataX.length;

        // Build buckets with four points instead of one
        for (int i = 0; i < dataLength; ++i) {
            // Get point
            float px = dataX[i];
            float py = dataY[i];

            // Skip if y-value is 0
            if (py == 0) {
                // Points with y exactly 0 add no density but still get a colour in the second
                // pass.
                continue;
            }

            float nxPos = (px - xmin) * invXScale;
            float nyPos = (py - ymin) * invYScale;
            
            // Skip if outside of bounds
            if (nxPos < 0 || nxPos > 1 || nyPos < 0 || nyPos > 1) {
                continue;
            }
            
            // Pixel coordinate in buffer
            float biXAffine = nxPos * (nx - 1);
            // Y is flipped so row 0 is the top, matching image row order.
            float biYAffine = (1f - nyPos) * (ny - 1);

            // Convert to int
            int biX = (int) biXAffine;
            int biY = (int) biYAffine;

            // Sanitize
            if (biX < 0)
            	biX = 0;
            else if (biX >= nx)
            	biX = nx - 1;
            
            // Positions are already in 0..1, so these clamps only guard against float rounding at
            // the edges.
            if (biY < 0)
            	biY = 0;
            else if (biY >= ny)
            	biY = ny - 1;
            
            // Add center
            densityBuckets[biY * nx + biX]++;
            
            // Add north
            if (biY < (ny - 1))
            	densityBuckets[(biY + 1) * nx + biX]++;
            
            // Add east
            if (biX < (nx - 1))
            	densityBuckets[biY * nx + (biX + 1)]++;
            
            // Add north east
            if (biY < (ny - 1) && biX < (nx - 1))
            	densityBuckets[(biY + 1) * nx + (biX + 1)]++;
        }

        // Find max density
        int maxDensity = 0;
        // Each point adds to a 2x2 block of cells, so the maximum counts overlapping blocks rather
        // than single points.
        for (int d : densityBuckets) {
        	if (d > maxDensity) 
        		maxDensity = d;
        }
        
        // Avoids dividing by zero when every point was skipped.
        if (maxDensity == 0) 
            maxDensity = 1;

        // Color scale
        int[] rgbs = ColorScalesHelper.getInstance().getColorScale("jet").toRgbArray();
        
        // Calculate dot colors
        int[] dotColors = new int[dataLength];
        // This pass must use the same cell mapping as the counting pass, or points would read
        // densities of other cells.
        for (int i=0;i<dataLength;++i) {
            // Data point
            float px = dataX[i];
            float py = dataY[i];
            
            // Calculate pos
            float nxPos = (px - xmin) * invXScale;
            float nyPos = (py - ymin) * invYScale;
            
            // Skip if outside of bounds
            if (nxPos < 0 || nxPos > 1 || nyPos < 0 || nyPos > 1) {
                continue;
            }
            
            // Pixel coordinate in buffer
            float biXAffine = nxPos * (nx - 1);
            float biYAffine = (1f - nyPos) * (ny - 1);
            
            // Convert to int
            int biX = (int) biXAffine;
            int biY = (int) biYAffine;

            // Sanitize
            if (biX < 0)
            	biX = 0;
            else if (biX >= nx)
            	biX = nx - 1;
            
            if (biY < 0)
            	biY = 0;
            else if (biY >= ny)
            	biY = ny - 1;
            
            // Position inside buckets
            float fy = biYAffine - biY;
            // Fractional offsets inside the cell weight the four neighbouring counts bilinearly.
            float fx = biXAffine - biX;
            
            // Calculate sum weights
            float value = (1 - fy) * (1 - fx) * densityBuckets[biY * nx + biX];
            
            // Add north
            if (biY < (ny - 1))
            	value += fy * (1 - fx) * densityBuckets[(biY + 1) * nx + biX];
            
            // Add east
            if (biX < (nx - 1))
            	value += (1 - fy) * fx * densityBuckets[biY * nx + (biX + 1)];
            
            // Add north east
            if (biY < (ny - 1) && biX < (nx - 1))
            	value += fy * fx * densityBuckets[(biY + 1) * nx + (biX + 1)];

            // Clamp value
            value = Math.min(value / maxDensity, 1f);
            
            // The square root lifts low densities into more of the colour scale. Example: 0.25
            // becomes 0.5, index 128 of the 256-entry table; the mask keeps the index within
            // 0..255.
            dotColors[i] = rgbs[((int)((float) Math.sqrt(value) * 255f + 0.5f)) & 0xFF];
        }
        
        // Assign colors
        dataWrapper.setDotColors(dotColors);
    }

    /**
     * Smooth circular cache using anti-aliased alpha masks.
     */
    public static class CircleMaskCache {

	/**
	 * Immutable circle mask container.
	 */
	public record CircleMask(byte[][] alphaMask, int radius, int diameter) {}

	/**
	 * Masks are cached per diameter and shared between callers; computeIfAbsent builds each one
	 * only once even when called concurrently.
	 */
	private final Map<Integer, CircleMask> maskCache = new ConcurrentHashMap<>();

	// ---------------------------------------------------------------------
	// Public API
	// ---------------------------------------------------------------------

	public CircleMask getMask(int diameter) {
	    if (diameter <= 0) {
		throw new IllegalArgumentException("Diameter must be > 0");
	    }
	    // Rejecting non-positive sizes keeps empty masks out of the cache.
	    return maskCache.computeIfAbsent(diameter, this::createMask);
	}

	/**
	 * Draws a circle with smooth edges directly into an ARGB pixel buffer.
	 */
	public void drawMask(int[] argb, int imageWidth, int imageHeight, int centerX, int centerY, int baseRgb, CircleMask mask) {
	    byte[][] alpha = mask.alphaMask();
	    int diameter = mask.diameter();
	    int radius = mask.radius();

	    int startX = centerX - radius;
	    int startY = centerY - radius;

	    // Precompute clipped bounds
	    int minX = Math.max(0, startX);
	    // Clipping to the image means a circle partly off-screen draws only its visible part; one
	    // wholly outside returns early.
	    int maxX = Math.min(imageWidth - 1, startX + diameter - 1);
	    int minY = Math.max(0, startY);
	    int maxY = Math.min(imageHeight - 1, startY + diameter - 1);

	    if (minX > maxX || minY > maxY) {
		return;
	    }

	    // The mask alone supplies alpha, so any alpha in the base colour is dropped.
	    int rgb = baseRgb & 0x00FFFFFF;

	    for (int y = minY; y <= maxY; y++) {
		int maskY = y - startY;
		int rowOffset = y * imageWidth;

		for (int x = minX; x <= maxX; x++) {
		    // The mask is read as [x][y]; createMask fills rows indexed by y first, which gives
		    // the same result only because the circle is symmetric.
		    int a = alpha[x - startX][maskY] & 0xFF;
		    if (a == 0) continue;

		    int idx = rowOffset + x;
		    int prevA = (argb[idx] >>> 24) & 0xFF;
		    // A partial edge keeps its own alpha only on an empty pixel; over anything already
		    // drawn the pixel becomes opaque, so overlapping dots do not show seams.
		    int newA = (prevA == 0 && a < 255) ? a : 255;

		    argb[idx] = (newA << 24) | rgb;
		}
	    }
	}

	// ---------------------------------------------------------------------
	// Internal mask creation
	// ---------------------------------------------------------------------

	private CircleMask createMask(int diameter) {
	    // With an even diameter the integer radius does not match the half-pixel center; for
	    // example diameter 4 has radius 2 and center 1.5.
	    final int radius = diameter / 2;
	    byte[][] mask = new byte[diameter][diameter];

	    final float center = (diameter - 1) * 0.5f;
	    final float cx = center;
	    final float cy = center;

	    /*
	     * Anti-aliasing band, one pixel wide, centered on the
	     * distance (diameter - 1) / 2 from the mask center.
	     */
	    final float inner = center - 0.5f;
	    // Example: diameter 5 has center 2, so pixels up to distance 1.5 are opaque and alpha
	    // fades to 0 at distance 2.5.
	    final float outer = center + 0.5f;

	    final float inner2 = inner * inner;
	    final float outer2 = outer * outer;
	    final float span = outer - inner;
	    // span is always 1 here; the zero check only guards the division.
	    final float invSpan = span != 0f ? 1f / span : 0f;

	    float[] dy2 = new float[diameter];
	    for (int y = 0; y < diameter; y++) {
		float dy = y - cy;
		dy2[y] = dy * dy;
	    }

	    for (int y = 0; y < diameter; y++) {
		float dySq = dy2[y];
		byte[] row = mask[y];

		for (int x = 0; x < diameter; x++) {
		    float dx = x - cx;
		    float distSq = dx * dx + dySq;

		    int a;
		    if (distSq <= inner2) {
			a = 255;
		    } else if (distSq >= outer2 || span == 0f) {
			a = 0;
		    } else {
			float dist = (float) Math.sqrt(distSq);
			float t = 1f - (dist - inner) * invSpan;
			// Alpha falls linearly across the band, e.g. halfway through it gives round(127.5) =
			// 128.
			a = Math.round(255f * t);
		    }

		    row[x] = (byte) a;
		}
	    }

	    return new CircleMask(mask, radius, diameter);
	}
    }

    /**
     * Draw dark border around items.
     */
    public static void drawSelectionBorders(WritableRaster raster, Color darkBorderColor) {
	// Buffer width and height
	final int width = raster.getWidth();
	// The raster must be backed by a DataBufferInt with alpha in the top byte, or the cast below
	// fails.
	final int height = raster.getHeight();

	// Get data buffer
	int[] rgb = ((DataBufferInt) raster.getDataBuffer()).getData();

	// Tag
	boolean[] filled = new boolean[width * height];
	// Borders are collected first and written afterwards so that painting one pixel does not
	// change the filled test for its neighbours.
	boolean[] isBorderX = new boolean[width * height];

	// Create filled map
	for (int i = 0; i < rgb.length; i++) {
	    filled[i] = ((rgb[i] >>> 24) & 0xFF) > 0;
	}

	// Iterate
	for (int y = 0; y < height; y++) {
	    // Current row offset
	    final int rowOffset = y * width;

	    for (int x = 0; x < width; x++) {
		// Current index
		final int idx = rowOffset + x;

		// If filled -> Check all neighbors
		if (filled[idx]) {
		    // A filled pixel is a border if any of its eight neighbours is empty or lies outside
		    // the image.
		    boolean foundOutside = false;

		    // Iterate over neighbors
		    for (int dy = -1; dy <= 1 && !foundOutside; dy++) {
			final int ny = y + dy;
			if (ny < 0 || ny >= height) {
			    foundOutside = true;
			    break;
			}

			// Neighbor row offset
			final int neighborRowOffset = ny * width;

			for (int dx = -1; dx <= 1; dx++) {
			    if (dx == 0 && dy == 0) {
				continue;
			    }

			    final int nx = x + dx;
			    if (nx < 0 || nx >= width) {
				foundOutside = true;
				break;
			    }

			    final int nIdx = neighborRowOffset + nx;
			    if (!filled[nIdx]) {
				foundOutside = true;
				break;
			    }
			}
		    }

			// Outer border
		    if (foundOutside) {
			isBorderX[idx] = true;
		    }
		}
	    }
	}

	// Loop
	int darkRgb = darkBorderColor.getRGB();
	for (int i = 0; i < rgb.length; i++) {
	    if (isBorderX[i]) {
		rgb[i] = darkRgb;
	    }
	}
    }

    /**
     * Returns the interpolated value of ys at x.
     */
    public static float interpolateOrZero(float[] xs, float[] ys, float x) {
	// xs must be sorted ascending for the binary search to be meaningful.
	int idx = Arrays.binarySearch(xs, x);

	if (idx >= 0) {
	    return ys[idx]; // exact match
	} else {
	    int insertionPoint = -idx - 1; // where x would be inserted in xs

	    // Values below the first or above the last x give 0 rather than extrapolating.
	    if (insertionPoint == 0 || insertionPoint == xs.length) {
		return 0.0f; // outside range
	    }

	    // Interpolate between the two neighboring points
	    int lower = insertionPoint - 1;
	    int upper = insertionPoint;

	    float xLower = xs[lower];
	    float xUpper = xs[upper];
	    float yLower = ys[lower];
	    float yUpper = ys[upper];

	    if (xUpper == xLower) {
		return yLower; // avoid division by zero
	    }

	    float t = (x - xLower) / (xUpper - xLower);
	    return yLower + t * (yUpper - yLower);
	}
    }

    /**
     * From a local shape, creates a global shape.
     */
    public static Shape convertShapeToGlobal(Shape local, Function<Point2D, Point2D> panelProvider) {
	// Optimize if very small. Assume pixel
	Rectangle2D bounds = local.getBounds2D();
	// Shapes up to one unit in both directions are treated as a pixel: only the corner is
	// converted and the size is kept in local units.
	if (bounds.getWidth() <= 1 && bounds.getHeight() <= 1) {
	    // Upper left
	    Point2D ul = panelProvider.apply(new Point2D.Double(bounds.getX(), bounds.getY()));
	    return new Rectangle2D.Double(ul.getX(), ul.getY(), bounds.getWidth(), bounds.getHeight());
	}

	// Path iterator
	PathIterator itr = local.getPathIterator(null);

	// Do path
	Path2D.Double globalPath = new Path2D.Double();
	double[] data = new double[6];
	while (!itr.isDone()) {
	    // Each segment type is converted point by point, so the result is exact only if
	    // panelProvider is affine; curve control points are mapped like end points.
	    switch (itr.currentSegment(data)) {
		case PathIterator.SEG_LINETO: {
		    // Convert
		    Point2D glb0 = panelProvider.apply(new Point2D.Double(data[0], data[1]));

		    // Append
		    globalPath.lineTo(glb0.getX(), glb0.getY());

		    break;
		}

		case PathIterator.SEG_MOVETO: {
		    // Convert
		    Point2D glb0 = panelProvider.apply(new Point2D.Double(data[0], data[1]));

		    // Append
		    globalPath.moveTo(glb0.getX(), glb0.getY());

		    break;
		}

		case PathIterator.SEG_CLOSE: {
		    // Append
		    globalPath.closePath();

		    break;
		}

		case PathIterator.SEG_CUBICTO: {
		    // Convert
		    Point2D glb0 = panelProvider.apply(new Point2D.Double(data[0], data[1]));
		    Point2D glb1 = panelProvider.apply(new Point2D.Double(data[2], data[3]));
		    Point2D glb2 = panelProvider.apply(new Point2D.Double(data[4], data[5]));

		    // Append
		    globalPath.curveTo(glb0.getX(), glb0.getY(), glb1.getX(), glb1.getY(), 
			    glb2.getX(), glb2.getY());

		    break;
		}

		case PathIterator.SEG_QUADTO: {
		    // Convert
		    Point2D glb0 = panelProvider.apply(new Point2D.Double(data[0], data[1]));
		    Point2D glb1 = panelProvider.apply(new Point2D.Double(data[2], data[3]));

		    // Append
		    globalPath.quadTo(glb0.getX(), glb0.getY(), glb1.getX(), glb1.getY());

		    break;
		}
	    }

	    // Next!
	    itr.next();
	}

	// Return path
	return globalPath;
    }

    public static class SpectralPlotSaveCallback implements PlotPopupMenu.ImageSaveCallback {

	private final AbstractPlotPanel plot;

	public SpectralPlotSaveCallback(AbstractPlotPanel plot) {
	    this.plot = plot;
	}

	/**
	 * SVG export is not supported for this plot, so the call does nothing.
	 */
	@Override
	public void saveSVG(File selectedFile) {
	    // Cannot save svg
	}

	@Override
	public BufferedImage makeBufferedImageScreenShot(int w, int h, boolean isPNG) {
	    BufferedImage image = plot.makeBufferedImageScreenShot(w, h, isPNG, true);

	    JPanel legend = plot.getLegend();
	    // A visible legend is added to the screenshot; a hidden or missing one is left out.
	    if(legend != null && legend.isVisible()) {
		image = PlotPopupMenu.createImageWithLegend(legend, image);
	    }

	    return image;
	}
    }

}
