/*
 * Manages one stored model entry: a folder under the workspace model path that holds model.xml
 * (settings, comments, variables, a setup block and two record-group blocks), model.map (the model
 * project) and possibly model.onnx. The folder constructors and reload read model.xml through
 * parse, and save rebuilds the whole document, copying the cached setup node unless a Model writes
 * a new one. The loaded model, segmentation identifier and sample helper are built lazily and
 * dropped together by clearCachedModel, which reload, rename and autoReTrain call. Quality figures
 * are kept as "rating/" properties and read back by getRating in a fixed fall-through order.
 */
package se.telsatia.breeze.entry.analyse;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.GrayFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import no.uib.cipr.matrix.DenseVector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.BreezeRecycleBin;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.EntryHolder;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.entry.analyse.model.ClassificationModel;
import se.telsatia.breeze.entry.analyse.model.CurveSeparationModel;
import se.telsatia.breeze.entry.analyse.model.EvinceModelParameters;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.analyse.model.ModelVariableSettings;
import se.telsatia.breeze.entry.analyse.model.QuantificationModel;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.comment.CommentList;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.legacy.LegacyFileFormat;
import se.telsatia.breeze.entry.sample.SamplePredictionList;
import se.telsatia.breeze.entry.util.PPModelInfo;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.AnalyseDataHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.DefaultXmlProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.main.model.table.PredictionTableViewContainer;
import se.telsatia.breeze.frontend.wizard.model.AbstractModelWizard;
import se.telsatia.breeze.frontend.wizard.model.panel.ml.MachineLearningModelPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.ml.RuntimeModelPanel;
import se.telsatia.breeze.util.ModelVersionHelper;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.predictiontable.SharedPredictionTable;

/**
 * Entry class for one model; all persistent state goes through model.xml in the folder derived
 * from the current name.
 */
public class Analyse extends BasicAnalyse implements EntryHolder {

    /**
     * Holds the name and uid; the name-based constructor builds it from scratch, the folder
     * constructor from the parsed XML root.
     */
    private final EntryData entryData;
    /**
     * The holder built with false backs getGroups; it parses the XML child whose name matches its
     * own getXmlNodeType.
     */
    @Getter
    private final RecordGroupHolder recordGroupHolder = new RecordGroupHolder(false);
    /**
     * The holder built with true backs getExternalGroups, and is parsed and saved alongside the
     * first holder.
     */
    @Getter
    private final RecordGroupHolder externalRecordGroupHolder = new RecordGroupHolder(true);
    /**
     * Filled by getBaseModel with the first model of the project; clearCachedModel closes its
     * DataSet before dropping it.
     */
    @Setter
    @Getter
    private AbstractModel cachedModel = null;
    /**
     * Built on first call to getSegmentationIdentifier from the setup node; reset by
     * clearCachedModel.
     */
    private SegmentationIdentifier segmentationIdentifier = null;
    /**
     * Created on first use by getAnalyseSample and reset by clearCachedModel, so it is rebuilt
     * after a retrain or rename.
     */
    private AnalyseSample analyseSample;

    /**
     * The "setup" element from model.xml, or the one written by the last save; null when the file
     * had none and nothing has been saved since.
     */
    private Node cachedSetupXmlNode;

    private final CommentList comments = new CommentList();
    /**
     * Root name "settings" matches the child element that parse hands to setRootProperty.
     */
    private final DefaultXmlProperties properties = new DefaultXmlProperties("settings");

    /**
     * Set by the constructor, then overwritten in parse from the stored properties, so a loaded
     * entry takes its method from model.xml.
     */
    private BasicAnalyse.ModelMethod modelMethod;

    @Getter
    private ModelInformation modelInformation;

    /**
     * New entries without an explicit method default to SamplePca.
     */
    public Analyse(String name) {
        this(name, BasicAnalyse.ModelMethod.SamplePca);
    }

    public Analyse(String name, BasicAnalyse.ModelMethod modelMethod) {
        this.modelMethod = modelMethod;
        this.entryData = new EntryData(name, getParentFolder());
        // Writing the method name into the local properties makes it survive save and come back
        // through parse.
        getProperties().setPropertyLocal("method", modelMethod.name());
    }

    public Analyse(File folder) {
        this(folder, null);
    }

    public Analyse(final File inFolder, String newName) {
        // The legacy renamer may return a different folder than inFolder; model.xml is read from
        // the returned one, and the root element may be named "model" or "workflow".
        final File folder = new LegacyFileFormat.AnalyseLegacyFileFormat().renameIfNeeded(inFolder);
        final File xmlFile = new File(folder, "model.xml");
        final Node xmlRoot = XmlParserHelper.parseXMLRoot(xmlFile, "model", "workflow");
        entryData = new EntryData(xmlRoot, folder.getName(), newName);
        parse(xmlRoot);
    }

