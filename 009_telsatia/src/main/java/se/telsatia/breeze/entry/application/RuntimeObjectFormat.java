/*
 * Parses the object part of a runtime JSON configuration into descriptor tuples, and turns
 * per-object JSON messages into value records that can become sample tracks. The outer class reads
 * "ObjectFormat" and, when it has an Id, builds a segmentation level. That level creates one
 * DescriptorTuple per entry in "Descriptors", adding each both to its own DescriptorTuples and to
 * the workflow's descriptor collection, and registering analyses with the workflow.
 * DescriptorValues.fromJSON reads one float per descriptor, and the tuples' position index maps an
 * (analyse, factor) pair to a slot in that float array. So the order of values in a message must
 * match the order of the configured descriptors.
 */
package se.telsatia.breeze.entry.application;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONObject;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse.ModelMethod;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.TrackInformation;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SamplePath;
import se.telsatia.breeze.frontend.main.play.realtime.SampleTrackRenderer.SampleTrack;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream.HeaderTime;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream.NanoTime;
import se.telsatia.map.common.error.Logg;

public class RuntimeObjectFormat {
    
    /**
     * Stays null when "ObjectFormat" is absent or its "Id" is missing or JSON null, so callers of
     * getSegmentationLevel must handle null.
     */
    private RuntimeObjectSegmentationLevel segmentationLevel;

    public RuntimeObjectFormat(JSONObject object, RuntimeWorkflow runtimeWorkflow) {
        if (object.has("ObjectFormat")) {
            JSONObject objectFormat = (JSONObject)object.get("ObjectFormat");
            // org.json's isNull is true both for a missing key and for an explicit null, so either
            // case skips the level.
            if (!objectFormat.isNull("Id")) {
                segmentationLevel = new RuntimeObjectSegmentationLevel(objectFormat, runtimeWorkflow);
            }
        }
    }

    public RuntimeObjectSegmentationLevel getSegmentationLevel() {
        return segmentationLevel;
    }

    public static class RuntimeObjectSegmentationLevel {
        private final String id;
        private final String name;
        private final DescriptorTuples descriptors = new DescriptorTuples();
        
        public RuntimeObjectSegmentationLevel(JSONObject objectFormat, RuntimeWorkflow runtimeWorkflow) {
            this.id = objectFormat.getString("Id");
            this.name = objectFormat.getString("Name");
            // "Descriptors", "Id" and "Name" are required here; getJSONArray and getString throw
            // JSONException when they are missing.
            for (Object obj : objectFormat.getJSONArray("Descriptors")) {
                JSONObject descriptor = (JSONObject)obj;
                DescriptorTuple tuple = new DescriptorTuple(descriptor, runtimeWorkflow);
                // Adding to the local collection first fixes each tuple's index, which is the slot
                // its value takes in every DescriptorValues array for this format.
                descriptors.add(tuple);
                runtimeWorkflow.getDescriptors().add(tuple);
            }
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public DescriptorTuples getDescriptors() {
            return descriptors;
        }
    }

    public static class DescriptorTuples implements Iterable<DescriptorTuple> {
        @Getter
        private final List<DescriptorTuple> list = new ArrayList<>();
        /**
         * Maps the key "analyseId:factorId" to a position in list; a null id becomes the text
         * "null" in the key, e.g. no analyse and factor "f" gives "null:f".
         */
        private final Map<String, Integer> analyseIndexHashMap = new HashMap<>();

        public void add(DescriptorTuple tuple) {
            // The index is taken before the add, so it equals the position the tuple gets: the
            // third tuple added maps to 2. A duplicate key overwrites the earlier index while both
            // tuples stay in the list.
            analyseIndexHashMap.put(tuple.getAnalyseId() + ":" + tuple.getFactorId(), list.size());
            list.add(tuple);
        }
        
        public int size() {
            return list.size();
        }

        public Integer getAnalyseIndex(String analyseId, String factorId) {
            return analyseIndexHashMap.get(analyseId + ":" + factorId);
        }

        /**
         * Uses the configured descriptor name only when it matches the factor's own name; when the
         * pair is unknown or the names differ, the name comes from
         * RtBasicVariable.getFormattedName.
         */
        public String getFormattedName(BasicAnalyse analyse, Factor factor) {
            Integer index = getAnalyseIndex(analyse.getUid(), factor.getUid());
            if (index != null) {
                String s = this.list.get(index).getName();
                if (s.equals(factor.getName())) {
                    return s;
                }
            }
            return RtBasicVariable.getFormattedName(analyse, factor);
        }

        @Override
        public Iterator<DescriptorTuple> iterator() {
            return list.iterator();
        }
    }

