/*
 * Represents one saved model entry in the workspace: a folder under the workspace model path
 * holding model.xml (settings, comments, variables, a setup node and two record group holders),
 * the model.map project and optionally model.onnx. Constructors build the entry data and parse the
 * XML, and save rebuilds the whole document, reusing the cached setup node when no Model is
 * passed. Version, ratings, study, parent, class and convert-to values are local properties under
 * "settings", so they reach disk only when save runs. Retraining archives old files, refreshes the
 * category factor from the workflow, builds and trains a model, stores ratings, then clears caches
 * and reloads from disk. The loaded model, segmentation identifier and sample helper are cached
 * lazily and dropped together by clearCachedModel.
 */
package se.telsatia.breeze.entry.analyse;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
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

import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.JPanel;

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
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeEditorPane;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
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
 * Uses the inherited factorHolder for the model variables: reload clears it and parse refills it
 * from the "variables" node.
 */
public class Analyse extends BasicAnalyse implements EntryHolder {

    /** Entry data (name, uid etc) */
    private final EntryData entryData;
    /** Record groups included in the model */
    @Getter
    private final RecordGroupHolder recordGroupHolder = new RecordGroupHolder(false);
    /** External record groups */
    @Getter
    private final RecordGroupHolder externalRecordGroupHolder = new RecordGroupHolder(true);
    /** Model loaded from the project file ('model.map') */
    @Getter @Setter
    private AbstractModel cachedModel = null;
    /** Cached segmentation identifier parsed from the setup node */
    private SegmentationIdentifier segmentationIdentifier = null;
    /**
     * Parsed from the setup node and the model method at the end of parse; reload sets it to null
     * before reparsing.
     */
    @Getter
    private ModelInformation modelInformation;
    /**
     * Created on first use by getAnalyseSample and discarded by clearCachedModel, so a reload or
     * rename builds a fresh one.
     */
    private AnalyseSample analyseSample;
    /** Setup node from 'model.xml' */
    private Node cachedSetupXmlNode;

    /** Comments added to Analyse */
    private final CommentList comments = new CommentList();
    /** Additional Analyse properties */
    private final DefaultXmlProperties properties = new DefaultXmlProperties("settings");
    /** Type of Analyse model*/
    private ModelMethod modelMethod;

    /**
     * New analyses default to the SamplePca method.
     */
    public Analyse(String name) {
        this(name, ModelMethod.SamplePca);
    }
    /**
     * Keeps the method both in the field and in the local "method" property, so save writes it and
     * parse can restore it through PPModelInfo.
     */
    public Analyse(String name, ModelMethod modelMethod) {
        this.modelMethod = modelMethod;
        // The parent folder is read from the current workspace at construction time, so the entry
        // is tied to that workspace's model path.
        entryData = new EntryData(this, name, getParentFolder());
        // set local method...
        getProperties().setPropertyLocal("method", modelMethod.name());
    }

    /**
     * Opens an existing model without changing its stored name.
     */
    public Analyse(File xmlFile) {
        this(xmlFile, null);
    }
    /**
     * The legacy converter may return a renamed file, and that file's name becomes the entry name.
     */
    public Analyse(File xmlFile, String name) {
        final LegacyFileFormat.AnalyseLegacyFileFormat legacyConverter = new LegacyFileFormat.AnalyseLegacyFileFormat();

        // rename legacy file if needed
        xmlFile = legacyConverter.renameIfNeeded(xmlFile);

        // The XML parsed next is found through getXml, which resolves from this name under the
        // workspace model path rather than from the directory of xmlFile.
        entryData = new EntryData(xmlFile.getName());

        final Node root = XmlParserHelper.parseXMLRoot(getXml(), "model", "workflow");
        entryData.setAttributesAndNewName(root, name);

        // Parse the model file: variables, comments, settings and other data (in same xml).
        parse(root);
    }

    /**
     * Empties every parsed holder and cached value first, so the reparse below starts from a clean
     * state. clearCachedModel also closes an open model data set.
     */
    public void reload() {
        comments.clear();
        factorHolder.clear();
        cachedSetupXmlNode = null;
        modelInformation = null;
        recordGroupHolder.clear();
        externalRecordGroupHolder.clear();
        clearCachedModel();

        // Reads model.xml from the current folder, which after a rename is the new folder.
        final Node root = XmlParserHelper.parseXMLRoot(new File(getFolder(), "model.xml"), "model", "workflow");
        parse(root);
    }

