/*
 * Base for function entries of the Evaluate type; its final overrides keep every subclass hidden
 * from the list, with no icon or help text.
 */
package se.telsatia.breeze.common.entry.tree.evaluatetree;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;

public abstract class AbstractEvaluateInfo extends AbstractBreezeFunctionInfo
{
    public AbstractEvaluateInfo()
    {

    }

    /**
     * Not final, unlike the others, so a subclass may still report another type.
     */
    @Override
    public FunctionType getType()
    {
        return FunctionType.Evaluate;
    }

    @Override
    public final boolean isVisibleInList()
    {
        return false;
    }

    @Override
    public final String getImageIcon()
    {
        return null;
    }

    @Override
    public final String getHelp()
    {
        return null;
    }
}
