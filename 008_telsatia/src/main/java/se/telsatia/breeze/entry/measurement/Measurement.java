/*
 * Represents one measurement entry kept in its own folder below a parent Group, with its state
 * stored in a measurement XML file. The file constructor or reload reads that state, and save
 * writes it back; save and reload both increment changeIndex. Raw data, the white and dark
 * spectral references, the thumbnail path and the warning list are created on first access and
 * cached in fields. clearFilesCache, clearCache and resetWarning drop these caches, so the next
 * access rebuilds them from disk. Samples sit below a single RootSample. Camera type, baseline
 * offset, integration time and similar settings are read from metadata values.
 */
package se.telsatia.breeze.entry.measurement;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.backend.tree.groupandmeasurementtree.GroupAndMeasurementDefaultFunctionTreeListMap;
import se.telsatia.breeze.common.entry.ObjectWithChildren;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluateResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorHolder;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.usgs.CoreReg;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.ExtraHeaderValues;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.Description;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.BreezeRecycleBin;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.MeasurementOrSample;
import se.telsatia.breeze.entry.comment.CommentList;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.DefaultXmlProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MetaInterface;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.breeze.util.raw.LiveRawFile;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

/**
 * To tree views the measurement has at most one child, the RootSample; the real sample hierarchy
 * hangs below that root.
 */
public class Measurement implements ObjectWithChildren<BasicSample>, Entry, MeasurementOrSample, DescriptorInterface, MetaInterface {
    /**
     * Holds the name, uid and XML attributes; getName, getUid, rename and toString all read or
     * change it.
     */
    private final EntryData entryData;
    @Getter
    private final MetaDataProperties metaProperties = new MetaDataProperties();
    private final CommentList comments = new CommentList();
    /**
     * The root element is named settings, which is the same node name the file constructor and
     * reload look for when they parse settings.
     */
    private final DefaultXmlProperties properties = new DefaultXmlProperties("settings");
    /**
     * Given this measurement as its owner; reload clears it before it parses descriptors again.
     */
    private final DescriptorHolder descriptorHolder = new DescriptorHolder(this);
    private final String baseName = "measurement";
    private final String baseExt = "raw";
    @Getter
    @Setter
    private Group parent;
    /**
     * Null means not yet computed. getWarnings fills it on demand and resetWarning sets it back to
     * null.
     */
    private List<EvaluateResult> warnings = null;
    /**
     * Stays null after the name-based constructors. The file constructor always installs a root,
     * and reload may replace it.
     */
    private RootSample rootSample;
    /**
     * Built by rawFile() on demand. It also stays null when the raw file cannot be found, so every
     * later call tries again.
     */
    private RawFile rawFile;
    /**
     * Set once by getTimestamp and never cleared afterwards.
     */
    private Timestamp timestamp;
    @Getter
    private int changeIndex;
    /**
     * Cached location of the thumbnail. clearThumbnail, deleteThumbnail and clearPrediction null
     * it so it is resolved again.
     */
    private File thumbnailFile;
    /**
     * These four reference caches are null until their accessors run. When a file is missing, the
     * accessor stores an Empty variant, so the lookup is not repeated until clearFilesCache runs.
     */
    private SpectralReference.WhiteReference whiteReference;
    private SpectralReference.DarkReference darkReference;
    private SpectralReference.DarkReferenceAfter darkReferenceAfter;
    private SpectralReference.DarkReferenceWr darkReferenceWr;
    /**
     * Replaced when a depth node is parsed, and written by save only when it has data.
     */
    @Getter
    private CoreReg coreReg = new CoreReg();
    @Setter
    @Getter
    private boolean cachedCleared;

    public final List<Sample> sampleAreas = new ArrayList<>();

    /**
     * Asks the group for its next measurement name and then uses the name-based constructor.
     */
    public Measurement(Group group) {
        this(group.nextMeasurementName(), group);
    }

    /**
     * The folder handed to EntryData is the parent group's folder.
     */
    public Measurement(String name, Group parent) {
        entryData = new EntryData(this, name, parent.getFolder());
        setParent(parent);
    }

    /**
     * Leaves the parent null, so getWorkflow returns null for this instance.
     */
    public Measurement(String name, File standalonePath) {
        entryData = new EntryData(this, name, standalonePath);
    }

