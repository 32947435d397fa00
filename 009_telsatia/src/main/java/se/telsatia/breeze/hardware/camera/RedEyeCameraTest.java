/*
 * Checks that InnoSpecCamera's field of view and measurement length are read and written through
 * the BreezeProperties singleton: field of view keyed by camera, measurement length as one global
 * value. Each test runs against a mock properties instance installed before it and cleared after
 * it.
 */
package se.telsatia.breeze.hardware.camera;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.test.SlowTestCategory;

@Category(SlowTestCategory.class)
public class RedEyeCameraTest {
    @Before
    public void setMockInstance() {
        // The anonymous subclass overrides only the runtime host, returning "testhost"; other
        // lookups keep MockBreezeProperties behaviour.
        BreezeProperties.getInstance().setTestingInstance(new BreezeProperties.MockBreezeProperties() {
            @Override
            public String getBreezeRuntimeHost() {
                return "testhost";
            }
        });
    }

    @After
    public void resetMockInstance() {
        // Clearing after each test keeps values stored by one test from reaching the next.
        BreezeProperties.clearInstance();
    }

    @Test
    public void itReadsFieldOfViewFromBreezePropertiesCameraSpecific() {
        final InnoSpecCamera camera = new InnoSpecCamera();

        // Written straight into properties, so the getter passes only if the camera reads from
        // there.
        BreezeProperties.getInstance().setCameraFieldOfView(camera, new FieldOfView(2211));

        MatcherAssert.assertThat(camera.getFieldOfView(), CoreMatchers.is(new FieldOfView(2211)));
    }

    @Test
    public void itSetsFieldOfViewToBreezePropertiesCameraSpecific() {
        final InnoSpecCamera camera = new InnoSpecCamera();

        camera.setFieldOfView(new FieldOfView(3245));

        // Read back by camera key rather than through the camera.
        MatcherAssert.assertThat(BreezeProperties.getInstance().getCameraFieldOfView(camera), CoreMatchers.is(new FieldOfView(3245)));
    }

    @Test
    public void itReadsMeasurementLengthFromBreezePropertiesGlobal() {
        final InnoSpecCamera camera = new InnoSpecCamera();

        // No camera argument, so this value is shared by all cameras.
        BreezeProperties.getInstance().setMeasureLength(new MeasurementLength(333));

        MatcherAssert.assertThat(camera.getMeasurementLength(), CoreMatchers.is(new MeasurementLength(333)));
    }

    @Test
    public void itSetsMeasurementLengthToBreezePropertiesGlobal() {
        final InnoSpecCamera camera = new InnoSpecCamera();

        camera.setMeasureLength(new MeasurementLength(444));

        MatcherAssert.assertThat(BreezeProperties.getInstance().getMeasurementLength(), CoreMatchers.is(new MeasurementLength(444)));
    }
}
