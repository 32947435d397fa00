package se.telsatia.breeze.common.util.image;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RtIdentifiedObject implements RtSpatialObject {

    private final int id;

    private int min, max;
    protected List<RtPixel3D> pointList = new ArrayList<>();

    private RtObjectValues objectValues;

    public RtIdentifiedObject(int labelId) {
        this.id = labelId;
    }

    /**
     * min and max start at the first height so later add calls widen the range from there.
     */
    public RtIdentifiedObject(int labelId, int[][] matrix, int height, int x, int y) {
        this.id = labelId;
        min = height;
        max = height;
        add(matrix, x, y, height);
    }

    /**
     * Add point to object and mark the matrix with the corresponding ID of this
     * object.
     *
     * @param matrix
     * @param x
     * @param y
     * @param height
     * @return
     */
    public final RtPixel3D add(int[][] matrix, int x, int y, int height) {

        // The matrix is indexed [y][x], row first.
        matrix[y][x] = id;

        RtPixel3D pos = new RtPixel3D(x, y, height);

        if (min > pos.z) {
            min = pos.z;
        }
        if (max < pos.z) {
            max = pos.z;
        }

        pointList.add(pos);
        return pos;
    }

    /**
     * Add point to object.
     *
     * @param x
     * @param y
     */
    public final void add(int x, int y) {
        // This overload neither marks a matrix nor updates min or max.
        pointList.add(new RtPixel3D(x, y, 1));
    }

    /**
     * Add a complete group to the object. This method does not change the
     * matrix.
     *
     * @param group
     */
    public final void add(RtIdentifiedObject group) {

        // min and max are not updated from the merged group.
        pointList.addAll(group.pointList);
    }

    /**
     * Test algorithm on two objects for merging. Only on two objects of the
     * grouping matrix.
     *
     * @param matrixGroup
     * @param other
     * @param factor
     * @return
     */
    public final boolean checkAndMergeObjects(int[][] matrixGroup,
                                              RtIdentifiedObject other, double factor) {

        // Merges when the other object is flat, or when min + max * factor reaches the other's
        // max.
        if (other.min == other.max || min + max * factor >= other.getMax()) {
            mergeObjects(matrixGroup, other);
            return true;
        }
        return false;
    }

    /**
     * Merge two object into a single one.
     *
     * @param matrixGroup
     * @param other
     */
    public final void mergeObjects(int[][] matrixGroup, RtIdentifiedObject other) {
        // update the objects which pixels in the matrixGroup
        for (RtPixel3D p : other.getPointList()) {
            matrixGroup[p.y][p.x] = id;
        }

        // update this point list.
        add(other);
    }

    /**
     * Execute all value calculations and cache the results inside this object.
     * After a successful anaylse all calculated values can be retrieved by
     * using the getter.
     *
     * @param modes
     */
    public final void analyseObject(Set<RtObjectValues.ObjectMode> modes) {
        // Must be called before any getter that reads objectValues, otherwise those getters throw
        // a NullPointerException.
        objectValues = new RtObjectValues(pointList, modes);
    }

    /**
     * Retrieve bounding box which is maximum rectangle which includes all
     * points of this object.
     *
     * @return
     */
    @Override
    public final Rectangle getBoundingBox() {
        return objectValues.getBoundingBox();
    }

    /**
     * Path of this shape object starting with upper left point of the bounding
     * box finally returning to this point. The contain position is relative to
     * bounding boxes upper left.
     *
     * @return
     */
    @Override
    public final int[][] getPath() {
        return objectValues.getPath();
    }

    /**
     * Return the area of the object which is the count of connected and
     * separated pixels.
     *
     * @return
     */
    @Override
    public final int getArea() {
        // Counts list entries, so the same point added twice counts twice.
        return pointList.size();
    }

    /**
     * Return the center point of this object.
     *
     * @return
     */
    @Override
    public RtPixelFloat getCenterPoint() {
        return objectValues.centerPoint;
    }

    /**
     * Id of object which is represented inside the initial matrix of groups.
     *
     * @return
     */
    public final int getId() {
        return id;
    }

    /**
     * Return the highest value of this object.
     *
     * @return
     */
    @Override
    public final int getMax() {
        return max;
    }

    /**
     * Return the first point of this object.
     * 
     * @return 
     */
    public final RtPixel3D getMaxPoint() {
        // The first point added; with the height-taking constructor this is the starting point.
        return pointList.getFirst();
    }
    
    /**
     * Return all points of this object.
     *
     * @return
     */
    public final List<RtPixel3D> getPointList() {
        return pointList;
    }
    
    /**
     * Compare if this maximum of this object is higher than or equal to other's.
     *
     * @param other
     * @return
     */
    public final boolean isHigher(RtIdentifiedObject other) {
        return max >= other.getMax();
    }

    /**
     * Execute a function for every pixel in this object. Callback is {@link ForEveryPixelCallback}.
     *
     * @param everyPixelCallback
     */
    @Override
    public final void forEveryPixel(ForEveryPixelCallback everyPixelCallback) {

        for (RtPixel3D pix : pointList) {
            everyPixelCallback.withPixel(pix.x, pix.y, pix.z);
        }
    }

    @Override
    public final void setResolution(float resolution) {
        objectValues.resolution = resolution;
    }

    @Override
    public final float getResolution() {
        return objectValues.resolution;
    }

    @Override
    public final int getHeight() {
        return objectValues.boundingBox.height;
    }

    @Override
    public final int getWidth() {
        return objectValues.boundingBox.width;
    }

    @Override
    public final int getCircumference() {
        return objectValues.circumference;
    }

    @Override
    public final float getRegularity() {
        return objectValues.regularity;
    }

    @Override
    public final float getRoundness() {
        return objectValues.roundness;
    }

    @Override
    public final float getOrientation() {
        return objectValues.orientation;
    }

    @Override
    public final float getD1() {
        return objectValues.d1;
    }

    @Override
    public final float getD2() {
        return objectValues.d2;
    }

}
