/*
 * Contract for hardware that enters, leaves and moves to a white reference state for a given
 * camera, and reports the scan length used there.
 */
package se.telsatia.breeze.hardware;

import se.telsatia.breeze.common.util.type.LengthValue;

public interface IWhiteReferenceMover {

    boolean hasWhiteRefState();

    boolean inWhiteRefState(Camera camera);

    void exitWhiteRefState();

    LengthValue whiteRefScanLength();

    void enterWhiteRefState(Camera camera);

    void moveToWhiteRefPositon(Camera camera);
}