    /**
     * Parse the model file and load all variables.
     */
    private void parse(Node root) {
        // Records whether a settings node was present, so ensureThatSettingsExists knows whether
        // it must add one.
        boolean settingsLoaded = false;
        // handles comments, settings and other data (in same xml).
        final NodeList childNodes = root.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            final Node child = childNodes.item(i);
            // Names are compared in lower case, so "Settings" and "settings" both match. Text
            // nodes and unknown elements match no branch and are skipped.
            final String nodeName = child.getNodeName().toLowerCase();
            if (nodeName.equals("comments")) {
                comments.parseComments(child);
            } else if (nodeName.equals("settings")) {
                properties.setRootProperty(child);
                settingsLoaded = true;
            } else if (nodeName.equals("variables")) {
                factorHolder.parseVariables(child);
            } else if (nodeName.equals("setup")) {
                cachedSetupXmlNode = child;
            } else if (nodeName.equals(recordGroupHolder.getXmlNodeType())) {
                recordGroupHolder.parse(child);
            } else if (nodeName.equals(externalRecordGroupHolder.getXmlNodeType())) {
                externalRecordGroupHolder.parse(child);
            }
        }
        // The method is read back only after the loop, because it depends on the settings node
        // having been loaded. If the file has no setup node, ModelInformation is parsed from null.
        modelMethod = PPModelInfo.fromAnalyseProperties(this);
        modelInformation = ModelInformation.parse(cachedSetupXmlNode, modelMethod);

