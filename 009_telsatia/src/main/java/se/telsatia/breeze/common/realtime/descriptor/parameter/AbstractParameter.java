/*
 * Supplies the shared state of function parameters: a fixed name and backward-compatibility name,
 * a changeable alias and usage text, editable and visible flags, and a list of validators. The
 * value itself goes through getValueStr and setValueStr, which subclasses provide, and setValue,
 * copy, getValueObj, getValueHashCode and formatting are all built on that string. For editability
 * and visibility, a callback, once set, takes priority over the plain boolean flag.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.validator.AbstractValidator;

/**
 * Base class for parameters.
 */
public abstract class AbstractParameter implements FunctionParameter {

    /**
     * Lets the answer for visibility or editability be computed each time it is asked, for example
     * from another parameter's current value.
     */
    public interface ParameterCallback {
        boolean isTrue();
    }

    private final String name;
    private final String backwardCompatibilityName;
    private String alias;
    private String usage;
    private boolean editable = true;
    private boolean visible = true;

    private ParameterCallback visibleCallback;
    private ParameterCallback editableCallback;

    /**
     * getValidators hands out this live list, so validators added by callers are the ones checked.
     */
    private List<AbstractValidator> validators = new ArrayList<>();

    public AbstractParameter(String name, String alias, String usage, String backwardCompatibilityName) {
        this.name = name;
        this.alias = alias;
        this.usage = usage;
        this.backwardCompatibilityName = backwardCompatibilityName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBackwardCompatibilityName() {
        return backwardCompatibilityName;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getAliasOrName() {
        // A null alias means "use the name"; an empty string alias is returned as is.
        return alias != null ? alias : getName();
    }

    @Override
    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public void removeValidator(AbstractValidator validator) {
        validators.remove(validator);
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    @Override
    public String getUsage() {
        return usage;
    }

    @Override
    public void copy(FunctionParameter source) {
        // A null source value is skipped, leaving this parameter's value unchanged, which also
        // keeps setValue from being called with null.
        Object value = source.getValueObj();
        if (value != null) {
            setValue(value);
        }
    }

    @Override
    public Object getValueObj() {
        return getValueStr();
    }

    @Override
    public int getValueHashCode() {
        return StringHelper.hashCode(getValueStr());
    }

    @Override
    public boolean setValue(Object value) {
        // Stores the value's toString form, so value must be non-null or a NullPointerException is
        // thrown. Subclasses that store an id override this to pick the id instead.
        setValueStr(value.toString());
        return true;
    }

    @Override
    public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
        return null;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean isEditable() {
        // While a callback is set, setEditable(boolean) has no visible effect; the callback must
        // be cleared with setEditable((ParameterCallback) null) first.
        if (editableCallback != null) {
            return editableCallback.isTrue();
        }
        return editable;
    }

    public void setEditable(ParameterCallback callback) {
        this.editableCallback = callback;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible(FunctionTreeNode node) {
        // Same precedence as isEditable: a non-null callback hides the boolean flag. The node
        // argument is not used here.
        if (visibleCallback != null) {
            return visibleCallback.isTrue();
        }
        return visible;
    }

    public void setVisible(ParameterCallback callback) {
        this.visibleCallback = callback;
    }

    @Override
    public String toString() {
        // Formatted without a workflow or node, so subclasses needing either must cope with nulls.
        return format(null, null);
    }

    @Override
    public String format(Workflow workflow, FunctionTreeNode node) {
        return StringHelper.formatLabel(getName()) + " = " + getFormatValue(workflow);
    }

    protected String getFormatValue(Workflow workflow) {
        Object obj = getValueObj();
        if (obj != null) {
            // Node values show their alias or node string, Double values go through RtDataFormat,
            // and anything else uses toString; a null object falls back to the raw stored string.
            if (obj instanceof FunctionTreeNode) {
                return ((FunctionTreeNode)obj).getAliasOrNodeString();
            } else if (obj instanceof Double) {
                return RtDataFormat.toString((double)obj);
            }
            return obj.toString();
        }
        return getValueStr();
    }

}
