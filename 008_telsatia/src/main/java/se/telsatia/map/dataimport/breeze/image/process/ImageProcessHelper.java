/*
 * Neighbourhood filters over MatrixInterface grids, plus an in-place fill of enclosed zero
 * regions. Each kernel method reads cells and their size-by-size window from the source matrix and
 * writes one value per cell into resultMatrix. Each one hands the rows to a Threader through
 * execute(N), and every doOp call processes its own row range from n2 up to, but not including,
 * k2. processImageLocal picks its operation from the byte codes and reports progress; the other
 * process methods each fix one operation and report none.
 */
package se.telsatia.map.dataimport.breeze.image.process;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;

import se.telsatia.map.common.Threader;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.matrix.MatrixInterface;

public class ImageProcessHelper {

	/**
	 * Operation codes for processImageLocal; each value is also the index of its label in
	 * METHOD_NAME, so the two must stay in the same order.
	 */
	public static final byte MIN = 0;
	public static final byte MAX = 1;
	public static final byte AVERAGE = 2;
	public static final byte MEDIAN = 3;
	public static final byte DERIVATE = 4;
	public static final byte THRESHOLD = 5;
	public static final byte ERODE = 6;
	public static final byte DILATE = 7;
	public static final byte FILL = 8;
	public static final byte REMOVE_BORDER = 9;

	public final static String[] METHOD_NAME =
		{ "Min", "Max", "Average", "Median", "Derivate", "Threshold", "Erode", "Dilate", "Fill", "Remove Border" };

