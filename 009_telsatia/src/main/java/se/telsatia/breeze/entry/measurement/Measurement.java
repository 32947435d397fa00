/*
 * Models one measurement entry inside a group of a workflow, backed by a folder that holds
 * measurement.xml and optional raw, reference, prediction and thumbnail files. The constructors
 * either create a new entry or parse the xml. save writes the same sections back, and reload
 * re-reads most of them in place. Raw data, white and dark references, the prediction matrix and
 * the thumbnail location are resolved lazily and cached in fields until clearFilesCache or
 * clearCache drops them. Warnings are computed on first request and kept until resetWarning.
 * Static helpers gather measurements from workflows, groups, samples or lists.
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
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluateResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorHolder;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.usgs.CoreReg;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.FloatMatrixArrayFromRaw;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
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
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.DefaultXmlProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MetaInterface;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.breeze.util.raw.LiveRawFile;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

/**
 * An Entry representing a measurement. A measurement refers to optional relative file storage for "live data" and a set of meta data properties.
 *
 * It holds settings properties, comments, descriptors and a root sample, stored in measurement.xml.
 */
public class Measurement implements ObjectWithChildren<BasicSample>, Entry, MeasurementOrSample, DescriptorInterface, MetaInterface {
    /**
     * Holds the name and uid that getName, getUid and toString read, and the xml attributes
     * written first by save.
     */
    private final EntryData entryData;

    /**
     * Key/value meta data parsed from the metadata node; camera detection, integration time, base
     * line offset, max signal and sample mover type are all read from it.
     */
    @Getter
    private final MetaDataProperties metaProperties = new MetaDataProperties();
    private final CommentList comments = new CommentList();
    /**
     * Settings properties under a "settings" root; also stores the local "changed" flag behind
     * isApplyChangesNeeded.
     */
    private final DefaultXmlProperties properties = new DefaultXmlProperties("settings");
    private final DescriptorHolder descriptorHolder = new DescriptorHolder(this);
    @Setter
    @Getter
    private Group parent;
    /**
     * Null means warnings have not been computed yet; getWarnings fills it and resetWarning clears
     * it again.
     */
    private List<EvaluateResult> warnings = null;
    private RootSample rootSample;
    /**
     * Lazily loaded raw file; it stays null while no raw file can be opened, so rawFile() retries
     * on each call until one appears.
     */
    private RawFile rawFile;
    /**
     * Filled on the first getTimestamp call and not refreshed afterwards, not even by save.
     */
    private Timestamp timestamp;
    /**
     * Incremented by save, reload and increaseChanged so that holders of an older value can tell
     * the measurement changed.
     */
    @Getter
    private int changeIndex;
    /**
     * Prediction matrix read from the prediction header and raw file; cached until
     * clearPrediction.
     */
    private FloatMatrixArrayFromRaw predictionArray;
    private File thumbnailFile;
    /**
     * Null means not read yet; after the first read it holds either a loaded reference or an empty
     * one when no file exists.
     */
    private SpectralReference.WhiteReference whiteReference;
    private SpectralReference.DarkReference darkReference;
    /**
     * Replaced when a depth node is parsed, and written back by save only when it has data.
     */
    @Getter
    private CoreReg coreReg = new CoreReg();

    /**
     * Creates a measurement with the next measurement name of the parent group.
     *
     * @param parent The parent group.
     */
    public Measurement(Group parent) {
        // The parent group supplies the next free measurement name.
        this(parent.nextMeasurementName(), parent);
    }

    /**
     * Creates a measurement with the given name in the parent group.
     *
     * @param parent The parent group.
     * @param name The entry suggested name.
     */
    public Measurement(String name, Group parent) {
        // The entry data is created against the parent group's folder.
        entryData = new EntryData(name, parent.getFolder());
        setParent(parent);
    }

