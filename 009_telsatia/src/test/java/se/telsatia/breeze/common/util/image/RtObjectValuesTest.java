/*
 * Checks the orientation and d2 that RtObjectValues computes for a five-pixel vertical line when
 * the object mode includes Rotation.
 */
package se.telsatia.breeze.common.util.image;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RtObjectValuesTest {

    @Test
    public void testVerticalLineHasUprightOrientationAndZeroWidth() {
        List<RtPixel3D> line = new ArrayList<>();
        for (int y = 0; y < 5; y++)
            line.add(new RtPixel3D(0, y, 1));
        RtObjectValues values = new RtObjectValues(line, RtObjectValues.ObjectMode.create(RtObjectValues.ObjectMode.Rotation));
        // The pixels at x=0, y=0 to 4 vary only along y, and the orientation must be 90 to within
        // 0.001.
        assertEquals(90f, values.orientation, 1e-3f);
        assertEquals(0f, values.d2, 1e-3f);
    }
}
