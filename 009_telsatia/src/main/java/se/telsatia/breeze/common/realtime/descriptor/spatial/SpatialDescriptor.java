/*
 * Turns a detected object's shape and position measurements into descriptor results, optionally
 * scaled from pixels to a real length unit. The Unit enum lists every output in result order. The
 * constructor adds one output per constant, perform fills an array whose positions line up with
 * Unit ordinals, and labels, units and formatting all look up Unit.values()[output] by index.
 * Scaling uses the object's resolution: length values are multiplied once and area values twice.
 * SiUnit and SiTypeParameter supply the selectable unit symbol shown in labels.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

/**
 * Spatial (location/size) information of sample set
 * <p>
 * To extract spatial data from the pixels (sample)
 */
public class SpatialDescriptor extends AbstractDescriptor {
    /**
     * Lombok generates isSi, isArea and isPercent for the boolean fields below, and convertToSI
     * and getStringValue call them. Constant order is the output order, so inserting or moving a
     * constant shifts every result index.
     */
    @Getter
    public enum Unit {
        /**
         * Area and BoundingBoxArea are squared lengths, so they scale by resolution twice;
         * Regularity and Roundness are unitless percentages.
         */
        Area(true, true, false),
        Length(true),
        Width(true),
        Circumference(true),
        Regularity(false, false, true),
        Roundness(false, false, true),
        Angle(false),
        D1(true),
        D2(true),
        X(true),
        Y(true),
        MaxBorderDistance(true),
        BoundingBoxArea(true, true, false);

        /**
         * If si unit
         */
        private final boolean si;

        /**
         * If true the si unit is an area unit so square
         */
        private final boolean area;

        /**
         * True if data is in percent
         */
        private final boolean percent;

        Unit(boolean si) {
            this(si, false, false);
        }

        /**
         * Unit
         * @param si If si unit
         * @param area If true the si unit is an area unit, otherwise simple length unit
         * @param percent True if data is in percent
         */
        Unit(boolean si, boolean area, boolean percent) {
            this.si = si;
            this.area = area;
            this.percent = percent;
        }

        /**
         * Unit text for a result value
         *
         * @param siUnit True if SI unit is used
         * @param unit   Unit type (ex mm, cm etc)
         * @return Unit text, "px" if no SI unit is used, null if the value has no length unit
         */
        public String getUnit(final boolean siUnit, final String unit) {
            // Example: with SI on and unit "mm", Area yields "mm²" and Length yields "mm"; with SI
            // off both yield "px"; Angle, Regularity and Roundness yield null whatever the flags.
            if (si) {
                if (siUnit) {
                    if (area) {
                        return unit + Character.toString('\u00B2');
                    }
                    return unit;
                }
                return "px";
            }
            return null;
        }

        public boolean isDegree() {
            return equals(Unit.Angle);
        }

        /**
         * True if a certain result value require a correct rotated sample to give a correct result
         *
         * @return True if result is based on rotated/fixed sample
         */
        public boolean requireRotation() {
            // Only D1, D2 and Angle return true.
            return equals(Unit.D1) || equals(Unit.D2) || equals(Unit.Angle);
        }

        public boolean requireRadius() {
            // Roundness is the only constant that needs a radius, and only Circumference and
            // Regularity need the border.
            return equals(Unit.Roundness);
        }

        public boolean requireBorder() {
            return equals(Unit.Circumference) || equals(Unit.Regularity);
        }

        public float getValue(RtSpatialObject spatialObject) {
            // Reads the raw pixel measurement without SI scaling: Length maps to the object height
            // and Width to its width. Any constant without a case, such as BoundingBoxArea, gets 0
            // from the default branch.
            switch (this) {
                case Area: return spatialObject.getArea();
                case Length: return spatialObject.getHeight();
                case Width: return spatialObject.getWidth();
                case Circumference: return spatialObject.getCircumference();
                case Regularity: return spatialObject.getRegularity();
                case Roundness: return spatialObject.getRoundness();
                case Angle: return spatialObject.getOrientation();
                case D1: return spatialObject.getD1();
                case D2: return spatialObject.getD2();
                case X: return spatialObject.getCenterPoint().x;
                case Y: return spatialObject.getCenterPoint().y;
                case MaxBorderDistance: return spatialObject.getMax();
                default: return 0f;
            }
        }
    }

