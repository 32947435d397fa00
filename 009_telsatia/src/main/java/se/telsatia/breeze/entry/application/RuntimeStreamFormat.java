/*
 * Parses the "StreamFormat" part of a runtime JSON configuration into a line width, a colour scale
 * and one stream type per entry in "Lines". Each PredictionLinesStreamType either binds to an
 * analysis and factor, reusing an analysis that the workflow's analysis list already returns for
 * the id or creating and registering a new one, or, when "Analyse" is missing or null, keeps only
 * a name and an optional value range. StreamType supplies defaults that subclasses override: no
 * analysis or factor, range 0 to 255, index 0, not object-only. createCategoryFromJson is shared
 * with RuntimeObjectFormat to build category factors from a "Classes" array.
 */
package se.telsatia.breeze.entry.application;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONObject;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse.ModelMethod;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.workflow.VisualisationNode.ColorScale;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream.HeaderType;

public class RuntimeStreamFormat {

    public static enum PredictionLineType {
        RawPixelLine,
        SampleClassificationVector,
        ClassificationVector,
        QuantificationVector,
        RgbVector,
        Unknown;
        
        /**
         * Matching ignores case, so "rgbvector" gives RgbVector; an unrecognised or null string
         * yields Unknown rather than an exception.
         */
        public static PredictionLineType parse(String string) {
            for (PredictionLineType v : values()) {
                if (v.name().equalsIgnoreCase(string)) {
                    return v;
                }
            }
            return Unknown;
        }
    }

    @Getter
    private final PixelWidth pixelWidth;
    @Getter
    private final List<StreamType> streamTypes = new ArrayList<>();
    @Getter
    private final ColorScale colorScale;

    public RuntimeStreamFormat(JSONObject jsonFormat, RuntimeWorkflow workflow) {
        // "StreamFormat" is required; get throws JSONException when it is missing.
        JSONObject jsonStreamFormat = (JSONObject)jsonFormat.get("StreamFormat");
        if (jsonStreamFormat.has("LineWidth")) {
            // Without "LineWidth" the pixel width stays null.
            this.pixelWidth = new PixelWidth(jsonStreamFormat.getInt("LineWidth"));
        } else {
            this.pixelWidth = null;
        }
        if (jsonStreamFormat.has("ColorScale")) {
            // When "ColorScale" is present, "ReverseColors" becomes required; otherwise the scale
            // falls back to jet, not reversed.
            this.colorScale = new ColorScale(jsonStreamFormat.getString("ColorScale"), jsonStreamFormat.getBoolean("ReverseColors"));
        } else {
            this.colorScale = new ColorScale("jet", false);
        }
        JSONArray lines = jsonStreamFormat.getJSONArray("Lines");
        for (int i = 0; i < lines.length(); i++) {
            // Every entry becomes a PredictionLinesStreamType whatever its LineType, so this
            // constructor never creates a RawPixelLineStreamType.
            streamTypes.add(new PredictionLinesStreamType((JSONObject)lines.get(i), workflow));
        }
    }

    public static abstract class StreamType {
        @Getter
        private final HeaderType headerType;

        public StreamType(HeaderType headerType) {
            this.headerType = headerType;
        }

        public abstract PredictionLineType getLineType();

        public BasicAnalyse getAnalyse() {
            return null;
        }

        public Factor getFactor() {
            return null;
        }

        public MinMax getMinMax() {
            return new MinMax(0f, 255f);
        }

        public abstract String getName();

        public boolean isObjectOnly() {
            return false;
        }

        public int getIndex() {
            return 0;
        }
    }
    /**
     * The name field is set only for lines without an analysis; for analysis lines the name goes
     * to the factor and the analysis instead.
     */
    public static class PredictionLinesStreamType extends StreamType {
        @Getter
        private PredictionLineType lineType;
        private RtAnalyse rtAnalyse;
        private Factor rtFactor;
        private String name;
        private boolean objectOnly;
        private int index;
        // Currently only reading from json
        private MinMax minMax;

        /**
         * Leaves lineType, analysis, factor and name null, and index 0.
         */
        public PredictionLinesStreamType() {
            super(HeaderType.PredictionLines);
        }
    
