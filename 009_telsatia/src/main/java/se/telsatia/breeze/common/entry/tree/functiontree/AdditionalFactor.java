/*
 * Wraps a factor with a flag for whether it shows in the tree, and passes name and uid requests on
 * to that factor; the nested record pairs a descriptor tree node with an optional wrapper to pick
 * the factor that applies.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;

public class AdditionalFactor {
    /**
     * Starts true, so a new wrapper shows until it is turned off.
     */
    private boolean visibleInTree = true;
    private final Factor factor;

    public AdditionalFactor(Factor factor) {
        this.factor = factor;
    }

    public Factor getFactor() {
        return factor;
    }

    public String getName() {
        return factor.getName();
    }

    public String getUid() {
        return factor.getUid();
    }

    public void setVisibleInTree(boolean visibleInTree) {
        this.visibleInTree = visibleInTree;
    }

    public boolean isVisibleInTree() {
        return visibleInTree;
    }

    public record AdditionalFactorNode(DescriptorTreeNode node, AdditionalFactor additionalFactor) {
        public Factor getFactor() {
            // The wrapper's factor takes precedence; the node's own factor is used only when no
            // wrapper is given.
            if (additionalFactor != null) {
                return additionalFactor.getFactor();
            } else {
                return node.getFactor();
            }
        }
    }
}
