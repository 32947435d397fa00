package se.telsatia.map.plot.axisplot.plot3D.contour3D;

import java.io.IOException;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.ZoneArray;

/**
 * Zone array that also holds a normal vector for each point.
 */
public class ZoneSurface extends ZoneArray {

    /**
     * Normals, three values per point.
     */
    private final float[] normalArray;

    /**
     * @param r              the layer
     * @param sharedRootsPos the position in the shared roots
     */
    public ZoneSurface(AbstractAxisLayer r, int sharedRootsPos) {
        super(r, sharedRootsPos);
        // Sized once from the child count at construction; three floats per point, stored as x, y,
        // z consecutively.
        normalArray = new float[getNoChildren() * 3];
    }

    /**
     * Loads a zone and its normals.
     *
     * @param r the layer
     * @param s input stream to load data from.
     * @throws IOException if any file I/O failure occur.
     */
    public ZoneSurface(AbstractAxisLayer r, RandomInputStream s) throws IOException {
        super(r, s);
        int i = getNoChildren();
        normalArray = new float[i * 3];
        for (int j = 0; j < i; j++) {
            for (int n = 0; n < 3; n++) {
                // Normals follow the zone data in the stream in point order, so this must match
                // the order written by Save.
                normalArray[j * 3 + n] = s.ReadBlockFloat();
            }
        }
    }

    /**
     * Returns the normals.
     *
     * @return three values per point.
     */
    public float[] getNormalArray() {
        return normalArray;
    }

    /**
     * {@inheritDoc}
     */
    public byte getType() {
        // Type code 2 identifies this zone kind when it is saved and loaded.
        return 2;
    }

    /**
     * Saves the data array and the normals.
     *
     * @param out the random access output stream.
     * @throws IOException if any file I/O failures occur.
     */
    public void Save(RandomOutputStream out) throws IOException {
        // The superclass data is written first and the normals after, the same order the loading
        // constructor reads them.
        super.Save(out);
        int i = getNoChildren();
        for (int j = 0; j < i; j++) {
            for (int k = 0; k < 3; k++) {
                out.WriteBlockFloat(normalArray[j * 3 + k]);
            }
        }
    }
}
