/*
 * Renders the quantification values of one property factor as a colour map over the sample mask.
 * parseImage builds a temporary ThumbnailPropertyImage, or a ThumbnailPropertyImageHierarchy when
 * a hierarchical quantification is shown over the whole thumbnail. That constructor loads the
 * needed bands and may compute a trimmed dynamic range, which it pushes into the factor. render
 * normalises each masked value by the configuration's limit or the factor range, optionally
 * median-smoothed, and looks it up in a colour index. The index is static, shared by all
 * instances, and rebuilt when the workflow's colour scale changes.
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

/**
 * This one shows the quantification values
 */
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

  public ThumbnailProperty(Measurement measurement, Sample sample,
      BasicAnalyse analyse, AbstractBreezeFunction function,
      PropertyFactor factor, int smoothKernel,
      boolean useSampleBounds, boolean showBackground) {
    super(measurement.getIndexWithinGroup());
    this.measurement = measurement;
    this.sample = sample;
    this.analyse = analyse;
    this.function = function;
    this.factor = factor;
    this.smoothKernel = smoothKernel;
    this.useSampleBounds = useSampleBounds;
    this.showBackground = showBackground;

    // The scale is remembered per instance so that hasRendered can detect a later change in the
    // workflow.
    currentColorScale = measurement.getWorkflow().getColorScale();
    updateGlobalColorScale(factor, currentColorScale);
  }

  @Override
  public boolean hasRendered() {
    // On a finished render, a changed workflow colour scale rebuilds the shared index first and
    // then calls clearCache; true is still returned.
    if (super.hasRendered()) {
      VisualisationNode.ColorScale colorScale = measurement.getWorkflow().getColorScale();
      if (colorScale.notEquals(currentColorScale)) {
        PropertyFactor factor = this.factor;
        currentColorScale = colorScale;
        updateGlobalColorScale(factor, colorScale);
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
    // Entries match only when analyse, factor and smoothing kernel are all equal, so the same
    // factor with different smoothing counts as a different thumbnail.
    if (node.getFunction() instanceof ThumbnailDescriptor.ThumbnailQuantificationDescriptor quantificationDescriptor) {
      return node.equalAnalyseAndFactor(analyse.getUid(),
          factor.getUid(), descriptor.getAdditionalFactor()) &&
          quantificationDescriptor.getSmooth() == smoothKernel;
    } else {
      return false;
    }
  }

  @Override
  protected BufferedImage parseImage(LimitConfiguration configuration) {
    try (ThumbnailPropertyImage image = createPropertyImage()) {
      // minMax is set only when the factor has a dynamic range, so a static factor leaves
      // storedMinMax as it was.
      if (image.minMax != null)
        storedMinMax = image.minMax;
      return image.render(configuration);
    }
  }

  /**
   * Computed lazily with a full image helper that loads the prediction data, trimming 2.5% at each
   * end. A null result, from fewer than two usable pixels, is recomputed on the next call.
   */
  public MinMax getOrCalculateMinMax() {
    if (storedMinMax == null) {
      try (ThumbnailPropertyImage image = createPropertyImage()) {
        storedMinMax = image.calcMinMax(0.025);
      }
    }
    return storedMinMax;
  }

  protected ThumbnailPropertyImage createPropertyImage() {
    FunctionTreeNodeWithId node = function.getNode();
    // The hierarchical variant is used only over the whole thumbnail; a single-sample image always
    // reads the factor's own band.
    if (!useSampleBounds &&
        PlsPredQuantificationDescriptor.ConnectedQuantificationFunctionResult.isHierarchical(node)) {
      return new ThumbnailPropertyImageHierarchy(
          (DescriptorTreeNode) node, measurement, sample, analyse, factor, cachedColorIndex,
          smoothKernel, useSampleBounds, showBackground);
    } else {
      return new ThumbnailPropertyImage(
          measurement, sample, analyse, factor, cachedColorIndex,
          smoothKernel, useSampleBounds, showBackground, null);
    }
  }

  public MinMax getMinMax(LimitConfiguration configuration) {
    return factor.getMinMax(configuration);
  }

  @Override
  public PropertyFactor getFactor() {
    return factor;
  }

  // ---------------------------------------------------------------------
  // The color scale are global for all images
  private static VisualisationNode.ColorScale cachedColorScale;
  /**
   * Rows of the shared colour index hold R, G, B and A at positions 0 to 3, as read by render.
   */
  protected static int[][] cachedColorIndex;
  private MinMax storedMinMax;

  /**
   * Rebuilds the shared index only when the scale differs from the cached one, so repeated calls
   * with the same scale are cheap.
   */
  private static void updateGlobalColorScale(Factor factor, VisualisationNode.ColorScale colorScale) {
    if (colorScale.notEquals(cachedColorScale)) {
      cachedColorScale = colorScale;
      cachedColorIndex = colorScale.create().createColorIndex(true);
    }
  }

  /**
   * Class file for the thumbnail. Used to create an image instance. A temporary
   * object. All accessed width and height are within the bound of the variables
   * width and height.
   */
  public static class ThumbnailPropertyImage extends ThumbnailImage {

    private final int smoothKernel;
    protected final int[][] colorIndex;
    /**
     * Pixels equal to this value are drawn with missingColor (opaque black) in the unsmoothed
     * render; models with missing value at zero use 0.
     */
    private final float missingValue;
    private final int[] missingColor = new int[] { 0, 0, 0, 255 };
    private MinMax minMax;

    public ThumbnailPropertyImage(Measurement measurement, Sample sample, BasicAnalyse analyse,
        PropertyFactor factor, int[][] baseColorIndex, int smoothKernel, boolean useSampleBounds,
        boolean showBackground) {
      this(measurement, sample, analyse,
          factor, baseColorIndex, smoothKernel,
          useSampleBounds, showBackground, null);
    }

    public ThumbnailPropertyImage(Measurement measurement, Sample sample, BasicAnalyse analyse,
        PropertyFactor factor, int[][] baseColorIndex, int smoothKernel, boolean useSampleBounds,
        boolean showBackground, DescriptorTreeNode node) {
      super(measurement, sample, analyse, factor, useSampleBounds, showBackground, node);
      colorIndex = getColorIndex(baseColorIndex, factor);
      this.smoothKernel = smoothKernel;
      if (analyse.getModelMethod().hasMissingValueAtZero())
        missingValue = 0;
      else
        missingValue = -Integer.MIN_VALUE;
      // The trimmed range is written into the factor so that render and later images read it
      // through factor.getMinMax(). MWL factors keep their threshold as the minimum and then
      // switch dynamic mode off, so the range is computed once.
      if (factor.isDynamicMinMax()) {
        minMax = calcMinMax(0.025);
        if (minMax != null) {
          if (factor instanceof MwlDescriptor.PropertyFactorMwl mwlFactor)
            factor.setMinMax(new MinMax(mwlFactor.getThreshold(), minMax.max().floatValue()));
          else
            factor.setMinMax(minMax);
        }
        if (factor instanceof MwlDescriptor.PropertyFactorMwl)
          factor.setDynamicMinMax(false);
      }
    }

    private static int[][] getColorIndex(int[][] baseColorIndex, PropertyFactor factor) {
      // The outer array is cloned before one row is replaced, so the static shared index keeps its
      // colours. Rows are swapped rather than edited, so a shallow clone is enough.
      if (factor instanceof SaturationDescriptor.SaturationFactor saturationFactor) {
        baseColorIndex = baseColorIndex.clone();
        if (saturationFactor.getName().equals("Saturated"))
          baseColorIndex[baseColorIndex.length - 1] = new int[] { 255, 255, 255, 255 };
        else
          baseColorIndex[0] = new int[] { 255, 255, 255, 255 };
      }
      return baseColorIndex;
    }

    @Override
    protected int[] computeAllLayers() {
      // Same band lookup as the packed RGB image; the hierarchy subclass adds its extra bands on
      // top of this result.
      factorLayer = getBandLayer(header.bandNames(), analyse, factor);

      if (factorLayer < 0)
        throw new ApplyChangesNeededException("No such prediction layer with analyse="+analyse.getUid()+" and factor="+(factor != null ? factor.getUid() : "-1"));

      return new int[] { factorLayer };
    }

    /**
     * Collects masked values that are neither 0 nor NaN, sorts them, and cuts the quantile
     * fraction from each end. Example: 200 values with quantile 0.025 give trimLeft=5 and
     * trimRight=194.
     */
    private MinMax calcMinMax(double quantile) {
      float[] values = new float[bounds.height * bounds.width];
      int index = 0;
      int m = 0;
      for (int i = 0; i < bounds.height; i++) {
        for (int j = 0; j < bounds.width; j++) {
          if (maskData[m] != 0) {
            float value = getFrameValue(predictionData, j + minx, i + miny);
            if (value != 0 && !Float.isNaN(value))
              values[index++] = value;
          }
          m++;
        }
      }
      // With one or no usable value there is no range, so null is returned and the factor range is
      // left unchanged.
      if (index > 1) {
        Arrays.parallelSort(values, 0, index);
        int trimLeft = (int) (index * quantile);
        int trimRight = index - trimLeft - 1;
        return new MinMax(values[trimLeft], values[trimRight]);
      }
      return null;
    }

    protected BufferedImage render(LimitConfiguration configuration) {
      PropertyLimit propertyLimit = null;
      if (configuration != null) {
        propertyLimit = configuration.getWrapper(factor);
      }
      // Largest valid row of colorIndex, passed to BreezeColor.toIndex with each normalised value.
      int colorIndexLength = colorIndex.length - 1;
      // The smoothed path normalises every masked pixel into a matrix, median-filters it, and then
      // writes each cell not flagged missing.
      if (smoothKernel > 0) {
        RtMatrixFloat rtImage = createSmoothMatrix(propertyLimit, smoothKernel);

        int idx = 0;
        /* Write the smoothed values into the image. */
        for (int i = 0; i < bounds.height; i++) {
          for (int j = 0; j < bounds.width; j++) {
            if (!rtImage.isMissing(j, i)) {
              int[] color = colorIndex[BreezeColor.toIndex(rtImage.getValue(j, i), colorIndexLength)];
              if (byteArray != null) {
                byteArray[idx + b1] = (byte) (color[0]);
                byteArray[idx + b2] = (byte) (color[1]);
                byteArray[idx + b3] = (byte) (color[2]);
              } else {
                // Packs the row as ARGB: {255, 0, 0, 255} gives 0xFFFF0000.
                intArray[idx] = (color[0] << 16) | (color[1] << 8) | (color[2] << 0) | (color[3] << 24);
              }
            }
            idx += indexStepSize;
          }
        }
      } else {
        // Normalisation prefers the configuration's property limit, then the factor range; with
        // neither, the raw value goes to toIndex.
        MinMax minMax = factor.getMinMax();
        int idx = 0;
        int m = 0;
        for (int i = 0; i < bounds.height; i++) {
          for (int j = 0; j < bounds.width; j++) {
            if (maskData[m] != 0) {
              float value = getFrameValue(predictionData, j + minx, i + miny);
              int[] color;
              // Exact float comparison, so only values equal to missingValue take the missing
              // colour.
              if (value == missingValue) {
                color = missingColor;
              } else {
                if (propertyLimit != null)
                  value = propertyLimit.normalize(value, 1f);
                else if (minMax != null)
                  value = minMax.normalise(value);
                color = colorIndex[BreezeColor.toIndex(value, colorIndexLength)];
              }
              if (byteArray != null) {
                byteArray[idx + b1] = (byte) (color[0]);
                byteArray[idx + b2] = (byte) (color[1]);
                byteArray[idx + b3] = (byte) (color[2]);
              } else {
                intArray[idx] = (color[0] << 16) | (color[1] << 8) | (color[2] << 0) | (color[3] << 24);
              }
            }
            idx += indexStepSize;
            m++;
          }
        }
      }
      return image;
    }

    protected RtMatrixFloat createSmoothMatrix(PropertyLimit propertyLimit, int smoothKernel) {
      // The matrix covers the bounds; masked-out cells are stored as 0 and flagged missing, so the
      // median filter and render can skip them.
      RtMatrixFloat rtImage = new RtMatrixFloat(bounds.width, bounds.height);

      /* Fill the size matrix with frame value. */
      int m = 0;
      MinMax minMax = factor.getMinMax();
      for (int i = 0; i < bounds.height; i++) {
        for (int j = 0; j < bounds.width; j++) {
          if (maskData[m] != 0) {
            float value = getFrameValue(predictionData, j + minx, i + miny);
            float scalarValue;
            if (propertyLimit != null)
              scalarValue = propertyLimit.normalize(value, 1f);
            else
              scalarValue = minMax.normalise(value);
            rtImage.setValue(j, i, scalarValue, false);
          } else {
            rtImage.setValue(j, i, 0.0, true);
          }
          m++;
        }
      }

      // The filter writes into a new matrix of the same size that shares the input's mask.
      return (RtMatrixFloat) RtImageProcessHelper.processImageMedianKernel(
          rtImage, new RtMatrixFloat(rtImage.getN(), rtImage.getK(), rtImage.getMask()), smoothKernel);
    }

    /**
     * Reads row y, column x of the factor band; the hierarchy subclass overrides this to choose
     * the band per pixel.
     */
    protected float getFrameValue(PredictionData predictionData, int x, int y) {
      return predictionData.selectBand(factorLayer).getFrame(y)[x];
    }

  }

  /**
   * Picks, for each pixel, the quantification band that belongs to the class found in the parent
   * connection node's category band.
   */
  public static class ThumbnailPropertyImageHierarchy extends ThumbnailPropertyImage {

    /**
     * Set in computeAllLayers during the super constructor; a field initialiser here would
     * overwrite it afterwards.
     */
    private int categoryLayer;
    // Filled by computeAllLayers, which runs from the super constructor before field
    // initialisers, so the map is created there.
    private HashMap<Integer, Integer> classToCategoryLayerMap;

    public ThumbnailPropertyImageHierarchy(DescriptorTreeNode node, Measurement measurement, Sample sample, BasicAnalyse analyse,
        PropertyFactor factor, int[][] baseColorIndex, int smoothKernel, boolean useSampleBounds,
        boolean showBackground) {
      super(measurement, sample, analyse, factor, baseColorIndex, smoothKernel,
          useSampleBounds, showBackground, node);
    }

    @Override
    protected int[] computeAllLayers() {
      // Keeps the factor band and adds the category band and each child quantification band, so
      // one load brings in every band getFrameValue may read.
      int[] layers = super.computeAllLayers();
      ArrayList<Integer> list = new ArrayList<>();
      for (int layer : layers)
        list.add(layer);
      // this.node is usable here because ThumbnailImage assigns node before it calls
      // computeAllLayers.
      FunctionTreeNode quantConnectionNode = this.node.getParent();
      CategoryFactor categoryFactor = (CategoryFactor) quantConnectionNode.getFactor();
      categoryLayer = getBandLayer(header.bandNames(), quantConnectionNode.getAnalyse(), categoryFactor);
      list.add(categoryLayer);
      classToCategoryLayerMap = new HashMap<>();
      for (FunctionTreeNode quantificationNode : quantConnectionNode.getChildList()) {
        if (quantificationNode.getFunction() instanceof PlsPredQuantificationDescriptor quantFunc) {
          CatClass cc = ConnectionDescriptor.getClass(quantFunc.getConnectionClass(), quantificationNode);
          if (cc != null) {
            int layer = getBandLayer(header.bandNames(), quantificationNode.getAnalyse(), quantificationNode.getFactor());
            // Keys are class indices of the category factor; two children with the same class
            // leave the later child's band in the map.
            classToCategoryLayerMap.put(categoryFactor.getClassIndex(cc), layer);
            list.add(layer);
          }
        }
      }
      return list.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    protected float getFrameValue(PredictionData predictionData, int x, int y) {
      // The category band's float is truncated to a class index. A class without a mapped band
      // gives 0f, which calcMinMax skips.
      int classIndex = (int) predictionData.selectBand(categoryLayer).getFrame(y)[x];
      Integer layer = classToCategoryLayerMap.get(classIndex);
      return layer != null ? predictionData.selectBand(layer).getFrame(y)[x] : 0f;
    }
  }

}
