/*
 * Describes a detected object by its outline path, center, bounding box, size and shape measures,
 * and a settable resolution. It also supports visiting each pixel through a callback that receives
 * its value and position.
 */
package se.telsatia.map.dataimport.breeze.image.count;

public interface SpatialObject {

    Object getReference();

    int[][] getPath();

    float[] getCenterPoint();

    int[] getBoundingBox();

    void setResolution(float resolution);

    float getResolution();

    int getArea();

    int getHeight();

    int getWidth();

    int getCircumference();

    double getRegularity();

    double getRoundness();

    double getOrientation();

    double getD1();

    double getD2();

    void forEveryPixel(ForEveryPixelCallback callback);


    interface ForEveryPixelCallback {

        void withPixel(int value, int x, int y);
    }


}
