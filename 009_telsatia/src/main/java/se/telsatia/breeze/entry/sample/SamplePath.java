/*
 * Holds a sample's outline as one or more polygons, together with its average spectral profiles,
 * and converts both between XML text and arrays only when needed. parse keeps polygon and average
 * text as read. Polygon text becomes int arrays on getOrCreateArray, and average text becomes
 * float arrays on getAverageProfiles. save writes the text back if it is still present, otherwise
 * the arrays. The polygons are joined into one cached Shape, which is rasterized to list covered
 * pixels and to count the area. The add and set methods for polygons reset both the cached shape
 * and the area; pan resets only the shape.
 */
package se.telsatia.breeze.entry.sample;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.image.RtPixel2D;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertiesHelper;
import se.telsatia.breeze.hardware.camera.spectra.Spectra;

public class SamplePath {
    /**
     * Polygons in insertion order. Each entry may hold its XML text, its parsed point array, or
     * both once the array has been created.
     */
    private final List<SelectionPath> selectionPaths = new ArrayList<>();
    /**
     * Cached union of all polygons built by getOrCreateGeneralPath; null means it is rebuilt on
     * the next call.
     */
    private Shape borderShape;
    /**
     * Raw text from the "average" element, kept so save can write it back unchanged;
     * setAverageProfiles clears it so the arrays are saved instead.
     */
    private String averageProfileContent;
    private float[][] averageProfiles;
    /**
     * Cached pixel count from getArea; null means not yet computed.
     */
    private Integer area;

    /**
     * Child names are lower-cased first, so "Path" and "PATH" also match and other names are
     * ignored. Paths are appended to any already held, and the last "average" child wins.
     */
    public void parse(Node node) {
        for (Node node1 : XmlParserHelper.getNodeList(node)) {
            String nodeName = node1.getNodeName().toLowerCase();
            if (nodeName.equals("path")) {
                selectionPaths.add(new SelectionPath(node1.getTextContent(), null));
            } else if (nodeName.equals("average")) {
                averageProfileContent = node1.getTextContent();
            }
        }
    }

    public void save(Node parentNode) {
        for (SelectionPath sp : selectionPaths) {
            // Text still present is written as is, so paths that were never parsed or moved
            // round-trip without reformatting.
            XmlParserHelper.addElement(parentNode, "path", sp.content != null ? sp.content : XmlPropertiesHelper.createArrayString(sp.array));
        }
        XmlParserHelper.addElement(parentNode, "average", averageProfileContent != null ? averageProfileContent : XmlPropertiesHelper.createArrayString(averageProfiles));
    }

    /**
     * Only the first profile is returned; any further profiles are ignored here.
     */
    public float[] getAverageProfile() {
        var averageProfiles = getAverageProfiles();
        if (averageProfiles != null)
            return averageProfiles[0];
        return null;
    }

    /**
     * The text is parsed once and the result cached, so later calls return the same array
     * instance.
     */
    public float[][] getAverageProfiles() {
        if (averageProfiles == null && averageProfileContent != null)
            averageProfiles = XmlPropertiesHelper.parseFloatArray(averageProfileContent);
        return averageProfiles;
    }

    /**
     * Returns null when there are no polygons, because createGeneralPath gives null for an empty
     * list; a null result is rebuilt on the next call.
     */
    public Shape getOrCreateGeneralPath() {
        if (borderShape == null) {
            if (getSelectionPaths() != null) {
                borderShape = createGeneralPath(selectionPaths);
            }
        }
        return borderShape;
    }

    public List<SelectionPath> getSelectionPaths() {
        return selectionPaths;
    }

    public void setAverageProfile(float[] averageProfile) {
        setAverageProfiles(new float[][]{averageProfile});
    }

    public void setAverageProfile(Spectra.FloatSpectra averageProfile) {
        setAverageProfiles(new float[][]{averageProfile.getValues()});
    }

    public void setAverageProfiles(float[][] averageProfiles) {
        this.averageProfiles = averageProfiles;
        this.averageProfileContent = null;
    }

    /**
     * Replaces every polygon with this single array.
     */
    public void setSelectionPath(int[][] array) {
        selectionPaths.clear();
        selectionPaths.add(new SelectionPath(null, array));
        clearCache();
    }

    public void setSelectionPaths(List<SelectionPath> selectionPaths) {
        this.selectionPaths.clear();
        addSelectionPaths(selectionPaths);
    }

    public void addSelectionPath(SelectionPath selectionPath) {
        selectionPaths.add(selectionPath);
        clearCache();
    }

    public void addSelectionPath(List<int[][]> paths) {
        for (var p : paths) {
            selectionPaths.add(new SelectionPath(null, p));
        }
        clearCache();
    }

    public void addSelectionPaths(List<SelectionPath> selectionPaths) {
        this.selectionPaths.addAll(selectionPaths);
        clearCache();
    }

