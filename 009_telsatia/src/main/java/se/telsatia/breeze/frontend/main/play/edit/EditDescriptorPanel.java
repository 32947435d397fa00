/*
 * A Swing panel for editing one node of the workflow's function tree: its input (parent), node
 * type, function, alias, output and parameters. showEntry loads a node into the controls while the
 * settingdata flag stops the item listeners from writing back. The listeners and the toolbar
 * buttons change the tree, then reselect the node through the EditWorkflowPanel and call
 * EditDescriptorHelper.resetAndSaveWorkflow. addComponent puts the toolbar buttons on the main
 * panel, and the nested renderers turn tree nodes, function infos and analyses into combo labels.
 */
package se.telsatia.breeze.frontend.main.play.edit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;

import lombok.Getter;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationPort;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.BreezeTextComponentAncestor;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.play.GraphOverviewPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList;

/**
 * Almost every handler acts on functionNode and expects showEntry to have set it first; only the
 * function combo listener checks it for null.
 */
public class EditDescriptorPanel extends AbstractViewPanel implements BreezeTextComponentAncestor {

	/**
	 * The node being edited. It is null until showEntry receives a FunctionTreeNode, and it is
	 * swapped for a new node when the user picks another function.
	 */
	private FunctionTreeNode functionNode;
	private final EditWorkflowPanel editPanel;
	/**
	 * True only while showEntry fills the controls, so the input, output and function listeners
	 * ignore the selection events this causes. The type listener does not check it.
	 */
	private boolean settingdata = false;
	private final BreezeButton duplicateButton;
	private final BreezeButton addSubNodeButton;
	private final BreezeButton levelUpButton;
	private final BreezeButton levelDownButton;
	private BreezeButton applyChangesButton = null;
	/**
	 * One renderer instance serves the type, function and output combos.
	 */
	private final DescriptorListCellRenderer descriptorListCellRenderer = new DescriptorListCellRenderer();
	/**
	 * Every function info, sorted and fetched once; populateFunctions filters it for the selected
	 * type.
	 */
	private final List<AbstractBreezeFunctionInfo> exportInfoList;
	private final Workflow workflow;

