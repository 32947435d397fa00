/*
 * Builds a Swing wizard page where the user picks a segmentation and the factors or function
 * descriptors a model is built from, and, for classification, includes, excludes, groups or
 * ungroups the classes of a category factor. The constructor builds the widgets and fills the
 * properties list with model-specific clones of the model's factors, followed by the descriptor
 * nodes of the current segmentation. It also registers a segmentation listener that rebuilds the
 * descriptor entries and reselects from the model. enterStep restores the selection,
 * checkValidContent rejects empty, missing, surplus or invariant selections, and leaveStep on
 * finish writes the variables and segmentation into the model and builds it in a progress action.
 * The modelStatus field collects the strongest status raised by class edits and is passed to the
 * model's segmentation update, then reset.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.selectstep;

import static se.telsatia.breeze.frontend.common.entry.EntryMainHelper.createButton;
import static se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType.CONFIRM_OPTION;
import static se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType.INFORMATION_OPTION;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.function.FunctionDescriptor;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.analyse.model.Model.ModelStatus;
import se.telsatia.breeze.entry.analyse.model.Model.ModelWithSample;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeColorChooser;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper.Format;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.table.SegmentationPanel;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.AbstractModelWizard;
import se.telsatia.breeze.test.stubs.AnalyseWithoutIO;

/**
 * Wizard step for selecting segmentation and the variables to include in the
 * model calculations
 */
public class SelectVariablePanelStep extends AbstractViewPanel implements WizardStep {
    /**
     * Whether the properties list accepts several selections. The constructor overwrites this
     * initial true from the model method, and validation and the select-all buttons depend on it.
     */
    private boolean multipleselection = true;
    /**
     * Strongest model status raised since the last successful build. Class edits only ever raise
     * it through updateModelStatus; leaveStep passes it to the model, then sets Normal on success
     * or Reset on failure.
     */
    private ModelStatus modelStatus = ModelStatus.Normal;
    private JLabel categoryLabel;
    private BreezeList categoryList;
    private JPanel categoryPanel;
    private BreezeButton selectAllButton;
    private BreezeButton deselectAllButton;
    private JPanel emptyPanel;
    private BreezeScrollPane propertiesListScrollPane;
    private BreezeScrollPane categoryListScrollPane;
    private JLabel optionsLabel;
    private JPanel optionsPanel;
    private JLabel propertiesLabel;
    private BreezeList propertiesList;
    private JPanel propertiesPanel;
    private JTextArea textArea;
    private JPanel toolBarPanel;
    private JPanel toolBarPanel1;
    private final ViewClass viewClass;
    private final Analyse analyse;
    private final ModelWithSample model;
    /**
     * Source of the segmentation level and hash id. getSegmentationLevel and getSegmentationHashId
     * read it, so neither may be called before the constructor assigns it.
     */
    private final SegmentationPanel segmentationPanel;