    public RtFrame getAverageProfileFrame() {
        // Only the first profile is used, giving one band per value, one pixel wide. This throws
        // if no profile was set or stored.
        var averageProfiles = getAverageProfiles();
        var frame = new RtFrame(new BandCount(averageProfiles[0].length), new PixelWidth(1), BandNames.fromIndex(averageProfiles[0].length), 1);
        for (int i = 0; i < averageProfiles[0].length; i++)
            frame.setFrameValue(i, 0, averageProfiles[0][i]);
        return frame;
    }

    /**
     * Counts filled pixels without the border, and keeps the count until a polygon add or set
     * clears the cache.
     */
    public int getArea() {
        if (area == null)
            area = getObjectPixels().size();
        return area;
    }

    public List<RtPixel2D> getObjectPixels() {
        return getShapePixels(getOrCreateGeneralPath(), false);
    }

    /**
     * Moves every point by subtracting the factors. Text-only polygons are parsed first and their
     * text dropped, so save writes the moved points. The compound assignment narrows to int: a
     * point x of 10 panned by 2.5 gives 7.5, stored as 7.
     */
    public void pan(double xPanFactor, double yPanFactor) {
        for (SamplePath.SelectionPath selectionPath : getSelectionPaths()) {
            for (int[] a : selectionPath.getOrCreateArrayClearContent()) {
                a[0] -= xPanFactor;
                a[1] -= yPanFactor;
            }
        }
        borderShape = null;
    }

    private void clearCache() {
        borderShape = null;
        area = null;
    }

    /**
     * Rasterizes the shape into a one-byte-per-pixel grey image covering its bounds and reports
     * every nonzero byte as a pixel in shape coordinates. A null shape gives an empty list.
     */
    public static List<RtPixel2D> getShapePixels(Shape shape, boolean includeBorder) {
        if (shape == null)
            return new ArrayList<>();

        Rectangle b = shape.getBounds();
        // The extra column and row leave room for pixels on the right and bottom edges of the
        // bounds, which the border stroke can reach.
        int w = (b.width + 1), h = (b.height + 1);

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics2d = (Graphics2D) img.getGraphics();
        // Shifts drawing so the bounds' top-left lands on the image origin; the offset is added
        // back to each pixel through ox and oy.
        graphics2d.translate(-b.x, -b.y);
        graphics2d.setColor(Color.WHITE);
        graphics2d.fill(shape);
        if (includeBorder)
            graphics2d.draw(shape);
        graphics2d.dispose();

        byte[] data = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

        List<RtPixel2D> pixels = new ArrayList<>();
        // Walks the buffer in row order. For bounds x=10, y=20, width 3, height 2, the image is 4
        // by 3, and byte index 5 gives x=1, y=1, which is reported as pixel (11, 21).
        int x = 0, y = 0, xx, yy;
        int ox = b.x;
        int oy = b.y;
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                xx = x + ox;
                yy = y + oy;
                pixels.add(new RtPixel2D(xx, yy));
            }
            x++;
            if (x >= w) {
                x = 0;
                y++;
            }
        }
        return pixels;
    }

    /**
     * Adds each polygon as its own closed subpath, so overlapping polygons are filled by the
     * path's winding rule. An empty list gives null. An exception is printed, and the path built
     * up to that point is returned.
     */
    public static GeneralPath createGeneralPath(final List<SamplePath.SelectionPath> selectionPaths) {
        GeneralPath p = null;
        try {
            if (selectionPaths.size() > 0) {
                p = new GeneralPath();
                for (SamplePath.SelectionPath sp : selectionPaths) {
                    int[][] array = sp.getOrCreateArray();

                    addPath(p, array);
                }
            }
        } catch (Exception e) {
            System.err.println("Cannot create general path from selection path");
            e.printStackTrace();
        }
        return p;
    }

    /**
     * A null or empty array gives an empty path rather than null.
     */
    public static GeneralPath createGeneralPath(final int[][] array) {
        GeneralPath p = null;
        try {
            p = new GeneralPath();

            addPath(p, array);
        } catch (Exception e) {
            System.err.println("Cannot create general path from selection path");
            e.printStackTrace();
        }
        return p;
    }

    /**
     * The first point starts the subpath, later points draw straight lines, and closePath joins
     * the last point back to the first. Each point uses index 0 as x and index 1 as y.
     */
    private static void addPath(GeneralPath p, int[][] array) {
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                if (i == 0) {
                    p.moveTo(array[i][0], array[i][1]);
                } else {
                    p.lineTo(array[i][0], array[i][1]);
                }
            }
            p.closePath();
        }
    }

    /**
     * One polygon, held as XML text, as a point array, or both. The text is parsed lazily and
     * public fields allow direct replacement.
     */
    public static class SelectionPath {
        public String content;
        public int[][] array;

        public SelectionPath(String content, int[][] array) {
            this.content = content;
            this.array = array;
        }

        /**
         * Dropping the text makes save write the array, which is needed before the points are
         * changed in place.
         */
        public int[][] getOrCreateArrayClearContent() {
            int[][] a = getOrCreateArray();
            content = null;
            return a;
        }

        public int[][] getOrCreateArray() {
            if (array == null && content != null)
                array = XmlPropertiesHelper.parseIntArray(content);
            return array;
        }
    }
}
