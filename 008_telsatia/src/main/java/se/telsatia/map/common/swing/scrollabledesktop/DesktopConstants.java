package se.telsatia.map.common.swing.scrollabledesktop;

/**
 * The ways a desktop arranges its frames (its auto mode).
 */
public interface DesktopConstants
{
    /**
     * These modes go as bytes to setAutoMode. TILEHORIZONTAL is also the mediator's first
     * lastMode.
     */
    byte TILEHORIZONTAL = 0;
    byte CASCADE = 1;
    byte MAXIMUM = 2;
    byte TILEVERTICAL = 3;
}
