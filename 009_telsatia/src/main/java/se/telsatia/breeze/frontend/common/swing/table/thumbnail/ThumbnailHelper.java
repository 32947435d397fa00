/*
 * Builds the right Thumbnail subclass for a descriptor tree node, finds which prediction band
 * belongs to an analyse and factor, and builds a byte mask from sample outlines trimmed by
 * selected segmentations. The create methods choose a thumbnail from the function's thumb type.
 * createImageMask fills the sample paths, then uses findParents and getBandLayer to walk every
 * segmentation on the path from the workflow root to a selected one, clearing mask pixels that
 * segmentation rejects. getBandLayer returns -1 when no band matches, which
 * ThumbnailClassification turns into ApplyChangesNeededException.
 */
package se.telsatia.breeze.frontend.common.swing.table.thumbnail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.model.ModelExpressionSegmentation;
import se.telsatia.breeze.common.util.raw.PredictionData;
import se.telsatia.breeze.common.util.raw.PredictionDataCache;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;

/**
 * Helper class used to create the correct thumbnails.
 */
public class ThumbnailHelper {

    /**
     * Used to create a thumbnail.
     */
    public static Thumbnail create(final Measurement measurement, Sample sample, DescriptorTreeNode node){
        // Resolves the hierarchy node for the sample, then always uses sample bounds and the
        // background, with no additional factor.
        return create(measurement, sample, node.getHierarchyNode(sample, true), null, true, true);
    }

    /**
     * Used to create a thumbnail.
     */
    public static Thumbnail create(final Measurement measurement, Sample sample, DescriptorTreeNode node, AdditionalFactor additionalFactor, boolean useSampleBounds, boolean showBackground){
        // Callers must handle null here; it is also the result for a non-descriptor function, a
        // factor uid missing from the analyse, or a thumb type with no matching case.
        if(node == null) return null;
        final AbstractBreezeFunction function = node.getFunction();
        if (function instanceof ThumbnailDescriptor) {
            final ThumbnailDescriptor.ThumbType thumbType = ((ThumbnailDescriptor)function).getThumbType(node.getIndex());
            final BasicAnalyse analyse = node.getAnalyse();
            if (analyse != null) {
                // An additional factor takes priority over the thumb type, so its own factor
                // decides which thumbnail class is built.
                if (additionalFactor != null){
                    return additionalFactor.getFactor().createThumbnail(measurement, sample, function, analyse, useSampleBounds, showBackground);
                }
                else{
                    // Factors are looked up by the node's factor uid in the analyse; an unknown
                    // uid gives null rather than an exception. Packed RGB goes through the
                    // property factors just like quantification, and the factor's createThumbnail
                    // picks the concrete class.
                    switch (thumbType) {
                        case ThumbClassification:
                            final CategoryFactor cFactor = analyse.getCategoryFactors().getByUid(node.getFactorUid());
                            if (cFactor == null) return null;
                            return cFactor.createThumbnail(measurement, sample, function, analyse, useSampleBounds, showBackground);
                        case ThumbQuantification:
                            final PropertyFactor qFactor = analyse.getPropertyFactors().getByUid(node.getFactorUid());
                            if(qFactor == null) return null;
                            return qFactor.createThumbnail(measurement, sample, function, analyse, useSampleBounds, showBackground);
                        case ThumbPackedRgb:
                            final PropertyFactor packedRgbFactor = analyse.getPropertyFactors().getByUid(node.getFactorUid());
                            if(packedRgbFactor == null) return null;
                            return packedRgbFactor.createThumbnail(measurement, sample, function, analyse, useSampleBounds, showBackground);
                        case ThumbFile:
                            // The function must be a ThumbnailFileDescriptor for this cast; the
                            // file is resolved per measurement.
                            return new ThumbnailFile(node, ((ThumbnailDescriptor.ThumbnailFileDescriptor)function).getFile(measurement), measurement);
                    }
                }
            }
            // Reached when the analyse is null or when the switch has no returning case for the
            // type, as for pseudo RGB, which is built without an analyse.
            if (thumbType.equals(ThumbnailDescriptor.ThumbType.ThumbPseudoRgb)) {
                return new ThumbnailRgb(measurement, sample, function, ((ThumbnailDescriptor.ThumbnailQuantificationDescriptor)function).getSmooth(), useSampleBounds, showBackground);
            }
        }
        return null;
    }