    /**
     * Every parsed piece is cleared first so comments, variables and groups from the previous
     * parse are not merged with the new ones; clearCachedModel also closes any open model DataSet.
     */
    public void reload() {
        comments.clear();
        factorHolder.clear();
        cachedSetupXmlNode = null;
        modelInformation = null;
        recordGroupHolder.clear();
        externalRecordGroupHolder.clear();
        clearCachedModel();

        final File xmlFile = new File(getFolder(), "model.xml");
        final Node xmlRoot = XmlParserHelper.parseXMLRoot(xmlFile, "model", "workflow");
        parse(xmlRoot);
    }

    /**
     * Walks the direct children of the root once; element names are lower-cased first, so matching
     * ignores case, and unknown children are skipped.
     */
    private void parse(Node xmlRoot) {
        boolean hassettings = false;
        NodeList children = xmlRoot.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node item = children.item(i);
            String nodeName = item.getNodeName().toLowerCase();
            if (nodeName.equals("comments")) {
                comments.parseComments(item);
            } else if (nodeName.equals("settings")) {
                properties.setRootProperty(item);
                // Remembered so that ensureThatSettingsExists below knows whether a settings
                // element was found.
                hassettings = true;
            } else if (nodeName.equals("variables")) {
                factorHolder.parseVariables(item);
            } else if (nodeName.equals("setup")) {
                // Only kept here; ModelInformation, segmentation and runtime results read it
                // later.
                cachedSetupXmlNode = item;
            } else if (nodeName.equals(recordGroupHolder.getXmlNodeType())) {
                recordGroupHolder.parse(item);
            } else if (nodeName.equals(externalRecordGroupHolder.getXmlNodeType())) {
                externalRecordGroupHolder.parse(item);
            }
        }
        // Runs after the loop because the method is derived from the settings just parsed, and
        // ModelInformation needs both that method and the setup node.
        modelMethod = PPModelInfo.fromAnalyseProperties(this);
        modelInformation = ModelInformation.parse(cachedSetupXmlNode, modelMethod);
        XmlProperties.ensureThatSettingsExists(getProperties(), xmlRoot, hassettings);
    }

    /**
     * Loads a second instance from this folder's model.xml under newName and saves it, which
     * writes model.xml into the duplicate's own folder; model.map and model.onnx are then copied
     * only when they exist here.
     */
    public Analyse createDuplicateAndSave(String newName) {
        final Analyse duplicate = new Analyse(getFolder(), newName);
        duplicate.save();
        copyFileIfExists(getProjectFile(), duplicate.getProjectFile());
        copyFileIfExists(getOnnxFile(), duplicate.getOnnxFile());
        return duplicate;
    }

    @SneakyThrows
    private static void copyFileIfExists(File from, File to) {
        if (from.exists()) {
            FileUtils.copyFile(from, to);
        }
    }
    @Override
    public File getFolder() {
        return new File(getParentFolder(), this.getName());
    }

    protected File getParentFolder() {
        return WorkspaceManager.getInstance().getWorkspace().getModelPath();
    }

    @Override
    public File getXml() {
        return new File(getFolder(), "model.xml");
    }

    @Override
    public boolean delete(boolean moveToRecycle) {
        return BreezeRecycleBin.delete(this, Entry.EntryType.Analyse, moveToRecycle);
    }

    public AnalyseSpectralGroup.AnalyseSpectralGroups getGroups(boolean external) {
        if (external) {
            return getExternalGroups();
        } else {
            return getGroups();
        }
    }

    public AnalyseSpectralGroup.AnalyseSpectralGroups getGroups() {
        return recordGroupHolder.getGroups();
    }

    public AnalyseSpectralGroup.AnalyseSpectralGroups getExternalGroups() {
        return externalRecordGroupHolder.getGroups();
    }

    /**
     * Same lookup as getWorkflowElseNull but turns a missing workflow into a RuntimeException
     * naming this analysis.
     */
    public Workflow getWorkflow()
    {
        Workflow project = getWorkflowElseNull();
        if (project != null) {
            return project;
        } else {
            throw new RuntimeException("Cannot find Project for analysis " + getName());
        }
    }

    public Workflow getWorkflowElseNull()
    {
        // Resolves both group holders against their workflow first, so getFirstGroup sees linked
        // groups.
        checkFullyParsed();
        Group group = getFirstGroup();
        if (group != null) {
            return group.getParent();
        } else {
            // Without any group, falls back to the study list looked up by the stored studyId;
            // this can still return null.
            return BreezeMasterCache.getInstance().getStudyList().byId(getStudyId());
        }
    }

    public Group getFirstGroup() {
        return AnalyseSpectralGroup.getFirstGroup(getGroups());
    }

    @Override
    public BasicAnalyse.ModelMethod getModelMethod() {
        return modelMethod;
    }

    public void setModelMethod(BasicAnalyse.ModelMethod modelMethod) {
        this.modelMethod = modelMethod;
        getProperties().setPropertyLocal("method", modelMethod.toString());
    }

    /**
     * Loads the whole project on first call and keeps only its first model; later calls return the
     * cached one until clearCachedModel, and a missing or empty project throws
     * ModelFileNotFoundException.
     */
    public AbstractModel getBaseModel(ProgressManager pManager)
    {
        if (cachedModel == null) {
            cachedModel = getModels(pManager).getFirst();
        }
        return cachedModel;
    }

    /**
     * Reads model.map afresh on every call; both a missing file and a project with zero models are
     * reported as ModelFileNotFoundException.
     */
    public synchronized List<AbstractModel> getModels(ProgressManager pManager)
    {
        File projectFile = getProjectFile();
        if (!projectFile.exists()) {
            throw new ModelFileNotFoundException("No model project found at " + projectFile.getAbsolutePath());
        }

        AbstractModel[] loadedModels = EvinceScriptCommands.loadModels(pManager, projectFile.getAbsolutePath());
        Logg.trace("EvinceScriptCommands.loadModels(pManager, {}) returned {}",
                        projectFile.getAbsolutePath(), loadedModels);
        if (loadedModels.length == 0) {
            throw new ModelFileNotFoundException("No model found in project at " + projectFile.getAbsolutePath());
        }
        return Arrays.asList(loadedModels);
    }

    public boolean hasModel() {
        return getProjectFile().exists();
    }

    public void clearCachedModel()
    {
        // The DataSet is closed only if it is not already cleaned, and only when a model was
        // cached.
        if (cachedModel != null)
        {
            DataSet dataSet = cachedModel.getDataSet();
            if (dataSet != null && !dataSet.isCleaned()) {
                dataSet.close();
            }
            cachedModel = null;
        }
        // These two are reset even without a cached model, so they are rebuilt from the current
        // setup node on next use.
        segmentationIdentifier = null;
        analyseSample = null;
    }

    public File getProjectFile() {
        return new File(getFolder(), "model.map");
    }

    public File getOnnxFile() {
        return new File(getFolder(), "model.onnx");
    }

    public File getModelDataFile() {
        return new File(getFolder(), "model.data");
    }

    /**
     * Saving without a Model keeps the previous setup content by copying the cached setup node.
     */
    @Override
    public void save() {
        save(null);
    }

    public void save(Model model) {
        // Builds a complete new document each time; nothing of the old file is kept except what is
        // copied from memory.
        Document xmlDoc = XmlParserHelper.createXMLdoc();

        Element root = XmlParserHelper.addRoot("model", xmlDoc);
        entryData.writeXmlAttributes(root, "Model");

        XmlProperties.addProperties(getProperties(), xmlDoc, root);
        getComments().addComments(root);
        factorHolder.addVariableDef(root);

        Element setupXmlNode = XmlParserHelper.addElement(root, "setup");
        // A passed Model writes its own setup; otherwise the cached node is copied; with neither,
        // an empty setup element is written.
        if (model != null) {
            model.saveXml(setupXmlNode);
        } else if (cachedSetupXmlNode != null) {
            XmlParserHelper.copyChildren(cachedSetupXmlNode, setupXmlNode);
        }
        // The cache now points at the element in the new document, so getSetupXmlNode reflects
        // what was just written.
        cachedSetupXmlNode = setupXmlNode;

        getRecordGroupHolder().save(root);
        getExternalRecordGroupHolder().save(root);
        XmlProperties.createDirectoriesAndOutputXML(getXml(), xmlDoc);
    }

    /**
     * An entry counts as grayed, both here and in getIcon, whenever model.map is absent.
     */
    @Override
    public boolean isGrayed() {
        return !getProjectFile().exists();
    }

    @Override
    public FactorHolder getFactorHolder() {
        return factorHolder;
    }

    public void setDefaultProperties(Workflow workflow) {
        // The reduce and sample-count defaults are read only for SamplePca; the other defaults are
        // read for every method.
        if (getModelMethod().equals(ModelMethod.SamplePca)) {
            getDefaultReduce();
            getDefaultNumberOfSamples();
        }
        isDefault(Model.Transformation.SNV);
        getDefaultExcludeBeginningPercent(workflow);
        getDefaultExcludeEndPercent(workflow);
    }

    public int getDefaultReduce() {
        // Local "modelling/reduce" value, or 0 when unset.
        return getProperties().getPropertyIntLocal("modelling/reduce", 0);
    }

    public int getDefaultNumberOfSamples() {
        // The global modelling default is used only when the entry has no local value.
        int globalNumberOfSamples = BreezeProperties.getInstance().getModellingDefaultNumberOfSamplesToInclude();
        return getProperties().getPropertyIntLocal("modelling/numberOfSamplesToInclude", globalNumberOfSamples);
    }

    public boolean isDefault(Model.Transformation transformation) {
        // Key is "modelling/" plus the transformation's XML name; when unset, the model method
        // decides whether the transformation is on by default.
        return getProperties().getPropertyBoolLocal("modelling/" + transformation.getXmlName(),
                getModelMethod().isDefault(transformation));
    }

    public double getDefaultExcludeBeginningPercent(Workflow workflow) {
        // Fallback chain: the local property, else the workflow's default, else the global
        // BreezeProperties default when no workflow is given.
        final double globalStartPercent = workflow != null ?
                workflow.getModellingDefaultExcludeWavelengthsBeginningPercent() :
                BreezeProperties.getInstance().getModellingDefaultExcludeWavelengthsBeginningPercent();
        return getProperties().getPropertyDoubleLocal("modelling/excludeWavelengthsBeginningPercent", globalStartPercent);
    }

    public double getDefaultExcludeEndPercent(Workflow workflow) {
        // Same chain as the beginning percent, for the end of the wavelength range.
        final double globalEndPercent = (workflow != null) ?
                workflow.getModellingDefaultExcludeWavelengthsEndPercent() :
                BreezeProperties.getInstance().getModellingDefaultExcludeWavelengthsEndPercent();
        return getProperties().getPropertyDoubleLocal("modelling/excludeWavelengthsEndPercent", globalEndPercent);
    }

    public Node getSetupXmlNode() {
        return cachedSetupXmlNode;
    }

    @Override
    public CommentList getComments() {
        return comments;
    }

    @Override
    public XmlProperties getProperties() {
        return properties;
    }

    /**
     * Needs getWorkflow, so it throws when no workflow can be found; the result is cached until
     * clearCachedModel.
     */
    public SegmentationIdentifier getSegmentationIdentifier() {
        if (segmentationIdentifier == null) {
            segmentationIdentifier = ModelVariableSettings.parseSegmentationIdentifier(getSetupXmlNode(), getWorkflow());
        }
        return segmentationIdentifier;
    }

    /**
     * Any exception during lookup is swallowed and yields an empty list; a Level below 0 also
     * yields an empty list.
     */
    public List<SegmentationNode> getSegmentations() {
        final List<SegmentationNode> segms = new ArrayList<>();
        try {
            final SegmentationIdentifier segmId = getSegmentationIdentifier();
            if (segmId.Level >= 0) {
                checkFullyParsed();
                segms.addAll(getWorkflow().getSegmentationNodes(segmId.Level, segmId.HashId));
            }
        } catch (Exception ignored) {}
        return segms;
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

    /**
     * A read can write: when no version UID is stored, a new one is generated, stored and the
     * whole entry saved to model.xml.
     */
    @Override
    public String getVersion() {
        String version = properties.getPropertyLocal("modelling/versionUid", "");
        if (version.equals("")) {
            version = UniqueUID.getUniqueId();
            setVersion(version);
            this.save();
        }
        return version;
    }

    public void setVersion(String version) {
        properties.setPropertyLocal("modelling/versionUid", version);
    }

    public int getVersionIndex() {
        // Defaults to 1 when no version index is stored.
        return properties.getPropertyIntLocal("modelling/version", 1);
    }

    public void setVersionIndex(int index) {
        properties.setPropertyLocal("modelling/version", String.valueOf(index));
    }

    @Override
    public String toString()
    {
        return entryData.toString();
    }

    @Override
    public boolean applyChangesNeeded()
    {
        return false;
    }

    /**
     * The returned FileUrl reports that it exists regardless of the file system.
     */
    @Override
    public File getCustomImageFile()
    {
        return new FileUrl(getCustomImageURL());
    }

    public Image getIcon()
    {
        BufferedImage normalImage = ImageHelper.read(getCustomImageURL());
        if (isGrayed())
        {
            return GrayFilter.createDisabledImage(normalImage);
        }
        else
        {
            return normalImage;
        }
    }

    /**
     * The resource name is the method type plus ".png" under /images/model/; getResource gives
     * null when no such image is bundled.
     */
    private URL getCustomImageURL() {
        return getClass().getResource("/images/model/" + getModelMethod().getType() + ".png");
    }

    @Override
    public void rename(String newName) throws IOException
    {
        // entryData moves the folder; the cached model and helpers were built from the old path,
        // so they are dropped afterwards.
        entryData.rename(newName, getFolder(), getParentFolder());
        clearCachedModel();
    }

    public Collection<BasicWorkflow> getAssociatedStudies() {
        return BreezeMasterCache.getInstance().getStudyList().workflowsAssociatedToAnalyse(this);
    }

    public Collection<BasicWorkflow> getAssociatedWorkflows() {
        return BreezeMasterCache.getInstance().getWorkflowList().workflowsAssociatedToAnalyse(this);
    }

    public void setStudyId(String studyId) {
        getProperties().setPropertyLocal("studyId", studyId);
    }

    @Override
    public String getStudyId() {
        return getProperties().getPropertyLocal("studyId", "");
    }

    @Override
    public boolean partOfStudy(String studyId) {
        // True when the base class matches the study or any internal record group belongs to it;
        // external groups are not consulted.
        return super.partOfStudy(studyId) || getRecordGroupHolder().partOfStudy(studyId);
    }

    public void setParentId(String parentId) {
        getProperties().setPropertyLocal("parentId", parentId);
    }

    public String getParentId() {
        // Unlike studyId, which defaults to an empty string, parentId and classId default to null.
        return getProperties().getPropertyLocal("parentId", null);
    }

    public void setClassId(String classId) {
        getProperties().setPropertyLocal("classId", classId);
    }

    public String getClassId() {
        return getProperties().getPropertyLocal("classId", null);
    }

    /**
     * Links both group holders to their workflow; callers run this before any lookup that needs
     * resolved groups.
     */
    @Override
    public void checkFullyParsed() {
        getRecordGroupHolder().setGroupFromWorkflow();
        getExternalRecordGroupHolder().setGroupFromWorkflow();
    }

    @Override
    public RtModelParameters getModelParameters(BreezeProgress pManager, Workflow workflow) {
        // Any progress object that is not a ProgressManager is replaced by an empty
        // BreezeProgressManager.
        if (!(pManager instanceof ProgressManager)) {
            return new EvinceModelParameters(BreezeProgressManager.createEmpty(), workflow, this);
        } else {
            return new EvinceModelParameters(pManager, workflow, this);
        }
    }

    public Pair<String, String> getTopRuntimeMLResults() {
        // Parses the runtime results from the setup node; when there are none, the pair ("NO
        // RESULT", "-1") is returned, else the first result and its first accuracy as a
        // percentage.
        AbstractRuntimeModel.RuntimeResultList rl = new AbstractRuntimeModel.RuntimeResultList(getSetupXmlNode());
        if (rl.results.isEmpty()) {
            return Pair.of("NO RESULT", "-1");
        } else {
            return Pair.of(rl.results.getFirst().toString(),
                    RtDataFormat.toPercent(rl.results.getFirst().accuracy.getFirst().doubleValue()));
        }
    }

    /**
     * Draws the rating on a filled square. The font size is 80 for fullsize and 32 otherwise (40
     * times 2.0 or 0.8). The rating is drawn as a whole percentage, so 0.93 is drawn as 93. The
     * text is centred horizontally, and the baseline sits about a third of the font height below
     * the middle of the image.
     */
    public Image createRatingImage(int width, int height, boolean fullsize) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D) image.getGraphics();

        g2.setColor(BreezeType.Analyse.getColor());
        g2.fillRect(0, 0, width, height);

        double scale = fullsize ? 2.0 : 0.8;
        final Font font = g2.getFont();
        g2.setFont(new Font(font.getName(), font.getStyle(), (int) (40 * scale)));

        FontMetrics fm = g2.getFontMetrics();
        int fh = fm.getHeight();

        g2.setColor(Color.white);
        String text = "" + (int) Math.round(100 * getRating());
        int fw = fm.stringWidth(text);
        // Worked case: width 100, text width 40 and font height 33 give x = 50 - 20 = 30 and
        // baseline y = 50 + (int) 10.0 = 60.
        g2.drawString(text, width / 2 - fw / 2, height / 2 + (int) (fh / 3.3));
        // Releases the graphics context; the image itself stays valid for the caller.
        g2.dispose();

        return image;
    }

    /**
     * Maps the three supported methods to their Model classes; any other method, SamplePca
     * included, yields null.
     */
    public static Model parseModel(BreezeProgress pManager, Analyse analyse, AbstractModel model) {
        BasicAnalyse.ModelMethod modelType = analyse.getModelMethod();
        switch (modelType) {
            case QuantificationPls:
                return new QuantificationModel(pManager, analyse, model);
            case ClassificationPlsDa:
                return new ClassificationModel(pManager, analyse, model);
            case ClassificationCurveSeparation:
                return new CurveSeparationModel(pManager, analyse, model);
        }
        return null;
    }

    public void updateModel(BreezeProgressManager pManager) {
        // Rebuilds and saves the model with no retrain, no balancing and includeOnly false.
        autoReTrain(pManager, false, false, false);
    }

    @SneakyThrows
    public void autoReTrain(BreezeProgressManager pManager, boolean retrain, boolean balance, boolean includeOnly) {

        // Model files are archived before any of them can be overwritten below.
        ModelVersionHelper.archiveModelFiles(this, pManager);

        Workflow workflow = getWorkflow();

        if (getFactor() instanceof CategoryFactor modelFactor) {
            // The workflow factor is found by the model factor's original uid and cloned for the
            // model at the current segmentation level; when it is not found the model keeps its
            // old factor.
            CategoryFactor projectFactor = (CategoryFactor) workflow.getFactorHolder().getFactorByUid(modelFactor.getOrigUid());
            if (projectFactor != null) {
                getFactorHolder().replace(modelFactor, cloneForModel(workflow, projectFactor, getSegmentationIdentifier().Level));
            }
        }

        if (retrain)
        {
            // On retrain, any stored "components" property is removed and the remaining properties
            // are written back before createModel, so the new model is built without it.
            ModelProperties modelProperties = new ModelProperties(this);
            ModelProperties.Property componentProperty = modelProperties.getProperty("components");
            if (componentProperty != null)
            {
                modelProperties.removeProperty(componentProperty);
                modelProperties.updateAnalyseProperties(this);
            }
        }

        Model newModel = AbstractModelWizard.createModel(pManager, this, getVariables());
        // Only models with samples go further; for any other result nothing is trained, saved or
        // cleared here.
        if (newModel instanceof Model.ModelWithSample) {
            Model.ModelWithSample modelWithSample = (Model.ModelWithSample) newModel;
            modelWithSample.createModel(pManager);

            if (balance) {
                // Balancing runs on the freshly created training data, passing includeOnly
                // through.
                modelWithSample.balanceTrainData(pManager, includeOnly, false);
            }

            if (newModel instanceof AbstractRuntimeModel)
            {
                AbstractRuntimeModel runtimeModel = (AbstractRuntimeModel) newModel;
                if (retrain)
                {
                    File tempModelFile;
                    // A non-empty script file selects external training; its left result is the
                    // trained file, and a missing file raises a warning instead of continuing.
                    if (StringUtils.isNotEmpty(runtimeModel.getRuntimeSettings().scriptFile))
                    {
                        Pair<File, File> res = MachineLearningModelPanelStep.trainUsingExternalScriptFile(pManager, runtimeModel, runtimeModel.getRuntimeSettings().scriptFile, runtimeModel.getRuntimeSettings().interpreter, runtimeModel.getRuntimeSettings().customInterpreter);
                        if (!res.getLeft().exists())
                        {
                            throw new ErrorHandler.WarningMessageException("No trained model file found");
                        }
                        else
                        {
                            tempModelFile = res.getLeft();
                        }
                    }
                    else
                    {
                        tempModelFile = RuntimeModelPanel.trainModel(pManager, this, runtimeModel, BreezeFrame.getInstance());
                    }
                    // Whichever trainer ran, its file replaces model.onnx in this folder.
                    File modelFile = new File(getFolder(), "model.onnx");
                    Files.copy(tempModelFile.toPath(), modelFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }

            // The correctly-classified rating is computed and saved before finishAndSave.
            calculateAndSaveCorrectlyClassified(pManager);

            newModel.finishAndSave(pManager);
            // Both the data-set cache and the cached model are cleared so the next access reloads
            // from the new files.
            DataSetCache.clear(this);
            clearCachedModel();
        }
    }

    /**
     * Created on first use and reused until clearCachedModel.
     */
    private AnalyseSample getAnalyseSample()
    {
        if (analyseSample == null) {
            analyseSample = new AnalyseSample(this);
        }
        return analyseSample;
    }

    public Factor cloneForModel(Workflow p, Factor projectFactor, int segmentationLevel) {
        // The clone keeps the stored ids; it only takes this entry's uid when a model factor with
        // the same original uid exists.
        Factor modelFactor = projectFactor.cloneStoreId();
        if (getModelMethod().isClassification()) {
            CategoryFactor factor = getCategoryFactors().getByOrigUid(modelFactor.getOrigUid());
            if (factor != null) {
                ((CategoryFactor) modelFactor).syncAnalyseFactor(factor);
                modelFactor.setUid(factor.getUid());

                // The included classes are refreshed for the synced category at the given
                // segmentation level.
                getAnalyseSample().updateIncludedClasses(p, (CategoryFactor) modelFactor, segmentationLevel);
            }
        } else {
            PropertyFactor factor = getPropertyFactors().getByOrigUid(modelFactor.getOrigUid());
            if (factor != null) {
                modelFactor.setUid(factor.getUid());
            }
        }
        return modelFactor;
    }

    @Override
    public AnalyseSample.SampleIncluded sampleIncluded(BasicSample sample) {
        return getAnalyseSample().sampleIncluded(sample);
    }

    @Override
    public void sampleIncluded(BasicSample sample, boolean included, boolean train) {
        getAnalyseSample().sampleIncluded(sample, included, train);
    }

    public AnalyseSample.SampleIndex sampleIndex(BasicSample sample) {
        return getAnalyseSample().sampleIndex(sample);
    }

    public List<FactorOrDescriptor> getVariables() {
        BasicAnalyse.ModelMethod modelType = getModelMethod();
        if (modelType.isQuantification()) {
            // Quantification models use every property factor; classification uses the single
            // category factor; any other method gets null.
            return (List) getPropertyFactors().getList();
        } else if (modelType.isClassification()) {
            return Collections.singletonList(getCategoryFactor());
        }
        return null;
    }

    public DescriptorTreeNode createClassificationDescriptor() {
        // The new descriptor's function is bound to this analysis and its category factor, so
        // predictions come from this model.
        DescriptorTreeNode descriptor = (DescriptorTreeNode) FunctionHelper.createNew(new PlsPredClassificationDescriptor.Info());
        PlsPredClassificationDescriptor function = (PlsPredClassificationDescriptor) descriptor.getFunction();
        function.setAnalyse(this);
        function.setFactor(getCategoryFactor());
        return descriptor;
    }

    @Override
    public String getFormatedRating() {
        // Null when the rating is 0 or below; for example a rating of 0.934 gives "93".
        double rating = getRating();
        if (rating > 0) {
            return String.valueOf((int) Math.round(100 * rating));
        }
        return null;
    }

    /**
     * Returns the first positive figure in order: correctly classified, first runtime accuracy
     * (runtime methods only), Q2Y, R2Y; R2X is returned last even if it is 0.
     */
    public double getRating()
    {
        double correctlyClassified = getCorrectlyClassified();
        if (correctlyClassified > 0) {
            return correctlyClassified;
        }
        if (getModelMethod().isRuntime()) {
            AbstractRuntimeModel.RuntimeResultList rl = new AbstractRuntimeModel.RuntimeResultList(getSetupXmlNode());
            if (!rl.results.isEmpty()) {
                return rl.results.getFirst().accuracy.getFirst().doubleValue();
            }
        }
        double q2y = getQ2y();
        if (q2y > 0) {
            return q2y;
        }
        double r2y = getR2y();
        if (r2y > 0) {
            return r2y;
        }
        return getR2x();
    }

    public void addModelPropertiesToAnalyse(AbstractModel model) {
        // For each cumulative matrix, element 0 of the vector getLastRM returns is stored; a
        // missing matrix or empty vector leaves the old property untouched.
        ModelMatrix q2yCum = (ModelMatrix) model.getMatrixByName("q2y_cum");
        if (q2yCum != null) {
            DenseVector lastRM = q2yCum.getLastRM();
            if (lastRM != null && lastRM.size() > 0) {
                getProperties().setPropertyLocal("rating/q2y", RtDataFormat.toString(lastRM.get(0)));
            }
        }

        ModelMatrix r2x = (ModelMatrix) model.getMatrixByName("r2x_cum");
        if (r2x != null) {
            DenseVector lastRM = r2x.getLastRM();
            if (lastRM != null && lastRM.size() > 0) {
                getProperties().setPropertyLocal("rating/r2x", RtDataFormat.toString(lastRM.get(0)));
            }
        }

        ModelMatrix r2y = (ModelMatrix) model.getMatrixByName("r2y_cum");
        if (r2y != null) {
            DenseVector lastRM = r2y.getLastRM();
            if (lastRM != null && lastRM.size() > 0) {
                getProperties().setPropertyLocal("rating/r2y", RtDataFormat.toString(lastRM.get(0)));
            }
        }

        // Components are written every time; all these values change only the in-memory properties
        // and are not saved here.
        getProperties().setPropertyLocal("rating/components", RtDataFormat.toString(model.getComponentsInt()));

        Workflow workflow = getWorkflow();
        if (workflow != null) {
            // The workflow's reference conversion is copied into this entry's own
            // "modelling/convertTo" property.
            setConvertTo(workflow.getReferenceConvertTo());
        }
    }

    /**
     * Only classification models get this rating; it is the share of correctly predicted training
     * samples, for example 45 of 50 gives 0.9.
     */
    public void calculateAndSaveCorrectlyClassified(BreezeProgressManager pManager) {
        if (getModelMethod().isClassification()) {
            AnalyseDataHelper.PredictionDataSource dataSource = AnalyseDataHelper.createPredictionDataSource(pManager, this, PredictionTableViewContainer.ClassificationViewType.Train);
            SamplePredictionList sampleList = dataSource.getSamplePredictionList();

            double correctly = 0;
            // An empty training list stores 0, which getRating treats as no rating.
            if (sampleList.size() > 0) {
                SharedPredictionTable pMatrix = sampleList.createPredictionMatrix();
                correctly = pMatrix.getCorrectly() / (double) pMatrix.getTotal();
            }
            getProperties().setPropertyLocal("rating/correctly", RtDataFormat.toString(correctly));
            // Saves at once so the rating persists even if later steps fail.
            this.save();
        }
    }

    public double getCorrectlyClassified() {
        // 0 means the figure was never stored; the same holds for the other rating getters below.
        return getProperties().getPropertyDoubleLocal("rating/correctly", 0);
    }

    public double getQ2y() {
        return getProperties().getPropertyDoubleLocal("rating/q2y", 0);
    }

    public double getR2x() {
        return getProperties().getPropertyDoubleLocal("rating/r2x", 0);
    }

    public double getR2y() {
        return getProperties().getPropertyDoubleLocal("rating/r2y", 0);
    }

    public int getComponents() {
        return getProperties().getPropertyIntLocal("rating/components", 0);
    }

    @Override
    public RtFramePredictor.ReferenceConvertTo getConvertTo() {
        // A stored value wins; otherwise the workflow's setting is used, and with no workflow the
        // result is null.
        String value = getConvertToProperty();
        if (value.length() > 0) {
            return RtFramePredictor.ReferenceConvertTo.parse(value);
        }

        Workflow w = getWorkflowElseNull();
        if (w != null) {
            return w.getReferenceConvertTo();
        }

        return null;
    }

    public String getConvertToProperty() {
        return getProperties().getPropertyLocal("modelling/convertTo", "");
    }

    public void setConvertTo(RtFramePredictor.ReferenceConvertTo convertTo) {
        // Stored as the lower-cased enum name, the form parse reads back in getConvertTo.
        getProperties().setPropertyLocal("modelling/convertTo", convertTo.name().toLowerCase());
    }

    /**
     * Lists only enabled transformations in enum order, each with its "<xmlName>_properties"
     * string, empty when unset.
     */
    public List<ModelProperties.TransformationProperties> getTransformations() {
        ModelProperties modelProperties = new ModelProperties(this);
        List<ModelProperties.TransformationProperties> transformationProperties = new ArrayList<>();

        for (Model.Transformation t : Model.Transformation.values()) {
            boolean enabled = modelProperties.getPropertyBool(t.getXmlName(), false);
            if (enabled) {
                String property = modelProperties.getProperty(t.getXmlName() + "_properties", "");
                transformationProperties.add(new ModelProperties.TransformationProperties(t, enabled, property));
            }
        }
        return transformationProperties;
    }

    /**
     * A File built from a URL's path whose exists always returns true, so callers that check
     * existence accept bundled resources.
     */
    public static class FileUrl extends File {

        @Getter
        private final URL url;

        public FileUrl(URL url) {
            super(url.getPath());
            this.url = url;
        }

        @Override
        public boolean exists() {
            return true;
        }
    }

    @Override
    public Entry.EntryType getEntryType() {
        return Entry.EntryType.Analyse;
    }

    /**
     * Keeps only the Analyse instances, in input order; other objects add nothing.
     */
    public static List<Analyse> getAnalysis(List<Object> entries) {
        List<Analyse> analysis = new ArrayList<>();
        for (Object entry : entries) {
            analysis.addAll(getAnalysis(entry));
        }
        return analysis;
    }

    public static List<Analyse> getAnalysis(Object entry) {
        if (entry instanceof Analyse) {
            return List.of((Analyse) entry);
        }
        return new ArrayList<>();
    }

    /**
     * Unchecked, thrown by getModels and getBaseModel when model.map is missing or contains no
     * model.
     */
    public static class ModelFileNotFoundException extends RuntimeException {

        public ModelFileNotFoundException(String message) {
            super(message);
        }
    }
}
