/*
 * Labels connected foreground pixels as each sampled line arrives, so finished objects can be
 * reported before the whole measurement ends. Each line is written as one row of idMatrix, and
 * idObjects maps each open id to its pixels. shouldStartMeasurement must run first: it allocates
 * the matrix and labels the first line. Each shouldStopMeasurement call labels the next line,
 * merges ids that touch, and moves objects the line no longer reaches into baseArea. It then
 * flushes every open object on stop, or otherwise shifts out rows above the earliest open object.
 * linePos, uniqueLineId and nextId carry state between calls.
 */
package se.telsatia.breeze.common.realtime.strategy;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;

import se.telsatia.breeze.common.realtime.RtObjectIdentification;
import se.telsatia.breeze.common.util.image.RtIdentifiedObject;
import se.telsatia.breeze.common.util.image.RtObjectValues;
import se.telsatia.breeze.common.util.image.RtPixel;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class ByObjectParallelIdentificationMeasurementStrategy extends MeasurementStrategy.ByObjectIdentificationMeasurementStrategy {
	
	public static boolean debug = false;
	
	public int[][] idMatrix = null;
	private int linePos;
	private int nextId;
	private int uniqueLineId;
	private RtIdentifiedObject baseArea;
	/**
	 * Cursors are {dx, dy} offsets into the padded matrix, so the first line checks only its left
	 * neighbour.
	 */
	private final static int[][] cursorsTop = {{-1, 0}};
	/**
	 * Left, upper-left, up and upper-right: every neighbour already labelled when scanning rows
	 * top-down and left to right.
	 */
	private final static int[][] cursorsMiddle = {{-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
	private boolean shouldStop;
	private int nextObjectStartLine;
	private final HashMap<Integer, ParallelObject> idObjects = new HashMap<>();
	private final boolean cropImage;
	
	public ByObjectParallelIdentificationMeasurementStrategy() {
		this(1, false);
	}
	
	public ByObjectParallelIdentificationMeasurementStrategy(int minPixels, boolean cropImage) {
		super(minPixels);
		this.cropImage = cropImage;
	}

	@Override
	public boolean shouldStartMeasurement(RtObjectIdentification.SampleInLine line, int maxLines) {
		if (super.shouldStartMeasurement(line, maxLines)) {
			if (idMatrix == null) {
				// Each row is padded with one column on each side so the
				// neighbour cursors never index outside the row.
				idMatrix = new int[maxLines][line.size() + 2];
			}
			nextId = 1;
			findObject(line, cursorsTop);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean shouldStopMeasurement(int maxLines, RtObjectIdentification.FrameStacksAndSamplePixelCount currentFrameStacks, RtObjectIdentification.SampleInLine line, int minArea) {
		findObject(line, cursorsMiddle);
		baseArea = new RtIdentifiedObject(0);
		Iterator<ParallelObject> iterator = idObjects.values().iterator();
		while (iterator.hasNext()) {
			ParallelObject object = iterator.next();
			// An object with an older lineId got no pixel on the line just labelled, and later
			// lines cannot reach it, so it is complete.
			if (object.lineId != uniqueLineId) {
				addObjectToBaseAreaAndClearIdMatrix(object, minArea);
				iterator.remove();
			}
		}
		baseArea.analyseObject(RtObjectValues.ObjectMode.create());
		shouldStop = super.shouldStopMeasurement(maxLines, currentFrameStacks, line, minArea);
		// Objects below minArea are dropped, so this returns true only if a kept object finished
		// or the measurement must stop.
		if (baseArea.getArea() > 0 || shouldStop) {
			if (debug) {
				System.out.println("Before move up");
				print();
			}
			if (shouldStop) {
				// Resets the row cursor so the next measurement writes from the top of the matrix
				// again.
				linePos = 0;
				if (idObjects.size() > 0) {
					// Add the "last" objects when the proces is set to stop
					for (ParallelObject object: idObjects.values()) {
						addObjectToBaseAreaAndClearIdMatrix(object, minArea);
					}
					idObjects.clear();
					baseArea.analyseObject(RtObjectValues.ObjectMode.create());
				}
			} else {
					// For example, with linePos 10 and open objects starting at rows 4 and 7, rows
					// 4 to 9 move to 0 to 5, linePos becomes 6 and the start lines become 0 and 3.
					// With no open objects every row is dropped.
					nextObjectStartLine = getFirstObjectLine();
					if (nextObjectStartLine > 0) {
						moveUp(nextObjectStartLine);
						print();
					}
				}
			return true;
		}
		return false;
	}
	
	private void addObjectToBaseAreaAndClearIdMatrix(ParallelObject object, int minArea) {
		if (object.getArea() >= minArea) {
			baseArea.add(object);
		}
		for (RtPixel p: object.getPointList()) {
			// The x + 1 undoes the padding column, so pixel x lives in matrix column x + 1.
			idMatrix[p.y][p.x + 1] = 0;
		}
	}

	private void findObject(RtObjectIdentification.SampleInLine line, int[][] cursors) {
		for (int i = 0; i < line.size(); i++) {
			// The row may still hold ids from an earlier measurement or from rows left behind by
			// moveUp, so it is cleared before labelling.
			idMatrix[linePos][i + 1] = 0;
		}
		uniqueLineId++;
		for (int i = 0; i < line.size(); i++) {
			if (line.get(i)) {
				int ii = i + 1;
				ParallelObject foundObject = null;
				for (int[] cursor: cursors) {
					int cursorLine = linePos + cursor[1];
					// Rows above the top of the matrix are treated as background.
					if (cursorLine < 0) {
						continue;
					}
					int id = idMatrix[cursorLine][ii + cursor[0]];
					if (id > 0) {
						ParallelObject idObject = idObjects.get(id);
						if (foundObject == null) {
							foundObject = idObject;
							// Only the first neighbour takes the pixel; later neighbours with the
							// same id are skipped, and a different id is merged into this object.
							foundObject.add(i, linePos);
						} else if (foundObject.getId() != id && idObject != null) {
							// Relabel all pixels of the merged object with the found object's id.
							for (RtPixel p: idObject.getPointList()) {
								idMatrix[p.y][p.x + 1] = foundObject.getId();
							}
							foundObject.add(idObject);
							// Keeping the earliest start line stops moveUp from discarding rows
							// that still hold pixels of the merged object.
							foundObject.startLine = Math.min(foundObject.startLine, idObject.startLine);
							idObjects.remove(id);
						}
						// Written inside the loop so that, after a merge, the pixel carries the
						// surviving id.
						idMatrix[linePos][ii] = foundObject.getId();
						foundObject.lineId = uniqueLineId;
					}
				}
				if (foundObject == null) {
					// For example, a pixel at x 5 on row 3 with no labelled neighbour gets a new
					// id, starting at row 3.
					ParallelObject object = new ParallelObject(nextId++, linePos, uniqueLineId);
					object.add(i, linePos);
					idObjects.put(object.getId(), object);
					idMatrix[linePos][ii] = object.getId();
				}
			}
		}
		
		linePos++;
		if (debug) {
			System.out.println("Id matrix, line=" + linePos);
			print();
		}
	}
	
	private void moveUp(int newStartLine) {
		// Shift the rows from newStartLine to the top of the matrix and rebase the line coordinates of the remaining objects.
		if (debug) {
			System.out.println("Moving up: " + newStartLine);
		}
		int line = 0;
		// Rows at or after the new linePos are not cleared here; findObject clears each row before
		// writing it.
		for (int i = newStartLine; i < linePos; i++) {
			for (int j = 0; j < idMatrix[i].length; j++) {
				idMatrix[line][j] = idMatrix[i][j];
			}
			line++;
		}
		for (ParallelObject object: idObjects.values()) {
			object.startLine -= newStartLine;
			for (RtPixel p: object.getPointList()) {
				// Pixel coordinates are rebased in place so they keep matching the shifted rows.
				p.y -= newStartLine;
			}
		}
		linePos = line;
	}
	
	@Override
	public boolean isPartial() {
		return !shouldStop;
	}

	@Override
	public RtSpatialObject getBaseArea() {
		return baseArea;
	}

	@Override
	public int getNextObjectStartLine() {
		return nextObjectStartLine;
	}
	
	/**
	 * Returns linePos when no object is open, so moveUp then shifts every row out.
	 */
	private int getFirstObjectLine() {
		int startLine = linePos;
		for (ParallelObject object: idObjects.values()) {
			startLine = Math.min(startLine, object.startLine);
		}
		return startLine;
	}
	
	@Override
	public boolean isCropImage() {
		return cropImage;
	}
	
	public void print() {
		if (debug) {
			if (idMatrix != null) {
				for (int[] element: idMatrix) {
					for (int j = 0; j < element.length; j++) {
						System.out.print(String.format("% 3d", element[j]));
					}
					System.out.println();
				}
			}
		}
	}
	public void print(RtIdentifiedObject object) {
		if (debug) {
			Rectangle box = object.getBoundingBox();
			// Rows are rebased to the box top, and columns use the padded matrix width with x
			// shifted by one.
			boolean[][] section = new boolean[box.height][idMatrix[0].length];
			object.forEveryPixel((x, y, z) -> section[y - box.y][x + 1] = true);
			for (boolean[] element: section) {
				for (int j = 0; j < element.length; j++) {
					System.out.print(element[j] ? "  X" : "  -");
				}
				System.out.println();
			}
		}
	}
	
	private static class ParallelObject extends RtIdentifiedObject {
		
		/**
		 * Matrix row of the object's earliest pixel, kept current across merges and moveUp.
		 */
		public int startLine;
		/**
		 * Value of uniqueLineId for the last line that added a pixel to this object.
		 */
		public int lineId;
		
		public ParallelObject(int id, int startLine, int lineId) {
			super(id);
			this.startLine = startLine;
			this.lineId = lineId;
		}
	}
}
