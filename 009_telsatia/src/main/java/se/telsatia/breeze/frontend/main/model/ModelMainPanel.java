/*
 * Runs the model page of the main frame, where models (analyses) are listed, grouped, created,
 * duplicated, deleted and opened for training. The constructor applies the workflow's default
 * properties to the cached analyses, then builds the view tabs and hands them to the base panel
 * with the cached analyse list. New models come from one of two dialogs, chosen by a frame flag.
 * Both dialogs end in createAnalyseAndSave, which validates and saves the model, then addEntry and
 * openButtonClicked. Opening an entry goes through createModelWizard, which refuses models without
 * record groups and otherwise lets the model method's PPModelInfo build the wizard.
 */
package se.telsatia.breeze.frontend.main.model;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.ModelListHelper;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.GroupNode;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.util.PPModelInfo;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.DeleteEntryCustomPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainSwitchPanel;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportModel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeTogglePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.card.BreezeNodeTogglePanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.preview.AnalysePopup;
import se.telsatia.breeze.frontend.main.model.table.ModelCompareViewContainer;
import se.telsatia.breeze.frontend.main.model.table.ModelTableViewContainer;
import se.telsatia.breeze.frontend.main.model.table.ModelVersionsViewContainer;
import se.telsatia.breeze.frontend.main.model.table.PredictionTableViewContainer;
import se.telsatia.breeze.frontend.wizard.model.ANNModelWizard;
import se.telsatia.breeze.frontend.wizard.model.AbstractModelWizard;
import se.telsatia.breeze.frontend.wizard.model.ClassificationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.ClassificationRuntimeModelWizard;
import se.telsatia.breeze.frontend.wizard.model.ClassificationSimcaModelWizard;
import se.telsatia.breeze.frontend.wizard.model.CurveSeparationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.QuantificationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.QuantificationRuntimeModelWizard;
import se.telsatia.breeze.frontend.wizard.model.SampleModelWizard;
import se.telsatia.breeze.frontend.wizard.model.SampleRuntimeModelWizard;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectVariablePanelStep;
import se.telsatia.map.common.error.ErrorHandler;

/**
 * Entry switch panel for BreezeType.Analyse; the shared fields it uses (frame, nextButton,
 * contextFilter) and the list handling come from EntryMainSwitchPanel.
 */
public class ModelMainPanel extends EntryMainSwitchPanel {

    public ModelMainPanel(BreezeProgress progress, BreezeFrame frame) {
        this(progress, frame, null);
    }

    /**
     * The study may be null, as the two-argument constructor passes; it is still handed to
     * setDefaultProperties and setStudyContext unchanged.
     */
    public ModelMainPanel(BreezeProgress progress, BreezeFrame frame, Workflow study) {
        super(frame, BreezeType.Analyse);

        //Apply the default properties for the given workflow to all cached analyses
        for(BasicAnalyse basicAnalyse : BreezeMasterCache.getInstance().getAnalyseList()) {
            // Only Analyse instances get defaults; other BasicAnalyse kinds in the cache are left
            // as they are.
            if (basicAnalyse instanceof Analyse) {
                ((Analyse) basicAnalyse).setDefaultProperties(study);
            }
        }

        // Seven views are created, each bound to this panel, and passed with the cached analyse
        // list to setLists in the order added here.
        List<ViewClass> panes = new ArrayList<>();

        panes.add(new ViewClass("Overview", new ModelOverviewPanel(this)));
        panes.add(new ViewClass("Statistics", new ModelStatisticsViewContainer(progress, this)));
        panes.add(new ViewClass("Table", new ModelTableViewContainer(this)));
        panes.add(new ViewClass("Classification", new PredictionTableViewContainer(this)));
        panes.add(new ViewClass("Compare", new ModelCompareViewContainer(this)));
        panes.add(new ViewClass("Versions", new ModelVersionsViewContainer(this)));
        panes.add(new ViewClass("Import / Export", new PostProcessingModelPanel(this)));

        setLists(panes, BreezeMasterCache.getInstance().getAnalyseList(), "ModelTree_big");

        // The study context is set after the lists, and the create dialogs later read it through
        // getStudyContext.
        setStudyContext(study);

        setStatusPanel(createStatusPanel());
    }

