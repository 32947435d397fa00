/*
 * Renders a color thumbnail of one predicted property for a measurement, coloring each masked
 * pixel from a color table. ThumbnailProperty holds the inputs and builds a fresh
 * ThumbnailPropertyImage each time an image or a min/max is needed, closing it after use. It
 * builds the hierarchy variant instead when the function node is hierarchical and sample bounds
 * are off. The image reads values from one prediction band, optionally median-smooths them,
 * normalizes them by a limit or the factor's min/max, and looks up colors. The color table is
 * static state shared by every instance and is rebuilt only when the workflow's color scale
 * changes.
 */
package se.telsatia.breeze.frontend.common.swing.table.thumbnail;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.SaturationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.ConnectionDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.image.RtImageProcessHelper;
import se.telsatia.breeze.common.util.image.RtMatrixFloat;
import se.telsatia.breeze.common.util.raw.PredictionData;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.PropertyLimit;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.frontend.common.view.preview.ThumbnailComboBox;

public class ThumbnailProperty extends Thumbnail {

	protected final Measurement measurement;
	protected final Sample sample;
	protected final BasicAnalyse analyse;
	protected final PropertyFactor factor;
	protected final int smoothKernel;
	protected VisualisationNode.ColorScale currentColorScale;
	protected final boolean useSampleBounds;
	protected final boolean showBackground;
	private final AbstractBreezeFunction function;
	/**
	 * Scale the static table was last built from; because it is static, a scale change seen by one
	 * instance swaps the table for images built by any instance afterwards.
	 */
	private static VisualisationNode.ColorScale cachedColorScale;
	protected static int[][] cachedColorIndex;
	/**
	 * Null until an image with a dynamic range is parsed or getOrCalculateMinMax computes the
	 * trimmed range.
	 */
	private MinMax storedMinMax;

	public ThumbnailProperty(Measurement measurement, Sample sample, BasicAnalyse analyse, AbstractBreezeFunction function,
			PropertyFactor factor, int smoothKernel, boolean useSampleBounds, boolean showBackground) {
		super(measurement.getIndexWithinGroup());
		this.measurement = measurement;
		this.sample = sample;
		this.analyse = analyse;
		this.function = function;
		this.factor = factor;
		this.smoothKernel = smoothKernel;
		this.useSampleBounds = useSampleBounds;
		this.showBackground = showBackground;
		currentColorScale = measurement.getWorkflow().getColorScale();
		// currentColorScale must be assigned first, since it is the scale passed on to build the
		// shared table.
		updateGlobalColorScale(factor, currentColorScale);
	}

	@Override
	public boolean hasRendered() {
		// The color scale is only rechecked once a render exists; on a change the table is rebuilt
		// and the cache cleared so the next render uses the new colors, yet this still reports
		// true.
		if (super.hasRendered()) {
			VisualisationNode.ColorScale colorScale = measurement.getWorkflow().getColorScale();
			if (colorScale.notEquals(currentColorScale)) {
				updateGlobalColorScale(factor, currentColorScale = colorScale);
				clearCache();
			}
			return true;
		}
		return false;
	}

	@Override
	public AbstractBreezeFunction getFunction() {
		return function;
	}

	@Override
	public boolean equalTo(ThumbnailComboBox.ThumbnailWithDescriptor descriptor) {
		DescriptorTreeNode node = descriptor.getNode();
		if (node.getFunction() instanceof ThumbnailDescriptor.ThumbnailQuantificationDescriptor) {
			ThumbnailDescriptor.ThumbnailQuantificationDescriptor descriptor2 = (ThumbnailDescriptor.ThumbnailQuantificationDescriptor) node.getFunction();
			// Matches only quantification descriptors whose analyse, factor, additional factor and
			// smoothing kernel all equal this thumbnail's.
			return node.equalAnalyseAndFactor(analyse.getUid(), factor.getUid(), descriptor.getAdditionalFactor()) && descriptor2.getSmooth() == smoothKernel;
		} else {
			return false;
		}
	}

	@Override
	protected BufferedImage parseImage(LimitConfiguration configuration) {
		// try-with-resources closes the image even if rendering throws; image.minMax is non-null
		// only when the factor had a dynamic range.
		try (ThumbnailPropertyImage image = createPropertyImage()) {
			if (image.minMax != null) {
				storedMinMax = image.minMax;
			}
			return image.render(configuration);
		}
	}

	/**
	 * Builds a throwaway image each call and does not touch storedMinMax.
	 */
	public MinMax calculateMinMax(double fraction) {
		try (ThumbnailPropertyImage image = createPropertyImage()) {
			return image.calcMinMax(fraction);
		}
	}

