/*
 * Base for a workflow entry whose identity, description, study id, analysis tree and line limit
 * come from subclasses. Its category and property factor lists are read through one FactorHolder
 * owned by each instance. Sample detection segmentation and folder have defaults that a subclass
 * may override.
 */
package se.telsatia.breeze.common.entry.workflow;

import java.io.File;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.realtime.segmentation.RealtimeSampleDetectionSegmentation;

public abstract class BasicWorkflow implements BasicEntry {
    /**
     * Built with the workflow and never reassigned, so both factor getters always read this same
     * holder.
     */
    protected final FactorHolder factorHolder = new FactorHolder();

    abstract public EvaluationTree getAnalyseTree();

    abstract public int getMaxLines();

    /**
     * The segmentations that mark sample pixels line by line; none unless a subclass gives them,
     * in which case object identification falls back to whole lines.
     */
    public RealtimeSampleDetectionSegmentation.RealtimeSampleDetectionSegmentationList getSampleDetectionSegmentation() {
        // A fresh empty list on each call, so one caller's changes never reach later calls.
        return new RealtimeSampleDetectionSegmentation.RealtimeSampleDetectionSegmentationList();
    }

    public File getFolder() {
        // Null unless a subclass overrides this.
        return null;
    }

    abstract public String getStudyId();

    abstract public String getDescription();

    @Override
    abstract public String getUid();

    @Override
    abstract public String getName();

    public FactorHolder getFactorHolder() {
        return factorHolder;
    }

    public CategoryList getCategoryFactors() {
        return factorHolder.getCategoryFactors();
    }

    public PropertyList getPropertyFactors() {
        return factorHolder.getPropertyFactors();
    }
}