        /**
         * Format:
              "Lines": [{
                                                    "Name": "Protein",
                                                    "Type": "Property",
                                                    "Id": "d47ef5d7-7c88-47d6-abaa-e9f2ee765af6",
                                                    "LineType": "QuantificationVector",
                                                    "ObjectOnly": false,
                                                    "Analyse": "13dbc74c-79db-4b69-99ce-7053abded974",
                                                    "Min": 0.1,
                                                    "Max": 0.8
                                                    "Index": 0
                                                }
            "Lines": [{
                                                    "Name": "Class Map",
                                                    "Type": "Category",
                                                    "Id": "b75484b6-4bf8-4e12-ac13-60085f07c11e",
                                                    "LineType": "SampleClassificationVector",
                                                    "ObjectOnly": false,
                                                    "Analyse": "fb7e2976-490c-4970-927f-0fb145029950",
                                                    "Classes": [{
                                                        "Name": "0.00",
                                                        "Color": "#000000",
                                                        "Description": "0.00",
                                                        "IsOutlier": false,
                                                        "Value": 0
                                                    }]
                                                }],
         */
        public PredictionLinesStreamType(JSONObject line, RuntimeWorkflow runtime) {
            super(HeaderType.PredictionLines);
            // "LineType" is required; unknown values become Unknown.
            this.lineType = PredictionLineType.parse(line.getString("LineType"));
            if (line.has("ObjectOnly")) {
                this.objectOnly = line.getBoolean("ObjectOnly");
            }
            if (line.has("Index")) {
                this.index = line.getInt("Index");
            }
            // A missing "Analyse" key counts as null, taking the name-only branch; in the analysis
            // branch "Id", "Name" and "Type" are all required.
            if (!line.isNull("Analyse")) {
                String analyseId = line.getString("Analyse");
                String factorId = line.getString("Id");
                String name = line.getString("Name");
                String type = line.getString("Type");
                ModelMethod modelMethod;
                if (line.has("Method") && !line.isNull("Method")) {
                    // The text must match a ModelMethod constant exactly, or valueOf throws
                    // IllegalArgumentException.
                    modelMethod = ModelMethod.valueOf(line.getString("Method"));
                } else {
                    modelMethod = type.equals("Category") ? ModelMethod.ClassificationPlsDa : ModelMethod.QuantificationPls;
                }
                // Lines that share an analysis id add their factors to one analysis, and the
                // chosen method applies only when a new one is created here. The cast fails if the
                // list returns a different BasicAnalyse type for that id.
                this.rtAnalyse = (RtAnalyse)runtime.getAnalyseList().byId(analyseId);
                if (rtAnalyse == null) {
                    rtAnalyse = new RtAnalyse(analyseId,
                        name,
                        modelMethod,
                        runtime.getStudyId());
                    runtime.getAnalyseList().addUniqueId(rtAnalyse);
                }
                if (type.equals("Property")) {
                    PropertyFactor pf = new PropertyFactor(name, factorId);
                    rtAnalyse.getPropertyFactors().add(pf);
                    // Min and Max are applied only when both are present, and they go to the
                    // factor, so getMinMax still gives the 0 to 255 default for analysis lines.
                    if (line.has("Min") && line.has("Max")) {
                        pf.setMin((float)line.getDouble("Min"));
                        pf.setMax((float)line.getDouble("Max"));
                    }
                    this.rtFactor = pf;
                } else if (type.equals("Category")) {
                    CategoryFactor cf = createCategoryFromJson(factorId, name, line);
                    rtAnalyse.getCategoryFactors().add(cf);
                    this.rtFactor = cf;
                } else {
                    // The exception is not caught in the workflow constructor, so one unknown type
                    // aborts parsing of the whole stream format.
                    throw new RuntimeException("No such type: " + type);
                }
            } else {
                if (line.has("Min") && line.has("Max")) {
                    // Needs both "Min" and "Max"; with only one, no range is stored.
                    this.minMax = new MinMax((float)line.getDouble("Min"), (float)line.getDouble("Max"));
                }
                this.name = line.getString("Name");
            }
        }

        @Override
        public BasicAnalyse getAnalyse() {
            return rtAnalyse;
        }
        @Override
        public Factor getFactor() {
            return this.rtFactor;
        }
        @Override
        public String getName() {
            return name;
        }
        @Override
        public boolean isObjectOnly() {
            return objectOnly;
        }
        @Override
        public int getIndex() {
            return this.index;
        }
        @Override
        public MinMax getMinMax() {
            // A stored range is used only when abs() reports more than zero; otherwise, or when no
            // range was read, the base default applies.
            if (minMax != null && minMax.abs() > 0) {
                return minMax;
            }
            return super.getMinMax();
        }
    }

    /**
     * Each class needs "Name" and "Color"; "Value", when present, sets the class index, and the
     * classes are then sorted by that index.
     */
    public static CategoryFactor createCategoryFromJson(String factorId, String name, JSONObject json) {
        CategoryFactor cf = new CategoryFactor(name, factorId);
        for (Object obj : json.getJSONArray("Classes")) {
            JSONObject cls = (JSONObject)obj;
            CatClass cc = new CatClass(cls.getString("Name"), cf);
            cc.setColor(cls.getString("Color"));
            if (cls.has("Value")) {
                cc.setIndex(cls.getInt("Value"));
            }
            cf.addClass(cc);
        }
        cf.sortAccordingToIndex();
        return cf;
    }

    public static class RawPixelLineStreamType extends StreamType {
        /**
         * The line JSON is not read; the type and the name "Raw" are fixed.
         */
        public RawPixelLineStreamType(JSONObject line) {
            super(HeaderType.RawPixelLine);
        }
        @Override
        public PredictionLineType getLineType() {
            return PredictionLineType.RawPixelLine;
        }

        @Override
        public String getName() {
            return "Raw";
        }
    }

}
