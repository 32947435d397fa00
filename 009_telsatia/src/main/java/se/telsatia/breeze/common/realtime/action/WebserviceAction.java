/*
 * Defines an action that describes itself as posting object information to a web service at a host
 * and path, with an optional user name and password. A hidden service parameter stores the chosen
 * service as a name and resolves that name to one of three service objects held in its own list.
 * Each service turns a sample into a JSON object with the first and last frame numbers of the
 * object and a class taken from a descriptor value. setDescriptorTreeNode supplies that descriptor
 * and must be called before createJson.
 */
package se.telsatia.breeze.common.realtime.action;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.entry.workflow.Workflow;

public class WebserviceAction extends AbstractActionFunction {
  private WebServiceParameter serviceName;

  public WebserviceAction(AbstractBreezeFunctionInfo info) {
    super(info);
    addParameter(new TextParameter("host", "IP / Host", "", ""));
    addParameter(new TextParameter("path", "Path", "", ""));
    addParameter(new TextParameter("username", "User name", "", "(Optional)"));
    addParameter(new TextParameter("password", "Password", "", "(Optional)"));
    addParameter(serviceName = new WebServiceParameter());
    // The service parameter is registered like the others but hidden. The field keeps a direct
    // reference to it, so code can reach it without a lookup.
    serviceName.setVisible(false);
  }

  @Override
  public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType textType) {
    return "Web service";
  }

  public static class WebServiceParameter extends TextParameter {
    /**
     * Each parameter instance builds its own three service objects. A descriptor node set on one
     * action's service therefore does not reach another action's service.
     */
    private final List<AbstractWebService> services = new ArrayList<>();

    public WebServiceParameter() {
      super("service", "Service", "", "");
      services.add(new PLCWebService());
      services.add(new AbbRobotWebService());
      services.add(new AWSWebService());
    }

    public AbstractWebService getWebService() {
      // The cast assumes the stored name matches a listed service; otherwise it gets whatever the
      // superclass returns.
      return (AbstractWebService)getValueObj();
    }

    @Override
    public Object getValueObj() {
      // Compares the value with each service's toString in list order, and the first exact match
      // wins. "PLC" yields the PLC service, while "plc" matches none and falls through to the
      // superclass value.
      String nameStr = getValueStr();
      for (AbstractWebService webService : services) {
        if (webService.toString().equals(nameStr)) {
          return webService;
        }
      }
      return super.getValueObj();
    }

    @Override
    public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
      // Offers the service objects themselves as options; their toString names are what
      // getValueObj later matches.
      return services.toArray();
    }
  }

  public abstract static class AbstractWebService {
    /**
     * Set through setDescriptorTreeNode. Until then, createJson passes null to getDescriptorValue.
     */
    private DescriptorTreeNode descriptorTreeNode;

    public JSONObject createJson(BasicSample sample, RtFrameStackList rtFrameStackList) {
      Rectangle bbox = sample.getCachedSpatialObject().getBoundingBox();
      // Frame numbers come from the frame stacks at the top and bottom rows of the object's
      // bounding box; for y=10 and height=5 those are rows 10 and 14.
      long startFrameNumber = rtFrameStackList.getFrameStack(bbox.y).getFrameNumber();
      long endFrameNumber = rtFrameStackList.getFrameStack(bbox.y + bbox.height - 1).getFrameNumber();
      float value = sample.getDescriptorHolder().getDescriptorValue(descriptorTreeNode);

      JSONObject jsonObject = new JSONObject();
      jsonObject.put("startFrameNumber", startFrameNumber);
      jsonObject.put("endFrameNumber", endFrameNumber);
      // The descriptor value is cast to int, which truncates toward zero: 2.9 becomes class 2 and
      // -1.5 becomes -1.
      jsonObject.put("class", (int)value);
      return jsonObject;
    }

    public void setDescriptorTreeNode(DescriptorTreeNode descriptorTreeNode) {
      this.descriptorTreeNode = descriptorTreeNode;
    }
  }

  /**
   * The three service types add only a name, which is the key getValueObj matches on. All three
   * share the JSON built by createJson.
   */
  public static class AbbRobotWebService extends AbstractWebService {
    @Override
    public String toString() {
      return "ABB Robot";
    }
  }

  public static class PLCWebService extends AbstractWebService {
    @Override
    public String toString() {
      return "PLC";
    }
  }

  public static class AWSWebService extends AbstractWebService {
    @Override
    public String toString() {
      return "AWS";
    }
  }

  public static class Info extends AbstractActionInfo {
    @Override
    public String getImageIcon() {
      return "web";
    }

    @Override
    public AbstractBreezeFunction createFunction() {
      return new WebserviceAction(this);
    }

    @Override
    public String toString() {
      return "WebserviceAction";
    }

    @Override
    public String getShortDescription() {
      return "Web service";
    }

    @Override
    public String getDescription() {
      return "POST object information to web service";
    }

    @Override
    public String getHelp() {
      return "web-service";
    }
  }
}
