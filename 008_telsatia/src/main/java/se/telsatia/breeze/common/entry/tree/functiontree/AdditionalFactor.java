/*
 * Wraps a Factor together with an optional result index and a mutable visibility flag, reading
 * name and UID through to the wrapped factor. The nested record pairs a tree node with an optional
 * wrapper and decides which factor the pair stands for.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.util.Objects;

import lombok.Getter;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;

@Getter
public class AdditionalFactor {

  private final Factor factor;
  /**
   * Null means the factor has no result value; hasResultValue tests exactly this.
   */
  private final Integer resultIndex;
  private boolean visibleInTree = true;

  public AdditionalFactor(Factor factor) {
    this(factor, null);
  }

  public AdditionalFactor(Factor factor, Integer resultIndex) {
    this.factor = factor;
    this.resultIndex = resultIndex;
  }

  public boolean hasResultValue() {
    return resultIndex != null;
  }

  public String getResultId(DescriptorTreeNode function) {
    // Joins the function node's UID and the index: UID F3 with index 2 gives F3_2. Call it only
    // when hasResultValue is true, since a null index yields F3_null.
    return function.getUid() + "_" + resultIndex;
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

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public boolean equals(Object o) {
      if (this == o) return true;

      if (o instanceof AdditionalFactor) {
        AdditionalFactor other = (AdditionalFactor) o;
        // Visibility takes part in both equality and hashing, so two wrappers of the same factor
        // and index are unequal when only one is visible.
        return this.visibleInTree == other.visibleInTree &&
                Objects.equals(this.factor, other.factor) &&
                Objects.equals(this.resultIndex, other.resultIndex);
      }

      return false;
  }

  @Override
  public int hashCode() {
      return Objects.hash(factor, resultIndex, visibleInTree);
  }

  public record AdditionalFactorNode(DescriptorTreeNode node, AdditionalFactor additionalFactor) {

    public Factor getFactor() {
      // The wrapper's factor takes precedence; the node's own factor is used only when no wrapper
      // is given.
      if (additionalFactor != null) {
        return additionalFactor.getFactor();
      }
      
      return node.getFactor();
    }
  }
}