    private final BooleanParameter siUnitParameter;
    private final SiTypeParameter siTypeParameter;

    public SpatialDescriptor(AbstractDescriptorInfo info) {
        super(info);
        addParameter(siUnitParameter = new BooleanParameter("siunit", "SI Unit", "Ratio of \"Field Of View\" and Camera width", true));
        addParameter(siTypeParameter = new SiTypeParameter());
        // The visibility of the unit choice is tied to the SI flag's boolean value.
        siTypeParameter.setVisible(siUnitParameter::getValueBool);
        // Adds one output per Unit in declaration order, which makes each output index equal to
        // the Unit ordinal.
        for (Unit unit : Unit.values()) {
            addOutput(unit.toString());
        }
    }


    @Override
    public float[] perform(BreezeProgress progress, FunctionTreeNode node, DescriptorInterface anObject, RtFramesAndRefs framesAndRefs, RtSpatialObject spatialObject) {
        // Only the spatial object is used, and its own resolution sets the scale; the node,
        // descriptor and frames are ignored.
        return getObjectResult(spatialObject, spatialObject.getResolution());
    }

    private float[] getObjectResult(RtSpatialObject object, float resolution) {
        // The array order must follow Unit declaration order, since convertToSI pairs position i
        // with Unit.values()[i]; the array holds the eleven units from Area through Y.
        return convertToSI(new float[]{
                object.getArea(),
                object.getHeight(),
                object.getWidth(),
                object.getCircumference(),
                object.getRegularity(),
                object.getRoundness(),
                object.getOrientation(),
                object.getD1(),
                object.getD2(),
                object.getCenterPoint().x,
                object.getCenterPoint().y
        }, resolution);
    }

    /**
     * Convert pixel based results to SI units using the resolution
     *
     * @param results    Results
     * @param resolution Resolution
     * @return Same results array, converted in place
     */
    private float[] convertToSI(final float[] results, final float resolution) {
        // A resolution of exactly 1 would leave every value unchanged, so the loop is skipped and
        // the same array is returned.
        if (resolution == 1) return results;
        final Unit[] units = Unit.values();
        for (int i = 0; i < results.length; i++) {
            if (units[i].isSi()) {
                // Example with resolution 0.5: a Length of 10 px becomes 5 and an Area of 100 px
                // becomes 25, while Roundness and Angle stay as they are.
                results[i] *= resolution;
                if (units[i].isArea()) {
                    results[i] *= resolution;
                }
            }
        }
        return results;
    }


    @Override
    public String getNodeString(FunctionTreeNode node, int output, FunctionTreeNode.TextType type) {
        String unit = StringHelper.formatLabel(getOutputString(output));
        // With SI on, the chosen symbol is appended to the label, e.g. " (mm)"; with it off, the
        // plain label is used.
        if (siUnitParameter.getValueBool()) {
            unit += " (" + siTypeParameter.getValueStr() + ")";
        }
        return unit;
    }

    @Override
    public String getUnformattedValue(float value, int output, int decimals) {
        return RtDataFormat.toString(value, decimals);
    }

    @Override
    public String getStringValue(float value, int output, int decimals) {
        Unit unit = Unit.values()[output];
        // Regularity and Roundness use percent formatting; the rest use the base formatting, and
        // only Angle gets a degree sign added.
        if (unit.isPercent()) {
            return RtDataFormat.toPercent(value);
        } else {
            String str = super.getStringValue(value, output, decimals);
            if (unit.isDegree()) {
                return str + '\u00B0';
            }
            return str;
        }
    }

    @Override
    public String getUnit(FunctionTreeNode node, int output) {
        // The unit text follows both the current SI flag and the chosen symbol.
        return Unit.values()[output].getUnit(siUnitParameter.getValueBool(), siTypeParameter.getValueStr());
    }

