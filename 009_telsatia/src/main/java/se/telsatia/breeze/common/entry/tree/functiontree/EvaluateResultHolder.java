/*
 * Collects the evaluation result of each node in one evaluation tree, along with the value that
 * marks a comparison as failed. put links each result back to this holder, which
 * EvaluateResult.hasFail reads.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EvaluateResultHolder {
    private final EvaluationTree tree;
    private double failurevalue = 0;
    private final HashMap<FunctionTreeNode, EvaluateResult> hashMap = new HashMap<>();

    public EvaluateResultHolder(EvaluationTree tree, double failurevalue) {
        this.tree = tree;
        this.failurevalue = failurevalue;
    }

    /**
     * Appends failed results that have a non-empty id or description; their order follows HashMap
     * iteration, which is not defined.
     */
    public void addFailedWithMessage(List<EvaluateResult> list) {
        Set<Map.Entry<FunctionTreeNode, EvaluateResult>> entrySet = hashMap.entrySet();
        for (Map.Entry<FunctionTreeNode, EvaluateResult> entry : entrySet) {
            EvaluateResult value = entry.getValue();
            if (value.hasFail()) {
                String messageId = value.getMessageId();
                String messageDescription = value.getMessageDescription();
                if ((messageId != null && messageId.length() > 0)
                    || (messageDescription != null && messageDescription.length() > 0)) {
                    list.add(value);
                }
            }
        }
    }

    public double getFailurevalue() {
        return failurevalue;
    }

    public EvaluationTree getTree() {
        return tree;
    }

    /**
     * Must be used before hasFail is called on the result, because it sets the holder; it returns
     * any result previously stored for the same node.
     */
    public EvaluateResult put(FunctionTreeNode node, EvaluateResult result) {
        result.setHolder(this);
        return hashMap.put(node, result);
    }

    public EvaluateResult get(Object node) {
        return hashMap.get(node);
    }
}
