/*
 * Holds a chosen BasicAnalyse as its uid string and resolves it back through the BasicAnalyseList
 * given at construction, which also supplies the choices offered.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyseList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.workflow.Workflow;

public class WorkflowAnalyseParameter extends TextParameter {
    private final BasicAnalyseList analyseList;
    public WorkflowAnalyseParameter(String name, BasicAnalyseList analyseList) {
        super(name, "Analyse", "id", null);
        this.analyseList =analyseList;
    }

    @Override
    public boolean setValue(Object obj) {
        if (obj != null) {
            setValueStr(((BasicAnalyse)obj).getUid());

        } else {
            setValueStr("");
        }
        return true;
    }


    @Override
    public Object getValueObj() {
        // Returns null without a list; otherwise returns what byId gives for the stored uid.
        if (analyseList!=null) {
            return analyseList.byId(getValueStr());
        } else return null;
    }

    @Override
    public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
        return analyseList.toArray();
    }
}
