/*
 * Wraps a constrained spectral unmixing result so it can be shown either as a quantified value or
 * as a classification, depending on the mode that its ConstrainedSpectralUnmixerSetting reports.
 * The setting supplies the analysis. Factor lookup, node label, thumbnail type, cell rendering and
 * value-to-text conversion all branch on that same mode, so switching it changes every view
 * together. In quantification mode the factor is picked by the uid held in the factor parameter.
 * In classification mode it is the analysis's category factor, and numeric outputs are mapped to
 * class names by truncating them to a class index.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.awt.Graphics;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AnalyseFactorParameter;
import se.telsatia.breeze.common.realtime.unmixing.ConstrainedSpectralUnmixerSetting;
import se.telsatia.breeze.common.util.CustomRenderingDescriptor;
import se.telsatia.breeze.entry.sample.Sample;

public class ConstrainedSpectralUnmixerDescriptor extends AbstractDescriptor implements ConstrainedSpectralUnmixerSetting.ContrainedUnmixingInterface, ThumbnailDescriptor.ThumbnailQuantificationDescriptor, CustomRenderingDescriptor {

    /**
     * Holds the uid of the property factor to show; it is only read in quantification mode.
     */
    private final AnalyseFactorParameter factorParameter;
    private final ConstrainedSpectralUnmixerSetting setting;
    private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;

    public ConstrainedSpectralUnmixerDescriptor(AbstractBreezeFunctionInfo fInfo) {
        super(fInfo);
        this.factorParameter = new AnalyseFactorParameter("factor", this);
        this.addParameter(factorParameter, 4);
        // The setting owns the unmixing configuration and the analysis that getAnalyse returns.
        setting = new ConstrainedSpectralUnmixerSetting(this, true);
        this.addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());
        this.addOutput("value");
        // A method reference is passed rather than a boolean, so visibility follows the mode at
        // the time it is asked, not the mode at construction.
        this.factorParameter.setVisible(this::isQuantification);
        this.smoothParameter.setVisible(this::isQuantification);
        setting.getExpressionParameter().setVisible(this::isQuantification);
    }

    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "waves";
        }
        
        @Override
        public AbstractBreezeFunction createFunction() {
            return new ConstrainedSpectralUnmixerDescriptor(this);
        }

        public String toString() {
            return "UnmixerDescriptor";
        }

        @Override
        public String getDescription() {
            return "Constrained Spectral Unmixing";
        }

        @Override
        public String getShortDescription() {
            return "Unmixing";
        }

        @Override
        public String getHelp() {
            return "constrained-spectral-unmixing-segmentation";
        }
    }
    
    @Override
    public BasicAnalyse getAnalyse() {
        // The current function tree node is passed so the setting can find or build the analysis
        // for it; callers treat a null result as "no analysis yet".
        return setting.getOrCreateAnalyse(getNode());
    }

    @Override
    public Factor getFactor(int i) {
        // The index argument is ignored, so every output index resolves to the same factor; null
        // is returned when there is no analysis or no factor matches the uid.
        BasicAnalyse analyse = this.getAnalyse();
        if (analyse != null) {
            if (this.isQuantification()) {
                String valueStr = this.factorParameter.getValueStr();
                // Looks the uid up through the factor holder, while getNodeString looks it up
                // through getPropertyFactors.
                return analyse.getFactorHolder().getFactorByUid(valueStr);
            } else {
                return analyse.getCategoryFactor();
            }
        }
        return null;
    }         

    public boolean isQuantification() {
        return setting.isQuantification();
    }

    public boolean isClassification() {
        return !this.isQuantification();
    }

    @Override
    public boolean hasThumbnail(int index) {
        // Every output index reports a thumbnail, and getThumbType picks its kind from the mode.
        return true;
    }

    @Override
    public String getNodeString(FunctionTreeNode functionTreeNode, int i, FunctionTreeNode.TextType tt) {
        BasicAnalyse analyse = this.getAnalyse();
        if (analyse != null) {
            if (isQuantification()) {
                // A uid with no matching property factor falls through to the generic label below.
                Factor byUid = analyse.getPropertyFactors().getByUid(this.factorParameter.getValueStr());
                if (byUid != null) {
                    return byUid.getName();
                }
            } else {
                CategoryFactor categoryFactor = analyse.getCategoryFactor();
                if (categoryFactor != null) {
                    return categoryFactor.getName();
                }
            }
        }
        // Used when there is no analysis, no matching factor, or no category factor.
        return "Unmixing";
    }

    @Override
    public ConstrainedSpectralUnmixerSetting getSetting() {
        return setting;
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int i) {
        if (isQuantification()) {
            return ThumbnailDescriptor.ThumbType.ThumbQuantification;
        }
        return ThumbnailDescriptor.ThumbType.ThumbClassification;
    }

    @Override
    public int getSmooth() {
        return this.smoothParameter.getSmooth();
    }

    @Override
    public String getStringValue(float v, int index, int subIndex) {
        Factor factor = this.getFactor(index);
        // Both checks are needed: only classification mode maps values to class names, and only a
        // CategoryFactor has classes.
        if (isClassification() && factor instanceof CategoryFactor) {
            CategoryFactor classFactor = (CategoryFactor) factor;
            // The cast truncates toward zero, so a value of 2.9 selects the class at value index
            // 2.
            CatClass cls = classFactor.getClassByValueIdx((int) v);
            if (cls != null) {
                return cls.getName();
            }
        }
        // Quantification values, non-category factors and indices with no class all get the
        // default formatting.
        return super.getStringValue(v, index, subIndex);
    }

    @Override
    public boolean renderCellAt(int i) {
        // Custom cell drawing is requested only in classification mode, matching the guard in
        // renderCell.
        return this.isClassification();
    }

    @Override
    public void renderCell(Sample sample, float val, Graphics g, int w, int h, int index) {
        if (this.isClassification()) {
            Factor factor = this.getFactor(index);
            if (factor instanceof CategoryFactor) {
                CategoryFactor categoryFactor = (CategoryFactor) factor;
                if (categoryFactor != null) {
                    // The value is truncated to a class index the same way as in getStringValue,
                    // and the class found, possibly null, is handed to CatClass.render.
                    CatClass cls = categoryFactor.getClassByValueIdx((int) val);
                    CatClass.render(g, cls, w, h);
                }
            }
        }
    }

    @Override
    public CustomRenderingDescriptor.RenderData getStringValueAndOptionalBoxColor(String string, FunctionResult functionResult) {
        // The text is wrapped as given; the function result is not consulted.
        return new CustomRenderingDescriptor.RenderData(string);
    }
 
    @Override
    public AbstractBreezeFunction.ResultType getResultType(int i) {
        // Every output index reports ModelStatistics, whatever the mode.
        return AbstractBreezeFunction.ResultType.ModelStatistics;
    }


}