	public MinMax getOrCalculateMinMax() {
		if (storedMinMax == null) {
			try (ThumbnailPropertyImage image = createPropertyImage()) {
				// 0.025 trims 2.5% of the sorted values from each end.
				storedMinMax = image.calcMinMax(0.025D);
			}
		}
		return storedMinMax;
	}

	protected ThumbnailPropertyImage createPropertyImage() {
		FunctionTreeNodeWithId node = function.getNode();
		// The hierarchy variant is used only when sample bounds are off.
		if (!useSampleBounds && PlsPredQuantificationDescriptor.ConnectedQuantificationFunctionResult.isHierarchical(node)) {
			return new ThumbnailPropertyImageHierarchy((DescriptorTreeNode) node, measurement, sample, analyse, factor, cachedColorIndex, smoothKernel,
					useSampleBounds, showBackground);
		} else {
			return new ThumbnailPropertyImage(measurement, sample, analyse, factor, cachedColorIndex, smoothKernel, useSampleBounds, showBackground);
		}
	}

	public MinMax getMinMax(LimitConfiguration configuration) {
		return factor.getMinMax(configuration);
	}

	@Override
	public PropertyFactor getFactor() {
		return factor;
	}

	/**
	 * The parameter shadows the static field, hence the qualified name; the table is rebuilt only
	 * when the scale differs, so instances with equal scales share one table.
	 */
	private static void updateGlobalColorScale(Factor factor, VisualisationNode.ColorScale cachedColorScale) {
		if (cachedColorScale.notEquals(ThumbnailProperty.cachedColorScale)) {
			ThumbnailProperty.cachedColorScale = cachedColorScale;
			cachedColorIndex = cachedColorScale.create().createColorIndex(true);
		}
	}

	public static class ThumbnailPropertyImage extends ThumbnailImage {

		private final int smoothKernel;
		protected final int[][] colorIndex;
		/**
		 * Sentinel compared by exact equality, and only in the unsmoothed render path.
		 */
		private final float missingValue;
		/**
		 * Opaque black; the alpha entry matters only for the packed int output.
		 */
		private final int[] missingColor = new int[]{0, 0, 0, 255};
		/**
		 * Set only when the factor has a dynamic range; otherwise stays null.
		 */
		private MinMax minMax;

		public ThumbnailPropertyImage(Measurement measurement, Sample sample, BasicAnalyse analyse, PropertyFactor factor, int[][] indexes,
				int smoothKernel, boolean useSampleBounds, boolean showBackground) {
			this(measurement, sample, analyse, factor, indexes, smoothKernel, useSampleBounds, showBackground, null);
		}

		public ThumbnailPropertyImage(Measurement measurement, Sample sample, BasicAnalyse analyse, PropertyFactor factor, int[][] indexes,
				int smoothKernel, boolean useSampleBounds, boolean showBackground, DescriptorTreeNode node) {
			super(measurement, sample, analyse, factor, useSampleBounds, showBackground, node);
			this.colorIndex = getColorIndex(indexes, factor);
			this.smoothKernel = smoothKernel;
			if (analyse.getModelMethod().hasMissingValueAtZero()) {
				missingValue = 0;
			} else {
				missingValue = -2.1474836E9f;
			}
			// A dynamic factor gets the trimmed range of this image written into it. An Mwl factor
			// keeps its threshold as the lower bound, and its dynamic flag is cleared even when no
			// range was found, so later images reuse the stored range.
			if (factor.isDynamicMinMax()) {
				minMax = calcMinMax(0.025);
				if (minMax != null) {
					if (factor instanceof MwlDescriptor.PropertyFactorMwl) {
						MwlDescriptor.PropertyFactorMwl mwl = (MwlDescriptor.PropertyFactorMwl) factor;
						factor.setMinMax(new MinMax(mwl.getThreshold(), minMax.max().floatValue()));
					} else {
						factor.setMinMax(minMax);
					}
				}
				if (factor instanceof MwlDescriptor.PropertyFactorMwl) {
					factor.setDynamicMinMax(false);
				}
			}
		}

