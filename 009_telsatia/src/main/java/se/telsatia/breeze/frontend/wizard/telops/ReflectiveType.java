/*
 * Names four reflectance calibration setups and, for each one, derives its sample mover scan mode,
 * whether it uses the rotated plate, a text description and the setup before it, which gives the
 * fixed order High1, High2, Low1, Low2.
 */
package se.telsatia.breeze.frontend.wizard.telops;

import se.telsatia.breeze.hardware.SampleMover;

public enum ReflectiveType {
    High1,
    High2,
    Low1,
    Low2;

    public String format() {
        return toString().toLowerCase();
    }

    public SampleMover.ScanMode getScanMode() {
        return switch (this) {
            case High1 -> SampleMover.ScanMode.Reflectivity1;
            case High2 -> SampleMover.ScanMode.Reflectivity2;
            case Low1 -> SampleMover.ScanMode.Reflectivity3;
            case Low2 -> SampleMover.ScanMode.Reflectivity4;
        };
    }

    public boolean usesRotatedPlate() {
        return this == High2 || this == Low2;
    }

    public String getReflectanceDescription() {
        return switch (this) {
            case High1, High2 -> "high reflectance";
            case Low1, Low2 -> "low reflectance (high emissivity)";
        };
    }

    /**
     * Steps one place back in that order. High1 comes first, so it returns null and callers must
     * handle that.
     */
    public ReflectiveType getPreviousType() {
        return switch (this) {
            case High1 -> null;
            case High2 -> High1;
            case Low1 -> High2;
            case Low2 -> Low1;
        };
    }
}