	public EditDescriptorPanel(EditWorkflowPanel editPanel, Workflow workflow) {
		super(editPanel);

		this.editPanel = editPanel;

		this.workflow = workflow;

		// Must come first because it creates every combo and panel used below.
		initComponents();
		// Assigned before the first typeComboBox.addItem. With a default Swing model, adding the
		// first item selects it, which fires typeComboBoxItemStateChanged and so
		// populateFunctions, and that method reads this list.
		exportInfoList = FunctionHelper.getFunctionsSorted();
		inputComboBox.setRenderer(new InputListCellRenderer());

		// The input section starts collapsed; the expand button toggles it.
		setInputCollapsed(true);

		typeComboBox.setRenderer(descriptorListCellRenderer);
		// The order of these calls is the order shown in the type dropdown. Evaluate is offered
		// only in development mode.
		typeComboBox.addItem(AbstractBreezeFunctionInfo.FunctionType.Segmentation);
		typeComboBox.addItem(AbstractBreezeFunctionInfo.FunctionType.Descriptor);
		if (BreezeFrame.development) {
			typeComboBox.addItem(AbstractBreezeFunctionInfo.FunctionType.Evaluate);
		}
		typeComboBox.addItem(AbstractBreezeFunctionInfo.FunctionType.Action);

		functionComboBox.setRenderer(descriptorListCellRenderer);
		outputComboBox.setRenderer(descriptorListCellRenderer);
		// The sample field is given true/false choices but is hidden again on every showEntry.
		sampleInputField.addItem("true");
		sampleInputField.addItem("false");
		// Fills the function combo for the type selected at this point, which is Segmentation when
		// it is the first item added.
		populateFunctions();

		// Empty alias text is stored as null rather than as an empty string. This listener does
		// not consult settingdata, so it refreshes the list and saves the workflow on every change
		// it receives.
		aliasTextField.addChangeListener((event) -> {
			String text = aliasTextField.getText();
			functionNode.setAlias(text.isEmpty() ? null : text);
			editPanel.refreshListAndUpdateTitleFromEntry(functionNode);
			workflow.save();
		});
		aliasTextField.setName("alias");

		// The clone is added under the same parent as a sibling, then selected, and the workflow
		// is reset and saved.
		duplicateButton = EntryMainHelper.createButton("functionDuplicate", "Duplicate", "material/content_copy",
				() -> {
					FunctionTreeNode clone = functionNode.clone(false);
					functionNode.getParent().addChild(clone);
					editPanel.selectEntry(clone);
					EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
				});

		// The new child gets the default function for the current page type. A segmentation node
		// takes children through its default port; any other node takes them directly.
		addSubNodeButton = EntryMainHelper.createButton("functionAdd", "Add sub-node", "material/add",
				() -> {
					FunctionTreeNode child = FunctionHelper.createDefault(mainpanel.getPageType());
					if (functionNode instanceof SegmentationNode sn) {
						sn.getDefaultPort().addChild(child);
					} else {
						functionNode.addChild(child);
					}

					// Parameters are copied only after the child is in the tree, because the copy
					// is taken from its parent.
					EditDescriptorHelper.copyDescriptorParametersFromParent(child);
					editPanel.selectEntry(EditBreezeList.BreezeListType.AnalyseTree, child);
					EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
				});

		// Moves each node selected in the analyse tree list to the node that
		// EditDescriptorHelper.getParent returns for it.
		levelUpButton = EntryMainHelper.createButton("functionLevelUp", "Level up", "material/arrow_back",
				() -> {
					Object[] selectedValues = editPanel.getList(EditBreezeList.BreezeListType.AnalyseTree).getSelectedValues();
					for (Object entry : selectedValues) {
						EditDescriptorHelper.changeParent((FunctionTreeNode) entry,
								EditDescriptorHelper.getParent((FunctionTreeNode) entry));
					}
					// Clearing the selection and then reselecting the same objects makes the list
					// show the moved nodes at their new positions.
					editPanel.selectEntry(null);
					editPanel.selectEntries(EditBreezeList.BreezeListType.AnalyseTree, selectedValues);
					EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
				});

		// Moves each selected node under the node that EditDescriptorHelper.getNext returns for
		// it, then reselects the nodes in the same way as level up.
		levelDownButton = EntryMainHelper.createButton("functionLevelDown", "Level down", "material/arrow_forward",
				() -> {
					Object[] selectedValues = editPanel.getList(EditBreezeList.BreezeListType.AnalyseTree).getSelectedValues();
					for (Object entry : selectedValues) {
						EditDescriptorHelper.changeParent((FunctionTreeNode) entry,
								EditDescriptorHelper.getNext((FunctionTreeNode) entry));
					}
					editPanel.selectEntry(null);
					editPanel.selectEntries(EditBreezeList.BreezeListType.AnalyseTree, selectedValues);
					EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
				});

		// Runs as a progress action: it gathers every measurement of the workflow and reapplies
		// the changes to them, and does nothing when there are none.
		applyChangesButton = EntryMainHelper.createApplyButton(editPanel, new ProgressAction() {
			@Override
			public void runAction() throws Exception {
				List<Measurement> measurements = workflow.getAllMeasurements();
				if (!measurements.isEmpty()) {
					ApplyChanges.applyChanges(getProgressManager(), measurements);
				}
			}
		});

		// Applied after initComponents so the theme background replaces the hard-coded backgrounds
		// set there.
		BreezeTheme theme = BreezeTheme.getInstance();
		setBackground(theme.getPanelBackground());
		this.centerEditPanel.setBackground(theme.getPanelBackground());
		this.scrollPane.getViewport().setBackground(theme.getPanelBackground());

		// add help button
		helpButton = EntryMainHelper.createButton("", "help", () -> AbstractBreezeFunctionInfo.showHelpOnline((AbstractBreezeFunctionInfo) functionComboBox.getSelectedItem()));
		// The help button is anchored to the east edge without stretching. It opens help for
		// whatever function is currently selected in functionComboBox.
		GridBagConstraints helpConstraints = GridBagHelper.createWithWeigthX1(0, new Insets(0, 10, 0, 10));
		helpConstraints.fill = GridBagConstraints.NONE;
		helpConstraints.anchor = GridBagConstraints.EAST;
		centerEditPanel.add(helpButton, helpConstraints);

	}

