package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.validator.AbstractValidator;

/**
 * A function parameter is set of values that is visible from the function node gui
 * and can be modified without connection the function. Normally the text of the node [ ].
 * A function can have 0-n parameters.
 *
 */
public interface FunctionParameter {
    String getValueStr();

    String getNodeString();

    String getName();

    String getBackwardCompatibilityName();

    /*
     * Can be used to resolve naming collisions
     */
    default String getSerializeAsName() {
        return getName();
    }

    void parse(Node rtItem);

    Element save(Element parent);

    Object getValueObj();

    boolean setValue(Object input);

    String getAliasOrName();

    String getUsage();

    Object[] getOptions(Workflow workflow, FunctionTreeNode valueNode);

    boolean isEditable();

    boolean isVisible(FunctionTreeNode valueNode);

    void setValueStr(String property);

    /**
     * Returns a new list on each call, so validators added to the returned list are not kept
     * unless an implementation overrides this.
     */
    default List<AbstractValidator> getValidators() {
        return new ArrayList<>();
    }

    void copy(FunctionParameter newParameter);

    int getValueHashCode();

    /**
     * Returns true if changes to this parameter shall update children
     */
    boolean updateParameterRecursive();

    boolean updateParameterRecursive(FunctionTreeNode owningNode,
                                     FunctionTreeNode newLeaf);

    int getPriority();

    void setPriority(int priority);

    String format(Workflow workflow, FunctionTreeNode functionTreeNode);

    public interface ChangeCallback {
        public void changed(FunctionParameter p, Object o, boolean isUserInput);
    }

    /**
     * Sums the value hash codes of all given parameters, so the order of the arguments does not
     * change the result. No arguments give 0, and a null element throws.
     */
    public static int hashCode(FunctionParameter... fieldParameter) {
        int hash = 0;
        for (FunctionParameter p : fieldParameter) {
            hash += p.getValueHashCode();
        }
        return hash;
    }

    public default int getOptionIndex() {
        return 0;
    }

    public default String getDefaultValue() {
        return null;
    }
}