    /**
     * Creates new form SelectVariablePanelStep
     */
    public SelectVariablePanelStep(final AbstractModelWizard wizard, final Analyse analyse,
            final ModelWithSample model, final String labelText) {
        // The order below matters: initComponents must create the widgets before any of them is
        // configured, and the segmentation panel must exist before getSegmentationLevel or
        // getSegmentationHashId is used to load variables.
        super(wizard);

        this.analyse = analyse;
        this.model = model;

        initComponents();

        viewClass = new ViewClass("Variables", "Select segmentation and variable(s)", this);

        propertiesLabel.setText(labelText);

        // Hidden here and shown again by addOption, so the section appears only once an option is
        // added; the segmentation panel added below is always one.
        optionsLabel.setVisible(false);
        optionsPanel.setVisible(false);

        textArea.setText("Make sure to have at least three measurements before starting model calibration (data in "
                + analyse.getConvertTo().format().toLowerCase() + ")");

        Workflow workflow = analyse.getWorkflow();

        // The listener runs whenever the segmentation changes. Descriptor entries are swapped for
        // those of the new level and hash id, the model's stored selection is reapplied by
        // origUid, and the list is repainted.
        segmentationPanel = new SegmentationPanel(Format.OneRow, changed -> {

            // Segmentation has changed, so update all data for that segmentation
            // point
            updatePropertiesListWithDescriptorNodes(workflow, new SegmentationIdentifier(getSegmentationLevel(),
                    getSegmentationHashId()));
            selectVariablesFromModel();
            propertiesList.repaint();
        });
        addOption(segmentationPanel);

        // Segmentations are loaded from the workflow first, then the model's stored level and hash
        // id are selected, so the page opens on the segmentation the model was last built with.
        segmentationPanel.updateSegmentations(workflow);
        segmentationPanel.setSegmentationLevel(model.getSegmentationLevel());
        segmentationPanel.setSegmentationHashId(model.getSegmentationHashId());

        // For an analysis that already has a model, a warning goes under the segmentation choice
        // when the analysis segmentation has no tree nodes or none of them is enabled. anyMatch is
        // false on an empty list, so the condition reduces to !anyMatch. isEmpty only picks the
        // word: no nodes gives missing, and nodes that are all disabled give disabled.
        if (analyse.hasModel()) {
            List<FunctionTreeNode> segmentationNodes = analyse.getWorkflow().getAnalyseTree()
                    .getSegmentationNodes(analyse.getSegmentationIdentifier());
            boolean anyMatch = segmentationNodes.stream().anyMatch(FunctionTreeNode::isEnabled);
            if (segmentationNodes.isEmpty() || !anyMatch) {
                GridBagConstraints constraints = new GridBagConstraints();
                // Row 1 with REMAINDER width places the warning below the segmentation controls
                // and across the whole panel; the left inset of 100 indents it.
                constraints.gridy = 1;
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.insets = new Insets(5, 100, 0, 0);
                segmentationPanel.add(
                        new BreezeInfoPanel(BreezeInfoPanel.InfoType.Warning,
                                "Previous segmentations for the model is "
                                        + (segmentationNodes.isEmpty() ? "missing" : "disabled"),
                                "Warning"),
                        constraints);
            }
        }

        // Options stack in the order they are added. The spacer from initComponents already counts
        // as one component, so addOption puts the segmentation panel on row 1 and this
        // cross-validation panel on row 2.
        if (analyse.getModelMethod().hasCrossvalidation()) {
            addOption(CrossvalidationConfigPanel.create(analyse));
        }

        propertiesLabel.setText("Properties or Descriptors");
        // Descriptor nodes show a D: prefix and their alias or node text, so they stand apart from
        // factors, which keep the default label text.
        propertiesList.setCellRenderer(new LabelEntry(200, 14) {

            @Override
            protected String getText(Object entry) {
                if (entry instanceof DescriptorTreeNode) {
                    return "D: " + ((DescriptorTreeNode) entry).getAliasOrNodeString();
                } else {
                    return super.getText(entry);
                }
            }

        });

        BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
        boolean classification = modelMethod.isClassification();

        // Single-variable methods turn off toggle selection and hide the select-all and
        // deselect-all buttons; checkValidContent then demands exactly one selection.
        multipleselection = modelMethod.supportMultipleVariables();
        propertiesList.setToggle(multipleselection);

        selectAllButton.setVisible(multipleselection);
        deselectAllButton.setVisible(multipleselection);

        // Classification starts the status at Reload rather than Normal, so leaveStep passes at
        // least Reload to the model's segmentation update even when no class is edited.
        if (classification) {
            updateModelStatus(ModelStatus.Reload);
        }

        // Only factors are taken from the model's variables here, each cloned for the model at the
        // current segmentation level. Descriptor variables are skipped because
        // updatePropertiesListWithDescriptorNodes adds the workflow's descriptor nodes instead.
        // Because the entries are clones, selection is later matched by origUid rather than by
        // identity.
        List<Object> factors = new ArrayList<>();
        for (FactorOrDescriptor factorOrDescriptor : model
                .getAllVariables(getSegmentationLevel(), getSegmentationHashId())) {
            if (factorOrDescriptor instanceof Factor) {
                factors.add(analyse.cloneForModel(workflow, (Factor) factorOrDescriptor,
                        getSegmentationLevel()));
            }
        }
        propertiesList.setModel(factors);

        // Descriptors are appended after the factors, so factors always come first in the list.
        updatePropertiesListWithDescriptorNodes(workflow,
                new SegmentationIdentifier(getSegmentationLevel(), getSegmentationHashId()));

        propertiesListScrollPane.setLineBorder();

        // The category list is filled only when a category factor is selected in the properties
        // list, and the whole category panel is shown only for classification.
        categoryLabel.setText("Classes");
        categoryList.setName("categorylist");
        categoryList.setMinimumSize(new Dimension(300, 0));
        categoryList.setCellRenderer(new LabelEntry(200, 32, 16, true));
        categoryList.setLayoutOrientation(JList.VERTICAL);

        categoryPanel.setVisible(classification);

        categoryListScrollPane.setLineBorder();
    }

    /**
     * Rebuilds the descriptor part of the properties list in place. Existing DescriptorTreeNode
     * entries are removed through the iterator, which allows removal during the walk, while factor
     * entries stay. Fresh descriptor nodes for the identifier are then appended. Quantification
     * adds nodes that pass supportDescriptorAsProperty; classification consults
     * supportDescriptorAsCategory, which always refuses, so no descriptors appear. Any other
     * method ends with descriptors removed and none added. If the list's model is not an
     * ArrayListModel, nothing changes at all.
     */
    @SuppressWarnings("unchecked")
    private void updatePropertiesListWithDescriptorNodes(final Workflow workflow,
            final SegmentationIdentifier identifier) {
        if (propertiesList.getModel() instanceof ArrayListModel) {
            ArrayListModel model = (ArrayListModel) propertiesList.getModel();

            for (Iterator<?> it = model.getList().iterator(); it.hasNext();) {
                Object o = it.next();
                if (o instanceof DescriptorTreeNode) {
                    it.remove();
                }
            }

            List<DescriptorTreeNode> nodes = workflow.getSegmentationLevelDescriptorNodes(identifier, false);
            if (analyse.getModelMethod().isQuantification()) {
                for (DescriptorTreeNode node : nodes) {
                    if (supportDescriptorAsProperty(node)) {
                        model.addElement(node);
                    }
                }

                // The model is set again after the edits so the list is handed the updated
                // contents.
                propertiesList.setModel(model);
            } else if (analyse.getModelMethod().isClassification()) {
                for (DescriptorTreeNode node : nodes) {
                    if (supportDescriptorAsCategory(node)) {
                        model.addElement(node);
                    }
                }

                propertiesList.setModel(model);
            }
        }
    }

