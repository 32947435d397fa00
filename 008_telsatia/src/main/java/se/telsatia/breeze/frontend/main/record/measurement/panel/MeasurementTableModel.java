/*
 * Builds the column headers and the matching data rows for a table of measurement samples drawn
 * from a workflow, for both the Swing table and text export through a serializer. Header builders
 * and row builders walk the same order: the sample, group and measurement columns, then
 * identifiers, category factors, property factors, and then each descriptor node that passes
 * showInTable with its thumbnail, its value and its additional-factor columns. Cells line up with
 * headers only by position, so a change to one walk must be copied to the matching one.
 * getTableHeader refreshes the shared root and segmentationNodes that createVOVector later reads,
 * so the header is built before the rows.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.table.BreezeInteractionTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanelInterface;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailHelper;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailSample;

/**
 * This class is responsible for setting up and maintaining the parts of a
 * JTable needed for displaying the data. It also have static methods for
 * generating table headers and table rows that are sharable with other
 * non-Swing components e.g. CSV or Excel exporter.
 */
public class MeasurementTableModel extends DefaultBreezeTableImpl {

    /**
     * When set, getTableHeader reads root from this table on every call, replacing any root given
     * to a constructor or to setRoot.
     */
    private BreezeInteractionTable interactionTable;
    private Workflow root;
    /**
     * Refreshed from root on each getTableHeader call and read by createVOVector, so rows get a
     * Segmentation cell only if the last header built had that column.
     */
    private SegmentationNodeList segmentationNodes;
    /**
     * Optional hook that tableUpdated runs; stays null until setTableUpdatedCallback is called.
     */
    private Runnable tableUpdatedCallback;

    public MeasurementTableModel(BreezeInteractionTable interactionTable) {
        super();
        this.interactionTable = interactionTable;
    }

    public MeasurementTableModel(Workflow root) {
        super();
        this.root = root;
    }

    public MeasurementTableModel() {
        super();
    }

    public void setRoot(Workflow root){
        this.root = root;
    }

    /**
     * Each element must be a Sample, or the cast throws ClassCastException. The segmentation list
     * is passed on only when addSegmentation allows it, which keeps the row as wide as the header.
     */
    public Vector createVOVector(Object e) {
        Sample sample = (Sample) e;
        return createTableRowVector(sample, addSegmentation());
    }

    /**
     * Two or more segmentation nodes are needed before a Segmentation column exists. For example,
     * a list of size 1 gives null, so neither the header nor the rows get that column.
     */
    private SegmentationNodeList addSegmentation(){
        return (segmentationNodes != null && segmentationNodes.size() > 1) ? segmentationNodes : null;
    }