		/**
		 * clone copies only the outer array, so replacing an entry with white leaves the shared
		 * static table intact. "Saturated" whitens the top entry, any other saturation factor the
		 * bottom one.
		 */
		private static int[][] getColorIndex(int[][] indexes, PropertyFactor factor) {
			if (factor instanceof SaturationDescriptor.SaturationFactor) {
				SaturationDescriptor.SaturationFactor saturationFactor = (SaturationDescriptor.SaturationFactor) factor;
				indexes = indexes.clone();
				if (saturationFactor.getName().equals("Saturated")) {
					indexes[indexes.length - 1] = new int[]{255, 255, 255, 255};
				} else {
					indexes[0] = new int[]{255, 255, 255, 255};
				}
			}
			return indexes;
		}

		@Override
		protected int[] computeAllLayers() {
			// A negative layer means the analyse/factor pair has no band in the prediction data.
			factorLayer = getBandLayer(header.bandNames(), analyse, factor);
			if (factorLayer < 0) {
				throw new ThumbnailHelper.ApplyChangesNeededException(
						"No such prediction layer with analyse=" + analyse.getUid() + " and factor=" + (factor != null ? factor.getUid() : "-1"));
			}
			return new int[]{factorLayer};
		}

		/**
		 * Collects masked values that are neither zero nor NaN, sorts them, and trims fraction
		 * from each end. Example: 200 values with fraction 0.025 give index 5, so min is values[5]
		 * and max is values[194]. Fewer than two values yield null.
		 */
		private MinMax calcMinMax(double fraction) {
			float[] values = new float[bounds.height * bounds.width];
			int count = 0;
			for (int y = 0, maskIndex = 0; y < bounds.height; y++) {
				for (int x = 0; x < bounds.width; x++, maskIndex++) {
					if (maskData[maskIndex] != 0) {
						float value = getFrameValue(predictionData, x + minx, y + miny);
						if (value != 0f && !Float.isNaN(value)) {
							values[count++] = value;
						}
					}
				}
			}
			if (count > 1) {
				Arrays.parallelSort(values, 0, count);
				int index = (int) (count * fraction);
				return new MinMax(values[index], values[count - index - 1]);
			}
			return null;
		}

		/**
		 * Writes into the backing buffer of image; unmasked pixels are never written and keep
		 * their earlier contents. The byte path writes three channels at offsets b1..b3, the int
		 * path packs ARGB.
		 */
		protected BufferedImage render(LimitConfiguration configuration) {
			PropertyLimit limit = null;
			if (configuration != null) {
				limit = configuration.getWrapper(factor);
			}
			int[] color;
			int lastIndex = colorIndex.length - 1;
			// In the smoothed path values are normalized before median filtering and the
			// missing-value sentinel is not checked; only masked-out pixels are skipped.
			if (smoothKernel > 0) {
				RtMatrixFloat smoothMatrix = createSmoothMatrix(limit, smoothKernel);
				for (int y = 0, outIndex = 0; y < bounds.height; y++) {
					for (int x = 0; x < bounds.width; x++, outIndex += indexStepSize) {
						if (!smoothMatrix.isMissing(x, y)) {
							// lastIndex is passed as the highest valid table index.
							color = colorIndex[BreezeColor.toIndex(smoothMatrix.getValue(x, y), lastIndex)];
							if (byteArray != null) {
								byteArray[outIndex + b1] = (byte) color[0];
								byteArray[outIndex + b2] = (byte) color[1];
								byteArray[outIndex + b3] = (byte) color[2];
							} else {
								// Red goes in bits 16-23, green 8-15, blue 0-7 and alpha from
								// color[3] in the top byte.
								intArray[outIndex] = (color[0] << 16) | (color[1] << 8) | (color[2] << 0) | (color[3] << 24);
							}
						}
					}
				}
			} else {
				// If both the limit and this min/max are null, raw values go straight to the color
				// lookup.
				MinMax minMax = factor.getMinMax();
				for (int y = 0, outIndex = 0, maskIndex = 0; y < bounds.height; y++) {
					for(int x = 0; x < bounds.width; x++, outIndex += indexStepSize, maskIndex++) {
						if (maskData[maskIndex] != 0) {
							float value = getFrameValue(predictionData, x + minx, y + miny);
							if (value == missingValue) {
								color = missingColor;
							} else {
								// A configured limit takes precedence over the factor's own
								// min/max.
								if (limit != null) {
									value = limit.normalize(value, 1f);
								} else if (minMax != null) {
									value = minMax.normalise(value);
								}
								color = colorIndex[BreezeColor.toIndex(value, lastIndex)];
							}
							if (byteArray != null) {
								byteArray[outIndex + b1] = (byte) color[0];
								byteArray[outIndex + b2] = (byte) color[1];
								byteArray[outIndex + b3] = (byte) color[2];
							} else {
								intArray[outIndex] = (color[0] << 16) | (color[1] << 8) | (color[2] << 0) | (color[3] << 24);
							}
						}
					}
				}
			}
			return image;
		}

