/*
 * Represents a workflow stored as a folder that holds workflow.xml and one subfolder per group,
 * and gives access to its settings, analysis trees, groups and measurements. The folder
 * constructor parses workflow.xml into comments, identifiers, settings, variables, descriptor
 * trees and visualisation state, and saveNoChangeIndex rebuilds a document from those same parts.
 * Groups are read from the subfolders on the first getChildList call and cached until
 * clearChildList resets them. Most getters read a key from the settings properties and fall back
 * to a default. Several of those defaults come from the first measurement that has data, which
 * forces the group list to load. A nested helper keeps highlighted samples matched to their
 * measurements when those measurements are reloaded.
 */
package se.telsatia.breeze.entry.workflow;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.writers.FileImageWriter;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.BasicMasterCache;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeList;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeListMap;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.BreezeRecycleBin;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.EntryHolder;
import se.telsatia.breeze.entry.WorkflowOrGroup;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.comment.CommentList;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.IdentifierList;
import se.telsatia.breeze.entry.legacy.LegacyFileFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.DefaultXmlProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.breeze.util.SortedFileList;
import se.telsatia.map.register.RegInfo;

/**
 * Acts as the top of the group hierarchy: groups are its children, and getParent always returns
 * null.
 */
public class Workflow extends BasicWorkflow implements ObjectWithChildrenAndParent<Workflow, Group>, EntryHolder, WorkflowOrGroup {

    /**
     * Holds the name and uid; getName, getUid and rename all delegate to it.
     */
    private final EntryData entryData;
    /**
     * The folder that contains this workflow's folder; getFolder appends the current name to it on
     * every call.
     */
    private final File parentFolder;
    /**
     * Named function tree lists; the list called "workflow" holds the evaluation tree returned by
     * getAnalyseTree, and the whole map is parsed from and saved to the XML.
     */
    private final FunctionTreeListMap contextHolder = new FunctionTreeListMap(this);
    private final VisualisationNode visualisationNode = new VisualisationNode(this, "default");
    /**
     * Only read and written through isParsed and setParsed; nothing else in this class looks at
     * it.
     */
    private boolean parsed;
    private final IdentifierList identifiers = new IdentifierList();
    private final CommentList comments = new CommentList();
    private final DefaultXmlProperties properties = new DefaultXmlProperties("settings");
    /**
     * In-memory save counter; it is not written to the XML, so it starts at zero each time the
     * workflow is loaded.
     */
    private int changeIndex;
    /**
     * A null value means the groups have not yet been read from disk; getChildList fills the list
     * on demand.
     */
    private List<Group> childList = new ArrayList<>();
    private final HighlighedSamples highlighedSamples = new HighlighedSamples();
    /**
     * Session-only override for pixel explore; null means the next read copies the persisted
     * reference setting.
     */
    private RtFramePredictor.ReferenceConvertTo pixelExploreReferenceConvertTo;
    /**
     * Kept only in memory; it is not stored in the settings.
     */
    private boolean demoMode;

    public String functionErrorId;

    /**
     * Guard that lets loadFully run its work at most once per instance.
     */
    private boolean loadFully;

    /**
     * Record and Play come from the parent folder name in getType; None is returned only by the
     * static getType when an object cannot be resolved to a workflow.
     */
    public enum WorkflowType {
        Record, Play, None;

        /**
         * Only Play maps to the Workflow page type; Record and None both map to Project.
         */
        public BreezeType getPageType() {
            if (this.equals(Play))
                return BreezeType.Workflow;
            return BreezeType.Project;
        }
        /**
         * The colour follows the page type, so Record and None share the Project colour.
         */
        public Color getColor() {
            return getPageType().getColor();
        }
    }

    /**
     * Creates a workflow that is not yet on disk. childList keeps its empty initial list, so no
     * folder scan happens, and defaults are applied at once while the loadFully flag stays false.
     */
    public Workflow(String name, File parentFolder) {
        this.entryData = new EntryData(name, parentFolder);
        this.parentFolder = parentFolder;
        setDefaultProperties();
    }

    /**
     * Loads an existing folder under its stored name and runs the full load.
     */
    public Workflow(File inFolder) {
        this(inFolder, null, true);
    }

