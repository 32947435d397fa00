/*
 * Counts how many children of a subsample carry a chosen class, and can report that count as a
 * fraction of all children. Each child's class is read from the result of another function,
 * identified by the id parameter, and compared with the value index of the class chosen in the
 * class parameter. When the percent flag is set, getStringValue, getUnit and getMinMax switch to
 * percent text, "%" and a 0 to 1 range. getNodeString builds a label from a prefix, the class name
 * and an optional "%". Some methods fetch the percent flag by position 2 and others fetch
 * parameters by the names "id" and "class", so the order and names in the constructor must stay as
 * they are.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.util.List;

import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ClassParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public class CountEntryByClassDescriptor extends AbstractDescriptor implements ClassParameterDescriptorInterface {

    private final IDParameter idParameter;
    private final ClassParameter classParameter;
    private final BooleanParameter percentParameter;

    public CountEntryByClassDescriptor(AbstractBreezeFunctionInfo fInfo) {
        super(fInfo);
        // The order of addParameter calls fixes the indices: id is 0, class is 1 and percent is 2,
        // which is the index read back by getParameterByIndex(2).
        this.addParameter(idParameter = new IDParameter.ChildIDParameter());
        this.addParameter(classParameter = new ClassParameter("class", "id", this));
        this.addParameter(percentParameter = new BooleanParameter("percent", false));
        this.addOutput("value");
    }        

    public static class Info extends AbstractDescriptorInfo {

        public Info() {
        }
        
        @Override
        public String getImageIcon() {
            return "count";
        }
        
        @Override
        public AbstractBreezeFunction createFunction() {
            return new CountEntryByClassDescriptor(this);
        }

        public String toString() {
            return "CountEntryByClass";
        }

        @Override
        public String getDescription() {
            return "Number of subsamples by given class";
        }

        @Override
        public String getShortDescription() {
            return "Subsamples by given class";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Statistic;
        }

        @Override
        public String getHelp() {
            return "number-of-subsamples-by-a-given-class";
        }
    }

    @Override
    public float[] perform(BreezeProgress br, FunctionTreeNode node, DescriptorInterface src, RtFramesAndRefs rtFrames, RtSpatialObject measurement) {
        // The source must be an ObjectWithChildrenAndParent, or this cast throws
        // ClassCastException.
        ObjectWithChildrenAndParent subSample = (ObjectWithChildrenAndParent) src;
        String id = this.idParameter.getId();
        CatClass cls = this.classParameter.getCatClass(node);
        float sum = 0;
        List<ObjectWithChildrenAndParent> childList = subSample.getChildList();
        // An empty child list or an unresolved class yields a single 0 without dividing, which
        // avoids a zero divisor in the percent branch.
        if (!childList.isEmpty() && cls != null) {
            int classValue = cls.getValueIdx();
            for (ObjectWithChildrenAndParent child : childList) {
                // Each child is cast to DescriptorInterface; a child with no result for the id
                // reads as 0 and so matches a class whose value index is 0.
                float val = getValue((DescriptorInterface) child, id);
                // The float result is compared exactly with the integer value index, so a stored
                // 2.0 matches index 2 but 2.5 matches nothing.
                if (val == classValue) {
                    sum++;
                }
            }
            if (percentParameter.getValueBool()) {
                // The count becomes a fraction, not a percentage; for example 3 matching children
                // out of 12 gives 0.25.
                sum = sum / childList.size();
            }
            return new float[]{sum};
        }
        return new float[]{0f};
    }

    protected float getValue(DescriptorInterface child, String id) {
        // Returns 0 when the child holds no result under this id.
        FunctionResult res = child.getFunctionResult(id);
        if (res != null) {
            return res.getValue();
        }
        return 0f;
    }

    @Override
    public String getStringValue(float value, int index, int subIndex) {
        BooleanParameter bp = (BooleanParameter) this.getParameterByIndex(2);
        if (bp.getValueBool()) {
            // The stored value is a fraction such as 0.25, and formatting it as a percentage is
            // left to RtDataFormat.toPercent.
            return RtDataFormat.toPercent(value, false);
        }
        return super.getStringValue(value, index, subIndex);
    }


    @Override
    public String getUnit(FunctionTreeNode node, int index) {
        BooleanParameter bp = (BooleanParameter) this.getParameterByIndex(2);
        if (bp.getValueBool()) {
            return "%";
        }
        return super.getUnit(node, index);
    }

    @Override
    public MinMax getMinMax(int index) {
        BooleanParameter bp = (BooleanParameter) this.getParameterByIndex(2);
        if (bp.getValueBool()) {
            // The fixed range 0 to 1 matches the fraction computed in perform; null means no fixed
            // range for plain counts.
            return new MinMax(0f, 1f);
        }
        return null;
    }

 
    /**
     * Subclasses can override this to change the label prefix used by getNodeString.
     */
    protected String getNamePrefix() {
        return "Count";
    }

    @Override
    public String getNodeString(FunctionTreeNode functionTreeNode, int i, FunctionTreeNode.TextType tt) {
        // The bracketed part appears only when the id resolves to a category factor, giving labels
        // such as "Count (Rock%)", or just "Count" otherwise.
        CategoryFactor categoryFactor = this.getCategoryFactor(functionTreeNode);
        StringBuilder sb = new StringBuilder();
        sb.append(this.getNamePrefix());
        if (categoryFactor != null) {
            sb.append(" (");
            ClassParameter classParam = (ClassParameter) this.getParameterByName("class");
            CatClass cls = classParam.getCatClass(functionTreeNode);
            if (cls != null) {
                sb.append(cls.getName());
            }
            BooleanParameter bp = (BooleanParameter) this.getParameterByIndex(2);
            if (bp.getValueBool()) {
                sb.append("%");
            }
            sb.append(")");
        }
        return sb.toString();
    }

    @Override
    public CategoryFactor getCategoryFactor(FunctionTreeNode functionTreeNode) {
        IDParameter idParam = (IDParameter) this.getParameterByName("id");
        // The id is resolved among the nodes under the parent of the given node, so that node must
        // have a parent.
        FunctionTreeNodeWithId nodeById = functionTreeNode.getParent().getNodeById(idParam.getId());
        if (nodeById != null) {
            if (nodeById.getFactor() instanceof CategoryFactor) {
                return (CategoryFactor) nodeById.getFactor();
            }
        }
        return null;
    }

    @Override
    public ResultType getResultType(int i) {
        return ResultType.Numeric;
    }

}
