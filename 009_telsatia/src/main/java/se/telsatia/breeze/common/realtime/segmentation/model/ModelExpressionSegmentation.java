/*
 * Segments frames with a user expression over a model's outputs, given as one expression parameter
 * at position 2 and a single output. ModelExpression binds the parser's identifiers: prepare makes
 * variable nodes for the model's outputs and, for classification, constant nodes holding class
 * indices. evaluate loads a pixel's frame rows into those variables in row order, so prepare must
 * have run first. getSimpleExpressionValues re-prepares and parses the expression, then walks the
 * tree into an ExpInsideList of class-index matches and numeric thresholds. anyInside on that list
 * tells whether a value passes any collected test.
 */
package se.telsatia.breeze.common.realtime.segmentation.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.spectralLibraries.GroupCatClass;
import se.telsatia.breeze.common.realtime.descriptor.usgs.groups.MicaGroups;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.polynom.RtPolyNode;

public class ModelExpressionSegmentation extends AbstractModelSegmentation {
    /**
     * Registered at position 2, ahead of the analysis parameter that the base class adds at
     * position 3.
     */
    private final ModelExpressionParameter parameter;


    public ModelExpressionSegmentation(AbstractSegmentationInfo modelInfo) {
        super(modelInfo);

        this.parameter = new ModelExpressionParameter();
        addParameter(this.parameter, 2);
        addOutput("value");
    }

    @Override
    public Factor getFactor(int output) {
        // A classification analysis returns its one category factor for every output index.
        // Otherwise the property factor at that index is used, and List.get throws if output is
        // past the end. Without an analysis, the superclass decides.
        BasicAnalyse analyse = getAnalyse();

        if (analyse != null) {
            if (analyse.getModelMethod().isClassification()) {
                return analyse.getCategoryFactor();
            }

            return analyse.getPropertyFactors().get(output);
        }

        return super.getFactor(output);
    }

    @Override
    public List<BasicAnalyse.ModelType> getModelTypes() {
        // The base constructor calls this before this class is initialized, which is fine here
        // because no field is read.
        return Arrays.asList(BasicAnalyse.ModelType.Sample, BasicAnalyse.ModelType.Quantification, BasicAnalyse.ModelType.Classification);
    }

    public ModelExpressionParameter getExpression() {
        return parameter;
    }

    @Override
    public String getOutputName(int output) {
        // Every output index gets the same name.
        return "Segmentation";
    }

    /**
     * Holds a reference to the current ModelExpression so that set and getModelExpression act on
     * the entry inside the parameter's expression list. createList replaces that reference when an
     * expression is read from a node, and copy re-points it after copying.
     */
    public static class ModelExpressionParameter extends ExpressionParameter<ModelExpression> {
        private ModelExpression modelExpression;

        public ModelExpressionParameter() {
            super("Expression", "id", "Example: class = classname or variablename > 2");

            // The assignment and the add happen in one statement, so the field and the list entry
            // are the same object.
            add(this.modelExpression = new ModelExpression());
        }

        public void set(String value) {
            this.modelExpression.set(value);
        }

        @Override
        protected ModelExpression createList(Node node) {
            return this.modelExpression = new ModelExpression(node);
        }

        @Override
        public void copy(FunctionParameter functionParameter) {
            super.copy(functionParameter);

            // super.copy leaves this field on the old object, so it is re-pointed to the first
            // copied expression. get(0) throws if the copied list is empty.
            this.modelExpression = this.getExpressionLists().get(0);
        }

        public ModelExpression getModelExpression() {
            return modelExpression;
        }
    }

    public static class ModelExpression extends ExpressionParameter.Expression<Float> {
        /**
         * Variable nodes: one CLASS node for classification, or one per property factor in factor
         * order. evaluate writes row y into polyNodes[y].
         */
        private List<RtPolyNode> polyNodes = new ArrayList<>();
        /**
         * Constant nodes, one per leaf class, each carrying that class's index as its number.
         */
        private List<RtPolyNode> constantNodes = new ArrayList<>();
        /**
         * Only cleared and exposed here. clone does not reset it.
         */
        private final List<RtPolyNode> avgNodes = new ArrayList<>();

        /**
         * Set only by prepare on a classification analysis. A later non-classification prepare
         * leaves the earlier value in place.
         */
        private CategoryFactor categoryFactor;

        public ModelExpression() {
        }

