/*
 * Represents one node in a tree of samples, with a RootSample at the top that supplies the owning
 * measurement. Each node holds a selection path with its average spectra, identifier values,
 * sample variables, descriptor results and child samples. Samples are loaded from and saved to a
 * <sample> XML element: the XML constructor and writeXml use the same layout and both recurse into
 * nested <samples> elements. Display names combine group or workflow identifiers, 1-based tree
 * positions and the measurement name. Static helpers turn UI selections into samples or sample
 * columns, and joinSamples lays columns from successive segmentation levels out as table rows
 * aligned by ancestry.
 */
package se.telsatia.breeze.entry.sample;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.entry.SampleVariableOrIdentifier;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorList;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.util.image.RtPixel2D;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.MeasurementOrSample;
import se.telsatia.breeze.entry.factor.SampleVariableValueParser;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.identifier.IdentifierList;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectMeasurementPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectSamplePanelStep;
import se.telsatia.breeze.hardware.camera.spectra.Spectra;
import se.telsatia.map.common.error.Logg;

public class Sample extends BasicSample implements MeasurementOrSample {
    /**
     * Formats for getRecursiveName. IDX gives only the position string and SAMPLE_ONLY only the
     * identifier-or-position label. IDX_SAMPLE puts the measurement name in front, and ALL also
     * adds the measurement uid in parentheses.
     */
    public enum DefaultSampleLabel {
        ALL,
        IDX,
        SAMPLE_ONLY,
        IDX_SAMPLE
    }

    /**
     * Identifier values for this sample, keyed by Identifier. They are filled from <identifiers>
     * children and written back in writeXml for each workflow identifier.
     */
    private final SampleIdentifierProperties idProperties = new SampleIdentifierProperties();
    private int cachedInteractionTableIndex = -1; // -1 == cache needs update
    /**
     * Owns the selection geometry, average profiles and object pixels. The profile and geometry
     * getters and setters below delegate to it, and it is saved as the <settings> element.
     */
    private final SamplePath samplePath;
    /**
     * Uid of the segmentation node that produced this sample, or null. getSegmentationSamples
     * treats a null here as a match for any requested id.
     */
    private String segmentationHashId;

    // Values read from the sample's XML attributes
    private Integer pixelCount;
    /**
     * XML attributes other than segmentation and pixelCount, which writeXml writes back as
     * attributes.
     */
    private HashMap<String, String> attributes;

    public Sample() {
        this((Sample) null);
    }

    public Sample(Spectra.FloatSpectra spectra) {
        this((Sample) null);
        samplePath.setAverageProfile(spectra);
    }

    public Sample(Sample parent) {
        samplePath = new SamplePath();
        pixelCount = null;
        attributes = new HashMap<>();
        setParent(parent);
    }

    /**
     * Tags the new sample with the uid of the segmentation node that produced it;
     * SampleHelper.addSample creates samples this way.
     */
    public Sample(Sample parent, String segmentationHashId) {
        samplePath = new SamplePath();
        pixelCount = null;
        attributes = new HashMap<>();
        this.segmentationHashId = segmentationHashId;
        setParent(parent);
    }