    /**
     * Table hides descriptors whose function is not shown in tables; Export keeps them but drops
     * the thumbnail column of each additional factor.
     */
    public enum TableSource {Table, Export}
    /**
     * Turns one cell object into text, given the sample whose row it belongs to.
     */
    public interface DataCellSerializer {
        public String toString(Sample o, Object obj);
    }
    /**
     * Version for CSV export.
     */
    public static Vector<String> createTableRowVector(ArrayList<Sample> samples, TableSource source, ArrayList<SegmentationIdentifier> segmentations, boolean hasSegmentation, DataCellSerializer dcs) {
        // Builds one CSV row from samples placed side by side, one per segmentation, in the same
        // order as collectCsvTableHeader with the same segmentations and hasSegmentation.
        boolean firstSampleIdentifier = true;
        Vector row = new Vector();

        // Kept across iterations so that a null sample can size its empty block from an earlier
        // sample's workflow.
        Workflow root = null;
        int counter = 0;
        for (Sample sample : samples) {
            // Segmentations are read by position in step with the samples, so the list must be at
            // least as long as samples or get throws IndexOutOfBoundsException.
            SegmentationIdentifier seg = segmentations.get(counter++);
            if (sample != null) {
                Measurement info = sample.measurement();
                Group group = info.getParent();
                root = group.getParent();

                // Adding one column for the sample name
                if (firstSampleIdentifier || hasSegmentation) row.add(dcs.toString(sample, sample));

                // The group, measurement, identifier and factor columns are written once, from the
                // first non-null sample. For example, with two segmentations and hasSegmentation
                // false, the row is Sample, Group, Measurement, the identifiers and factors, the
                // first block of descriptors and then the second block of descriptors.
                if (firstSampleIdentifier) {

                    row.add(dcs.toString(sample, group));
                    row.add(dcs.toString(sample, info));

                    for (Identifier identifier : root.getIdentifiers())
                        row.add(dcs.toString(sample, identifier));

                    for (CategoryFactor category : root.getCategoryFactors())
                        row.add(dcs.toString(sample, category));

                    for (PropertyFactor property : root.getPropertyFactors())
                        row.add(dcs.toString(sample, property));

                    // After first sample we only need identifiers that are segmentation dependent
                    firstSampleIdentifier = false;
                }

                // No main thumbnail cell is written here, matching getDescriptorNodes called with
                // fullTableName false in the CSV header.
                addSerializedSampleDescriptors(row, sample, source, seg, dcs);
            } else {
                // A null sample becomes a block of empty cells as wide as its descriptor columns
                // plus one for the sample name when the header has one there. The block width
                // comes from the root of the most recent non-null sample before it in the list.
                int size = getDescriptorNodes(root, false, source, seg).size() + ((firstSampleIdentifier || hasSegmentation) ? 1 : 0);
                for (int j = 0; j < size; j++)
                    row.add("");
            }
        }
        return row;
    }

    /**
     * Builds a row of cell objects for the Swing table in the order of collectTableHeader with
     * fullTableName true: sample, group, optional segmentation, image, identifiers, factors and
     * descriptors.
     */
    public static Vector createTableRowVector(Sample sample, SegmentationNodeList segmentations) {
        Vector row = new Vector();
        Measurement info = sample.measurement();
        Group group = info.getParent();

        // Adding one column for the sample name
        row.add(sample);
        row.add(group);

        // Add segmentation if multiple steps segmentation is present
        if (segmentations != null)
            row.add(Objects.requireNonNullElse(segmentations.getSegmentation(sample.getSegmentationHashId()), "N/A"));

        Workflow root = group.getParent();
        int segLevel = root.getSegmentationLevel();
        String segHashId = root.getSegmentationHashId();

        // This cell fills the column headed Image.
        row.add(new ThumbnailSample(info.getCustomImageFile(), info, sample));

        for (Identifier identifier : root.getIdentifiers())
            row.add(identifier);

        for (CategoryFactor category : root.getCategoryFactors())
            row.add(category);

        for (PropertyFactor property : root.getPropertyFactors())
            row.add(property);

        // Uses the root's own segmentation level and hash id, the same identifier
        // getTableHeaderList builds, so both walks see the same descriptor nodes.
        return addSampleDescriptors(row, sample, true, info, group, TableSource.Table, new SegmentationIdentifier(segLevel, segHashId));
    }