    public Measurement(File file, Group parent) {
        // The parent must be set before parsing, because the samples branch calls getWorkflow and
        // hasData, and both resolve through the parent.
        setParent(parent);
        // Starts from the folder name; setAttributesAndNewName then applies the attributes read
        // from the XML root.
        entryData = new EntryData(file.getName());
        // The root element may be named measurement or sample.
        Node measurementNode = XmlParserHelper.parseXMLRoot(getMeasurementXml(file), "measurement", "sample");
        entryData.setAttributesAndNewName(measurementNode, null);
        boolean hasSettings = false;
        NodeList childNodes = measurementNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            // Child names are matched after lower-casing, and unknown children are ignored. When
            // more than one samples or grid node appears, the last one decides the root sample.
            switch (node.getNodeName().toLowerCase()) {
                case "metadata" -> getMetaProperties().parseMetadata(this, node);
                case "samples" -> replaceRootSample(parseSamples(node, getWorkflow()));
                // The grid node only counts when it contains a samples node; otherwise it leaves
                // the root untouched.
                case "grid" -> { // samples nested inside a grid node
                    Node samples = XmlParserHelper.getNode(node, "samples", null);
                    if (samples != null) {
                        replaceRootSample(parseSamples(samples, getWorkflow()));
                    }
                }
                // Passes false, so loading only syncs the shared category factors and does not
                // update the template analysis.
                case "variables" -> syncCategoryVariables(node, false);
                case "comments" -> getComments().parseComments(node);
                case "settings" -> {
                    //noinspection ConstantConditions
                    getProperties().setRootProperty(node);
                    // Recorded so that ensureThatSettingsExists knows whether the file already
                    // carried settings.
                    hasSettings = true;
                }
                case "descriptors" ->
                        getDescriptorHolder().parseResults(node, GroupAndMeasurementDefaultFunctionTreeListMap.getInstance().getFunctionTreeList("measurement"));
                // A depth node replaces the empty CoreReg created at field initialisation.
                case "depth" -> coreReg = new CoreReg(node);
                default -> {
                }
            }
        }
        // Happens when there is no samples node, or the samples node holds no sample nodes,
        // because parseSamples then returns null.
        if (rootSample == null) {//to be able to have children
            replaceRootSample(new RootSample());
        }
        XmlProperties.ensureThatSettingsExists(getProperties(), measurementNode, hasSettings);
    }

    public String getBaseName() {
        return baseName;
    }

    public String getBaseExt() {
        return baseExt;
    }

    /**
     * Requires a parent; returns the position that the group reports for this entry.
     */
    public int getIndexWithinGroup() {
        return getParent().getChildIndex(this);
    }

    /**
     * The standalone measurement overrides this to return the XML file it located, which is not
     * always named measurement.xml.
     */
    protected File getMeasurementXml(File folder) {
        return new File(folder, "measurement.xml");
    }

    /**
     * Returns silently when the XML file is gone. Only sections found in the file are applied, so
     * missing metadata, variables, samples or settings leave the current state unchanged.
     * Descriptors, however, are always cleared first.
     */
    public void reload(boolean updateTemplateAnalyse) {
        File xml = getMeasurementXml(getFolder());
        if (!FileHelper.exists(xml)) {
            return;
        }
        Node measurementNode = XmlParserHelper.parseXMLRoot(xml, "measurement", "sample");
        entryData.reload(measurementNode);
        List<Node> metaDataNode = XmlParserHelper.getNodeList(measurementNode, "metadata");
        if (!metaDataNode.isEmpty()) {
            MetaDataProperties metaProperties = getMetaProperties();
            // Clearing before parsing removes keys that are no longer present in the file.
            metaProperties.clear();
            metaProperties.parseMetadata(this, metaDataNode.getFirst());
        }
        List<Node> variablesNode = XmlParserHelper.getNodeList(measurementNode, "variables");
        if (!variablesNode.isEmpty()) {
            syncCategoryVariables(variablesNode.getFirst(), updateTemplateAnalyse);
        }

        List<Node> rootSampleNodes = XmlParserHelper.getNodeList(measurementNode, "samples");
        if (!rootSampleNodes.isEmpty()) {
            // Only a top-level samples node is read here; a samples node inside a grid node is not
            // looked at by reload.
            replaceRootSample(parseSamples(rootSampleNodes.getFirst(), getWorkflow()));
        }
        // Cleared even when no descriptors node exists, so a file without descriptors ends with an
        // empty holder.
        descriptorHolder.clear();
        List<Node> descriptorNode = XmlParserHelper.getNodeList(measurementNode, "descriptors");
        if (!descriptorNode.isEmpty()) {
            descriptorHolder.parseResults(descriptorNode.getFirst(), GroupAndMeasurementDefaultFunctionTreeListMap.getInstance().getFunctionTreeList("measurement"));
        }

        List<Node> settingsNode = XmlParserHelper.getNodeList(measurementNode, "settings");
        // Without a settings node, the current settings are kept.
        if (!settingsNode.isEmpty()) {
            getProperties().setRootProperty(settingsNode.getFirst());
        }
        // Warnings depend on data and metadata that may just have changed, so they are recomputed
        // on their next access.
        resetWarning();
        changeIndex++;
    }

    /**
     * Only children named qualitative are passed on; each one is synced into the shared category
     * factors, with updateTemplateAnalyse forwarded unchanged.
     */
    private void syncCategoryVariables(Node variablesNode, boolean updateTemplateAnalyse) {
        NodeList qualitativeList = variablesNode.getChildNodes();
        for (int j = 0; j < qualitativeList.getLength(); j++) {
            final Node node = qualitativeList.item(j);
            if (node.getNodeName().equals("qualitative")) {
                //noinspection ConstantConditions
                CategoryFactor.syncAnalyseCategoryFactor(qualitativeList.item(j), updateTemplateAnalyse);
            }
        }
    }

    /**
     * The result depends on how many sample nodes there are. For three nodes, a new RootSample is
     * created, bound to the raw file when data exists, and receives three child Samples. For
     * exactly one node, that node becomes the root itself. For none, the method returns null and
     * the caller keeps or installs another root.
     */
    private RootSample parseSamples(Node samples, Workflow workflow) {
        List<Node> sampleNodes = XmlParserHelper.getNodeList(samples, "sample");
        RootSample rootSample;
        if (sampleNodes.size() > 1) {
            rootSample = hasData() ? new RootSample(rawFile()) : new RootSample();
            for (Node node : sampleNodes) {
                rootSample.addChild(new Sample(workflow, node, rootSample));
            }
        } else if (sampleNodes.size() == 1) {
            rootSample = new RootSample(workflow, sampleNodes.getFirst());
        } else {
            rootSample = null;
        }
        return rootSample;
    }

    @Override
    public boolean applyChangesNeeded() {
        // Without raw data the answer is false, whatever the stored flag says.
        return hasData() ? isApplyChangesNeeded() : false;
    }

    public void setApplyChangedNeeded(boolean applyChangesNeeded) {
        // Stored in the settings properties under the key changed; isApplyChangesNeeded reads it
        // back and defaults to false when it is unset.
        getProperties().setPropertyBoolLocal("changed", applyChangesNeeded);
    }

    public boolean isApplyChangesNeeded() {
        return getProperties().getPropertyBoolLocal("changed", false);
    }

    @Override
    public String getMetaValue(String value) {
        return metaProperties.getMetaValue(value);
    }

    public boolean hasData() {
        // Both parts must hold: a RawFile object must exist, and the file it wraps must exist.
        // rawFile() returns null when the raw file could not be located.
        RawFile rawFile = rawFile();
        return rawFile != null && rawFile.exits();
    }

    public boolean hasPrediction() {
        return FileHelper.exists(getPredictionRawFile());
    }

    /**
     * Raw data takes priority; the prediction file on disk is only checked when there is no raw
     * data.
     */
    public boolean hasDataOrPrediction() {
        if (hasData()) {
            return true;
        } else {
            return hasPrediction();
        }
    }

    /**
     * A reference counts only when it is present and not empty. Because the accessors store Empty
     * variants for missing files, a missing file shows up as isEmpty. Only the white reference and
     * the first dark reference are checked. For example, a white reference that exists plus a
     * missing dark file gives OnlyWhite.
     */
    public RtFramePredictor.ReferenceType getReferenceType() {
        final SpectralReference.WhiteReference whiteReference = whiteReference();
        boolean hasWhiteReference = whiteReference != null && !whiteReference.isEmpty();
        final SpectralReference.DarkReference darkReference = darkReference();
        boolean hasDarkReference = darkReference != null && !darkReference.isEmpty();

        if (hasWhiteReference && hasDarkReference) {
            return RtFramePredictor.ReferenceType.Both;
        } else if (hasWhiteReference) {
            return RtFramePredictor.ReferenceType.OnlyWhite;
        } else if (hasDarkReference) {
            return RtFramePredictor.ReferenceType.OnlyDark;
        } else {
            return RtFramePredictor.ReferenceType.None;
        }
    }

    public boolean hasReferences() {
        // True or false is decided by the using() flag of the resolved ReferenceType.
        return getReferenceType().using();
    }

    public boolean hasBackup() {
        return getBackupFolder().exists();
    }

    public File getBackupFolder() {
        return new File(getFolder(), "backup");
    }

    public boolean hasThumbnail() {
        return FileHelper.exists(getThumbnailFile());
    }

    public boolean hasWarning() {
        // Calls getWarnings so the list is computed on demand before it is checked.
        return getWarnings() != null && !warnings.isEmpty();
    }

    public boolean hasError() {
        // Reads the field directly, so this returns false until getWarnings has filled the list.
        // An id such as E0001 counts as an error because it starts with E.
        if (warnings != null && !warnings.isEmpty()) {
            for (EvaluateResult warning : warnings) {
                if (warning.getMessageId().startsWith("E")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasCriticalWarning() {
        // Any warning whose id is not one of the two ids listed makes the result true. A list
        // holding only WM0002 entries gives false, and a list that adds any other id gives true.
        List<EvaluateResult> warnings = getWarnings();
        if (warnings == null || warnings.isEmpty()) {
            return false;
        }
        for (EvaluateResult warning : warnings) {
            String messageId = warning.getMessageId();
            if (!"WM0002".equals(messageId) && !"WM0004".equals(messageId)) {
                return true;
            }
        }
        return false;
    }

    public EvaluateResult getWarningById(String messageId) {
        // Passes the cached field, which may still be null if getWarnings has not run.
        return EvaluateResult.getWarningById(warnings, messageId);
    }

    public List<EvaluateResult> getWarnings() {
        // Computed only for non-RGB measurements with data. Otherwise the field stays null and the
        // check repeats on every call. isRgbData can reach getMaxSignal, which may save the
        // measurement when MaxSignal metadata is missing.
        if (warnings == null && hasData() && !isRgbData()) {
            warnings = GroupAndMeasurementDefaultFunctionTreeListMap.getInstance().getWarnings(this);
            // White reference warnings are appended to the same list returned by the function
            // tree.
            SpectralReference.addWarnings(whiteReference(), warnings);
        }
        return warnings;
    }

    @Override
    public boolean isGrayed() {
        // Grayed when neither raw data nor a prediction file exists.
        return !hasDataOrPrediction();
    }

    public void resetWarning() {
        warnings = null;
    }

    @Override
    public File getCustomImageFile() {
        return getThumbnailFile();
    }

    /**
     * Sets the sample's back-pointer to this measurement. A null argument is accepted and simply
     * clears the root.
     */
    public RootSample replaceRootSample(RootSample newRootSample) {
        rootSample = newRootSample;
        if (rootSample != null) {
            rootSample.setParentMeasurement(this);
        }
        return rootSample;
    }

    public RootSample getRootSample() {
        return rootSample;
    }

    /**
     * A segmentation hash id on the workflow takes priority over the numeric segmentation level.
     * Requires a workflow.
     */
    public List<Sample> getSamplesForCurrentLevel() {
        Workflow workflow = getWorkflow();
        if (workflow.getSegmentationHashId() != null) {
            return getSamples(workflow.getSegmentationHashId());
        }
        return getSamples(workflow.getSegmentationLevel());
    }

    public SampleSegmentationColumn getSamples(int segmentationLevel) {
        // The level is wrapped in an identifier with a null hash.
        return getSamples(new SegmentationIdentifier(segmentationLevel, null));
    }

    public SampleSegmentationColumn getSamples(SegmentationIdentifier segmentationIdentifier) {
        // Returns an empty column, rather than null, when there is no root sample.
        return getRootSample() != null ? getRootSample().getSamples(segmentationIdentifier) : new SampleSegmentationColumn();
    }

    public SampleSegmentationColumn getSamples(List<String> segmentationPropertyHashIds) {
        // One id is looked up directly. Several ids have their columns concatenated in list order.
        // An empty list falls into the loop and yields an empty column.
        if (segmentationPropertyHashIds.size() == 1) {
            return getSamples(segmentationPropertyHashIds.getFirst());
        } else {
            SampleSegmentationColumn res = new SampleSegmentationColumn();
            for (String hashId : segmentationPropertyHashIds) {
                res.addAll(getSamples(hashId));
            }
            return res;
        }
    }

    public SampleSegmentationColumn getSamples(String hashId) {
        // An empty hash id is treated as segmentation level 0.
        if (hashId.isEmpty()) {
            return getSamples(0);
        }
        return getRootSample() != null ? getRootSample().getSamples(hashId) : new SampleSegmentationColumn();
    }

    /**
     * With a sample, the nodes at the current level are narrowed to that sample's hash. Without a
     * sample, all segmentation nodes of the workflow are returned.
     */
    public SegmentationNodeList getSegmentationsForCurrentLevel(Sample sample) {
        Workflow workflow = getWorkflow();
        if (sample != null) {
            return workflow.getSegmentationNodes(workflow.getSegmentationLevel()).filter(sample.getSegmentationHashId());
        } else {
            return workflow.getSegmentationNodes();
        }
    }

    @Override
    public int getChildCount() {
        return hasSamples() ? 1 : 0;
    }

    @Override
    public List<BasicSample> getChildList() {
        return hasSamples() ? Collections.singletonList(getRootSample()) : List.of();
    }

    public void setChildList(List<Sample> children) {
        // Always throws, whatever the argument.
        throw new RuntimeException("setChildList is deprecated for measurement");
    }

    public boolean hasSample(Sample currentSample) {
        // Requires a root sample; hasSamples tells whether one exists.
        return getRootSample().hasSample(currentSample);
    }

    public boolean hasSamples() {
        return getRootSample() != null;
    }

    public String getPrimarySampleIdentifier() {
        // Null when there is no root sample; otherwise the root's settings name.
        return hasSamples() ? getRootSample().getSettingsName() : null;
    }

    @Override
    public boolean delete(boolean move) {
        // In-memory caches are cleared before the entry moves to the recycle bin, so the thumbnail
        // and dataset caches keep no stale entries for it.
        clearCache();
        return BreezeRecycleBin.delete(this, EntryType.Measurement, move);
    }

    public void clearCache() {
        // The order is the image cache, then the dataset cache, then this object's own file
        // caches.
        ThumbnailManager.removeMeasurementImageFromCache(this);
        DataSetCache.clear(this);
        clearFilesCache();
    }

    public void clearFilesCache() {
        // Nulling these fields makes the next call to each accessor reopen its file from disk.
        rawFile = null;
        whiteReference = null;
        darkReference = null;
        darkReferenceAfter = null;
        darkReferenceWr = null;
        clearPrediction();
    }

    public void clearPrediction() {
        // The prediction itself is not cached; this only drops the thumbnail path and raises the
        // cachedCleared flag.
        thumbnailFile = null;
        cachedCleared = true;
    }

    public String getFactorValueString() {
        // Requires the parent group to have at least one property factor; the first factor formats
        // its value for the root sample.
        return getParent().getPropertyFactors().get(0).getStringValue(getRootSample());
    }

    public File getThumbnailFile() {
        if (thumbnailFile == null) {
            // The path is resolved only once and reused until one of the clearing methods nulls
            // the field.
            thumbnailFile = new MeasurementFileLocation.Image().file(this);
        }
        return thumbnailFile;
    }

    public void clearThumbnail() {
        thumbnailFile = null;
    }

    public void deleteThumbnail() {
        // Any existing file is deleted first, and then the cached path is dropped so the next
        // lookup resolves it again.
        File thumbnailFile = getThumbnailFile();
        if (FileHelper.exists(thumbnailFile)) {
            thumbnailFile.delete();
        }
        clearThumbnail();
    }

    public File getPredictionRawFile() {
        // A new location is built on every call and is not cached. getPrediction wraps it without
        // checking that it exists.
        return new MeasurementFileLocation.Prediction().file(this);
    }

    public File getPredictionHdrFile() {
        return new MeasurementFileLocation.Prediction().header(this);
    }

    public RawFile getPrediction() {
        return new RawFileImpl(getPredictionRawFile());
    }

    @Override
    public void save() {
        // A new document is built on every save. Metadata, comments, settings, the depth data,
        // descriptors and samples are appended in that order. The descriptors element is written
        // even when empty, the depth data only when it has data, and the samples only when a root
        // exists.
        Document document = XmlParserHelper.createXMLdoc();
        Element measurementElement = XmlParserHelper.addRoot("measurement", document);
        entryData.writeXmlAttributes(measurementElement, "Measurement");
        getMetaProperties().writeMetadataToXml(measurementElement);
        getComments().addComments(measurementElement);
        XmlProperties.addProperties(getProperties(), document, measurementElement);
        if (coreReg.hasData()) {
            coreReg.writeXml(measurementElement);
        }
        getDescriptorHolder().writeResults(XmlParserHelper.addElement(measurementElement, "descriptors"));
        if (hasSamples()) {
            getRootSample().writeXml(measurementElement, getWorkflow());
        }
        XmlProperties.createDirectoriesAndOutputXML(getXml(), document);
        // Incremented after writing, so a save counts as a change just as reload does.
        changeIndex++;
    }

    @Override
    public File getXml() {
        File measurementFolder = getFolder();
        return new File(measurementFolder, "measurement.xml");
    }

    @Override
    public String toString() {
        // The fallback order is: a non-empty name, then the root sample's settings name, then a
        // non-empty uid, and finally the default Object text.
        String name = entryData.getName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        final String primarySampleIdentifier = getPrimarySampleIdentifier();
        if (primarySampleIdentifier != null) {
            return primarySampleIdentifier;
        }
        String uid = entryData.getUid();
        if (uid != null && !uid.isEmpty()) {
            return uid;
        }
        return super.toString();
    }

    public void deleteResultFiles() {
        // Either file may be missing; deleteFileIfExists ignores that case.
        deleteFileIfExists(getPredictionRawFile());
        deleteFileIfExists(getPredictionHdrFile());
    }

    private void deleteFileIfExists(File toDelete) {
        // A missing file is ignored because it may never have been created or may already be gone.
        // Any other IOException is rethrown unchecked.
        try {
            Files.delete(toDelete.toPath());
        } catch (NoSuchFileException x) {
            //no such error when it is previous successfully removed or file never created
        } catch (IOException x) {
            // permission problem / unable to delete
            throw new RuntimeException(x);
        }
    }

    public RawFile rawFileThrowIfNotExists() {
        // Only the null case is checked; a RawFile whose file no longer exists is still returned.
        RawFile rawFile = rawFile();
        if (rawFile == null) {
            throw new ErrorHandler.InformationMessageException("No raw file found for measurement: " + this);
        } else {
            return rawFile;
        }
    }

    public RawFile rawFile() {
        if (rawFile == null) {
            // When the file is not found the field stays null, so each later call tries again,
            // unlike the reference accessors.
            try {
                rawFile = new LiveRawFile(this, new MeasurementFileLocation.Raw());
            } catch (FileNotFoundException ignored) {
            }
        }
        return rawFile;
    }

    public RawFile cachedRawFile(FrameListFromRaw.Reduce reduce) {
        // Not stored in a field; each call opens a new CachedRawFile using the given reduce mode.
        // A missing file becomes an unchecked exception.
        try {
            return new CachedRawFile(this, new MeasurementFileLocation.Raw(), reduce);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public SpectralReference.WhiteReference whiteReference() {
        // When the file is missing, an EmptyWhiteReference is cached and returned, so callers
        // never receive null.
        if (whiteReference == null) {
            try {
                return whiteReference = new SpectralReference.WhiteReference(this);
            } catch (FileNotFoundException e) {
                return whiteReference = new SpectralReference.EmptyWhiteReference();
            }
        }
        return whiteReference;
    }

    public void saveNewWhiteReference(SpectralReference.WhiteReference whiteReference, Rectangle markedArea) {
        // Writes the given reference with the marked area. The cached whiteReference field is not
        // replaced here; clearFilesCache makes the next whiteReference() reload it from disk.
        whiteReference.saveToDisk(this, markedArea);
    }

    public void extractDarkReferences() {
        // The dark reference and the after-reference are extracted from the raw file, and the Wr
        // variant from the white reference. The caches are then cleared so the accessors load the
        // extracted files.
        darkReference().extract(rawFile(), this);
        darkReferenceAfter().extract(rawFile(), this);
        darkReferenceWr().extract(whiteReference(), this);
        clearFilesCache();
    }

    public SpectralReference.DarkReference darkReference() {
        // Same pattern as whiteReference. The Empty variant is cached on a missing file, so the
        // result is never null.
        if (darkReference == null) {
            try {
                return darkReference = new SpectralReference.DarkReference(this);
            } catch (FileNotFoundException e) {
                darkReference = new SpectralReference.EmptyDarkReference();
            }
        }
        return darkReference;
    }

    public SpectralReference.DarkReferenceAfter darkReferenceAfter() {
        if (darkReferenceAfter == null) {
            try {
                return darkReferenceAfter = new SpectralReference.DarkReferenceAfter(this);
            } catch (FileNotFoundException e) {
                darkReferenceAfter = new SpectralReference.EmptyDarkReferenceAfter();
            }
        }
        return darkReferenceAfter;
    }

    public SpectralReference.DarkReferenceWr darkReferenceWr() {
        if (darkReferenceWr == null) {
            try {
                return darkReferenceWr = new SpectralReference.DarkReferenceWr(this);
            } catch (FileNotFoundException e) {
                darkReferenceWr = new SpectralReference.EmptyDarkReferenceWr();
            }
        }
        return darkReferenceWr;
    }

    public List<RawFile> getRawAllFiles() {
        // List.of rejects null elements, so this needs rawFile() to be non-null. The four
        // reference accessors always return an object.
        return List.of(rawFile(), whiteReference(), darkReference(), darkReferenceAfter(), darkReferenceWr());
    }

    public void saveNewDarkReference(SpectralReference.DarkReference darkReference, Rectangle markedArea) {
        // Like saveNewWhiteReference, this leaves the cached darkReference field untouched.
        darkReference.saveToDisk(this, markedArea);
    }

    public Workflow getWorkflow() {
        // The workflow is the grandparent. It is null when the measurement has no parent group.
        Group parent1 = getParent();
        return parent1 != null ? parent1.getParent() : null;
    }

    @Override
    public File getFolder() {
        // Requires a parent. The folder is the group folder joined with the current name, so it
        // follows renames.
        return new File(getParent().getFolder(), getName());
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
        return entryData.getName();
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
    public void rename(String text) throws IOException {
        ThumbnailManager.removeMeasurementImageFromCache(this);
        if (hasData()) {
            RawHeader rawHeader = rawFile().header();
            if (FileHelper.exists(rawHeader.file())) {
                Description description = new Description(rawHeader.getDescription());
                description.set("Measurement", StringHelper.formatDescriptionText(text));
                rawHeader.setDescription(description.toString());
                rawHeader.save(new ExtraHeaderValues(rawHeader.getParser()));
            }
        }
        entryData.rename(text, getFolder(), getParent().getFolder());
        clearFilesCache();
    }

    public static Measurement createStandaloneMeasurement(File folder) {
        // Looks for measurement.xml first and then for the file named after the folder, both with
        // the .xml extension.
        File measurementXmlFile = getNewOrLegacyFile(folder, "", ".xml");

        // A workflow and group of the WithoutIO types give the measurement a parent chain, so
        // getWorkflow and sample parsing work without a real workflow.
        Workflow workflow = new WorkflowWithoutIO();
        Group groupWithoutIO = new GroupWithoutIO(workflow);
        workflow.addChild(groupWithoutIO);
        // The anonymous subclass pins the folder to the given directory and reads the XML from the
        // located file, whatever its name.
        Measurement measurement = new Measurement(folder, groupWithoutIO) {
            @Override
            public File getFolder() {
                return folder;
            }

            @Override
            protected File getMeasurementXml(File folder) {
                return measurementXmlFile;
            }
        };
        groupWithoutIO.addChild(measurement);
        return measurement;
    }

    /**
     * With folder M1, an empty prefix and .xml, this tries M1/measurement.xml and then M1/M1.xml.
     * If neither exists it throws.
     */
    public static File getNewOrLegacyFile(File folder, String extraPrefix, String ext) {
        File newFile = new File(folder, extraPrefix + "measurement" + ext);
        if (newFile.exists()) {
            return newFile;
        }
        File oldFile = new File(folder, extraPrefix + folder.getName() + ext);
        if (oldFile.exists()) {
            return oldFile;
        }
        throw new RuntimeException("Cannot find measurement " + ext + " file");
    }

    @Override
    public DescriptorHolder getDescriptorHolder() {
        return descriptorHolder;
    }

    @Override
    public final float getDescriptorValue(DescriptorTreeNode descriptor) {
        return descriptorHolder.getDescriptorValue(descriptor);
    }

    @Override
    public final FunctionResult getFunctionResult(String uid) {
        return descriptorHolder.getFunctionResult(uid);
    }

    @Override
    public final void putFunctionResult(String uid, FunctionResult functionResult) {
        descriptorHolder.putFunctionResult(uid, functionResult);
    }

    @Override
    public List<String> getSortedMetadataKeys() {
        return getMetaProperties().getSortedKeys();
    }

    public Sample getFirstSample(String segmentationHashId) {
        RootSample rootSample = getRootSample();
        // A null hash selects the root. Otherwise the first match in a depth-first search is
        // returned, falling back to the root. A non-null hash requires a root sample.
        if (segmentationHashId == null) {
            return rootSample;
        }
        Sample sample = getFirstSample(rootSample, segmentationHashId);
        if (sample != null) {
            return sample;
        }
        return rootSample;
    }

    /**
     * Visits the parent before its children, and the children in list order; each child is cast to
     * Sample.
     */
    private static Sample getFirstSample(Sample currentSample, String segmentationHashId) {
        if (segmentationHashId.equals(currentSample.getSegmentationHashId())) {
            return currentSample;
        }
        for (BasicSample child : currentSample.getChildList()) {
            Sample firstSample = getFirstSample((Sample) child, segmentationHashId);
            if (firstSample != null) {
                return firstSample;
            }
        }

        return null;
    }

    public BandNames getBandNames() {
        // Uses the raw file when there is data. Otherwise, when any reference exists, the white
        // reference header is used. A header that fails to parse is logged and gives null.
        try {
            if (hasData()) {
                return getBandNames(rawFile());
            }
            if (!hasReferences()) {
                return null;
            }
            return getBandNames(whiteReference());
        } catch (Exception e) {
            Logg.warn("Could not parse header from measurement with data", e);
            return null;
        }
    }

    private static BandNames getBandNames(RawFile rawFile) {
        if (rawFile != null) {
            return rawFile.header().bandNames();
        }
        return null;
    }

    public BandCount getBandCount() {
        // Null when there is no raw data.
        if (hasData()) {
            return rawFile().header().bandCount();
        } else {
            return null;
        }
    }

    /**
     * Searches in list order and returns null when no entry has data.
     */
    public static Measurement getFirstMeasurementWithData(List<Measurement> measurements) {
        for (Measurement measurement : measurements) {
            if (measurement.hasData()) {
                return measurement;
            }
        }
        return null;
    }

    public static Measurement getFirstMeasurementWithDataOrPrediction(List<Measurement> measurements) {
        for (Measurement measurement : measurements) {
            if (measurement.hasDataOrPrediction()) {
                return measurement;
            }
        }
        return null;
    }

    /**
     * Returns the first type that is not None, in list order. For example, None, OnlyDark and Both
     * give OnlyDark.
     */
    public static RtFramePredictor.ReferenceType anyMeasurementHasReferences(List<Measurement> measurements) {
        for (Measurement measurement : measurements) {
            RtFramePredictor.ReferenceType referenceType = measurement.getReferenceType();
            if (!referenceType.equals(RtFramePredictor.ReferenceType.None)) {
                return referenceType;
            }
        }
        return RtFramePredictor.ReferenceType.None;
    }

    public static List<Measurement> getMeasurements(List<Object> selectedEntries) {
        // Each selected entry is expanded with getMeasurements, and the results are appended in
        // order; unsupported types add nothing.
        List<Measurement> measurements = new ArrayList<>();
        for (Object o : selectedEntries) {
            measurements.addAll(getMeasurements(o));
        }
        return measurements;
    }

    public static List<Measurement> getMeasurements(Object entry) {
        // A Workflow gives all of its measurements, a Group its children, and a Measurement
        // itself. Any other object gives a new empty list.
        if (entry instanceof Workflow) {
            return ((Workflow) entry).getAllMeasurements();
        } else if (entry instanceof Group) {
            return ((Group) entry).getChildList();
        } else if (entry instanceof Measurement) {
            return List.of((Measurement) entry);
        } else {
            return new ArrayList<>();
        }
    }

    public static Measurement getMeasurement(Object entry) {
        // A Sample is mapped to the measurement that owns it; other types give null.
        if (entry instanceof Measurement) {
            return (Measurement) entry;
        } else if (entry instanceof Sample) {
            return ((Sample) entry).measurement();
        } else {
            return null;
        }
    }

    public static void clearFromCache(Object object) {
        // Accepts any object that getMeasurements understands, so a whole workflow or group can be
        // cleared in one call.
        for (Measurement measurement : getMeasurements(object)) {
            measurement.clearCache();
        }
    }

    public Timestamp getTimestamp() {
        // The first call fixes the value: the XML file's modification time, or the current time
        // when no XML exists. Later saves do not update it.
        if (timestamp != null) {
            return timestamp;
        }
        File measurementXml = getXml();
        if (measurementXml.exists()) {
            timestamp = new Timestamp(measurementXml.lastModified());
        } else {
            timestamp = new Timestamp(System.currentTimeMillis());
        }
        return timestamp;
    }

    public boolean isDeeTeeCamera() {
        // Compares the CameraName metadata value exactly; a missing value gives false.
        final String cameraName = getMetaValue("CameraName");
        return cameraName != null && cameraName.equals("Detection Technology");
    }

    public boolean isTelopsCamera() {
        String cameraName = getMetaValue("CameraName");
        return cameraName != null && cameraName.equals("HySpex Telops");
    }


    public boolean isMultiCamera() {
        // Matched by prefix, so any name that begins with either phrase counts.
        String cameraName = getMetaValue("CameraName");
        return cameraName != null && (cameraName.startsWith("Dual Camera") || cameraName.startsWith("Multi Camera"));
    }

    public boolean isRgbData() {
        // Both values must be non-null for the patterns to match. For example, 4 bands with a max
        // signal of 255 gives true, while 3 bands with 4095 gives false.
        if (getBandCount() instanceof BandCount count && getMaxSignal() instanceof MaxSignal signal) {
            return signal.value == 255.0F && (count.value == 3 || count.value == 4);
        }
        return false;
    }

    public boolean isXrayData() {
        // The camera check above is enough on its own. The simulator camera name needs a positive
        // BaseLineOffset and a Wavelength of exactly 2.
        if (isDeeTeeCamera()) {
            return true;
        }
        String cameraName = getMetaValue("CameraName");
        if ("Telsatia Simulator Camera".equals(cameraName)) {
            int baseLineOffset = RtDataFormat.toNumberInt(getMetaValue("BaseLineOffset"));
            int wavelength = RtDataFormat.toNumberInt(getMetaValue("Wavelength"));
            return (baseLineOffset > 0 && wavelength == 2);
        }
        return false;
    }

    public boolean isHySpex() {
        // False without raw data; otherwise the raw file itself is inspected.
        return hasData() ? HySpexHelper.isHySpexFile(rawFile().file()) : false;
    }

    public RtFramePredictor.RefSettings getRefSettings(RtFramePredictor.ReferenceConvertTo convertTo) {
        return getRefSettings(convertTo, getReferenceType());
    }

    /**
     * A null convertTo falls back to getConvertTo. The stray-light file is only set when a
     * workflow exists.
     */
    public RtFramePredictor.RefSettings getRefSettings(RtFramePredictor.ReferenceConvertTo convertTo, RtFramePredictor.ReferenceType referenceType) {
        RtFramePredictor.RefSettings refSettings = new RtFramePredictor.RefSettings(referenceType);
        refSettings.convertTo = convertTo != null ? convertTo : getConvertTo();
        refSettings.baseLineOffset = getBaseLineOffset();
        final Workflow workflow = getWorkflow();
        if (workflow != null) {
            refSettings.strayLightFile = workflow.getStrayLightFile();
        }
        refSettings.integrationTime = getIntegrationTime();
        return refSettings;
    }

    public int getBaseLineOffset() {
        // Returns 0 when the metadata value is missing.
        final String baseLineOffsetMeta = getMetaValue("BaseLineOffset");
        if (baseLineOffsetMeta != null) {
            return RtDataFormat.toNumberInt(baseLineOffsetMeta);
        }
        return 0;
    }

    public IntegrationTime getIntegrationTime() {
        // A positive IntegrationTime metadata value wins. A value of 0 or below falls through to
        // the raw header's description data. Null is returned when neither is available.
        String integrationTime = getMetaValue("IntegrationTime");
        if (integrationTime != null) {
            float val = RtDataFormat.toNumberFloat(integrationTime);
            if (val > 0f) {
                return new IntegrationTime(val);
            }
        }
        RawFile rawFile = rawFile();
        if (rawFile != null) {
            RawHeader.DescriptionData descriptionData = rawFile.header().getDescriptionData();
            if (descriptionData != null) {
                return descriptionData.integrationTime;
            }
        }
        return null;
    }

    /**
     * MaxSignal from the metadata; if missing, it is computed from the raw file and stored in the metadata.
     */
    public MaxSignal getMaxSignal() {
        String maxSignal = getMetaValue("MaxSignal");
        // An empty value or NA counts as missing. Computing the value from the file has a side
        // effect: it stores the value as metadata and calls save, which rewrites the XML and
        // raises changeIndex. DEFAULT is returned when there is no data or no file.
        if (maxSignal != null && !maxSignal.isEmpty() && !maxSignal.equals("NA")) {
            return new MaxSignal(RtDataFormat.toNumberFloat(maxSignal));
        } else if (hasData()) {
            File file = rawFile().file();
            if (file != null) {
                MaxSignal newMaxSignal = MaxSignal.fromFile(file, true);
                getMetaProperties().addProperty("MaxSignal", newMaxSignal.value);
                save();
                return newMaxSignal;
            }
        }
        return MaxSignal.DEFAULT;
    }

    public BadPixels getBadPixels() {
        // Requires a raw file; rawFile() returns null when none is found.
        return rawFile().getBadPixels();
    }

    public RtFramePredictor.ReferenceConvertTo getConvertTo() {
        // The camera checked by isDeeTeeCamera always converts to reflectance. Other cameras use
        // the workflow setting, and Absorbance is used when there is no workflow.
        if (isDeeTeeCamera()) {
            return RtFramePredictor.ReferenceConvertTo.Reflectance;
        } else {
            Workflow workflow = getWorkflow();
            if (workflow != null) {
                return workflow.getReferenceConvertTo();
            }
        }
        return RtFramePredictor.ReferenceConvertTo.Absorbance;
    }

    public RtFramePredictor.ReferenceConvertTo getWorkflowConvertedTo() {
        // Parses the ConvertedTo metadata with a null default. A missing key gives None.
        String converted = metaProperties.getMetaValueNullIfMissing("ConvertedTo");
        if (converted != null) {
            return RtFramePredictor.ReferenceConvertTo.parse(converted, null);
        }
        return RtFramePredictor.ReferenceConvertTo.None;
    }

    public RtFramePredictor.ReferenceConvertTo getDataFormat() {
        // Taken from the raw file; None when there is no raw file.
        RawFile rawData = rawFile();
        if (rawData != null) {
            return rawData.getDataFormat();
        } else {
            return RtFramePredictor.ReferenceConvertTo.None;
        }
    }

    public void increaseChanged() {
        changeIndex++;
    }

    public Rectangle getBounds() {
        // The width is the header pixel width and the height is the frame count. For example, 384
        // pixels and 1000 frames give a rectangle at 0,0 of 384 by 1000. Null without data.
        if (hasData()) {
            RawHeader rawFileHeader = rawFile().header();
            return new Rectangle(0, 0, rawFileHeader.pixelWidth().value, rawFileHeader.frameCount().value);
        } else {
            return null;
        }
    }

    public int getSegmentationLevel() {
        // Returns 0 when there is no workflow.
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            return workflow.getSegmentationLevel();
        }
        return 0;
    }

    @Override
    public EntryType getEntryType() {
        return EntryType.Measurement;
    }

    public Measurement getPrevious() {
        Group group = getParent();
        // Sorts a copy of the siblings by creation order and returns the entry just before this
        // one. The result is null for the earliest entry, and also when this entry is absent from
        // the list, because indexOf returns -1 and the index becomes -2.
        List<Measurement> siblings = new ArrayList<>(group.getChildList());
        siblings.sort((a, b) -> a.getEntryData().compareTo(ListHelper.SortType.Created, b.getEntryData()));
        int index = siblings.indexOf(this) - 1;
        if (index >= 0) {
            return siblings.get(index);
        }
        return null;
    }

    public RemoteSampleMoverSettings.MoverType getSampleMoverType() {
        // Rotation is matched without regard to case. Anything else, including a missing value,
        // gives Translation.
        String type = getMetaProperties().getMetaValue("SampleMoverType");
        if (type != null && type.equalsIgnoreCase("rotation")) {
            return RemoteSampleMoverSettings.MoverType.Rotation;
        }
        return RemoteSampleMoverSettings.MoverType.Translation;
    }

    public void updateThumbnail(BreezeProgress progress) {
        // Uses no bad pixels and does not produce eight-bit thumbnails.
        updateThumbnail(progress, null, false);
    }

    public void updateThumbnail(BreezeProgress progress, BadPixels badPixels, boolean eightBitThumbnails) {
        // Requires a raw file. The pixel width is needed to turn the bad pixels into their string
        // form.
        final RawFile rawFile = rawFile();
        int width = rawFile.header().pixelWidth().value;
        final File rawInputFile = rawFile.file();

        final String badPixelsString = badPixels != null ? badPixels.toBadPixelArrayString(width) : null;

        // The old file and its cached path go first, so getThumbnailFile resolves a fresh
        // destination for the copy.
        deleteThumbnail();

        // TcpManager generates the thumbnail in a location of its own, and the result is then
        // copied into this measurement's thumbnail location.
        File thumbnailFile = TcpManager.getInstance().generateThumbnailFileFromRaw(progress, getWorkflow(), rawInputFile, badPixelsString, eightBitThumbnails);
        FileHelper.copyFile(progress, thumbnailFile, getThumbnailFile());
    }

    public static Measurement getFirstMeasurementWithData(Object o) {
        // A Measurement is returned when it has data, and a Group returns its first measurement
        // with data. Anything else, including a measurement or group without data, falls back to
        // searching the object's whole workflow.
        if (o instanceof Measurement) {
            Measurement measurement = (Measurement) o;
            if (measurement.hasData()) {
                return measurement;
            }
        } else if (o instanceof Group) {
            Group group = (Group) o;
            Measurement m = group.getFirstMeasurementWithData();
            if (m != null) {
                return m;
            }
        }
        return Workflow.getWorkflow(o).getFirstMeasurementWithData();
    }
}
