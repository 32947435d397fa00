/*
 * Models a workflow stored as a folder named after the workflow under a parent folder, with its
 * state in a workflow.xml file and one subfolder per child Group. The file constructor reads the
 * XML root and sends each child element to its part: comments, identifiers, settings, variables,
 * descriptors and visualisation. saveNoChangeIndex writes those parts back in a fresh document.
 * Settings are read and written by path-like keys in one XmlProperties tree, and most getters fall
 * back to a per-key default or a global BreezeProperties value. Groups are read from disk lazily
 * by getChildList, and the analysis tree is created on first use by getAnalyseTree.
 */
package se.telsatia.breeze.entry.workflow;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.writers.FileImageWriter;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.backend.realtime.module.SaturationRtModule;
import se.telsatia.breeze.common.entry.BasicMasterCache;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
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
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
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
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.ISegmentationLevelHashId;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.DefaultXmlProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.breeze.util.SortedFileList;
import se.telsatia.map.register.RegInfo;

public class Workflow
        extends BasicWorkflow implements ObjectWithChildrenAndParent<Workflow, Group>, EntryHolder, WorkflowOrGroup, ISegmentationLevelHashId {
    /**
     * Fallback for "measure/maxlines" when the settings hold no value for it.
     */
    private final static int DEFAULT_MAX_LINES = 10000;
    /**
     * Holds the name and uid that getName, getUid and getFolder depend on, and writes the XML
     * attributes of the root element on save.
     */
    private final EntryData entryData;
    /**
     * Folder that contains this workflow's own folder; getFolder appends the current name to it,
     * and getType reads its name.
     */
    private final File parentFolder;
    /**
     * Function tree lists keyed by name; the "workflow" list holds the EvaluationTree behind
     * getAnalyseTree. It is filled from the "descriptors" element and written back in
     * saveNoChangeIndex.
     */
    private final FunctionTreeListMap contextHolder = new FunctionTreeListMap(this);
    private final VisualisationNode visualisationNode = new VisualisationNode(
            this, "default");
    private boolean parsed;
    private final IdentifierList identifiers = new IdentifierList();
    private final CommentList comments = new CommentList();
    /**
     * Single settings tree, rooted at "settings", behind every get and set method for settings in
     * this class; it is saved as part of workflow.xml.
     */
    private final DefaultXmlProperties properties = new DefaultXmlProperties("settings");
    /**
     * Increased by save(File) but not by saveNoChangeIndex, and never persisted, so each instance
     * starts at 0; comparing two readings of getChangeIndex shows whether a counting save ran in
     * between.
     */
    private int changeIndex;


    /**
     * Null means the groups are not loaded yet and getChildList will scan the folder. The name
     * constructor keeps this empty list, so a new workflow starts with no groups and no disk scan,
     * while the file constructor nulls it.
     */
    private List<Group> childList = new ArrayList<>();
    private final HighlighedSamples highlighedSamples = new HighlighedSamples();
    /**
     * In-memory override for the pixel explore conversion; while null, the next
     * getPixelExploreReferenceConvertTo copies the stored setting into it.
     */
    private RtFramePredictor.ReferenceConvertTo pixelExploreReferenceConvertTo;
    public String functionErrorId;

    /**
     * The kind of workflow, taken from the name of the parent folder; None is returned only by the
     * static getType(Object) when no workflow can be found.
     */
    public enum WorkflowType {
        Record,
        Play,
        None;

        /**
         * Only Play maps to the Workflow page type; Record and None both map to Project.
         */
        public BreezeType getPageType() {
            if (this.equals(Play)) {
                return BreezeType.Workflow;
            }
            return BreezeType.Project;
        }

        public Color getColor() {
            return getPageType().getColor();
        }
    }

    /**
     * Creates new Workflow.
     */
    public Workflow( String name, File parentFolder){
        // Builds an in-memory workflow only: nothing is written to disk until save is called.
        // setDefaultProperties then runs the settings getters on the new properties tree.
        entryData = new EntryData(this, name, parentFolder);
        this.parentFolder = parentFolder;

        setDefaultProperties();
    }

    /**
     * Loads fully and keeps the stored name, since newName is null.
     */
    public Workflow(File file) {
        this(file, null, true);
    }

    public Workflow(File file, String newName, boolean load) {
        // The legacy check may return a different file, so the parent folder and the name are
        // taken from the returned file and not from the argument.
        File file1 = new LegacyFileFormat.WorkflowLegacyFileFormat().renameIfNeeded(file);
        // parentFolder and entryData must be set before getXml is called, because getXml builds
        // its path from getFolder, which needs both.
        this.parentFolder = file1.getParentFile();

        entryData = new EntryData(file1.getName());

        Node node = XmlParserHelper.parseXMLRoot(getXml(), "workflow");

        // newName may be null (as with the one-argument constructor); the handling of that case
        // lies in EntryData.
        entryData.setAttributesAndNewName(node, newName);

        boolean hasSettings = false;

        // Child element names are lower-cased before the compare, so "Settings" and "settings"
        // both match; elements with other names are skipped.
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node1 = list.item(i);

            String name = node1.getNodeName().toLowerCase();
            if (name.equals("comments")) {
                this.getComments().parseComments(node1);
            } else if (name.equals("identifiers")) {
                identifiers.parseIdentifiers(node1);
            } else if (name.equals("settings")) {
                getProperties().setRootProperty(node1);
                hasSettings = true;
            } else if (name.equals("variables")) {
                factorHolder.parseVariables(node1);
            } else if (name.equals("descriptors")) {
                this.getContextHolder().parse(node1);
            } else if (name.equals("visualisation")) {
                this.getVisualisationNode().parse(node1);
            }
        }

        // hasSettings tells the helper whether a "settings" element was seen in the loop above.
        XmlProperties.ensureThatSettingsExists(getProperties(), node, hasSettings);

        // The name constructor path does not run here; for a loaded workflow the groups are read
        // from subfolders on the first getChildList call.
        clearChildList();
        // With load false the caller must call loadFully later to get default settings and the
        // loaded real-time analysis.
        if (load) {
            loadFully();
        }
    }

    /**
     * Guard that makes loadFully do its work at most once per instance.
     */
    private boolean loadFully;

    public void loadFully() {
        if (!loadFully) {
            loadFully = true;
            setDefaultProperties();
            // getAnalyseTree creates an empty default tree first if none exists, so this call
            // always has a tree to work on.
            getAnalyseTree().loadRtAnalyis();
        }
    }

    public boolean delete(boolean recycle) {
        // Cached measurements of this workflow are dropped before the folder is deleted or moved
        // to the recycle bin.
        Measurement.clearFromCache(this);
        return BreezeRecycleBin.delete(this, Entry.EntryType.Workflow, recycle);
    }

    /**
     * Built fresh on each call, so after rename changes the name in entryData the folder follows
     * it.
     */
    public File getFolder() {
        return new File(parentFolder, getName());
    }

    public File getParentFolder() {
        return parentFolder;
    }

    public FunctionTreeListMap getContextHolder() {
        return contextHolder;
    }

    /**
     * Returns the default tree of the "workflow" list cast to EvaluationTree. When that list has
     * no default tree, a new one with a "None" default function as root is added to the list; this
     * changes contextHolder but is not saved until a later save call.
     */
    public EvaluationTree getAnalyseTree() {
        FunctionTreeList functionTreeList = getContextHolder().getFunctionTreeList("workflow");
        EvaluationTree evaluationTree = (EvaluationTree) functionTreeList.getDefaultFunctionTree();
        if (evaluationTree == null) {
            evaluationTree = new EvaluationTree();
            evaluationTree.setRoot(FunctionHelper.createDefaultFunction("None"));
            functionTreeList.addChild(evaluationTree);
        }

        return evaluationTree;
    }

    public List<DescriptorTreeNode> getAllDescriptorNodes() {
        return getAnalyseTree().getDescriptorNodes();
    }

    public List<DescriptorTreeNode> getSegmentationLevelDescriptorNodes(boolean includingReplacedLocal) {
        return getSegmentationLevelDescriptorNodes(this, includingReplacedLocal);
    }

    /**
     * Takes the first segmentation node at the level of v that passes the filter for the hash id
     * of v. When no node matches, it falls back to the descriptor nodes of the whole tree root.
     */
    public List<DescriptorTreeNode> getSegmentationLevelDescriptorNodes(ISegmentationLevelHashId v, boolean includingReplacedLocal) {
        SegmentationNode node = SegmentationNode.getNodesAtLevel(getRoot(), v.getSegmentationLevel())
                .filter(v.getSegmentationHashId())
                .getFirst();

        if (node != null) {
            return node.getDescriptorNodes(includingReplacedLocal);
        } else {
            return getRoot().getDescriptorNodes(includingReplacedLocal);
        }
    }

    public FunctionTreeNode getRoot() {
        return getAnalyseTree().getRoot();
    }

    public List<FunctionTreeNode> getRootList() {
        FunctionTreeNode root = getRoot();
        // Returns a new empty list rather than null when the tree has no root.
        return root != null ? root.getChildList() : new ArrayList<>();
    }


    public void save() {
        save(getXml());
    }

    /**
     * Writes the file first and then bumps the change index, so the index only counts saves that
     * reached the write.
     */
    public void save(File xml) {
        saveNoChangeIndex(xml);
        increaseChangeIndex();
    }

    public void saveNoChangeIndex() {
        saveNoChangeIndex(getXml());
    }

    /**
     * Builds a new DOM each time, so nothing from the read document survives unless a part stores
     * it. The parts are written in the order attributes, settings, comments, identifiers,
     * variables, descriptors, visualisation, and the constructor reads them back by element name.
     */
    public void saveNoChangeIndex(File xml) {
        Document doc = XmlParserHelper.createXMLdoc();
        Element elem = XmlParserHelper.addRoot("workflow", doc);
        entryData.writeXmlAttributes(elem, "Workflow");
        XmlProperties.addProperties(this.getProperties(), doc, elem);
        getComments().addComments(elem);
        identifiers.addIdentifiers(elem);
        factorHolder.addVariableDef(elem);
        getContextHolder().save(elem);
        getVisualisationNode().save(elem);
        // Directories are created first, so saving a workflow whose folder does not exist yet
        // still works.
        XmlProperties.createDirectoriesAndOutputXML(xml, doc);
    }

    public void increaseChangeIndex() {
        changeIndex++;
    }

    public int getChangeIndex() {
        return changeIndex;
    }

    public File getXml() {
        return new File(getFolder(), "workflow.xml");
    }

    public VisualisationNode getVisualisationNode() {
        return visualisationNode;
    }

    private File getCustomizedImageFile() {
        return new File(getFolder(), "workflow.png");
    }

    /**
     * Prefers workflow.png in the workflow folder; else returns the first image that
     * Group.getMeasurementImageFile finds, going through subfolders in sorted order; else null.
     */
    public File getCustomImageFile() {
        File customizedImageFile = getCustomizedImageFile();
        if (customizedImageFile != null && customizedImageFile.exists()) {
            return customizedImageFile;
        }

        for (File folder : new SortedFileList.SortedFolderList(getFolder())) {
            File measurementImageFile = Group.getMeasurementImageFile(folder);
            if (measurementImageFile != null) {
                return measurementImageFile;
            }
        }

        return null;
    }

    public void setApplyChangesNeededOnAllMeasurements() {
        setApplyChangesNeededOnAllMeasurements(BreezeProgressImpl.createEmpty());
    }

    /**
     * Unlike the other variants, this also deletes the result files of every measurement and
     * resets the cached pixel explore conversion.
     */
    public void setApplyChangesNeededOnAllMeasurementsFull() {
        setApplyChangesNeededOnMeasurements(BreezeProgressImpl.createEmpty(), getAllMeasurements(), true);
        clearPixelExploreCache();
    }

    public void setApplyChangesNeededOnAllMeasurements(BreezeProgress progress) {
        setApplyChangesNeededOnMeasurements(progress, getAllMeasurements());
    }

    public static void setApplyChangesNeededOnMeasurements(BreezeProgress progress, List<Measurement> measurements) {
        setApplyChangesNeededOnMeasurements(progress, measurements, false);
    }

    /**
     * Progress gets one step per measurement. A measurement is saved only when its flag actually
     * changes, so measurements already flagged cause no write; with deleteResults, result files
     * are deleted for every measurement, flagged or not.
     */
    public static void setApplyChangesNeededOnMeasurements(BreezeProgress progress, List<Measurement> measurements, boolean deleteResults) {
        progress.setMaximumAndReset(measurements.size());
        for (Measurement measurement : measurements) {
            if (!measurement.isApplyChangesNeeded()) {
                measurement.setApplyChangedNeeded(true);
                measurement.save();
            }
            if (deleteResults) {
                measurement.deleteResultFiles();
            }
            progress.incStep();
        }
    }


    public String toString() {
        return getName();
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean value) {
        parsed = value;
    }

    public IdentifierList getIdentifiers() {
        return identifiers;
    }

    /**
     * Calls each settings getter only for what it does to the properties tree; all results are
     * discarded. The color scale is the one setting written here explicitly, and only when its
     * node text is empty.
     */
    protected void setDefaultProperties() {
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

        //visualisation
        Node colorScale = getProperties().getPropertyNodeLocal("visualisation/colorScale");
        if (StringUtils.isEmpty(colorScale.getTextContent())) {
            setColorScale(BreezeProperties.getInstance().getColorScale());
        }
        getDescription();
        getDefaultReduce();
        getVisualisationDirection();
        getVisualisationHorizontalDirection();
        getVisualisationVerticalDirection();
        getObjectBorder();

        // Prediction mode has no getter in this class, so it is touched directly by key, with
        // "Rgb" as the default.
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



        // Depth registration is only touched when the geo feature is registered.
        if (RegInfo.isGeoFeature()) {
            getDepthRegistration();
        }
    }

    /**
     * Stored as the enum name; when nothing is stored, the default follows getType, so a workflow
     * in a "play" folder defaults to Play mode.
     */
    public BreezeRecorder.RecordMode getRecordMode() {
        return BreezeRecorder.RecordMode.parse(getProperties().getPropertyLocal("measure/recordMode", getDefaultRecordMode().name()));
    }

    private BreezeRecorder.RecordMode getDefaultRecordMode() {
        if (getType().equals(WorkflowType.Play)) {
            return BreezeRecorder.RecordMode.Play;
        }
        return BreezeRecorder.RecordMode.Measurement;
    }

    public void setRecordMode(BreezeRecorder.RecordMode recordMode) {
        getProperties().setPropertyLocal("measure/recordMode", recordMode.name());
    }

    public void setMaxLines(int maxLines) {
        getProperties().setPropertyLocal("measure/maxlines", Integer.toString(maxLines));
    }

    public int getMaxLines() {
        // Returns 10000 unless a value was stored with setMaxLines.
        return getProperties().getPropertyIntLocal("measure/maxlines", DEFAULT_MAX_LINES);
    }

    public boolean shouldSaveMeasurementsWithObjectRecognition() {
        return getProperties().getPropertyBoolLocal("measure/saveMeasurements", false);
    }

    public boolean shouldSaveRawDataWhenMeasuringWithObjectRecognition() {
        return getProperties().getPropertyBoolLocal("measure/saveRawData", true);
    }

    public PPExportBreezeRuntime.ObjectProcessing isParallelMeasurementSegmentation() {
        // The stored value is a boolean, default true, and ObjectProcessing.parse turns it into
        // the returned mode.
        return PPExportBreezeRuntime.ObjectProcessing.parse(getProperties().getPropertyBoolLocal("measure/parallelMeasurementSegmentation", true));
    }

    public boolean shouldTakeDarkReferenceAfterSampleInObjectRecoginition() {
        return getProperties().getPropertyBoolLocal("measure/referenceAfterSample", false);
    }

    public boolean isToggleComments() {
        // The key is read and written with this exact spelling; changing it here would lose values
        // already saved under it.
        return getProperties().getPropertyBoolLocal("measure/toggleCommens", false);
    }

    public void setToggleComments(boolean value) {
        getProperties().setPropertyLocal("measure/toggleCommens", String.valueOf(value));
    }

    public boolean isCropMeasurement() {
        return getProperties().getPropertyBoolLocal("measure/cropMeasurement", false);
    }

    /**
     * Despite its name, this writes "measure/minPixels", the same key that getMinPixels reads with
     * default 1.
     */
    public void setMinLines(int minPixels) {
        getProperties().setPropertyLocal("measure/minPixels", Integer.toString(minPixels));
    }

    public int getMinPixels() {
        return getProperties().getPropertyIntLocal("measure/minPixels", 1);
    }

    public float getMaxSignalReference() {
        // Stored and read as a double with default 1.0, then narrowed to float.
        return (float) getProperties().getPropertyDoubleLocal("measure/maxSignalReference", 1.0);
    }


    public boolean isIncludeChildObjects() {
        return getProperties().getPropertyBoolLocal("measure/includeChildObjects", false);
    }

    public void setReferenceConvertTo(RtFramePredictor.ReferenceConvertTo referenceConvertTo) {
        // Written as the lower-case enum name, the same form that getReferenceConvertTo uses for
        // its default before parsing.
        getProperties().setPropertyLocal("measure/referenceConvertTo", referenceConvertTo.name().toLowerCase());
    }


    public RtFramePredictor.ReferenceConvertTo getReferenceConvertTo() {
        return RtFramePredictor.ReferenceConvertTo.parse(
                getProperties().getPropertyLocal("measure/referenceConvertTo", getDefaultReferenceConvertTo().name().toLowerCase()));
    }

    /**
     * For X-ray data this is always Reflectance; otherwise it uses the global setting. isXrayData
     * looks at the first measurement with data, or at the active camera when there is none.
     */
    public RtFramePredictor.ReferenceConvertTo getDefaultReferenceConvertTo() {
        return isXrayData() ? RtFramePredictor.ReferenceConvertTo.Reflectance :
                BreezeProperties.getInstance().getReferenceConvertTo();
    }

    /**
     * After the first read this value no longer follows the stored setting; it changes only
     * through the setter or after clearPixelExploreCache.
     */
    public RtFramePredictor.ReferenceConvertTo getPixelExploreReferenceConvertTo() {
        if (pixelExploreReferenceConvertTo == null) {
            pixelExploreReferenceConvertTo = getReferenceConvertTo();
        }
        return pixelExploreReferenceConvertTo;
    }

    public void clearPixelExploreCache() {
        pixelExploreReferenceConvertTo = null;
    }

    public void setPixelExploreReferenceConvertTo(RtFramePredictor.ReferenceConvertTo pixelExploreReferenceConvertTo) {
        this.pixelExploreReferenceConvertTo = pixelExploreReferenceConvertTo;
    }

    /**
     * Return if analises that use pixel as input should use the value correction.
     */
    public boolean isValueCorrectionPixels() {
        return getProperties().getPropertyBoolLocal("measure/applyValueCorrection",
                BreezeProperties.getInstance().isApplyValueCorrection());
    }

    public void setValueCorrectionPixels(boolean value) {
        getProperties().setPropertyBoolLocal("measure/applyValueCorrection", value);
    }

    /**
     * Return the default unit to be used, if a unit is missng.
     */
    public SpatialDescriptor.SiUnit getDefaultUnit() {
        return SpatialDescriptor.SiUnit.parse(getProperties().getPropertyLocal("measure/defaultUnit",
                BreezeProperties.getInstance().getDefaultUnit().name()));
    }

    public void setColorScale(VisualisationNode.ColorScale colorScale) {
        // The scale name goes in the node text and the reverse flag in a "reverse" attribute;
        // getColorScale builds its result from the same node.
        Node colorScaleNode = getProperties().getPropertyNodeLocal("visualisation/colorScale");
        colorScaleNode.setTextContent(colorScale.name);
        XmlParserHelper.setAttribute(colorScaleNode, "reverse", colorScale.reverse);
    }

    public VisualisationNode.ColorScale getColorScale() {
        return new VisualisationNode.ColorScale(getProperties().getPropertyNodeLocal("visualisation/colorScale"));
    }

    public FileImageWriter.ImageHistogram getHistogramSettings() {
        return new FileImageWriter.ImageHistogram(this);
    }

    public void setImageHistogramPerctage(double imageHistogramPerctage) {
        // The number is written as text by RtDataFormat, not with plain Double.toString.
        getProperties().setPropertyLocal("visualisation/imageHistogramPercentage", RtDataFormat.toString(imageHistogramPerctage));
    }

    public double getImageHistogramPerctage() {
        return getProperties().getPropertyDoubleLocal("visualisation/imageHistogramPercentage", 0.01);
    }

    public void setImageHistogramBucketSize(int imageHistogramBucketSize) {
        getProperties().setPropertyLocal("visualisation/imageHistogramBucketSize", RtDataFormat.toString(imageHistogramBucketSize));
    }

    public int getImageHistogramBucketSize() {
        return getProperties().getPropertyIntLocal("visualisation/imageHistogramBucketSize", 10000);
    }

    public void setImageHistogramStrechAll(boolean imageHistogramStrechAll) {
        getProperties().setPropertyLocal("visualisation/imageHistogramStrechAll", Boolean.toString(imageHistogramStrechAll));
    }

    public boolean getImageHistogramStrechAll() {
        return getProperties().getPropertyBoolLocal("visualisation/imageHistogramStrechAll", true);
    }

    public void setImageHistogramNormalizeMin(boolean imageHistogramNormalizeMin) {
        getProperties().setPropertyLocal("visualisation/imageHistogramNormalizeMin", Boolean.toString(imageHistogramNormalizeMin));
    }

    public boolean getImageHistogramNormalizeMin() {
        return getProperties().getPropertyBoolLocal("visualisation/imageHistogramNormalizeMin", true);
    }

    public void setImageHistogramRange(String imageHistogramRange) {
        getProperties().setPropertyLocal("visualisation/imageHistogramRange", imageHistogramRange);
    }

    public String getImageHistogramRange() {
        return getProperties().getPropertyLocal("visualisation/imageHistogramRange", "");
    }

    public void setImageHistogramEnable(boolean imageHistogramEnable) {
        getProperties().setPropertyLocal("visualisation/imageHistogramEnable", Boolean.toString(imageHistogramEnable));
    }

    public boolean getImageHistogramEnable() {
        return getProperties().getPropertyBoolLocal("visualisation/imageHistogramEnable", true);
    }

    public void setImageHistogramMinBands(int imageHistogramMinBands) {
        getProperties().setPropertyLocal("visualisation/imageHistogramMinBands", RtDataFormat.toString(imageHistogramMinBands));
    }

    public int getImageHistogramMinBands() {
        // With no stored value, the minimum band count comes from the global BreezeProperties.
        return getProperties().getPropertyIntLocal("visualisation/imageHistogramMinBands",
                BreezeProperties.getInstance().getMinBandsCountForHistogram());
    }

    public int getDefaultReduce() {
        return getProperties().getPropertyIntLocal("visualisation/reduce", 0);
    }

    public void setDefaultReduce(int reduce) {
        getProperties().setPropertyLocal("visualisation/reduce", String.valueOf(reduce));
    }

    public String getVisualisationDirection() {
        return getProperties().getPropertyLocal("visualisation/direction", BreezeProperties.getInstance().getVisualisationDirection());
    }

    public String getVisualisationHorizontalDirection() {
        return getProperties().getPropertyLocal("visualisation/horizontalDirection", BreezeProperties.getInstance().getVisualisationHorizontalDirection());
    }

    public String getVisualisationVerticalDirection() {
        return getProperties().getPropertyLocal("visualisation/verticalDirection", BreezeProperties.getInstance().getVisualisationVerticalDirection());
    }


    public boolean getObjectBorder() {
        return getProperties().getPropertyBoolLocal("visualisation/objectBorder", true);
    }

    public void setObjectBorder(boolean objectBorder) {
        getProperties().setPropertyBoolLocal("visualisation/objectBorder", objectBorder);
    }

    public boolean getShowBackground() {
        return getProperties().getPropertyBoolLocal("visualisation/showBackground", true);
    }

    public void setShowBackground(boolean objectBorder) {
        getProperties().setPropertyBoolLocal("visualisation/showBackground", objectBorder);
    }

    public boolean getBoundingBoxEnable() {
        return getProperties().getPropertyBoolLocal("visualisation/boundingBox", true);
    }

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

    /**
     * A value in the metadata of the first measurement with data wins over the workflow setting.
     * For example, metadata ExcludeWavelengthsBeginningPercent = 5 gives 5 even if
     * "model/excludeWavelengthsBeginningPercent" holds 2; without that metadata the setting is
     * used, then the global default.
     */
    public double getModellingDefaultExcludeWavelengthsBeginningPercent() {
        Double excludePercent = getExcludePercent("ExcludeWavelengthsBeginningPercent");
        if (excludePercent != null) {
            return excludePercent;
        }
        return getProperties().getPropertyDoubleLocal("model/excludeWavelengthsBeginningPercent",
                BreezeProperties.getInstance().getModellingDefaultExcludeWavelengthsBeginningPercent());
    }

    /**
     * Same order as the beginning percent: measurement metadata first, then the workflow setting,
     * then the global default.
     */
    public double getModellingDefaultExcludeWavelengthsEndPercent() {
        Double excludePercent = getExcludePercent("ExcludeWavelengthsEndPercent");
        if (excludePercent != null) {
            return excludePercent;
        }
        return getProperties().getPropertyDoubleLocal("model/excludeWavelengthsEndPercent",
                BreezeProperties.getInstance().getModellingDefaultExcludeWavelengthsEndPercent());
    }

    /**
     * Null when the workflow has no measurement with data or when that measurement lacks the named
     * metadata number.
     */
    private Double getExcludePercent(String name) {
        Measurement measurement = getFirstMeasurementWithData();
        if (measurement != null) {
            Double number = measurement.getMetaProperties().getMetaNumberNullIfMissing(name);
            if (number != null) {
                return number;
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
        return false;
    }

    /**
     * The level and the hash id both come from the visualisation node, which also gives this class
     * its ISegmentationLevelHashId values.
     */
    public int getSegmentationLevel() {
        return getVisualisationNode().getSegmentationLevel();
    }

    public String getSegmentationHashId() {
        return getVisualisationNode().getSegmentationHashId();
    }

    /**
     * The id of the selected segmentation, the same as getSegmentationHashId.
     */
    public String getSegmentationId() {
        return getSegmentationHashId();
    }

    public String getStrayLightFile() {
        return getProperties().getPropertyLocal("measure/strayLightFile", "");
    }

    public SaturationRtModule.SaturationSettings getSaturationSettings() {
        // Saturated values are replaced with zero, and the band limit comes from
        // "measure/maxSaturatedBand", default 5.
        return new SaturationRtModule.SaturationSettings(SaturationRtModule.ReplaceMode.REPLACE_WITH_ZERO, getMaxSaturatedBand(), 0);
    }

    public int getMaxSaturatedBand() {
        return getProperties().getPropertyIntLocal("measure/maxSaturatedBand", 5);
    }

    /**
     * True if dark reference is made after measurement (the default).
     * @return True if dark reference is made after measurement
     */
    public boolean useDarkRefAfter() {
        return getProperties().getPropertyBoolLocal("measure/useDarkRefAfter", true);
    }

    public boolean getDepthRegistration() {
        return getProperties().getPropertyBoolLocal("measure/depthRegistration", false);
    }

    /**
     * Get segmentation nodes with default level and id.
     */
    public SegmentationNodeList getSegmentationNodes() {
        return getSegmentationNodes(getSegmentationLevel(), getSegmentationHashId());
    }

    /**
     * Get segmentation nodes with selected level
     */
    public SegmentationNodeList getSegmentationNodes(int level) {
        return getSegmentationNodes(level, null);
    }

    /**
     * Get segmentation nodes with selected level and filtered by hashId
     */
    public SegmentationNodeList getSegmentationNodes(int segmentationLevel, String hashId) {
        // Collects every segmentation node at the level below the tree root, then applies the hash
        // id filter.
        return SegmentationNode.getNodesAtLevel(getRoot(), segmentationLevel).filter(hashId);
    }

    public boolean isCompressReferences() {
        return getProperties().getPropertyBoolLocal("measure/compressReferences",
                BreezeProperties.getInstance().useCompressedReferences());
    }

    public void setStudyId(String studyId) {
        getProperties().setPropertyLocal("studyId", studyId);
    }

    /**
     * Record workflows use their own uid as study id and ignore the stored setting. Other
     * workflows return the "studyId" setting, or "" when it is missing or empty, so callers get ""
     * and not null.
     */
    public String getStudyId() {
        if (getType().equals(WorkflowType.Record)) {
            return getUid();
        }
        String local = getProperties().getPropertyLocal("studyId", "");
        if (local == null || local.length() <= 0) {
            return "";
        }
        return local;
    }

    /**
     * Only the parent folder name counts, without regard to case: a parent named "Play" gives
     * Play, "record" gives Record, and any other name, or no parent, gives Record.
     */
    public WorkflowType getType() {
        File folder = getFolder();
        if (folder != null) {
            File parent = folder.getParentFile();
            if (parent != null) {
                String name = parent.getName();
                if (name.equalsIgnoreCase("record")) {
                    return WorkflowType.Record;
                } else if (name.equalsIgnoreCase("play")) {
                    return WorkflowType.Play;
                }
            }
        }

        return WorkflowType.Record;
    }

    /**
     * Return true if the workflow has the study as its own or in an analysis of its function tree.
     * If found in the tree and the workflow has no study id yet, the study id is stored in the workflow.
     */
    public boolean partOfStudy(String studyId) {
        // A direct match on the workflow's own study id returns at once, without searching the
        // tree.
        String currentStudyId = getStudyId();
        if (studyId.equals(currentStudyId)) {
            return true;
        }

        // On a match in the tree the study id is stored and the workflow saved, but only when it
        // had none before; an existing study id is never overwritten here.
        if (partOfStudy(this.getRoot(), studyId)) {
            if (currentStudyId.length() == 0) {
                setStudyId(studyId);
                save();
            }
            return true;
        }

        return false;
    }

    /**
     * Depth-first search over every node, whether enabled or not; it stops at the first node whose
     * analysis in the master cache belongs to the study.
     */
    private boolean partOfStudy(FunctionTreeNode node, String studyId) {
        BasicAnalyse analyse = BreezeMasterCache.getInstance().getAnalyseList().byId(node.getAnalyseUid());
        if (analyse != null && analyse.partOfStudy(studyId)) {
            return true;
        }
        for (FunctionTreeNode child : node.getChildList()) {
            if (partOfStudy(child, studyId)) {
                return true;
            }
        }
        return false;
    }

    public CommentList getComments() {
        return comments;
    }

    public XmlProperties getProperties() {
        return properties;
    }

    public String getName() {
        return entryData.getName();
    }

    public EntryData getEntryData() {
        return entryData;
    }

    public String getUid() {
        return entryData.getUid();
    }

    @Override
    public boolean applyChangesNeeded() {
        return false;
    }

    public boolean isGrayed() {
        return false;
    }

    /**
     * Adds the group to this workflow and saves the group at once; the workflow itself is not
     * saved here.
     */
    public Group createDefaultGroup() {
        Group ret = new Group("Group", this);
        addChild(ret);
        ret.save();
        return ret;
    }

    public void rename(String name) throws IOException {
        // Cached measurements are dropped before the rename, and EntryData gets both the old
        // folder and the parent so it can move the folder.
        Measurement.clearFromCache(this);
        entryData.rename(name, getFolder(), parentFolder);
    }

    public List<Measurement> getAllMeasurements() {
        List<Measurement> allChildren = new ArrayList<>();
        // Iterates over a copy of the group list and copies each group's measurement list while
        // holding that list's lock, so the result is a snapshot separate from both lists.
        for (Group group : new ArrayList<>(getChildList())) {
            List<Measurement> children = group.getChildList();
            synchronized (children) {
                allChildren.addAll(new ArrayList<>(children));
            }
        }
        return allChildren;
    }

    /**
     * Search the measurements of this workflow, else those of the study workflow (if it is another workflow)
     */
    public Measurement getFirstMeasurementWithDataCheckStudyContext() {
        Measurement first = getFirstMeasurementWithData();
        if (first != null) {
            return first;
        }

        // The study lookup uses getStudyId, so for Record workflows it looks up this workflow's
        // own uid.
        BasicWorkflow study = BasicMasterCache.getInstance().getStudyList().byId(getStudyId());
        // When the study is this workflow, the search above has already failed, so null is
        // returned; a study that is not a Workflow also gives null.
        if (study != this) {
            if (study instanceof Workflow) {
                return ((Workflow) study).getFirstMeasurementWithData();
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Search this workflow
     */
    public Measurement getFirstMeasurementWithData() {
        // Groups are searched in list order, which for loaded workflows is the sorted folder
        // order, and each group gives its own first measurement with data.
        for (Group group : getChildList()) {
            Measurement m = group.getFirstMeasurementWithData();
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    public SampleSegmentationColumn getSamples(int segmentationLevel) {
        // Samples at the given level, joined group by group in child list order.
        SampleSegmentationColumn ret = new SampleSegmentationColumn();
        for (Group group : getChildList()) {
            ret.addAll(group.getSamples(segmentationLevel));
        }
        return ret;
    }

    public SampleSegmentationColumn getSamples(String segmentationHashId) {
        SampleSegmentationColumn ret = new SampleSegmentationColumn();
        for (Group group : getChildList()) {
            ret.addAll(group.getSamples(segmentationHashId));
        }
        return ret;
    }

    /**
     * None only when the object cannot be traced to a workflow by getWorkflow.
     */
    public static WorkflowType getType(Object object) {
        Workflow workflow = getWorkflow(object);
        if (workflow != null) {
            return workflow.getType();
        }
        return WorkflowType.None;
    }

    /**
     * Follows each known kind of object up to its workflow; a Sample goes through its measurement.
     * Any other type, or null, gives null.
     */
    public static Workflow getWorkflow(Object object) {
        if (object instanceof Workflow) {
            return (Workflow) object;
        } else if (object instanceof Group) {
            return ((Group) object).getParent();
        } else if (object instanceof Measurement) {
            return ((Measurement) object).getWorkflow();
        } else if (object instanceof Sample) {
            return ((Sample) object).measurement().getWorkflow();
        } else if (object instanceof Analyse) {
            return ((Analyse) object).getWorkflowElseNull();
        } else if (object instanceof FunctionTreeNode) {
            return AbstractBreezeFunction.getWorkflowFromNode((FunctionTreeNode) object);
        }
        return null;
    }

    /**
     * Data on disk wins over hardware: the active camera is checked only when no measurement has
     * data.
     */
    public boolean isXrayData() {
        Measurement first = getFirstMeasurementWithData();
        if (first != null) {
            return first.isXrayData();
        }
        return Camera.isXray(HardwareRegistry.getInstance().getActiveCamera());
    }

    /**
     * Get max signal from first measurement with data, null if not possible to find
     */
    public MaxSignal getMaxSignalOrNull() {
        Measurement first = getFirstMeasurementWithData();
        if (first != null) {
            return first.getMaxSignal();
        }
        return null;
    }

    /**
     * Get max signal for visualization from first measurement with data, null if not possible to find
     */
    public MaxSignal getMaxSignalForVisualizationOrNull(String referenceConvertMethod) {
        // X-ray data always gets a fixed MaxSignal of 32767, and any conversion that uses
        // references gets 1; only the remaining case reads the max signal of the first
        // measurement, which may be null.
        if (isXrayData()) {
            return new MaxSignal(32767f);
        } else if (RtFramePredictor.ReferenceConvertTo.parse(referenceConvertMethod).useReferences()) {
            return new MaxSignal(1f);
        }
        return getMaxSignalOrNull();
    }

    /**
     * The next getChildList call rescans the folder, so groups held only in memory are lost.
     */
    public void clearChildList(){
        childList = null;
    }

    /**
     * childList is set before the loop on purpose: addChild calls getChildList again, and that
     * call must see the list under construction rather than start another scan. Subfolders without
     * readable group XML are skipped.
     */
    @Override
    public List<Group> getChildList(){
        if (childList == null){
            childList = new ArrayList<>();
            for (File folder : new SortedFileList.SortedFolderList(getFolder())) {
                try {
                    addChild(new Group(folder, this));
                } catch (XmlParserHelper.XmlFileNotFoundException ignored) { }
            }
        }
        return childList;
    }

    /**
     * Adds groups only for folders not yet in the list, compared by File equality, and only when
     * the folder holds a group.xml. Existing groups are kept, and only the new groups are
     * returned.
     */
    public synchronized List<Group> syncToExisting(BreezeProgressManager progressManager) {
        if (childList == null) {
            childList = new ArrayList<>();
        }

        List<Group> ret = new ArrayList<>();

        progressManager.setInfoText("Adding measurements");
        List<File> files = childList.stream().map(Group::getFolder).collect(Collectors.toList());
        List<File> folders = new SortedFileList.SortedFolderList(getFolder()).getFiles();

        progressManager.setMaximumAndReset(folders.size());
        for (File folder : folders) {
            if (files.contains(folder)) {
                // Every folder takes one progress step, whether it is skipped, added or neither,
                // so the progress count matches folders.size().
                progressManager.incStep();
                continue;
            }
            if (Paths.get(folder.getAbsolutePath(), "group.xml").toFile().exists()) {
                ret.add(new Group(folder, this));
            }
            progressManager.incStep();
        }

        childList.addAll(ret);
        return ret;
    }

    /**
     * Same as addChild, except the group goes to the front of the list.
     */
    public void insertChild(Group child) {
        child.setParent(this);
        getChildList().add(0, child);
    }

    @Override
    public Group addChild(Group child){
        child.setParent(this);
        getChildList().add(child);
        return child;
    }

    public Group getChild(int index){
        return getChildList().get(index);
    }

    @Override
    public int getChildCount(){
        return getChildList().size();
    }

    @Override
    public Workflow getParent(){
        return null;
    }

    @Override
    public void removeChild(Group node){
        getChildList().remove(node);
    }

    @Override
    public int getChildIndex(Group node){
        return getChildList().indexOf(node);
    }

    public List<BasicAnalyse> getConnectedAnalysis() {
        return getConnectedAnalysis(true);
    }

    public List<BasicAnalyse> getConnectedAnalysis(boolean includeReplacedLocal) {
        return getConnectedAnalysis(includeReplacedLocal, true);
    }

    /**
     * Uids are taken from the tree depth-first, without duplicates. Each uid is looked up in the
     * analyse list, then in the real-time list when includeRtAnalysis is true; uids found in
     * neither list are dropped.
     */
    public List<BasicAnalyse> getConnectedAnalysis(boolean includeReplacedLocal, boolean includeRtAnalysis) {
        List<BasicAnalyse> ret = new ArrayList<>();
        for (String uid : addConnectedAnalysisUid(this, includeReplacedLocal)) {
            BasicAnalyse analyse = BreezeMasterCache.getInstance().getAnalyseList().byId(uid);
            if (analyse != null) {
                ret.add(analyse);
            } else if (includeRtAnalysis) {
                analyse = BreezeMasterCache.getInstance().getRtAnalyseList().byId(uid);
                if (analyse != null) {
                    ret.add(analyse);
                }
            }
        }
        return ret;
    }

    public List<BasicAnalyse> getAnalysisFromStudyId() {
        List<BasicAnalyse> list = new ArrayList<>();
        String studyId = getStudyId();
        // Compared with equals, so a workflow with an empty study id matches analyses whose study
        // id is also empty.
        for (Analyse analyse : BreezeMasterCache.getInstance().getAnalyseList()) {
            if (studyId.equals(analyse.getStudyId())) {
                list.add(analyse);
            }
        }
        return list;
    }

    /**
     * Returns three values: the first band value, the last band value and the max signal, or 0
     * when metadata has none. For bands 400 to 1000 with max signal 4095 this gives {400, 1000,
     * 4095}; with no measurement with data it returns null.
     */
    public float[] getBandValues() {
        Measurement first = getFirstMeasurementWithData();
        if (first != null) {
            BandNames bandNames = first.getBandNames();
            float first1 = bandNames.getValue(0);
            float last = bandNames.getValue(bandNames.size() - 1);
            MaxSignal maxSignal = first.getMetaProperties().getMaxSignal(null);
            return new float[]{first1, last, maxSignal != null ? maxSignal.value : 0};
        }
        return null;
    }



    public static List<String> addConnectedAnalysisUid(Workflow workflow, boolean includeReplacedLocal) {
        List<String> ret = new ArrayList<>();
        addConnectedAnalysisUid(workflow.getRoot(), ret, includeReplacedLocal);
        return ret;
    }

    /**
     * The node's uid is added once, in depth-first order. An exception while reading the uid is
     * thrown only for an enabled node, wrapped with the node when it has an id; a disabled node's
     * failure is ignored and its children are still visited.
     */
    private static void addConnectedAnalysisUid(FunctionTreeNode node, List<String> ret, boolean includingReplacedLocal) {
        try {
            String analyseUid = node.getAnalyseUid();
            if (analyseUid != null && !ret.contains(analyseUid)) {
                ret.add(analyseUid);
            }
        } catch (Exception ex) {
            if (node.isEnabled()) {
                if (node instanceof FunctionTreeNodeWithId) {
                    throw new FunctionTreeNodeWithId.MethodException(ex.getMessage(), ex, ((FunctionTreeNodeWithId) node));
                }
                throw ex;
            }
        }
        for (FunctionTreeNode child : node.getChildList()) {
            // Disabled children are visited only when includingReplacedLocal is true; the root is
            // always visited.
            if (child.isEnabled() || includingReplacedLocal) {
                addConnectedAnalysisUid(child, ret, includingReplacedLocal);
            }
        }
    }


    public HighlighedSamples getHighlighedSamples() {
        return highlighedSamples;
    }

    /**
     * A new list with two fixed entries on each call: start depth and end depth.
     */
    public List<Logging> getLoggins() {
        return Arrays.asList(new Logging("startDepth"),
                new Logging("endDepth"));
    }
    /**
     * First group with a matching uid in list order; null entries are skipped, and null is
     * returned when none matches.
     */
    public Group getGroupById(String uid) {
        for(Group group : getChildList()) {
            if (group != null && group.getUid().equals(uid)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Names are compared case-sensitively, and the first match wins when names repeat.
     */
    public Group getGroupByName(String name) {
        for(Group group : getChildList()) {
            if (group != null && group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    @Override
    public Entry.EntryType getEntryType() {
        return Entry.EntryType.Workflow;
    }

    /**
     * Set of highlighted samples; duplicates and lookups follow the equals and hashCode of Sample.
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

        public void update(Sample sample, boolean selected) {
            if (selected) {
                samples.add(sample);
            } else {
                samples.remove(sample);
            }
        }

        /**
         * Returns a copy, so callers may change the set while going through the result.
         */
        public List<Sample> getSamples() {
            return new ArrayList<>(samples);
        }

        /**
         * Moves highlights onto new Sample objects after measurements are reloaded. A highlighted
         * sample whose measurement uid is in the list is replaced by the sample at the same level
         * whose path bounds have exactly the same x, y, width and height; if none matches, the
         * highlight is dropped. Samples from measurements not in the list are kept.
         */
        public void update(List<Measurement> allMeasurements) {
            // Loops over a copy, so the removals and additions below do not disturb the loop.
            for (Sample sample : getSamples()) {
                Measurement measurement = getById(allMeasurements, sample.measurement().getUid());
                if (measurement != null) {
                    remove(sample);
                    Rectangle rec = sample.getSamplePath().getOrCreateGeneralPath().getBounds();
                    for (Sample sample1 : measurement.getSamples(sample.getSegmentationLevel())) {
                        Rectangle rec1 = sample1.getSamplePath().getOrCreateGeneralPath().getBounds();
                        if (rec.x == rec1.x && rec.y == rec1.y && rec.width == rec1.width && rec.height == rec1.height) {
                            add(sample1);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Linear search by uid; null when no measurement in the list has that uid.
         */
        private static Measurement getById(List<Measurement> allMeasurements, String uid) {
            for (Measurement measurement : allMeasurements) {
                if (measurement.getUid().equals(uid)) {
                    return measurement;
                }
            }
            return null;
        }
    }

    public static record Logging(String name) {
        /**
         * Display text is made from the raw name by StringHelper.formatLabel.
         */
        public String formatName() {
            return StringHelper.formatLabel(name);
        }
    }

    /**
     * Creates the workflow under the workspace record path, adds an evaluation tree with a "None"
     * root and saves at once, so the new workflow exists on disk when this returns.
     */
    public static Workflow createWorkflow(String name) {
        Workflow workflow = new Workflow(name, WorkspaceManager.getInstance().getWorkspace().getRecordPath());
        FunctionTreeList functionTreeList = workflow.getContextHolder().getFunctionTreeList("workflow");
        EvaluationTree tree = new EvaluationTree();
        tree.setRoot(FunctionHelper.createDefaultFunction("None"));
        functionTreeList.addChild(tree);
        workflow.save();
        return workflow;
    }
}
