/*
 * Builds the wizard step where the user picks a segmentation and the variables (factors or
 * descriptor nodes) a model is built from, and, for classification models, includes, excludes or
 * groups the classes of a category factor. The constructor fills the properties list with clones
 * of the model's factors and then adds descriptor nodes for the chosen segmentation. Changing the
 * segmentation rebuilds the descriptor entries and reselects the model's variables. enterStep
 * restores the selection, checkValidContent guards leaving forward, and leaveStep writes the
 * selection and segmentation into the model and creates it inside a progress action. Class edits
 * raise a model status field that is passed to the model when leaving. A nested panel edits
 * cross-validation settings that are stored in the analysis properties.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.selectstep;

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
import javax.swing.event.ListSelectionEvent;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse.ModelMethod;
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
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeColorChooser;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeHelpPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.table.SegmentationPanel;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.WizardPanel.LeaveProgressAction;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep.WizardControlCallback;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.AbstractModelWizard;
import se.telsatia.breeze.test.stubs.AnalyseWithoutIO;

/**
 * Wizard step panel: the properties list on the left holds candidate variables, and the class list
 * on the right is shown only for classification methods.
 */
public class SelectVariablePanelStep extends AbstractViewPanel implements WizardStep {
	/**
	 * True when the model method accepts several variables; it sets the list's toggle mode, shows
	 * the select/deselect buttons and changes the validation messages.
	 */
	private boolean multipleselection = true;
	/**
	 * Status gathered from class edits during this step; updateModelStatus only moves it to a
	 * higher ordinal, and leaveStep sets it back directly after creating the model.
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
	/**
	 * Analysis whose model method, groups, workflow and properties drive this step.
	 */
	private final Analyse analyse;
	/**
	 * Model receiving the chosen variables and segmentation; its selected variables also seed the
	 * list selection.
	 */
	private final ModelWithSample model;
	/**
	 * Segmentation selector; getSegmentationLevel and getSegmentationHashId read from it, so the
	 * selector must exist before any list content is built.
	 */
	private final SegmentationPanel segmentationPanel;

