/*
 * Sorts metadata keys into display groups. The constructor fills one map from each known key, such
 * as "FrameRate" or "WhiteDate", to an InformationGroup, and get falls back to Other for any key
 * it lacks. Each group also has a pseudo-key starting with "_Group#" that maps to it.
 * InformationPanel.InformationList.sortKeys uses the shared instance and orders keys by the
 * ordinal of their group, so the enum's declaration order sets the order of sections.
 */
package se.telsatia.breeze.frontend.common.swing.information;

import java.util.HashMap;

public class InformationGroups {
    /**
     * Declaration order matters: sorting compares ordinal(), so Measurement sections come first
     * and Other comes last. Reordering these constants reorders every sorted list.
     */
    public enum InformationGroup {
        Measurement,

        Dimension,

        Camera,

        SampleMover("Sample mover"),

        WhiteReference("White reference"),

        DarkReference("Dark reference"),

        SpatialInformation("Spatial information"),

        Other;

        /**
         * Text returned by toString, so anything that renders a constant through toString shows
         * this text rather than the Java name.
         */
        private final String description;

        /**
         * Constants with no argument reuse their own name, so Camera shows as "Camera", while
         * SampleMover passes "Sample mover".
         */
        private InformationGroup() {
            this.description = name();
        }

        private InformationGroup(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Created on the first getInstance call and kept for later calls. The public constructor can
     * still build separate instances.
     */
    private static InformationGroups instance = null;

    public static InformationGroups getInstance() {
        if (instance == null) {
            instance = new InformationGroups();
        }
        return instance;
    }

    /**
     * Exact, case-sensitive key lookup. A key put twice keeps its last group.
     */
    private final HashMap<String, InformationGroup> groups = new HashMap<>();

    public InformationGroups() {
        // Measurement
        groups.put("_Group#Measurement", InformationGroup.Measurement);
        groups.put("ConvertTo", InformationGroup.Measurement);
        groups.put("ConvertedTo", InformationGroup.Measurement);
        groups.put("CreatedBy", InformationGroup.Measurement);
        groups.put("CreatedDate", InformationGroup.Measurement);
        groups.put("ModifiedDate", InformationGroup.Measurement);
        groups.put("DetectorJumpAdjustment", InformationGroup.Measurement);
        groups.put("DoE", InformationGroup.Measurement);
        groups.put("FileSize", InformationGroup.Measurement);
        groups.put("OrigFile", InformationGroup.Measurement);
        groups.put("HistogramRange", InformationGroup.Measurement);
        groups.put("MeasurementId", InformationGroup.Measurement);
        groups.put("RealignMethod", InformationGroup.Measurement);
        groups.put("Time", InformationGroup.Measurement);
        groups.put("MaxSaturatedBand", InformationGroup.Measurement);
        groups.put("ValueCorrection", InformationGroup.Measurement);

        // Dimension
        groups.put("_Group#Dimension", InformationGroup.Dimension);
        groups.put("CameraHeight", InformationGroup.Dimension);
        groups.put("Frames", InformationGroup.Dimension);
        groups.put("Height", InformationGroup.Dimension);
        groups.put("Length", InformationGroup.Dimension);
        groups.put("PixelsPerLine", InformationGroup.Dimension);
        groups.put("Resolution", InformationGroup.Dimension);
        groups.put("Wavelength", InformationGroup.Dimension);

        // Camera
        groups.put("_Group#Camera", InformationGroup.Camera);
        groups.put("CalibrationFile", InformationGroup.Camera);
        groups.put("CameraName", InformationGroup.Camera);
        groups.put("CameraType", InformationGroup.Camera);
        groups.put("DroppedFrames", InformationGroup.Camera);
        groups.put("DualCameraMode", InformationGroup.Camera);
        groups.put("FieldOfView", InformationGroup.Camera);
        groups.put("FramesToAverage", InformationGroup.Camera);
        groups.put("FrameRate", InformationGroup.Camera);
        groups.put("IntegrationTime", InformationGroup.Camera);
        groups.put("Lens", InformationGroup.Camera);
        groups.put("LensDegree", InformationGroup.Camera);
        groups.put("LensWorkDistance", InformationGroup.Camera);
        groups.put("MaxSignal", InformationGroup.Camera);
        groups.put("MultiCameraMode", InformationGroup.Camera);
        groups.put("ReflectanceTarget", InformationGroup.Camera);
        groups.put("ReflectanceTargetValue", InformationGroup.Camera);
        groups.put("RgbBands", InformationGroup.Camera);
        groups.put("SerialNumber", InformationGroup.Camera);
        groups.put("Speed", InformationGroup.Camera);
        groups.put("Temperature", InformationGroup.Camera);
        groups.put("Type", InformationGroup.Camera);

        // Sample mover
        groups.put("_Group#SampleMover", InformationGroup.SampleMover);
        // Maps both the heading pseudo-key and the plain key "SampleMover" to the same group, so
        // each sorts into this section.
        groups.put("SampleMover", InformationGroup.SampleMover);
        groups.put("SampleMoverType", InformationGroup.SampleMover);
        groups.put("Position", InformationGroup.SampleMover);

        // White reference
        groups.put("_Group#WhiteReference", InformationGroup.WhiteReference);
        groups.put("WhiteOrigFile", InformationGroup.WhiteReference);
        groups.put("WhiteDate", InformationGroup.WhiteReference);
        groups.put("WhiteIntegrationTime", InformationGroup.WhiteReference);
        groups.put("WhiteTemperature", InformationGroup.WhiteReference);

        // Dark reference
        groups.put("_Group#DarkReference", InformationGroup.DarkReference);
        groups.put("DarkOrigFile", InformationGroup.DarkReference);
        groups.put("DarkDate", InformationGroup.DarkReference);
        groups.put("DarkIntegrationTime", InformationGroup.DarkReference);
        groups.put("DarkTemperature", InformationGroup.DarkReference);
        groups.put("DarkRefAfter", InformationGroup.DarkReference);

        // Spatial information
        groups.put("_Group#SpatialInformation", InformationGroup.SpatialInformation);
        groups.put("UpperLeftCoordinate", InformationGroup.SpatialInformation);
        groups.put("SpatialReference", InformationGroup.SpatialInformation);
        groups.put("MapResolution", InformationGroup.SpatialInformation);
        groups.put("Datum", InformationGroup.SpatialInformation);

        // Other group
        groups.put("_Group#Other", InformationGroup.Other);
    }

    /**
     * Any key missing from the map, null included since HashMap allows it, yields Other. For
     * example, "FrameRate" gives Camera, while "Foo" gives Other.
     */
    public InformationGroup get(String key) {
        InformationGroup group = groups.get(key);
        if (group != null) {
            return group;
        }

        return InformationGroup.Other;
    }
}