    /**
     * Returns the band layer for a specific analyse/factor or function.
     */
    public static int getBandLayer(BandNames bandNames, BasicAnalyse analyse, Factor factor){
        // The first name tried is the analyse uid, plus an underscore and the factor uid; for
        // analyse uid 7 and factor uid 3 that is "7_3". With no factor and a sample model method,
        // the analyse's category factor supplies the suffix.
        if(analyse == null) return -1;
        final StringBuilder factorName = new StringBuilder();
        factorName.append(analyse.getUid());
        if(factor != null){
            factorName.append("_").append(factor.getUid());
        }
        else if(analyse.getModelMethod().isSample()){
            final CategoryFactor categoryFactor = analyse.getCategoryFactor();
            if(categoryFactor != null){
                factorName.append("_").append(categoryFactor.getUid());
            }
        }
        int layer = bandNames.indexOf(factorName.toString());
        if(layer >= 0)
            return layer;
        if(layer < 0 ){
            // Fallbacks: a category factor falls back to the band named by the analyse uid alone.
            // Any other factor tries its name with the analyse prefix, the bare name, then the
            // name with spaces replaced by underscores, so name "Fat content" tries "7_Fat
            // content", "Fat content" and "Fat_content". A null factor gets no fallback.
            if(factor instanceof CategoryFactor){
                return bandNames.indexOf(analyse.getUid());
            }
            else if(factor != null){
                final String name = factor.getName();
                layer = bandNames.indexOf(analyse.getUid() + "_" + name);
                if(layer >= 0)
                    return layer;
                layer = bandNames.indexOf(name);
                if(layer >= 0)
                    return layer;
                layer = bandNames.indexOf(name.replaceAll(" ", "_"));
                if(layer >= 0)
                    return layer;
            }
        }
        return -1;
    }

