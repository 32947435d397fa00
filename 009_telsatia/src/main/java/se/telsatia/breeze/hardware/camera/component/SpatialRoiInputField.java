/*
 * Text field for one axis of a spatial region of interest, labelled "Spatial ROI X" or "Spatial
 * ROI Y" from the enum name; the shorter constructor defaults to X.
 */
package se.telsatia.breeze.hardware.camera.component;

import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;

public class SpatialRoiInputField extends BreezeInputField {

    public enum Dimension {X, Y}

    public SpatialRoiInputField(Dimension dimension, String value, TextActionEvent.TextActionListener changeListener, String usage) {
        super("Spatial ROI " + dimension, value, " ");
        setUsage(usage);
        addChangeListener(changeListener);
    }

    public SpatialRoiInputField(String value, TextActionEvent.TextActionListener changeListener, String usage) {
        this(Dimension.X, value, changeListener, usage);
    }
}
