/*
 * Describes a pixel object by its border path, centre, bounding box, resolution and shape
 * measures, and lets callers visit each of its pixels through a callback that receives x, y and a
 * value. The static helpers render an object as a PNG. createImage paints a white image the size
 * of the bounding box and one black pixel for each visited pixel, shifted by the box origin.
 * saveImage writes that image and rethrows write errors unchecked. saveImageWithTimestamp names
 * the file prefix_yyyyMMdd_HHmmss.png in the given folder.
 */
package se.telsatia.breeze.common.util.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

public interface RtSpatialObject {
    
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

    int[][] getPath();

    RtPixelFloat getCenterPoint();

    Rectangle getBoundingBox();

    void setResolution(float resolution_um_px);

    float getResolution();

    int getArea();

    int getHeight();

    int getWidth();

    int getCircumference();

    float getRegularity();

    float getRoundness();

    float getOrientation();

    float getD1();

    float getD2();

    int getMax();

    void forEveryPixel(ForEveryPixelCallback callback);

    public interface ForEveryPixelCallback {

        void withPixel(int x, int y, int z);
    }

    static void saveImageWithTimestamp(RtSpatialObject object, File destinationPath, String prefix) {
        File fileout = new File(destinationPath, prefix + "_" + sdf.format(new Date()) + ".png");
        saveImage(object, fileout);
    }

    static void saveImage(RtSpatialObject object, File file1) {
        try {
            ImageIO.write(createImage(object), "png", file1);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    static BufferedImage createImage(RtSpatialObject object) {
        Rectangle bounds = object.getBoundingBox();
        BufferedImage bbc = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D) bbc.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, bounds.width, bounds.height);
        g.setColor(Color.black);

        // The pixel value is ignored, so the image shows which pixels belong to the object, not
        // their intensity.
        object.forEveryPixel((nX, nY, nValue) -> g.fillRect(nX - bounds.x, nY - bounds.y, 1, 1));
        g.dispose();
        return bbc;
    }
}