    @Override
    protected BreezeButton createNextButton() {
        // The label starts as "Train"; showEmptyPage and entrySelected later switch it between
        // "Train" and "Retrain".
        return EntryMainHelper.createColorNextButton("Train", "AnalyseIconSmall",
                () -> openButtonClicked(getSelectedEntry()), BreezeType.Analyse.getColor());
    }

    @Override
    protected int getMainHeight() {
        return 90;
    }

    /**
     * With grouping "none", every entry is added flat, with no context filter and no type check.
     * Otherwise only Analyse entries that pass contextFilter are kept, each under one GroupNode
     * per model type. Group nodes are made on first use and cached in nodes by ModelType, so later
     * entries of that type reuse them. For example, analyses of types A, B, A give two group
     * nodes, A holding two children, in order of first appearance. Non-Analyse entries are dropped
     * when grouping.
     */
    protected void groupLocal(HashMap<Object, BasicEntry> nodes, List treeList, BasicEntry breezeEntry, String groupString) {
        if (groupString.equals("none")) {
            treeList.add(breezeEntry);
        } else if (breezeEntry instanceof Analyse) {
            Analyse analyse = (Analyse) breezeEntry;
            if (contextFilter.matches(analyse)) {
                BasicAnalyse.ModelType modelType = analyse.getModelMethod().getType();
                GroupNode groupNode = (GroupNode) nodes.get(modelType);
                if (groupNode == null) {
                    groupNode = new GroupNode();
                    // Name and uid are both the enum constant's name, so the uid is unique per
                    // type within one tree.
                    groupNode.setName(modelType.name());
                    groupNode.setUid(modelType.name());
                    treeList.add(groupNode);
                    nodes.put(modelType, groupNode);
                }

                groupNode.addChild(analyse);
            }
        }
    }

    @Override
    protected BreezeMainPanel createOpenPanel(BreezeProgress progress, Object value) {
        // May return null, because createModelWizard returns null when the model has no record
        // groups. The callback marks this panel dirty when the wizard finishes.
        return createModelWizard(progress, this, (Analyse) value, () -> setDirty(true));
    }

    @Override
    protected double getOpenEntrySizePercent() {
        // Fraction of the frame size given to the opened entry; the import dialogs pass the same
        // 0.9 to OpenEntryProgressAction.
        return 0.9;
    }

