/*
 * Declares a segmentation node that picks a set of representative spectra by one of several
 * sampling or clustering methods. The method parameter controls which other parameters are
 * visible: the unique flag and the window dimension apply to every method except k-means, and the
 * cluster count applies only to k-means. Each visibility lambda reads the method's current value
 * when it is checked, so switching the method changes the visible fields right away. `appliesTo`
 * reports the linked id string, and `Info` registers the node under the spatial segmentation
 * catalog with its search keywords.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.IDParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.util.MinMax;

public class RepresentativeSegmentation extends AbstractSegmentation {

    /**
     * Used both as the upper bound of the "number" range and in that parameter's hint text, so
     * both stay in step when this changes.
     */
    public static final int MAX_NUMBER = 1000;
	private final MethodParameter methodParameter;

	private NumberParameter numberOfClusters;

	private IDParameter appliesTo;

	private TextParameter dimParameter;
	private BooleanParameter uniqueParameter;

	public static class Info extends AbstractSegmentationInfo {

        @Override
		public String getImageIcon() {
			return "representative";
		}

        @Override
		public AbstractBreezeFunction createFunction() {
			return new RepresentativeSegmentation(this);
		}

        @Override
		public String toString() {
			return "RepresentativeSegmentation";
		}

        @Override
		public String getName() {
			return "Representative spectrum";
		}

		@Override
		public String getDescription() {
			return "Representative spectrum";
		}

		@Override
		public String getHelp() {
			return "representative-spectrum";
		}

		@Override
		public List<String> getKeywords() {
			return Arrays.asList("evenlyspread", "gaussian", "binning", "spacefilling", "clustering", "kmeans");
		}
	}

    public RepresentativeSegmentation(AbstractSegmentationInfo info) {
		super(info);
		addParameter(methodParameter = new MethodParameter());
		// The requested count is limited to the range 1 to `MAX_NUMBER`. The default of 25 lies
		// inside it.
		addParameter(new NumberParameter("number", "Number", 25, "Number of representative spectrum (Max number " + MAX_NUMBER + ")", new MinMax(1, MAX_NUMBER)));
		addParameter(uniqueParameter = new BooleanParameter("unique", "Unique", "Add only unique spectrum", false));
		// The unique flag has no meaning for k-means, so it is hidden for that method. The
		// dimension parameter on the next lines uses the same check.
		uniqueParameter.setVisible(() -> !methodParameter.getValueStr().equals("kmeans"));
		// Holds a text like "1x1", giving the width and height in pixels as the hint describes.
		addParameter(dimParameter = new TextParameter("dim", "Dimension", "1x1", "Width x Height (pixels)"));
		dimParameter.setVisible(() -> !methodParameter.getValueStr().equals("kmeans"));
		addParameter(numberOfClusters = new NumberParameter("clusters", "Clusters", 2, ""));
		// This is the inverse of the two checks above, so exactly one of the clusters field and
		// the unique and dimension fields is shown for any method.
		numberOfClusters.setVisible(() -> methodParameter.getValueStr().equals("kmeans"));
		addParameter(appliesTo = new IDParameter.LinkedIDParameter.AppliesToLinkIDParameter("appliesTo", "Applies to", ""));
		addOutput("value");
	}

    @Override
	public String getOutputName(int index) {
		// Every output index gets the same name, because the node has only the single "value"
		// output.
		return "Segmentation";
	}

    @Override
	public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
		String base = super.getNodeString(node, index, type);
		return base;
	}

	@Override
	public String appliesTo() {
		return appliesTo.getValueStr();
	}

	public class MethodParameter extends OptionParameter {
		public MethodParameter() {
			super("method", "Method", "", "");

			add(new OptionParameter.Option("evenly", "Evenly Spread"));
			add(new OptionParameter.Option("random", "Random"));
			add(new OptionParameter.Option("gaussian", "Random (Gaussian)"));

			add(new OptionParameter.Option("representative", "Spectral Evenly"));
			add(new OptionParameter.Option("binning", "Spectral Binning"));
			add(new OptionParameter.Option("spacefilling", "Spectral Space Filling (Very slow)"));
			add(new OptionParameter.Option("kmeans", "Spectral Clustering (k-means)"));

			// The default value passed to the superclass is empty, so the starting option is
			// chosen here by its position in the order the options are added above.
			setIndex(1);
		}
	}
}
