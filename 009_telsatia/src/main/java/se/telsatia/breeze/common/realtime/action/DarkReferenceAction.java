/*
 * Defines the dark-reference action, which adds no parameters of its own and always labels its
 * tree node "Dark Reference". Its nested Info supplies the icon name, identifier, descriptions and
 * help key, and creates new actions tied to itself.
 */
package se.telsatia.breeze.common.realtime.action;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;

public class DarkReferenceAction extends AbstractActionFunction {
  public DarkReferenceAction(AbstractBreezeFunctionInfo info) {
    super(info);
  }

  @Override
  public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType textType) {
    return "Dark Reference";
  }

  public static class Info extends AbstractActionInfo {
    @Override
    public String getImageIcon() {
      return "shutter";
    }

    @Override
    public AbstractBreezeFunction createFunction() {
      return new DarkReferenceAction(this);
    }

    @Override
    public String toString() {
      return "DarkReferenceAction";
    }

    @Override
    public String getShortDescription() {
      return "Dark reference";
    }

    @Override
    public String getDescription() {
      return "Take dark reference";
    }

    @Override
    public String getHelp() {
      return "dark-reference-action";
    }
  }
}
