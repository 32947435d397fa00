/*
 * Builds a classification that merges three source classifications pixel by pixel: for each of
 * red, green and blue, the user picks a classification descriptor and one of its classes. The
 * chosen ids and classes are hashed into the name of an analyse that getOrCreateAnalyse obtains
 * through MembersSetting. When a new analyse is built, it gets an eight-class category factor,
 * with class names from indexToClassName and colours from classToColor, and a runtime model from
 * createRtModel that lists each channel's analyse uid and class value indexes. getAnalyse,
 * getFactor and getCategoryFactor all go through that path, and getAddNodes turns the resulting
 * classes into area child nodes.
 */
package se.telsatia.breeze.common.realtime.descriptor.function;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.ClassParameterDescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationAreaDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ClassParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;

/**
 * A descriptor that combines three classification results into a single RGB image.
 * Each of the red, green and blue channels is driven by one selected class.
 */
public class TernaryRgbDescriptor extends AbstractDescriptor implements ClassParameterDescriptorInterface, ThumbnailDescriptor {

    /**
     * Extended Info for additional metadata including group and help.
     */
    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "rgb_venn";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new TernaryRgbDescriptor(this);
        }

        @Override
        public String toString() {
            return "TernaryRgbDescriptor";
        }

        @Override
        public String getDescription() {
            return "Combine three classifications to single rgb image";
        }

        @Override
        public String getShortDescription() {
            return "Ternary RGB";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Classification; // Classification-related descriptor
        }

        @Override
        public String getHelp() {
            return "na"; // Help documentation anchor
        }

        @Override
        public List<String> getKeywords() {
            return Arrays.asList("rgb", "classification", "realtime");
        }
    }

    /**
     * Constructor to initialize the descriptor.
     *
     * @param info The info associated with this descriptor.
     */
    public TernaryRgbDescriptor(AbstractDescriptorInfo info) {
        super(info);

        // Initialize parameters for the three channels (R, G, B)
        addParameter(idParameter1 = new IDParameter.IDClassifcationParameter("id1", "Classification descriptor R", null));
        // Linked to idParameter1, so the red class is picked from the classification chosen for
        // the red channel; green and blue below use the same pairing.
        addParameter(classParameter1 = new ClassParameter("class_red", "id", "Red", idParameter1));

        addParameter(idParameter2 = new IDParameter.IDClassifcationParameter("id2", "Classification descriptor G", null));
        addParameter(classParameter2 = new ClassParameter("class_green", "id", "Green", idParameter2));

        addParameter(idParameter3 = new IDParameter.IDClassifcationParameter("id3", "Classification descriptor B", null));
        addParameter(classParameter3 = new ClassParameter("class_blue", "id", "Blue", idParameter3));

        // The list comes from the master cache and may be null. The parameter stays hidden and is
        // filled by getAnalyse rather than by the user.
        addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
        analyseParameter.setVisible(false); // Hide analyse parameter

        addOutput("value");
    }

    /**
     * Builds one child node per grouped class of the generated factor, skipping the "no class"
     * entry, each with a new area descriptor on this analyse's factor set to that class.
     */
    public AddParameter.AddNodeList getAddNodes() {
        AddParameter.AddNodeList list = new AddParameter.AddNodeList();
        // getFactor ignores its index and returns the analyse's category factor, so this cast
        // relies on an analyse being available.
        CategoryFactor factor = (CategoryFactor) getFactor(0);

        for (CatClass c : factor.getGroupedClasses()) {
            if (c.isNoClass()) {
                continue;
            }
            DescriptorTreeNode n = new DescriptorTreeNode();
            n.setAlias(c.getName());
            // The area descriptor is created through its own Info factory, so it starts from that
            // descriptor's defaults before the analyse, factor and class are set on it.
            PlsPredClassificationAreaDescriptor f = (PlsPredClassificationAreaDescriptor) new PlsPredClassificationAreaDescriptor.Info().createFunction();
            f.setAnalyse(getAnalyse());
            f.setFactor(factor);
            f.getClassParameter().setValue(c);
            n.setFunction(f);
            list.add(new AddParameter.AddNode(n, getNode()));
        }

        return list;
    }

    @Override
    public String getStringValue(float value, int index, int digits) {
        // Map numeric values to class names if needed
        Factor factor = getFactor(getNode().getIndex());

        // Only output index 0 is translated. The float is truncated, so 3.7 becomes class value
        // index 3. A negative value, an index at or above the class count, or a missing class
        // falls back to the default formatting.
        if (index == 0 && factor instanceof CategoryFactor) {
            int cindex = (int) value;
            if (cindex >= 0 && cindex < ((CategoryFactor) factor).getClassCount()) {
                CatClass cc = ((CategoryFactor) factor).getClassByValueIdx(cindex);
                if (cc != null) {
                    return cc.getName();
                }
            }
        }
        return super.getStringValue(value, index, digits);
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int i, FunctionTreeNode.TextType type) {
        return "RGB";
    }

    @Override
    public CategoryFactor getCategoryFactor(FunctionTreeNode node) {
        // The node argument is not used; the factor always comes from this descriptor's own
        // analyse.
        RtAnalyse analyse = getAnalyse();
        return analyse.getCategoryFactor();
    }

    @Override
    public RtAnalyse getAnalyse() {
        // Runs on every access, so the analyse is looked up again each time and the hidden
        // parameter holds the latest one. That value is null when the master cache has no analyse
        // list.
        RtAnalyse analyse = getOrCreateAnalyse(getNode());
        analyseParameter.setValue(analyse);
        return analyse;
    }



    @Override
    public Factor getFactor(int index) {
        // The index is ignored, and every index maps to the single category factor of the analyse.
        return getAnalyse().getCategoryFactor();
    }

    /**
     * Calculate a hash code for the current configuration.
     */
    private int getParameterHashCode(String studyId) {
        int hashCode;
        // Adds the hashes of the study id and of the three id strings and three class strings; int
        // addition wraps around on overflow. A change to any of these seven strings normally
        // changes the sum, so a different configuration leads to a different analyse name.
        hashCode = StringHelper.hashCode(studyId);
        hashCode += StringHelper.hashCode(idParameter1.getValueStr());
        hashCode += StringHelper.hashCode(idParameter2.getValueStr());
        hashCode += StringHelper.hashCode(idParameter3.getValueStr());
        hashCode += StringHelper.hashCode(classParameter1.getValueStr());
        hashCode += StringHelper.hashCode(classParameter2.getValueStr());
        hashCode += StringHelper.hashCode(classParameter3.getValueStr());
        return hashCode;
    }

    /**
     * Get or create the RtAnalyse object associated with this descriptor.
     * A new category factor with 8 classes (one per channel combination) is created.
     */
    public RtAnalyse getOrCreateAnalyse(FunctionTreeNode node) {
        // Without an analyse list in the master cache no analyse can be made, and callers get
        // null.
        if (BreezeMasterCache.getRtAnalyseListOrNull() == null) {
            return null;
        }

        String studyId = getStudyId();
        // "TernaryRgb_" plus the configuration hash names the analyse. The lambda receives a uid
        // and builds a fresh analyse whenever MembersSetting asks for one.
        RtAnalyse analyse = MembersSetting.createAnalyse(node, "TernaryRgb_" + getParameterHashCode(studyId),
                analyseParameter,
                uid -> {
                    RtAnalyse analyse1 = new RtAnalyse(uid, "TernaryRgb", BasicAnalyse.ModelMethod.ClassificationRgb, getStudyId());

                    CategoryFactor factor = new CategoryFactor("TernaryRgb", "TernaryRgb");

                    // Index i is the colour bit pattern, where red adds 4, green 2 and blue 1. For
                    // i = 6 the class is yellow and is named after the green and red classes.
                    for (int i = 0; i < 8; i++) {
                        Color color = classToColor.get(i);
                        CatClass catClass = factor.addClass(indexToClassName(i), color);
                        // Assign class index directly for pixel mapping
                        catClass.setIndex(i);
                    }

                    analyse1.getCategoryFactors().add(factor);
                    // The analyse keeps a reference back to this descriptor as its object method.
                    analyse1.setObjectMethod(this);

                    // Create RtModel
                    RtModelParameters model = new RtModelParameters();
                    // The model is built from the parameter values current when the analyse is
                    // created.
                    model.addModel(createRtModel(node));

                    analyse1.setModelParameters(model);
                    return analyse1;
                });
        return analyse;
    }

    /**
     * Convert class index back to class name.
     */
    private String indexToClassName(int index) {
        // Extract class IDs and count occurrences
        HashMap<String, String> valueStrings = new HashMap<>();
        // The maps are rebuilt on each call, and getOrCreateAnalyse calls this method once per
        // class, which makes eight calls per new analyse.
        valueStrings.put("red", classParameter1.getValueStr());
        valueStrings.put("green", classParameter2.getValueStr());
        valueStrings.put("blue", classParameter3.getValueStr());

        // Count occurrences of each value
        HashMap<String, Integer> valueCount = new HashMap<>();
        for (String value : valueStrings.values()) {
            valueCount.put(value, valueCount.getOrDefault(value, 0) + 1);
        }

        // Apply indexing to duplicates
        HashMap<String, String> indexedValues = new HashMap<>();
        HashMap<String, Integer> currentIndex = new HashMap<>();
        for (Map.Entry<String, String> entry : valueStrings.entrySet()) {
            String value = entry.getValue();
            // When two or more channels use the same class string, each of them gets a numbered
            // suffix so the combined names stay distinct. With red "A", green "A" and blue "B",
            // red and green become "A(1)" and "A(2)", numbered in the map's iteration order, while
            // blue stays "B".
            if (valueCount.get(value) > 1) {
                currentIndex.put(value, currentIndex.getOrDefault(value, 0) + 1);
                indexedValues.put(entry.getKey(), value + "(" + currentIndex.get(value) + ")");
            } else {
                indexedValues.put(entry.getKey(), value);
            }
        }

        // Map index to class name
        String cname;
        // The cases must match the bit layout in classToColor: 1 = blue, 2 = green, 3 = cyan, 4 =
        // red, 5 = magenta, 6 = yellow, 7 = white, and 0 or anything else = black.
        switch (index) {
            case 1: // Blue
                cname = indexedValues.get("blue");
                break;
            case 2: // Green
                cname = indexedValues.get("green");
                break;
            case 3: // Cyan
                cname = indexedValues.get("blue") + "," + indexedValues.get("green");
                break;
            case 4: // Red
                cname = indexedValues.get("red");
                break;
            // Index 5 is 4 for red plus 1 for blue, so with red "A" and blue "B" the name is
            // "A,B".
            case 5: // Magenta
                cname = indexedValues.get("red") + "," + indexedValues.get("blue");
                break;
            case 6: // Yellow
                cname = indexedValues.get("green") + "," + indexedValues.get("red");
                break;
            case 7: // White
                // All three channels set gives the fixed name "All". Index 0, or any value outside
                // 1 to 7, gives "None".
                cname = "All";
                break;
            default: // Black
                cname = "None";
                break;
        }
        return cname;
    }

    /**
     * Create an RtModelParameters.RtModel based on the current parameter settings.
     */
    public RtModelParameters.RtModel createRtModel(FunctionTreeNode node) {
        // One model named "TernaryRgb" holds a single "Base" module. For each channel, that module
        // carries the source analyse uid and the list of class value indexes.
        RtModelParameters.RtModel rtModel = new RtModelParameters.RtModel("TernaryRgb");

        RtModelParameters.RtModuleSetupList modules = rtModel.getModules();
        RtModelParameters.RtModuleSetup rtBase = new RtModelParameters.RtModuleSetup("Base");

        // Sends the uid of the analyse that the id parameter resolves to for this node. If there
        // is no such analyse, or its uid is null, the parameter's text is sent instead. Channels 2
        // and 3 follow the same rule.
        rtBase.add(new RtModelParameters.RtParameterString("analyseUid1", idParameter1.getAnalyse(node) != null && idParameter1.getAnalyse(node).getUid() != null ? idParameter1.getAnalyse(node).getUid() : idParameter1.getText()));
        rtBase.add(new RtModelParameters.RtParameterVector("class1ids", getClassIndexes(node, classParameter1)));

        rtBase.add(new RtModelParameters.RtParameterString("analyseUid2", idParameter2.getAnalyse(node) != null && idParameter2.getAnalyse(node).getUid() != null ? idParameter2.getAnalyse(node).getUid() : idParameter2.getText()));
        rtBase.add(new RtModelParameters.RtParameterVector("class2ids", getClassIndexes(node, classParameter2)));

        rtBase.add(new RtModelParameters.RtParameterString("analyseUid3", idParameter3.getAnalyse(node) != null && idParameter3.getAnalyse(node).getUid() != null ? idParameter3.getAnalyse(node).getUid() : idParameter3.getText()));
        rtBase.add(new RtModelParameters.RtParameterVector("class3ids", getClassIndexes(node, classParameter3)));

        modules.add(rtBase);

        return rtModel;
    }

    /**
     * Get class IDs for a single classification ClassParameter.
     */
    public int[] getClassIndexes(FunctionTreeNode node, ClassParameter classParameter) {
        try {
            // Any NullPointerException in this block, such as no class being selected, is caught
            // below and turns into the single index 0.
            CatClass catClass = classParameter.getCatClass(node);

            String extraInfo = catClass.getExtraInfo();
            // A non-empty extraInfo marks a group, and every class of the same factor with an
            // equal extraInfo is included, the chosen class too. For example, classes at value
            // index 2 and 5 share extraInfo "g" and the class at 7 has none; choosing the class at
            // 2 returns [2, 5].
            if (StringUtils.isNotEmpty(extraInfo)) {
                // Collect all classes with the same extraInfo
                ArrayList<Integer> list = new ArrayList<>();
                for (CatClass cls : catClass.getFactor().getClasses()) {
                    if (StringUtils.equals(cls.getExtraInfo(), extraInfo)) {
                        list.add(cls.getValueIdx());
                    }
                }
                return list.stream().mapToInt(i -> i).toArray();
            } else {
                // Use single class index
                return new int[]{catClass.getValueIdx()};
            }
        } catch (NullPointerException e) {
            // Default to class index 0 if no class is set
            return new int[]{0};
        }
    }

    @Override
    public boolean hasResult(int index) {
        return false;
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int index) {
        // Thumbnails exist for every index and are drawn as classification thumbnails, even though
        // no result value is reported.
        return ThumbnailDescriptor.ThumbType.ThumbClassification;
    }

    @Override
    public boolean hasThumbnail(int index) {
        return true;
    }

    // Map of class indices to colors
    private final HashMap<Integer, Color> classToColor = new HashMap<Integer, Color>() {
        {
            // Instance field initialisers run before the constructor body, so this map is ready
            // whenever the factory lambda reads it. Each key is the sum of the channel bits, red
            // 4, green 2 and blue 1, and matches the cases in indexToClassName.
            put(7, Color.white);
            put(6, Color.yellow);
            put(5, Color.magenta);
            put(4, Color.red);
            put(3, Color.cyan);
            put(2, Color.green);
            put(1, Color.blue);
            put(0, Color.black);
        }
    };

    // Parameters for each channel
    private final ClassParameter classParameter1, classParameter2, classParameter3;
    /**
     * All six fields are assigned in the constructor. Id parameter n supplies the classification
     * whose classes class parameter n offers.
     */
    private final IDParameter.IDClassifcationParameter idParameter1, idParameter2, idParameter3;

    // Workflow analyse parameter
    private final WorkflowAnalyseParameter analyseParameter;
}
