/*
 * Defines the log-to-file action. The constructor registers a file parameter and a spectrum flag,
 * the tree node always reads "Log", and the nested Info describes the action and creates new
 * instances of it.
 */
package se.telsatia.breeze.common.realtime.action;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;

public class LogAction extends AbstractActionFunction {
  public LogAction(AbstractBreezeFunctionInfo info) {
    super(info);
    addParameter(new FileParameter("file", "File", "", ""));
    // Starts as false; its description names what the flag adds, the object average spectrum.
    addParameter(new BooleanParameter("spectra", "Spectrum", "Add object average spectrum", false));
  }

  @Override
  public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType textType) {
    return "Log";
  }

  public static class Info extends AbstractActionInfo {
    @Override
    public String getImageIcon() {
      return "notes";
    }

    @Override
    public AbstractBreezeFunction createFunction() {
      return new LogAction(this);
    }

    @Override
    public String toString() {
      return "LogAction";
    }

    @Override
    public String getShortDescription() {
      return "Log to file";
    }

    @Override
    public String getDescription() {
      return "Log object information to file";
    }

    @Override
    public String getHelp() {
      return "log-to-file";
    }
  }
}
