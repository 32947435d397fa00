/*
 * Copies factor values and identifier texts from a previous sample tree onto a new one, matching
 * samples by bounding-box geometry. The new tree is walked depth-first. A sample at depth d is
 * matched by descending at most d levels of the previous tree, through samples whose bounds
 * contain its centre, then taking the child whose centre is nearest. Factor values are filled only
 * where the new sample lacks them; identifiers are always overwritten.
 */
package se.telsatia.breeze.backend.measure.applychanges;

import java.awt.Rectangle;
import java.awt.Shape;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.sample.SampleValues;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;

public class ReferenceValueCopyer {
  /**
   * A null previous root leaves the new tree untouched. At depth 0, getClosest finds nothing and
   * returns previousRoot, so the new root copies from the old root.
   */
  protected static void copyReferenceValuesFromPreviousToNewSamples(Workflow workflow, RootSample previousRoot, RootSample newRoot) {
    if (previousRoot == null) {
      return;
    }

    int depth = 0;

    updateSample(workflow, previousRoot, newRoot, depth);
  }

  private static void updateSample(Workflow workflow, RootSample previousRoot, Sample newSample, int depth) {
    Sample closest = getClosest(previousRoot, newSample, depth);
    updateSample(workflow, newSample, closest);

    // Children search one level deeper, so a sample's depth in the new tree limits how far down
    // the old tree is searched.
    for (BasicSample child : newSample.getChildList()) {
      updateSample(workflow, previousRoot, (Sample) child, depth + 1);
    }
  }

  public static void updateSample(Workflow workflow, Sample sample, Sample findFactorsFromSample) {
    for (PropertyFactor factor : workflow.getPropertyFactors()) {
      updateFactor(sample, findFactorsFromSample, factor);
    }

    for (CategoryFactor factor : workflow.getCategoryFactors()) {
      updateFactor(sample, findFactorsFromSample, factor);
    }

    // Identifiers are set from the matched sample without checking whether the new sample already
    // has a value.
    for (Identifier identifier : workflow.getIdentifiers()) {
      String text = identifier.getTextValue(findFactorsFromSample);
      sample.setID(identifier, text);
    }
  }

  private static void updateFactor(BasicSample sample, BasicSample findFactorsFromNode, Factor factor) {
    Float value = findFactorsFromNode.getVariableValue(factor);
    SampleValues values = sample.getSampleValues();
    // Existing values are kept. A missing value is filled from the source, and if the source has
    // none, the missing entry is removed.
    if (values.isMissing(factor)) {
      if (value != null) {
        values.setValue(factor, value);
      } else {
        values.removeValue(factor);
      }
    }
  }

  /**
   * Recursively finds the closest Sample within the parent, up to a certain depth. Falls back to
   * the parent when none is found.
   */
  private static Sample getClosest(Sample parent, Sample child, int maxDepth) {
    Sample referenceValuesFromSample = getClosesRecursive(parent, 0, child, maxDepth);
    return referenceValuesFromSample != null ? referenceValuesFromSample : parent;
  }

  private static Sample getClosesRecursive(Sample parent, int level, Sample child, int maxDepth) {
    // Example with maxDepth 2: the root at level 0 recurses into each child containing the centre.
    // At level 1 it recurses again, but level 2 fails the check and returns null, so level 1 picks
    // its nearest child. A null result here lets the caller try the next sibling.
    if (level < maxDepth && inside(parent, child)) {
      for (BasicSample basicSample : parent.getChildList()) {
        Sample sample = (Sample) basicSample;
        if (inside(sample, child)) {
          Sample searchSample = getClosesRecursive(sample, level + 1, child, maxDepth);
          if (searchSample != null) {
            return searchSample;
          }
        }
      }

      // Inside this level but no deeper match: take the closest child
      return getClosest(parent, child);
    } else {
      return null;
    }
  }

  private static Sample getClosest(Sample parent, Sample child) {
    // Returns the first child with the smallest squared distance, stops early at an exact centre
    // match, and returns null for a parent with no children.
    int minDist = Integer.MAX_VALUE;
    Sample closest = null;
    for (BasicSample basicSample : parent.getChildList()) {
      Sample sample = (Sample) basicSample;

      int dist = distCtr(sample, child);
      if (dist < minDist) {
        minDist = dist;
        closest = sample;

        // Break on 0
        if (minDist == 0) {
          return closest;
        }
      }
    }

    return closest;
  }


  private static boolean inside(Sample parent, Sample child) {
    Shape parentShape = parent.getPath().getOrCreateGeneralPath();
    Shape childShape = child.getPath().getOrCreateGeneralPath();
    if (parentShape == null || childShape == null) {
      return false;
    }

    Rectangle parentBounds = parentShape.getBounds();
    Rectangle childBounds = childShape.getBounds();

    // Only the child's bounding-box centre is tested, so a child overlapping the parent's edge
    // still counts as inside if its centre lies within.
    return parentBounds.contains(childBounds.getCenterX(), childBounds.getCenterY());
  }

  private static int distCtr(Sample sample1, Sample sample2) {
    Shape shape1 = sample1.getPath().getOrCreateGeneralPath();
    Shape shape2 = sample2.getPath().getOrCreateGeneralPath();
    if (shape1 == null || shape2 == null) {
      // A missing shape ranks as Short.MAX_VALUE, far but still below the Integer.MAX_VALUE start,
      // so it wins when it is the only candidate.
      return Short.MAX_VALUE;
    }

    Rectangle bounds1 = shape1.getBounds();
    Rectangle bounds2 = shape2.getBounds();

    double dx = bounds1.getCenterX() - bounds2.getCenterX();
    double dy = bounds1.getCenterY() - bounds2.getCenterY();

    // Squared distance between bounding-box centres, truncated to int: centres 3 and 4 apart give
    // 25.
    return (int) (Math.pow(dx, 2) + Math.pow(dy, 2));
  }
}
