package se.telsatia.breeze.frontend.common.swing.table.thumbnail;

import java.awt.image.BufferedImage;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.view.preview.ThumbnailComboBox;

/**
 * Used to paint classifications thumbnails in the table.
 */
public class ThumbnailClassification extends Thumbnail {

    /**
     * The measurement which is painted.
     */
    private final Measurement measurement;
    /**
     * The sample which is painted.
     */
    private final Sample sample;
    /**
     * The analyse which is painted.
     */
    private final BasicAnalyse analyse;
    /**
     * The factor which is painted.
     */
    private final CategoryFactor factor;
    /**
     * Should the blending be used when the image is painted?
     */
    @Setter
    private boolean blending = true;
    /**
     * Should the object outline only be painted?
     */
    private final boolean object = false;
    /**
     * Marks which classes were present in the painted image.
     */
    @Getter
    private final boolean[] included;
    /**
     * The sample function node which helds the sample which this class is painted for.
     */
    @Getter
    private final AbstractBreezeFunction function;
    /**
     * If set to true will use the sample bounds instead of the measurement bounds.
     */
    private final boolean useSampleBounds;
    /**
     * Should the background be shown? If set to false will only the classification be shown.
     */
    private final boolean showBackground;

    /**
     * Constructor used to create a classification thumbnail for the table.
     */
    public ThumbnailClassification(Measurement measurement, Sample sample, BasicAnalyse analyse, CategoryFactor factor, boolean useSampleBounds, boolean showBackground, AbstractBreezeFunction function){
        super(measurement.getIndexWithinGroup());
        this.measurement = measurement;
        this.sample = sample;
        this.analyse = analyse;
        this.factor = factor;
        this.useSampleBounds = useSampleBounds;
        this.showBackground = showBackground;
        this.function = function;
        // One flag per possible class; the category read from the prediction indexes this array,
        // so it must stay below factor.getMaxSize().
        included = new boolean[factor.getMaxSize()];
    }

    /**
     * Returns true if this equal to another thumbnail in the descriptor box. Checks the factor, function, analyse and if the descriptor is a pixel thumbnail.
     */
    @Override
    public boolean equalTo(ThumbnailComboBox.ThumbnailWithDescriptor descriptor) {
        // Matches only when analyse and factor match, the descriptor node is the same node as this
        // thumbnail's function (a null function matches only a null uid), and the descriptor is a
        // pixel thumbnail.
        return descriptor.getNode().equalAnalyseAndFactor(analyse.getUid(), factor.getUid(), descriptor.getAdditionalFactor())
                && StringHelper.equals(Optional.ofNullable(function).map(AbstractBreezeFunction::getNode).map(FunctionTreeNodeWithId::getUid).orElse(null), descriptor.getNode().getUid())
                        && descriptor.isPixel();
    }

    /**
     * Returns this factor.
     */
    @Override
    public CategoryFactor getFactor() {
        return factor;
    }

    /**
     * Used to parse the image for this thumbnail.
     */
    @Override
    protected BufferedImage parseImage(LimitConfiguration limitConfiguration) {
        // The helper image is closed when parsing ends, whether it returns or throws.
        try(ThumbnailClassificationImage image = new ThumbnailClassificationImage(measurement, sample, analyse, factor, useSampleBounds, showBackground)) {
            // Pixel selection removal is always off for table thumbnails.
            return image.render(limitConfiguration, blending, false);
        }
    }

    /**
     * Inner class used to see which classification classes were visible in the image.
     */
    private class ThumbnailClassificationImage extends ThumbnailImage {

        public ThumbnailClassificationImage(final Measurement measurement, final Sample sample, final BasicAnalyse analyse, final CategoryFactor factor, boolean useSampleBounds, boolean showBackground) {
            super(measurement, sample, analyse, factor, useSampleBounds, showBackground, null);
        }
        @Override
        protected int[] computeAllLayers() {
            // Finds the prediction band for this analyse and factor in the header band names.
            factorLayer = getBandLayer(header.bandNames(), analyse, factor);
            // A missing band means the model or factor no longer fits the prediction file; the
            // exception makes Thumbnail.render set applyChangesNeeded.
            if (factorLayer < 0) {
                throw new ThumbnailHelper.ApplyChangesNeededException("No such prediction layer with analyse=" + analyse.getUid() + " and factor=" + (factor != null ? factor.getUid() : "-1"));
            }
            return new int[] {factorLayer};
        }