    /**
     * Builds five toggle tabs over the sorted card infos. "All" gets the full list, and the other
     * four get the cards of one GroupType each, filtered by getModels.
     */
    protected void showCardDialog() {
        List<AbstractCardInfo> existingCardInfos = ModelListHelper.getModelTypesSorted(getStudyContext());

        List<BreezeTogglePanel.ToggleItem> toggleObjects = new ArrayList<>();

        // Captured once so the dialog callbacks use the context that was current when the dialog
        // opened.
        Workflow selectedStudy = getStudyContext();
        toggleObjects.add(new BreezeTogglePanel.ToggleItem("All", "All", "Method", existingCardInfos));
        toggleObjects.add(new BreezeTogglePanel.ToggleItem("Sample", "Add new sample model", "Method", getModels(existingCardInfos, AbstractCardInfo.GroupType.Sample)));
        toggleObjects.add(new BreezeTogglePanel.ToggleItem("Quantification", "Add new quantification model", "Method", getModels(existingCardInfos, AbstractCardInfo.GroupType.Quantification)));
        toggleObjects.add(new BreezeTogglePanel.ToggleItem("Classification", "Add new classification model", "Method", getModels(existingCardInfos, AbstractCardInfo.GroupType.Classification)));
        toggleObjects.add(new BreezeTogglePanel.ToggleItem("Import", "Import existing models", "Method", getModels(existingCardInfos, AbstractCardInfo.GroupType.Import)));

        BreezeNodeTogglePanel breezeTogglePanel = new BreezeNodeTogglePanel(toggleObjects, getPageType(), null);
        breezeTogglePanel.setPreferredSize(new Dimension(1000, 650));
        breezeTogglePanel.setMinimumSize(new Dimension(500, 500));
        // Capped at 100 pixels less than the frame in each direction, so the dialog fits inside
        // the frame.
        breezeTogglePanel.setMaximumSize(new Dimension(frame.getWidth() - 100, frame.getHeight() - 100));

        var config = AbstractBreezeDialog.MessageType.CANCEL_OPTION.createConfig()
                .setColor(getPageColor())
                .setTitle("Add new model")
                .setCustomPanel(breezeTogglePanel)
                .setActionListener(e -> {
                    BreezeNodeTogglePanel breezeCustomPanel = (BreezeNodeTogglePanel) e.getBreezeCustomPanel();
                    AbstractCardInfo type = breezeCustomPanel.getType();
                    // Import cards open their own wizard inside a progress dialog. Every other
                    // card is expected to be a PPModelInfo, or the cast below fails.
                    if (type instanceof ModelListHelper.AbstrtactImportCard) {
                        ModelListHelper.AbstrtactImportCard importCardInfo = (ModelListHelper.AbstrtactImportCard) type;
                        BreezeProgressDialog.startProgress(getFrame(), new OpenEntryProgressAction(getFrame(), 0.9) {
                            @Override
                            protected BreezeMainPanel createOpenPanel() {
                                return importCardInfo.createWizard(ModelMainPanel.this, ModelMainPanel.this.getStudyContext());
                            }
                        }, "Opening...");

                        // Switches back to the first tab after starting the progress dialog.
                        showFirstTab();
                    } else {
                        PPModelInfo modelInfo = (PPModelInfo) type;
                        // Default name is the group name plus the workflow name. For example,
                        // group Quantification in workflow "W1" gives "Quantification - W1" and
                        // the title "New quantification model".
                        String name = modelInfo.getGroup().toString();
                        if (selectedStudy != null) {
                            name += " - " + selectedStudy.getName();
                        }

                        String title = "New " + StringUtils.uncapitalize(modelInfo.getGroup().toString()) + " model";
                        String text = "Enter a name for the new model:";
                        text += "\n(" + modelInfo.getShortDescription() + ")";

                        BreezeOptionDialog.showDialog(getFrame(), AbstractBreezeDialog.MessageType.INPUT_OPTION
                                .createConfig()
                                .setColor(getPageColor())
                                .setTitle(title)
                                .setText(text)
                                .setInputObject(name)
                                .setActionListener(event -> {
                                    // The typed name is checked against the names in the current
                                    // entry list, so the new model does not duplicate an existing
                                    // name.
                                    String modelName = EntryMainHelper.getUniqueName(event.getInputText(), getEntryList().getList());
                                    // If validation in createAnalyseAndSave throws, nothing is
                                    // added to the list and no wizard opens.
                                    Analyse model = createAnalyseAndSave(selectedStudy, modelName, modelInfo);
                                    addEntry(model);
                                    openButtonClicked(model);
                                }));
                    }
                });

        BreezeOptionDialog.showDialog(getFrame(), config);
    }

    /**
     * Returns a new list, leaving the input untouched. GroupType.All keeps every card; any other
     * type keeps only cards whose getGroup matches; empty input gives an empty list.
     */
    public static List<AbstractCardInfo> getModels(List<AbstractCardInfo> allModels, AbstractCardInfo.GroupType groupType) {
        List<AbstractCardInfo> list = new ArrayList<>();
        for (AbstractCardInfo model : allModels) {
            if (groupType == AbstractCardInfo.GroupType.All || groupType == model.getGroup()) {
                list.add(model);
            }
        }
        return list;
    }