    /**
     * Any legacy folder renaming happens first, so the parent folder and XML file are taken from
     * the folder it returns, not from inFolder. When loadFully is false, defaults and the
     * real-time analysis wait until loadFully() is called.
     */
    public Workflow(File inFolder, String newName, boolean loadFully) {
        File folder = new LegacyFileFormat.WorkflowLegacyFileFormat().renameIfNeeded(inFolder);
        this.parentFolder = folder.getParentFile();
        File xmlFile = new File(folder, "workflow.xml");
        Node workflowNode = XmlParserHelper.parseXMLRoot(xmlFile, "workflow");
        this.entryData = new EntryData(workflowNode, folder.getName(), newName);
        boolean hassettings = false;
        NodeList children = workflowNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            // Element names are lowercased, so matching ignores case; unrecognised elements are
            // skipped.
            String nodeName = item.getNodeName().toLowerCase();
            if (nodeName.equals("comments")) {
                getComments().parseComments(item);
            } else if (nodeName.equals("identifiers")) {
                identifiers.parseIdentifiers(item);
            } else if (nodeName.equals("settings")) {
                getProperties().setRootProperty(item);
                hassettings = true;
            } else if (nodeName.equals("variables")) {
                factorHolder.parseVariables(item);
            } else if (nodeName.equals("descriptors")) {
                getContextHolder().parse(item);
            } else if (nodeName.equals("visualisation")) {
                VisualisationNode visualisationNode = getVisualisationNode();
                visualisationNode.parse(item);
            }
        }
        // hassettings tells the helper whether a settings element was present in the file.
        XmlProperties.ensureThatSettingsExists(getProperties(), workflowNode, hassettings);
        // Discards the field's empty list so that groups are read lazily from the subfolders on
        // first access.
        clearChildList();
        if (loadFully)
            loadFully();
    }

    /**
     * Applies default settings and then loads the real-time analysis from the analysis tree; the
     * flag makes any later calls do nothing.
     */
    public void loadFully() {
        if (!loadFully) {
            loadFully = true;
            setDefaultProperties();
            getAnalyseTree().loadRtAnalyis();
        }
    }

    @Override
    public boolean delete(boolean moveToRecycle) {
        // Cached measurements of this workflow are dropped before the folder is deleted or moved
        // to the recycle bin.
        Measurement.clearFromCache(this);
        return BreezeRecycleBin.delete(this, Entry.EntryType.Workflow, moveToRecycle);
    }

    @Override
    public File getFolder() {
        // Built from the current name, so after a rename it points at the renamed folder.
        return new File(parentFolder, getName());
    }

    public File getParentFolder() {
        return parentFolder;
    }

    public FunctionTreeListMap getContextHolder() {
        return contextHolder;
    }

    @Override
    public EvaluationTree getAnalyseTree() {
        FunctionTreeList functionTreeList = getContextHolder().getFunctionTreeList("workflow");
        EvaluationTree functionTree = (EvaluationTree) functionTreeList.getDefaultFunctionTree();
        if (functionTree == null) {
            functionTree = new EvaluationTree();
            functionTree.setRoot(FunctionHelper.createDefaultFunction("None"));
            functionTreeList.addChild(functionTree);
        }
        return functionTree;
    }

    public List<DescriptorTreeNode> getAllDescriptorNodes() {
        return getAnalyseTree().getDescriptorNodes();
    }

    public List<DescriptorTreeNode> getSegmentationLevelDescriptorNodes(boolean recursive) {
        // Uses the segmentation level and hash id currently selected in the visualisation node.
        return getSegmentationLevelDescriptorNodes(new SegmentationIdentifier(getSegmentationLevel(), getSegmentationHashId()), recursive);
    }

    public List<DescriptorTreeNode> getSegmentationLevelDescriptorNodes(SegmentationIdentifier segmentationIdentifier, boolean recursive) {
        // Takes the first node at the given level that passes the hash id filter; if none is
        // found, it falls back to the descriptor nodes under the root.
        SegmentationNode node = SegmentationNode.getNodesAtLevel(getRoot(), segmentationIdentifier.Level).filter(segmentationIdentifier.HashId).getFirst();
        if (node != null)
            return node.getDescriptorNodes(recursive);
        return getRoot().getDescriptorNodes(recursive);
    }

    public FunctionTreeNode getRoot() {
        return getAnalyseTree().getRoot();
    }

    public List<FunctionTreeNode> getRootList() {
        // Returns the root's own child list when there is a root, otherwise a new empty list.
        FunctionTreeNode root = getRoot();
        if (root != null)
            return root.getChildList();
        return new ArrayList<>();
    }

    @Override
    public void save() {
        // Writes to this workflow's own workflow.xml and counts the save.
        save(getXml());
    }

    public void save(File destinationXml) {
        // The change index rises only after the file has been written, so a failed write leaves
        // the counter unchanged.
        saveNoChangeIndex(destinationXml);
        increaseChangeIndex();
    }

    public void saveNoChangeIndex() {
        saveNoChangeIndex(getXml());
    }

    public void saveNoChangeIndex(File destinationXml) {
        // Builds a new document on each call: entry attributes, settings, comments, identifiers,
        // variable definitions, descriptor trees and visualisation state, in that order, then
        // writes it to destinationXml.
        Document doc = XmlParserHelper.createXMLdoc();
        Element workflowRoot = XmlParserHelper.addRoot("workflow", doc);
        entryData.writeXmlAttributes(workflowRoot, "Workflow");
        XmlProperties.addProperties(getProperties(), doc, workflowRoot);
        getComments().addComments(workflowRoot);
        identifiers.addIdentifiers(workflowRoot);
        factorHolder.addVariableDef(workflowRoot);
        getContextHolder().save(workflowRoot);
        getVisualisationNode().save(workflowRoot);
        XmlProperties.createDirectoriesAndOutputXML(destinationXml, doc);
    }

    public void increaseChangeIndex() {
        this.changeIndex++;
    }

    public int getChangeIndex() {
        return changeIndex;
    }

    @Override
    public File getXml() {
        return new File(getFolder(), "workflow.xml");
    }

    public VisualisationNode getVisualisationNode() {
        return visualisationNode;
    }

    private File getCustomizedImageFile() {
        return new File(getFolder(), "workflow.png");
    }

    @Override
    public File getCustomImageFile() {
        File imageFile = getCustomizedImageFile();
        if (imageFile != null && imageFile.exists())
            return imageFile;
        for (File groupFile : new SortedFileList.SortedFolderList(getFolder())) {
            File file = Group.getMeasurementImageFile(groupFile);
            if (file != null)
                return file;
        }
        return null;
    }

    /**
     * Flags every measurement that is not already flagged and saves it. Each group is saved
     * whether or not any of its measurements changed.
     */
    public void setApplyChangesNeededOnAllMeasurements() {
        for (Group group : getChildList()) {
            for (Measurement measurement : group.getChildList()) {
                if (!measurement.isApplyChangesNeeded()) {
                    measurement.setApplyChangedNeeded(true);
                    measurement.save();
                }
            }
            group.save();
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public IdentifierList getIdentifiers() {
        return identifiers;
    }

    protected void setDefaultProperties() {
        // Every value returned here is discarded, so each call matters only for what the property
        // lookup does with its default inside the settings store. Some of these getters load the
        // group list, because their defaults depend on the first measurement.
        getMaxLines();
        shouldSaveMeasurementsWithObjectRecognition();
        shouldSaveRawDataWhenMeasuringWithObjectRecognition();
        isParallelMeasurementSegmentation();
        isCropMeasurement();
        getMinPixels();
        getMaxSignalReference();
        isIncludeChildObjects();
        getReferenceConvertTo();
        isValueCorrectionPixels();
        getDefaultUnit();
        // A colour scale node with empty text gets the global colour scale written into it; a
        // non-empty value is left alone.
        if (StringUtils.isEmpty(getProperties().getPropertyNodeLocal("visualisation/colorScale").getTextContent()))
            setColorScale(BreezeProperties.getInstance().getColorScale());
        getDescription();
        getDefaultReduce();
        getVisualisationDirection();
        getVisualisationHorizontalDirection();
        getVisualisationVerticalDirection();
        getObjectBorder();
        getProperties().getPropertyLocal("runtime/predictionMode", "Rgb");
        getModellingExplorePixel();
        getModellingDefaultExcludeWavelengthsBeginningPercent();
        getModellingDefaultExcludeWavelengthsEndPercent();
        getModellingExplorePixelSnv();
        getModellingExploreSnv();
        getDescriptorExplorePixel();
        getExplorePixelFilter();
        getExploreFilter();
        getImageHistogramPerctage();
        getImageHistogramNormalizeMin();
        getImageHistogramBucketSize();
        getImageHistogramStrechAll();
        getImageHistogramRange();
        getImageHistogramEnable();
        getImageHistogramMinBands();
        getStrayLightFile();
        getMaxSaturatedBand();
        isCompressReferences();
        // Depth registration is read only when the geo feature is enabled.
        if (RegInfo.isGeoFeature())
            getDepthRegistration();
    }

    public BreezeRecorder.RecordMode getRecordMode() {
        // The stored value is a mode name; when it is missing, the default below depends on the
        // workflow type.
        return BreezeRecorder.RecordMode
                .parse(getProperties().getPropertyLocal("measure/recordMode", getDefaultRecordMode().name()));
    }

    private BreezeRecorder.RecordMode getDefaultRecordMode() {
        // Workflows under a "play" folder default to Play mode; all others default to Measurement.
        if (getType().equals(WorkflowType.Play)) {
            return BreezeRecorder.RecordMode.Play;
        }

        return BreezeRecorder.RecordMode.Measurement;
    }

    public void setRecordMode(BreezeRecorder.RecordMode mode) {
        getProperties().setPropertyLocal("measure/recordMode", mode.name());
    }

    public void setMaxLines(int maxLines) {
        getProperties().setPropertyLocal("measure/maxlines", Integer.toString(maxLines));
    }

    @Override
    public int getMaxLines() {
        // Defaults to 10000 lines when the key is missing.
        return getProperties().getPropertyIntLocal("measure/maxlines", 10000);
    }

    public boolean shouldSaveMeasurementsWithObjectRecognition() {
        return getProperties().getPropertyBoolLocal("measure/saveMeasurements", false);
    }

    /**
     * Returns if raw data should be saved or not when measuring with object recognition.
     */
    public boolean shouldSaveRawDataWhenMeasuringWithObjectRecognition() {
        // Defaults to true, unlike saveMeasurements, which defaults to false.
        return getProperties().getPropertyBoolLocal("measure/saveRawData", true);
    }

    public boolean isParallelMeasurementSegmentation() {
        return getProperties().getPropertyBoolLocal("measure/parallelMeasurementSegmentation", true);
    }

    public boolean isToggleComments() {
        return getProperties().getPropertyBoolLocal("measure/toggleCommens", false);
    }

    public void setToggleComments(boolean value) {
        getProperties().setPropertyLocal("measure/toggleCommens", String.valueOf(value));
    }

    public boolean isCropMeasurement() {
        return getProperties().getPropertyBoolLocal("measure/cropMeasurement", false);
    }

    /**
     * Writes the "measure/minPixels" key, which getMinPixels reads back with a default of 1.
     */
    public void setMinLines(int minPixels) {
        getProperties().setPropertyLocal("measure/minPixels", Integer.toString(minPixels));
    }

    public int getMinPixels() {
        return getProperties().getPropertyIntLocal("measure/minPixels", 1);
    }

    public float getMaxSignalReference() {
        // Stored as a double and narrowed to float; the default is 1.0.
        return (float) getProperties().getPropertyDoubleLocal("measure/maxSignalReference", 1.00d);
    }

    public boolean isIncludeChildObjects() {
        return getProperties().getPropertyBoolLocal("measure/includeChildObjects", false);
    }

    public void setReferenceConvertTo(RtFramePredictor.ReferenceConvertTo convertTo) {
        // Names are stored in lowercase, and getReferenceConvertTo parses the lowercase form.
        getProperties().setPropertyLocal("measure/referenceConvertTo", convertTo.name().toLowerCase());
    }

    public RtFramePredictor.ReferenceConvertTo getReferenceConvertTo() {
        // Falls back to getDefaultReferenceConvertTo, which may scan the groups for a measurement.
        return RtFramePredictor.ReferenceConvertTo
                .parse(getProperties().getPropertyLocal("measure/referenceConvertTo", getDefaultReferenceConvertTo().name().toLowerCase()));
    }

    public RtFramePredictor.ReferenceConvertTo getDefaultReferenceConvertTo() {
        // X-ray data, judged from the first measurement or else the active camera, always defaults
        // to Reflectance; other data uses the global setting.
        return isXrayData() ? RtFramePredictor.ReferenceConvertTo.Reflectance :
                BreezeProperties.getInstance().getReferenceConvertTo();
    }

    public RtFramePredictor.ReferenceConvertTo getPixelExploreReferenceConvertTo() {
        // Copies the persisted setting on first use. Later changes to the persisted setting are
        // not seen until clearPixelExploreCache resets the cache.
        if (pixelExploreReferenceConvertTo == null)
            pixelExploreReferenceConvertTo = getReferenceConvertTo();
        return pixelExploreReferenceConvertTo;
    }

    public void clearPixelExploreCache() {
        pixelExploreReferenceConvertTo = null;
    }

    public void setPixelExploreReferenceConvertTo(RtFramePredictor.ReferenceConvertTo pixelExploreReferenceConvertTo) {
        this.pixelExploreReferenceConvertTo = pixelExploreReferenceConvertTo;
    }

    public boolean isValueCorrectionPixels() {
        return getProperties().getPropertyBoolLocal("measure/applyValueCorrection", true);
    }

    public SpatialDescriptor.SiUnit getDefaultUnit() {
        return SpatialDescriptor.SiUnit.parse(getProperties().getPropertyLocal("measure/defaultUnit", BreezeProperties.getInstance().getDefaultUnit().name()));
    }

    public void setColorScale(VisualisationNode.ColorScale colorScale) {
        // The name goes into the node's text and the reverse flag into its "reverse" attribute;
        // getColorScale reads both back from the same node.
        Node node = getProperties().getPropertyNodeLocal("visualisation/colorScale");
        node.setTextContent(colorScale.name);
        XmlParserHelper.setAttribute(node, "reverse", colorScale.reverse);
    }

    public VisualisationNode.ColorScale getColorScale() {
        return new VisualisationNode.ColorScale(getProperties().getPropertyNodeLocal("visualisation/colorScale"));
    }

    public FileImageWriter.ImageHistogram getHistogramSettings() {
        return new FileImageWriter.ImageHistogram(this);
    }

    public void setImageHistogramPerctage(double value) {
        getProperties().setPropertyLocal("visualisation/imageHistogramPercentage", RtDataFormat.toString(value));
    }

    public double getImageHistogramPerctage() {
        // Defaults to 0.01 when the key is missing.
        return getProperties().getPropertyDoubleLocal("visualisation/imageHistogramPercentage", 0.01);
    }

    public void setImageHistogramBucketSize(int value) {
        getProperties().setPropertyLocal("visualisation/imageHistogramBucketSize", RtDataFormat.toString(value));
    }

    public int getImageHistogramBucketSize() {
        // Defaults to 10000 buckets.
        return getProperties().getPropertyIntLocal("visualisation/imageHistogramBucketSize", 10000);
    }

    public void setImageHistogramStrechAll(boolean value) {
        getProperties().setPropertyLocal("visualisation/imageHistogramStrechAll", Boolean.toString(value));
    }

    public boolean getImageHistogramStrechAll() {
        return getProperties().getPropertyBoolLocal("visualisation/imageHistogramStrechAll", true);
    }

    public void setImageHistogramNormalizeMin(boolean value) {
        getProperties().setPropertyLocal("visualisation/imageHistogramNormalizeMin", Boolean.toString(value));
    }

    public boolean getImageHistogramNormalizeMin() {
        return getProperties().getPropertyBoolLocal("visualisation/imageHistogramNormalizeMin", true);
    }

    public void setImageHistogramRange(String value) {
        getProperties().setPropertyLocal("visualisation/imageHistogramRange", value);
    }

    public String getImageHistogramRange() {
        return getProperties().getPropertyLocal("visualisation/imageHistogramRange", "");
    }

    public void setImageHistogramEnable(boolean enable) {
        getProperties().setPropertyLocal("visualisation/imageHistogramEnable", Boolean.toString(enable));
    }

    public boolean getImageHistogramEnable() {
        return getProperties().getPropertyBoolLocal("visualisation/imageHistogramEnable", true);
    }

    public void setImageHistogramMinBands(int minBands) {
        getProperties().setPropertyLocal("visualisation/imageHistogramMinBands", RtDataFormat.toString(minBands));
    }

    public int getImageHistogramMinBands() {
        // The minimum band count defaults to the global setting, not to a fixed number.
        return getProperties().getPropertyIntLocal("visualisation/imageHistogramMinBands", BreezeProperties.getInstance().getMinBandsCountForHistogram());
    }

    public int getDefaultReduce() {
        // Defaults to 0.
        return getProperties().getPropertyIntLocal("visualisation/reduce", 0);
    }

    public void setDefaultReduce(int reduce) {
        getProperties().setPropertyLocal("visualisation/reduce", String.valueOf(reduce));
    }

    public String getVisualisationDirection() {
        // Direction defaults come from the global properties, so workflows without their own value
        // follow global changes.
        return getProperties().getPropertyLocal("visualisation/direction",
                BreezeProperties.getInstance().getVisualisationDirection());
    }

    public String getVisualisationHorizontalDirection() {
        return getProperties().getPropertyLocal("visualisation/horizontalDirection",
                BreezeProperties.getInstance().getVisualisationHorizontalDirection());
    }

    public String getVisualisationVerticalDirection() {
        return getProperties().getPropertyLocal("visualisation/verticalDirection",
                BreezeProperties.getInstance().getVisualisationVerticalDirection());
    }

    public boolean getObjectBorder() {
        return getProperties().getPropertyBoolLocal("visualisation/objectBorder", true);
    }

    public void setObjectBorder(boolean value) {
        getProperties().setPropertyBoolLocal("visualisation/objectBorder", value);
    }

    public boolean getShowBackground() {
        return getProperties().getPropertyBoolLocal("visualisation/showBackground", true);
    }

    public void setShowBackground(boolean value) {
        getProperties().setPropertyBoolLocal("visualisation/showBackground", value);
    }

    @Override
    public String getDescription() {
        return getProperties().getPropertyLocal("measure/description", "");
    }

    public void setModellingExplorePixel(boolean value) {
        getProperties().setPropertyBoolLocal("model/explorePixelPca", value);
    }

    public boolean getModellingExplorePixel() {
        return getProperties().getPropertyBoolLocal("model/explorePixelPca", false);
    }

    public void setDescriptorExplorePixel(boolean value) {
        getProperties().setPropertyBoolLocal("model/explorePixelDescriptor", value);
    }

    public boolean getDescriptorExplorePixel() {
        return getProperties().getPropertyBoolLocal("model/explorePixelDescriptor", false);
    }

    public void setExplorePixelFilter(String value) {
        getProperties().setPropertyLocal("model/explorePixelFilter", value);
    }

    public String getExplorePixelFilter() {
        return getProperties().getPropertyLocal("model/explorePixelFilter", "");
    }

    public void setExploreFilter(String value) {
        getProperties().setPropertyLocal("model/exploreFilter", value);
    }

    public String getExploreFilter() {
        return getProperties().getPropertyLocal("model/exploreFilter", "");
    }

    public double getModellingDefaultExcludeWavelengthsBeginningPercent() {
        // A value in the first measurement's metadata takes precedence over the workflow property,
        // which in turn takes precedence over the global default.
        Double percent = getExcludePercent("ExcludeWavelengthsBeginningPercent");
        if (percent != null) {
            return percent;
        }
        return getProperties().getPropertyDoubleLocal("model/excludeWavelengthsBeginningPercent",
                BreezeProperties.getInstance().getModellingDefaultExcludeWavelengthsBeginningPercent());
    }

    public double getModellingDefaultExcludeWavelengthsEndPercent() {
        Double percent = getExcludePercent("ExcludeWavelengthsEndPercent");
        if (percent != null) {
            return percent;
        }
        return getProperties().getPropertyDoubleLocal("model/excludeWavelengthsEndPercent",
                BreezeProperties.getInstance().getModellingDefaultExcludeWavelengthsEndPercent());
    }

    private Double getExcludePercent(String name) {
        // Returns null when no measurement has data or its metadata lacks the named number.
        Measurement measurement = getFirstMeasurementWithData();
        if (measurement != null) {
            Double percent = measurement.getMetaProperties().getMetaNumberNullIfMissing(name);
            if (percent != null) {
                return percent;
            }
        }
        return null;
    }

    public void setModellingExplorePixelSnv(boolean value) {
        getProperties().setPropertyBoolLocal("model/explorePixelSnv", value);
    }

    public boolean getModellingExplorePixelSnv() {
        return getProperties().getPropertyBoolLocal("model/explorePixelSnv", false);
    }

    public void setModellingExploreSnv(boolean value) {
        getProperties().setPropertyBoolLocal("model/exploreSnv", value);
    }

    public boolean getModellingExploreSnv() {
        // Unlike the pixel-level SNV flag, this one defaults to true.
        return getProperties().getPropertyBoolLocal("model/exploreSnv", true);
    }

    public int getSegmentationLevel() {
        return getVisualisationNode().getSegmentationLevel();
    }

    public String getSegmentationHashId() {
        return getVisualisationNode().getSegmentationHashId();
    }

    public String getStrayLightFile() {
        return getProperties().getPropertyLocal("measure/strayLightFile", "");
    }

    public int getMaxSaturatedBand() {
        // Defaults to 5.
        return getProperties().getPropertyIntLocal("measure/maxSaturatedBand", 5);
    }

    public boolean useDarkRefAfter() {
        return getProperties().getPropertyBoolLocal("measure/useDarkRefAfter", true);
    }

    public boolean getDepthRegistration() {
        return getProperties().getPropertyBoolLocal("measure/depthRegistration", false);
    }

    public SegmentationNodeList getSegmentationNodes() {
        // Uses the level and hash id selected in the visualisation node.
        return getSegmentationNodes(getSegmentationLevel(), getSegmentationHashId());
    }

    public SegmentationNodeList getSegmentationNodes(int segmentationLevel) {
        // A null hash id is passed on to filter; how filter treats null is left to
        // SegmentationNodeList.
        return getSegmentationNodes(segmentationLevel, null);
    }

    public SegmentationNodeList getSegmentationNodes(int segmentationLevel, String segmentationHashId) {
        return SegmentationNode.getNodesAtLevel(getRoot(), segmentationLevel).filter(segmentationHashId);
    }

    public boolean isCompressReferences() {
        return getProperties().getPropertyBoolLocal("measure/compressReferences", BreezeProperties.getInstance().useCompressedReferences());
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setStudyId(String studyId) {
        getProperties().setPropertyLocal("studyId", studyId);
    }

    @Override
    public String getStudyId() {
        if (getType().equals(WorkflowType.Record)) {
            return getUid();
        }

        String studyId = getProperties().getPropertyLocal("studyId", "");
        if (studyId != null && studyId.length() > 0)
            return studyId;
        return "";
    }

    public WorkflowType getType() {
        // Decided only by the parent folder's name, ignoring case. For example, a workflow in a
        // folder named "play" gives Play. Any other name, or no parent folder at all, gives
        // Record.
        File folder = getFolder();
        if (folder != null) {
            File parentFile = folder.getParentFile();
            if (parentFile != null) {
                String name = parentFile.getName();
                if (name.equalsIgnoreCase("record"))
                    return WorkflowType.Record;
                if (name.equalsIgnoreCase("play"))
                    return WorkflowType.Play;
            }
        }
        return WorkflowType.Record;
    }

    public boolean partOfStudy(String studyId) {
        //lookup in properties. Fix if missing!
        String propertyStudyId = getStudyId();
        if (studyId.equals(propertyStudyId)) {
            return true;
        }
        //check if we have it in the analysis
        if (partOfStudy(getRoot(), studyId)) {
            if (propertyStudyId.length() == 0) {
                setStudyId(studyId);
                save();
            }
            return true;
        }
        return false;
    }

    private boolean partOfStudy(FunctionTreeNode node, String studyId) {
        // Depth-first search that stops at the first node whose analysis in the master cache
        // belongs to the study. Disabled nodes are searched too.
        BasicAnalyse analyse = BreezeMasterCache.getInstance().getAnalyseList().byId(node.getAnalyseUid());
        if (analyse != null && analyse.partOfStudy(studyId))
            return true;
        for (FunctionTreeNode child : node.getChildList()) {
            if (partOfStudy(child, studyId))
                return true;
        }
        return false;
    }

    @Override
    public CommentList getComments() {
        return comments;
    }

    @Override
    public XmlProperties getProperties() {
        return properties;
    }

    @Override
    public String getName() {
        return this.entryData.getName();
    }

    @Override
    public EntryData getEntryData() {
        return entryData;
    }

    @Override
    public String getUid() {
        return entryData.getUid();
    }

    @Override
    public boolean applyChangesNeeded() {
        return false;
    }

    @Override
    public boolean isGrayed() {
        return false;
    }

    public Group createDefaultGroup() {
        // The group is saved only after addChild has set this workflow as its parent.
        Group group = new Group("Group", this);
        addChild(group);
        group.save();
        return group;
    }

    @Override
    public void rename(String newName) throws IOException {
        // Cached measurements are dropped before the folder is renamed on disk through the entry
        // data.
        Measurement.clearFromCache(this);
        this.entryData.rename(newName, getFolder(), parentFolder);
    }

    public List<Measurement> getAllMeasurements() {
        // Lists measurements group by group, in each group's own order.
        ArrayList<Measurement> list = new ArrayList<>();
        for (Group group : getChildList()) {
            list.addAll(group.getChildList());
        }
        return list;
    }

    public Measurement getFirstMeasurementWithDataCheckStudyContext() {
        // Falls back to the workflow registered under this workflow's study id. The workflow
        // itself is skipped, so it is never searched twice.
        Measurement measurement = getFirstMeasurementWithData();
        if (measurement != null)
            return measurement;

        BasicWorkflow study = BasicMasterCache.getInstance().getStudyList().byId(getStudyId());
        if (study != this && study instanceof Workflow workflow)
            return workflow.getFirstMeasurementWithData();
        return null;
    }

    public Measurement getFirstMeasurementWithData() {
        // Returns the first group, in child order, that reports a measurement with data.
        for (Group group : getChildList()) {
            Measurement measurement = group.getFirstMeasurementWithData();
            if (measurement != null)
                return measurement;
        }
        return null;
    }

    public SampleSegmentationColumn getSamples(int segmentationLevel) {
        // Collects the samples of every group at one segmentation level into a single column.
        SampleSegmentationColumn samples = new SampleSegmentationColumn();
        for (Group group : getChildList()) {
            samples.addAll(group.getSamples(segmentationLevel));
        }
        return samples;
    }

    public SampleSegmentationColumn getSamples(String uid) {
        SampleSegmentationColumn samples = new SampleSegmentationColumn();
        for (Group group : getChildList()) {
            samples.addAll(group.getSamples(uid));
        }
        return samples;
    }

    public static WorkflowType getType(Object entryData) {
        // Returns None when the object cannot be resolved to a workflow.
        Workflow workflow = getWorkflow(entryData);
        if (workflow != null)
            return workflow.getType();
        return WorkflowType.None;
    }

    public static Workflow getWorkflow(Object entryData) {
        // Resolves a workflow from a workflow, group, measurement, sample, analysis or function
        // tree node. Any other object, including null, gives null because instanceof fails.
        if (entryData instanceof Workflow workflow)
            return workflow;
        if (entryData instanceof Group group)
            return group.getParent();
        if (entryData instanceof Measurement measurement)
            return measurement.getWorkflow();
        if (entryData instanceof Sample sample)
            return sample.measurement().getWorkflow();
        if (entryData instanceof Analyse analyse)
            return analyse.getWorkflowElseNull();
        if (entryData instanceof FunctionTreeNode node)
            return AbstractBreezeFunction.getWorkflowFromNode(node);
        return null;
    }
    
    public boolean isXrayData() {
        // Without any measurement, the active camera decides.
        Measurement firstMeasurementWithData = getFirstMeasurementWithData();
        if (firstMeasurementWithData != null)
            return firstMeasurementWithData.isXrayData();
        return Camera.isXray(HardwareRegistry.getInstance().getActiveCamera());
    }

    public MaxSignal getMaxSignalOrNull() {
        Measurement firstMeasurementWithData = getFirstMeasurementWithData();
        if (firstMeasurementWithData != null)
            return firstMeasurementWithData.getMaxSignal();
        return null;
    }

    public MaxSignal getMaxSignalForVisualizationOrNull(String convertToStr) {
        // X-ray data is capped at Short.MAX_VALUE (32767). Modes that convert by references use 1,
        // and all others use the first measurement's max signal, or null when there is none.
        if (isXrayData()) {
            return new MaxSignal(Short.MAX_VALUE); //cap it
        }

        RtFramePredictor.ReferenceConvertTo convertTo = RtFramePredictor.ReferenceConvertTo.parse(convertToStr);
        if (convertTo.useReferences()) {
            return new MaxSignal(1f);
        }
        return getMaxSignalOrNull();
    }

    public void clearChildList() {
        // The next getChildList call reads the groups from disk again.
        childList = null;
    }

    @Override
    public List<Group> getChildList() {
        if (childList == null) {
            childList = new ArrayList<>();
            for (File groupFolder : new SortedFileList.SortedFolderList(getFolder())) {
                try {
                    addChild(new Group(groupFolder, this));
                } catch (XmlParserHelper.XmlFileNotFoundException ignored) {
                    // folders without a group file are skipped
                }
            }
        }
        return childList;
    }

    public void insertChild(Group group) {
        // Sets the parent and puts the group first; addChild appends it at the end instead.
        group.setParent(this);
        getChildList().add(0, group);
    }

    @Override
    public Group addChild(Group group) {
        group.setParent(this);
        getChildList().add(group);
        return group;
    }

    public Group getChild(int i) {
        // Indexes into the lazily loaded list, so an index out of range throws
        // IndexOutOfBoundsException.
        return getChildList().get(i);
    }

    @Override
    public int getChildCount() {
        return getChildList().size();
    }

    @Override
    public Workflow getParent() {
        return null;
    }

    @Override
    public void removeChild(Group child) {
        getChildList().remove(child);
    }

    @Override
    public int getChildIndex(Group child) {
        return getChildList().indexOf(child);
    }

    public List<BasicAnalyse> getConnectedAnalysis() {
        return getConnectedAnalysis(true);
    }

    public List<BasicAnalyse> getConnectedAnalysis(boolean includeExcluded) {
        return getConnectedAnalysis(includeExcluded, true);
    }

    public List<BasicAnalyse> getConnectedAnalysis(boolean includeExcluded, boolean includeRtAnalyse) {
        // Resolves each uid against the analysis list first and then, if allowed, against the
        // real-time analysis list. Uids found in neither list are dropped, and the tree's
        // depth-first order is kept.
        List<BasicAnalyse> connectedAnalysis = new ArrayList<>();
        for (String uid : addConnectedAnalysisUid(this, includeExcluded)) {
            BasicAnalyse analyse = BreezeMasterCache.getInstance().getAnalyseList().byId(uid);
            if (analyse != null)
                connectedAnalysis.add(analyse);
            else if(includeRtAnalyse) {
                analyse = BreezeMasterCache.getInstance().getRtAnalyseList().byId(uid);
                if (analyse != null)
                    connectedAnalysis.add(analyse);
            }
        }
        return connectedAnalysis;
    }

    public List<BasicAnalyse> getAnalysisFromStudyId() {
        // Includes every analysis whose study id equals this workflow's; Record workflows match on
        // their uid.
        ArrayList<BasicAnalyse> list = new ArrayList<>();
        String studyId = this.getStudyId();
        for (Analyse analyse : BreezeMasterCache.getInstance().getAnalyseList()) {
            if (studyId.equals(analyse.getStudyId())) {
                list.add(analyse);
            }
        }
        return list;
    }

    /**
     * Gets first band, last band and max signal of a workflow
     *
     * @return [first band, last band, max signal]
     */
    public float[] getBandValues() {
        // Uses the first measurement with data. The third entry is 0 when no max signal is stored,
        // and the whole result is null when no measurement exists.
        Measurement measurement = getFirstMeasurementWithData();
        if (measurement != null) {
            BandNames bandNames = measurement.getBandNames();
            float firstBandNumber = bandNames.getValue(0);
            float lastBandNumber = bandNames.getValue(bandNames.size() - 1);
            MaxSignal maxSignal = measurement.getMetaProperties().getMaxSignal(null);
            return new float[]{
                    firstBandNumber,
                    lastBandNumber,
                    maxSignal != null ? maxSignal.value : 0};
        }
        return null;
    }

    public static List<String> addConnectedAnalysisUid(Workflow workflow, boolean includeExcluded) {
        // Collects distinct analysis uids from the analysis tree, starting at the root.
        List<String> uidList = new ArrayList<>();
        addConnectedAnalysisUid(workflow.getRoot(), uidList, includeExcluded);
        return uidList;
    }

    private static void addConnectedAnalysisUid(FunctionTreeNode node, List<String> uidList, boolean includeExcluded) {
        // A failure to read the uid is ignored for disabled nodes. For enabled nodes it is
        // rethrown, wrapped with the node when the node has an id.
        try {
            String uid = node.getAnalyseUid();
            if (uid != null && !uidList.contains(uid))
                uidList.add(uid);
        } catch (Exception e) {
            if (node.isEnabled()) {
                if (node instanceof FunctionTreeNodeWithId fwi)
                    throw new FunctionTreeNodeWithId.MethodException(e.getMessage(), e, fwi);
                throw e;
            }
        }
        for (FunctionTreeNode child : node.getChildList()) {
            // Skipping a disabled child also skips its whole subtree, unless excluded nodes are
            // included. The root itself is always visited.
            if (!child.isEnabled() && !includeExcluded)
                continue;
            addConnectedAnalysisUid(child, uidList, includeExcluded);
        }
    }

    public HighlighedSamples getHighlighedSamples() {
        return this.highlighedSamples;
    }

    public List<Logging> getLoggins() {
        // Returns a new fixed-size list with the two depth entries on each call.
        return Arrays.asList(new Logging("startDepth"), new Logging("endDepth"));
    }

    public Group getGroupById(String id) {
        // Returns the first group whose uid matches; null entries are skipped.
        for (Group group : getChildList()) {
            if (group != null && group.getUid().equals(id))
                return group;
        }
        return null;
    }

    public Group getGroupByName(String name) {
        for (Group group : getChildList()) {
            if (group != null && group.getName().equals(name))
                return group;
        }
        return null;
    }

    @Override
    public Entry.EntryType getEntryType() {
        return Entry.EntryType.Workflow;
    }

    /**
     * Set of samples the user has highlighted. Membership follows Sample equality, so a reloaded
     * measurement's new sample objects must be matched again through update(List).
     */
    public static class HighlighedSamples {

        private final HashSet<Sample> samples = new HashSet<>();

        public void add(Sample sample) {
            samples.add(sample);
        }

        public void remove(Sample sample) {
            samples.remove(sample);
        }

        public boolean contains(Sample sample) {
            return samples.contains(sample);
        }

        /**
         * Adds the sample when highlight is true, otherwise removes it.
         */
        public void update(Sample sample, boolean highlight) {
            if (highlight)
                samples.add(sample);
            else
                samples.remove(sample);
        }

        public List<Sample> getSamples() {
            // Returns a copy, so callers may change the set while iterating the result.
            return new ArrayList<>(samples);
        }

        public void update(List<Measurement> measurements) {
            // Iterates a copy because samples are removed and added during the loop. Samples of
            // measurements not in the list keep their entries.
            for (Sample sample : getSamples()) {
                Measurement measurement = getById(measurements, sample.measurement().getUid());
                if (measurement != null) {
                    // The old sample is always removed; if no shape in the reloaded measurement
                    // matches, the sample is no longer highlighted.
                    remove(sample);
                    Rectangle b1 = sample.getSamplePath().getOrCreateGeneralPath().getBounds();
                    SampleSegmentationColumn samplesAtLevel = measurement.getSamples(sample.getSegmentationLevel());
                    for (Sample sampleAtLevel : samplesAtLevel) {
                        Rectangle b2 = sampleAtLevel.getSamplePath().getOrCreateGeneralPath().getBounds();
                        // A match needs identical bounds. For example, an old sample at x 10, y
                        // 20, 5 by 5 matches only a new sample at that same level whose path
                        // bounds are exactly 10, 20, 5, 5.
                        if (b1.x == b2.x && b1.y == b2.y && b1.width == b2.width && b1.height == b2.height) {
                            add(sampleAtLevel);
                            break;
                        }
                    }
                }
            }
        }

        private static Measurement getById(List<Measurement> measurements, String id) {
            for (Measurement measurement : measurements) {
                if (measurement.getUid().equals(id))
                    return measurement;
            }
            return null;
        }
    }

    /**
     * A named log channel; formatName turns the raw name into a display label.
     */
    public static record Logging(String name) {

        public String formatName() {
            return StringHelper.formatLabel(name);
        }
    }

    public static Workflow createWorkflow(String name) {
        // Creates the workflow under the workspace record path, adds the default "None" evaluation
        // tree directly, and saves it, so the new workflow.xml already contains that tree and the
        // change index becomes 1.
        final Workflow workflow = new Workflow(name, WorkspaceManager.getInstance().getWorkspace().getRecordPath());
        FunctionTreeList defaultTreeList = workflow.getContextHolder().getFunctionTreeList("workflow");
        EvaluationTree evalTree = new EvaluationTree();
        FunctionTreeNode root =  FunctionHelper.createDefaultFunction("None");
        evalTree.setRoot(root);
        defaultTreeList.addChild(evalTree);
        workflow.save();
        return workflow;
    }
}
