/*
 * Declares a getter and setter pair for one boolean fixed-length flag.
 */
package se.telsatia.breeze.hardware.camera.component;

public interface IScanMode {
    boolean fixedLength();
    void setFixedLength(boolean fixedLength);
}