    @Override
    protected void createLocal() {
        // The frame flag picks the card dialog; otherwise a simpler toggle dialog offers sample,
        // quantification and classification models plus import.
        if (BreezeFrame.isModelCardDialog()) {
            showCardDialog();
        } else {
            List<BreezeTogglePanel.ToggleItem> toggleObjects = new ArrayList<>();

            Workflow selectedStudy = getStudyContext();
            // Each item lists the model methods its wizard info offers for this study, through
            // info.getTypes(study).
            toggleObjects.add(new ModelToggleItem(selectedStudy, new SampleModelWizard.Info()));
            toggleObjects.add(new ModelToggleItem(selectedStudy, new QuantificationModelWizard.Info()));
            toggleObjects.add(new ModelToggleItem(selectedStudy, new ClassificationModelWizard.Info()));

            // A plain ToggleItem, not a ModelToggleItem; it is recognised later only by the name
            // "Import".
            toggleObjects.add(new BreezeTogglePanel.ToggleItem("Import", "Import model from file", "material/download_2"));

            var config = AbstractBreezeDialog.MessageType.CANCEL_OPTION.createConfig()
                    .setColor(getPageColor())
                    .setTitle("New Model")
                    .setText("")
                    .setCustomPanel(new BreezeTogglePanel(toggleObjects, getPageType(), "", (togglePanel, toggleObject) -> {
                        // On each toggle change the name field is refilled, with " - " and the
                        // workflow name appended when a workflow is selected.
                        if (selectedStudy != null) {
                            togglePanel.setInputName(toggleObject.getName() + " - " + selectedStudy.getName());
                        } else {
                            togglePanel.setInputName(toggleObject.getName());
                        }
                        // Import takes no name here, so the field is disabled for it.
                        togglePanel.getNameInputField().setEnabled(!toggleObject.getName().equals("Import"));
                    }, 0))
                    .setActionListener(event -> {
                        BreezeTogglePanel.ToggleItem toggleObject = (BreezeTogglePanel.ToggleItem) event.result();
                        if (toggleObject.getName().equals("Import")) {
                            // Opens the import wizard inside a progress dialog instead of creating
                            // a model directly.
                            BreezeProgressDialog.startProgress(getFrame(), new OpenEntryProgressAction(getFrame()) {
                                @Override
                                protected BreezeMainPanel createOpenPanel() {
                                    return new PPImportModel(ModelMainPanel.this, "Import Model");
                                }
                            }, "Opening...");

                            showFirstTab();
                        } else if (toggleObject instanceof ModelToggleItem) {
                            ModelToggleItem modelToggleItem = (ModelToggleItem) event.result();
                            BreezeTogglePanel customPanel = (BreezeTogglePanel) event.getBreezeCustomPanel();
                            // The selected method can swap in a more specific wizard info. For
                            // example, picking SimcaClassification under the classification item
                            // yields ClassificationSimcaModelWizard.Info, whose model method is
                            // then used to create the analyse.
                            PPModelInfo info = modelToggleItem.getPPInfo(customPanel.getType());

                            String name = EntryMainHelper.getUniqueName(customPanel.getInputName(), getEntryList().getList());
                            Analyse model = createAnalyseAndSave(selectedStudy, name, info);
                            addEntry(model);
                            openButtonClicked(model);
                        }
                    });
            BreezeOptionDialog.showDialog(frame, config);
        }
    }

    @Override
    public void rightClickOnSelected(MouseEvent e) {
        AnalysePopup.showAnalysisPopup(this, getSelectedEntries(), e);
    }

    @Override
    protected Entry duplicateEntry(BreezeProgressManager progressManager, Object entry, String name, boolean closeTabs, boolean openDup) {
        // The progress manager and the closeTabs and openDup flags are not used; the duplicate is
        // created and saved under the given name.
        return ((Analyse) entry).createDuplicateAndSave(name);
    }

