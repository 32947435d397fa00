/*
 * Defines a hook that a camera stream grabber calls once before capture (init) and then for each
 * delivered frame stack (apply), plus a stop hook that does nothing unless overridden. The nested
 * fake records the camera passed to init and the last frame it was given, so tests can check both
 * by identity.
 */
package se.telsatia.breeze.backend.grabber;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.FakeCamera;

public interface CameraStreamAddOn {

    void init(Camera camera, FrameCount frameCount);

    void apply(FrameStack frames);

    default void stop() {
        // do nothing
    }

    class FakeAddOn implements CameraStreamAddOn {

        private Camera initCalledWith = null;
        private Frame lastAppliedFrame = null;

        public void apply(FrameStack frames) {
            lastAppliedFrame = frames.getFrame();
        }

        @Override
        public void init(Camera camera, FrameCount frameCount) {
            initCalledWith = camera;
        }

        /**
         * Compares by reference, so only the exact camera instance last passed to init matches.
         */
        public boolean initCalledWith(FakeCamera camera) {
            return camera == this.initCalledWith;
        }

        public boolean appliedWith(ShortFrame frame) {
            return frame == this.lastAppliedFrame;
        }

        @Override
        public void stop() {
        }
    }
}
