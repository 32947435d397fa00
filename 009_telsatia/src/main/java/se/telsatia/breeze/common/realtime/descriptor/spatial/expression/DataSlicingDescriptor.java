/*
 * Classifies samples by slicing the value of one chosen property into named ranges, each range
 * becoming a class of a category factor. The ranges come from a text parameter holding a JSON
 * array written with single quotes instead of double quotes; createCategoryFactor parses it into
 * DataSliceCatClass objects and getUpdatedText writes them back. getAnalyse finds or builds an
 * RtAnalyse per study, node and parameter hash and stores it in the hidden analyse parameter. That
 * analyse's factor then drives value names, cell rendering and box colours.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial.expression;

import java.awt.Color;
import java.awt.Graphics;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.PropertyFactorParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.sample.Sample;

public class DataSlicingDescriptor  extends AbstractDescriptor implements CustomRenderingDescriptor, ThumbnailDescriptor {
    private final String version = "1";
    private final DataSlicingParameter parameter;
    private WorkflowAnalyseParameter analyseParameter;
    private PropertyFactorParameter idParameter;

    public DataSlicingDescriptor(AbstractDescriptorInfo info) {
        super(info);
        // Registered but hidden: getAnalyse writes the resolved analyse into it on every call.
        addParameter(
            analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()));
        analyseParameter.setVisible(false);
        // Chooses the property whose values are sliced; deferredCreate reads its source analyse
        // and factor index from this parameter.
        addParameter(idParameter = new PropertyFactorParameter("id", "Classification descriptor", 0));
        addParameter(parameter = new DataSlicingParameter());
        addOutput("value");
    }

    @Override
    public String getStringValue(float value, int index, int iteration) {
        Factor factor = getFactor(index);
        // Only output 0 maps values to class names: the float is truncated to a class position, so
        // 2.7 reads as class 2, and values outside 0 to classCount-1 fall back to the default
        // text.
        if (index == 0 && factor instanceof CategoryFactor factorC) {
            int id = (int) value;
            if (id >= 0 && id < factorC.getClassCount()) {
                return factorC.getClasses().get(id).getName();
            }
        }
        return super.getStringValue(value, index, iteration);
    }

    /**
     * Adds a hash of study id and node uid to a hash of both parameters, so the analyse name below
     * folds in the chosen property and the slicing text as well as the node.
     */
    private int getParameterHashCode(String studyId, FunctionTreeNodeWithId node) {
        return StringHelper.hashCode(studyId, node.getUid()) + FunctionParameter.hashCode(idParameter, parameter);
    }

    private RtAnalyse getOrCreateAnalyse(final FunctionTreeNodeWithId node) {
        // The name passed to MembersSetting.createAnalyse is DataSlice_ followed by that hash; the
        // callback's create sets up an analyse with an empty DataSlicing model, and deferredCreate
        // adds the slices and the factor.
        return MembersSetting.createAnalyse(node, "DataSlice_" + getParameterHashCode(getStudyId(), node), analyseParameter, new MembersSetting.CreateAnalyseCallback() {
            @Override
            public RtAnalyse create(String uid) {
                RtAnalyse analyse = new RtAnalyse(uid, "DataSlicing", BasicAnalyse.ModelMethod.ClassificationDataSlicing, getStudyId(), version);
                RtModelParameters rtModelParameters = new RtModelParameters();
                rtModelParameters.addModel(new RtModelParameters.RtModel("DataSlicing"));
                analyse.setModelParameters(rtModelParameters);
                return analyse;
            }

            @Override
            public void deferredCreate(RtAnalyse analyse) {
                PropertyFactorParameter.NodePropertyAnalyse props = idParameter.getNodePropertyAnalyse(node);

                // The factor is rebuilt from the current slicing text and keyed by the node's
                // id-derived hash.
                CategoryFactor factor = parameter.createCategoryFactor(node.getIdDerivedHash());

                // save as analyse settings
                List<CatClass> classes = factor.getClasses();

                RtModelParameters.RtModel m = analyse.getRtModel();

                RtModelParameters.RtModuleSetup md = new RtModelParameters.RtModuleSetup("Base");
                // slices counts every class of the factor, while from/to pairs are written only
                // for DataSliceCatClass entries.
                md.add(new RtModelParameters.RtParameterScalar("slices", classes.size()));
                int j = 0;
                for (CatClass c : classes) {
                    if (c instanceof DataSlicingParameter.DataSliceCatClass dslice) {
                        // Keys are numbered from the second slice on: j = 0 gives from and to, j =
                        // 1 gives from2 and to2, j = 2 gives from3 and to3.
                        String nr = j > 0 ? (j + 1) + "" : "";
                        md.add(new RtModelParameters.RtParameterScalar("from" + nr, dslice.from));
                        md.add(new RtModelParameters.RtParameterScalar("to" + nr, dslice.to));
                        j++;
                    }
                }
                m.getModules().add(md);
                analyse.getCategoryFactors().add(factor);

                // The source analyse uid and factor index are recorded only when the id parameter
                // resolves a property analyse for this node.
                if (props != null) {
                    md.add(new RtModelParameters.RtParameterString("analyseUid", props.analyse().getUid()));
                    md.add(new RtModelParameters.RtParameterScalar("factorIndex", props.getFactorIndex()));
                }
                m.getModules().add(md);
            }
        });
    }

    // Override this to get an analyse, for most descriptors this is the input analyse from the first output
    // Other Descriptors can create their own or retrieve from other source
    @Override
    public RtAnalyse getAnalyse() {
        // Each call goes through getOrCreateAnalyse again, so getFactor, getStringValue and
        // renderCell all reach the analyse this way.
        RtAnalyse analyse = getOrCreateAnalyse(getNode());
        analyseParameter.setValue(analyse);
        return analyse;
    }

    @Override
    public Factor getFactor(int index) {
        // The index is not used; every output reads the analyse's single factor.
        return getAnalyse().getFactor();
    }

    @Override
    public boolean hasThumbnail(int index) {
        return true;
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int index) {
        return ThumbnailDescriptor.ThumbType.ThumbClassification;
    }

    @Override
    public boolean renderCellAt(int index) {
        return true;
    }

    @Override
    public void renderCell(Sample s, float value, Graphics g, int cellWidth, int cellHeight, int index) {
        Factor factor = getFactor(index);
        // Cells are drawn only when the factor is a CategoryFactor; the float is truncated to a
        // value index before the class lookup.
        if (factor instanceof CategoryFactor c) {
            CatClass leaf = c.getClassByValueIdx((int) value);
            CatClass.render(g, leaf, cellWidth, cellHeight);
        }
    }

    @Override
    public String getNodeString(FunctionTreeNode mainNode, int rowIndex, FunctionTreeNode.TextType type) {
        return "Data slicing";
    }

    @Override
    public CustomRenderingDescriptor.RenderData getStringValueAndOptionalBoxColor(String value, FunctionResult fr) {
        return new CustomRenderingDescriptor.RenderData(value, Optional.of(getCategoryColorHexString(fr)));
    }

    /**
     * Requires the result's factor to be a CategoryFactor, otherwise the cast throws
     * ClassCastException; the value is truncated to an int value index and that class's colour is
     * turned into a string.
     */
    private String getCategoryColorHexString(FunctionResult fr) {
        // Get color of the class from the CategoryFactor
        return RtPerfectSpread.getColorToString(((CategoryFactor) fr.getFactor()).getClassByValueIdx((int) fr.getValue()).getColor());
    }

    /**
     * Text parameter holding the slice list; createCategoryFactor and getUpdatedText convert
     * between this text and the factor's classes.
     */
    public static class DataSlicingParameter extends TextParameter {
        public CatClass selected;

        public DataSlicingParameter() {
            super("dataslicing", "Data slicing", "", "");
        }

        public CategoryFactor createCategoryFactor(String idDerivedHash) {
            CategoryFactor categoryFactor = CategoryFactor.withNoClass("DataSlicing", idDerivedHash, Color.black);
            String text = getText();
            if(StringUtils.isNotBlank(text)) {
                // Single quotes are swapped for double quotes before parsing, so text such as
                // [{'n':'low','f':0,'t':10}] yields one class named low with from 0 and to 10.
                // Blank text leaves the factor with no slices added.
                JSONArray a = new JSONArray(text.replaceAll("'", "\""));
                for(int i = 0; i < a.length(); i++) {
                    DataSliceCatClass add = DataSliceCatClass.fromJSON(a.getJSONObject(i), categoryFactor);
                    categoryFactor.addClass(add);
                }
            }
            return categoryFactor;
        }

        public String getUpdatedText(CategoryFactor categoryFactor) {
            JSONArray a = new JSONArray();
            // Classes that are not DataSliceCatClass are skipped, and double quotes are turned
            // back into single quotes so the result matches what createCategoryFactor reads.
            for(CatClass c : categoryFactor.getClasses()) {
                if(c instanceof DataSliceCatClass dataSliceCatClass) {
                    a.put(dataSliceCatClass.toJSON());
                }
            }
            return a.toString().replaceAll("\"", "\'");
        }

        /**
         * A category class carrying the lower and upper bounds of one slice; toJSON and fromJSON
         * use the short keys n, c, f and t for name, colour, from and to.
         */
        public static class DataSliceCatClass extends CatClass {
            public double from, to;
            public DataSliceCatClass(String name, CategoryFactor owner) {
                super(name, owner);
            }
            public JSONObject toJSON() {
                JSONObject o = new JSONObject();
                o.put("n", getName());
                o.put("c", RtPerfectSpread.getColorToString(getColor()));
                o.put("f", from);
                o.put("t", to);
                return o;
            }
            /**
             * Missing keys fall back to the name "name", the colour string "red" and 0 for both
             * bounds.
             */
            public static DataSliceCatClass fromJSON(JSONObject o, CategoryFactor owner) {
                DataSliceCatClass dscc = new DataSliceCatClass(o.optString("n", "name"), owner);
                dscc.setColor(RtPerfectSpread.getColorFromString(o.optString("c", "red")));
                dscc.from = o.optDouble("f", 0);
                dscc.to = o.optDouble("t", 0);
                return dscc;
            }
        }
    }

    @Override
    public CustomRenderingDescriptor.RenderData getSubStringValueAndOptionalBoxColor(String value, FunctionResult fr) {
         return new CustomRenderingDescriptor.RenderData(value);
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        return AbstractBreezeFunction.ResultType.ModelStatistics;
    }


    /**
     * Registers the descriptor under the Expression group with its icon, help key and texts;
     * createFunction builds a new descriptor tied to this info.
     */
    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "data-slicing";
        }

        @Override
        public DataSlicingDescriptor createFunction() {
            return new DataSlicingDescriptor(this);
        }

        @Override
        public String toString() {
            return "DataSlicing";
        }

        @Override
        public String getDescription() {
            return "Classification by data slicing of property";
        }

        @Override
        public String getShortDescription() {
            return "Data slicing";
        }


        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Expression;
        }

        @Override
        public String getHelp() {
            return "data-slicing";
        }
    }
}
