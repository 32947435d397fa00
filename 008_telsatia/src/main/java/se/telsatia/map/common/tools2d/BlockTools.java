package se.telsatia.map.common.tools2d;

/**
 * Tools for testing if a line is blocked by a obstacle in a 2D map.
 * Uses a boolean map where a "true" is an obstacle and where a
 * "false" is supposed to be passable.
 */
public class BlockTools {
	/**
	 * Checks if the line from start to end is blocked by
	 * the blocks in blocked. Every map cell passed by the line
	 * is marked as blocked afterwards.
	 * 
	 * @param blocked A boolean map where a true is not passable.
	 * @param width The block map width.
	 * @param height The block map height.
	 * @param start The line start in image coordinates. 
	 * @param end The line end in image coordinates. 
	 * @return True if the line lies outside the map or every cell
	 *  it passes was already blocked, otherwise false. 
	 */
	public static boolean isLineBlocked(boolean[][] blocked, double width, double height, double[] start, double[] end) {
		// Early exit: a line wholly left of, right of, below zero or beyond the height of the map
		// counts as blocked, and no cell is marked.
		if (Math.min(start[0], end[0]) >= width || Math.max(start[0], end[0]) < 0 || (start[1] < 0 && end[1] < 0)) {
			return true;
		}
		if (start[1] >= height && end[1] >= height) {
			return true;
		}

		boolean returnVal = true;
		double d0 = end[0] - start[0];
		double d1 = end[1] - start[1];
		// Start and end fall in the same truncated cell, so only that one cell is tested and
		// marked. For example start (2.3, 4.1) and end (2.9, 4.8) give d0 0.6 and d1 0.7, which
		// both truncate to 0.
		if((int) d0 == 0 && (int) d1 == 0 && start[0] < width){
			int iX = (int) start[0];
			int iY = (int) start[1];
			boolean tmp = blocked[iX][iY];
			blocked[iX][iY] = true;
			return tmp;
		}
		// Normalises the direction so each loop step advances about one cell along the line; dis
		// is nonzero here because at least one delta is 1 or more.
		double dis = Math.sqrt(d0 * d0 + d1 * d1);
		d0 /= dis;
		d1 /= dis;
		double tmpX;
		double tmpY;
		// Steps along y when the line is steeper than it is wide, in either x direction.
		if (Math.abs(d0) < Math.abs(d1)) {
			tmpY = start[1];
			double maxY = end[1];
			tmpX = start[0];
			// Walks from the lower y end so the loop can count y upward; both direction components
			// are negated to match.
			if (d1 < 0) {
				tmpY = end[1];
				maxY = start[1];
				tmpX = end[0];
				d1 = -d1;
				d0 = -d0;
			}
			// Cells outside the map are skipped, but stepping continues so the line can re-enter
			// the map.
			while (tmpY <= maxY) {
				if (tmpX >= 0 && tmpY >= 0 && tmpX < (int) width
						&& tmpY < (int) height) {
					// Once one free cell is found the result stays false, yet every later cell is
					// still marked as blocked.
					if (returnVal) {
						returnVal = blocked[(int) tmpX][(int) tmpY];
					}
					blocked[(int) tmpX][(int) tmpY] = true;
				}
				tmpX += d0;
				tmpY += d1;
			}
		} else {
			tmpX = start[0];
			tmpY = start[1];
			double maxX = end[0];
			// The shallow case walks x upward from the lower x end; both direction components
			// are negated to match.
			if (d0 < 0) {
				tmpX = end[0];
				tmpY = end[1];
				maxX = start[0];
				d0 = -d0;
				d1 = -d1;
			}
			while (tmpX <= maxX) {
				if (tmpX >= 0 && tmpY >= 0 && tmpX < (int) width
						&& tmpY < (int) height) {
					if (returnVal) {
						returnVal = blocked[(int) tmpX][(int) tmpY];
					}
					blocked[(int) tmpX][(int) tmpY] = true;
				}
				tmpX += d0;
				tmpY += d1;
			}
		}

		return returnVal;
	}

	/**
	 * Hidden utility constructor.
	 */	
	private BlockTools() { }
}
