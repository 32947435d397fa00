/*
 * Draws scatter-plot markers, either built-in vector shapes picked by a type index or images from
 * a resource tree, and speeds up dense plots by skipping markers that would be fully hidden. All
 * state is static and shared: a per-pixel coverage grid (blockImage, indexed [x][y]) and a small
 * most-recently-used cache of pre-rendered marker bitmaps with their opaque-pixel masks.
 * setBlockImage or incBlockIndex must size and clear the grid before drawAccelerated can use it.
 * drawAccelerated then tests the grid, paints from the cache and marks the covered pixels. From
 * time to time calcDistanceToEgde turns covered cells into distances to the nearest free cell, so
 * that a single lookup at a marker's centre can reject it. beginScreenShot and endScreenShot
 * switch the skipping off and on.
 */
package se.telsatia.map.plot.axisplot.plot2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.common.resource.ResourceNode;
import se.telsatia.map.plot.ColorCache;
import se.telsatia.map.plot.axisplot.ZoneLeaf;

public final class PlotImages {

    /**
     * Shape type indices 0..13 are the built-in shapes below; larger indices select resource
     * images, offset by this count.
     */
    public static final int IMAGE_TYPES = 14;

    public static final int CIRCLE_IMAGE = 0;

    public static final int RECTANGLE_IMAGE = 1;

    public static final int UPPER_TRIANGLE_IMAGE = 2;

    public static final int LOWER_TRIANGLE_IMAGE = 3;

    public static final int DIAMOND_IMAGE = 4;

    public static final int CIRCLE_IMAGE_BORDER = 5;

    public static final int RECTANGLE_IMAGE_BORDER = 6;

    public static final int UPPER_TRIANGLE_IMAGE_BORDER = 7;

    public static final int LOWER_TRIANGLE_IMAGE_BORDER = 8;

    public static final int DIAMOND_IMAGE_BORDER = 9;

    public static final int PLUS_IMAGE = 10;

    public static final int SQUARE_IMAGE = 11;

    public static final int SQUARE_LINE_IMAGE = 12;

    public static final int LINE_IMAGE = 13;

    /**
     * Display names indexed by the shape constants, so the order must match them.
     */
    public static final String[] IMAGE_DESCRIPTION = { "Circle",
            "Square", "Upper Triangle", "Lower Triangle", "Diamond",
            "Hollow Circle", "Hollow Square", "Hollow Upper Triangle",
            "Hollow Lower Triangle", "Hollow Diamond", "Plus", "Cross",
            "Cross and Line", "Line" };

    /**
     * While false, drawAccelerated always delegates to draw, so every marker is painted with no
     * culling.
     */
    private static boolean accelerateimage = true;

    /**
     * Cache of up to 30 pre-rendered markers keyed by type, size, colour and rim.
     */
    private static SpeedUpStack speedUpStack = new SpeedUpStack(30);

    /**
     * Fully transparent colour used to wipe a reused cache bitmap before it is redrawn.
     */
    private static Color transparentColor = new Color(0, 0, 0, 0);

    /**
     * Coverage grid: 0 means no marker has painted the pixel yet, 1 means freshly covered, and
     * larger values (after calcDistanceToEgde) give the distance to the nearest free pixel, up to
     * 127.
     */
    private static byte[][] blockImage;

    /**
     * Outer selection ring stroke, rebuilt only when the marker size changes.
     */
    private static BasicStroke selectionStroke = null;

    private static BasicStroke selectionStroke2 = null;

    /**
     * Size for which the selection strokes and sqrtSize were last computed.
     */
    private static int lastSize;

    /**
     * Diameter of the selection circle: the diagonal of a square of side size+2.
     */
    private static int sqrtSize;

    /**
     * Counts culling candidates since the last distance recalculation; it is compared with
     * blockImageMax.
     */
    private static int blockImageIndex;

    /**
     * Candidates allowed before the next calcDistanceToEgde: 20000 after a reset, 15000 after each
     * recalculation.
     */
    private static int blockImageMax;

    private static Color borderColor = Color.black;

    /**
     * RGB used in place of a marker's own colour when the marker is excluded.
     */
    private static int excludeColor = Color.lightGray.getRGB();

    public static void beginScreenShot() {
        accelerateimage = false;
    }

