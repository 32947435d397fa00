/*
 * Carries one evaluation outcome: either a node's numeric result or a message-only warning. A
 * message-only warning has no node, and its id resolves to text through a fixed table. hasFail
 * needs the holder, which EvaluateResultHolder.put sets, to compare the result against the failure
 * value.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class EvaluateResult {
    private FunctionTreeNode node;
    private Double result;
    @Setter
    private String description;
    @Setter
    private String messageId = null;
    @Setter
    private EvaluateResultHolder holder;


    /**
     * Rows pair a message id with its text; getMessageDescription searches them in order.
     */
    private static final String[][] MWARRAY = new String[][] {
            { "WM0001", "White reference exceeds 95% of max signal, possible saturation" },
            { "WM0002", "White reference is lower than 50% of max signal" },
            { "WM0003", "Number of dropped frames exceeds 20%" },
            { "WM0004", "Uneven white reference, possible defect lamp" },
            { "WM0101", "Measurement has been changed, apply changes" }
    };


    /**
     * Leaves messageId null, so the id comes from the node's alias and failure depends on the
     * comparison result.
     */
    public EvaluateResult(FunctionTreeNode node, Double result) {
        this.node = node;
        this.result = result;
    }

    public EvaluateResult(String messageId, String description) {
        this(messageId);
        this.description = description;
    }

    /**
     * A message-only result has no node; hasFail returns true for it because messageId is set.
     */
    public EvaluateResult(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Ids starting with "WM" are looked up in the table; unknown ids and all other ids fall back
     * to the stored description.
     */
    public String getMessageDescription() {
        String messageId = getMessageId();
        if (messageId != null && messageId.startsWith("WM")) {
            for (String[] ss : MWARRAY) {
                if (ss[0].equals(messageId)) {
                    return ss[1];
                }
            }
        }
        return getDescription();
    }

    public String getMessageId() {
        if (messageId != null) {
            return messageId;
        }
        return node.getAlias();
    }

    /**
     * Comparison nodes fail when their result equals the holder's failure value; the holder must
     * have been set by put first.
     */
    public boolean hasFail() {
        if (messageId != null) {
            return true;
        }
        if (node.isComparison()) {
            return result == holder.getFailurevalue();
        }
        return false;
    }

    /**
     * Returns null for message-only results.
     */
    public String toString() {
        if (node != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(node);
            sb.append(" = ");
            sb.append(result);
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns the first result whose id matches; a null or empty list gives null.
     */
    public static EvaluateResult getWarningById(List<EvaluateResult> warnings, String messageId) {
        if (warnings != null && !warnings.isEmpty()) {
            for (EvaluateResult evaluateResult : warnings) {
                if (evaluateResult.getMessageId().equals(messageId)) {
                    return evaluateResult;
                }
            }
        }
        return null;
    }
}