	@Override
	public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel holder) {
		return super.getRightSettingsPanel(holder);
	}

	/**
	 * Keeps only the infos that are visible in lists, match the selected type and support the
	 * current page type. Clearing the combo first means that, with a default Swing model, the
	 * first added info becomes selected and fires functionComboBoxItemStateChanged. Outside
	 * showEntry, that listener replaces the node with that function.
	 */
	private void populateFunctions() {
		AbstractBreezeFunctionInfo.FunctionType functionType = (AbstractBreezeFunctionInfo.FunctionType) typeComboBox.getSelectedItem();
		functionComboBox.removeAllItems();
		for (AbstractBreezeFunctionInfo info : exportInfoList) {
			if (info.isVisibleInList() && info.getType().equals(functionType) && info.support(mainpanel.getPageType())) {
				functionComboBox.addItem(info);
			}
		}
	}

	/**
	 * Toolbar order: duplicate and add sub-node, a separator, level up and level down, a
	 * separator, then apply changes.
	 */
	@Override
	public void addComponent(BreezeMainPanel mainPanel) {
		super.addComponent(mainPanel);

		mainPanel.addRightButton(duplicateButton);
		mainPanel.addRightButton(addSubNodeButton);
		mainPanel.addRightButton(new BreezeSeparator.Vertical());
		mainPanel.addRightButton(levelUpButton);
		mainPanel.addRightButton(levelDownButton);
		mainPanel.addRightButton(new BreezeSeparator.Vertical());
		mainPanel.addRightButton(applyChangesButton);
	}

	@Override
	public String getType() {
		return "Descriptors";
	}

	/**
	 * Entry data that is not a FunctionTreeNode leaves the panel unchanged. Add sub-node follows
	 * isManualAdd, and duplicate and both level buttons follow isDuplicate.
	 */
	@Override
	public void showEntry(Object entrydata, Object viewdata) {
		settingdata = true;
		if (entrydata instanceof FunctionTreeNode f) {
			functionNode = f;
			addSubNodeButton.setEnabled(functionNode.isManualAdd());
			duplicateButton.setEnabled(functionNode.isDuplicate());
			levelUpButton.setEnabled(functionNode.isDuplicate());
			levelDownButton.setEnabled(functionNode.isDuplicate());
			addAllPossibleParents(functionNode);

			// A port shows its parent's function info. Setting the type here refills the function
			// combo, because the type listener ignores settingdata, so the loop below searches the
			// list for this type.
			AbstractBreezeFunctionInfo info = getFunctionParentIfPort(functionNode).getFunction().getInfo();
			typeComboBox.setSelectedItem(info.getType());
			typeComboBox.setEnabled(canChangeTypeOrFunction(functionNode));

			// Matches on short name, because the combo holds info objects from the sorted list
			// rather than the node's own info. The first match wins; with no match the selection
			// from the refill stays.
			for (int i = 0; i < functionComboBox.getItemCount(); i++) {
				AbstractBreezeFunctionInfo itemAt = (AbstractBreezeFunctionInfo) functionComboBox.getItemAt(i);
				if (itemAt.getShortName().equals(info.getShortName())) {
					functionComboBox.setSelectedIndex(i);
					break;
				}
			}

			functionComboBox.setEnabled(canChangeTypeOrFunction(functionNode));

			String alias = functionNode.getAlias();
			aliasTextField.setText(alias != null ? alias : "");

			// The outputs come from the node's own function, even for a port whose type and
			// function combos show the parent.
			AbstractBreezeFunction function = functionNode.getFunction();
			setOutputs(function);

			if (functionNode instanceof DescriptorTreeNode descriptorNode) {
				// For a descriptor node, selects the output string at the node's stored index,
				// e.g. index 1 of outputs [a, b, c] selects b.
				outputComboBox.setSelectedItem(function.getOutputString(descriptorNode.getIndex()));
			}
			sampleInputField.setVisible(false);

			// Rebuilt last, so the properties panel sees the node with all of the fields above
			// already set.
			updatePropertiesPanel();
		}
		settingdata = false;
	}

	/**
	 * A port has no editable function of its own, so its parent stands in for display.
	 */
	private FunctionTreeNode getFunctionParentIfPort(FunctionTreeNode functionNode) {
		if (functionNode instanceof SegmentationPort) {
			return functionNode.getParent();
		}
		return functionNode;
	}

	private boolean canChangeTypeOrFunction(FunctionTreeNode n) {
		// we cannot change port function or type
		return !(n instanceof SegmentationPort);
	}

	/**
	 * The parent is selected as the current input. The combo is enabled only if that parent
	 * accepts manually added children.
	 */
	private void addAllPossibleParents(FunctionTreeNode node) {
		inputComboBox.removeAllItems();
		addAllRecursive(node, workflow.getRoot());

		FunctionTreeNode parent = node.getParent();
		inputComboBox.setSelectedItem(parent);
		inputComboBox.setEnabled(parent.isManualAdd());
	}

	/**
	 * Walks the whole tree from the root and offers every node that accepts manual children as a
	 * possible input, except the node itself, its descendants and its own ports.
	 */
	private void addAllRecursive(FunctionTreeNode currentNode, FunctionTreeNode node) {
		// fast return if part of same tree
		if (node == currentNode) {
			// Skipping the edited node's whole subtree means the node can never be offered a
			// descendant as input, which would create a cycle. Example: root R with children A and
			// C, and A with child B; when editing C, the candidates are R, A and B (each only if
			// it accepts manual adds).
			return;
		}
		if (node.isManualAdd() && currentNode != node) {

			if (node instanceof SegmentationPort p) {
				// add only if the port is not part of current node path
				if (p.getParent() != currentNode) {
					// Segmentation ports that belong to the edited node are left out, so it cannot
					// take input from its own port.
					inputComboBox.addItem(node);
				}
			} else {
				inputComboBox.addItem(node);
			}

		}
		// Depth-first in child order, so the combo lists the candidates in tree order.
		for (FunctionTreeNode child : node.getChildList()) {
			addAllRecursive(currentNode, child);
		}

	}

	/**
	 * Replaces the parameter editor with a new FunctionPropertyPanel for the current node. Every
	 * parameter change resets and saves the workflow and shows a toast. When the callback's update
	 * flag is set, the node is also reselected and this panel is rebuilt.
	 */
	private void updatePropertiesPanel() {
		propertyPanel.removeAll();

		functionPropertyPanel = new FunctionPropertyPanel(getFrame(), workflow, workflow, functionNode, (parameter, update) -> {
			if (update) {
				editPanel.selectEntry(functionNode);
			}
			EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
			ToastHandler.getInstance().showToast(BreezeFrame.getInstance(), "Parameter saved");
			if (update) {
				updatePropertiesPanel();
			}
		}, BreezeInputFieldHelper.Format.OneRow, null);

		// add to property panel
		propertyPanel.add(functionPropertyPanel, BorderLayout.CENTER);

		// If building the property panel changed the node's parameters and the node is not fresh,
		// the change is saved at once.
		if (functionPropertyPanel.hasChanged() && !functionNode.isFresh()) {
			editPanel.selectEntry(functionNode);
			EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
		}

		// Needed because the children were swapped after the panel may already have been laid out
		// and shown.
		propertyPanel.revalidate();
		propertyPanel.repaint();

		// The Parameters heading is hidden when the function has no properties.
		parametersLabel.setVisible(functionPropertyPanel.hasProperties());
	}

	/**
	 * Lays everything out in one column of centerEditPanel, ordered by gridy rather than by add
	 * order: 0 input label, 1 input panel, 2 separator, 3-4 type, 5-6 method, 7-8 alias, 9-10
	 * parameters, 11 output label, 12 separator, 13 output panel, 20 filler.
	 */
	private void initComponents() {

		scrollPane = new BreezeScrollPane();
		centerEditPanel = new JPanel();
		inputLabel = new JLabel();
		nameLabel = new JLabel();
		functionComboBox = new BreezeComboBox();
		parametersLabel = new JLabel();
		propertyPanel = new JPanel();
		aliasLabel = new JLabel();
		aliasTextField = new BreezeTextField();
		typeLabel = new JLabel();
		typeComboBox = new BreezeComboBox();
		outputLabel = new JLabel();
		emptyPanel = new JPanel();
		outputSeparator = new JSeparator();
		inputPanel = new JPanel();
		inputComboBox = new BreezeComboBox();
		expandInputButton = new BreezeButton();
		outputPanel = new JPanel();
		outputComboBox = new BreezeComboBox();
		sampleInputField = new BreezeComboBoxInputField<>();
		inputSeparator = new JSeparator();
		expandOutputButton = new BreezeButton();

		// These backgrounds are overwritten by the theme in the constructor and by setBgColor. The
		// white label foregrounds stay.
		setBackground(new Color(51, 51, 51));
		setLayout(new BorderLayout());

		scrollPane.setBackground(new Color(255, 255, 255));
		scrollPane.setBorder(null);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		centerEditPanel.setBackground(new Color(255, 255, 255));
		centerEditPanel.setLayout(new GridBagLayout());

		inputLabel.setFont(new Font("Tahoma", 0, 14)); // NOI18N
		inputLabel.setForeground(new Color(255, 255, 255));
		inputLabel.setText("Input");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(10, 40, 0, 0);
		centerEditPanel.add(inputLabel, gridBagConstraints);

		nameLabel.setFont(new Font("Tahoma", 0, 14)); // NOI18N
		nameLabel.setForeground(new Color(255, 255, 255));
		nameLabel.setText("Method");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(10, 40, 0, 0);
		centerEditPanel.add(nameLabel, gridBagConstraints);

		functionComboBox.setName("functionComboBox"); // NOI18N
		functionComboBox.addItemListener(evt -> functionComboBoxItemStateChanged(evt));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 40, 10, 40);
		centerEditPanel.add(functionComboBox, gridBagConstraints);

		parametersLabel.setFont(new Font("Tahoma", 0, 18)); // NOI18N
		parametersLabel.setForeground(new Color(255, 255, 255));
		parametersLabel.setText("Parameters");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(10, 40, 0, 0);
		centerEditPanel.add(parametersLabel, gridBagConstraints);

		propertyPanel.setOpaque(false);
		propertyPanel.setLayout(new BorderLayout());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(10, 60, 0, 40);
		centerEditPanel.add(propertyPanel, gridBagConstraints);

		aliasLabel.setFont(new Font("Tahoma", 0, 14)); // NOI18N
		aliasLabel.setForeground(new Color(255, 255, 255));
		aliasLabel.setText("Alias (Optional)");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(10, 40, 0, 0);
		centerEditPanel.add(aliasLabel, gridBagConstraints);

		aliasTextField.setName("functionAlias"); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 40, 10, 40);
		centerEditPanel.add(aliasTextField, gridBagConstraints);

		typeLabel.setFont(new Font("Tahoma", 0, 14)); // NOI18N
		typeLabel.setForeground(new Color(255, 255, 255));
		typeLabel.setText("Node type");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(10, 40, 0, 0);
		centerEditPanel.add(typeLabel, gridBagConstraints);

		typeComboBox.setName("typeComboBox"); // NOI18N
		typeComboBox.addItemListener(evt -> typeComboBoxItemStateChanged(evt));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 40, 10, 40);
		centerEditPanel.add(typeComboBox, gridBagConstraints);

		outputLabel.setFont(new Font("Tahoma", 0, 14)); // NOI18N
		outputLabel.setForeground(new Color(255, 255, 255));
		outputLabel.setText("Output");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(20, 40, 0, 0);
		centerEditPanel.add(outputLabel, gridBagConstraints);

		emptyPanel.setLayout(new BorderLayout());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 20;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		// Weights of 1 let this empty cell take all spare space, which keeps the form at the top
		// of the scroll pane.
		centerEditPanel.add(emptyPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 12;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 20, 10, 20);
		centerEditPanel.add(outputSeparator, gridBagConstraints);

		inputPanel.setOpaque(false);
		inputPanel.setLayout(new GridBagLayout());

		inputComboBox.setName("functionInput"); // NOI18N
		inputComboBox.addItemListener(evt -> inputComboBoxItemStateChanged(evt));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 40, 10, 40);
		inputPanel.add(inputComboBox, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		centerEditPanel.add(inputPanel, gridBagConstraints);

		expandInputButton.setIcon(new ImageIcon(getClass().getResource("/images/expand_more.png"))); // NOI18N
		expandInputButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				expandInputButtonMouseClicked(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(14, 12, 0, 0);
		// Shares row 0 with the input label but has a left inset of 12 instead of 40, so the icon
		// sits to the left of the label.
		centerEditPanel.add(expandInputButton, gridBagConstraints);

		outputPanel.setOpaque(false);
		outputPanel.setLayout(new GridBagLayout());

		outputComboBox.setName("functionAlias"); // NOI18N
		outputComboBox.addItemListener(evt -> outputComboBoxItemStateChanged(evt));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 40, 10, 40);
		outputPanel.add(outputComboBox, gridBagConstraints);

		sampleInputField.setDescription("Add samples"); // NOI18N
		sampleInputField.setFormat(BreezeInputFieldHelper.Format.TwoRows);
		sampleInputField.setLabelForeground(new Color(240, 240, 240));
		sampleInputField.addItemListener(evt -> sampleInputFieldItemStateChanged(evt));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 40, 10, 40);
		outputPanel.add(sampleInputField, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 13;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		centerEditPanel.add(outputPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 20, 10, 20);
		centerEditPanel.add(inputSeparator, gridBagConstraints);

		expandOutputButton.setIcon(new ImageIcon(getClass().getResource("/images/expand_less.png"))); // NOI18N
		expandOutputButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				expandOutputButtonMouseClicked(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(24, 12, 0, 0);
		// Shares row 11 with the output label in the same way as the input expand button.
		centerEditPanel.add(expandOutputButton, gridBagConstraints);

		scrollPane.setViewportView(centerEditPanel);

		add(scrollPane, BorderLayout.CENTER);
	}

	private void sampleInputFieldItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_sampleInputFieldItemStateChanged

	}// GEN-LAST:event_sampleInputFieldItemStateChanged

	/**
	 * Collapses the section when it is visible and expands it otherwise.
	 */
	private void expandOutputButtonMouseClicked(MouseEvent evt) {// GEN-FIRST:event_expandOutputButtonMouseClicked
		setOutputCollapsed(outputPanel.isVisible());
	}// GEN-LAST:event_expandOutputButtonMouseClicked

	private void expandInputButtonMouseClicked(MouseEvent evt) {// GEN-FIRST:event_expandInputButtonMouseClicked
		setInputCollapsed(inputPanel.isVisible());
	}// GEN-LAST:event_expandInputButtonMouseClicked

	/**
	 * The collapsed state shows expand_less and the expanded state shows expand_more.
	 * setOutputCollapsed keeps the same mapping.
	 */
	private void setInputCollapsed(boolean collapse) {
		if (collapse) {
			inputPanel.setVisible(false);
			expandInputButton.setIcon(new ImageIcon(getClass().getResource("/images/expand_less.png"))); // NOI18N
		} else {
			inputPanel.setVisible(true);
			expandInputButton.setIcon(new ImageIcon(getClass().getResource("/images/expand_more.png"))); // NOI18N
		}
	}

	/**
	 * Reacts only to user selections: it moves the node under the chosen parent, reselects it, and
	 * resets and saves the workflow.
	 */
	private void inputComboBoxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_inputComboBoxItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED && !settingdata) {
			EditDescriptorHelper.changeParent(functionNode, (FunctionTreeNode) inputComboBox.getSelectedItem());
			editPanel.selectEntry(functionNode);
			EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
		}
	}// GEN-LAST:event_inputComboBoxItemStateChanged

	/**
	 * Ignores settingdata on purpose so the function list always matches the type, including while
	 * showEntry runs.
	 */
	private void typeComboBoxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_typeComboBoxItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			populateFunctions();
		}
	}// GEN-LAST:event_typeComboBoxItemStateChanged

	/**
	 * Writes only when the index really differs, so reselecting the current output does not save.
	 * Example: for outputs [a, b, c], choosing c stores index 2 as a short.
	 */
	private void outputComboBoxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_outputComboBoxItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED && !settingdata) {
			if (functionNode instanceof DescriptorTreeNode descriptorNode) {
				short selectedIndex = (short) outputComboBox.getSelectedIndex();
				if (descriptorNode.getIndex() != selectedIndex) {
					descriptorNode.setIndex(selectedIndex);
					editPanel.selectEntry(functionNode);
					EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);

				}
			}
		}
	}// GEN-LAST:event_outputComboBoxItemStateChanged

	/**
	 * Functions are compared by name, so picking the same function again keeps the node. A
	 * different function builds a new node from the info, swaps it into the tree, and makes it the
	 * edited node.
	 */
	private void functionComboBoxItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_functionComboBoxItemStateChanged
		if (evt.getStateChange() == ItemEvent.SELECTED && !settingdata && functionNode != null) {

			AbstractBreezeFunctionInfo info = (AbstractBreezeFunctionInfo) functionComboBox.getSelectedItem();
			AbstractBreezeFunction function = info.createFunction();
			if (!function.getName().equals(functionNode.getFunction().getName())) {

				FunctionTreeNode updateNode = info.createNode();
				GraphOverviewPanel.GraphSettingsPanel.replaceFunctionTreeNode(function, functionNode, updateNode);
				functionNode = updateNode;
				// The properties are rebuilt here for the new node and again after the if, so both
				// branches end with a fresh parameter panel.
				updatePropertiesPanel();

				if (functionNode instanceof SegmentationNode sn) {
					// The new segmentation node gets its ports rebuilt for this workflow before it
					// is selected and saved.
					sn.recreateSegmentationPorts(workflow);
				}

				editPanel.selectEntry(functionNode);
				EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);

				// The outputs are refreshed from the new function so that later output selections
				// index into its list.
				setOutputs(function);

			}
			updatePropertiesPanel();
		}
	}// GEN-LAST:event_functionComboBoxItemStateChanged

	/**
	 * The output combo is enabled and expanded only when there is more than one output. One output
	 * leaves it disabled and collapsed; three outputs leave it enabled and shown.
	 */
	private void setOutputs(AbstractBreezeFunction function) {
		outputComboBox.removeAllItems();
		for (String output : function.getOutputList()) {
			outputComboBox.addItem(output);
		}
		outputComboBox.setEnabled(outputComboBox.getItemCount() > 1);
		setOutputCollapsed(outputComboBox.getItemCount() <= 1);
	}

	private void setOutputCollapsed(boolean collapse) {
		if (collapse) {
			outputPanel.setVisible(false);
			expandOutputButton.setIcon(new ImageIcon(getClass().getResource("/images/expand_less.png"))); // NOI18N
		} else {
			outputPanel.setVisible(true);
			expandOutputButton.setIcon(new ImageIcon(getClass().getResource("/images/expand_more.png"))); // NOI18N
		}
	}

	/**
	 * Propagates the colour into the three inner panels, which the base class would otherwise not
	 * recolour.
	 */
	@Override
	public void setBgColor(Color bg) {
		super.setBgColor(bg);
		setComponentChild(this.centerEditPanel, bg, true);
		setComponentChild(this.inputPanel, bg, true);
		setComponentChild(this.outputPanel, bg, true);
	}

	/**
	 * Labels each input candidate with its path from the top of the tree, joined by " - ". A node
	 * whose parent is not a FunctionTreeNode is shown as Root.
	 */
	private class InputListCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {

		public InputListCellRenderer() {
			super(0);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
													  boolean cellHasFocus) {
			FunctionTreeNode node = (FunctionTreeNode) value;
			StringBuffer sb = new StringBuffer();
			if (!(node.getParent() instanceof FunctionTreeNode)) {
				sb.append("Root");
			} else {
				addPath(node, sb);
			}

			return super.getListCellRendererComponent(list, sb.toString(), index, isSelected, cellHasFocus);
		}

		/**
		 * The recursion stops at the node whose parent is not a FunctionTreeNode, and that node
		 * adds no text. So for a chain R > A > P > B, node B renders as "A - P - B".
		 */
		private void addPath(FunctionTreeNode node, StringBuffer sb) {
			if (node.getParent() instanceof FunctionTreeNode) {
				addPath(node.getParent(), sb);
				if (!sb.isEmpty()) {
					sb.append(" - ");
				}
				sb.append(node.getAliasOrNodeString());
			}
		}
	}

	/**
	 * Turns values into display text. Infos show their short description, analyses add their model
	 * method, tree nodes show their alias or node string, and other non-null, non-separator values
	 * go through StringHelper.formatLabel.
	 */
	public static class DescriptorListCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {

		/**
		 * Holds the value from the most recent render call, so getToolTip can see the original
		 * object rather than the converted text.
		 */
		private Object origValue;

		public DescriptorListCellRenderer() {
			super(0);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
													  boolean cellHasFocus) {
			origValue = value;
			if (value instanceof AbstractBreezeFunctionInfo info) {
				value = info.getShortDescription();
			} else if (value instanceof Analyse analyse) {
				value = value + " (" + analyse.getModelMethod().getMethod() + ")";
			} else if (value instanceof FunctionTreeNode) {
				value = ((FunctionTreeNode) value).getAliasOrNodeString();
			} else if (!(value instanceof BreezeComboBox.SeparatorClass) && value != null) {
				value = StringHelper.formatLabel(value.toString());
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}

		@Override
		protected String getToolTip(Object value) {
			// For an analysis, the tooltip prefixes the display text with the name of the study
			// found by its study id in the master cache; if no study is found, the default tooltip
			// is used.
			if (origValue instanceof Analyse analyse) {
				BasicWorkflow workflow = BreezeMasterCache.getInstance().getStudyList().byId(analyse.getStudyId());
				if (workflow != null) {
					return workflow.getName() + " / " + value;
				}
			}
			return super.getToolTip(value);
		}
	}

	/**
	 * Renders each value through format, which subclasses can override; by default it uses
	 * StringHelper.formatObject.
	 */
	public static class FormatListCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {

		public FormatListCellRenderer() {
			super(0);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
													  boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, format(value), index, isSelected, cellHasFocus);
		}

		protected String format(Object value) {
			return StringHelper.formatObject(value);
		}
	}

	private BreezeScrollPane scrollPane;
	private BreezeButton expandInputButton;
	private BreezeButton expandOutputButton;
	private JLabel inputLabel;
	@Getter
	private BreezeComboBox inputComboBox;
	private JLabel nameLabel;
	@Getter
	private BreezeComboBox functionComboBox;
	private JLabel parametersLabel;
	@Getter
	private BreezeTextField aliasTextField;
	private JLabel aliasLabel;
	@Getter
	private BreezeComboBox typeComboBox;
	private JLabel typeLabel;
	private JPanel emptyPanel;
	private JPanel inputPanel;
	private JPanel outputPanel;
	private JSeparator inputSeparator;
	private JLabel outputLabel;
	@Getter
	private BreezeComboBox outputComboBox;
	private JSeparator outputSeparator;
	private BreezeComboBoxInputField sampleInputField;
	private JPanel centerEditPanel;
	private JPanel propertyPanel;
	@Getter
	private FunctionPropertyPanel functionPropertyPanel;
	/**
	 * Final, but assigned in the constructor only after initComponents has built centerEditPanel,
	 * which it is added to.
	 */
	private final BreezeButton helpButton;
}