    /**
     * Replaces every blocked pixel with its distance (capped at 127) to the
     * nearest free pixel, using a forward and a backward pass.
     */
    public static void calcDistanceToEgde() {
        // x is the first index and y the second, so xs is the grid width and ys the height.
        int xs = blockImage.length;
        int xm = xs - 1;
        int ys = blockImage[0].length;
        int ym = ys - 1;
        // Normalise every covered cell to the cap, so only free cells (0) seed the distances.
        for (int y = 0; y < ys; y++) {
            for (int x = 0; x < xs; x++) {
                if (blockImage[x][y] > 0) {
                    blockImage[x][y] = 127;
                }
            }
        }
        byte v1;
        byte v2;
        byte v3;
        int y;
        // Forward pass, top-left to bottom-right, looking at the already-visited left, up-left, up
        // and up-right neighbours. It skips row 0 and the outer columns. Example: free (1,1) gives
        // (2,2)=1, which then gives (3,3)=2.
        for (y = 1; y < ys; y++) {
            for (int x = 1; x < xm; x++) {
                if (blockImage[x][y] > 0) {
                    v1 = (byte) Math.min(blockImage[x - 1][y],
                            blockImage[x - 1][y - 1]);
                    v2 = (byte) Math.min(v1, blockImage[x][y - 1]);
                    v3 = (byte) Math.min(v2, blockImage[x + 1][y - 1]);
                    if (v3 < 127) {
                        blockImage[x][y] = (byte) (v3 + 1);
                    }
                }
            }
        }
        // Backward pass over the whole grid, including its edges, taking the minimum of all eight
        // neighbours plus one. The new value is never larger than what the forward pass wrote,
        // because that value came from a subset of the same neighbours.
        for (y = ym; y >= 0; y--) {
            for (int x = xm; x >= 0; x--) {
                if (blockImage[x][y] > 0) {
                    v3 = 127;
                    if (x < xm) {
                        v3 = (byte) Math.min(v3, blockImage[x + 1][y]);
                        if (y < ym) {
                            v3 = (byte) Math.min(v3, blockImage[x + 1][y + 1]);
                        }
                        if (y > 0) {
                            v3 = (byte) Math.min(v3, blockImage[x + 1][y - 1]);
                        }
                    }
                    if (y < ym) {
                        v3 = (byte) Math.min(v3, blockImage[x][y + 1]);
                        if (x > 0) {
                            v3 = (byte) Math.min(v3, blockImage[x - 1][y + 1]);
                        }
                    }
                    if (x > 0) {
                        v3 = (byte) Math.min(v3, blockImage[x - 1][y]);
                        if (y > 0) {
                            v3 = (byte) Math.min(v3, blockImage[x - 1][y - 1]);
                        }
                    }
                    if (y > 0) {
                        v3 = (byte) Math.min(v3, blockImage[x][y - 1]);
                    }
                    // Cells with no smaller neighbour stay at 127, so the value saturates instead
                    // of overflowing the byte.
                    if (v3 < 127) {
                        blockImage[x][y] = (byte) (v3 + 1);
                    }
                }
            }
        }
    }

    /**
     * Paints one marker centred at (xp, yp) directly, without cache or grid. The size is truncated
     * to an int with a minimum of 1, whereas drawAccelerated rounds up.
     */
    public static void draw(ResourceNode resourceNode, Graphics2D g2d,
            ZoneLeaf zoneLeaf, int xp, int yp, double scale, boolean rim) {
        int size = (int) (zoneLeaf.getSize() * scale);
        if (size < 1) {
            size = 1;
        }
        int imageType = zoneLeaf.getShapeType();
        AffineTransform affineTransform = g2d.getTransform();
        // Moves the origin to the marker's top-left corner, because the shape builders draw inside
        // the box from (0,0) to (size,size).
        g2d.translate(xp - size / 2, yp - size / 2);
        if (imageType >= 0 && imageType < IMAGE_TYPES) {
            if (rim) {
                g2d.setColor(borderColor);
                // The rim is painted first so that the fill drawn next lies on top of it.
                paintImage(g2d, imageType, size, true, 0);
            }
            g2d.setColor(zoneLeaf.getColor());
            paintImage(g2d, imageType, size, false, 0);
        } else {
            if (resourceNode != null) {
                // A negative type selects the leaf's primary resource index, and a type of 14 or
                // more selects resource child type-14.
                if (imageType < 0) {
                    imageType = zoneLeaf.getPrimaryIndex();
                } else {
                    imageType = imageType - IMAGE_TYPES;
                }
                ImageResource r = (ImageResource) resourceNode
                        .getTreeNodeAt(imageType);
                if (r != null) {
                    BufferedImage bi = r.getChangedColor(zoneLeaf.getColor(),
                            rim);
                    r.draw(g2d, bi, size);
                }
            }
        }
        // Restores the caller's transform, undoing the translate above.
        g2d.setTransform(affineTransform);
    }

