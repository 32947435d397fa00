/*
 * Base for action functions: each subclass reports the shape type "action" and, for any output
 * index, the result type None, so an action yields no result values.
 */
package se.telsatia.breeze.common.realtime.action;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;

public abstract class AbstractActionFunction extends AbstractBreezeFunction {
  public AbstractActionFunction(AbstractBreezeFunctionInfo info) {
    super(info);
  }

  @Override
  public String getShapeType() {
    return "action";
  }

  @Override
  public ResultType getResultType(int index) {
    return AbstractBreezeFunction.ResultType.None;
  }
}