    /**
     * Text version of addSampleDescriptors without its main thumbnail column. Every cell goes
     * through dcs except the empty strings used for missing thumbnails.
     */
    public static Vector<String> addSerializedSampleDescriptors(Vector<String> row, Sample sample, TableSource source, SegmentationIdentifier seg, DataCellSerializer dcs) {
        Measurement info = sample.measurement();
        Group group = info.getParent();
        Workflow root = group.getParent();
        // Passed as true in every descriptor walk here; the walks must use the same value to
        // return the same nodes.
        boolean orFilter = true;

        for (DescriptorTreeNode descriptorNode : root.getSegmentationLevelDescriptorNodes(seg, orFilter)) {

            if (!showInTable(descriptorNode, source)) continue;

            FunctionResult result = sample.getFunctionResult(descriptorNode.getUid());
            AbstractBreezeFunction function = descriptorNode.getFunction();
            List<AdditionalFactor> additionalFactors = descriptorNode.getAdditionalFactors();

            if (result != null) {
                // The value column exists only when the result type is shown, the same check
                // getDescriptorNodes applies to the header.
                if (function.getResultType(descriptorNode.getIndex()).show())
                    row.add(dcs.toString(sample, result));

                if (additionalFactors != null)
                    for (AdditionalFactor additionalFactor : additionalFactors) {
                        // Thumbnail column of the additional factor, present outside Export to
                        // match the first header entry getDescriptorNodes adds for it.
                        if (!source.equals(TableSource.Export))
                            row.add(dcs.toString(sample, ThumbnailHelper.create(info, sample, descriptorNode, additionalFactor, true, true)));

                        if (additionalFactor.hasResultValue()) {
                            FunctionResult fr = sample.getFunctionResult(additionalFactor.getResultId(descriptorNode));
                            // A missing additional result is written as NaN with the factor's
                            // result index, so the column is never left out.
                            row.add(dcs.toString(sample, (fr != null) ? fr : new FunctionResult(descriptorNode, Float.NaN, additionalFactor.getResultIndex())));
                        }
                    }
            } else {
                // A missing result still fills its columns: an empty thumbnail cell outside
                // Export, 0.0f for the main value and NaN for each additional value.
                if (function.getResultType(descriptorNode.getIndex()).show())
                    row.add(dcs.toString(sample, new FunctionResult(descriptorNode, 0.0f)));

                if (additionalFactors != null)
                    for (AdditionalFactor additionalFactor : additionalFactors) {
                        if (!source.equals(TableSource.Export))
                            row.add("");
                        if (additionalFactor.hasResultValue())
                            row.add(dcs.toString(sample, new FunctionResult(descriptorNode, Float.NaN, additionalFactor.getResultIndex())));
                    }
            }
        }
        return row;
    }

    /**
     * fullTableNames decides whether a main thumbnail cell is added and must equal the
     * fullTableName used for the header; otherwise every later column shifts by one for each
     * descriptor that has a thumbnail.
     */
    public static Vector addSampleDescriptors(Vector row, Sample sample, boolean fullTableNames, Measurement info, Group group, TableSource source, SegmentationIdentifier seg) {
        Workflow root = group.getParent();
        boolean orFilter = true;

        for (DescriptorTreeNode descriptorNode : root.getSegmentationLevelDescriptorNodes(seg, orFilter)) {

            if (!showInTable(descriptorNode, source)) continue;

            FunctionResult result = sample.getFunctionResult(descriptorNode.getUid());
            AbstractBreezeFunction function = descriptorNode.getFunction();
            List<AdditionalFactor> additionalFactors = descriptorNode.getAdditionalFactors();

            if (result != null) {
                // Thumbnail cell before the value, in the order getDescriptorNodes adds
                // DescriptorThumbnail before the node itself.
                if (fullTableNames && function.hasThumbnail(descriptorNode.getIndex()))
                    row.add(ThumbnailHelper.create(info, sample, descriptorNode));
                if (function.getResultType(descriptorNode.getIndex()).show()) {
                    row.add(result);
                }
                if (additionalFactors != null)
                    for (AdditionalFactor additionalFactor : additionalFactors) {
                        if (!source.equals(TableSource.Export))
                            row.add(ThumbnailHelper.create(info, sample, descriptorNode, additionalFactor, true, true));

                        if (additionalFactor.hasResultValue()) {
                            FunctionResult fr = sample.getFunctionResult(additionalFactor.getResultId(descriptorNode));
                            row.add((fr != null) ? fr : new FunctionResult(descriptorNode, Float.NaN, additionalFactor.getResultIndex()));
                        }
                    }
            } else {
                // Placeholders keep the row as wide as the header when the sample has no result
                // for this descriptor. Thumbnails are null, the main value is 0.0f and the
                // additional values are NaN.
                if (fullTableNames && function.hasThumbnail(descriptorNode.getIndex()))
                    row.add(null);
                if (function.getResultType(descriptorNode.getIndex()).show())
                    row.add(new FunctionResult(descriptorNode, 0.0f));

                if (additionalFactors != null)
                    for (AdditionalFactor additionalFactor : additionalFactors) {
                        if (!source.equals(TableSource.Export))
                            row.add(null);
                        if (additionalFactor.hasResultValue())
                            row.add(new FunctionResult(descriptorNode, Float.NaN, additionalFactor.getResultIndex()));
                    }
            }
        }
        return row;
    }