    /**
     * Each factor is the number of that unit per millimetre, so mm is the base with factor 1.
     */
    public enum SiUnit {
        mm("mm", 1d),
        cm("cm", 0.1d), // 1 mm = 0.1 cm
        meter("m", 0.001d), // 1 mm = 0.001 m
        /**
         * Only feet and inches carry a separate rounded oldFactor. The two-argument constructor
         * copies factor into oldFactor, so checkOldFactor is true for these two alone.
         */
        feet("ft", 0.0032808398950131233d, 0.003281d), // 1 mm = 0.0032808398950131233 ft
        inches("\"", 0.03937007874015748d, 0.0394d); // 1 mm = 0.03937007874015748 inches

        @Getter
        private final String unit;

        @Getter
        private final double factor;

        @Getter
        private final double oldFactor; // Factor used previously

        SiUnit(String unit, double factor) {
            this(unit, factor, factor);
        }

        SiUnit(String unit, double factor, double oldFactor) {
            this.unit = unit;
            this.factor = factor;
            this.oldFactor = oldFactor;
        }

        /**
         * True if old factor needs to be checked as well
         * @return True if old factor needed
         */
        public boolean checkOldFactor() {
            return equals(feet) || equals(inches);
        }

        public String getDescription() {
            // mm and cm get full names. The others use the constant name plus the symbol, e.g.
            // "meter (m)" and "feet (ft)", and a name that matches its symbol is returned alone.
            if (equals(mm)) {
                return "millimeter (mm)";
            } else if (equals(cm)) {
                return "centimeter (cm)";
            } else {
                String str = name();
                if (str.equals(unit)) return str;
                return str + " (" + unit + ")";
            }
        }

        /**
         * Matching is by constant name, ignoring case, not by symbol: "Meter" gives meter, while
         * "m" or null falls back to mm.
         */
        public static SiUnit parse(final String value) {
            for (SiUnit unit : values()) {
                if (unit.name().equalsIgnoreCase(value)) {
                    return unit;
                }
            }
            return SiUnit.mm;
        }

        public String toString() {
            return unit;
        }

        public static double convert(double value, SiUnit from, SiUnit to) {
            // Dividing by the source factor converts to millimetres, and multiplying by the target
            // factor converts out. For example, 25 mm to cm is 25 * 0.1 / 1 = 2.5, and 2.5 cm to m
            // is 2.5 * 0.001 / 0.1 = 0.025.
            return value * to.getFactor() / from.getFactor();
        }
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int resultIndex) {
        return AbstractBreezeFunction.ResultType.Spatial;
    }

    public static class SiTypeParameter extends OptionParameter<OptionParameter.Option> {
        public SiTypeParameter() {
            // The default option is the mm symbol, and the option keys are symbols such as "m" or
            // "ft" rather than constant names.
            super("sitype", "SI Type", SiUnit.mm.getUnit(), "");
            for (SiUnit unit : SiUnit.values()) {
                add(new Option(unit.getUnit(), unit.getDescription()));
            }
        }
    }

    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "spatial";
        }

        @Override
        public SpatialDescriptor createFunction() {
            return new SpatialDescriptor(this);
        }

        /**
         * Basic info
         *
         * @return Basic info
         */
        @Override
        public String toString() {
            return "Spatial";
        }

        /**
         * Descriptor description
         *
         * @return Description
         */
        @Override
        public String getDescription() {
            return "Spatial values from sample";
        }

        @Override
        public String getShortDescription() {
            return "Shape and size";
        }

        /**
         * Group type
         *
         * @return Group type
         */
        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Spatial;
        }

        @Override
        public String getHelp() {
            return "spatial-values-from-sample";
        }

        @Override
        public List<String> getKeywords() {
            // The keywords are "pixels", "si" and every Unit constant name, so each measurement
            // name can be searched.
            List<String> words = new ArrayList<>();
            words.add("pixels");
            words.add("si");
            for (Unit unit : Unit.values()) {
                words.add(unit.name());
            }
            return words;
        }
    }
}
