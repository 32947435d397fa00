package se.telsatia.map.common.tools2d;

import java.awt.geom.GeneralPath;

/**
 * Tools for drawing and checking lines in a 2D map
 * with a defined coordinate system where one axis
 * might start at the bottom of the image.
 */
public class LineTools {
	/**
	 * Axis code for the x axis.
	 */
	public static final byte XAXIS = 0;

	/**
	 * Axis code for the y axis.
	 */
	public static final byte YAXIS = 1;

	/**
	 * Cohen-Sutherland style outcode bits. They are combined with OR, so each needs its own bit.
	 */
	private static final byte LEFT = 1;

	private static final byte RIGHT = 2;

	private static final byte BOTTOM = 4;

	private static final byte TOP = 8;

	private static final byte INSIDE = 0;

	/**
	 * Adds a line to the current line in path.
	 * @param path The current line path.
	 * @param zeroAxisDesc From which axis in the image.
	 * @param point1 The previous point added to the path.
	 * @param point2 The next point that should be added to the path.
	 * @param upperLeft The image corner from where the coordinate system is defined.
	 * @param lowerRight The image corner from where the coordinate system is defined.
	 * @param width The block map width.
	 * @param height The block map height.
	 * @param blocked The block map, or null if no blocking should be checked.
	 * @return True if the next point was added,
	 *  i.e. not moveTo but lineTo functions was used.
	 */
	public static final boolean line(GeneralPath path,
			byte zeroAxisDesc,
			double[]point1,
			double[]point2,
			double[]upperLeft,
			double[]lowerRight,
			double width,
			double height,
			boolean []blocked[]) {
		// Both endpoints are coded against the same clip rectangle, and a shared bit means the
		// segment lies wholly on one outside side.
		byte memCode1 = checkPoint(point1, upperLeft, lowerRight);
		byte memCode2 = checkPoint(point2, upperLeft, lowerRight);

		// The path is broken with a moveTo when the segment is outside, or when it is blocked, and
		// the block map is only consulted when zeroAxisDesc has no TOP bit. Block checking also
		// marks the crossed cells as a side effect.
		if((memCode1 & memCode2) != INSIDE ||
				(blocked != null && (zeroAxisDesc & TOP) == 0 &&
				BlockTools.isLineBlocked(blocked, width, height, point1, point2))){
			//clipping
			path.moveTo((float)point2[0], (float)point2[1]);
			return false;
		}
		//If all point is inside
		if(memCode1 == 0 && memCode2 == 0){
			path.lineTo((float)point2[0], (float)point2[1]);
			return true;
		}
		// The names are swapped: dx holds the change in index 1 and dy the change in index 0, so p
		// is the change in index 1 per unit of index 0, which is the slope clip expects.
		double dx = point2[1] - point1[1];
		double dy = point2[0] - point1[0];
		double p = dx / dy;


		// Clipping writes into point1 itself, so the caller's previous point is changed.
		if(memCode1 != 0){
			clip(point1, p, memCode1, upperLeft, lowerRight);
			path.moveTo(point1[0], point1[1]);
		}
		if(memCode2 == 0){
			path.lineTo(point2[0], point2[1]);
		}
		else{
			// point2 is clipped on a copy so the path can resume from the real point2 with the
			// moveTo that follows.
			double [] tmpPoint =
				new double[]{point2[0], point2[1]};
			clip(tmpPoint, p, memCode2, upperLeft, lowerRight);

			path.lineTo((float)tmpPoint[0], (float)tmpPoint[1]);
			path.moveTo((float)point2[0], (float)point2[1]);
		}
		return true;
	}

	/**
	 * Computes the region code of a point relative to the clip rectangle.
	 */
	private static final byte checkPoint(double []point, double []leftUpper,double []rightLower){
		// Index 1 runs so that rightLower[1] is the lower bound and leftUpper[1] the upper bound.
		// A value below rightLower[1] counts as TOP, and one above leftUpper[1] counts as BOTTOM.
		byte memCode = INSIDE;
		if(point[0] < leftUpper[0]){
			memCode |= LEFT;
		}
		else if(point[0] > rightLower[0]){
			memCode |= RIGHT;
		}

		if(point[1] < rightLower[1]){
			memCode |= TOP;
		}
		else if(point[1] > leftUpper[1]){
			memCode |= BOTTOM;
		}
		return memCode;
	}

	/**
	 * Clip the point.
	 * @param point  The image point coordinates to clip.
	 * @param p The slope of the line.
	 * @param memCode The bounds and condition code.
	 * @param leftUpper The image corner from where the coordinate system is defined.
	 * @param rightLower Image lower corner coordinates.
	 */
	private static final void clip(double []point, double p, byte memCode,double []leftUpper,double []rightLower){
		// The point is first moved along the slope onto the left or right edge. For example, with
		// p=2, a point at x=-1 clipped to x=0 gains 2 in index 1.
		if((memCode & LEFT) == LEFT){
			point[1] += p * (leftUpper[0] - point[0]);
			point[0] = leftUpper[0];
		}
		else if((memCode & RIGHT) == RIGHT){
			point[1] += p * (rightLower[0] - point[0]);
			point[0] = rightLower[0];
		}

		// The code is recomputed because clipping on x may have moved the point inside or outside
		// vertically. A vertical line (p infinite) leaves index 0 unchanged here, since 1/p is 0.
		memCode = checkPoint(point, leftUpper, rightLower);
		if((memCode & BOTTOM) == BOTTOM){
			point[0] += 1/p*(leftUpper[1] - point[1]);
			point[1] = leftUpper[1];
		}
		else if((memCode & TOP) == TOP){
			point[0] += 1/p*(rightLower[1] - point[1]);
			point[1] = rightLower[1];
		}
	}
	/**
	 * Hide utility constructor.
	 */
	private LineTools(){ }
}