        // This method makes sure it exists.
        XmlProperties.ensureThatSettingsExists(getProperties(), root, settingsLoaded);
    }

    /**
     * Builds a second entry from this folder under the new name and saves it, which writes its
     * model.xml into the new name's folder. It then copies model.map and model.onnx when they
     * exist, so the copy carries over the trained model.
     */
    public Analyse createDuplicateAndSave(String name) {
        final Analyse dupe = new Analyse(getFolder(), name);
        dupe.save();

        // Copy over additional Analyse files
        copyFileIfExists(getProjectFile(), dupe.getProjectFile());
        copyFileIfExists(getOnnxFile(), dupe.getOnnxFile());
        return dupe;
    }
    /**
     * SneakyThrows rethrows an IOException from the copy unchecked. A missing source file is
     * skipped without error.
     */
    @SneakyThrows
    private static void copyFileIfExists(File source, File target) {
        if (source.exists()) {
            FileUtils.copyFile(source, target);
        }
    }

    /**
     * Resolves to the workspace model path plus the entry name, for example name "Fruit" gives
     * <modelPath>/Fruit. A rename therefore moves every file getter below.
     */
    @Override
    public File getFolder() {
        return new File(getParentFolder(), getName());
    }
    protected File getParentFolder() {
        return WorkspaceManager.getInstance().getWorkspace().getModelPath();
    }

    @Override
    public File getXml() {
        return new File(getFolder(), "model.xml");
    }

    /**
     * Moves the entry through the recycle bin. The force flag is passed on unchanged.
     */
    @Override
    public boolean delete(boolean force) {
        return BreezeRecycleBin.delete(this, Entry.EntryType.Analyse, force);
    }

    /**
     * Chooses the external holder's groups when external is true, otherwise the groups included in
     * the model.
     */
    public AnalyseSpectralGroup.AnalyseSpectralGroups getGroups(boolean external) {
        return external ? getExternalGroups(): getGroups();
    }

    public AnalyseSpectralGroup.AnalyseSpectralGroups getGroups() {
        return recordGroupHolder.getGroups();
    }

    public AnalyseSpectralGroup.AnalyseSpectralGroups getExternalGroups() {
        return externalRecordGroupHolder.getGroups();
    }

    /**
     * Same lookup as getWorkflowElseNull, but throws a RuntimeException naming the analysis when
     * nothing is found.
     */
    public Workflow getWorkflow() {
        final Workflow workflow = getWorkflowElseNull();
        if (workflow != null) {
            return workflow;
        }
        throw new RuntimeException("Cannot find Project for analysis " + getName());
    }

    /**
     * Resolves both record group holders against their workflow first, then takes the parent of
     * the first included group. Only when there is no group does it fall back to the study list,
     * using the "studyId" property, which is "" when unset.
     */
    public Workflow getWorkflowElseNull() {
        checkFullyParsed();
        final Group group = getFirstGroup();
        if (group != null) {
            return group.getParent();
        }
        // Find project based on studyId
        return BreezeMasterCache.getInstance().getStudyList().byId(getStudyId());
    }

    public Group getFirstGroup() {
        return AnalyseSpectralGroup.getFirstGroup(getGroups());
    }

    @Override
    public ModelMethod getModelMethod() {
        return modelMethod;
    }
    public void setModelMethod(ModelMethod modelMethod) {
        this.modelMethod = modelMethod;
        getProperties().setPropertyLocal("method", modelMethod.toString());
    }

    /**
     * Loads every model from model.map on the first call and caches the first one. Later calls
     * return the cache until clearCachedModel runs. A missing or empty project raises
     * ModelFileNotFoundException from getModels.
     */
    public AbstractModel getBaseModel(ProgressManager pManager) {
        if (getCachedModel() == null) {
            setCachedModel(getModels(pManager).getFirst());
        }
        return getCachedModel();
    }

    /**
     * Synchronized on this instance, so two loads of the same analysis run one after the other.
     * Returns a fixed-size list backed by the loaded array.
     */
    public synchronized List<AbstractModel> getModels(ProgressManager pManager) {
        File projectFile = getProjectFile();
        if (projectFile.exists()) {
            AbstractModel[] models  = EvinceScriptCommands.loadModels(pManager, projectFile.getAbsolutePath());
            Logg.trace("EvinceScriptCommands.loadModels(pManager, {}) returned {}", projectFile.getAbsolutePath(), models);
            // A project file that loads zero models counts as missing, so callers never get an
            // empty list.
            if (models.length == 0) {
                throw new ModelFileNotFoundException("No model found in project at " + projectFile.getAbsolutePath());
            }
            return Arrays.asList(models);
        }
        throw new ModelFileNotFoundException("No model project found at " + projectFile.getAbsolutePath());
    }

    /**
     * True only once model.map is present on disk, regardless of whether a model is cached.
     */
    public boolean hasModel() {
        return getProjectFile().exists();
    }

    /**
     * Closes the cached model's data set only if it is not already cleaned, then forgets the
     * model. The segmentation identifier and sample helper are reset even when no model was
     * cached.
     */
    public void clearCachedModel() {
        if (getCachedModel() != null) {
            DataSet ds = getCachedModel().getDataSet();
            if (ds != null && !ds.isCleaned()) {
                ds.close();
            }
            setCachedModel(null);
        }
        segmentationIdentifier = null;
        analyseSample = null;
    }

    /**
     * model.map is the project file that getModels loads and that isGrayed checks.
     */
    public File getProjectFile() {
        return new File(getFolder(), "model.map");
    }

    /**
     * model.onnx is written by runtime training in autoReTrain and copied by
     * createDuplicateAndSave.
     */
    public File getOnnxFile() {
        return new File(getFolder(), "model.onnx");
    }

    public File getModelDataFile() {
        return new File(getFolder(), "model.data");
    }

    @Override
    public void save() {
        save(null);
    }

    /**
     * Builds a new DOM on every call and writes entry attributes, settings, comments, variables,
     * setup and both record group holders in that order. With a Model, its saveXml fills the setup
     * element. Without one, the previous setup children are copied. If there is neither, setup
     * stays empty.
     */
    public void save(Model model) {
        final Document doc = XmlParserHelper.createXMLdoc();
        final Element rootElement = XmlParserHelper.addRoot("model", doc);
        entryData.writeXmlAttributes(rootElement, "Model");

        XmlProperties.addProperties(getProperties(), doc, rootElement);

        getComments().addComments(rootElement);

        getFactorHolder().addVariableDef(rootElement);

        final Element setup = XmlParserHelper.addElement(rootElement, "setup");

        if (model != null) {
            model.saveXml(setup);

        } else if (cachedSetupXmlNode != null){
            XmlParserHelper.copyChildren(cachedSetupXmlNode, setup);
        }
        // Points the cache at the element just written, so getSetupXmlNode and the rating and
        // runtime result readers see the saved setup.
        cachedSetupXmlNode = setup;

        getRecordGroupHolder().save(rootElement);
        getExternalRecordGroupHolder().save(rootElement);

        // Writes to getXml, creating the model folder first when it does not exist yet.
        XmlProperties.createDirectoriesAndOutputXML(getXml(), doc);
    }

    /**
     * An analysis stays grayed until model.map exists; getIcon uses this to dim the icon.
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
        if (getModelMethod().equals(ModelMethod.SamplePca)) {
            final int reduce = getDefaultReduce();
            final int numberOfSamplesToInclude = getDefaultNumberOfSamples();
        }
        isDefault(Model.Transformation.SNV);
        getDefaultExcludeBeginningPercent(workflow);
        getDefaultExcludeEndPercent(workflow);
    }

    /**
     * 0 when "modelling/reduce" is unset.
     */
    public int getDefaultReduce() {
        return getProperties().getPropertyIntLocal("modelling/reduce", 0);
    }

    /**
     * Falls back to the application-wide default number of samples when the local property is
     * unset.
     */
    public int getDefaultNumberOfSamples() {
        final int defaultValue = BreezeProperties.getInstance().getModellingDefaultNumberOfSamplesToInclude();
        return getProperties().getPropertyIntLocal("modelling/numberOfSamplesToInclude", defaultValue);
    }

    /**
     * The key is "modelling/" plus the transformation's XML name. When it is unset, the model
     * method decides whether the transformation is on by default.
     */
    public boolean isDefault(Model.Transformation transformation) {
        return getProperties().getPropertyBoolLocal("modelling/" + transformation.getXmlName(), getModelMethod().isDefault(transformation));
    }

    /**
     * With no workflow, the application-wide default is used instead of the workflow's own
     * default. The exclude-end getter below follows the same rule.
     */
    public double getDefaultExcludeBeginningPercent(Workflow workflow) {
        final double defaultValue = workflow != null ? workflow.getModellingDefaultExcludeWavelengthsBeginningPercent():
                BreezeProperties.getInstance().getModellingDefaultExcludeWavelengthsBeginningPercent();
        return getProperties().getPropertyDoubleLocal("modelling/excludeWavelengthsBeginningPercent", defaultValue);
    }

    public double getDefaultExcludeEndPercent(Workflow workflow) {
        final double defaultValue = workflow != null ? workflow.getModellingDefaultExcludeWavelengthsEndPercent():
                BreezeProperties.getInstance().getModellingDefaultExcludeWavelengthsEndPercent();
        return getProperties().getPropertyDoubleLocal("modelling/excludeWavelengthsEndPercent", defaultValue);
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
     * Parsed once from the setup node and the workflow, then cached until clearCachedModel.
     * getWorkflow throws when no workflow can be found. save replacing the setup node does not
     * reset this cache.
     */
    public SegmentationIdentifier getSegmentationIdentifier() {
        if (segmentationIdentifier == null) {
            segmentationIdentifier = ModelVariableSettings.parseSegmentationIdentifier(getSetupXmlNode(), getWorkflow());
        }
        return segmentationIdentifier;
    }

    /**
     * A Level below 0 yields an empty list. Any exception, such as a missing workflow, is
     * swallowed, so callers also get an empty list rather than an error.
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

    /** get unique ID for this analyse version, created and saved if missing */
    @Override
    public String getVersion() {
        // The first call writes the whole model.xml through save as a side effect. Later calls
        // return the stored id.
        String uid = properties.getPropertyLocal("modelling/versionUid", "");
        if (uid.isEmpty()) {
            uid = UniqueUID.getUniqueId();
            setVersion(uid);
            save();
        }
        return uid;
    }
    /** set unique ID for this analyse version */
    public void setVersion(String uid) {
        properties.setPropertyLocal("modelling/versionUid", uid);
    }

    /**
     * Defaults to 1 when "modelling/version" is unset.
     */
    public int getVersionIndex() {
        return properties.getPropertyIntLocal("modelling/version", 1);
    }

    /**
     * Stored as a string property and written only on the next save.
     */
    public void setVersionIndex(int id) {
        properties.setPropertyLocal("modelling/version", String.valueOf(id));
    }

    @Override
    public String toString() {
        return entryData.toString();
    }

    /**
     * Always false, so an analysis never reports pending changes.
     */
    @Override
    public boolean applyChangesNeeded() {
        return false;
    }

    @Override
    public File getCustomImageFile() {
        // Wraps the icon resource URL in a FileUrl, whose exists always returns true, so existence
        // checks on the returned file succeed even if its path is not a file on disk.
        return new FileUrl(getCustomImageURL());
    }

    /**
     * Returns the grayscale disabled image while no model.map exists.
     */
    public Image getIcon() {
        final BufferedImage img = ImageHelper.read(getCustomImageURL());
        return isGrayed() ? GrayFilter.createDisabledImage(img): img;
    }
    private URL getCustomImageURL() {
        // The resource name comes from the model method's type, so a type "pls" would load
        // /images/model/pls.png.
        return getClass().getResource("/images/model/" + getModelMethod().getType() + ".png");
    }

    /**
     * Renames the folder first, then drops the cached model, data set and sample helper, which
     * were built from the old location.
     */
    @Override
    public void rename(final String newName) throws IOException {
        // rename the folder containing the model files
        entryData.rename(newName, getFolder(), getParentFolder());

        clearCachedModel();
    }

    /**
     * Looked up in the master cache's study list, while getAssociatedWorkflows below uses the
     * workflow list.
     */
    public Collection<BasicWorkflow> getAssociatedStudies() {
        return BreezeMasterCache.getInstance().getStudyList().workflowsAssociatedToAnalyse(this);
    }

    public Collection<BasicWorkflow> getAssociatedWorkflows() {
        return BreezeMasterCache.getInstance().getWorkflowList().workflowsAssociatedToAnalyse(this);
    }

    public void setStudyId(String newStudyId) {
        getProperties().setPropertyLocal("studyId", newStudyId);
    }

    @Override
    public String getStudyId() {
        return getProperties().getPropertyLocal("studyId", "");
    }

    /**
     * True when the base class matches the study id or when any included record group belongs to
     * that study. External groups are not checked.
     */
    @Override
    public boolean partOfStudy(String studyId) {
        return super.partOfStudy(studyId) || getRecordGroupHolder().partOfStudy(studyId);
    }

    public void setParentId(String newParentId) {
        getProperties().setPropertyLocal("parentId", newParentId);
    }

    /**
     * Returns null when unset, unlike getStudyId, which returns "".
     */
    public String getParentId() {
        return getProperties().getPropertyLocal("parentId", null);
    }

    public void setClassId(String newClassId) {
        getProperties().setPropertyLocal("classId", newClassId);
    }

    public String getClassId() {
        return getProperties().getPropertyLocal("classId", null);
    }

    /**
     * Resolves both record group holders against the workflow. getWorkflowElseNull and
     * getSegmentations call this before reading groups.
     */
    @Override
    public void checkFullyParsed() {
        getRecordGroupHolder().setGroupFromWorkflow();
        getExternalRecordGroupHolder().setGroupFromWorkflow();
    }

    @Override
    public RtModelParameters getModelParameters(BreezeProgress bProgress, Workflow workflow) {
        // Only a ProgressManager is passed through. Any other BreezeProgress, including null, is
        // replaced by an empty progress manager.
        return bProgress instanceof ProgressManager ?
                new EvinceModelParameters(bProgress, workflow, this):
                new EvinceModelParameters(BreezeProgressManager.createEmpty(), workflow, this);
    }

    /**
     * Reads runtime results from the current setup node. With none it returns ("NO RESULT", "-1");
     * otherwise it returns the first result's text and its first accuracy formatted as a percent.
     */
    public Pair<String, String> getTopRuntimeMLResults() {
        final AbstractRuntimeModel.RuntimeResultList runtimeResults = new AbstractRuntimeModel.RuntimeResultList(getSetupXmlNode());
        if (runtimeResults.results.isEmpty()) {
            return Pair.of("NO RESULT", "-1");
        } else {
            return Pair.of(runtimeResults.results.getFirst().toString(),
                    RtDataFormat.toPercent(runtimeResults.results.getFirst().accuracy.getFirst()));
        }
    }

    /**
     * Draws the rating as a whole percentage centred on a filled square; largeIcon sets the font to
     * 80 instead of 32.
     */
    public Image createRatingImage(int width, int height, boolean largeIcon) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) img.getGraphics();
        g.setColor(BreezeType.Analyse.getColor());
        g.fillRect(0, 0, width, height);

        // The base size of 40 is scaled to 80 points for large icons and 32 otherwise.
        double scale = largeIcon ? 2: 0.8;
        final Font font = g.getFont();
        g.setFont(new Font(font.getName(), font.getStyle(), (int) (40 * scale)));
        final FontMetrics fontMetrics = g.getFontMetrics();
        final int fontHeight = fontMetrics.getHeight();

        g.setColor(Color.white);
        // The rating fraction becomes a whole percentage, so 0.873 is drawn as "87".
        String s = "" + (int) Math.round(100 * getRating());
        int w = fontMetrics.stringWidth(s);
        // Centred horizontally by the text width. The baseline sits about a third of the font
        // height below the middle, so for height 64 and font height 40 it is 32 + 12.12, truncated
        // to 44.
        g.drawString(s, width/2 - w/2, (int) (height/2 + (fontHeight/3.3)));

        g.dispose();
        return img;
    }

    /**
     * Dialog content for retraining options. getResult returns null, so callers read the choices
     * through isAutoFit and isBalanceDataSelected.
     */
    public static class RetainPanel extends AbstractBreezeCustomPanel {
        private final ButtonGroup buttonGroup = new ButtonGroup();
        private final BreezeRadioButton autoFitRadioButton;
        private final BreezeCheckBox balanceCheckBox;

        @SneakyThrows
        public RetainPanel(BreezeFrame frame, Analyse analyse) {
            // Auto fit starts selected. The balance box starts unchecked.
            this.autoFitRadioButton = new BreezeRadioButton("Auto fit model to all data", buttonGroup, true);
            this.balanceCheckBox = new BreezeCheckBox("Balance distribution of samples among classes or quantative ranges", false);
            // setup the GUI
            setLayout(new GridBagLayout());
            setOpaque(false);

            add(new BreezeEditorPane("Retraining updates the model with new data." +
                    "<br/><br/>" +
                    "Use Auto fit to let Breeze decide the number of components based on data. " +
                    "Select to Keep existing number of components if you want to keep the previous model characteristics. " +
                    "<br/><br/>" +
                    "<a href=\"https://docs.example/help/modelling#Retraining-a-model\"> Learn more in help</a>" +
                    "<br/><br/>"
                    , null, false), GridBagHelper.create(getComponentCount(), new Insets(20, 0, 0, 0)));
            add(autoFitRadioButton, GridBagHelper.create(getComponentCount(), new Insets(20, 0, 0, 0)));

            // Runtime methods get no "keep components" option, which leaves auto fit as the only
            // radio choice offered.
            if (!analyse.getModelMethod().isRuntime()) {
                // The count shown is the "rating/components" property, which reads 0 when it was
                // never stored.
                add(new BreezeRadioButton("Keep number of components (" + analyse.getComponents() + ")", buttonGroup, false),
                        GridBagHelper.create(getComponentCount(), new Insets(10, 0, 0, 0)));
            }
            add(this.balanceCheckBox, GridBagHelper.create(getComponentCount(), new Insets(20, 0, 0, 0)));

            final JPanel emptyPanel = new JPanel(new GridBagLayout());
            emptyPanel.setOpaque(false);
            add(emptyPanel, GridBagHelper.createLast(getComponentCount(), new Insets(0, 0, 0, 0)));
        }

        @Override
        public Object getResult() {
            return null;
        }

        public boolean isAutoFit() {
            return this.autoFitRadioButton.isSelected();
        }

        public boolean isBalanceDataSelected() {
            return balanceCheckBox.isSelected();
        }
    }

    /**
     * Retrains as an existing analysis, with no runtime preparation and no balancing.
     */
    public void updateModel(BreezeProgressManager bProgress) {
        autoReTrain(bProgress, false, false, false, false);
    }

    @SneakyThrows
    public void autoReTrain(BreezeProgressManager bProgress, final boolean preparedForRuntime, final boolean balanceTrainData, final boolean balanceTrainDataSeparate, final boolean newAnalyse) {
        // Archive old model files
        ModelVersionHelper.archiveModelFiles(this, bProgress);

        // Update (variables) data from workflow
        final Workflow workflow = getWorkflow();
        // A category factor is replaced by a fresh clone of the workflow's original factor, found
        // by original uid, so retraining sees current classes at the current segmentation level.
        // If the original is gone, the old factor stays.
        if (getFactor() instanceof CategoryFactor cf) {
            CategoryFactor originalFactor = (CategoryFactor) workflow.getFactorHolder().getFactorByUid(cf.getOrigUid());
            if (originalFactor != null) {
                getFactorHolder().replace(cf, cloneForModel(workflow, originalFactor, getSegmentationIdentifier().Level));
            }
        }

        // Only when both flags are set is the stored components property removed, so a new runtime
        // model does not inherit a cached component count.
        if (preparedForRuntime && newAnalyse) {
            // remove cached components
            ModelProperties props = new ModelProperties(this);
            ModelProperties.Property componentsProp = props.getProperty("components");
            if (componentsProp != null) {
                props.removeProperty(componentsProp);
                props.updateAnalyseProperties(this);
            }
        }

        // Only models with samples are trained, rated, saved and reloaded below. Other model types
        // return right after creation.
        Model breezeModel = AbstractModelWizard.createModel(bProgress, this, getVariables());
        if (breezeModel instanceof Model.ModelWithSample modelWithSample) {
            modelWithSample.createModel(bProgress);

            if (balanceTrainData) {
                // balance train data among classes or ranges
                modelWithSample.balanceTrainData(bProgress, balanceTrainDataSeparate, false);
            }

            // Runtime training uses the configured external script when one is set and otherwise
            // the built-in trainer. Either result is copied to model.onnx, replacing any existing
            // file.
            if (breezeModel instanceof AbstractRuntimeModel runtimeModel && preparedForRuntime) {
                File onnxFile;
                if (!StringUtils.isEmpty(runtimeModel.getRuntimeSettings().scriptFile)) {
                    Pair<File, ?> trainedModelFiles = MachineLearningModelPanelStep.trainUsingExternalScriptFile(bProgress, runtimeModel, runtimeModel.getRuntimeSettings().scriptFile, runtimeModel.getRuntimeSettings().interpreter);
                    // A missing trained file aborts with a warning before model.onnx, ratings or
                    // the model are written.
                    if (! trainedModelFiles.getLeft().exists()) {
                        throw new ErrorHandler.WarningMessageException("No trained model file found");
                    }
                    onnxFile = trainedModelFiles.getLeft();
                } else {
                    onnxFile = RuntimeModelPanel.trainModel(bProgress, this, runtimeModel, BreezeFrame.getInstance());
                }

                File modelFile = new File(getFolder(), "model.onnx");
                Files.copy(onnxFile.toPath(), modelFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // save the result
            calculateAndSaveCorrectlyClassified(bProgress);
            breezeModel.finishAndSave(bProgress);

            DataSetCache.clear(this);
            reload();
        }
    }

    /**
     * Built lazily because it needs this analysis to be fully set up, and reset by
     * clearCachedModel.
     */
    private AnalyseSample getAnalyseSample() {
        if (analyseSample == null) {
            analyseSample = new AnalyseSample(this);
        }
        return analyseSample;
    }

    /**
     * Clones the factor keeping its stored ids, then matches it by original uid to this analysis's
     * own factor. For classification the clone is synced, takes the existing uid and refreshes the
     * included classes at the given segmentation level; otherwise it only takes the uid. Unmatched
     * clones keep their cloned uid.
     */
    public Factor cloneForModel(Workflow workflow, Factor factor, int segmentationLevel) {
        Factor result = factor.cloneStoreId();
        if (getModelMethod().isClassification()) {
            final CategoryFactor newFactor = getCategoryFactors().getByOrigUid(result.getOrigUid());
            if (newFactor != null) {
                ((CategoryFactor) result).syncAnalyseFactor(newFactor);
                result.setUid(newFactor.getUid());
                getAnalyseSample().updateIncludedClasses(workflow, (CategoryFactor) result, segmentationLevel);
            }
        } else {
            final PropertyFactor newFactor = getPropertyFactors().getByOrigUid(result.getOrigUid());
            if (newFactor != null) {
                result.setUid(newFactor.getUid());
            }
        }
        return result;
    }

    @Override
    public AnalyseSample.SampleIncluded sampleIncluded(BasicSample wfSample) {
        return getAnalyseSample().sampleIncluded(wfSample);
    }

    @Override
    public void sampleIncluded(BasicSample wfSample, boolean included, boolean test) {
        getAnalyseSample().sampleIncluded(wfSample, included, test);
    }

    public AnalyseSample.SampleIndex sampleIndex(BasicSample wfSample) {
        return getAnalyseSample().sampleIndex(wfSample);
    }

    /**
     * Quantification uses every property factor, and classification a one-element list with the
     * category factor. Any other method gets null.
     */
    public List<FactorOrDescriptor> getVariables() {
        final ModelMethod modelMethod = getModelMethod();
        if (modelMethod.isQuantification()) {
            return getPropertyFactors().getList();

        } else if (modelMethod.isClassification()) {
            return Collections.singletonList(getCategoryFactor());
        }
        return null;
    }

    /**
     * Creates a new PLS prediction classification descriptor node and binds it to this analysis
     * and its category factor.
     */
    public DescriptorTreeNode createClassificationDescriptor() {
        final DescriptorTreeNode descriptorTreeNode = (DescriptorTreeNode) FunctionHelper.createNew(new PlsPredClassificationDescriptor.Info());
        PlsPredClassificationDescriptor descriptor = (PlsPredClassificationDescriptor) descriptorTreeNode.getFunction();
        descriptor.setAnalyse(this);
        descriptor.setFactor(getCategoryFactor());
        return descriptorTreeNode;
    }

    @Override
    public String getFormatedRating() {
        final double rating = getRating();
        // Null for a rating of 0 or less, otherwise a whole percentage, so 0.456 gives "46".
        return rating > 0? String.valueOf((int) Math.round(rating * 100)): null;
    }

    /**
     * Takes the first positive value in this order: fraction correctly classified, the first
     * runtime accuracy for runtime methods, Q2Y, R2Y. Missing properties read as 0, so they are
     * skipped. R2X is returned as the last resort even when it is 0.
     */
    public double getRating() {
        double rating = getCorrectlyClassified();
        if (rating > 0) {
            return rating;

        } else if (getModelMethod().isRuntime()) {
            final AbstractRuntimeModel.RuntimeResultList runtimeResults = new AbstractRuntimeModel.RuntimeResultList(getSetupXmlNode());
            // A runtime accuracy is returned as stored, even if it is 0.
            if (!runtimeResults.results.isEmpty()) {
                return runtimeResults.results.getFirst().accuracy.getFirst();
            }
        }

        rating = getQ2y();
        if (rating > 0) {
            return rating;
        }

        rating = getR2y();
        if (rating > 0) {
            return rating;
        }

        return getR2x();
    }

    /**
     * Stores the first element of the last row of each cumulative matrix as a rating property. A
     * missing or empty matrix leaves the earlier value untouched. Nothing is written to disk until
     * save runs.
     */
    public void addModelPropertiesToAnalyse(AbstractModel model) {
        ModelMatrix matrix = (ModelMatrix) model.getMatrixByName("q2y_cum");
        if (matrix != null) {
            final DenseVector v = matrix.getLastRM();
            if (v != null && v.size() > 0) {
                getProperties().setPropertyLocal("rating/q2y", RtDataFormat.toString(v.get(0)));
            }
        }

        matrix = (ModelMatrix) model.getMatrixByName("r2x_cum");
        if (matrix != null) {
            final DenseVector v = matrix.getLastRM();
            if (v != null && v.size() > 0) {
                getProperties().setPropertyLocal("rating/r2x", RtDataFormat.toString(v.get(0)));
            }
        }

        matrix = (ModelMatrix) model.getMatrixByName("r2y_cum");
        if (matrix != null) {
            final DenseVector v = matrix.getLastRM();
            if (v != null && v.size() > 0) {
                getProperties().setPropertyLocal("rating/r2y", RtDataFormat.toString(v.get(0)));
            }
        }

        getProperties().setPropertyLocal("rating/components", RtDataFormat.toString(model.getComponentsInt()));

        // Copies the workflow's reference conversion so getConvertTo no longer depends on the
        // workflow; getWorkflow throws when no workflow is found.
        final Workflow workflow = getWorkflow();
        if (workflow != null) {
            setConvertTo(workflow.getReferenceConvertTo());
        }
    }

    /**
     * Only classification models get a rating here: correct predictions divided by the total of
     * the train prediction table, so 45 of 50 gives 0.9. No predictions gives 0. Other methods
     * neither store nor save anything.
     */
    public void calculateAndSaveCorrectlyClassified(BreezeProgressManager bProgress) {
        // update property value
        if (getModelMethod().isClassification()) {
            final SamplePredictionList samplePredictionList = AnalyseDataHelper.
                    createPredictionDataSource(bProgress, this, PredictionTableViewContainer.ClassificationViewType.Train)
                    .getSamplePredictionList();
            double correctly = 0;
            if (samplePredictionList.size() > 0) {
                final SharedPredictionTable predTable = samplePredictionList.createPredictionMatrix();
                correctly = (double) predTable.getCorrectly() / predTable.getTotal();
            }
            getProperties().setPropertyLocal("rating/correctly", RtDataFormat.toString(correctly));

            // save analyse
            save();
        }
    }

    /**
     * The rating getters below read 0 when a value was never stored, which getRating relies on to
     * skip missing ratings.
     */
    public double getCorrectlyClassified() {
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

    /**
     * The analysis's own property wins. When it is empty the workflow's setting is used, and with
     * no workflow the result is null.
     */
    @Override
    public RtFramePredictor.ReferenceConvertTo getConvertTo() {
        String s = getConvertToProperty();
        if (!s.isEmpty()) {
            return RtFramePredictor.ReferenceConvertTo.parse(s);
        }

        // Fall back to the workflow's setting
        final Workflow workflow = getWorkflowElseNull();
        if (workflow != null) {
            return workflow.getReferenceConvertTo();
        }
        return null;
    }
    public String getConvertToProperty() {
        return getProperties().getPropertyLocal("modelling/convertTo", "");
    }

    public void setConvertTo(RtFramePredictor.ReferenceConvertTo rct) {
        // Stored as the lower-case enum name, which ReferenceConvertTo.parse reads back in
        // getConvertTo.
        getProperties().setPropertyLocal("modelling/convertTo", rct.name().toLowerCase());
    }

    /**
     * Walks every transformation in declaration order and keeps only the active ones, each with
     * its "<xmlName>_properties" string, or "" when that is unset.
     */
    public List<ModelProperties.TransformationProperties> getTransformations() {
        final ModelProperties mProps = new ModelProperties(this);
        final ArrayList<ModelProperties.TransformationProperties> list = new ArrayList<>();
        for (Model.Transformation transformation : Model.Transformation.values()) {
            final boolean active = mProps.getPropertyBool(transformation.getXmlName(), false);
            if (active) {
                final String xyz = mProps.getProperty(transformation.getXmlName() + "_properties", "");
                list.add(new ModelProperties.TransformationProperties(transformation, active, xyz));
            }
        }
        return list;
    }

    @Override
    public Entry.EntryType getEntryType() {
        return Entry.EntryType.Analyse;
    }

    /**
     * Keeps only the Analyse instances, in input order; other objects are dropped.
     */
    public static List<Analyse> getAnalysis(List<Object> objects) {
        List<Analyse> analyses = new ArrayList<>();
        for (Object obj : objects) {
            analyses.addAll(getAnalysis(obj));
        }
        return analyses;
    }

    /**
     * Returns an immutable one-element list for an Analyse and an empty mutable list otherwise.
     */
    public static List<Analyse> getAnalysis(Object obj) {
        if (obj instanceof Analyse) {
            return List.of((Analyse) obj);
        }
        return new ArrayList<>();
    }

    /**
     * Wraps the loaded model to match the analysis method. Only ClassificationPlsDa,
     * QuantificationPls and ClassificationCurveSeparation are mapped; any other method returns
     * null.
     */
    public static Model parseModel(BreezeProgress gProgress, Analyse analyse, AbstractModel model) {
        final ModelMethod modelMethod = analyse.getModelMethod();
        switch (modelMethod) {
            case ClassificationPlsDa: return new ClassificationModel(gProgress, analyse, model);
            case QuantificationPls: return new QuantificationModel(gProgress, analyse, model);
            case ClassificationCurveSeparation: return new CurveSeparationModel(gProgress, analyse, model);
        }
        return null;
    }

    /**
     * Unchecked, so getModels and getBaseModel can report a missing or empty model.map without
     * declaring it.
     */
    public static class ModelFileNotFoundException extends RuntimeException {
        public ModelFileNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * A File built from a URL's path that keeps the URL and always reports that it exists, so a
     * classpath resource can be passed where a File is expected.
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
}
