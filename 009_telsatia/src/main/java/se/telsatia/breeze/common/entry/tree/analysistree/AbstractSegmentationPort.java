package se.telsatia.breeze.common.entry.tree.analysistree;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;

/**
 * Base for ports that segment samples instead of producing values.
 */
public abstract class AbstractSegmentationPort extends AbstractBreezeFunction {
    public AbstractSegmentationPort(AbstractBreezeFunctionInfo info) {
        super(info);
    }

    /**
     * The result type of this port. None is used rather than either Spatial or Numeric.
     */
    @Override
    public ResultType getResultType(int index) {
        return ResultType.None;
    }

}
