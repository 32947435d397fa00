/*
 * Keeps a Swing combo box listing the sources a thumbnail can be drawn from for one workflow: an
 * "Original" entry, the workflow's property and category factors, and descriptor nodes of the
 * current segmentation level, each expanded into Normal, Pixel or Object variants.
 * populateThumbnailComboBox rebuilds the list only when workflowChanged sees a different workflow,
 * segmentation level, segmentation hash id or (optionally) change index; these are cached in
 * fields. getIndexOf, changeThumbnail and getTableColumn map a sample's table cell value back to a
 * list position through the private equals matcher. The nested ThumbnailWithDescriptor pairs a
 * tree node with its variant and derives labels, legend ranges and category flags from sample
 * results.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.ConstrainedSpectralUnmixerDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.DepthDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.PythonScriptDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.SaturationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.SegmentationLabelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.SpectralAngleMapperDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.FunctionDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.RgbDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.TernaryRgbDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.VegetationIndexDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.ClusterClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PcaQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.TrainTestDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.AxisPercentageDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.DataSlicingDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.ExpressionClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.ExpressionUpdateClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsDescriptor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailClassification;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailPackedRgb;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailProperty;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTableModel;

public class ThumbnailComboBox {

    /**
     * Holds the "Original" string, Factor objects, separators and ThumbnailWithDescriptor items,
     * in the order populateThumbnailComboBox adds them.
     */
    private final BreezeComboBox thumbnailComboBox = new BreezeComboBox();
    /**
     * Compared by identity in workflowChanged, so an equal but distinct Workflow object still
     * forces a rebuild.
     */
    private Workflow workflow;
    private int changeIndex;
    private int segmentationLevel;
    private String segmentationHashId;
    /**
     * When false, a change in the workflow's change index alone no longer triggers a rebuild; only
     * a new workflow or segmentation change does.
     */
    @Setter
    private boolean triggerChangedIndex = true;

    public void populateThumbnailComboBox(Workflow workflow) {
        // Returning early keeps the current items and selection intact when nothing relevant
        // changed.
        if (!workflowChanged(workflow)) {
            return;
        }
        // These fields must be stored before building, because getDescriptorWithThumbnails reads
        // workflow, segmentationLevel and segmentationHashId, and the next workflowChanged call
        // compares against them.
        this.workflow = workflow;
        this.segmentationLevel = workflow.getSegmentationLevel();
        this.segmentationHashId = workflow.getSegmentationHashId();
        this.changeIndex = workflow.getChangeIndex();
        thumbnailComboBox.removeAllItems();
        // "Original" is always index 0; getIndexOf falls back to 0 and getTableColumn maps index 0
        // to a fixed column.
        thumbnailComboBox.addItem("Original");
        PropertyList propertyFactors = workflow.getPropertyFactors();
        // A separator is added only for a non-empty group, so empty groups leave no stray divider.
        if (!propertyFactors.isEmpty()) {
            thumbnailComboBox.addSeparator();
        }
        for (PropertyFactor factor : propertyFactors) {
            thumbnailComboBox.addItem(factor);
        }
        CategoryList categoryFactors = workflow.getCategoryFactors();
        if (!categoryFactors.isEmpty()) {
            thumbnailComboBox.addSeparator();
        }
        for (CategoryFactor factor : categoryFactors) {
            thumbnailComboBox.addItem(factor);
        }
        List<DescriptorTreeNode> descriptorWithThumbnails = getDescriptorWithThumbnails();
        if (!descriptorWithThumbnails.isEmpty()) {
            thumbnailComboBox.addSeparator();
        }
        for (DescriptorTreeNode treeNode : descriptorWithThumbnails) {
            AbstractBreezeFunction function = treeNode.getFunction();
            // PLS prediction and PLS classification models always get an Object entry, plus a
            // Pixel entry when pixel calculation is on; any other model gets one Normal entry only
            // when pixel calculation is on, and none otherwise.
            if (function instanceof AbstractModelDescriptor descriptor) {
                if (descriptor instanceof PlsPredClassificationDescriptor || descriptor instanceof PlsPredDescriptor) {
                    if (descriptor.isCalculatePixel()) {
                        thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Pixel));
                    }
                    thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Object));
                } else if (descriptor.isCalculatePixel()) {
                    thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Normal));
                }
            } else if (function instanceof UsgsDescriptor descriptor) {
                // Only the node at index 0 gets the Pixel entry, with an Object entry when result
                // type 0 is shown; other indexes get a single Normal entry.
                if (treeNode.getIndex() == 0) {
                    thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Pixel));
                    if (descriptor.getResultType(0).show()) {
                        thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Object));
                    }
                } else {
                    thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Normal));
                }
            } else if (function instanceof SpectralAngleMapperDescriptor || function instanceof SaturationDescriptor || function instanceof DataSlicingDescriptor) {
                thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Pixel));
                thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Object));
            } else if (function instanceof MwlDescriptor descriptor) {
                thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Pixel));
                if (descriptor.getResultType(0).show()) {
                    thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Object));
                }
            } else if (function instanceof PcaQuantificationDescriptor || function instanceof ClusterClassificationDescriptor || function instanceof RgbDescriptor || function instanceof TernaryRgbDescriptor) {
                thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Pixel));
            } else if (function instanceof FunctionDescriptor || function instanceof PythonScriptDescriptor) {
                // The "type" parameter is cast to ObjectOrPixelsParameter; object-type functions
                // get one Normal entry, pixel-type ones get both Pixel and Object.
                if (((FunctionDescriptor.ObjectOrPixelsParameter) function.getParameterByName("type")).isObject()) {
                    thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Normal));
                } else {
                    thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Pixel));
                    thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Object));
                }
            } else if (function instanceof ConstrainedSpectralUnmixerDescriptor) {
                thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Pixel));
                thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Object));
            } else if (function.hasThumbnail(treeNode.getIndex()) || isDescriptorObject(function)) {
                thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Normal));
            }
            // Runs for every node regardless of the branch taken, adding one Pixel entry per
            // additional factor, labelled with the factor's name by toString; a null list adds
            // nothing.
            List<AdditionalFactor> additionalFactors = function.getAdditionalFactors();
            if (additionalFactors != null) {
                for (AdditionalFactor additionalFactor : additionalFactors) {
                    thumbnailComboBox.addItem(new ThumbnailWithDescriptor(treeNode, ThumbType.Pixel, additionalFactor));
                }
            }
        }
        // Disabled when nothing besides the first entry was added, i.e. only "Original" is
        // available.
        thumbnailComboBox.setEnabled(thumbnailComboBox.getItemCount() > 1);
    }

    /**
     * Example: same workflow object, same level and hash id, stored change index 3 and new one 4:
     * returns true while triggerChangedIndex is set, false once it is cleared.
     */
    private boolean workflowChanged(Workflow workflow) {
        return this.workflow != workflow ||
                this.segmentationLevel != workflow.getSegmentationLevel() ||
                !Objects.equals(segmentationHashId, workflow.getSegmentationHashId()) ||
                (triggerChangedIndex && changeIndex != workflow.getChangeIndex());
    }

    /**
     * Selects index 0 ("Original") when no item matches the given value.
     */
    public void changeThumbnail(Sample sample, Object thumbnailOrResult) {
        int itemIndex = getIndexOf(sample, thumbnailOrResult);
        thumbnailComboBox.setSelectedIndex(itemIndex);
    }

    /**
     * Linear scan where the first matching item wins; returning 0 for no match makes "no match"
     * indistinguishable from "Original".
     */
    public int getIndexOf(Sample sample, Object thumbnailOrResult) {
        for (int i = 0; i < thumbnailComboBox.getItemCount(); i++) {
            if (equals(thumbnailOrResult, sample, thumbnailComboBox.getItemAt(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The selected row's sample is passed to getIndexOf for every cell of that row, and the first
     * column whose value maps to the current selection is returned; a cell that matches nothing
     * maps to 0, which cannot be confused here because index 0 was already handled. Returns -1
     * when no cell matches, including when nothing is selected.
     */
    public int getTableColumn(BreezeTable table) {
        int selectedRow = table.getSelectedRow();
        Sample sample = BreezeTableCellRenderer.getSampleAt(table, selectedRow);
        int selectedIndex = getSelectedIndex();
        if (selectedIndex == 0) {
            return 2;
        }
        for (int i = 0; i < table.getColumnCount(); i++) {
            Object valueAt = table.getValueAt(selectedRow, i);
            if (selectedIndex == getIndexOf(sample, valueAt)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only ThumbnailWithDescriptor and Factor items can match; the "Original" string and
     * separators always yield false.
     */
    private boolean equals(Object thumbnailOrResult, Sample sample, Object comboBoxItem) {
        if (comboBoxItem instanceof ThumbnailWithDescriptor descriptor) {
            if (thumbnailOrResult instanceof Thumbnail givenThumbnail) {
                // A property thumbnail matches a Pixel item when the sample holds a result for the
                // item node's hierarchy node and that result equals the hierarchy node.
                if (givenThumbnail instanceof ThumbnailProperty) {
                    DescriptorTreeNode node = descriptor.getNode();
                    // When there is no hierarchy node or no stored result, control falls through
                    // to the generic equalTo check below.
                    DescriptorTreeNode hierarchyNode = node.getHierarchyNode(sample, false);
                    if (hierarchyNode != null) {
                        FunctionResult functionResult = sample.getFunctionResult(hierarchyNode.getUid());
                        if (functionResult != null) {
                            return functionResult.equalTo(hierarchyNode) && descriptor.isPixel();
                        }
                    }
                } else if (givenThumbnail instanceof ThumbnailClassification classificationThumbnail) {
                    return classificationThumbnail.equalTo(descriptor);
                } else if (givenThumbnail instanceof ThumbnailPackedRgb packedRgb) {
                    return packedRgb.equalTo(descriptor);
                }
                // Also reached by property thumbnails that found no hierarchy result and by any
                // other Thumbnail subtype.
                return givenThumbnail.equalTo(descriptor);
            } else if (thumbnailOrResult instanceof FunctionResult functionResult) {
                // A plain function result matches only non-Pixel items, so a numeric cell selects
                // the Normal or Object variant of its node, never the Pixel one.
                return functionResult.equalTo(descriptor.getNode()) && !descriptor.isPixel();
            }
        }
        // Factor entries match by equals, so a property or category cell selects its factor entry.
        if (comboBoxItem instanceof Factor) {
            return comboBoxItem.equals(thumbnailOrResult);
        }
        return false;
    }

    public BreezeComboBox getComboBox() {
        return thumbnailComboBox;
    }

    public void addItemListener(ItemListener listener) {
        thumbnailComboBox.addItemListener(listener);
    }

    public Object getSelectedItem() {
        return thumbnailComboBox.getSelectedItem();
    }

    public int getSelectedIndex() {
        return thumbnailComboBox.getSelectedIndex();
    }

    /**
     * @param value The value to select.
     * @return true if a value was found, else false.
     */
    public boolean setSelectedValue(String value) {
        // Compares against each item's toString, which for descriptor items includes the variant
        // suffix, e.g. "A (Pixel)"; the first equal label is selected.
        for (int i = 0; i < thumbnailComboBox.getItemCount(); i++) {
            Object item = thumbnailComboBox.getItemAt(i);
            if (item.toString().equals(value)) {
                thumbnailComboBox.setSelectedIndex(i);
                return true;
            }
        }
        return false;
    }


    /**
     * Collects nodes of the cached segmentation level and hash id, skipping those hidden from the
     * measurement table and hierarchy connection descriptors, and keeping only nodes whose
     * function is a descriptor.
     */
    private List<DescriptorTreeNode> getDescriptorWithThumbnails() {
        List<DescriptorTreeNode> descriptors = new ArrayList<>();
        for (DescriptorTreeNode treeNode : workflow.getSegmentationLevelDescriptorNodes(new SegmentationIdentifier(segmentationLevel, segmentationHashId), true)) {
            if (!MeasurementTableModel.showInTable(treeNode, MeasurementTableModel.TableSource.Table)) {
                continue;
            }
            if (treeNode.getFunction().isDescriptor() && !treeNode.isHieararchyConnectionDescriptor()) {
                descriptors.add(treeNode);
            }
        }
        return descriptors;
    }

    /**
     * These types get a Normal entry in the fallback branch even when hasThumbnail is false for
     * the node.
     */
    private static boolean isDescriptorObject(AbstractBreezeFunction function) {
        return function instanceof ExpressionClassificationDescriptor ||
                function instanceof ExpressionUpdateClassificationDescriptor ||
                function instanceof TrainTestDescriptor ||
                function instanceof FunctionDescriptor ||
                function instanceof SpatialDescriptor ||
                function instanceof SegmentationLabelDescriptor ||
                function instanceof DepthDescriptor ||
                function instanceof AxisPercentageDescriptor;
    }

    /**
     * Normal is the single-entry variant with no label suffix; Pixel and Object are per-pixel and
     * per-object variants of one node and show their name as a suffix.
     */
    public enum ThumbType {
        Normal,
        Pixel,
        Object,
    }

    /**
     * One combo box entry: a descriptor tree node, its variant and an optional additional factor
     * that replaces the node's label.
     */
    public static class ThumbnailWithDescriptor {
        private final DescriptorTreeNode descriptor;
        @Getter
        private final ThumbType type;
        /**
         * Cached by getOrCreateMinMax; computed once per item and afterwards only adjusted to the
         * node's legend bounds.
         */
        private MinMax minMax;
        @Getter
        private final AdditionalFactor additionalFactor;

        public ThumbnailWithDescriptor(DescriptorTreeNode descriptor, ThumbType type) {
            this(descriptor, type, null);
        }

        public ThumbnailWithDescriptor(DescriptorTreeNode descriptor, ThumbType type, AdditionalFactor factor) {
            this.descriptor = descriptor;
            this.type = type;
            this.additionalFactor = factor;
        }

        public DescriptorTreeNode getNode() {
            return descriptor;
        }

        public String getId() {
            return descriptor.getUid();
        }

        public boolean isPixel() {
            return type.equals(ThumbType.Pixel);
        }

        /**
         * Returns false only for Pixel; both remaining paths return true, so Normal and Object
         * items both count as object views.
         */
        public boolean isObject() {
            if (type.equals(ThumbType.Pixel)) {
                return false;
            }
            AbstractBreezeFunction function = descriptor.getFunction();
            if (isDescriptorObject(function)) {
                return true;
            }
            return true;
        }

        @Override
        public String toString() {
            // An additional factor's name takes precedence over the node's table text; e.g. node
            // text "A" with type Pixel gives "A (Pixel)", while Normal gives just "A".
            String descriptorId = (additionalFactor != null) ? additionalFactor.getName() : descriptor.getAliasOrNodeString(FunctionTreeNode.TextType.Table);
            if (!type.equals(ThumbType.Normal)) {
                descriptorId += " (" + type + ")";
            }
            return descriptorId;
        }

        /**
         * Tries, in order: the additional factor's name, a non-empty alias, the node string for
         * vegetation indexes, the given root node's factor name, and finally the node string.
         */
        public String getLegendTitle(DescriptorTreeNode rootNode) {
            if (additionalFactor != null) {
                return additionalFactor.getName();
            }
            String alias = descriptor.getAlias();
            if (alias != null && !alias.isEmpty()) {
                return alias;
            }
            if (descriptor.getFunction() instanceof VegetationIndexDescriptor) {
                return descriptor.getAliasOrNodeString();
            }
            Factor factor = rootNode.getFactor();
            if (factor != null) {
                return factor.getName();
            }
            return getName();
        }

        public String getName() {
            return descriptor.getAliasOrNodeString();
        }

        /**
         * On the first call both legend bounds, when set, give the range directly; otherwise the
         * range is accumulated from this node's results over every sample of the current level in
         * all measurements.
         */
        public MinMax getOrCreateMinMax(Workflow workflow) {
            if (minMax == null) {
                if (getNode().getLegendMin() != null && getNode().getLegendMax() != null) {
                    minMax = new MinMax(getNode().getLegendMin().floatValue(), getNode().getLegendMax().floatValue());
                    return minMax;
                }
                minMax = new MinMax();
                for (Measurement measurement : workflow.getAllMeasurements()) {
                    for (Sample sample : measurement.getSamplesForCurrentLevel()) {
                        FunctionResult result = sample.getFunctionResult(descriptor.getUid());
                        if (result != null) {
                            minMax.add(result.getValue());
                        }
                    }
                }
            }
            // Runs on every call, so a legend bound set later overrides the cached end; e.g.
            // computed 2..10 with legend min 0 and no legend max gives 0..10.
            if (getNode().getLegendMin() != null && !Objects.equals(getNode().getLegendMin(), minMax.min())) {
                minMax = new MinMax(getNode().getLegendMin().floatValue(), minMax.max().floatValue());
            }
            if (getNode().getLegendMax() != null && !Objects.equals(getNode().getLegendMax(), minMax.max())) {
                minMax = new MinMax(minMax.min().floatValue(), getNode().getLegendMax().floatValue());
            }
            return minMax;
        }

        /**
         * Builds one flag per category index up to the factor's maximum size, set when any sample
         * of the selected measurement has that result value.
         */
        public boolean[] getIncluded(Measurement measurementSelected, CategoryFactor categoryFactor) {
            boolean[] includedCategory = new boolean[categoryFactor.getMaxSize()];
            for (Sample sample : measurementSelected.getSamplesForCurrentLevel()) {
                FunctionResult descriptorResult = sample.getFunctionResult(descriptor.getUid());
                if (descriptorResult != null) {
                    // The result value is truncated to an int category index, e.g. 2.0 becomes 2;
                    // values at or beyond the array length are skipped.
                    int category = (int) descriptorResult.getValue();
                    if (category < includedCategory.length) {
                        includedCategory[category] = true;
                    }
                }
            }
            return includedCategory;
        }
    }
}