    public static void draw(ResourceNode resourceNode, Graphics2D g2d,
            ZoneLeaf zoneLeaf, int[] xy, double scale, boolean rim) {
        draw(resourceNode, g2d, zoneLeaf, xy[0], xy[1], scale, rim);
    }

    /**
     * Returns false when the marker was skipped as hidden, has zero size or has its centre off the
     * grid. Returns true when it was painted, including every fallback to draw.
     */
    public static boolean drawAccelerated(ResourceNode resourceNode,
            Graphics2D g2d, ZoneLeaf zoneLeaf, int[] xy, double scale,
            boolean rim) {
        boolean painted = true;
        byte sht = zoneLeaf.getShapeType();
        // Resource-image markers and non-accelerated runs bypass the culling entirely.
        if (!accelerateimage || blockImage == null || sht < 0
                || sht >= IMAGE_TYPES) {
            draw(resourceNode, g2d, zoneLeaf, xy, scale, rim);
            return painted;
        }
        int size = (int) Math.ceil(zoneLeaf.getSize() * scale);
        if (size == 0) {
            painted = false;
            return painted;
        }
        if (size < 1) {
            size = 1;
        }
        // The grid is indexed by the centre pixel, so centres outside it are treated as not
        // painted.
        if (xy[0] < 0 || xy[0] >= blockImage.length || xy[1] < 0
                || xy[1] >= blockImage[0].length) {
            painted = false;
            return painted;
        }
        // Culling by distance: for size 9 the threshold is 5, so a centre that is 5 or more from
        // any free pixel is hidden under earlier markers. Fresh marks are only 1, so such
        // rejections depend on a recent calcDistanceToEgde.
        if (blockImage[xy[0]][xy[1]] < Math.ceil(size * 0.5)) {
            // Recomputes the distances after blockImageMax candidates, trading a full-grid pass
            // for sharper centre tests.
            blockImageIndex++;
            if (blockImageIndex > blockImageMax) {
                blockImageIndex = 0;
                blockImageMax = 15000;
                calcDistanceToEgde();
            }
            // Cheap check against the positions where cached markers were last painted, before any
            // pixel scan.
            if (speedUpStack.isBlocked(xy, sht, size, rim)) {
                painted = false;
                return painted;
            }
            int rgb = zoneLeaf.getRGB();
            if (zoneLeaf.isExcluded()) {
                rgb = excludeColor;
            }
            // The colour is part of the cache key, so excluded markers share one grey cache entry.
            SpeedUp speedUp = speedUpStack.getSpeedUp(sht, size, rgb, rim);
            // Pixel-level check: the marker is hidden if none of its opaque pixels would land on a
            // free grid cell. When nothing is cached, every cell in its window counts.
            if (speedUpStack.isBlocked(speedUp, size, xy)) {
                painted = false;
                return painted;
            }
            // A cache miss renders a new bitmap, which becomes the newest stack entry.
            if (speedUp == null) {
                speedUp = speedUpStack.createImage(sht, size, rgb, rim);
            }
            speedUp.paintImage(g2d, xy[0], xy[1]);
        } else {
            painted = false;
        }
        return painted;
    }