        /**
         * Clears all three lists first, so repeated calls rebuild the identifiers instead of
         * appending to them. For a quantification analysis with three property factors, polyNodes
         * gets three nodes named from each factor's name after StringHelper.removeSpace and
         * upper-casing, and no constants are added.
         */
        public void prepare(BasicAnalyse analyse) {
            this.polyNodes.clear();
            this.constantNodes.clear();
            this.avgNodes.clear();

            if (analyse.getModelMethod().isClassification()) {
                this.polyNodes.add(new RtPolyNode("CLASS"));

                this.categoryFactor = analyse.getCategoryFactor();

                for (CatClass catClass : this.categoryFactor.getLeafs()) {
                    RtPolyNode constantNode = new RtPolyNode(getClassName(catClass));
                    // The constant's number is the class index, so "class = name" compares CLASS
                    // with that index. processEqualityNode later reads the number back as an index
                    // into getClasses().
                    constantNode.setNum(this.categoryFactor.getClassIndex(catClass));

                    this.constantNodes.add(constantNode);
                }
            }
            else {
                for (PropertyFactor factor : analyse.getPropertyFactors()) {
                    this.polyNodes.add(new RtPolyNode(StringHelper.removeSpace(factor.getName()).toUpperCase()));
                }
            }
        }

        private String getClassName(CatClass catClass) {
            // A leaf flagged as no class is named "none". Every other leaf is named from
            // StringHelper.getVariableName, upper-cased.
            if (catClass.isNoClass()) {
                return "none";
            }

            return StringHelper.getVariableName(catClass.getName()).toUpperCase();
        }

        /**
         * Built from a stored node. The identifier lists stay empty until prepare fills them.
         */
        public ModelExpression(Node node) {
            super(node);
        }

        public boolean evaluate(RtFrame rtFrame, int pixelIndex) {
            // The number of frame rows must not exceed polyNodes.size(), or get throws. An empty
            // polyNodes list, from an unprepared expression, throws on the first row. With two
            // rows, polyNodes 0 and 1 take the frame values at pixelIndex.
            for (int y = 0; y < rtFrame.rows.value; y++) {
                this.polyNodes.get(y).setNum(rtFrame.getFrameValue(y, pixelIndex));
            }

            return this.parser.evaluateRelation();
        }

        @Override
        public ModelExpression clone(FunctionParameter parameter) {
            // The clone gets empty identifier lists instead of sharing this instance's node lists,
            // so it must be prepared before it is evaluated.
            ModelExpression modelExpression = (ModelExpression)super.clone(parameter);

            modelExpression.polyNodes = new ArrayList<>();
            modelExpression.constantNodes = new ArrayList<>();

            return modelExpression;
        }

        public List<RtPolyNode> getAvgNodes() {
            return avgNodes;
        }

        private RtPolyNode[] getIdArray() {
            // Variables come first, then constants, and the parser receives them together as the
            // known identifiers.
            ArrayList<RtPolyNode> nodes = new ArrayList<>();
            nodes.addAll(this.polyNodes);
            nodes.addAll(this.constantNodes);

            return nodes.toArray(new RtPolyNode[0]);
        }

        public ExpInsideList getSimpleExpressionValues(BasicAnalyse analyse) {
            ExpInsideList expInsideList = new ExpInsideList();

            // Re-preparing here rebuilds the identifiers and categoryFactor for the given analysis
            // before parsing.
            prepare(analyse);

            RtPolyNode[] idArray = getIdArray();

            // With no identifiers, or when the parser yields no root, the result is an empty list.
            if (idArray.length > 0) {
                this.parser.parse(getExpression(), idArray);
                RtPolyNode root = this.parser.getRoot();

                if (root != null) {
                    processNode(root, expInsideList);
                }
            }

            return expInsideList;
        }

        // Node types are the character codes of the operators, e.g. '|' (124), '&' (38), '=' (61), '!' (33), '<' (60), '>' (62)
        private void processNode(RtPolyNode node, ExpInsideList expInsideList) {
            int type = node.getType();

            // Both branches of this operator and of the next simply recurse, so tests from either
            // side accumulate in the same flat list.
            if (type == 124 && node.hasBothChildren()) {
                processNode(node.getLeft(), expInsideList);
                processNode(node.getRight(), expInsideList);
            }
            else if (type == 38 && node.hasBothChildren()) {
                processNode(node.getLeft(), expInsideList);
                processNode(node.getRight(), expInsideList);
            }
            else if (type == 61 && node.hasBothChildren()) {
                processEqualityNode(node, expInsideList);
            }
            else if (type == 33 && node.hasBothChildren()) {
                processInequalityNode(node, expInsideList);
            }
            else if (type == 7) {
                if (node.getRight() != null) {
                    processNode(node.getRight(), expInsideList);
                }
            }
            else if ((type == 60 || type == 91 || type == 62 || type == 93) && node.hasBothChildren()) {
                process(node, expInsideList);
            }
        }