	/**
	 * Neighbour offsets as {dx, dy} going round the cell; even indexes are the four side
	 * neighbours (column+1, row+1, column-1, row-1) and odd indexes the diagonals.
	 */
	private static int[][] kernel_maximum = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 } };

	/**
	 * Copies matrix into resultMatrix, then fills the copy, so matrix itself is only read; rows
	 * follow matrix.getN() and columns resultMatrix.getK(), so both matrices need at least that
	 * many of each.
	 */
	public static void fillMatrix(MatrixInterface matrix, MatrixInterface resultMatrix) {
		for (int row = 0; row < matrix.getN(); row++) {
			for (int column = 0; column < resultMatrix.getK(); column++) {
				resultMatrix.setValue(row, column, matrix.getValue(row, column));
			}
		}
		fillMatrix(resultMatrix);
	}

	// Sets connected zero regions to 1.0 when they touch the image edge or missing cells fewer than 50 times
	public static void fillMatrix(MatrixInterface matrix) {
		int n = matrix.getN();
		int k = matrix.getK();
		// Indexed [column][row] to match Point.x as column and Point.y as row; a visited cell
		// never seeds a new search, so each region is handled once.
		boolean[][] visited = new boolean[k][n];
		ArrayList<Point> pending = new ArrayList<Point>();

		for (int row = 0; row < n; row++) {
			for (int column = 0; column < k; column++) {
				// Each unvisited, present zero cell seeds a breadth-first search; pending is the
				// queue and afterwards the list of region cells to overwrite.
				if (!visited[column][row] && matrix.getValue(row, column) == 0.0 && !matrix.isMissing(row, column)) {
					pending.clear();
					pending.add(new Point(column, row));
					int edgeCount = 0;

					// pending grows while it is walked, so the loop ends when no new zero
					// neighbours were queued; a cell queued twice is skipped by the visited check
					// below.
					for (int index = 0; index < pending.size(); index++) {
						Point point = pending.get(index);

						if (!visited[point.x][point.y]) {
							visited[point.x][point.y] = true;

							// Stepping by 2 uses only the side offsets, so regions connect through
							// sides, never diagonals.
							for (int step = 0; step < kernel_maximum.length; step += 2) {
								int nextX = point.x + kernel_maximum[step][0];
								int nextY = point.y + kernel_maximum[step][1];

								// Every side of a region cell that faces the grid border or a
								// missing cell adds one; a lone zero in a corner with non-zero
								// neighbours on its other two sides scores 2.
								if (nextX < 0 || nextX >= k || nextY < 0 || nextY >= n || matrix.isMissing(nextY, nextX)) {
									edgeCount++;
								} else if (!visited[nextX][nextY] && matrix.getValue(nextY, nextX) == 0.0) {
									pending.add(new Point(nextX, nextY));
								}
							}
						}
					}

					// A region with no such contacts at all, fully enclosed by non-zero cells,
					// also counts as below 50 and is filled.
					if (edgeCount < 50.0) {
						for (Point point : pending) {
							matrix.setValue(point.y, point.x, 1.0);
						}
					}
				}
			}
		}
	}

	public static MatrixInterface processImageLocal(ProgressManager progressManager, MatrixInterface matrix, MatrixInterface resultMatrix, final byte type, final double option, int size) {
		final int kernel_size = size;
		// Offsets run from -halfKernel to size-1-halfKernel: size 3 gives -1..1, an even size 4
		// gives -2..1.
		final int halfKernel = kernel_size / 2;
		final int csquare = kernel_size * kernel_size;
		final int N = matrix.getN();
		final int K = matrix.getK();
		progressManager.setMaximumAndReset(N);

		(new Threader() {
			@Override
			protected void doOp(boolean clean, int n2, int k2) {
				// Median buffer sized to the full window and allocated per doOp call, so separate
				// calls never share it.
				double[] values = new double[csquare];

				for (int row = n2; row < k2; row++) {
					for (int column = 0; column < K; column++) {
						double value = matrix.getValue(row, column);
						boolean missing = matrix.isMissing(row, column);

						// THRESHOLD looks only at the cell itself; option is read nowhere else,
						// and non-passing cells go through the flagged setValue overload.
						if (type == THRESHOLD) {
							if (!missing && value > option) {
								resultMatrix.setValue(row, column, 1.0);
							} else {
								resultMatrix.setValue(row, column, 0.0, true);
							}
						} else {
							double sum = 0;
							double min = Integer.MAX_VALUE;
							double max = -Integer.MAX_VALUE;
							double maxDiff = 0;
							int count = 0;

							// A missing centre skips the window, leaving count 0 and the flagged
							// 0.0 below, except for DILATE, which still scans around missing
							// cells.
							if (!missing || (missing && type == DILATE)) {
								for (int a = 0; a < kernel_size; a++) {
									for (int b = 0; b < kernel_size; b++) {
										int from_x = column + a - halfKernel;
										int from_y = row + b - halfKernel;

										if ((from_x >= 0 && from_x < K) && (from_y >= 0 && from_y < N)) {
											double valueNeigh = matrix.getValue(from_y, from_x);

											if (matrix.isMissing(from_y, from_x)) {
												// no data
											} else {
												values[count] = valueNeigh;
												sum += valueNeigh;
												min = Math.min(min, valueNeigh);
												max = Math.max(max, valueNeigh);
												// Largest amount the centre exceeds a neighbour by,
												// at least 0; centre 5 with neighbours 3 and 7 gives
												// 2.
												maxDiff = Math.max(0, Math.max(maxDiff, value - valueNeigh));
												count++;
											}
										}
									}
								}
							}

							if (count > 0) {
								switch (type) {
								case MIN:
									resultMatrix.setValue(row, column, min);
									break;
								case MAX:
									resultMatrix.setValue(row, column, max);
									break;
								case AVERAGE:
									resultMatrix.setValue(row, column, sum / (double)count);
									break;
								case MEDIAN:
									// Only the filled part is sorted; for even counts values[count
									// / 2] is the upper middle, e.g. count 4 picks the third
									// smallest.
									Arrays.sort(values, 0, count);
									resultMatrix.setValue(row, column, values[count / 2]);
									break;
								case DERIVATE:
									resultMatrix.setValue(row, column, maxDiff);
									break;
								case ERODE:
									// Kept only when all csquare window cells are inside the grid
									// and present; with size 3 a corner cell sees 4 of 9 and is
									// written as flagged 0.0.
									if (count == csquare) {
										resultMatrix.setValue(row, column, value);
									} else {
										resultMatrix.setValue(row, column, 0.0, true);
									}
									break;
								// Any cell with at least one present window cell becomes 1.0, and
								// a missing centre has its missing mark cleared.
								case DILATE:
									if (missing) {
										resultMatrix.removeMissing(row, column);
										resultMatrix.setValue(row, column, 1.0);
									}
									resultMatrix.setValue(row, column, 1.0);
									break;
								case REMOVE_BORDER:
									if (count == csquare) {
										resultMatrix.setValue(row, column, value);
									} else {
										resultMatrix.setValue(row, column, 0.0, true);
									}
									break;
								}
							} else {
								resultMatrix.setValue(row, column, 0.0, true);
							}
						}
					}
					// One step per finished row, so N steps reach the maximum set above.
					progressManager.incStep();
				}
			}
		}).execute(N);

		return resultMatrix;
	}

	/**
	 * Mean of the present window cells; a missing centre gets plain 0.0, unlike the flagged value
	 * processImageLocal writes.
	 */
	public static MatrixInterface processImageAverageKernel(MatrixInterface matrix, MatrixInterface resultMatrix, int size) {
		final int kernel_size = size;
		final int halfKernel = kernel_size / 2;
		final int N = matrix.getN();
		final int K = matrix.getK();

		(new Threader() {
			@Override
			protected void doOp(boolean clean, int n2, int k2) {
				for (int row = n2; row < k2; row++) {
					for (int column = 0; column < K; column++) {
						int count = 0;
						double sum = 0;

						if (!matrix.isMissing(row, column)) {
							for (int a = 0; a < kernel_size; a++) {
								for (int b = 0; b < kernel_size; b++) {

									int from_x = column + a - halfKernel;
									int from_y = row + b - halfKernel;

									if ((from_x >= 0 && from_x < K) && (from_y >= 0 && from_y < N)) {
										double theValue = matrix.getValue(from_y, from_x);

										if (matrix.isMissing(from_y, from_x)) {
											// do nothing
										} else {
											sum += theValue;
											count++;
										}
									}
								}
							}
						}

						if (count > 0) {
							resultMatrix.setValue(row, column, sum / count);
						} else {
							resultMatrix.setValue(row, column, 0.0);
						}
					}
				}
			}
		}).execute(N);

		return resultMatrix;
	}

	/**
	 * Same window walk as the average kernel, writing the median of present values; missing
	 * centres get plain 0.0.
	 */
	public static MatrixInterface processImageMedianKernel(MatrixInterface matrix, MatrixInterface resultMatrix, int size) {
		final int kernel_size = size;
		final int halfKernel = kernel_size / 2;
		final int csquare = kernel_size * kernel_size;
		final int N = matrix.getN();
		final int K = matrix.getK();

		(new Threader() {
			@Override
			protected void doOp(boolean clean, int n2, int k2) {
				double[] values = new double[csquare];

				for (int row = n2; row < k2; row++) {
					for (int column = 0; column < K; column++) {
						int count = 0;

						if (!matrix.isMissing(row, column)) {
							for (int a = 0; a < kernel_size; a++) {
								for (int b = 0; b < kernel_size; b++) {
									int from_x = column + a - halfKernel;
									int from_y = row + b - halfKernel;

									if ((from_x >= 0 && from_x < K) && (from_y >= 0 && from_y < N)) {
										double theValue = matrix.getValue(from_y, from_x);

										if (matrix.isMissing(from_y, from_x)) {
											// do nothing
										} else {
											values[count] = theValue;
											count++;
										}
									}
								}
							}
						}

						if (count > 0) {
							Arrays.sort(values, 0, count);
							resultMatrix.setValue(row, column, values[count / 2]);
						} else {
							resultMatrix.setValue(row, column, 0.0);
						}
					}
				}
			}
		}).execute(N);

		return resultMatrix;
	}

	/**
	 * Writes the largest drop from the centre to any present window cell, never below 0 because
	 * the centre is compared with itself.
	 */
	public static MatrixInterface processImageDerivateKernel(MatrixInterface matrix, MatrixInterface resultMatrix, int size) {
		final int kernel_size = size;
		final int halfKernel = kernel_size / 2;
		final int N = matrix.getN();
		final int K = matrix.getK();

		(new Threader() {
			@Override
			protected void doOp(boolean clean, int n2, int k2) {
				for (int row = n2; row < k2; row++) {
					for (int column = 0; column < K; column++) {
						double maxDiff = 0;
						int count = 0;

						if (!matrix.isMissing(row, column)) {
							double value = matrix.getValue(row, column);

							for (int a = 0; a < kernel_size; a++) {
								for (int b = 0; b < kernel_size; b++) {
									int from_x = column + a - halfKernel;
									int from_y = row + b - halfKernel;

									if ((from_x >= 0 && from_x < K) && (from_y >= 0 && from_y < N)) {
										double valueNeigh = matrix.getValue(from_y, from_x);

										if (matrix.isMissing(from_y, from_x)) {
											// do nothing
										} else {
											maxDiff = Math.max(0, Math.max(maxDiff, value - valueNeigh));
											count++;
										}
									}
								}
							}
						}

						if (count > 0) {
							resultMatrix.setValue(row, column, maxDiff);
						} else {
							resultMatrix.setValue(row, column, 0.0);
						}
					}
				}
			}
		}).execute(N);

		return resultMatrix;
	}

	/**
	 * A cell becomes 1.0 when present and above threshold, otherwise 0.0 through the unflagged
	 * setValue, unlike THRESHOLD in processImageLocal.
	 */
	public static MatrixInterface processThreshold(MatrixInterface matrix, MatrixInterface resultMatrix, final double threshold) {
		int n = matrix.getN();
		final int K = matrix.getK();

		(new Threader() {
			@Override
			protected void doOp(boolean clean, int n2, int k2) {
				for (int row = n2; row < k2; row++) {
					for (int column = 0; column < K; column++) {
						double value = matrix.getValue(row, column);

						if (!matrix.isMissing(row, column) && value > threshold) {
							resultMatrix.setValue(row, column, 1.0);
						} else {
							resultMatrix.setValue(row, column, 0.0);
						}
					}
				}
			}
		}).execute(n);

		return resultMatrix;
	}

}
