package se.telsatia.breeze.hardware;

/**
 * A sample mover that carries samples past the camera on a belt instead of moving a tray.
 */
public interface Conveyor extends SampleMover {

    @Override
    default boolean isConveyor() {
        return true;
    }
}