        private void processEqualityNode(RtPolyNode node, ExpInsideList expInsideList) {
            // Acts only when the left side is a childless type-6 node named "class"
            // (case-insensitive) and the right side is a childless type-6 node. The right node's
            // number is truncated to an int class index. An index outside getClasses() throws.
            RtPolyNode left = node.getLeft();
            if (!left.hasChildren() && left.getType() == 6) {
                if (left.getVariable().equalsIgnoreCase("class")) {
                    RtPolyNode right = node.getRight();
                    if (!right.hasChildren() && right.getType() == 6) {
                        int classIndex = (int)right.getNum();

                        List<CatClass> classes = this.categoryFactor.getClasses();

                        // For a MicaCatClass or GroupCatClass, every class with the same name is
                        // added. With classes [A, G, B, G] and index 1 a GroupCatClass named G,
                        // "class = G" adds 1 and 3.
                        if (classes.get(classIndex) instanceof MicaGroups.MicaCatClass) {
                            MicaGroups.MicaCatClass micaCatClass = (MicaGroups.MicaCatClass)classes.get(classIndex);
                            for (int index = 0; index < classes.size(); index++) {
                                if (classes.get(index).getName().equals(micaCatClass.getName()) && !expInsideList.contains(index, ExpInside.ExpSideEqual.class)) {
                                    expInsideList.add(new ExpInside.ExpSideEqual(index));
                                }
                            }
                        }
                        else if (classes.get(classIndex) instanceof GroupCatClass) {
                            GroupCatClass groupCatClass = (GroupCatClass)classes.get(classIndex);
                            for (int index = 0; index < classes.size(); index++) {
                                if (classes.get(index).getName().equals(groupCatClass.getName()) && !expInsideList.contains(index, ExpInside.ExpSideEqual.class)) {
                                    expInsideList.add(new ExpInside.ExpSideEqual(index));
                                }
                            }
                        }
                        else if (!expInsideList.contains(classIndex, ExpInside.ExpSideEqual.class)) {
                            expInsideList.add(new ExpInside.ExpSideEqual(classIndex));
                        }
                    }
                }
            }
        }

        /**
         * Mirrors processEqualityNode for "class != name": every class except the named one is
         * added, and for a MicaCatClass or GroupCatClass every class whose name differs. The entries are still
         * ExpSideEqual, so the list keeps holding the allowed indices. With 4 classes and "class
         * != 1", indices 0, 2 and 3 are added.
         */
        private void processInequalityNode(RtPolyNode node, ExpInsideList expInsideList) {
            RtPolyNode left = node.getLeft();
            if (!left.hasChildren() && left.getType() == 6) {
                if (left.getVariable().equalsIgnoreCase("class")) {
                    RtPolyNode right = node.getRight();
                    if (!right.hasChildren() && right.getType() == 6) {
                        int classIndex = (int)right.getNum();

                        List<CatClass> classes = this.categoryFactor.getClasses();

                        if (classes.get(classIndex) instanceof MicaGroups.MicaCatClass) {
                            MicaGroups.MicaCatClass micaCatClass = (MicaGroups.MicaCatClass)classes.get(classIndex);
                            for (int index = 0; index < classes.size(); index++) {
                                if (!classes.get(index).getName().equals(micaCatClass.getName()) && !expInsideList.contains(index, ExpInside.ExpSideEqual.class)) {
                                    expInsideList.add(new ExpInside.ExpSideEqual(index));
                                }
                            }
                        }
                        else if (classes.get(classIndex) instanceof GroupCatClass) {
                            GroupCatClass groupCatClass = (GroupCatClass)classes.get(classIndex);
                            for (int index = 0; index < classes.size(); index++) {
                                if (!classes.get(index).getName().equals(groupCatClass.getName()) && !expInsideList.contains(index, ExpInside.ExpSideEqual.class)) {
                                    expInsideList.add(new ExpInside.ExpSideEqual(index));
                                }
                            }
                        }
                        else {
                            // Indices already collected are skipped. With 4 classes, "class != 1 |
                            // class != 2" first adds 0, 2 and 3, then only 1.
                            for (int index = 0; index < classes.size(); index++) {
                                if (index != classIndex && !expInsideList.contains(index, ExpInside.ExpSideEqual.class)) {
                                    expInsideList.add(new ExpInside.ExpSideEqual(index));
                                }
                            }
                        }
                    }
                }
            }
        }

