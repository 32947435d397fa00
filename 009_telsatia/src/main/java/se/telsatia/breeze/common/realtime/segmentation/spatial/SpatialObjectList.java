/*
 * Keeps an ordered, growable list of spatial objects. Objects can be added from varargs, from a
 * list, as rectangles built from coordinates, or from another SpatialObjectList, and iteration
 * follows insertion order.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class SpatialObjectList implements Iterable<RtSpatialObject> {
	private final List<RtSpatialObject> list = new ArrayList<>();

	public SpatialObjectList(RtSpatialObject... objects) {
		this.list.addAll(Arrays.asList(objects));
	}

	/**
	 * Copies the elements into this object's own list, so later changes to the argument list do
	 * not affect it.
	 */
	public SpatialObjectList(List<? extends RtSpatialObject> list) {
		this.list.addAll(list);
	}

	public void addObject(int x, int y, int w, int h) {
		list.add(new SpatialRectangleObject(x, y, w, h));
	}

	public void addObject(RtSpatialObject obj) {
		list.add(obj);
	}
	
	public void addObjects(SpatialObjectList objects) {
		list.addAll(objects.list);
	}

	/**
	 * Returns the backing list itself, so adding or removing through the result changes this
	 * collection.
	 */
	public List<RtSpatialObject> getObjects() {
		return list;
	}

	public int size() {
		return list.size();
	}

	public RtSpatialObject getObject(int index) {
		return list.get(index);
	}

	@Override
	public Iterator<RtSpatialObject> iterator() {
		return list.iterator();
	}
}