	/**
	 * Creates new form
	 */
	public SelectVariablePanelStep(AbstractModelWizard mainPanel, Analyse analyse, ModelWithSample model, String text) {
		super(mainPanel);
		this.analyse = analyse;
		this.model = model;
		// Must run first, because every widget field used below is created there.
		initComponents();
		viewClass = new ViewClass("Variables", "Select segmentation and variable(s)", this);
		propertiesLabel.setText(text);
		optionsLabel.setVisible(false);
		optionsPanel.setVisible(false);
		textArea.setText("Make sure to have at least three measurements before starting model calibration (data in " + analyse.getConvertTo().format().toLowerCase() + ")");
		Workflow workflow = analyse.getWorkflow();
		// The panel is assigned inside the addOption argument; its change callback swaps the
		// descriptor entries for the new segmentation, then reapplies the model's selection, so
		// both lists stay in step with the selector.
		addOption(segmentationPanel = new SegmentationPanel(BreezeInputFieldHelper.Format.OneRow, changed -> {
			updatePropertiesListWithDescriptorNodes(workflow, new SegmentationIdentifier(getSegmentationLevel(), getSegmentationHashId()));
			selectVariablesFromModel();
			propertiesList.repaint();
		}));
		// Fills the selector from the workflow, then restores the level and hash id stored in the
		// model, so the factor cloning below uses the model's segmentation.
		segmentationPanel.updateSegmentations(workflow);
		segmentationPanel.setSegmentationLevel(model.getSegmentationLevel());
		segmentationPanel.setSegmentationId(model.getSegmentationHashId());
		// For an existing model, warns when its stored segmentation has no nodes ("missing") or
		// has nodes of which none is enabled ("disabled").
		if (analyse.hasModel()) {
			List<FunctionTreeNode> nodes = analyse.getWorkflow().getAnalyseTree().getSegmentationNodes(analyse.getSegmentationIdentifier());
			boolean isAnyItemEnabled = nodes.stream().anyMatch(FunctionTreeNode::isEnabled);
			if (nodes.isEmpty() || !isAnyItemEnabled) {
				GridBagConstraints gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
				gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
				// The large left inset places the warning under the selector's fields, in its own
				// row below them.
				gridBagConstraints.insets = new Insets(5, 100, 0, 0);
				segmentationPanel.add(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Warning, "Previous segmentations for the model is " + (nodes.isEmpty() ? "missing" : "disabled"), "Warning"), gridBagConstraints);
			}
		}
		// The cross-validation options appear only for methods that report cross-validation
		// support.
		if (analyse.getModelMethod().hasCrossvalidation()) {
			addOption(CrossvalidationConfigPanel.create(analyse));
		}
		propertiesLabel.setText("Properties or Descriptors");
		int labelWidth = 200;
		// Descriptor nodes are labelled with a "D: " prefix and their alias or node string; all
		// other entries use the default label text.
		propertiesList.setCellRenderer(new LabelEntry(labelWidth, 14) {
			@Override
			protected String getText(Object value) {
				if (value instanceof DescriptorTreeNode) {
					return "D: " + ((DescriptorTreeNode) value).getAliasOrNodeString();
				}
				return super.getText(value);
			}
		});
		final ModelMethod modelType = analyse.getModelMethod();
		final boolean classification = modelType.isClassification();
		multipleselection = modelType.supportMultipleVariables();
		propertiesList.setToggle(multipleselection);
		selectAllButton.setVisible(multipleselection);
		deselectAllButton.setVisible(multipleselection);
		// A classification step starts with the status raised to Reload, before any class edits.
		if (classification) {
			updateModelStatus(ModelStatus.Reload);
		}
		// Only Factor variables are cloned here for the current segmentation level; descriptor
		// variables are left out and added back by updatePropertiesListWithDescriptorNodes just
		// after.
		List<FactorOrDescriptor> clonedFactors = new ArrayList<>();
		for (FactorOrDescriptor object : model.getAllVariables(getSegmentationLevel(), getSegmentationHashId())) {
			if (object instanceof Factor) {
				clonedFactors.add(analyse.cloneForModel(workflow, (Factor) object, getSegmentationLevel()));
			}
		}
		propertiesList.setModel(clonedFactors);
		updatePropertiesListWithDescriptorNodes(workflow, new SegmentationIdentifier(getSegmentationLevel(), getSegmentationHashId()));
		propertiesListScrollPane.setLineBorder();
		categoryLabel.setText("Classes");
		categoryList.setName("categorylist");
		categoryList.setMinimumSize(new Dimension(300, 0));
		categoryList.setCellRenderer(new LabelEntry(200, 32, 16, true));
		categoryList.setLayoutOrientation(JList.VERTICAL);
		categoryPanel.setVisible(classification);
		categoryListScrollPane.setLineBorder();
	}

	/**
	 * Drops every DescriptorTreeNode from the list, then appends the workflow's descriptor nodes
	 * for the given segmentation that the method accepts. Clearing first stops nodes from piling
	 * up when the segmentation changes. Factor entries are kept. The instanceof check makes the
	 * call do nothing unless the list holds an ArrayListModel.
	 */
	private void updatePropertiesListWithDescriptorNodes(Workflow workflow, SegmentationIdentifier segmentationIdentifier) {
		if (propertiesList.getModel() instanceof ArrayListModel) {
			ArrayListModel model = (ArrayListModel) propertiesList.getModel();
			// The iterator's remove is used so that elements can be deleted while walking the
			// backing list.
			for (Iterator iter = model.getList().iterator(); iter.hasNext(); ) {  // remove all descriptor nodes
				Object value = iter.next();
				if (value instanceof DescriptorTreeNode) {
					iter.remove();
				}
			}
			List<DescriptorTreeNode> segmentationLevelDescriptorNodes = workflow.getSegmentationLevelDescriptorNodes(segmentationIdentifier, false);
			// Quantification accepts nodes whose function is a FunctionDescriptor. For
			// classification, supportDescriptorAsCategory returns false, so no node is added. For
			// any other method, the list only loses its descriptor nodes.
			if (analyse.getModelMethod().isQuantification()) {
				for (DescriptorTreeNode node : segmentationLevelDescriptorNodes) {
					if (supportDescriptorAsProperty(node)) {
						// TODO filter on if already added to (RT) model
						model.addElement(node);
					}
				}
				propertiesList.setModel(model);
			} else if (analyse.getModelMethod().isClassification()) {
				for (DescriptorTreeNode node : segmentationLevelDescriptorNodes) {
					if (supportDescriptorAsCategory(node)) {
						// TODO filter on if already added to (RT) model
						model.addElement(node);
					}
				}
				propertiesList.setModel(model);
			}
		}
	}

	/**
	 * Returns false for every node, so descriptors are never offered in a classification step.
	 */
	public static boolean supportDescriptorAsCategory(DescriptorTreeNode node) {
		return false;
	}

	/**
	 * A descriptor node qualifies as a property only when its function is a FunctionDescriptor.
	 */
	public static boolean supportDescriptorAsProperty(DescriptorTreeNode node) {
		return node.getFunction() instanceof FunctionDescriptor;
	}

	/**
	 * Checks run in order, and the first one that fails shows a dialog and returns Failed: the
	 * list is empty, nothing is selected, more than one item is selected in single mode, or a
	 * selected Factor has no variance. The wording uses class/category terms for classification
	 * and value/property terms otherwise.
	 */
	@Override
	public LeaveResult checkValidContent(WizardControlCallback control) {
		final boolean classification = analyse.getModelMethod().isClassification();
		String nameValues = classification ? "classes" : "values";
		String nameFactor = classification ? "category" : "property";
		String nameFactors = classification ? "categories" : "properties";
		if (propertiesList.getItemCount() == 0) {
			BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "No " + nameFactors, "No " + nameFactors + " are available");
			return LeaveResult.Failed;
		} else if (propertiesList.getSelectedIndex() < 0) {
			if (multipleselection)
				BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "No " + nameFactors + " selected", "At least one " + nameFactor + " must be selected");
			else
				BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "No " + nameFactor + " selected", "One " + nameFactor + " must be selected");
			return LeaveResult.Failed;
		} else {
			java.util.List selected = propertiesList.getSelectedValuesList();
			if (!multipleselection && selected.size() > 1) {
				BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "One " + nameFactor, "Only one " + nameFactor + " must be selected");
				return LeaveResult.Failed;
			}
			// Only Factor entries are tested for variance; selected descriptor nodes pass without
			// a check.
			for (Object value : selected) {
				if (value instanceof Factor && !checkVariance(analyse, (FactorOrDescriptor) value, new SegmentationIdentifier(getSegmentationLevel(), getSegmentationHashId()))) {
					BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION, value + " has no variance", "You must assign samples to different " + nameValues + " in this " + nameFactor + " before you can continue");
					return LeaveResult.Failed;
				}
			}
		}
		return LeaveResult.Ok;
	}

	/**
	 * Walks every sample of every measurement in the analysis groups for the segmentation and
	 * returns true at the first value that differs from the first value found. Example: the values
	 * 1.0, missing, 1.0, 2.0 return true at 2.0. If there are fewer than two values, or all values
	 * are equal, it returns false. Groups that are null are skipped.
	 */
	private static boolean checkVariance(final Analyse analyse, final FactorOrDescriptor factor, SegmentationIdentifier segmentationIdentifier) {
		Float lastvalue = null;
		for (AnalyseSpectralGroup asg : analyse.getGroups()) {
			Group group = asg.getGroup();
			if (group == null) {
				continue;
			}
			for (Measurement measurement : group.getChildList()) {
				for (Sample sample : measurement.getSamples(segmentationIdentifier)) {
					Float value = factor.getValue(sample);
					// When the factor gives no value for the sample, a factor with the same name
					// from the measurement's workflow is tried; samples that still have no value
					// are ignored.
					if (value == null) {
						Factor alternativeFactor = measurement.getWorkflow().getFactorHolder().getFactorByName(factor.getName());
						if (alternativeFactor != null) {
							value = alternativeFactor.getValue(sample);
						}
						if (value == null) {
							continue;
						}
					}
					if (lastvalue == null) {
						lastvalue = value;
					} else {
						// Float.equals compares the boxed values, so 1.0 and 1.0 match and the
						// first unequal pair ends the scan.
						if (!lastvalue.equals(value)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public int[] getSelectedIndecies() {
		return propertiesList.getSelectedIndices();
	}

	/**
	 * Returns the selection in list order; it may mix cloned factors and descriptor nodes.
	 */
	public List<FactorOrDescriptor> getSelectedList() {
		return propertiesList.getSelectedValuesList();
	}

	/**
	 * Shows the options area and puts the component on the next grid row. The empty filler panel
	 * is already one child, so the first option lands on row 1, the next on row 2, and so on, all
	 * above the filler at row 100.
	 */
	public void addOption(JComponent component) {
		optionsLabel.setVisible(true);
		optionsPanel.setVisible(true);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = optionsPanel.getComponentCount();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// Every option gets a 20 pixel top gap from the option above it.
		gridBagConstraints.insets = new Insets(20, 0, 0, 0);
		optionsPanel.add(component, gridBagConstraints);
	}

	@Override
	public String getType() {
		return "SelectVariablePanelStep";
	}

	/**
	 * This method is called from within the constructor to initialize the form.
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

		// Lays out the step in one grid column: explanation text at row 1, options label at row 2,
		// options panel at row 3, and the properties and class panels at row 4.
		setBackground(new java.awt.Color(255, 255, 255));
		setLayout(new GridBagLayout());

		textArea.setEditable(false);
		textArea.setFont(new java.awt.Font("Tahoma", 0, 16)); // NOI18N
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

		propertiesLabel.setFont(new java.awt.Font("Tahoma", 0, 16)); // NOI18N
		propertiesLabel.setForeground(new java.awt.Color(150, 150, 150));
		propertiesLabel.setText("Properties");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		propertiesPanel.add(propertiesLabel, gridBagConstraints);

		toolBarPanel.setOpaque(false);
		// Both buttons act directly on the properties list; the constructor hides them in
		// single-selection mode.
		toolBarPanel.add(selectAllButton = EntryMainHelper.createButton("Select all", "selectall", () -> propertiesList.selectAll()));
		toolBarPanel.add(deselectAllButton = EntryMainHelper.createButton("Deselect all", "deselectall", () -> propertiesList.clearSelection()));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		propertiesPanel.add(toolBarPanel, gridBagConstraints);

		propertiesList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// A visible row count of zero together with HORIZONTAL_WRAP lets the list wrap its cells
		// to fit the viewport width.
		propertiesList.setVisibleRowCount(0);
		// Each selection change refreshes the class list for the selected category factor.
		propertiesList.addListSelectionListener(evt -> {
			propertiesListValueChanged(evt);
		});
		propertiesListScrollPane.setViewportView(propertiesList);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		propertiesPanel.add(propertiesListScrollPane, gridBagConstraints);

		// Properties in the center and classes to the east share this panel, so the class column
		// keeps its own width and the properties list takes the rest.
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.add(propertiesPanel, BorderLayout.CENTER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		add(panel, gridBagConstraints);

		optionsPanel.setOpaque(false);
		optionsPanel.setLayout(new GridBagLayout());

		// The filler at grid row 100 with vertical weight 1 takes up the spare height, which keeps
		// the options pushed to the top.
		emptyPanel.setLayout(new GridBagLayout());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 100;
		gridBagConstraints.weighty = 1.0;
		optionsPanel.add(emptyPanel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(0, 20, 20, 0);
		add(optionsPanel, gridBagConstraints);

		optionsLabel.setFont(new java.awt.Font("Tahoma", 0, 16));
		optionsLabel.setForeground(new java.awt.Color(150, 150, 150));
		optionsLabel.setText("Options");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
		add(optionsLabel, gridBagConstraints);

		categoryPanel.setOpaque(false);
		categoryPanel.setLayout(new GridBagLayout());

		categoryLabel.setFont(new java.awt.Font("Tahoma", 0, 16));
		categoryLabel.setForeground(new java.awt.Color(150, 150, 150));
		categoryLabel.setText("Category");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		categoryPanel.add(categoryLabel, gridBagConstraints);

		toolBarPanel1.setOpaque(false);
		// Includes the selected classes and raises the status to Reset; "no class" entries are
		// already removed by getSelectedClasses.
		toolBarPanel1.add(EntryMainHelper.createButton("Include", "include", () -> {
			for (CatClass catClass : getSelectedClasses()) {
				catClass.setIncluded(true);
			}
			categoryList.repaint();
			updateModelStatus(ModelStatus.Reset);
		}));
		// Excludes the selected classes, never a "no class" entry, and raises the status to
		// Reload.
		toolBarPanel1.add(EntryMainHelper.createButton("excludeclass", "Exclude", "exclude", () -> {
			for (CatClass catClass : getSelectedClasses()) {
				if (!catClass.isNoClass()) {
					catClass.setIncluded(false);
				}
			}
			categoryList.repaint();
			updateModelStatus(ModelStatus.Reload);
		}));
		toolBarPanel1.add(SelectSamplePanelStep.createSeparatorPanel());
		toolBarPanel1.add(EntryMainHelper.createButton("Group", "tab_group", () -> {
			// Does nothing unless the selected property is a CategoryFactor; the class toolbar is
			// only visible for classification models.
			Object selectedValue = propertiesList.getSelectedValue();
			if (!(selectedValue instanceof CategoryFactor)) {
				return;
			}
			CategoryFactor factor = (CategoryFactor) selectedValue;
			final List<CatClass> selectedClasses = getSelectedClasses();
			// Grouping needs at least two selected classes; with fewer, nothing happens. On
			// confirm, the classes are merged under the entered name and picked color, and the
			// class list is reloaded from the factor.
			if (selectedClasses.size() > 1) {
				BreezeOptionDialog.showDialog(getFrame(), getMainPanel().getPageColor(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Group", "", new GroupPanel(factor, selectedClasses), null, e -> {
					GroupPanel groupPanel = (GroupPanel) e.getBreezeCustomPanel();
					CatClass group = factor.group(selectedClasses, e.getInputText());
					group.setColor(groupPanel.getColor());
					categoryList.setModel(factor.getClasses());
					updateModelStatus(ModelStatus.Reload);
				});
			}
		}));
		// Ungroups only the selected classes that are groups. The list is reloaded and the status
		// raised to Reset only when at least one was ungrouped.
		toolBarPanel1.add(EntryMainHelper.createButton("Ungroup", "ungroup", () -> {
			Object selectedValue = propertiesList.getSelectedValue();
			if (!(selectedValue instanceof CategoryFactor)) {
				return;
			}
			CategoryFactor factor = (CategoryFactor) selectedValue;
			boolean changed = false;
			for (CatClass catClass : getSelectedClasses()) {
				if (catClass.isGrouped()) {
					factor.ungroup(catClass);
					changed = true;
				}
			}
			if (changed) {
				categoryList.setModel(factor.getClasses());
				updateModelStatus(ModelStatus.Reset);
			}
		}));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
		categoryPanel.add(toolBarPanel1, gridBagConstraints);

		categoryList.setVisibleRowCount(0);
		categoryListScrollPane.setViewportView(categoryList);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 0);
		categoryPanel.add(categoryListScrollPane, gridBagConstraints);

		panel.add(categoryPanel, BorderLayout.EAST);
	}

	/**
	 * Keeps the stronger of the current and the new status by enum ordinal, so a later weaker
	 * request never lowers a pending one.
	 */
	private void updateModelStatus(ModelStatus status) {
		if (status.ordinal() > modelStatus.ordinal()) {
			modelStatus = status;
		}
	}

	/**
	 * Collects the selected classes, leaving out "no class" entries; the cast assumes the class
	 * list holds only CatClass items.
	 */
	private List<CatClass> getSelectedClasses() {
		List<CatClass> classes = new ArrayList<>();
		for (Object object : categoryList.getSelectedValuesList()) {
			CatClass catClass = (CatClass) object;
			if (!catClass.isNoClass()) {
				classes.add(catClass);
			}
		}
		return classes;
	}

	/**
	 * Uses the first selected item; when it is not a CategoryFactor, the class list keeps its
	 * previous contents.
	 */
	private void propertiesListValueChanged(ListSelectionEvent evt) {
		FactorOrDescriptor factor = (FactorOrDescriptor) propertiesList.getSelectedValue();
		if (factor instanceof CategoryFactor) {
			CategoryFactor categoryFactor = (CategoryFactor) factor;
			categoryList.setModel(categoryFactor.getClasses());
		}
	}

	@Override
	public ViewClass getViewClass() {
		return viewClass;
	}

	@Override
	public void enterStep() {
		selectVariablesFromModel();
	}

	/**
	 * Clears the selection, then selects every list item whose original uid matches one of the
	 * model's selected variables. The uid is compared because the list holds clones, not the
	 * model's own objects. The inner break stops at the first match for each item.
	 */
	private void selectVariablesFromModel() {
		propertiesList.clearSelection();
		for (int i = 0; i < propertiesList.getItemCount(); i++) {
			FactorOrDescriptor factor = (FactorOrDescriptor) propertiesList.getItemAt(i);
			for (FactorOrDescriptor modelFactor : model.getSelectedVariables()) {
				if (factor.getOrigUid().equals(modelFactor.getOrigUid())) {
					propertiesList.addSelectionInterval(i, i);
					break;
				}
			}
		}
	}


	@Override
	public LeaveResult leaveStep(final WizardControlCallback control, boolean forward) {
		if (forward) {
			if (checkValidContent(control).failed()) {
				return LeaveResult.Failed;
			}
			control.setEnabled(false);
			return LeaveProgressAction.create(getFrame(), control, pm -> {
				try {
					// Order matters: the variables are set before the segmentation, and the
					// accumulated status is handed over with the segmentation before the model is
					// built.
					model.setVariables(getSelectedList());
					model.setSegmentationLevel(pm, getSegmentationLevel(), getSegmentationHashId(), modelStatus);
					model.createModel(pm);
					// After a successful build, the status starts again from Normal for any later
					// edits.
					modelStatus = ModelStatus.Normal;
				} catch (Exception e) {
					// A failure sets the status to Reset and rethrows with a message telling the
					// user the stored settings were reset.
					modelStatus = ModelStatus.Reset;
					throw new RuntimeException("Failed to create model\n\nCause: " + e.getMessage() + "\n\nStored model settings has been reset, please try again", e);
				}
			}, "Loading measurements");
		}
		return LeaveResult.Ok;
	}

	@Override
	public int getSegmentationLevel() {
		return segmentationPanel.getSegmentationLevel();
	}

	@Override
	public String getSegmentationHashId() {
		return segmentationPanel.getSegmentationId();
	}

	@Override
	public void showEntry(Object entrydata, Object viewdata) {
	}


	/**
	 * Dialog body for naming and coloring a new class group. getResult returns the entered name.
	 */
	public static class GroupPanel extends AbstractBreezeCustomPanel.DefaultBreezeCustomPanel {
		private final BreezeInputField nameInputField = new BreezeInputField("Enter group name:", "", "");
		private final BreezeColorChooser colorInputField = new BreezeColorChooser(true);

		public GroupPanel(final CategoryFactor factor, final List<CatClass> selectedClasses) {
			// The name field is prefilled with a name suggested from the selected classes, joined
			// with ",".
			nameInputField.setValue(CategoryFactor.suggestName(selectedClasses, ","));
			add(nameInputField, GridBagHelper.create(getComponentCount(), new Insets(48, 24, 0, 24)));
			// The starting color is generated from the factor's maximum size.
			colorInputField.setSelectedItem(RtPerfectSpread.generateColor(factor.getMaxSize()));
			colorInputField.setMinimumSize(new Dimension(120, 30));
			colorInputField.setPreferredSize(new Dimension(120, 30));
			add(colorInputField, GridBagHelper.createLeft(getComponentCount(), new Insets(12, 24, 0, 24)));
			addEndBlock();
		}

		@Override
		public void customButton(BreezeButton prevButton, BreezeButton okButton, BreezeButton cancelButton) {
			okButton.setText("Group");
		}

		@Override
		public void onShow() {
			nameInputField.requestFocusAndSelectAll();
		}

		@Override
		public String getResult() {
			return nameInputField.getValue();
		}

		public Color getColor() {
			return colorInputField.getSelectedColor();
		}
	}

	/**
	 * Edits cross-validation settings. Every change is written straight into the analysis's local
	 * properties under the "modelling/cv" keys, and the same keys are read back when the panel is
	 * built.
	 */
	public static class CrossvalidationConfigPanel extends JPanel  {
		private final BreezeComboBoxInputField full;  // true, false
		private final BreezeComboBoxInputField<CrossvalidationEnum> type;
		private final BreezeInputField.Number groups; // int
		private final BreezeComboBoxInputField<CategoryFactor> category;

		public enum CrossvalidationEnum {
		/**
		 * Two constants store a custom evince name; the rest store their constant name. toString
		 * gives the formatted label shown in the combo box.
		 */
		EvenlySpread, SequentialGroup("Group"), Category, Random, LeaveOneOut("Leave-one-out"), Stratified;

			private final String evinceName;
			CrossvalidationEnum() {
				evinceName = name();
			}
			CrossvalidationEnum(String evinceName) {
				this.evinceName = evinceName;
			}

			public String getEvinceName() {
				return evinceName;
			}

			/**
			 * The group count applies to every method except Category and LeaveOneOut.
			 */
			public boolean showGroups() {
				return !equals(Category) && !equals(LeaveOneOut);
			}
			@Override
			public String toString() {
				return StringHelper.formatLabel(name());
			}


			/**
			 * Matches evince names without regard to case, so "Leave-One-Out" finds LeaveOneOut;
			 * unknown or empty names fall back to EvenlySpread.
			 */
			public static CrossvalidationEnum fromEvinceName(String name) {
				for (CrossvalidationEnum e : values()) {
					if (e.getEvinceName().equalsIgnoreCase(name)) {
						return e;
					}
				}
				return EvenlySpread;
			}
		}

		public CrossvalidationConfigPanel(final Analyse analyse) {
			super(new GridBagLayout());
			setOpaque(false);


			XmlProperties properties = analyse.getProperties();

			full = new BreezeComboBoxInputField<>("Type", " ", BreezeInputFieldHelper.Format.OneRow);
			int labelWidth = 80;
			full.setLabelWidth(labelWidth);
			full.addItem("Partial");
			full.addItem("Full");
			// Index 0 is "Partial" (stored as "false") and index 1 is "Full" (stored as "true");
			// the default is Partial.
			full.setSelectedIndex(properties.getPropertyBoolLocal("modelling/cvFull", false) ? 1 : 0);
			full.setChangedListener(newValue -> properties.setPropertyLocal("modelling/cvFull", full.getSelectedIndex() == 0 ? "false" : "true"));

			// The group count defaults to 7 and is limited to values from 1 to 20 by the
			// validator.
			groups = new BreezeInputField.Number("Groups", properties.getPropertyIntLocal("modelling/cvGroups", 7), " ", evt -> properties.setPropertyLocal("modelling/cvGroups", String.valueOf(evt.getValueInt())));
			groups.addValidator(new NumericMinMaxValidator(1, 20));
			groups.setDefaultValue("7");
			groups.setFormat(BreezeInputFieldHelper.Format.OneRow);
			groups.setLabelWidth(labelWidth);

			category = new BreezeComboBoxInputField<>("Category", " ", BreezeInputFieldHelper.Format.OneRow);
			category.setLabelWidth(labelWidth);
			CategoryList categoryFactors = analyse.getWorkflow().getCategoryFactors();
			for (CategoryFactor categoryFactor : categoryFactors) {
				category.addItem(categoryFactor);
			}
			// The chosen category is stored by name. On load it is looked up by that name; when
			// nothing matches, the first category is chosen if any exist.
			category.setChangedListener(item -> {
				properties.setPropertyLocal("modelling/cvCategory", item.getName());
			});
			CategoryFactor selectedCategory = categoryFactors.getByName(properties.getPropertyLocal("modelling/cvCategory", ""));
			if (selectedCategory != null) {
				category.setSelectedItem(selectedCategory);
			}
			else if (category.getItemCount() > 0) {
				category.setSelectedIndex(0);
			}
			add(full, GridBagHelper.create(getComponentCount(), new Insets(0, 0, 0, 0)));

			type = new BreezeComboBoxInputField<>("Exclusion by", " ", BreezeInputFieldHelper.Format.OneRow);
			type.setLabelWidth(labelWidth);
			for (CrossvalidationEnum e : CrossvalidationEnum.values()) {
				type.addItem(e);
			}
			// A missing cvType property defaults to "EvenlySpread"; a changed type both updates
			// which fields are shown and stores its evince name.
			CrossvalidationEnum selectedItem = CrossvalidationEnum.fromEvinceName(properties.getPropertyLocal("modelling/cvType", "EvenlySpread"));
			type.setSelectedItem(selectedItem);
			type.setChangedListener(item -> {
				updateVisible(item);
				properties.setPropertyLocal("modelling/cvType", item.getEvinceName());
			});
				// The type combo is the only row given horizontal fill and a north-west anchor.
				GridBagConstraints constraints = GridBagHelper.createLast(getComponentCount(), new Insets(12, 0, 0, 0));
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.anchor = GridBagConstraints.NORTHWEST;
						add(type, constraints);
			add(groups, GridBagHelper.create(getComponentCount(), new Insets(12, 0, 0, 0)));
			add(category, GridBagHelper.create(getComponentCount(), new Insets(12, 0, 0, 0)));

			// Applies field visibility once for the restored type, because the change listener
			// fires only on later edits.
			updateVisible(selectedItem);
		}

		private void updateVisible(final CrossvalidationEnum item) {
			groups.setVisible(item.showGroups());
			category.setVisible(item.equals(CrossvalidationEnum.Category));
		}


		/**
		 * Wraps the panel in a collapsible help panel whose title shows a summary of the settings
		 * while collapsed and is refreshed on each expand or collapse.
		 */
		public static CollapsePanel create(final Analyse analyse) {
			CollapsePanel collapsePanel = new CollapsePanel("");
			CrossvalidationConfigPanel panel = new CrossvalidationConfigPanel(analyse);
			collapsePanel.addPanel(new BreezeHelpPanel(panel, "cross-validation", true));
			collapsePanel.setCollapseCallback( expanded -> collapsePanel.setTitle(panel.getTitle(expanded)));
			collapsePanel.setTitle(panel.getTitle(collapsePanel.isExpanded()));
			return collapsePanel;
		}

		/**
		 * A collapsed title reads like "Crossvalidation (Partial, 7 groups, <formatted type
		 * label>)"; an expanded title is just "Crossvalidation". The group count is included even
		 * when that field is hidden.
		 */
		private String getTitle(boolean expanded) {
			StringBuffer sb = new StringBuffer();
			sb.append("Crossvalidation");
			if (!expanded) {
				sb.append(" (");
				sb.append(full.getSelectedItem());
				sb.append(", ");
				sb.append(groups.getValue());
				sb.append(" groups, ");
				sb.append(StringHelper.formatLabel(type.getSelectedItem().toString()));
				sb.append(")");
			}
			return sb.toString();
		}
	}

	/**
	 * Standalone entry that shows only the cross-validation panel, with properties preset to Full,
	 * "Leave-One-Out" and 10 groups. The type therefore resolves to LeaveOneOut, and the groups
	 * field is hidden.
	 */
	public static void main(final String[] arg) {
		final JFrame frame = new JFrame();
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