    /**
     * Builds the table header from the current workflow.
     */
    @Override
    public List<Object> getTableHeader(List keyList) {
        // A bound table overrides the stored root, so setRoot has no effect while interactionTable
        // is set.
        if (interactionTable != null)
            root = interactionTable.getRoot();
        if (root != null) {
            segmentationNodes = root.getSegmentationNodes();
            // The table header is always built with thumbnails and with the root's own
            // segmentation level.
            return getTableHeaderList(root, addSegmentation() != null, true, TableSource.Table);
        }
        // Without a root the header is empty, and segmentationNodes keeps its previous value.
        return new ArrayList();
    }

    public void setTableUpdatedCallback(Runnable tableUpdateCallback) {
        this.tableUpdatedCallback = tableUpdateCallback;
    }

    /**
     * Forwards table updates to the callback only when one has been set.
     */
    @Override
    public void tableUpdated(BreezeTable source) {
        if (tableUpdatedCallback != null)
            tableUpdatedCallback.run();
    }

    /**
     * Wraps a descriptor node so that its thumbnail header can be told apart from its value
     * header, which is the bare node.
     */
    private static class DescriptorThumbnail {
        public DescriptorTreeNode node;

        public DescriptorThumbnail(DescriptorTreeNode node) {
            this.node = node;
        }
    }

    /**
     * Converts each header object to a HeaderInfo holding a display name and, for descriptor
     * columns, a color.
     */
    public static List<Object> getTableHeaderList(Workflow root, boolean addSegment, boolean showThumbnails, TableSource source) {
        List<Object> exportHeader = new ArrayList();
        List<Object> header = collectTableHeader(root, addSegment, showThumbnails, source, new SegmentationIdentifier(root.getSegmentationLevel(), root.getSegmentationHashId()));
        for (Object obj : header) {
            BreezeTablePanelInterface.HeaderInfo hi = getHeaderInfo(obj);
            exportHeader.add(hi);
        }
        return exportHeader;
    }

    public static boolean showInTable(DescriptorTreeNode descriptorNode, TableSource source) {
        // In Table mode the function must also allow display in tables. In every mode the node
        // must be enabled and must not be a connection descriptor as
        // isHieararchyConnectionDescriptor reports it.
        return (!source.equals(TableSource.Table) || descriptorNode.getFunction().showInTable()) && descriptorNode.isEnabled() && !descriptorNode.isHieararchyConnectionDescriptor();
    }

    /**
     * Cases are tried in order and the first match wins. Factor entries get a name but no color,
     * and plain strings such as Sample fall to toString. A null object throws
     * NullPointerException, since the switch has no null case.
     */
    private static BreezeTablePanelInterface.HeaderInfo getHeaderInfo(Object o) {
        BreezeTablePanelInterface.HeaderInfo hi = new BreezeTablePanelInterface.HeaderInfo();
        switch (o) {
            case DescriptorTreeNode descriptor -> {
                hi.name = descriptor.getAliasOrNodeString(FunctionTreeNode.TextType.Table);
                hi.color = descriptor.getResultType().getColor();
            }
            case DescriptorThumbnail thumbnail -> {
                hi.name = thumbnail.node.getAliasOrNodeString(FunctionTreeNode.TextType.TableThumbnail);
                hi.color = BreezeTheme.getInstance().getDescriptorColor();
            }
            case AdditionalFactor additionalFactor -> {
                hi.name = additionalFactor.getName();
                hi.color = BreezeTheme.getInstance().getDescriptorColor();
            }
            case Factor factor -> {
                hi.name = factor.getName();
            }
            default -> {
                hi.name = o.toString();
            }
        }
        return hi;
    }

