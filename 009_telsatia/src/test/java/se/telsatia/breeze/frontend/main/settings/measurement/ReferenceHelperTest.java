package se.telsatia.breeze.frontend.main.settings.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.StateCamera;

public class ReferenceHelperTest {

    @Test
    public void takeWhiteReferenceRestoresCameraStateWhenMoverFails() {
        final List<String> calls = new ArrayList<>();
        // The camera proxy records every method called on it in order.
        StateCamera camera = (StateCamera) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {StateCamera.class}, (p, m, a) -> {
            calls.add(m.getName());
            // Boolean camera methods answer true; all other methods answer null.
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
        // The mover throws only on entering the white reference state; its boolean methods answer
        // false and other methods null.
        SampleMover mover = (SampleMover) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SampleMover.class}, (p, m, a) -> {
            if (m.getName().equals("enterWhiteRefState")) {
                throw new IllegalStateException("mover failed");
            }
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
        try {
            ReferenceHelper.takeWhiteReference(BreezeProgressImpl.createEmpty(), camera, mover, true);
            fail("expected the mover exception");
        } catch (IllegalStateException e) {
            assertEquals("mover failed", e.getMessage());
        }
        // Only the last camera call is checked, so the camera must end in its normal state after
        // the failure, whatever came before.
        assertEquals("changeStateToNormal", calls.get(calls.size() - 1));
    }
}