    /**
     * Create a Measurement from an existing file folder by parsing its xml.
     *  @param folder The folder containing xml to parse. The name of the folder is used as the Entry's name.
     * @param group The parent group containing the measurement.
     */
    public Measurement(File folder, Group group) {
        // The parent must be set before parsing, because sample parsing below calls getWorkflow,
        // which walks parent.getParent().
        setParent(group);
        // Goes through the overridable getMeasurementXml, so a subclass can redirect which file is
        // parsed.
        File xmlFile = getMeasurementXml(folder);
        Node measurementNode = XmlParserHelper.parseXMLRoot(xmlFile, "measurement", "sample");
        entryData = new EntryData(measurementNode, folder.getName());
        boolean hassettings = false;
        final NodeList nodeList = measurementNode.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node item = nodeList.item(i);
            // Lower-casing lets element names match regardless of case, so "Metadata" and
            // "METADATA" both reach the metadata branch.
            String nodeName = item.getNodeName().toLowerCase();
            switch (nodeName) {
                case "metadata":
                    getMetaProperties().parseMetadata(this, item);
                    break;
                case "grid": {
                    //Samples may also be stored inside a grid node.
                    Node samplesNode = XmlParserHelper.getNode(item, "samples", null);
                    if(samplesNode != null) {
                        // If both a grid and a samples node occur, the one later in document order
                        // wins, because each call replaces the root sample; parseSamples may also
                        // return null here.
                        replaceRootSample(parseSamples(samplesNode, getWorkflow()));
                    }
                    break;
                }
                case "variables":
                    syncCategoryVariables(item, false);
                    break;
                case "samples": {
                    replaceRootSample(parseSamples(item, getWorkflow()));
                    break;
                }
                case "comments":
                    getComments().parseComments(item);
                    break;
                case "settings":
                    getProperties().setRootProperty(item);
                    // Remembered so ensureThatSettingsExists below knows whether the file had a
                    // settings node.
                    hassettings = true;
                    break;
                case "descriptors":
                    getDescriptorHolder().parseResults(item, GroupAndMeasurementDefaultFunctionTreeListMap.getInstance().getFunctionTreeList("measurement"));
                    break;
                case "depth":
                    coreReg = new CoreReg(item);
                    break;
                default:
                    break;
            }
        }
        // Guarantees a root sample after parsing, even when there were no sample nodes or
        // parseSamples returned null.
        if(rootSample == null) {
            replaceRootSample(new RootSample());
        }
        XmlProperties.ensureThatSettingsExists(getProperties(), measurementNode, hassettings);
    }

    /**
     * Protected so that createStandaloneMeasurement can point parsing at a legacy-named file.
     */
    protected File getMeasurementXml(File folder) {
        return new File(folder, "measurement.xml");
    }

    /**
     * Re-reads measurement.xml into this existing object; unlike the constructor it does not look
     * at grid, comments or depth nodes, and clearVariables is handed on to the category variable
     * sync.
     */
    public void reload(boolean clearVariables) {
        File xmlFile = getMeasurementXml(getFolder());
        Node measurementNode = XmlParserHelper.parseXMLRoot(xmlFile, "measurement", "sample");
        entryData.reload(measurementNode);
        List<Node> metaProperties = XmlParserHelper.getNodeList(measurementNode, "metadata");
        // Existing meta data is cleared only when the file has a metadata node; otherwise the old
        // values are kept.
        if(!metaProperties.isEmpty()) {
            MetaDataProperties md = getMetaProperties();
            md.clear();
            md.parseMetadata(this, metaProperties.getFirst());
        }
        List<Node> variables = XmlParserHelper.getNodeList(measurementNode, "variables");
        if(!variables.isEmpty())
            syncCategoryVariables(variables.getFirst(), clearVariables);
        List<Node> samples = XmlParserHelper.getNodeList(measurementNode, "samples");
        // The root sample is replaced only when a samples node exists; if that node has no sample
        // children, the root sample becomes null.
        if(!samples.isEmpty()) {
            replaceRootSample(parseSamples(samples.getFirst(), getWorkflow()));
        }
        // Descriptors are always cleared, so a file without a descriptors node leaves the holder
        // empty.
        descriptorHolder.clear();
        List<Node> descriptors = XmlParserHelper.getNodeList(measurementNode, "descriptors");
        if(!descriptors.isEmpty())
            descriptorHolder.parseResults(descriptors.getFirst(), GroupAndMeasurementDefaultFunctionTreeListMap.getInstance().getFunctionTreeList("measurement"));
        List<Node> settings = XmlParserHelper.getNodeList(measurementNode, "settings");
        getProperties().setRootProperty(settings.getFirst());
        // Dropping cached warnings makes the next getWarnings recompute them against the reloaded
        // state, and the change index bump signals the reload.
        resetWarning();
        changeIndex++;
    }

    /**
     * Only children named exactly "qualitative" are forwarded to category factor syncing; here the
     * match is case-sensitive, unlike the constructor's switch.
     */
    private void syncCategoryVariables(Node variables, boolean clearVariable) {
        final NodeList nodeList = variables.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            String nodeName = nodeList.item(i).getNodeName();
            if(nodeName.equals("qualitative")) {
                CategoryFactor.syncAnalyseCategoryFactor(nodeList.item(i), clearVariable);
            }
        }
    }

    /**
     * With more than one sample node, a new root is built (over the raw file when data exists) and
     * each node becomes a child; with exactly one, that node itself becomes the root; with none,
     * the result is null. For example, three sample nodes give a root with three children.
     */
    private RootSample parseSamples(Node item, Workflow workflow) {
        List<Node> sampleNodes = XmlParserHelper.getNodeList(item, "sample");
        if(sampleNodes.size() > 1) {
            RootSample rootSample = hasData() ? new RootSample(rawFile()) : new RootSample();
            for (Node node : sampleNodes) {
                rootSample.addChild(new Sample(workflow, node, rootSample));
            }
            return rootSample;
        } else if(sampleNodes.size() == 1) {
            return new RootSample(workflow, sampleNodes.getFirst());
        }
        return null;
    }

    /**
     * A measurement without raw data never reports that changes need applying, whatever its stored
     * flag says.
     */
    @Override
    public boolean applyChangesNeeded() {
        if(hasData()) {
            return isApplyChangesNeeded();
        }
        return false;
    }

    public void setApplyChangedNeeded(boolean changed) {
        // The flag is stored as a local boolean under the "changed" key of the settings
        // properties.
        getProperties().setPropertyBoolLocal("changed", changed);
    }

    public boolean isApplyChangesNeeded() {
        return getProperties().getPropertyBoolLocal("changed", false);
    }

    @Override
    public String getMetaValue(String key) {
        return metaProperties.getMetaValue(key);
    }

    /**
     * Requires both a resolvable raw file and that its file is present on disk.
     */
    public boolean hasData() {
        RawFile raw = rawFile();
        return raw != null && raw.file().exists();
    }

    public boolean hasDataOrPrediction() {
        if(hasData()) {
            return true;
        }
        // Without raw data, an existing prediction raw file still counts.
        File resultFile = getPredictionRawFile();
        return resultFile != null && resultFile.exists();
    }

    /**
     * Reading both references caches them. For example, a non-empty white reference with an empty
     * dark reference gives OnlyWhite.
     */
    public RtFramePredictor.ReferenceType getReferenceType() {
        SpectralReference.WhiteReference whiteReference = whiteReference();
        boolean hasWhite = whiteReference != null && !whiteReference.isEmpty();
        SpectralReference.DarkReference darkReference = darkReference();
        boolean hasDark = darkReference != null && !darkReference.isEmpty();
        if(hasWhite && hasDark) {
            return RtFramePredictor.ReferenceType.Both;
        }
        if(hasWhite) {
            return RtFramePredictor.ReferenceType.OnlyWhite;
        }
        if(hasDark) {
            return RtFramePredictor.ReferenceType.OnlyDark;
        }
        return RtFramePredictor.ReferenceType.None;
    }

    public boolean hasReferences() {
        return getReferenceType().using();
    }

    public boolean hasBackup() {
        return getBackupFolder().exists();
    }

    public File getBackupFolder() {
        return new File(getFolder(), "backup");
    }

    public boolean hasThumbnail() {
        return getThumbnailFile().exists();
    }

    public boolean hasWarning() {
        // Calling getWarnings first triggers the lazy computation, so the field checked next is
        // already filled when possible.
        return getWarnings() != null && !warnings.isEmpty();
    }

    /**
     * Exactly one warning whose message id equals either of the two listed ids is not critical;
     * any other single warning, or two or more warnings of any ids, is. For example, [WM0004]
     * gives false, while [WM0004, WM0002] gives true.
     */
    public boolean hasCriticalWarning() {
        List<EvaluateResult> warnings = getWarnings();
        if(warnings != null && !warnings.isEmpty()) {
            if(warnings.size() == 1) {
                String messageId = warnings.getFirst().getMessageId();
                if ("WM0002".equals(messageId)) {
                    return false;
                } else if ("WM0004".equals(messageId)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public List<EvaluateResult> getWarnings() {
        // Warnings are computed only for measurements with raw data that is not RGB; otherwise the
        // field stays null and the check is repeated on each call.
        if(warnings == null && hasData() && !isRgbData()) {
            warnings = GroupAndMeasurementDefaultFunctionTreeListMap.getInstance().getWarnings(this);
        }
        return warnings;
    }

    @Override
    public boolean isGrayed() {
        // Entries without raw data are shown grayed.
        return !hasData();
    }

    public void resetWarning() {
        this.warnings = null;
    }

    @Override
    public File getCustomImageFile() {
        return getThumbnailFile();
    }


    /**
     * Also sets the sample's back-link to this measurement; a null sample is stored as is and
     * leaves hasSamples false.
     */
    public RootSample replaceRootSample(RootSample sample) {
        rootSample = sample;
        if(rootSample != null) {
            rootSample.setParentMeasurement(this);
        }
        return rootSample;
    }

    public RootSample getRootSample() {
        return rootSample;
    }


    /**
     * Get the samples with level equal to current level or level equal to segmentation selected.
     *
     * @return A list of all samples in Measurement with correct level or empty array if no samples exists for measurement. Never return null.
     */
    public List<Sample> getSamplesForCurrentLevel() {
        Workflow workflow = this.getWorkflow();
        // A selected segmentation id takes precedence over the workflow's segmentation level.
        if(workflow.getSegmentationId() != null) {
            return getSamples(workflow.getSegmentationId());
        } else {
            return getSamples(workflow.getSegmentationLevel());
        }
    }

    public List<Sample> getSamples(int segmentationLevel) {
        return getSamples(segmentationLevel, null);
    }

    public List<Sample> getSamples(int segmentationLevel, String segmentationId) {
        // Returns an empty list when there is no root sample.
        return getRootSample() != null ? getRootSample().getSamples(segmentationLevel, segmentationId) : List.of();
    }

    public List<Sample> getSamples(List<String> uids) {
        // A single uid is delegated directly; otherwise the per-uid results are concatenated in
        // the order of the uids, so a repeated uid adds its samples twice.
        if(uids.size() == 1) {
            return getSamples(uids.getFirst());
        }
        ArrayList<Sample> list = new ArrayList<>();
        for (String uid : uids) {
            list.addAll(getSamples(uid));
        }
        return list;
    }

    public List<Sample> getSamples(String uid) {
        // An empty uid is treated as a request for level 0.
        if(uid.isEmpty()) {
            return getSamples(0);
        }
        return getRootSample() != null ? getRootSample().getSamples(uid) : List.of();
    }

    public SegmentationNodeList getSegmentationsForCurrentLevel(Sample sample) {
        Workflow workflow = getWorkflow();
        // With a sample, the workflow's segmentation nodes at its current level are filtered by
        // that sample's segmentation id; without one, all segmentation nodes are returned.
        if(sample != null) {
            return workflow.getSegmentationNodes(workflow.getSegmentationLevel()).filter(sample.getSegmentationId());
        } else {
            return workflow.getSegmentationNodes();
        }
    }

    @Override
    public int getChildCount() {
        // In the entry tree a measurement has at most one child, the root sample.
        return hasSamples() ? 1 : 0;
    }

    @Override
    public List<BasicSample> getChildList() {
        return hasSamples() ? Collections.singletonList(rootSample) : List.of();
    }

    /**
     * This is deprecated for a Measurement since all samples are now stored at root sample.
     *
     * @param childList Unused.
     */
    public void setChildList(List<Sample> childList) {
        // Always throws, whatever the argument.
        throw new RuntimeException("setChildList is deprecated for measurement");
    }

    /**
     * @param sample The sample to look for.
     * @return true if the root sample contains the sample, otherwise false.
     */
    public boolean hasSample(Sample sample) {
        return rootSample.hasSample(sample);
    }

    public boolean hasSamples() {
        return rootSample != null;
    }

    /**
     * @return The settings name of the root sample. If no root sample exists returns null.
     */
    public String getPrimarySampleIdentifier() {
        if(hasSamples()) {
            return rootSample.getSettingsName();
        } else {
            return null;
        }
    }

    @Override
    public boolean delete(boolean moveToRecycle) {
        // Caches are cleared before the entry is handed to the recycle bin.
        clearCache();
        return BreezeRecycleBin.delete(this, EntryType.Measurement, moveToRecycle);
    }

    public void clearCache() {
        // Clears the image cache, then the data set cache, then this object's own file caches.
        ThumbnailManager.removeMeasurementImageFromCache(this);
        DataSetCache.clear(this);
        clearFilesCache();
    }

    public void clearFilesCache() {
        // Nulling these fields makes the next accessor read again from disk.
        rawFile = null;
        whiteReference = null;
        darkReference = null;
        clearPrediction();
    }

    public void clearPrediction() {
        predictionArray = null;
        thumbnailFile = null;
    }

    /**
     * @return the value of the first property factor defined in parent for the root sample of this measurement.
     */
    public String getFactorValueString() {
        // Uses only the first property factor of the parent; get(0) throws when the parent has no
        // property factors.
        return getParent().getPropertyFactors().get(0).getStringValue(getRootSample());
    }

    public File getThumbnailFile() {
        if(thumbnailFile == null) {
            // Only the location is cached; the file may not exist, which hasThumbnail checks.
            this.thumbnailFile = new MeasurementFileLocation.Image().file(this);
        }
        return this.thumbnailFile;
    }
    public void deleteThumbnail() {
        // The delete result is ignored, and the field is reset so the next lookup resolves the
        // location again.
        getThumbnailFile().delete();
        thumbnailFile = null;
    }

    public File getPredictionRawFile() {
        return new MeasurementFileLocation.Prediction().file(this);
    }

    public File getPredictionHdrFile() {
        return new MeasurementFileLocation.Prediction().header(this);
    }

    public FloatMatrixArrayFromRaw getPredictionArray(boolean throwException) {
        File predictionHdrFile = getPredictionHdrFile();
        // In throwing mode a missing header fails at once; otherwise the method falls through and
        // may return null.
        if(throwException && !predictionHdrFile.exists()) {
            throw new RuntimeException("Prediction hdr file does not exist: " + predictionHdrFile.getAbsolutePath());
        }
        // The matrix is built once from the header and raw file and reused until clearPrediction.
        if(predictionArray == null && predictionHdrFile.exists()) {
            RawHeader header = new RawHeader(predictionHdrFile);
            predictionArray = new FloatMatrixArrayFromRaw(getPredictionRawFile(), header);
        }
        if(throwException && predictionArray == null) {
            throw new RuntimeException("No such prediction matrix found for measuremenet: " + getName());
        }
        return predictionArray;
    }

    @Override
    public void save() {
        Document doc = XmlParserHelper.createXMLdoc();
        Element xmlRoot = XmlParserHelper.addRoot("measurement", doc);
        entryData.writeXmlAttributes(xmlRoot, "Measurement");
        getMetaProperties().writeMetadataToXml(xmlRoot);
        getComments().addComments(xmlRoot);
        XmlProperties.addProperties(getProperties(), doc, xmlRoot);
        if(coreReg.hasData()) {
            coreReg.writeXml(xmlRoot);
        }
        getDescriptorHolder().writeResults(XmlParserHelper.addElement(xmlRoot, "descriptors"));
        if(hasSamples()) {
            rootSample.writeXml(xmlRoot, getWorkflow());
        }
        XmlProperties.createDirectoriesAndOutputXML(getXml(), doc);
        // Each save bumps the change index, as reload does.
        changeIndex++;
    }

    @Override
    public File getXml() {
        return new File(getFolder(), "measurement.xml");
    }

    @Override
    public String toString() {
        String name = entryData.getName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        String id;
        if((id = getPrimarySampleIdentifier()) != null) {
            return id;
        }
        String uid = entryData.getUid();
        if(uid != null && !uid.isEmpty()) {
            return uid;
        }
        return super.toString();
    }

    public void deleteResultFiles() {
        deleteFileIfExists(getPredictionRawFile());
        deleteFileIfExists(getPredictionHdrFile());
    }

    /**
     * A missing file is not an error; any other I/O failure is rethrown unchecked.
     */
    private void deleteFileIfExists(File file) {
        try {
            Files.delete(file.toPath());
        } catch (NoSuchFileException ignore) {

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts the null result of rawFile() into an information message exception naming this
     * measurement.
     */
    public RawFile rawFileThrowIfNotExists() {
        RawFile rawFile = rawFile();
        if(rawFile == null) {
            throw new ErrorHandler.InformationMessageException("No raw file found for measurement: " + this);
        }
        return rawFile;
    }

    /**
     * @return Return null if no rawFile exists.
     */
    public RawFile rawFile() {
        // When opening throws FileNotFoundException the field stays null, so the next call tries
        // again.
        if(rawFile == null) {
            try {
                rawFile = new LiveRawFile(this, new MeasurementFileLocation.Raw());
            } catch (FileNotFoundException ignore) {}
        }
        return rawFile;
    }

    /**
     * A new cached raw file is built on each call and not stored; a missing file becomes a
     * RuntimeException.
     */
    public RawFile cachedRawFile(FrameListFromRaw.Reduce reduce) {
        try {
            return new CachedRawFile(this, new MeasurementFileLocation.Raw(), reduce);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Will always return a non-null whiteReference, that can be empty.
     *
     * @return The cached white reference or a read white reference from filesystem.
     */
    public SpectralReference.WhiteReference whiteReference() {
        // A missing file yields an empty reference that is itself cached, so a reference file
        // written later is not seen until clearFilesCache runs.
        if(whiteReference == null) {
            try {
                return whiteReference = new SpectralReference.WhiteReference(this);
            } catch (FileNotFoundException e) {
                return whiteReference = new SpectralReference.EmptyWhiteReference();
            }
        } else {
            return whiteReference;
        }
    }

    public void saveNewWhiteReference(SpectralReference.WhiteReference whiteReference, Rectangle boundingBox) {
        // Writes only to disk; the cached whiteReference field is not touched by this call.
        whiteReference.saveToDisk(this, boundingBox);
    }

    /**
     * Will always return a non-null darkReference, that can be empty.
     *
     * @return The cached dark reference or a read dark reference from filesystem.
     */
    public SpectralReference.DarkReference darkReference() {
        // Follows the same caching rule as whiteReference: the empty variant is cached when no
        // file exists.
        if(darkReference == null) {
            try {
                return darkReference = new SpectralReference.DarkReference(this);
            } catch (FileNotFoundException e) {
                return darkReference = new SpectralReference.EmptyDarkReference();
            }
        } else {
            return darkReference;
        }
    }

    public void saveNewDarkReference(SpectralReference.DarkReference darkReference, Rectangle boundingBox) {
        // Writes only to disk; the cached darkReference field is not touched by this call.
        darkReference.saveToDisk(this, boundingBox);
    }

    public Workflow getWorkflow() {
        // The workflow is the parent group's parent, so a parent must be set before calling this.
        return getParent().getParent();
    }

    //******************** Entry implementation *******************//
    @Override
    public File getFolder() {
        // The folder is derived from the parent folder and the current name, so renaming or
        // re-parenting moves where every file is looked up.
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
    public void rename(String newName) throws IOException {
        // The image cache entry is dropped before the rename and the file caches are cleared after
        // it, so cached file objects are resolved again under the new name.
        ThumbnailManager.removeMeasurementImageFromCache(this);
        entryData.rename(newName, getFolder(), getParent().getFolder());
        clearFilesCache();
    }

    /**
     * Create a new stand-alone Measurement inside a workflow and group without IO.
     *
     * @param folder The measurement folder.
     * @return The stand-alone measurement.
     */
    public static Measurement createStandaloneMeasurement(final File folder) {
        // Resolves either measurement.xml or the legacy file named after the folder, and throws if
        // neither exists.
        File xmlFile = getNewOrLegacyFile(folder, "", ".xml");
        // In-memory workflow and group stubs give the measurement the parent chain that
        // getWorkflow and sample parsing need.
        Workflow workflow = new WorkflowWithoutIO();
        Group group = new GroupWithoutIO(workflow);
        workflow.addChild(group);
        // The anonymous subclass pins the folder to the given one instead of parent folder plus
        // name, and makes parsing read the resolved xml file.
        Measurement measurement = new Measurement(folder, group) {
            @Override
            public File getFolder() {
                return folder;
            }
            @Override
            protected File getMeasurementXml(File folder) {
                return xmlFile;
            }
        };
        // The measurement joins the stub group only after construction has finished.
        group.addChild(measurement);
        return measurement;
    }

    public static File getNewOrLegacyFile(File folder, String prefix, String type) {
        // The new name is tried first. For example, with folder "run7", an empty prefix and
        // ".xml", measurement.xml is checked, then run7.xml, and if neither exists an exception is
        // thrown.
        File newXmlFile = new File(folder, prefix + "measurement" + type);
        if(newXmlFile.exists()) {
            return newXmlFile;
        }
        //Do we have Legacy?
        File legacyXmlFile = new File(folder, prefix + folder.getName() + type);
        if(legacyXmlFile.exists()) {
            return legacyXmlFile;
        }
        throw new RuntimeException("Cannot find measurement " + type + " file");
    }

    @Override
    public DescriptorHolder getDescriptorHolder() {
        return descriptorHolder;
    }

    @Override
    public final float getDescriptorValue(DescriptorTreeNode descriptorNode) {
        return descriptorHolder.getDescriptorValue(descriptorNode);
    }

    @Override
    public final FunctionResult getFunctionResult(String id) {
        return descriptorHolder.getFunctionResult(id);
    }

    @Override
    public final void putFunctionResult(String id, FunctionResult functionWrapper) {
        descriptorHolder.putFunctionResult(id, functionWrapper);
    }

    @Override
    public List<String> getSortedMetadataKeys() {
        return getMetaProperties().getSortedKeys();
    }

    /**
     * @param segmentationId The segmentation id of the sample to get.
     * @return The first sample with the given segmentation id. If segmentationId is null or no such sample exists, the root sample is returned.
     */
    public Sample getFirstSample(String segmentationId) {
        // A null id, or an id that no sample has, yields the root sample.
        if(segmentationId == null) {
            return rootSample;
        }
        Sample firstSample = getFirstSample(rootSample, segmentationId);
        if (firstSample != null) {
            return firstSample;
        } else {
            return rootSample;
        }
    }

    /**
     * Searches depth-first in preorder, checking the sample before its children, and casts every
     * child to Sample.
     */
    private static Sample getFirstSample(Sample sample, String segmentationId) {
        if(segmentationId.equals(sample.getSegmentationId())) {
            return sample;
        }
        for (BasicSample child : sample.getChildList()) {
            Sample firstSample = getFirstSample((Sample) child, segmentationId);
            if (firstSample != null) {
                return firstSample;
            }
        }
        return null;
    }

    public BandNames getBandNames() {
        try {
            // Band names come from the raw header when data exists, otherwise from the white
            // reference when any reference is present; any exception is logged and null is
            // returned.
            if(hasData()) {
                return getBandNames(rawFile());
            } else if(hasReferences()) {
                return getBandNames(whiteReference());
            } else {
                return null;
            }
        } catch (Exception e) {
            Logg.warn("Could not parse header from measurement with data", e);
            return null;
        }
    }

    private static BandNames getBandNames(RawFile rawFile) {
        if(rawFile != null) {
            return rawFile.header().bandNames();
        }
        return null;
    }

    public BandCount getBandCount() {
        // Without raw data no band count is known and null is returned.
        if(hasData()) {
            return rawFile().header().bandCount();
        } else {
            return null;
        }
    }

    public static Measurement getFirstMeasurementWithData(List<Measurement> measurements) {
        for (Measurement measurement : measurements) {
            if(measurement.hasData()) {
                return measurement;
            }
        }
        return null;
    }

    /**
     * Returns the reference type of the first measurement, in list order, whose type is not None.
     */
    public static RtFramePredictor.ReferenceType anyMeasurementHasReferences(List<Measurement> measurements) {
        for (Measurement measurement : measurements) {
            RtFramePredictor.ReferenceType referenceType = measurement.getReferenceType();
            if(!referenceType.equals(RtFramePredictor.ReferenceType.None)) {
                return referenceType;
            }
        }
        return RtFramePredictor.ReferenceType.None;
    }

    public static List<Measurement> getMeasurements(List<Object> entries) {
        List<Measurement> measurements = new ArrayList<>();
        for(Object entry : entries) {
            measurements.addAll(getMeasurements(entry));
        }
        return measurements;
    }
    public static List<Measurement> getMeasurements(Object entry) {
        // A workflow gives all its measurements, a group its children, and a measurement itself;
        // any other object gives an empty list.
        if(entry instanceof Workflow) {
            Workflow workflow = (Workflow) entry;
            return workflow.getAllMeasurements();
        } else if (entry instanceof Group) {
            Group group = (Group) entry;
            return group.getChildList();
        } else if (entry instanceof Measurement) {
            Measurement measurement = (Measurement) entry;
            return List.of(measurement);
        } else {
            return new ArrayList<>();
        }
    }

    public static Measurement getMeasurement(Object entry) {
        // A sample resolves to its owning measurement; other objects give null.
        if(entry instanceof Measurement) {
            return (Measurement) entry;
        } else if (entry instanceof Sample) {
            Sample sample = (Sample) entry;
            return sample.measurement();
        } else {
            return null;
        }
    }

    public static void clearFromCache(Object entry) {
        // Clears the caches of every measurement reachable from the entry, using the same rules as
        // getMeasurements.
        for(Measurement measurement : getMeasurements(entry)) {
            measurement.clearCache();
        }
    }

    public Timestamp getTimestamp() {
        if(timestamp != null) {
            return timestamp;
        }
        File xmlFile = getXml();
        // Uses the xml file's modification time, or the current time when no xml exists yet;
        // either value is then cached.
        if(xmlFile.exists()) {
            return timestamp = new Timestamp(xmlFile.lastModified());
        } else {
            return timestamp = new Timestamp(System.currentTimeMillis());
        }
    }

    /**
     * Detects Detection Technology cameras from the camera name metadata.
     * @return true if measurement is from a Detection Technology camera.
     */
    public boolean isDeeTeeCamera() {
        // Requires an exact match of the CameraName meta value with one fixed string.
        String cameraName = getMetaValue("CameraName");
        return cameraName != null && cameraName.equals("Detection Technology");
    }

    public boolean isMultiCamera() {
        String cameraName = getMetaValue("CameraName");
        // Uses a prefix match, so any camera name that begins with either prefix counts.
        return cameraName != null && (cameraName.startsWith("Dual Camera") || cameraName.startsWith("Multi Camera"));
    }

    /**
     * @return True only if data has 3 bands and 255 max signal
     */
    public boolean isRgbData() {
        // Either value is null when there is no data or no MaxSignal meta value, which makes the
        // result false. For example, 3 bands with max signal 255 gives true, while 4 bands gives
        // false.
        if(getBandCount() instanceof BandCount bandCount && getMaxSignal() instanceof MaxSignal maxSignal) {
            return maxSignal.value == 255 && bandCount.value == 3;
        } else {
            return false;
        }
    }

    public boolean isXrayData() {
        if(isDeeTeeCamera()) {
            return true;
        }
        // Apart from the camera check above, only the simulator camera can count as x-ray data,
        // and then only with a BaseLineOffset above 0 and a Wavelength of exactly 2.
        String cameraName = getMetaValue("CameraName");
        if("Telsatia Simulator Camera".equals(cameraName)) {
            int baseLineOffset = RtDataFormat.toNumberInt(getMetaValue("BaseLineOffset"));
            int wavelength = RtDataFormat.toNumberInt(getMetaValue("Wavelength"));
            return baseLineOffset > 0 && wavelength == 2;
        } else {
            return false;
        }
    }

    public boolean isHySpex() {
        // Requires a raw file; a header offset above 0 is what marks the data.
        RawHeader header = rawFile().header();
        if(header.getHeaderOffset() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public RtFramePredictor.RefSettings getRefSettings(RtFramePredictor.ReferenceConvertTo convertTo) {
        RtFramePredictor.RefSettings settings = new RtFramePredictor.RefSettings(this.getReferenceType());
        // An explicit target conversion wins; null falls back to getConvertTo.
        settings.convertTo = convertTo != null ? convertTo : getConvertTo();
        settings.baseLineOffset = getBaseLineOffset();
        Workflow workflow = getWorkflow();
        if(workflow != null) {
            // The stray light file is taken from the workflow only when one is reachable.
            settings.strayLightFile = workflow.getStrayLightFile();
        }
        settings.integrationTime = getIntegrationTime();
        return settings;
    }

    public int getBaseLineOffset() {
        // A missing BaseLineOffset meta value gives 0.
        String baseLineOffset = getMetaValue("BaseLineOffset");
        if(baseLineOffset != null) {
            return RtDataFormat.toNumberInt(baseLineOffset);
        } else {
            return 0;
        }
    }

    public IntegrationTime getIntegrationTime() {
        String valueStr = getMetaValue("IntegrationTime");
        if(valueStr != null) {
            float value = RtDataFormat.toNumberFloat(valueStr);
            // The meta value is used only when it is positive; otherwise the raw header's
            // description data is tried, and null is returned when neither gives a value.
            if(value > 0) {
                return new IntegrationTime(value);
            }
        }
        RawFile rf = rawFile();
        if(rf != null) {
            RawHeader header = rf.header();
            RawHeader.DescriptionData data = header.getDescriptionData();
            if(data != null) {
                return data.integrationTime;
            }
        }
        return null;
    }

    public MaxSignal getMaxSignal() {
        String metaValue = getMetaValue("MaxSignal");
        // A null or empty MaxSignal meta value gives null.
        if(metaValue != null && !metaValue.isEmpty()) {
            return MaxSignal.fromMeasurementMetaValue(metaValue);
        } else {
            return null;
        }
    }

    public RtFramePredictor.ReferenceConvertTo getConvertTo() {
        // The camera matched by isDeeTeeCamera always converts to reflectance; other cameras use
        // the workflow's setting, or absorbance when there is no workflow.
        if(isDeeTeeCamera()) {
            return RtFramePredictor.ReferenceConvertTo.Reflectance;
        }
        Workflow workflow = getWorkflow();
        if(workflow != null) {
            return workflow.getReferenceConvertTo();
        } else {
            return RtFramePredictor.ReferenceConvertTo.Absorbance;
        }
    }

    public RtFramePredictor.ReferenceConvertTo getConvertedTo() {
        // Reads what the stored data was already converted to, as opposed to getConvertTo's
        // target; null when the meta value is missing.
        String convertedTo = metaProperties.getMetaValueNullIfMissing("ConvertedTo");
        if(convertedTo != null) {
            return RtFramePredictor.ReferenceConvertTo.parse(convertedTo, null);
        }
        return null;
    }

    public void increaseChanged() {
        changeIndex++;
    }

    public Rectangle getBounds() {
        RawHeader header = rawFile().header();
        // Frames map to rows. For example, a header with 640 pixels and 2000 frames gives a 640 by
        // 2000 rectangle at the origin.
        return new Rectangle(0, 0, header.pixelWidth().value, header.frameCount().value);
    }

    public int getSegmentationLevel() {
        return getWorkflow().getSegmentationLevel();
    }

    @Override
    public EntryType getEntryType() {
        return EntryType.Measurement;
    }

    public Measurement getPrevious() {
        Group group = getParent();
        ArrayList<Measurement> childList = new ArrayList<>(group.getChildList());
        // Siblings are sorted by creation order on a copy, so the group's own list order is not
        // changed.
        childList.sort((o1, o2) -> o1.getEntryData().compareTo(ListHelper.SortType.Created, o2.getEntryData()));
        int index = childList.indexOf(this);
        // If this measurement is first, or not found in the list (indexOf gives -1, so prevIndex
        // is -2), null is returned.
        int prevIndex = index - 1;
        if(prevIndex >= 0) {
            return childList.get(prevIndex);
        } else {
            return null;
        }
    }

    public RemoteSampleMoverSettings.MoverType getSampleMoverType() {
        String type = getMetaProperties().getMetaValue("SampleMoverType");
        // Only a value equal to "rotation", ignoring case, selects rotation; anything else,
        // including a missing value, means translation.
        if(type != null && type.equalsIgnoreCase("rotation")) {
            return RemoteSampleMoverSettings.MoverType.Rotation;
        } else {
            return RemoteSampleMoverSettings.MoverType.Translation;
        }
    }

    /**
     * @param entry Any entry.
     * @return the entry itself if it is a measurement with data, else the first measurement with data in the group, else the first one in the workflow of the entry
     */
    public static Measurement getFirstMeasurementWithData(Object entry) {
        if(entry instanceof Measurement) {
            Measurement measurement = (Measurement) entry;
            if(measurement.hasData()) {
                return measurement;
            }
        } else if(entry instanceof Group) {
            Group group = (Group) entry;
            Measurement measurement = group.getFirstMeasurementWithData();
            if(measurement != null) {
                return measurement;
            }
        }
        // Reached when a measurement has no data, a group has no measurement with data, or the
        // entry is of another type; the lookup then falls back to the entry's workflow.
        return Workflow.getWorkflow(entry).getFirstMeasurementWithData();
    }
}
