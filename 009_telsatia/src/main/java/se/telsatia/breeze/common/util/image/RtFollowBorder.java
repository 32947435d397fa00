/*
 * Traces the outline of a pixel region as a list of corner vertices, relative to minX and minY.
 * Pixels are first stamped onto a grid of pixel corners, then a walker steps from corner to corner
 * until it returns to its start.
 */
package se.telsatia.breeze.common.util.image;

import java.util.LinkedList;
import java.util.List;

public class RtFollowBorder {

    /**
     * Unit steps indexed 0 to 3: +x, +y, -x, -y.
     */
    private static int[][] cursor_pixel = new int[][]{
            {1, 0},
            {0, 1},
            {-1, 0},
            {0, -1}
    };

    public static List<RtPixel3D> followPixelBorder(List<RtPixel3D> list, int minX, int minY, int sizeX, int sizeY) {
        List<RtPixel3D> resultList = new LinkedList<>();
        int laufrichtung = 0;
        // Corner grid of (sizeX+1) x (sizeY+1); pixels outside the given box throw on indexing.
        boolean[][] area = new boolean[sizeX + 1][sizeY + 1];
        int minXY = Integer.MAX_VALUE;
        int curMinX = 0;
        int curMinY = 0;
        int lastDirection = -1;

        for (RtPixel3D c : list) {
            area[c.x - minX][c.y - minY] = true;
            area[c.x - minX + 1][c.y - minY] = true;
            area[c.x - minX][c.y - minY + 1] = true;
            area[c.x - minX + 1][c.y - minY + 1] = true;
            // Start is the first listed pixel with the smallest y; an empty list leaves the start
            // at (0,0) and returns just that point.
            if (c.y - minY < minXY) {
                minXY = c.y - minY;
                curMinX = c.x - minX;
                curMinY = c.y - minY;
            }
        }

        int forward = curMinX;
        int sideward = curMinY;

        boolean pixelFound;
        do {
            pixelFound = false;
            // Tries the direction one below the current one first, then straight on, then one
            // above, then the reverse.
            for (int lauf = 0; lauf < cursor_pixel.length; lauf++) {
                int nextRichtung = getDirection(laufrichtung, lauf);
                int nextForward = forward + cursor_pixel[nextRichtung][0];
                int nextSideward = sideward + cursor_pixel[nextRichtung][1];
                if (nextForward >= 0 && nextSideward >= 0 && nextForward < sizeX + 1 && nextSideward < sizeY + 1
                        && area[nextForward][nextSideward]) {
                    pixelFound = true;
                    // A vertex is recorded only on a turn: a 1x1 pixel yields
                    // (0,0),(1,0),(1,1),(0,1), then the closing (0,0).
                    if (lastDirection != nextRichtung) {
                        resultList.add(new RtPixel3D(forward, sideward));
                        laufrichtung = nextRichtung;
                        lastDirection = nextRichtung;
                    }

                    forward = nextForward;
                    sideward = nextSideward;
                    break;

                }
            }
        } while (pixelFound && !(forward == curMinX && sideward == curMinY));
        resultList.add(new RtPixel3D(curMinX, curMinY));
        return resultList;
    }

    private static int getDirection(int laufrichtung, int lauf) {
        int richtung = laufrichtung + lauf - 1;
        if (richtung < 0) {
            richtung = richtung + cursor_pixel.length;
        } else if (richtung >= cursor_pixel.length) {
            richtung = richtung - cursor_pixel.length;
        }

        return richtung;
    }

}