    /**
     * Version for CSV export.
     */
    public static List<Object> collectCsvTableHeader(Workflow root, TableSource source, ArrayList<SegmentationIdentifier> segmentations, boolean hasSegmentation) {
        // Repeats one block of columns per segmentation, as createTableRowVector for CSV fills
        // them. The Sample column repeats only when hasSegmentation is true, while Group,
        // Measurement, identifiers and factors appear once.
        List<Object> header = new ArrayList<>();
        boolean firstSampleIdentifier = true;
        for (SegmentationIdentifier seg : segmentations) {

            // Adding one column for the sample name
            if (firstSampleIdentifier || hasSegmentation) header.add("Sample");

            if (firstSampleIdentifier) {
                header.add("Group");
                header.add("Measurement");

                for (Identifier identifier : root.getIdentifiers())
                    header.add(identifier);

                for (CategoryFactor category : root.getCategoryFactors())
                    header.add(category);

                for (PropertyFactor property : root.getPropertyFactors())
                    header.add(property);

                // After first sample we only need identifiers that are segmentation dependent
                firstSampleIdentifier = false;
            }
            // fullTableName is false here, so no DescriptorThumbnail headers are produced for CSV.
            header.addAll(getDescriptorNodes(root, false, source, seg));
        }
        return header;
    }

    /**
     * Header for the Swing table and for getTableHeaderList. hasSegmentation must match whether
     * rows get a segmentation cell, as it does through addSegmentation.
     */
    public static List<Object> collectTableHeader(Workflow root, boolean hasSegmentation, boolean fullTableName, TableSource source, SegmentationIdentifier segId) {
        List<Object> header = new ArrayList<>();
        header.add("Sample");
        header.add("Group");
        if (hasSegmentation)
            header.add("Segmentation");
        // With thumbnails the fourth fixed column is the image cell of the row, otherwise the
        // measurement name.
        if (fullTableName)
            header.add("Image");
        else
            header.add("Measurement");

        for (Identifier identifier : root.getIdentifiers())
            header.add(identifier);

        for (CategoryFactor category : root.getCategoryFactors())
            header.add(category);

        for (PropertyFactor property : root.getPropertyFactors())
            header.add(property);

        header.addAll(getDescriptorNodes(root, fullTableName, source, segId));
        return header;
    }

    /**
     * Lists the header objects for the descriptor columns of one segmentation level. For each node
     * it adds an optional thumbnail, an optional value and up to two entries per additional
     * factor.
     */
    public static List<Object> getDescriptorNodes(Workflow root, boolean fullTableName, TableSource source, SegmentationIdentifier seg) {

        List<Object> nodes = new ArrayList<>();
        boolean orFilter = true;

        for (DescriptorTreeNode descriptorNode : root.getSegmentationLevelDescriptorNodes(seg, orFilter)) {

            if (!showInTable(descriptorNode, source)) continue;

            AbstractBreezeFunction function = descriptorNode.getFunction();
            if (fullTableName && function.hasThumbnail(descriptorNode.getIndex()))
                nodes.add(new DescriptorThumbnail(descriptorNode));
            if (function.getResultType(descriptorNode.getIndex()).show())
                nodes.add(descriptorNode);

            List<AdditionalFactor> additionalFactors = descriptorNode.getAdditionalFactors();

            // Outside Export an additional factor with a result value is added twice, once for its
            // thumbnail column and once for its value column; getHeaderInfo gives both the
            // factor's name.
            if (additionalFactors != null)
                for (AdditionalFactor additionalFactor : additionalFactors) {
                    if (!source.equals(TableSource.Export))
                        nodes.add(additionalFactor);
                    if (additionalFactor.hasResultValue())
                        nodes.add(additionalFactor);
                }
        }
        return nodes;
    }
}