    /**
     * Builds a sample and, recursively, its sub-samples from a <sample> element. The parent is
     * linked first because an <id> child calls setID(String, String), which reaches the identifier
     * list through measurement() and so needs the chain up to the RootSample.
     */
    public Sample(Workflow wf, Node xmlNode, Sample parent) {
        samplePath = new SamplePath();
        pixelCount = null;
        attributes = new HashMap<>();
        setParent(parent);

        // Fetch identifiers
        IdentifierList identifiers = wf.getIdentifiers();

        // Parse attributes
        NamedNodeMap attributemap = xmlNode.getAttributes();
        for (int i = 0; i < attributemap.getLength(); i++) {
            Node thisAttribute = attributemap.item(i);

            // Attribute names are matched case-sensitively here. Child element names below are
            // lower-cased before they are compared.
            if (thisAttribute.getNodeName().equals("segmentation")) {
                segmentationHashId = thisAttribute.getNodeValue();
                continue;
            }

            if (thisAttribute.getNodeName().equals("pixelCount")) {
                // A pixelCount that is not an integer makes Integer.parseInt throw
                // NumberFormatException, which aborts the whole load.
                this.pixelCount = Integer.parseInt(thisAttribute.getNodeValue());
                continue;
            }

            this.attributes.put(thisAttribute.getNodeName(), thisAttribute.getNodeValue());
        }

        // Parse children
        NodeList childnodes = xmlNode.getChildNodes();
        int childlength = childnodes.getLength();

        for (int i = 0; i < childlength; i++) {
            Node thisNode = childnodes.item(i);

            String nodeName = thisNode.getNodeName().toLowerCase();

            if (nodeName.equals("identifiers")) {
                getIdentifierProperties().parseIdentifiers(identifiers, thisNode);
            } else if (nodeName.equals("id")) {
                // The identifier name comes from the first attribute of the <id> element, whatever
                // that attribute is called, and the value comes from its text.
                setID(thisNode.getAttributes().item(0).getNodeValue(), thisNode.getTextContent());
            } else if (nodeName.equals("settings")) {
                samplePath.parse(thisNode);
            } else if (nodeName.equals("variables")) {
                SampleVariableValueParser.parseVariables(wf.getFactorHolder(), thisNode, this);
            } else if (nodeName.equals("descriptors")) {
                getDescriptorHolder().parseResults(thisNode, wf.getAnalyseTree());
            } else if (nodeName.equals("samples")) {
                NodeList samplenodes = thisNode.getChildNodes();
                for (int j = 0; j < samplenodes.getLength(); j++) {
                    Node thisSampleNode = samplenodes.item(j);

                    // Only element children named exactly "sample" become sub-samples; whitespace
                    // text and other elements are skipped. Each nested sample is built with this
                    // sample as its parent before addChild registers it.
                    if (thisSampleNode.getNodeType() == Node.ELEMENT_NODE) {
                        if (thisSampleNode.getNodeName().equals("sample")) {
                            Sample sample = new Sample(wf, thisSampleNode, this);
                            addChild(sample);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the number of pixels used to arrive at the data points stored in this sample
     * @return The number of pixels making up this sample
     */
    public Integer getPixelCount() {
        // Null when the XML had no pixelCount attribute or when the sample was created in code.
        return pixelCount;
    }

    @Override
    public float[][] getAverageProfiles() {
        return samplePath.getAverageProfiles();
    }

    @Override
    public Shape getOrCreateGeneralPath() {
        return samplePath.getOrCreateGeneralPath();
    }

    public SamplePath getPath() {
        return samplePath;
    }

    /**
     * Not stored per sample: it is taken from the nearest RootSample ancestor, or from this sample
     * when it is itself a RootSample.
     */
    @Override
    public Measurement measurement() {
        return rootSample().measurement();
    }


    /**
     * Walks parent links upward, starting at this sample, until it reaches a RootSample. Returns
     * null if the chain ends without one.
     */
    private RootSample rootSample() {
        Sample sample = this;
        while (sample != null && !(sample instanceof RootSample)) {
            sample = ((Sample) sample.getParent());
        }
        return (RootSample) sample;
    }

    @Override
    public List<SamplePath.SelectionPath> getSelectionPaths() {
        return samplePath.getSelectionPaths();
    }

    @Override
    public void setAverageProfiles(float[][] averageProfiles) {
        samplePath.setAverageProfiles(averageProfiles);
    }

    @Override
    public List<RtPixel2D> getObjectPixels() {
        return samplePath.getObjectPixels();
    }

    @Override
    public void setSelectionPath(int[][] path_xy) {
        samplePath.setSelectionPath(path_xy);
    }

    /**
     * Clears this sample's own cache, then calls clearObjectCache on each child; child Samples do
     * the same, so the whole subtree is cleared.
     */
    @Override
    public void clearObjectCache() {
        super.clearObjectCache();
        for (BasicSample child : getChildList()) {
            child.clearObjectCache();
        }
    }

    @Override
    public Sample clone() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public SamplePath getSamplePath() {
        return samplePath;
    }

    /**
     * Uses the group-level settings name first. If that is empty, it falls back to the
     * identifier-or-position label with no measurement prefix.
     */
    @Override
    public String getName() {
        String label = getSettingsName();
        if (label == null || label.length() == 0) {
            label = getRecursiveName(DefaultSampleLabel.SAMPLE_ONLY);
        }
        return label;
    }

    public String getRecursiveName() {
        return getRecursiveName(DefaultSampleLabel.ALL);
    }

    /**
     * The label comes from this sample's value for the workflow's first identifier. For a non-root
     * sample, an empty, NA or N/A value is replaced by the position string. The measurement is
     * then put in front according to format. Example: measurement "Run" with uid 7, and the second
     * child of the first top-level sample with no identifier value, gives "1:2" for SAMPLE_ONLY,
     * "Run (1:2)" for IDX_SAMPLE and "Run(7) (1:2)" for ALL.
     */
    public String getRecursiveName(DefaultSampleLabel format) {
        if (format == DefaultSampleLabel.IDX) {
            return getIndexString();
        }


        String label = "";

        Measurement measurement = measurement();

        // Uses the workflow's identifier list, whereas getSettingsName uses the group's list.
        Identifier id = measurement != null ?
                measurement.getWorkflow().getIdentifiers().getFirst() : null;
        if (id != null) {
            label = id.getTextValue(this);
        }

        // A RootSample is excluded because it has no parent to number it under.
        if ((label == null || label.length() == 0 || label.equals("NA") || label.equals("N/A")) && !(this instanceof RootSample)) {
            label = getIndexString();
        }

        // Without a measurement, every format other than IDX returns the bare label.
        if (measurement != null) {
            if (format != DefaultSampleLabel.SAMPLE_ONLY) {
                if (format == DefaultSampleLabel.IDX_SAMPLE) {
                    label = measurement.getName() + (label != null && label.length() > 0 ? " (" + label + ")" : "");
                } else {
                    label = measurement.getName() + "(" + measurement.getUid() + ")" + (label != null && label.length() > 0 ? " (" + label + ")" : "");
                }
            }
        }
        return label;
    }

    /**
     * Returns this sample's value for the group's first identifier. If that is empty, NA, N/A or
     * "-", it uses the string value of the group's first category factor instead. A result that is
     * still null, empty, NA or "-" gives the empty string, and so does having no measurement.
     */
    public String getSettingsName() {
        String label = "";
        if (measurement() != null) {
            label = null;
            Group group = measurement().getParent();
            Identifier id = group.getIdentifiers().getFirst();
            if (id != null) {
                label = id.getTextValue(this);
            }
            if (label == null || label.length() == 0 || label.equals("NA") || label.equals("N/A") || label.equals("-")) {
                FactorList categories = group.getCategoryFactors();
                if (categories.size() > 0) {
                    String s = categories.get(0).getStringValue(this);
                    label = s;
                }
            }

            if (label != null && label.length() > 0 && !label.equals("NA") && !label.equals("-"))
                return label;
        }
        return "";
    }

    @Override
    public Float getVariableValue(Factor f) {
        return getSampleValues().getValue(f);
    }

    /**
     * Looks the identifier up by name in the group of this sample's measurement, so the sample
     * must already be linked under a RootSample that has a measurement.
     */
    public void setID(String name, String value) {
        IdentifierList list = measurement().getParent().getIdentifiers();
        Identifier identifier = list.getIdentifier(name);
        idProperties.setID(identifier, value);
    }

    public void setID(Identifier identifier, String value) {
        idProperties.setID(identifier, value);
    }

    public String getIdentifierValue(Identifier identifier) {
        return idProperties.getValue(identifier);
    }

    public SampleIdentifierProperties getIdentifierProperties() {
        return idProperties;
    }

    @Override
    public String toString() {
        // Any exception from getName is logged and replaced by a fixed text instead of being
        // passed on.
        try {
            return getName();
        } catch (Exception e) {
            Logg.warn("Exception occurred in toString()", e);
            return "Sample:Exception";
        }
    }

    /**
     * Joins 1-based child positions from the top-level sample down, separated by ":". The first
     * child of the root gives "1", and that sample's third child gives "1:3". The parent must be a
     * Sample, and the chain must end at a RootSample.
     */
    public String getIndexString() {
        Sample parent = (Sample) getParent();
        if (parent instanceof RootSample) {
            return String.valueOf(parent.getChildIndex(this) + 1);
        } else {
            return parent.getIndexString() + ":" + String.valueOf(parent.getChildIndex(this) + 1);
        }
    }

    /**
     * Depth-first search that applies equals to this sample and then to every descendant.
     */
    @Override
    public boolean hasSample(BasicSample sample) {
        if (this.equals(sample)) {
            return true;
        }
        for (BasicSample child : getChildList()) {
            if (child.hasSample(sample)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the value on this sample and every descendant. A direct child of the root that is the
     * root's only child also writes the value to the root, so the two stay in step.
     */
    public void setSampleVariableOrIdentifier(SampleVariableOrIdentifier variable, String value) {
        if (getParent() instanceof RootSample) {
            RootSample root = (RootSample) getParent();
            // A root sample with a single child gets the same value
            if (root.getChildCount() == 1) {
                variable.setValue(value, root);
            }
        }

        variable.setValue(value, this);

        for (BasicSample child : getChildList()) {
            ((Sample) child).setSampleVariableOrIdentifier(variable, value);
        }
    }

    /**
     * Writes this sample and its subtree as a <sample> element in the layout the XML constructor
     * reads: attributes, then identifiers, settings, variables, descriptors and sub-samples.
     */
    public void writeXml(Element parent, Workflow wf) {
        Element element = XmlParserHelper.addElement(parent, "sample");

        if (segmentationHashId != null) {
            element.setAttribute("segmentation", segmentationHashId);
        }

        if (pixelCount != null) {
            element.setAttribute("pixelCount", String.valueOf(pixelCount));
        }

        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            element.setAttribute(entry.getKey(), entry.getValue());
        }

        Element identifiers = XmlParserHelper.addElement(element, "identifiers");
        IdentifierList ilist = wf.getIdentifiers();

        // Adds one <id> element with a name attribute for every workflow identifier, including
        // identifiers with no value for this sample. SampleIdentifierProperties.parseIdentifiers
        // reads these back by the name attribute.
        for (Identifier identifier : ilist) {
            XmlParserHelper.addElement(identifiers, "id", getIdentifierValue(identifier))
                    .setAttribute("name", identifier.getName());
        }
        Element settings = XmlParserHelper.addElement(element, "settings");

        samplePath.save(settings);

        // Sample variables
        SampleVariableValueParser.createSampleVariablesNode(element, this, wf);

        // Descriptors
        getDescriptorHolder().writeResults(XmlParserHelper.addElement(element, "descriptors"));

        // Subsamples
        for (BasicSample child : getChildList()) {
            // Each child gets its own <samples> wrapper. The reader accepts this because it scans
            // every <samples> element among the children.
            Element childelement = XmlParserHelper.addElement(element, "samples");
            ((Sample) child).writeXml(childelement, wf);
        }

    }

    public int getCachedInteractionTableIndex() {
        return cachedInteractionTableIndex;
    }

    public void setCachedInteractionTableIndex(int cachedInteractionTableIndex) {
        this.cachedInteractionTableIndex = cachedInteractionTableIndex;
    }

    @Override
    public Sample getChild(int index) {
        return (Sample) super.getChild(index);
    }

    public void setSegmentationHashId(String segmentationHashId) {
        this.segmentationHashId = segmentationHashId;
    }

    @Override
    public String getSegmentationHashId() {
        return this.segmentationHashId;
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns the children whose segmentation uid equals the given one, plus the children with no
     * uid. For example, children tagged "a", "b" and null, queried with "a", give the "a" child
     * and the untagged one.
     */
    public List<BasicSample> getSegmentationSamples(String segmentationHashId) {
        List<BasicSample> segmentationSamples = new ArrayList<>();

        for (BasicSample sample : getChildList()) {
            if (sample.getSegmentationHashId() != null && !sample.getSegmentationHashId().equals(segmentationHashId)) {
                continue;
            }

            segmentationSamples.add(sample);
        }

        return segmentationSamples;
    }

    /**
     * Dispatches on the type of the selected tree item. Anything other than a Workflow, Group or
     * Measurement, including null, gives an empty column.
     */
    public static SampleSegmentationColumn getSamples(final Object selectedItem, final int sourceSegmentationLevel) {
        if (selectedItem instanceof Workflow) {
            return ((Workflow) selectedItem).getSamples(sourceSegmentationLevel);
        }

        if (selectedItem instanceof Group) {
            return ((Group) selectedItem).getSamples(sourceSegmentationLevel);
        }

        if (selectedItem instanceof Measurement) {
            return ((Measurement) selectedItem).getSamples(sourceSegmentationLevel);
        }

        return new SampleSegmentationColumn();
    }

    public static SampleSegmentationColumn getSamples(final Object selectedItem, final String segmentationHashId) {
        if (selectedItem instanceof Workflow) {
            return ((Workflow) selectedItem).getSamples(segmentationHashId);
        }

        if (selectedItem instanceof Group) {
            return ((Group) selectedItem).getSamples(segmentationHashId);
        }

        if (selectedItem instanceof Measurement) {
            return ((Measurement) selectedItem).getSamples(segmentationHashId);
        }

        return new SampleSegmentationColumn();
    }

    /**
     * Concatenates each measurement's samples for the segmentation, in list order. An empty list
     * gives an empty column.
     */
    public static SampleSegmentationColumn getSamples(final SegmentationIdentifier sourceSegmentationIdentifier, final List<Measurement> measurements) {
        SampleSegmentationColumn sampleSegmentationColumn = new SampleSegmentationColumn();

        // Add every measurements known segmentation samples to the segmentation samples
        for (Measurement measurement : measurements) {
            sampleSegmentationColumn.addAll(measurement.getSamples(sourceSegmentationIdentifier));
        }

        return sampleSegmentationColumn;
    }

    /**
     * Turns a selection into a sample: a Sample is returned as is, a sample-step entry gives the
     * sample it wraps, and a measurement entry gives that measurement's root sample. Anything else
     * gives null.
     */
    public static Sample getSample(final Object selectedItem) {
        if (selectedItem instanceof Sample) {
            return (Sample) selectedItem;
        }
        if (selectedItem instanceof SelectSamplePanelStep.SampleClass) {
            return ((SelectSamplePanelStep.SampleClass) selectedItem).getSample();
        }
        if (selectedItem instanceof SelectMeasurementPanelStep.MeasurementClass) {
            return ((SelectMeasurementPanelStep.MeasurementClass) selectedItem).measurement.getRootSample();
        }
        return null;
    }

    /**
     * True only for a strict ancestor. The walk starts at the child's parent and compares
     * references, so a sample is never its own ancestor.
     */
    public boolean isAncestorOf(Sample child) {
        BasicSample candidate = child.getParent();
        while (candidate != null) {
            if (candidate == this) {
                return true;
            }
            candidate = candidate.getParent();
        }
        return false;
    }

    /**
     * Lays out columns of samples as rows of a table, with null in cells that have no sample. The
     * first column seeds one row per sample. A later column whose segmentation level differs from
     * the previous column's is nested under the rows by ancestry. A later column at the same level
     * goes in as a sibling, in rows of its own. addChildColumn matches samples in a single pass,
     * so each column must list its samples in the same ancestor order as the rows.
     */
    public static ArrayList<SampleRow> joinSamples(ArrayList<SampleSegmentationColumn> columns) {
        ArrayList<SampleRow> result = new ArrayList<>();
        if (columns.isEmpty()) {
            return result;
        }

        // Presizes the result for the largest column; the list still grows when child rows are
        // inserted.
        result.ensureCapacity(columns.stream().mapToInt(ArrayList::size).max().getAsInt());
        for (Sample sample : columns.getFirst()) {
            SampleRow row = new SampleRow(Arrays.asList(new Sample[]{sample}));
            result.add(row);
        }
        // Starts at -1, and the first column's level is never recorded, so column 1 is nested as a
        // child column unless its own level is -1.
        int lastSegmentationLevel = -1;
        int nthSiblingColumn = 0;
        // Equals the common row length before the next column is placed: 1 after seeding, plus one
        // for each non-empty column handled. Each column adds one cell per row, and padding keeps
        // all rows the same length.
        int depth = 1;
        for (int columnIdx = 1; columnIdx < columns.size(); columnIdx++) { // Start at 1. First column has already been added
            SampleSegmentationColumn column = columns.get(columnIdx);
            if (column.isEmpty())
                continue;
            // A column's level is read from its first sample, and the whole column is treated as
            // having that level.
            int segmentationLevel = column.getFirst().getSegmentationLevel();
            if (lastSegmentationLevel != segmentationLevel) {
                // New segmentation column!
                nthSiblingColumn = 0;
                addChildColumn(result, column);
            } else {
                nthSiblingColumn++;
                addSiblingColumn(result, column, nthSiblingColumn, depth);
            }
            depth++;
            lastSegmentationLevel = segmentationLevel;
        }

        return result;
    }

    /**
     * Appends one cell to every row in a single forward pass over rows and column. Each row takes
     * the run of consecutive column samples that descend from its first cell. The first descendant
     * goes into the row itself; each further one goes into a copy of the row as it was before,
     * inserted just below. Example: rows [A], [B] with column a1, a2, b1 give [A, a1], [A, a2],
     * [B, b1]. A row with no descendants in its run gets null.
     */
    static void addChildColumn(ArrayList<SampleRow> rows, SampleSegmentationColumn column) {
        int sampleIterator = 0;
        for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
            SampleRow row = rows.get(rowIdx);
            ArrayList<Sample> childs = new ArrayList<>();
            for (; sampleIterator < column.size(); sampleIterator++) {
                Sample sample = column.get(sampleIterator);
                // Stops at the first sample that is not under this row's first cell and leaves
                // sampleIterator there for the next row.
                if (row.getFirst().isAncestorOf(sample)) {
                    childs.add(sample);
                } else break;
            }
            if (childs.isEmpty()) {
                row.add(null);
                continue;
            }
            boolean useFirst = true;
            // Copy of the row taken before the first child is appended; it is the prefix of each
            // extra child row.
            SampleRow firstRow = new SampleRow(row);
            for (Sample child : childs) {
                if (useFirst) {
                    row.add(child);
                    useFirst = false;
                } else {
                    SampleRow childRow = new SampleRow(firstRow);
                    childRow.add(child);
                    rows.add(rowIdx + 1, childRow);
                    // Steps past the inserted row so the outer loop does not match it against the
                    // column again.
                    rowIdx++;
                }
            }
        }
    }

    /**
     * Puts each sample of a same-level column in a new row of its own, below its ancestor's rows.
     * nthSiblingColumn nulls separate the sample from the earlier cells, so each sibling column
     * gets its own slot. Afterwards every row is padded to the same length.
     */
    static void addSiblingColumn(ArrayList<SampleRow> rows, SampleSegmentationColumn column, int nthSiblingColumn, int depth) {
        // Find the parents and see if the parent need to be reprinted, which is the case if the parent has children in this row
        for (Sample sample : column) {
            int parentRowCandidate = -1;
            int parentRowFinal = -1;
            for (int k = 0; k < rows.size(); k++) {
                SampleRow row = rows.get(k);
                // Records the last row under the sample's ancestor as the place to insert, and the
                // last such row of length depth as the template. Rows already inserted during this
                // call are one cell longer until padding, so they never serve as templates.
                if (row.getFirst().isAncestorOf(sample)) {
                    parentRowCandidate = k; // Both for final and temp
                    if (row.size() == depth) {
                        parentRowFinal = k;
                    }
                }
            }
            // A sample with no ancestor row, or none of length depth, stops the layout with a
            // RuntimeException.
            if (parentRowCandidate == -1 || parentRowFinal == -1) {
                throw new RuntimeException("Failed to find an ancestor for Sample " + sample.toString());
            }
            // Example with depth 3 and nthSiblingColumn 2: the template [A, a1, null] is cut to
            // [A], gets two nulls and then the sample, and becomes [A, null, null, s].
            SampleRow parentRow = new SampleRow(rows.get(parentRowFinal));
            for (int frontFiller = 0; frontFiller < nthSiblingColumn; frontFiller++) {
                parentRow.removeLast();
            }
            for (int frontFiller = 0; frontFiller < nthSiblingColumn; frontFiller++) {
                parentRow.add(null);
            }
            parentRow.add(sample);
            // Inserted after the last ancestor row, so samples keep their column order below the
            // rows already placed for the same ancestor.
            rows.add(parentRowCandidate + 1, parentRow);
        }

        // Find the longest row and pad all other rows to the same length
        int maxrowlength = 0;
        for (SampleRow row : rows) {
            maxrowlength = Math.max(maxrowlength, row.size());
        }
        for (SampleRow row : rows) {
            while (row.size() < maxrowlength) {
                row.add(null);
            }
        }
    }
}
