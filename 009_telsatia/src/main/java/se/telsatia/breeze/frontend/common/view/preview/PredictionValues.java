/*
 * Reads prediction values per pixel and per frame for one measurement and turns them into display
 * text. The constructor reads band names from the measurement's prediction header. setLayer or
 * setBandLayer then picks a factor from a thumbnail descriptor node and loads that band's frames
 * from PredictionDataCache, which must happen before getValue or formatValue. Category factors are
 * shown as class names and other factors as formatted numbers.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.FrameListForBand;
import se.telsatia.breeze.common.util.raw.PredictionDataCache;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailImage;

public class PredictionValues {

    private FrameListForBand predictions;
    /**
     * Keeps its earlier value when no matching factor is found (0 on a new instance), and that
     * layer is then loaded again.
     */
    private int factorLayer;
    private Factor factor;
    private final Measurement measurement;
    private final BandNames bandNames;

    public PredictionValues(Measurement measurement) {
        this.measurement = measurement;
        this.bandNames = new RawHeader(measurement.getPredictionHdrFile()).bandNames();
    }

    public void setLayer(DescriptorTreeNode node, AdditionalFactor cf) {
        factor = getFactor(node, cf);
        if (factor != null) {
            // setLayer maps the factor itself to a band, whereas setBandLayer below maps only the
            // band factor of a PropertyFactorMwl.
            factorLayer = ThumbnailImage.getBandLayer(bandNames, node.getAnalyse(), factor);
        }
        // Runs even when no factor was found, loading the layer left from before.
        predictions = PredictionDataCache.getPredictionDataLayer(measurement, factorLayer);
    }

    public void setBandLayer(DescriptorTreeNode node, AdditionalFactor cf) {
        factor = getFactor(node, cf);
        if (factor instanceof MwlDescriptor.PropertyFactorMwl) {
            factorLayer = ThumbnailImage.getBandLayer(bandNames, node.getAnalyse(),
                    ((MwlDescriptor.PropertyFactorMwl) factor).getBandFactor());
        }
        predictions = PredictionDataCache.getPredictionDataLayer(measurement, factorLayer);
    }

    public float getValue(int pixelIdx, int frameIdx) {
        // A frame or pixel index out of range gives 0 instead of an exception.
        if (frameIdx >= 0 && frameIdx < predictions.size()) {
            float[] values = predictions.getFrame(frameIdx);
            if (pixelIdx >= 0 && pixelIdx < values.length) {
                float value = values[pixelIdx];
                return value;
            }
        }
        return 0f;
    }

    public String formatValue(int pixelIdx, int frameIdx) {
        float value = getValue(pixelIdx, frameIdx);
        String s;
        if (factor instanceof CategoryFactor) {
            // The value is truncated to a class index, so 2.0 selects class 2; an index with no
            // class gives an empty string.
            CatClass cls = ((CategoryFactor) factor).getClassByValueIdx((int) value);
            s = cls != null ? cls.getName() : "";
        } else {
            // Non-category factors are formatted by RtDataFormat.
            s = RtDataFormat.toString(value, 8);
        }
        return s;
    }

    private static Factor getFactor(DescriptorTreeNode node, AdditionalFactor cf) {
        Factor factor = null;
        // Only thumbnail descriptor nodes that have an analysis give a factor. An explicit cf
        // wins; otherwise index 0 of a classification model reads the category factor by uid, and
        // any other case reads a property factor.
        if (node.getFunction() instanceof ThumbnailDescriptor) {
            BasicAnalyse analyse = node.getAnalyse();
            if (analyse != null) {
                if (cf != null) {
                    factor = cf.getFactor();
                } else if (analyse.getModelMethod().isClassification() && node.getIndex() == 0) {
                    factor = analyse.getCategoryFactors().getByUid(node.getFactorUid());
                } else {
                    factor = analyse.getPropertyFactors().getByUid(node.getFactorUid());
                }
            }
        }
        return factor;
    }

}