    /**
     * Descriptors are never offered as categories.
     */
    public static boolean supportDescriptorAsCategory(final DescriptorTreeNode node) {
        return false;
    }

    /**
     * Called for each descriptor node of the segmentation during list rebuilds. A node whose
     * function is null also fails, since instanceof is false for null.
     */
    public static boolean supportDescriptorAsProperty(final DescriptorTreeNode node) {
        return node.getFunction() instanceof FunctionDescriptor; // Only function descriptors can be used as properties
    }

    /**
     * Checks run in order and stop at the first failure, which shows an information dialog: an
     * empty list, no selection, more than one selection for a single-variable method, then a
     * selected factor without variance. The wording follows the method, speaking of categories and
     * classes for classification and of properties and values otherwise. An empty classification
     * list therefore shows the title No categories.
     */
    @Override
    public LeaveResult checkValidContent(final WizardControlCallback callback) {
        boolean classification = analyse.getModelMethod().isClassification();
        String targets = classification ? "classes" : "values";
        String kind = classification ? "category" : "property";
        String kinds = classification ? "categories" : "properties";

        if (propertiesList.getItemCount() == 0) {
            BreezeOptionDialog.showDialog(mainpanel,
                    INFORMATION_OPTION.createConfig().setTitle("No " + kinds).setText("No " + kinds
                            + " are available"));
            return LeaveResult.Failed;
        } else if (propertiesList.getSelectedIndex() < 0) {
            if (multipleselection) {
                BreezeOptionDialog.showDialog(mainpanel,
                        INFORMATION_OPTION.createConfig().setTitle("No " + kinds + " selected").setText("At least one "
                                + kind + " must be selected"));
            } else {
                BreezeOptionDialog.showDialog(mainpanel,
                        INFORMATION_OPTION.createConfig().setTitle("No " + kind + " selected").setText("One " + kind
                                + " must be selected"));
            }

            return LeaveResult.Failed;
        } else {
            // Descriptors in the selection pass without the variance check; only Factor entries
            // are tested, each over the samples of the current segmentation.
            List<?> list = propertiesList.getSelectedValuesList();
            if (!multipleselection && list.size() > 1) {
                BreezeOptionDialog.showDialog(mainpanel,
                        INFORMATION_OPTION.createConfig().setTitle("One " + kind).setText("Only one " + kind
                                + " must be selected"));

                return LeaveResult.Failed;
            }

            // at this point, check that the selected factors actually vary
            for (Object o : list) {
                if (o instanceof Factor) {
                    if (!checkVariance(analyse, (FactorOrDescriptor) o,
                            new SegmentationIdentifier(getSegmentationLevel(), getSegmentationHashId()))) {
                        BreezeOptionDialog.showDialog(
                                mainpanel,
                                INFORMATION_OPTION.createConfig()
                                        .setTitle(o + " has no variance")
                                        .setText(
                                                "You must assign samples to different " + targets + " in this " + kind
                                                        + " before you can continue"));
                        return LeaveResult.Failed;
                    }
                }
            }
        }

        return LeaveResult.Ok;
    }

