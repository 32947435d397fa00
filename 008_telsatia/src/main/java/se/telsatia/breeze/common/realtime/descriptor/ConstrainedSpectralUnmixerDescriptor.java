/*
 * Runs constrained spectral unmixing through a ConstrainedSpectralUnmixerSetting and produces one
 * output named value. The setting's quantification flag switches the whole descriptor. In
 * quantification mode the factor, smooth and expression parameters are shown, the factor comes
 * from the factor parameter, and thumbnails are quantification thumbnails. Otherwise the
 * descriptor classifies, using the analysis's category factor to name and draw cells by class. The
 * analysis itself is obtained from the setting for this descriptor's node.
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

public class ConstrainedSpectralUnmixerDescriptor  extends AbstractDescriptor
        implements ConstrainedSpectralUnmixerSetting.ContrainedUnmixingInterface, ThumbnailDescriptor.ThumbnailQuantificationDescriptor, CustomRenderingDescriptor {

	private final AnalyseFactorParameter factorParameter;
	private final ConstrainedSpectralUnmixerSetting setting;
	private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;

	/**
	 * Registry entry that supplies the icon key, the labels and the help key, and builds a new
	 * descriptor bound to this info.
	 */
	public static class Info extends AbstractDescriptorInfo {
		@Override
		public String getImageIcon() {
			return "waves";
		}

		@Override
		public AbstractBreezeFunction createFunction() {
			return new ConstrainedSpectralUnmixerDescriptor(this);
		}

		@Override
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
            return "constrained-spectral-unmixing-descriptor";
        }

    }

    /**
     * The factor, smooth and expression parameters get their visibility from isQuantification
     * through method references, so their visibility is tied to the setting's mode rather than
     * fixed by the constructor.
     */
    public ConstrainedSpectralUnmixerDescriptor(AbstractBreezeFunctionInfo functionInfo) {
        super(functionInfo);
        this.factorParameter = new AnalyseFactorParameter("factor", this);
        addParameter(factorParameter, 4);

		setting = new ConstrainedSpectralUnmixerSetting(this, true);

		smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter();
		addParameter(smoothParameter);

		addOutput("value");

		factorParameter.setVisible(this::isQuantification);
		smoothParameter.setVisible(this::isQuantification);
		setting.getExpressionParameter().setVisible(this::isQuantification);
    }

    @Override
	public BasicAnalyse getAnalyse() {
		return setting.getOrCreateAnalyse(getNode());
	}

	/**
	 * Quantification looks up the chosen factor uid in the factor holder; classification ignores
	 * the parameter and returns the category factor. Returns null when there is no analysis.
	 */
	@Override
	public Factor getFactor(int subIndex) {
		final BasicAnalyse analyse = getAnalyse();
		if (analyse != null) {
			if (isQuantification()) {
				String factorUid = factorParameter.getValueStr();
				return analyse.getFactorHolder().getFactorByUid(factorUid);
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
		return !isQuantification();
	}

	@Override
	public boolean hasThumbnail(int subIndex) {
		return true;
	}

	/**
	 * In quantification mode the uid is resolved through getPropertyFactors, not the factor holder
	 * that getFactor uses. When nothing resolves, the label falls back to Unmixing.
	 */
	@Override
	public String getNodeString(FunctionTreeNode node, int subIndex, FunctionTreeNode.TextType textType) {
		final BasicAnalyse analyse = getAnalyse();
		if (analyse != null) {
			if (isQuantification()) {
				Factor factor = analyse.getPropertyFactors().getByUid(factorParameter.getValueStr());
				if (factor != null) {
					return factor.getName();
				}
			} else {
				CategoryFactor categoryFactor = analyse.getCategoryFactor();
				if (categoryFactor != null) {
					return categoryFactor.getName();
				}
			}
		}
		return "Unmixing";
	}

	@Override
	public ConstrainedSpectralUnmixerSetting getSetting() {
		return setting;
	}

	@Override
	public ThumbnailDescriptor.ThumbType getThumbType(int subIndex) {
		if (isQuantification()) {
			return ThumbnailDescriptor.ThumbType.ThumbQuantification;
		}
		return ThumbnailDescriptor.ThumbType.ThumbClassification;
	}

	@Override
	public int getSmooth() {
		return smoothParameter.getSmooth();
	}

	/**
	 * In classification mode the float is truncated to a class index, so 2.7 becomes 2, and that
	 * class's name is shown. A missing class, or quantification mode, falls back to the base
	 * formatting.
	 */
	@Override
	public String getStringValue(float value, int subIndex, int wellIndex) {
		Factor factor = getFactor(subIndex);
		if (isClassification() && factor instanceof CategoryFactor) {
			CatClass catClass = ((CategoryFactor) factor).getClassByValueIdx((int) value);
			if (catClass != null) {
				return catClass.getName();
			}
		}
		return  super.getStringValue(value, subIndex, wellIndex);
	}

	/**
	 * Only classification cells are drawn by renderCell; quantification cells keep the default
	 * rendering.
	 */
	@Override
	public boolean renderCellAt(int subIndex) {
		return isClassification();
	}

	/**
	 * Does nothing in quantification mode or when the factor is not a CategoryFactor; otherwise
	 * draws the class for the truncated value at x, y.
	 */
	@Override
	public void renderCell(Sample experiment, float value, Graphics gr, int x, int y, int subIndex) {
		if (isClassification()) {
			Factor factor = getFactor(subIndex);
			if (factor instanceof CategoryFactor) {
				if (factor != null) {
					CatClass catClass = ((CategoryFactor) factor).getClassByValueIdx((int) value);
					CatClass.render(gr, catClass, x, y);
				}
			}
		}
	}

	/**
	 * The text is passed through with no box colour.
	 */
	@Override
	public RenderData getStringValueAndOptionalBoxColor(String text, FunctionResult result) {
		return new RenderData(text);
	}

	@Override
	public ResultType getResultType(int subIndex) {
		return ResultType.ModelStatistics;
	}

}
