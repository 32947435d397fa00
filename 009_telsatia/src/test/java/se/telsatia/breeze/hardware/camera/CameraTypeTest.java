/*
 * Checks that CameraTypes built from the same name are equal and hash alike, so a HashSet finds
 * them.
 */
package se.telsatia.breeze.hardware.camera;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class CameraTypeTest {

    @Test
    public void equalTypesAreFoundInAHashedSet() {
        assertTrue(new HashSet<>(List.of(new CameraType("Specim FX10"))).contains(new CameraType("Specim FX10")));
    }
}
