/*
 * Collects the vertices of a shape, read through a ShapeReader, as one flat ordered list.
 * startPath and lineTo both append a point, so several rings follow one another in path without a
 * separator.
 */
package se.telsatia.breeze.common.util.shape;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PolygonZ implements Iterable<PointZ> {
	private final ShapeReader reader;
	public List<PointZ> path = new ArrayList<>();
	
	
	public PolygonZ(ShapeReader reader) {
		this.reader = reader;
	}
	
	public void setEmpty() {
		// Drops all vertices while keeping the same list and reader.
		this.path.clear();
	}
	
	public void lineTo(double x, double y) {
		this.path.add(new PointZ(x, y));
	}
	
	public void startPath(double x, double y) {
		this.path.add(new PointZ(x, y));
	}
	
	public void closeAllPaths() {
	}
	
	public int size() {
		return path.size();
	}

	public ShapeReader getReader() {
		return reader;
	}
	
	@Override
	public Iterator<PointZ> iterator() {
		return path.iterator();
	}
}
