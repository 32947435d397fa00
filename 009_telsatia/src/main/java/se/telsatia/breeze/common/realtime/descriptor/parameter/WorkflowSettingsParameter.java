/*
 * A text parameter whose displayed value is read from a workflow's properties at the path
 * root/name instead of from the parameter itself, and which writes nothing when saved.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import org.w3c.dom.Element;

import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

public class WorkflowSettingsParameter extends TextParameter {
    private final String root;
    private final boolean applyChangesNeeded;


    public WorkflowSettingsParameter(String root, String nodeName, String longName, String type, String description) {
        this(root,nodeName,longName,type,description,false);
    }
    public WorkflowSettingsParameter(String root, String nodeName, String longName, String type, String description, boolean applyChangesNeeded) {
        super(nodeName, longName, type, description);
        this.root=root;
        this.applyChangesNeeded=applyChangesNeeded;
    }

    @Override
    protected String getFormatValue(Workflow wf) {
        // A missing property formats as the empty default; without a workflow the inherited
        // formatting is used.
        if (wf != null) {
            return StringHelper.formatLabel(wf.getProperties().getPropertyLocal(root+"/"+getName(), ""));
        } else {
            return super.getFormatValue(wf);
        }
    }

    @Override
    public Element save(Element parent) {
        return null;
    }

    /**
     * This is the same key that getFormatValue reads from the workflow properties.
     */
    public String getPath() {
        return root+"/"+getName();
    }

    public boolean isApplyChangesNeeded() {
        return applyChangesNeeded;
    }
}