    /**
     * Draws a highlight disc under a selected marker: a filled circle, then a wide ring in the
     * given colour, then a thinner black ring on top. The borderColor parameter hides the static
     * field, which this method does not change.
     */
    public static void drawSelection(Graphics2D g2d, ZoneLeaf zoneLeaf,
            int[] xy, double scale, Color borderColor, boolean paint) {
        int size = (int) (zoneLeaf.getSize() * scale);
        if (size < 1) {
            size = 1;
        }
        // Strokes are cached by size alone; resource-image markers (negative type) use a thinner
        // width factor, 0.1 instead of 0.4.
        if (selectionStroke == null || size != lastSize) {
            double factor = 0.4;
            if (zoneLeaf.getShapeType() < 0) {
                factor = 0.1;
            }
            selectionStroke = new BasicStroke((float) Math.ceil(size * factor),
                    1, 0);
            selectionStroke2 = new BasicStroke(
                    (float) Math.ceil((size * factor) / 2), 1, 0);
            lastSize = size;
            // Example: size 8 gives sqrt(10*10*2) = 14.14, truncated to 14, so the circle just
            // encloses the marker's square with a margin.
            sqrtSize = (int) Math
                    .sqrt((size + 2.) * (size + 2.) * 2.);
        }
        Stroke stroke = g2d.getStroke();
        g2d.setColor(borderColor);

        // Half the diameter, so the circle is centred on xy; for sqrtSize 14 the offset is 7.
        int offset = (int) (sqrtSize / 2.);
        g2d.fillOval(xy[0] - offset, xy[1] - offset, sqrtSize, sqrtSize);
        g2d.setStroke(selectionStroke);
        g2d.setColor(borderColor);
        g2d.drawOval(xy[0] - offset, xy[1] - offset, sqrtSize, sqrtSize);
        g2d.setStroke(selectionStroke2);
        g2d.setColor(Color.black);
        g2d.drawOval(xy[0] - offset, xy[1] - offset, sqrtSize, sqrtSize);
        g2d.setStroke(stroke);
    }

    /**
     * Re-enables the culling path that beginScreenShot turned off.
     */
    public static void endScreenShot() {
        accelerateimage = true;
    }

    public static byte[][] getBlockImage() {
        return blockImage;
    }

    /**
     * Indices at or past the table length give "None".
     */
    public static String getImageDescription(int imageType) {
        String imageDescription = "None";
        if (imageType < IMAGE_DESCRIPTION.length) {
            imageDescription = IMAGE_DESCRIPTION[imageType];
        }
        return imageDescription;
    }

    /**
     * Clears the current grid and empties the marker cache, starting a fresh culling round.
     */
    public static void incBlockIndex() {
        incBlockIndex(blockImage);
    }

    /**
     * Besides zeroing the grid, resets the cache and the recalculation counter so the first period
     * lasts 20000 candidates.
     */
    private static void incBlockIndex(byte[][] image) {
        if (image != null) {
            for (byte[] b : image) {
                Arrays.fill(b, (byte) 0);
            }
        }
        speedUpStack.reset();
        blockImageIndex = 0;
        blockImageMax = 20000;
    }