    /**
     * Reports whether the variable takes at least two different values over all samples at the
     * identifier, across every measurement of every group of the analysis. The first non-null
     * value becomes the reference, and the walk returns true at the first value that differs.
     * Values 1.0, 1.0, 2.0 return true at the third sample; all 1.0, a single valued sample or no
     * samples return false. Float.equals compares bit patterns, so NaN matches NaN while 0.0 and
     * -0.0 count as different.
     */
    private static boolean checkVariance(final Analyse analyse, final FactorOrDescriptor fod,
            final SegmentationIdentifier identifier) {
        Float value = null;

        for (AnalyseSpectralGroup spectralGroup : analyse.getGroups()) {
            Group group = spectralGroup.getGroup();
            // Groups without a Group object contribute no samples.
            if (group == null) {
                continue;
            }

            for (Measurement measurement : group.<Measurement> getChildList()) {
                for (Sample sample : measurement.getSamples(identifier)) {
                    Float curValue = fod.getValue(sample);
                    // When the variable gives no value, the factor of the same name in the
                    // measurement's own workflow is tried. A sample that still has no value is
                    // skipped rather than counted as a difference.
                    if (curValue == null) {
                        Factor factor = measurement.getWorkflow().getFactorHolder().getFactorByName(fod.getName());
                        if (factor != null) {
                            curValue = factor.getValue(sample);
                        }

                        if (curValue == null) {
                            continue;
                        }
                    }

                    if (value == null) {
                        value = curValue;
                    } else {
                        if (!value.equals(curValue)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Indices into the properties list, which holds factor clones followed by descriptor nodes.
     */
    public int[] getSelectedIndecies() {
        return propertiesList.getSelectedIndices();
    }

    /**
     * Selected entries in list order, used by leaveStep as the model's new variables. The
     * unchecked return assumes each selected entry is a FactorOrDescriptor.
     */
    public List<FactorOrDescriptor> getSelectedList() {
        return propertiesList.getSelectedValuesList();
    }

    /**
     * Each call shows the options section and appends the component one row below the existing
     * ones, using the component count as the row. The spacer from initComponents sits at row 100
     * with all the vertical weight, so options stay packed at the top as long as their rows stay
     * below 100.
     */
    public void addOption(final JComponent optionComponent) {
        optionsLabel.setVisible(true);
        optionsPanel.setVisible(true);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = optionsPanel.getComponentCount();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(20, 0, 0, 0);
        optionsPanel.add(optionComponent, gridBagConstraints);
    }

    @Override
    public String getType() {
        return "SelectVariablePanelStep";
    }

    /**
     * Builds the widget tree as a single GridBag column: help text on row 1, the options label on
     * row 2, the options panel on row 3, and the properties-and-classes area on row 4. Row 4 takes
     * all spare space through its weights. The properties panel and the category panel share a
     * BorderLayout wrapper, so the classes sit east of the properties. Texts and visibility set
     * here are defaults that the constructor overrides.
     */
    private void initComponents()
    {
        textArea = new JTextArea();
        propertiesPanel = new JPanel();
        propertiesLabel = new JLabel();
        toolBarPanel = new JPanel();
        propertiesListScrollPane = new BreezeScrollPane();
        propertiesList = new BreezeList();
        optionsPanel = new JPanel();
        emptyPanel = new JPanel();
        optionsLabel = new JLabel();
        categoryPanel = new JPanel();
        categoryLabel = new JLabel();
        toolBarPanel1 = new JPanel();
        categoryListScrollPane = new BreezeScrollPane();
        categoryList = new BreezeList();

        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        textArea.setEditable(false);
        textArea.setFont(new Font("Tahoma", 0, 16)); // NOI18N
        textArea.setLineWrap(true);
        textArea.setRows(1);
        textArea.setText("Text");
        textArea.setWrapStyleWord(true);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        add(textArea, gridBagConstraints);

        propertiesPanel.setOpaque(false);
        propertiesPanel.setLayout(new GridBagLayout());

        propertiesLabel.setFont(new Font("Tahoma", 0, 16)); // NOI18N
        propertiesLabel.setForeground(new Color(150, 150, 150));
        propertiesLabel.setText("Properties");
        GridBagConstraints gridBagConstraints_4 = new GridBagConstraints();
        gridBagConstraints_4.gridx = 0;
        gridBagConstraints_4.gridy = 0;
        gridBagConstraints_4.anchor = GridBagConstraints.NORTHWEST;
        propertiesPanel.add(propertiesLabel, gridBagConstraints_4);

        toolBarPanel.setOpaque(false);

        // Select-all and deselect-all act on the properties list only; the constructor hides them
        // for single-variable methods.
        selectAllButton = createButton("Select all", "selectall", () -> propertiesList.selectAll());
        toolBarPanel.add(selectAllButton);

        deselectAllButton = createButton("Deselect all", "deselectall", () -> propertiesList.clearSelection());
        toolBarPanel.add(deselectAllButton);
        GridBagConstraints gridBagConstraints_5 = new GridBagConstraints();
        gridBagConstraints_5.gridx = 0;
        gridBagConstraints_5.gridy = 2;
        gridBagConstraints_5.anchor = GridBagConstraints.WEST;
        gridBagConstraints_5.insets = new Insets(10, 0, 0, 0);
        propertiesPanel.add(toolBarPanel, gridBagConstraints_5);

        // VERTICAL_WRAP with a visible row count of 0 fills columns top to bottom and wraps into
        // new columns according to the height available.
        propertiesList.setLayoutOrientation(JList.VERTICAL_WRAP);
        propertiesList.setVisibleRowCount(0);
        // Selecting a category factor swaps its classes into the category list.
        propertiesList.addListSelectionListener(this::propertiesListValueChanged);

        propertiesListScrollPane.setViewportView(propertiesList);

        GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
        gridBagConstraints_1.gridx = 0;
        gridBagConstraints_1.gridy = 3;
        gridBagConstraints_1.fill = GridBagConstraints.BOTH;
        gridBagConstraints_1.weightx = 1.0;
        gridBagConstraints_1.weighty = 1.0;
        gridBagConstraints_1.insets = new Insets(0, 0, 0, 0);
        propertiesPanel.add(propertiesListScrollPane, gridBagConstraints_1);

        JPanel propertiesPanelWrapper = new JPanel(new BorderLayout()); // Wrapper
                                                                        // panel
                                                                        // used
                                                                        // to
                                                                        // align
                                                                        // properties
                                                                        // list
                                                                        // and
                                                                        // category
                                                                        // list

        propertiesPanelWrapper.setOpaque(false);
        propertiesPanelWrapper.add(propertiesPanel, BorderLayout.CENTER);
        GridBagConstraints gridBagConstraints_1_fix = new GridBagConstraints();
        gridBagConstraints_1_fix.gridx = 0;
        gridBagConstraints_1_fix.gridy = 4;
        gridBagConstraints_1_fix.fill = GridBagConstraints.BOTH;
        gridBagConstraints_1_fix.weightx = 1.0;
        gridBagConstraints_1_fix.weighty = 1.0;
        gridBagConstraints_1_fix.insets = new Insets(10, 0, 0, 0);
        add(propertiesPanelWrapper, gridBagConstraints_1_fix);

        optionsPanel.setOpaque(false);
        optionsPanel.setLayout(new GridBagLayout());

        // An empty spacer at row 100 carries the vertical weight of the options panel, pushing
        // options added by addOption to the top.
        emptyPanel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints_6 = new GridBagConstraints();
        gridBagConstraints_6.gridx = 0;
        gridBagConstraints_6.gridy = 100;
        gridBagConstraints_6.weighty = 1.0;
        optionsPanel.add(emptyPanel, gridBagConstraints_6);

        GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
        gridBagConstraints_2.gridx = 0;
        gridBagConstraints_2.gridy = 3;
        gridBagConstraints_2.fill = GridBagConstraints.BOTH;
        gridBagConstraints_2.insets = new Insets(0, 20, 20, 0);
        add(optionsPanel, gridBagConstraints_2);

        optionsLabel.setFont(new Font("Tahoma", 0, 16)); // NOI18N
        optionsLabel.setForeground(new Color(150, 150, 150));
        optionsLabel.setText("Options");
        GridBagConstraints gridBagConstraints_3 = new GridBagConstraints();
        gridBagConstraints_3.gridx = 0;
        gridBagConstraints_3.gridy = 2;
        gridBagConstraints_3.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints_3.insets = new Insets(20, 0, 0, 0);
        add(optionsLabel, gridBagConstraints_3);

        categoryPanel.setOpaque(false);
        categoryPanel.setLayout(new GridBagLayout());

        categoryLabel.setFont(new Font("Tahoma", 0, 16)); // NOI18N
        categoryLabel.setForeground(new Color(150, 150, 150));
        categoryLabel.setText("Classes");
        GridBagConstraints gridBagConstraints_12 = new GridBagConstraints();
        gridBagConstraints_12.gridx = 0;
        gridBagConstraints_12.gridy = 0;
        gridBagConstraints_12.anchor = GridBagConstraints.NORTHWEST;
        categoryPanel.add(categoryLabel, gridBagConstraints_12);

        toolBarPanel1.setOpaque(false);

        // Include marks the selected classes as included and raises the status to Reset. The
        // no-class entry is already filtered out by getSelectedClasses.
        toolBarPanel1.add(createButton("Include", "include", () -> {
            for (CatClass cc : getSelectedClasses()) {
                cc.setIncluded(true);
            }

            categoryList.repaint();

            updateModelStatus(ModelStatus.Reset);
        }));

        // Exclude marks the selected classes as not included and raises the status to Reload.
        toolBarPanel1.add(createButton("excludeclass", "Exclude", "exclude", () -> {
            for (CatClass cc : getSelectedClasses()) {
                if (!cc.isNoClass()) {
                    cc.setIncluded(false);
                }
            }

            categoryList.repaint();

            updateModelStatus(ModelStatus.Reload);
        }));

        toolBarPanel1.add(SelectSamplePanelStep.createSeparatorPanel());

        // Grouping needs at least two selected classes; with one or none the button does nothing
        // and shows no message. On confirm, the factor merges the classes into one new class named
        // from the dialog input, and that class takes the chosen color. The category list then
        // reloads the factor's classes and the status rises to Reload.
        toolBarPanel1.add(createButton("Group", "tab_group", () -> {
            // Does nothing unless the selected property is a CategoryFactor; the buttons sit in the
            // category panel, which is shown only for classification.
            Object selectedValue = propertiesList.getSelectedValue();
            if (!(selectedValue instanceof CategoryFactor)) {
                return;
            }
            CategoryFactor cFactor = (CategoryFactor) selectedValue;

            List<CatClass> classes = getSelectedClasses();
            if (classes.size() > 1) {
                BreezeOptionDialog.showDialog(getFrame(),
                        CONFIRM_OPTION.createConfig()
                                .setColor(getMainPanel().getPageColor())
                                .setTitle("Group")
                                .setCustomPanel(new GroupPanel(cFactor, classes))
                                .setActionListener(event -> {
                                    GroupPanel groupPanel = (GroupPanel) event.getBreezeCustomPanel();
                                    CatClass gClass = cFactor.group(classes, event.getInputText());
                                    gClass.setColor(groupPanel.getColor());
                                    categoryList.setModel(cFactor.getClasses());
                                    updateModelStatus(ModelStatus.Reload);
                                }));
            }
        }));

        // Splits each selected grouped class back out of the factor and ignores the other selected
        // classes. The list is reloaded and the status raised to Reset only when at least one
        // class was ungrouped.
        toolBarPanel1.add(createButton("Ungroup", "ungroup", () -> {
            boolean ungrouped = false;
            Object selectedValue = propertiesList.getSelectedValue();
            if (!(selectedValue instanceof CategoryFactor)) {
                return;
            }
            CategoryFactor cFactor = (CategoryFactor) selectedValue;

            for (CatClass catClass : getSelectedClasses()) {
                if (catClass.isGrouped()) {
                    cFactor.ungroup(catClass);
                    ungrouped = true;
                }
            }

            if (ungrouped) {
                categoryList.setModel(cFactor.getClasses());

                updateModelStatus(ModelStatus.Reset);
            }
        }));

        GridBagConstraints gridBagConstraints_13 = new GridBagConstraints();
        gridBagConstraints_13.gridx = 0;
        gridBagConstraints_13.gridy = 1;
        gridBagConstraints_13.anchor = GridBagConstraints.WEST;
        gridBagConstraints_13.insets = new Insets(10, 0, 0, 0);
        categoryPanel.add(toolBarPanel1, gridBagConstraints_13);

        categoryList.setVisibleRowCount(0);
        categoryListScrollPane.setViewportView(categoryList);

        GridBagConstraints gridBagConstraints_14 = new GridBagConstraints();
        gridBagConstraints_14.gridx = 0;
        gridBagConstraints_14.gridy = 2;
        gridBagConstraints_14.fill = GridBagConstraints.BOTH;
        gridBagConstraints_14.weightx = 1.0;
        gridBagConstraints_14.weighty = 1.0;
        gridBagConstraints_14.insets = new Insets(10, 10, 0, 0);
        categoryPanel.add(categoryListScrollPane, gridBagConstraints_14);
        propertiesPanelWrapper.add(categoryPanel, BorderLayout.EAST);
    }

    /**
     * Keeps whichever status has the higher ordinal, so a later call with a lower-ordinal status
     * never lowers it. Only leaveStep puts it back to Normal or Reset.
     */
    private void updateModelStatus(ModelStatus ms) {
        if (ms.ordinal() > modelStatus.ordinal()) {
            modelStatus = ms;
        }
    }

    /**
     * Returns the selected entries of the category list without the no-class entry, so none of the
     * class buttons acts on it. The double cast reinterprets the raw list and relies on the
     * category list holding only CatClass entries. Those entries are placed by
     * propertiesListValueChanged and the group and ungroup actions.
     */
    @SuppressWarnings("unchecked")
    private List<CatClass> getSelectedClasses() {
        List<CatClass> classes = new ArrayList<>();

        for (CatClass cc : (List<CatClass>) (List<?>) categoryList.getSelectedValuesList()) {
            if (!cc.isNoClass()) {
                classes.add(cc);
            }
        }

        return classes;
    }

    /**
     * Only a category factor changes the category list; selecting a descriptor, another factor or
     * nothing leaves the previous classes shown. With several entries selected, getSelectedValue
     * gives the one at the smallest index.
     */
    private void propertiesListValueChanged(final ListSelectionEvent evt)
    {
        Object o = propertiesList.getSelectedValue();
        if (o instanceof CategoryFactor) {
            CategoryFactor factor = (CategoryFactor) o;
            categoryList.setModel(factor.getClasses());
        }
    }

    /**
     * Dialog body for grouping classes. It holds a name field prefilled with a suggestion built
     * from the selected classes with a comma separator, and a color chooser preset from
     * RtPerfectSpread for the factor's maximum size. The grouping action reads the color back
     * through getColor.
     */
    public static class GroupPanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel {
        private final BreezeInputField nameInputField = new BreezeInputField("Enter group name:", "", "");
        private final BreezeColorChooser colorInputField = new BreezeColorChooser(true);

        public GroupPanel(final CategoryFactor factor, final List<CatClass> classes) {
            nameInputField.setValue(CategoryFactor.suggestName(classes, ","));
            add(nameInputField, GridBagHelper.create(getComponentCount(), new Insets(48, 24, 0, 24)));

            colorInputField.setSelectedItem(RtPerfectSpread.generateColor(factor.getMaxSize()));
            colorInputField.setMinimumSize(new Dimension(120, 30));
            colorInputField.setPreferredSize(new Dimension(120, 30));
            add(colorInputField, GridBagHelper.createLeft(getComponentCount(), new Insets(12, 24, 0, 24)));

            addEndBlock();
        }

        /**
         * The close button is relabelled Group; the other two buttons keep their defaults.
         */
        @Override
        public void customButton(final BreezeButton okButton, final BreezeButton closeButton, final BreezeButton cancelButton) {
            closeButton.setText("Group");
        }

        /**
         * Focus and select-all are queued with invokeLater so they run after the current show
         * handling, letting the user overwrite the suggested name at once.
         */
        @Override
        public void onShow() {
            SwingUtilities.invokeLater(() -> {
                nameInputField.requestFocusAndSelectAll();
            });
        }

        @Override
        public String getResult() {
            return nameInputField.getValue();
        }

        public Color getColor() {
            return colorInputField.getSelectedColor();
        }
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    /**
     * Each time the step is entered, the selection is rebuilt from the model's selected variables,
     * discarding any earlier selection on this page.
     */
    @Override
    public void enterStep() {
        selectVariablesFromModel();
    }

    /**
     * Clears the selection, then selects each list entry whose origUid equals that of any of the
     * model's selected variables. Matching by origUid is needed because the list holds clones made
     * by cloneForModel, which would not match by identity. The cast assumes every entry is a
     * FactorOrDescriptor.
     */
    @SuppressWarnings("unchecked")
    private void selectVariablesFromModel() {
        // Select active variables
        propertiesList.clearSelection();
        for (int i = 0; i < propertiesList.getItemCount(); i++) {
            FactorOrDescriptor item = (FactorOrDescriptor) propertiesList.getItemAt(i);
            List<FactorOrDescriptor> variables = model.getSelectedVariables();

            for (FactorOrDescriptor var : variables) {
                if (item.getOrigUid().equals(var.getOrigUid())) {
                    propertiesList.addSelectionInterval(i, i);
                    break;
                }
            }
        }
    }

    @Override
    public void showEntry(Object method, Object value) {
    }

    /**
     * Only finishing validates and builds; otherwise the step returns Ok and nothing is written to
     * the model. On finish with valid content, the wizard controls are disabled through the
     * callback and the build runs in a progress action labelled Loading measurements.
     */
    @Override
    public LeaveResult leaveStep(final WizardControlCallback callback, final boolean finish) {
        if (finish) {
            if (checkValidContent(callback).failed()) {
                return LeaveResult.Failed;
            } else {
                callback.setEnabled(false);

                return WizardPanel.LeaveProgressAction.create(getFrame(), callback, manager -> {
                    // Order matters: the variables are stored first, then the segmentation update
                    // receives the collected status, and the model is built last. Success clears
                    // the status to Normal. Any exception sets it to Reset and is rethrown as a
                    // RuntimeException carrying the cause message.
                    try {
                        model.setVariables(getSelectedList());
                        model.setSegmentationLevel(manager, getSegmentationLevel(), getSegmentationHashId(),
                                modelStatus);

                        model.createModel(manager);

                        modelStatus = ModelStatus.Normal;
                    } catch (Exception e) {
                        modelStatus = ModelStatus.Reset;
                        throw new RuntimeException("Failed to create model\n\nCause: " + e.getMessage()
                                + "\n\nStored model settings has been reset, please try again", e);
                    }
                }, "Loading measurements");
            }
        } else {
            return LeaveResult.Ok;
        }
    }

    /**
     * Cross-validation settings panel. Each field reads its start value from the analysis's local
     * properties and writes changes back under the modelling keys cvFull, cvGroups, cvCategory and
     * cvType.
     */
    public static class CrossvalidationConfigPanel extends JPanel {
        /**
         * Exclusion schemes, each with a stored name used in the cvType property. The stored name
         * is the constant name unless a constructor argument gives another: SequentialGroup is
         * stored as Group and LeaveOneOut as Leave-one-out.
         */
        public enum CrossvalidationEnum {
            EvenlySpread, SequentialGroup("Group"), Category, Random, LeaveOneOut("Leave-one-out"), Stratified;

            private final String evinceName;

            private CrossvalidationEnum() {
                evinceName = name();
            }

            private CrossvalidationEnum(final String evinceName) {
                this.evinceName = evinceName;
            }

            public String getEvinceName() {
                return evinceName;
            }

            /**
             * Category and LeaveOneOut hide the groups field; every other scheme shows it.
             */
            public boolean showGroups() {
                return !equals(Category) && !equals(LeaveOneOut);
            }

            @Override
            public String toString() {
                return StringHelper.formatLabel(name());
            }

            /**
             * Finds the scheme whose stored name equals the text ignoring case, so Leave-One-Out
             * finds LeaveOneOut. Unknown text, an empty string or null falls back to EvenlySpread,
             * since equalsIgnoreCase returns false for null.
             */
            public static CrossvalidationEnum fromEvinceName(final String evinceName) {
                for (CrossvalidationEnum type : values()) {
                    if (type.getEvinceName().equalsIgnoreCase(evinceName)) {
                        return type;
                    }
                }

                return EvenlySpread;
            }
        }

        /**
         * Partial or Full choice; index 0 is Partial and index 1 is Full, matching the order of
         * the addItem calls below.
         */
        private final BreezeComboBoxInputField full;
        private final BreezeInputField.Number groups;
        private final BreezeComboBoxInputField<CrossvalidationEnum> type;
        private final BreezeComboBoxInputField<CategoryFactor> category;

        public CrossvalidationConfigPanel(final Analyse analyse) {
            super(new GridBagLayout());

            setOpaque(false);

            XmlProperties properties = analyse.getProperties();
            full = new BreezeComboBoxInputField<>("Type", " ", Format.OneRow);
            full.setName("fullOrPartialComboBox");
            full.setLabelWidth(80);
            full.addItem("Partial");
            full.addItem("Full");
            // The boolean property defaults to true, so a fresh analysis opens on Full. The
            // listener stores false for index 0 and true otherwise.
            full.setSelectedIndex(properties.getPropertyBoolLocal("modelling/cvFull", true) ? 1 : 0);
            full.setChangedListener(value -> properties.setPropertyLocal("modelling/cvFull",
                    full.getSelectedIndex() == 0 ? "false" : "true"));

            // Number of groups, 7 when the property is unset, limited by the validator to the
            // range 1 through 20.
            groups = new BreezeInputField.Number("Groups", properties.getPropertyIntLocal("modelling/cvGroups", 7), " ", event -> properties
                    .setPropertyLocal("modelling/cvGroups", String.valueOf(event.getValueInt())));
            groups.addValidator(new NumericMinMaxValidator(1.0, 20.0));
            groups.setDefaultValue("7");
            groups.setFormat(Format.OneRow);
            groups.setLabelWidth(80);

            category = new BreezeComboBoxInputField<>("Category", " ", Format.OneRow);
            category.setLabelWidth(80);
            CategoryList categories = analyse.getWorkflow().getCategoryFactors();
            for (CategoryFactor factor : categories) {
                category.addItem(factor);
            }

            category.setChangedListener(factor -> properties.setPropertyLocal("modelling/cvCategory", factor.getName()));

            // The stored category is restored by name. When it is missing or unknown the first
            // category is chosen, and with no category factors nothing is selected.
            CategoryFactor factor = categories.getByName(properties.getPropertyLocal("modelling/cvCategory", ""));
            if (factor != null) {
                category.setSelectedItem(factor);
            } else if (category.getItemCount() > 0) {
                category.setSelectedIndex(0);
            }

            add(full, GridBagHelper.create(getComponentCount(), new Insets(0, 0, 0, 0)));

            type = new BreezeComboBoxInputField<>("Exclusion by", " ", Format.OneRow);
            type.setLabelWidth(80);
            for (CrossvalidationEnum enumItem : CrossvalidationEnum.values()) {
                type.addItem(enumItem);
            }

            // The stored scheme is looked up by its stored name, falling back to EvenlySpread,
            // whose stored name is also the default when the property is unset.
            CrossvalidationEnum enumItem = CrossvalidationEnum.fromEvinceName(properties.getPropertyLocal(
                    "modelling/cvType", CrossvalidationEnum.EvenlySpread.getEvinceName()));

            type.setSelectedItem(enumItem);
            // Changing the scheme updates which of the groups and category fields are visible and
            // stores the new scheme's stored name.
            type.setChangedListener(selectedItem -> {
                updateVisible(selectedItem);

                properties.setPropertyLocal("modelling/cvType", selectedItem.getEvinceName());
            });

            GridBagConstraints create = GridBagHelper.createLast(getComponentCount(), new Insets(12, 0, 0, 0));
            create.fill = GridBagConstraints.HORIZONTAL;
            create.anchor = GridBagConstraints.NORTHWEST;

            add(type, create);

            add(groups, GridBagHelper.create(getComponentCount(), new Insets(12, 0, 0, 0)));

            add(category, GridBagHelper.create(getComponentCount(), new Insets(12, 0, 0, 0)));

            // Visibility for the restored scheme is applied directly, since that scheme was
            // selected before the change listener was registered.
            updateVisible(enumItem);
        }

        /**
         * The category field is visible only for the Category scheme; the groups field follows
         * showGroups.
         */
        private void updateVisible(final CrossvalidationEnum enumItem) {
            groups.setVisible(enumItem.showGroups());
            category.setVisible(enumItem.equals(CrossvalidationEnum.Category));
        }

        /**
         * Wraps a new settings panel in an external link panel and a collapse panel. The collapse
         * panel's title is computed from the settings fields once at creation and again whenever
         * the collapse state changes.
         */
        public static CollapsePanel create(final Analyse analyse) {
            CollapsePanel collapsePanel = new CollapsePanel("");
            CrossvalidationConfigPanel panel = new CrossvalidationConfigPanel(analyse);
            BreezeExternalLinkPanel breezeExternalLinkPanel = new BreezeExternalLinkPanel(panel, "cross-validation",
                    false, true);

            collapsePanel.addPanel(breezeExternalLinkPanel);

            collapsePanel.setCollapseCallback(collapse -> {
                collapsePanel.setTitle(panel.getTitle(collapse));
            });

            collapsePanel.setTitle(panel.getTitle(collapsePanel.isExpanded()));
            collapsePanel.setName("cross-validation-panel");

            return collapsePanel;
        }

        /**
         * Returns the plain title Crossvalidation when the argument is true. When it is false, the
         * title adds the Partial or Full choice, the group count and the scheme label in
         * parentheses, so Full with 7 groups gives a title starting Crossvalidation (Full, 7
         * groups, followed by the scheme label.
         */
        private String getTitle(final boolean collapsed) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Crossvalidation");
            if (!collapsed) {
                buffer.append(" (");
                buffer.append(full.getSelectedItem());
                buffer.append(", ");
                buffer.append(groups.getValue());
                buffer.append(" groups, ");
                buffer.append(StringHelper.formatLabel(type.getSelectedItem().toString()));
                buffer.append(")");
            }

            return buffer.toString();
        }
    }

    /**
     * Both segmentation getters delegate to the segmentation panel, so they reflect the current
     * choice on this page rather than the model's stored one.
     */
    @Override
    public int getSegmentationLevel() {
        return segmentationPanel.getSegmentationLevel();
    }

    @Override
    public String getSegmentationHashId() {
        return segmentationPanel.getSegmentationHashId();
    }

    /**
     * Standalone demo that shows only the cross-validation panel on a stub analysis with preset
     * properties: Full, ten groups and Leave-One-Out. Leave-One-Out matches LeaveOneOut ignoring
     * case and so hides the groups field.
     */
    public static void main(final String[] args) {
        JFrame frame = new JFrame();
        frame.setTitle("Pixel Explore");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        Breeze.setFrameIcons(frame);
        AnalyseWithoutIO analyse = new AnalyseWithoutIO("Test");
        analyse.getProperties().setPropertyLocal("modelling/cvFull", "true");
        analyse.getProperties().setPropertyLocal("modelling/cvType", "Leave-One-Out");
        analyse.getProperties().setPropertyLocal("modelling/cvGroups", "10");
        frame.getContentPane().setBackground(Color.black);

        frame.getContentPane().add(CrossvalidationConfigPanel.create(analyse));

        frame.setSize(1024, 768);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
