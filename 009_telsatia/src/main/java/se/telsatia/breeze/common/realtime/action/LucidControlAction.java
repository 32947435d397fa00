/*
 * Defines an action for an AO4 output module. It registers a COM port, one of four channels, a
 * descriptor id and a semicolon-separated values list, and labels its node "LucidControl".
 * ChannelParameter supplies the channel choices, and the nested Info describes the action and
 * creates it.
 */
package se.telsatia.breeze.common.realtime.action;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.hardware.output.ComPortParameter;

public class LucidControlAction extends AbstractActionFunction {
  public LucidControlAction(AbstractBreezeFunctionInfo info) {
    super(info);
    addParameter(new ComPortParameter("comPort", "COM Port", "", ""));
    addParameter(new ChannelParameter());
    addParameter(new IDParameter("nodeId", "Descriptor", ""));
    // The text "4;8;12;16" is passed as the last argument: four values separated by semicolons.
    addParameter(new TextParameter("groupings", "Values list", "", "4;8;12;16"));
  }

  @Override
  public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType textType) {
    return "LucidControl";
  }

  /**
   * Channel choices pair zero-based values "0" to "3" with one-based labels, so value "2" shows as
   * "Channel 3". The "0" passed to super matches the value of Channel 1.
   */
  public static class ChannelParameter extends OptionParameter {
    public ChannelParameter() {
      super("channel", "Channel", "0", "");
      add(new Option("0", "Channel 1"));
      add(new Option("1", "Channel 2"));
      add(new Option("2", "Channel 3"));
      add(new Option("3", "Channel 4"));
    }
  }

  public static class Info extends AbstractActionInfo {
    @Override
    public String getImageIcon() {
      return "lucid_control";
    }

    @Override
    public AbstractBreezeFunction createFunction() {
      return new LucidControlAction(this);
    }

    @Override
    public String toString() {
      return "LucidControlAction";
    }

    @Override
    public String getShortDescription() {
      return "Lucid Control";
    }

    @Override
    public String getDescription() {
      return "Lucid Control AO4 output module";
    }

    @Override
    public String getHelp() {
      return "lucid-control-action";
    }
  }
}