    /**
     * Small demo: a 10x10 fully covered grid with four free cells, run through the distance
     * transform and printed.
     */
    public static void main(String[] args) {
        PlotImages.setBlockImage(10, 10);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                blockImage[x][y] = 127;
            }
        }
        blockImage[1][1] = 0;
        blockImage[8][1] = 0;
        blockImage[8][8] = 0;
        blockImage[1][8] = 0;
        PlotImages.calcDistanceToEgde();
        printBlockImage();
    }

    /**
     * Prints one line per row (y), with values across x, as comma-separated brace lists.
     */
    public static void printBlockImage() {
        int xs = PlotImages.blockImage.length;
        int ys = PlotImages.blockImage[0].length;
        for (int j = 0; j < ys; j++) {
            System.out.print("{");
            for (int i = 0; i < xs; i++) {
                if (i > 0) {
                    System.out.print(", ");
                }
                System.out.print(PlotImages.blockImage[i][j]);
            }
            if (j == ys - 1) {
                System.out.println("}");
            } else {
                System.out.println("},");
            }
        }
    }

    /**
     * Reallocates only when the dimensions differ; in every case the grid is then cleared and the
     * cache reset.
     */
    public static void setBlockImage(int xs, int ys) {
        if (blockImage == null || blockImage.length != xs
                || xs > 0 && blockImage[0].length != ys) {
            blockImage = new byte[xs][ys];
        }
        incBlockIndex(blockImage);
    }

    public static void setBorderColor(Color borderColor) {
        PlotImages.borderColor = borderColor;
    }

    private static Shape createCircleShape(int size) {
        Shape shape = new Ellipse2D.Double(0., 0., size, size);
        return shape;
    }

    private static Shape createDiamondShape(int size) {
        int p2 = size / 2;
        GeneralPath path = new GeneralPath();
        path.moveTo(0, p2);
        path.lineTo(p2, size);
        path.lineTo(size, p2);
        path.lineTo(p2, 0);
        path.closePath();
        return path;
    }

    private static Shape createLineShape(int size) {
        int p2 = size / 2;
        GeneralPath path = new GeneralPath();
        path.moveTo(0, p2);
        path.lineTo(size, p2);
        return path;
    }

    private static Shape createPlusShape(int size) {
        int p2 = size / 2;
        GeneralPath path = new GeneralPath();
        path.moveTo(0, p2);
        path.lineTo(size, p2);
        path.moveTo(p2, 0);
        path.lineTo(p2, size);
        return path;
    }

    private static Shape createRectangleShape(int size) {
        Shape shape = new Rectangle2D.Double(0., 0., size, size);
        return shape;
    }

    /**
     * Apex at size+1 and base at y=0, so the point reaches one pixel below the box.
     */
    private static Shape createTriangleLowerShape(int size) {
        GeneralPath path = new GeneralPath();
        path.moveTo(size / 2, (size + 1));
        path.lineTo(size, 0);
        path.lineTo(0, 0);
        path.closePath();
        return path;
    }

    /**
     * Apex at y=-1, one pixel above the box, with the base on the bottom edge.
     */
    private static Shape createTriangleUpperShape(int size) {
        GeneralPath path = new GeneralPath();
        path.moveTo(size / 2, -1);
        path.lineTo(size, size);
        path.lineTo(0, size);
        path.closePath();
        return path;
    }

    /**
     * Same diagonals as createXShape plus a horizontal bar through the middle.
     */
    private static Shape createXPlusLineShape(int size) {
        int lineY = size / 2;
        GeneralPath path = new GeneralPath();
        path.moveTo(0, 0);
        path.lineTo(size, size);
        path.moveTo(size, 0);
        path.lineTo(0, size);
        path.moveTo(0, lineY);
        path.lineTo(size, lineY);
        return path;
    }

    private static Shape createXShape(int size) {
        GeneralPath path = new GeneralPath();
        path.moveTo(0, 0);
        path.lineTo(size, size);
        path.moveTo(size, 0);
        path.lineTo(0, size);
        return path;
    }

    /**
     * Renders one built-in shape into the box at the current origin. border selects the outline
     * stroke instead of the fill. corrSize shifts the drawing and, when positive, shrinks the
     * inset shape by one pixel; the cache uses this to centre the shape inside a larger bitmap.
     */
    private static void paintImage(Graphics2D g2d, int imageType, int size,
            boolean border, int corrSize) {
        Shape shape = null;
        Shape insetShape = null;
        int xs = 1;
        boolean fillIt = false;

        int insetSize = corrSize > 0 ? size - 1 : size;
        // Each hollow (BORDER) case sets fillIt and falls through to its solid case for the
        // geometry. The plus, cross and line types set fillIt themselves because open paths have
        // no area to fill.
        switch (imageType) {
        case CIRCLE_IMAGE_BORDER:
            fillIt = true;
        case CIRCLE_IMAGE:
            shape = createCircleShape(size);
            insetShape = createCircleShape(insetSize);
            break;
        case RECTANGLE_IMAGE_BORDER:
            fillIt = true;
        case RECTANGLE_IMAGE:
            shape = createRectangleShape(size);
            insetShape = createRectangleShape(insetSize);
            break;
        case UPPER_TRIANGLE_IMAGE_BORDER:
            fillIt = true;
        case UPPER_TRIANGLE_IMAGE:
            shape = createTriangleUpperShape(size);
            insetShape = createTriangleUpperShape(insetSize);
            break;
        case LOWER_TRIANGLE_IMAGE_BORDER:
            fillIt = true;
        case LOWER_TRIANGLE_IMAGE:
            shape = createTriangleLowerShape(size);
            insetShape = createTriangleLowerShape(insetSize);
            break;
        case DIAMOND_IMAGE_BORDER:
            fillIt = true;
        case DIAMOND_IMAGE:
            shape = createDiamondShape(size);
            insetShape = createDiamondShape(insetSize);
            break;
        case PLUS_IMAGE:
            shape = createPlusShape(size);
            insetShape = createPlusShape(insetSize);
            fillIt = true;
            break;
        case SQUARE_IMAGE:
            shape = createXShape(size);
            fillIt = true;
            break;
        case SQUARE_LINE_IMAGE:
            shape = createXPlusLineShape(size);
            fillIt = true;
            break;
        case LINE_IMAGE:
            shape = createLineShape(size);
            fillIt = true;
            break;
        default:
            return;
        }
        AffineTransform transform = g2d.getTransform();
        g2d.translate(corrSize, corrSize);
        // Turns the path into its stroked outline. Filling that outline draws a ring for closed
        // shapes and bars for open ones. The shift and scale keep the widened result inside the
        // size box: size 10 gives a stroke of 3, a shift of 1.5 and a scale of 10/13.
        if (fillIt) {
            float thin = (float) Math.ceil(size * 0.1) + 2;
            // Cap style 1 is round and join style 0 is mitre.
            BasicStroke stroke = new BasicStroke(thin, 1, 0);
            shape = stroke.createStrokedShape(shape);
            g2d.translate(thin / 2.f, thin / 2.f);
            double scale = (double) size / (size + thin);
            g2d.scale(scale, scale);
        }
        if (!border) {
            g2d.fill(shape);
        } else {
            // The rim width is ceil(10% of size), plus one for sizes above 3. Solid shapes with an
            // inset use 15% instead, drawn on the inset shape.
            float thin = (float) Math.ceil(size * 0.1)
                    + (size > 3 ? xs : 0);
            if (insetShape != null && !fillIt) {
                thin = (float) Math.ceil(size * 0.15) + (size > 3 ? xs : 0);
            }
            BasicStroke stroke = new BasicStroke(thin, 1, 0);
            g2d.setStroke(stroke);
            if (insetShape != null && !fillIt) {
                g2d.draw(insetShape);
            } else {
                g2d.draw(shape);
            }
        }
        g2d.setTransform(transform);
    }

    /**
     * One cached marker rendering: its key (type, size, colour, rim), its bitmap, a mask of the
     * bitmap's opaque pixels, and the last place it was painted.
     */
    private static class SpeedUp {

        private final int imtype;

        private final int imsize;

        private final int rgb;

        /**
         * Half the bitmap width; painting at x-corrsize centres the bitmap on x.
         */
        private int corrsize;

        /**
         * Last painted centre, read by SpeedUpStack.isBlocked(int[],...) to detect markers fully
         * inside this one.
         */
        private int xc;

        private int yc;

        private final boolean border;

        private BufferedImage paintImages;

        private WritableRaster raster;

        /**
         * true where the bitmap's alpha is above 0, indexed [x][y] like the grid.
         */
        private boolean[][] boolImage;

        public SpeedUp(int imtype, int imsize, int rgb, boolean border) {
            this.imtype = imtype;
            this.imsize = imsize;
            this.rgb = rgb;
            this.border = border;
        }

        /**
         * Draws the bitmap centred at (x, y) and marks the grid cells under its opaque pixels as
         * covered.
         */
        public void paintImage(Graphics2D g2d, int x, int y) {
            xc = x;
            yc = y;
            g2d.drawImage(paintImages, x - corrsize, y - corrsize, null);
            int xs = blockImage.length;
            int ys = blockImage[0].length;
            int imsize2 = paintImages.getWidth();
            if (boolImage != null) {
                // The window matches the bitmap's placement, clipped to the grid. cx and cy
                // convert grid coordinates back to mask coordinates.
                int xfrom = x - imsize2 / 2;
                int xto = xfrom + imsize2;
                xfrom = xfrom < 0 ? 0 : xfrom;
                xto = xto >= xs ? xs - 1 : xto;
                int yfrom = y - imsize2 / 2;
                int yto = yfrom + imsize2;
                yfrom = yfrom < 0 ? 0 : yfrom;
                yto = yto >= ys ? ys - 1 : yto;
                for (int ix = xfrom, cx = ix - (x - imsize2 / 2); ix < xto; ix++, cx++) {
                    boolean[] boolIm = boolImage[cx];
                    byte[] block = blockImage[ix];
                    for (int iy = yfrom, cy = iy - (y - imsize2 / 2); iy < yto; iy++, cy++) {
                        if (boolIm[cy] && iy < block.length) {
                            // Keeps any distance already stored and turns free cells into 1, so
                            // later distance passes still see them as covered.
                            block[iy] = (byte) Math.max(1, block[iy]);
                        }
                    }
                }
            }
        }

        /**
         * Also caches the raster, which createImage reads to build the mask.
         */
        public void setPaintImage(BufferedImage paintImages) {
            this.paintImages = paintImages;
            raster = this.paintImages.getRaster();
        }
    }

    /**
     * Circular array used as a most-recently-used list. The newest entry is at startindex, and the
     * next stacksize-1 slots (wrapping at maxsize) hold older ones.
     */
    private static class SpeedUpStack {

        private int stacksize;

        private int startindex = 0;

        private final int maxsize;

        private final SpeedUp[] speedUpImages;

        public SpeedUpStack(int maxstack) {
            maxsize = maxstack;
            speedUpImages = new SpeedUp[maxstack];
            reset();
        }

        /**
         * Renders a new marker into the slot just before startindex, making it the newest entry.
         * When the stack is full, that slot holds the oldest entry, which is replaced.
         */
        public SpeedUp createImage(int imtype, int imsize, int rgb,
                boolean border) {
            startindex--;
            if (startindex < 0) {
                startindex = maxsize - 1;
            }
            if (stacksize < maxsize) {
                stacksize++;
            }
            boolean reuseBool = false;
            SpeedUp lastImage = speedUpImages[startindex];
            SpeedUp speedup = new SpeedUp(imtype, imsize, rgb, border);
            // A same-size old entry hands over its bitmap for reuse after clearing. Its mask is
            // reused only if type and rim also match, since colour does not change which pixels
            // are opaque.
            if (lastImage != null && lastImage.imsize == imsize) {
                if (lastImage.imtype == imtype && lastImage.border == border) {
                    reuseBool = true;
                }
                speedup.setPaintImage(lastImage.paintImages);
            }
            speedUpImages[startindex] = speedup;
            // Padding around the shape, rounded up to even. Example: imsize 10 gives rim 6,
            // drawsize 16 and corrsize 8, with the shape drawn offset by 3; imsize 9 gives rim 6,
            // drawsize 15 and corrsize 7.
            int rim = imsize / 2 + 1;
            rim += rim % 2;
            int drawsize = imsize + rim;
            speedup.corrsize = drawsize / 2;
            Graphics2D oldGraphics;
            // A new bitmap is needed when nothing was inherited or the inherited one has a
            // different width.
            if (speedup.paintImages == null
                    || speedup.paintImages.getWidth() != drawsize) {
                speedup.setPaintImage(new BufferedImage(drawsize, drawsize,
                        BufferedImage.TYPE_INT_ARGB));
                oldGraphics = (Graphics2D) speedup.paintImages.getGraphics();
            } else {
                oldGraphics = (Graphics2D) speedup.paintImages.getGraphics();
                oldGraphics.setBackground(transparentColor);
                oldGraphics.clearRect(0, 0, drawsize, drawsize);
            }
            oldGraphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            oldGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            if (border) {
                oldGraphics.setColor(borderColor);
                paintImage(oldGraphics, imtype, imsize, true, rim / 2);
            }
            // The fill goes over the rim, as in draw.
            oldGraphics.setColor(ColorCache.getColor(rgb));
            paintImage(oldGraphics, imtype, imsize, false, rim / 2);
            if (reuseBool) {
                speedup.boolImage = lastImage.boolImage;
            } else {
                speedup.boolImage = new boolean[imsize + rim][imsize + rim];
                for (int y = 0; y < imsize + rim; y++) {
                    for (int x = 0; x < imsize + rim; x++) {
                        // Band 3 of a TYPE_INT_ARGB raster is alpha.
                        int sample = speedup.raster.getSample(x, y, 3);
                        speedup.boolImage[x][y] = sample > 0;
                    }
                }
            }
            return speedup;
        }

        /**
         * Searches from newest to oldest for an exact key match and promotes a hit to the top.
         * Returns null on a miss, and also if the search throws, for example on an empty slot.
         */
        public SpeedUp getSpeedUp(int imtype, int imsize, int rgb,
                boolean border) {
            try {
                int ix = startindex;
                int depth = 0;
                for (; depth < stacksize; depth++, ix++) {
                    if (ix >= maxsize) {
                        ix = 0;
                    }
                    SpeedUp speedup = speedUpImages[ix];
                    if (speedup.imtype == imtype && speedup.imsize == imsize
                            && speedup.rgb == rgb && speedup.border == border) {
                        if (depth > 0) {
                            // move the found entry to the top of the stack
                            int newix = ix;
                            ix--;
                            // Moves each of the depth newer entries one slot toward the hit's old
                            // slot. Example: startindex 0 with a hit at 3 copies slot 2 to 3, 1 to
                            // 2 and 0 to 1, then stores the hit at 0.
                            for (int i = 0; i < depth; i++, newix--, ix--) {
                                if (ix < 0) {
                                    ix = maxsize - 1;
                                }
                                if (newix < 0) {
                                    newix = maxsize - 1;
                                }
                                speedUpImages[newix] = speedUpImages[ix];
                            }
                            speedUpImages[startindex] = speedup;
                        }
                        return speedup;
                    }
                }
            } catch (Throwable t) {
            }
            return null;
        }

        /**
         * True if a cached marker of the same type and rim, at least as large, was last painted so
         * that this one lies fully inside it. Example: cached size 11 at (100,100) and new size 7
         * at (101,102) give a Chebyshev distance of 2, which is at most (11-7)/2 = 2, so it is
         * blocked.
         */
        public boolean isBlocked(int[] xy, int imtype, int imsize,
                boolean border) {
            int ix = startindex;
            for (int i = 0; i < stacksize; i++, ix++) {
                if (ix >= maxsize) {
                    ix = 0;
                }
                SpeedUp speedupImage = speedUpImages[ix];
                if (speedupImage != null && speedupImage.imtype == imtype
                        && speedupImage.imsize >= imsize
                        && speedupImage.border == border) {
                    // For the hollow and line types, a larger cached size ends the whole search
                    // instead of being tested, since their outlines do not cover smaller copies.
                    if (imtype > DIAMOND_IMAGE && speedupImage.imsize != imsize) {
                        break;
                    }
                    int dx = Math.abs(speedupImage.xc - xy[0]);
                    int dy = Math.abs(speedupImage.yc - xy[1]);
                    dx = dx >= dy ? dx : dy;
                    if (dx <= (speedupImage.imsize - imsize) / 2) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * True when the marker would add no visible pixel: no free grid cell lies under its mask,
         * or in its window when no mask is given. It returns false as soon as it finds one.
         */
        public final boolean isBlocked(SpeedUp speedup, int imsize, int[] xy) {
            int xs = blockImage.length;
            if (xs > 0) {
                int ys = blockImage[0].length;
                // Same padding as createImage, so the window lines up with the bitmap's placement
                // and its mask.
                int rim = (int) (imsize * 0.5) + 1;
                rim += rim % 2;
                int size = imsize + rim;
                int xfrom = xy[0] - size / 2;
                int xto = xfrom + size;
                xfrom = xfrom < 0 ? 0 : xfrom;
                xto = xto >= xs ? xs - 1 : xto;
                int yfrom = xy[1] - size / 2;
                int yto = yfrom + size;
                yfrom = yfrom < 0 ? 0 : yfrom;
                yto = yto >= ys ? ys - 1 : yto;
                if (speedup != null && speedup.boolImage != null) {
                    for (int ix = xfrom, cx = ix - (xy[0] - size / 2); ix < xto; ix++, cx++) {
                        byte[] block = blockImage[ix];
                        boolean[] boolIm = speedup.boolImage[cx];
                        for (int iy = yfrom, cy = iy - (xy[1] - size / 2); iy < yto; iy++, cy++) {
                            if (boolIm[cy] && iy < block.length
                                    && block[iy] == 0) {
                                return false;
                            }
                        }
                    }
                } else {
                    // Without a mask, the whole square window is tested, which is stricter than
                    // the shape itself.
                    for (int ix = xfrom; ix < xto; ix++) {
                        byte[] block = blockImage[ix];
                        for (int iy = yfrom; iy < yto; iy++) {
                            if (block[iy] == 0) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Only forgets the entries logically. The slots keep their objects, so createImage can
         * still reuse their bitmaps.
         */
        public void reset() {
            startindex = 0;
            stacksize = 0;
        }
    };
}