    /**
     * Creates an image mask from the sum of the selected sample masks and applies the segmentations to it.
     */
    public static BufferedImage createImageMask(Measurement measurement, List<Sample> selectedSamples, Rectangle bounds, List<SegmentationNode> segmentations){
        // Zero or negative width or height returns null instead of a mask.
        if(bounds.width > 0 && bounds.height > 0){
            // One byte per pixel, so the index i used below equals y * width + x. The translate
            // moves sample paths from measurement coordinates to the mask origin, making pixels
            // inside any selected sample white and the rest 0.
            final BufferedImage mask = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_BYTE_GRAY);
            final Graphics2D g = (Graphics2D)mask.getGraphics();
            g.translate(-bounds.x, -bounds.y);
            g.setColor(Color.white);
            for(Sample sample : selectedSamples){
                g.fill(sample.getPath().getOrCreateGeneralPath());
            }
            g.dispose();
            final File hdr = measurement.getPredictionHdrFile();
            // Without a prediction header the mask is just the union of the sample outlines.
            if(hdr.exists()){
                // Apply selected segmentations
                final RawHeader header = new RawHeader(hdr);
                if (!segmentations.isEmpty()) {
                    // Only the bands of segmentations on paths to the selected ones are loaded.
                    final int[] layers = getBandsForSegmentation(measurement, segmentations, header);
                    final PredictionData predictionData = PredictionDataCache.getPredictionDataLayers(measurement, layers);
                    final LinkedHashSet<SegmentationNode> parents = new LinkedHashSet<>();
                    final HashSet<SegmentationNode> selectedSegmentations = new HashSet<>(segmentations);
                    findParents(measurement.getWorkflow().getRoot(), new LinkedHashSet<>(), parents, selectedSegmentations);
                    final byte[] byteArray = ((DataBufferByte) mask.getRaster().getDataBuffer()).getData();
                    // Each parent narrows the mask in turn, so a pixel survives only if every
                    // segmentation on its path keeps it; parents whose band is not found are
                    // skipped.
                    for (SegmentationNode parent : new ArrayList<>(parents)) {
                        final int layer = getBandLayer(header.bandNames(), parent.getAnalyse(), parent.getFactor());
                        if (layer >= 0) {
                            // Modelexpression segmentation
                            if (parent.getFunction() instanceof ModelExpressionSegmentation) {
                                final ModelExpressionSegmentation modelExpressionSegmentation = (ModelExpressionSegmentation) parent.getFunction();
                                final ModelExpressionSegmentation.ExpInsideList list = modelExpressionSegmentation.getExpression().getModelExpression().getSimpleExpressionValues(parent.getAnalyse());
                                // An empty value list leaves the mask unchanged for this
                                // segmentation; otherwise a set pixel is cleared when anyInside
                                // reports false for its prediction value.
                                if (!list.isEmpty()) {
                                    int i = 0;
                                    for (int y = 0; y < bounds.height; y++) {
                                        // Prediction frames are in measurement coordinates, so row
                                        // and column are offset by bounds.y and bounds.x.
                                        final float[] prediction = predictionData.selectBand(layer).getFrame(y + bounds.y);
                                        for (int x = 0; x < bounds.width; x++) {
                                            if (byteArray[i] != 0) {
                                                if (!list.anyInside(prediction[x + bounds.x])) {
                                                    byteArray[i] = 0;
                                                }
                                            }
                                            i++;
                                        }
                                    }
                                }
                            }
                            else {  // Class segmentation
                                final boolean inverse = parent.getFunction().isInverse();
                                // A set pixel is cleared when its truncated prediction equals 0,
                                // or 1 when the function is inverse; with inverse false, a value
                                // of 0.7 truncates to 0 and is cleared.
                                final int value = inverse ? 1 : 0;
                                int i = 0;
                                for (int y = 0; y < bounds.height; y++) {
                                    final float[] prediction = predictionData.selectBand(layer).getFrame(y + bounds.y);
                                    for (int x = 0; x < bounds.width; x++) {
                                        if (byteArray[i] != 0) {
                                            if ((int) prediction[x + bounds.x] == value) {
                                                byteArray[i] = 0;
                                            }
                                        }
                                        i++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return mask;
        }
        return null;
    }

    /**
     * Returns the band indices of all segmentations on root-to-selected paths, in traversal order
     * with duplicates dropped, so two segmentations sharing a band give one entry. Unmatched bands
     * are left out, and an empty selection gives an empty array.
     */
    public static int[] getBandsForSegmentation(Measurement measurement, List<SegmentationNode> segmentations, RawHeader header) {
        final ArrayList<Integer> bandList = new ArrayList<>();
        final LinkedHashSet<SegmentationNode> parents = new LinkedHashSet<>();
        final HashSet<SegmentationNode> selectedSegmentations = new HashSet<>(segmentations);
        findParents(measurement.getWorkflow().getRoot(), new LinkedHashSet<>(), parents, selectedSegmentations);
        for (SegmentationNode parent : new ArrayList<>(parents)) {
            final int layer = getBandLayer(header.bandNames(), parent.getAnalyse(), parent.getFactor());
            if(layer >= 0) {
                bandList.add(layer);
            }
        }
        return bandList.stream().distinct().mapToInt(i->i).toArray();
    }

    /**
     * Depth-first walk where ancestors holds the current path from the root, including the node
     * itself. When the node is a selected segmentation, every SegmentationNode on that path is
     * added to visitedNodes, whose insertion order is the first-seen order.
     */
    private static void findParents(FunctionTreeNode node, Set<FunctionTreeNode> ancestors, Set<SegmentationNode> visitedNodes, Set<SegmentationNode> selectedSegmentations) {
        if(node == null) return;
        ancestors.add(node);
        if (selectedSegmentations.contains(node)) {
            for (FunctionTreeNode ancestor : ancestors) {
                if (ancestor instanceof SegmentationNode) {
                    visitedNodes.add((SegmentationNode) ancestor);
                }
            }
        }
        for(FunctionTreeNode child : node.getChildList()){
            findParents(child, ancestors, visitedNodes, selectedSegmentations);
        }
        // Removing the node after its children restores the path before siblings are visited.
        ancestors.remove(node);
    }

    /**
     * Unchecked so it can leave parseImage; Thumbnail.render catches it and sets the apply-changes
     * flag rather than the failed flag.
     */
    public static class ApplyChangesNeededException extends RuntimeException{
        public ApplyChangesNeededException(String s){
            super(s);
        }
    }
}