    @Getter
    public static class DescriptorTuple {
        private final String analyseId;
        private final String factorId;
        private final String name;
        private final String type;
        private final RtAnalyse rtAnalyse;
        /**
         * Defaults to true unless the descriptor JSON sets "Result"; thumbnail defaults to false.
         */
        private boolean result = true;
        private boolean thumbnail;

        /**
         * Builds a tuple without an analysis: type is empty and rtAnalyse is null, so
         * getDescriptorColor returns null for it.
         */
        public DescriptorTuple(String analyseId, String factorId, String name) {
            this.analyseId = analyseId;
            this.factorId = factorId;
            this.name = name;
            this.type = "";
            this.rtAnalyse = null;
        }

        public DescriptorTuple(JSONObject descriptor, RuntimeWorkflow runtimeWorkflow) {
            // "Id" is optional and leaves factorId null, while "Name" and "Type" are required.
            if (descriptor.has("Id")) {
                this.factorId = descriptor.getString("Id");
            } else {
                this.factorId = null;
            }
            this.name = descriptor.getString("Name");
            this.type = descriptor.getString("Type");
            if (descriptor.has("Result")) {
                this.result = descriptor.getBoolean("Result");
            }
            if (descriptor.has("Thumbnail")) {
                this.thumbnail = descriptor.getBoolean("Thumbnail");
            }
            if (descriptor.has("Analyse")) {
                this.analyseId = descriptor.getString("Analyse");
                // A new RtAnalyse is created per descriptor; "Category" selects
                // ClassificationPlsDa and every other type QuantificationPls.
                this.rtAnalyse = new RtAnalyse(analyseId,
                        name,
                        type.equals("Category") ? ModelMethod.ClassificationPlsDa : ModelMethod.QuantificationPls,  
                        runtimeWorkflow.getStudyId());
                // Only "Property" and "Category" attach a factor and register the analysis with
                // the workflow; any other type keeps an rtAnalyse that has no factor and is not
                // added to the analysis list.
                if (type.equals("Property")) {
                    rtAnalyse.getPropertyFactors().add(new PropertyFactor(name, factorId));
                    runtimeWorkflow.getAnalyseList().addUniqueId(rtAnalyse);
                } else if (type.equals("Category")) {
                    // The shared helper requires a "Classes" array on the descriptor.
                    rtAnalyse.getCategoryFactors().add(RuntimeStreamFormat.createCategoryFromJson(factorId, name, descriptor));
                    runtimeWorkflow.getAnalyseList().addUniqueId(rtAnalyse);
                }
            } else {
                this.analyseId = null;
                this.rtAnalyse = null;
            }
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    @Getter
    public static class DescriptorValues {
        private String id;
        private int cameraId;
        private HeaderTime startTime;
        private float[] values;
        private int[][] selectionPath;
        private int[] centerPoint;
        private HeaderTime endTime;
        private long startLine;
        private long endLine;
        private Sample sample;

        /**
         * Takes row 0 of the frame, one value per column. End time and line numbers stay at their
         * defaults and there is no shape, so this record cannot be passed to createSampleTrack,
         * which reads centerPoint.
         */
        public DescriptorValues(String id, int cameraId, HeaderTime time, Frame frame) {
            this.id = id;
            this.cameraId = cameraId;
            this.startTime = time;
            this.values = new float[frame.columns.value];
            for (int i = 0; i < frame.columns.value; i++) {
                this.values[i] = frame.getFrameValue(0, i);
            }
            selectionPath = null;
            this.centerPoint = null;
        }
        public DescriptorValues(String id, int cameraId, HeaderTime startTime, HeaderTime endTime,
                long startLine, long endLine, float[] values, int[][] selectionPath, int[] centerPoint) {
            this.id = id;
            this.cameraId = cameraId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.startLine = startLine;
            this.endLine = endLine;
            this.values = values;
            this.selectionPath = selectionPath;
            this.centerPoint = centerPoint;
        }
        /**
         * Only the sample is set; every other field keeps its Java default (null or 0).
         */
        public DescriptorValues(Sample sample) {
            this.sample = sample;
        }

        public boolean hasSelectionPath() {
            return selectionPath != null;
        }

        /**
         * Requires a non-null centerPoint, which only fromJSON with a "Shape" supplies. The
         * track's start and end come from the arguments, not from startLine or endLine.
         */
        public SampleTrack createSampleTrack(DescriptorTuples descriptorTuples, long start, long end) {
            SampleTrack sampleTrack;
            GeneralPath selectionPath = SamplePath.createGeneralPath(this.selectionPath);
            // The track keeps the same DescriptorTuples and values array, so lookups by tuple
            // index read straight from this record's values.
            sampleTrack = new RealtimeSampleTrack(
                    new TrackInformation(start, end, centerPoint[0], centerPoint[1], 0),
                    selectionPath,
                    descriptorTuples,
                    values
            );
            return sampleTrack;
        }
        private static class RealtimeSampleTrack extends SampleTrack {
            private final DescriptorTuples descriptorTuples;
            private final float[] values;

            public RealtimeSampleTrack(TrackInformation trackInformation, GeneralPath path, DescriptorTuples descriptorTuples, float[] values) {
                super(trackInformation, path);
                this.descriptorTuples = descriptorTuples;
                this.values = values;
            }
    
            @Override
            public float getAnalyseValue(String analyseId, String factorId) {
                // An (analyse, factor) pair this format does not describe yields 0f instead of an
                // exception.
                Integer index = descriptorTuples.getAnalyseIndex(analyseId, factorId);
                return index != null ? values[index] : 0f;
            }
            
            @Override
            public Color getDescriptorColor(int i) {
                // The index i addresses both the tuple list and values, relying on their shared
                // order.
                DescriptorTuple tuple = this.descriptorTuples.getList().get(i);
                RtAnalyse rtAnalyse = tuple.getRtAnalyse();
                if (rtAnalyse != null) {
                    CategoryFactor categoryFactor = rtAnalyse.getCategoryFactor();
                    if (categoryFactor != null) {
                        // The float value is truncated to a class index, e.g. 2.7 selects class 2.
                        return categoryFactor.getClassByValueIdx((int)values[i]).getColor();
                    }
                }
                // Null when the descriptor has no analysis or that analysis has no category
                // factor.
                return null;
            }
        }

        /**
         * Id, CameraId, StartTime, EndTime, StartLine, EndLine and Descriptors are all required;
         * getString, getInt, getLong and getJSONArray throw JSONException when one is missing.
         * Both times are wrapped as NanoTime.
         */
        public static DescriptorValues fromJSON(String content) {
            JSONObject json = new JSONObject(content);
            if (BufferedTcpStream.PrintDebug) {
                Logg.info(json.toString(2));
            }
            String objectId = json.getString("Id");
            int cameraId = json.getInt("CameraId");
            HeaderTime startTime = new NanoTime(json.getLong("StartTime"));
            HeaderTime endTime = new NanoTime(json.getLong("EndTime"));
            long startLine = json.getLong("StartLine");
            long endLine = json.getLong("EndLine");
            JSONArray valueArray = json.getJSONArray("Descriptors");
            float[] values = new float[valueArray.length()];
            
            for (int i = 0; i < values.length; i++) {
                // Each descriptor value is read as a double and narrowed to float.
                values[i] = (float)valueArray.getDouble(i);
            }
            // "Shape" is optional, but when present both "Border" and "Center" are required, and
            // only the first center point is kept.
            if (json.has("Shape")) {
                JSONObject shape = (JSONObject)json.get("Shape");
                int[][] selectionPath = getBorderPath(shape, "Border");
                int[][] center = getPath(shape, "Center");
                return new DescriptorValues(objectId, cameraId, startTime, endTime, startLine, endLine, values, selectionPath, center[0]);
            } else {
                return new DescriptorValues(objectId, cameraId, startTime, endTime, startLine, endLine, values, null, null);
            }
        }

        /**
         * Expects an array of [x, y] arrays and ignores extra elements, e.g. [[10,20],[30,40]]
         * becomes {{10,20},{30,40}}.
         */
        private static int[][] getBorderPath(JSONObject shape, String borderKey) {
            JSONArray border = shape.getJSONArray(borderKey);
            int[][] selectionPath = new int[border.length()][2];
            for (int i = 0; i < selectionPath.length; i++) {
                JSONArray point = border.getJSONArray(i);
                selectionPath[i][0] = point.getInt(0);
                selectionPath[i][1] = point.getInt(1);
            }
            return selectionPath;
        }

        /**
         * Expects a flat list of numbers read in pairs: [5,7,9,11] becomes {{5,7},{9,11}}. Integer
         * division drops an odd trailing number, and fewer than two numbers gives no point, so the
         * center[0] read in fromJSON then fails.
         */
        private static int[][] getPath(JSONObject shape, String centerKey) {
            JSONArray center = shape.getJSONArray(centerKey);
            int[][] centerPoint = new int[center.length() / 2][2];
            int index = 0;
            for (int i = 0; i < centerPoint.length; i++) {
                centerPoint[i][0] = center.getInt(index++);
                centerPoint[i][1] = center.getInt(index++);
            }
            return centerPoint;
        }
    }

}