        /**
         * Will actually paint the image using the color index.
         */

        protected BufferedImage render(LimitConfiguration limitConfiguration, boolean blending, boolean removePixelSelection){
            // Blending is only done for multi sample images; otherwise the plain class colours
            // replace the pixels.
            if (multiSample && blending) {
                // Colour table indexed first by gray level 0 to 255 and then by class, so the
                // class colour is mixed with the underlying brightness.
                final int[][][] colorIndex = ((CategoryFactor)factor).createClassColorIndexFromClassTypes(true, 0.0);
                int i = 0;
                int l = 0;
                for(int y=0;y<bounds.height;y++) {
                    // The frame is fetched per row offset by miny, and columns are offset by minx,
                    // because the painted bounds may be a sub area of the prediction.
                    final float[] prediction = predictionData.selectBand(factorLayer).getFrame(y + miny);
                    for(int x=0;x<bounds.width;x++){
                        // maskData has one entry per painted pixel, so l advances once per pixel
                        // while i advances by the pixel stride of the image buffer.
                        if(maskData[l] != 0){
                            int gray;
                            if(byteArray != null){
                                // Gray is the plain average of the three colour bytes at the b1,
                                // b2 and b3 offsets.
                                gray = ((byteArray[i + b1] & 0xFF) + (byteArray[i + b2] & 0xFF) + (byteArray[i+ b3] & 0xFF)) / 3;
                            }
                            else {
                                // Same average for packed int pixels, taken from the red, green
                                // and blue bytes.
                                gray = ((((intArray[i] >> 16) & 0xFF) + (((intArray[i] >> 8) & 0xFF)) + (intArray[i] & 0xFF))) / 3;
                            }
                            // The prediction value is truncated to a class index; it must be a
                            // valid index into both the colour table and included.
                            final int category = (int)prediction[x + minx];
                            final int[] rgb = colorIndex[gray][category];
                            if(byteArray != null){
                                byteArray[i + b1] = (byte)rgb[0];
                                byteArray[i + b2] = (byte)rgb[1];
                                byteArray[i + b3] = (byte)rgb[2];
                            }
                            else{
                                // Packs alpha from the fourth table entry into the top byte
                                // together with the colour.
                                intArray[i] = rgb[0] << 16 | rgb[1] << 8 | rgb[2] | rgb[3] << 24;
                            }
                            // Records that this class is visible, so callers can list only the
                            // classes actually shown.
                            included[category] = true;
                        }
                        // Both indexes advance for every pixel, masked or not, to stay aligned
                        // with the row layout.
                        i += indexStepSize;
                        l++;
                    }
                }
            }
            else {
                // Without blending each class maps straight to one fixed colour.
                final int[][] rgbLut = ((CategoryFactor)factor).createColorArray();
                int i = 0;
                int l = 0;
                for(int y=0;y<bounds.height;y++) {
                    final float[] prediction = predictionData.selectBand(factorLayer).getFrame(y + miny);
                    for(int x=0;x<bounds.width;x++){
                        if(maskData[l] != 0){
                            final int category = (int)prediction[x + minx];
                            final int[] rgb = rgbLut[category];
                            if(byteArray != null){
                                byteArray[i + b1] = (byte)rgb[0];
                                byteArray[i + b2] = (byte)rgb[1];
                                byteArray[i + b3] = (byte)rgb[2];
                            }
                            else{
                                intArray[i] = rgb[0] << 16 | rgb[1] << 8 | rgb[2] | rgb[3] << 24;
                            }
                            included[category] = true;
                        }
                        i += indexStepSize;
                        l++;
                    }
                }
            }
            // Returns the image buffer the arrays were written into.
            return image;
        }
    }
}