    @Override
    protected DeleteEntryCustomPanel getDependantMessageBeforeDelete(Object entry) {
        // Returns null when the model has no associated studies or workflows. Otherwise it returns
        // a panel listing both, marked as Project and Workflow respectively.
        Analyse analyse = (Analyse) entry;
        // Copied into new lists before they are checked and handed to the delete panel.
        List tmpStudies = new ArrayList<>(analyse.getAssociatedStudies());
        List studies = new ArrayList<>(analyse.getAssociatedWorkflows());
        if (tmpStudies.isEmpty() && studies.isEmpty()) {
            return null;
        }

        DeleteEntryCustomPanel newDeleteEntryCustomPanel = new DeleteEntryCustomPanel(analyse,
                "Model \"" + analyse.getName() + "\" is used in following:",
                "Confirm remove model from workflow(s)");
        newDeleteEntryCustomPanel.add(tmpStudies, BreezeType.Project);
        newDeleteEntryCustomPanel.add(studies, BreezeType.Workflow);

        return newDeleteEntryCustomPanel;
    }

    @Override
    protected void showEmptyPage() {
        super.showEmptyPage();
        // Resets the button label after the base class shows the empty page.
        nextButton.setDesc("Train");
    }

    @Override
    protected void entrySelected(Object value) {
        // Enabled for any selection, group nodes included.
        nextButton.setEnabled(true);

        if (value instanceof Analyse) {
            Analyse analyse = (Analyse) value;

            // A grayed model shows "Train"; any other model shows "Retrain".
            if (analyse.isGrayed()) {
                nextButton.setDesc("Train");
            } else {
                nextButton.setDesc("Retrain");
            }

        } else if (value instanceof GroupNode) {
            GroupNode groupNode = (GroupNode) value;
            // Selecting an expanded group moves the selection to its first child; a collapsed or
            // empty group stays selected itself.
            if (groupNode.isExpanded()) {
                List childList = groupNode.getChildList();
                if (childList.isEmpty()) {
                    return;
                }

                selectEntry(childList.getFirst());
            }
        }
    }

    @Override
    public String getEntryName() {
        return "Model";
    }

    public static BreezeMainPanel createModelWizard(BreezeProgress progress,
                                                    BreezeMainPanel mainPanel,
                                                    Analyse analyse,
                                                    AbstractModelWizard.OnFinishWizardCallback onFinishWizardCallback) {

        // Without record groups no wizard is built. A confirm dialog offers the edit panel, and
        // null is returned to the caller.
        if (analyse.getRecordGroupHolder().getGroups().isEmpty()) {
            var config = AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                    .setTitle("No record group(s)")
                    .setText("""
                            At least one record group is required to continue.
                            
                            Do you want to Edit this Model and add one or several Record group(s)?""")
                    .setActionListener(event -> EntryMainHelper.showEditPanel(mainPanel, false));

            BreezeOptionDialog.showDialog(mainPanel, config);
            return null;
        }

        // The wizard type follows the model's method, so the model method decides which wizard
        // opens.
        PPModelInfo modelInfo = PPModelInfo.fromModelMethod(analyse.getModelMethod());

        return modelInfo.createWizard(progress, mainPanel, new PPViewClass(modelInfo), analyse, onFinishWizardCallback);
    }

    /**
     * Creates the analyse, validates it, and saves only if validation passes, so a model rejected
     * here is never saved.
     */
    public static Analyse createAnalyseAndSave(Workflow selectedStudy,
                                               String name,
                                               PPModelInfo model) {

        Analyse analyse = createAnalyse(selectedStudy, name, model.getModelMethod());

        checkModelMeasurementsAndVariables(selectedStudy, analyse);

        analyse.save();
        return analyse;
    }