		/**
		 * Masked pixels receive normalized values and others are flagged missing; the median
		 * kernel writes into a new matrix with the same size and mask.
		 */
		protected RtMatrixFloat createSmoothMatrix(PropertyLimit limit, int smoothKernel) {
			RtMatrixFloat smoothMatrix = new RtMatrixFloat(bounds.width, bounds.height);
			float value;
			float normalizedValue;
			MinMax minMax = factor.getMinMax();
			for (int y = 0, maskIndex = 0; y < bounds.height; y++) {
				for (int x = 0; x < bounds.width; x++, maskIndex++) {
					if (maskData[maskIndex] != 0) {
						value = getFrameValue(predictionData, x + minx, y + miny);
						if (limit != null) {
							normalizedValue = limit.normalize(value, 1f);
						} else {
							normalizedValue = minMax.normalise(value);
						}
						smoothMatrix.setValue(x, y, normalizedValue, false);
					} else {
						smoothMatrix.setValue(x, y, 0, true);
					}
				}
			}
			// Unlike render, this path calls minMax.normalise with no null check whenever there is
			// no limit.
			return (RtMatrixFloat) RtImageProcessHelper.processImageMedianKernel(smoothMatrix, new RtMatrixFloat(smoothMatrix.getN(), smoothMatrix.getK(), smoothMatrix.getMask()), smoothKernel);
		}

		protected float getFrameValue(PredictionData data, int x, int y) {
			// Frames are indexed by row y, then column x; callers add minx/miny to map bounds
			// coordinates into frame coordinates.
			return data.selectBand(factorLayer).getFrame(y)[x];
		}

	}

	public static class ThumbnailPropertyImageHierarchy extends ThumbnailPropertyImage {

		/**
		 * Band holding each pixel's category class index.
		 */
		private int categoryLayer;
		// Filled by computeAllLayers, which runs from the super constructor before field
		// initialisers, so the map is created there.
		private HashMap<Integer, Integer> classToCategoryLayerMap;

		public ThumbnailPropertyImageHierarchy(DescriptorTreeNode node, Measurement measurement, Sample sample, BasicAnalyse analyse, PropertyFactor factor, int[][] indexes,
				int smoothKernel, boolean useSampleBounds, boolean showBackground) {
			super(measurement, sample, analyse, factor, indexes, smoothKernel, useSampleBounds, showBackground, node);
		}

		@Override
		protected int[] computeAllLayers() {
			// Returns the factor layer, the parent's category layer, and one band per sibling
			// quantification whose connection class resolves. A duplicated class index overwrites
			// its map entry but both bands stay in the list.
			int[] baseLayers = super.computeAllLayers();
			ArrayList<Integer> list = new ArrayList<>();
			for (int layer : baseLayers) {
				list.add(layer);
			}
			FunctionTreeNode parent = this.node.getParent();
			CategoryFactor factor = (CategoryFactor) parent.getFactor();
			categoryLayer = getBandLayer(header.bandNames(), parent.getAnalyse(), factor);
			list.add(categoryLayer);
			classToCategoryLayerMap = new HashMap<>();

			for (FunctionTreeNode node : parent.getChildList()) {
				if (node.getFunction() instanceof PlsPredQuantificationDescriptor) {
					PlsPredQuantificationDescriptor descriptor = (PlsPredQuantificationDescriptor) node.getFunction();
					CatClass catClass = ConnectionDescriptor.getClass(descriptor.getConnectionClass(), node);
					if (catClass != null) {
						int bandLayer = getBandLayer(header.bandNames(), node.getAnalyse(), node.getFactor());
						classToCategoryLayerMap.put(factor.getClassIndex(catClass), bandLayer);
						list.add(bandLayer);
					}
				}
			}
			return list.stream().mapToInt(Integer::intValue).toArray();
		}

		@Override
		protected float getFrameValue(PredictionData data, int x, int y) {
			// The category band's float value is truncated to an int class index.
			int categoryClass = (int) data.selectBand(categoryLayer).getFrame(y)[x];
			Integer layer = classToCategoryLayerMap.get(categoryClass);
			// The band is chosen per pixel by class, so the base factor layer is not read here;
			// pixels whose class has no mapped band return 0, which calcMinMax skips.
			if (layer != null) {
				return data.selectBand(layer).getFrame(y)[x];
			} else {
				return 0;
			}
		}
	}

}