        private void process(RtPolyNode node, ExpInsideList expInsideList) {
            // Requires a childless type-6 left node with a variable and a childless type-3 right
            // node whose number is the bound. "x > 2" adds ExpSideGreater(2), so anyInside(3) is
            // true. A reversed form such as "2 < x" is skipped.
            RtPolyNode left = node.getLeft();

            if (!left.hasChildren() && left.getType() == 6 && left.getVariable() != null) {
                RtPolyNode right = node.getRight();
                if (!right.hasChildren() && right.getType() == 3) {

                    int type = node.getType();

                    if (type == 60) {
                        // The variable's name is not stored, so bounds on different variables end
                        // up side by side in one list.
                        expInsideList.add(new ExpInside.ExpSideLess((float)right.getNum()));
                    }
                    else if (type == 91) {
                        expInsideList.add(new ExpInside.ExpSideLessEquals((float)right.getNum()));
                    }
                    else if (type == 62) {
                        expInsideList.add(new ExpInside.ExpSideGreater((float)right.getNum()));
                    }
                    else if (type == 93) {
                        expInsideList.add(new ExpInside.ExpSideGreaterEquals((float)right.getNum()));
                    }
                }
            }
        }
    }

    /**
     * A flat collection of tests. contains matches the exact runtime class and value, and
     * anyInside is true as soon as one test accepts the value, so an empty list accepts nothing.
     */
    public static class ExpInsideList extends ArrayList<ExpInside> {
        public boolean contains(float value, Class clazz) {
            for (ExpInside expInside : this) {
                // The class check uses equals on Class, so a subclass does not match. A class
                // index passed as an int is widened to float, which is exact for ordinary index
                // sizes.
                if (expInside.getClass().equals(clazz) && expInside.value == value) {
                    return true;
                }
            }

            return false;
        }

        public boolean anyInside(float value) {
            for (ExpInside expInside : this) {
                if (expInside.inside(value)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * One test against a stored float: a class index for ExpSideEqual, or a threshold for the
     * comparison kinds. inside reports whether a candidate value passes.
     */
    public static abstract class ExpInside {
        protected final float value;

        public ExpInside(float value) {
            this.value = value;
        }

        public abstract boolean inside(float value);

        public static class ExpSideEqual extends ExpInside {
            public ExpSideEqual(float value) {
                super(value);
            }

            @Override
            public boolean inside(float value) {
                // Uses exact float equality, which suits whole-number class indices.
                return this.value == value;
            }
        }

        public static class ExpSideLess extends ExpInside {
            public ExpSideLess(float value) {
                super(value);
            }

            @Override
            public boolean inside(float value) {
                return value < this.value;
            }
        }

        public static class ExpSideLessEquals extends ExpInside {
            public ExpSideLessEquals(float value) {
                super(value);
            }

            @Override
            public boolean inside(float value) {
                return value <= this.value;
            }
        }

        public static class ExpSideGreater extends ExpInside {
            public ExpSideGreater(float value) {
                super(value);
            }

            @Override
            public boolean inside(float value) {
                return value > this.value;
            }
        }

        public static class ExpSideGreaterEquals extends ExpInside {
            public ExpSideGreaterEquals(float value) {
                super(value);
            }

            @Override
            public boolean inside(float value) {
                return value >= this.value;
            }
        }
    }

    /**
     * Descriptor for this segmentation. It supplies its name, description, icon, help key, Model
     * group and search keywords, and createFunction builds a new ModelExpressionSegmentation tied
     * to this info.
     */
    public static class Info extends AbstractSegmentationInfo {
        @Override
        public String getImageIcon() {
            return "classification";
        }

        @Override
        public ModelExpressionSegmentation createFunction() {
            return new ModelExpressionSegmentation(this);
        }

        @Override
        public String toString() {
            return "ModelExpressionSegmentation";
        }

        @Override
        public String getName() {
            return "ModelExpression";
        }

        @Override
        public String getShortDescription() {
            return "Model expression";
        }

        @Override
        public String getDescription() {
            return "Separate sample from background using model expression";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Model;
        }

        @Override
        public String getHelp() {
            return "model-expression";
        }

        @Override
        public List<String> getKeywords() {
            return Arrays.asList("plsda", "pls", "machinelearning", "onnx");
        }
    }
}