    /**
     * Throws an information message unless a configured record group has a measurement with data.
     * Classification models also need a category factor or a descriptor usable as a category, and
     * quantification models need the same for properties. For example, a classification model with
     * no category factors still passes when one descriptor node is accepted by
     * supportDescriptorAsCategory.
     */
    private static void checkModelMeasurementsAndVariables(Workflow study, Analyse analyse) {
        if(analyse.getRecordGroupHolder().getFirstMeasurementWithData() == null) {
            throw new ErrorHandler.InformationMessageException("No measurement(s) found in any configured Record Groups");
        }

        BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
        FactorHolder fh = study.getFactorHolder();
        List<DescriptorTreeNode> dtData = study.getAllDescriptorNodes();

        // The descriptor scan runs only when the model is a classification model and the workflow
        // has no category factors.
        if (modelMethod.isClassification() && fh.getCategoryFactors().isEmpty()
                && !supportedCategoryDescriptors(dtData)) {
            throw new ErrorHandler.InformationMessageException("No categories found in the Record Study");
        }
        if (modelMethod.isQuantification() && fh.getPropertyFactors().isEmpty()
                && !supportedPropertyDescriptors(dtData)) {
            throw new ErrorHandler.InformationMessageException("No properties found in the Record Study");
        }
    }

    /**
     * Stops at the first descriptor accepted as a category; an empty list gives false.
     */
    private static boolean supportedCategoryDescriptors(List<DescriptorTreeNode> dtData) {
        for (DescriptorTreeNode nodeData : dtData) {
            if (SelectVariablePanelStep.supportDescriptorAsCategory(nodeData)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as supportedCategoryDescriptors, but checks each descriptor for use as a property.
     */
    private static boolean supportedPropertyDescriptors(List<DescriptorTreeNode> dtData) {
        for (DescriptorTreeNode nodeData : dtData) {
            if (SelectVariablePanelStep.supportDescriptorAsProperty(nodeData)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a study, the model gets its uid as study id and every child group of the workflow as a
     * record group. With null, neither is set, but default properties are still applied.
     */
    public static Analyse createAnalyse(Workflow study, String name, BasicAnalyse.ModelMethod method) {
        Analyse analyse = new Analyse(name, method);
        if (study != null) {
            analyse.setStudyId(study.getUid());

            for (Group rg : study.getChildList()) {
                analyse.getRecordGroupHolder().addGroup(rg);
            }
        }
        analyse.setDefaultProperties(study);
        return analyse;
    }

    /**
     * Toggle item whose selectable types are model methods, taken from the wizard info for the
     * given study.
     */
    public static class ModelToggleItem extends BreezeTogglePanel.ToggleItem<BasicAnalyse.ModelMethod> {
        private final PPModelInfo info;

        public ModelToggleItem(Workflow study, PPModelInfo info) {
            super(info.getShortName(), info.getDescription(), "Method", info.getTypes(study));
            this.info = info;
        }

        @Override
        public String getDescription(Object typeObj) {
            // The description follows the currently selected method, through getPPInfo.
            return getPPInfo(typeObj).getDescription();
        }

        // Picks the wizard info for the selected method, otherwise the item's own info
        public PPModelInfo getPPInfo(Object typeObj) {
            // A null type, or a method not listed below, falls back to the item's own info. Each
            // match builds a new Info instance; for example, ClassificationANN gives
            // ANNModelWizard.Info.
            if (typeObj != null) {
                if (typeObj.equals(BasicAnalyse.ModelMethod.SimcaClassification)) {
                    return new ClassificationSimcaModelWizard.Info();
                } else if (typeObj.equals(BasicAnalyse.ModelMethod.ClassificationCurveSeparation)) {
                    return new CurveSeparationModelWizard.Info();
                } else if (typeObj.equals(BasicAnalyse.ModelMethod.ClassificationRuntime)) {
                    return new ClassificationRuntimeModelWizard.Info();
                } else if (typeObj.equals(BasicAnalyse.ModelMethod.QuantificationRuntime)) {
                    return new QuantificationRuntimeModelWizard.Info();
                } else if (typeObj.equals(BasicAnalyse.ModelMethod.ClassificationANN)) {
                    return new ANNModelWizard.Info();
                } else if (typeObj.equals(BasicAnalyse.ModelMethod.SamplePca)) {
                    return new SampleModelWizard.Info();
                } else if (typeObj.equals(BasicAnalyse.ModelMethod.SampleRuntime)) {
                    return new SampleRuntimeModelWizard.Info();
                }
            }

            return info;
        }
    }
}
