/*
 * Shows and edits one node of a workflow's function tree: its parent (input), node type, function,
 * alias, parameters and, for descriptor nodes, the output it uses. showEntry loads a node into the
 * controls while settingdata is true, so the input, output and function listeners ignore those
 * selection events. User changes then go through those listeners, which change the tree, reselect
 * the node in editPanel and pass the workflow to EditDescriptorHelper.resetAndSaveWorkflow.
 * Toolbar buttons duplicate a node, add a child, or move the selected nodes a level, and an apply
 * button runs ApplyChanges over the workflow's measurements.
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
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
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
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo.FunctionType;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter.Option;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.BreezeTextComponentAncestor;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox.ComboBoxListCellRenderer;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox.SeparatorClass;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper.Format;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.play.GraphOverviewPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList.BreezeListType;

public class EditDescriptorPanel extends AbstractViewPanel implements BreezeTextComponentAncestor {

	/**
	 * The node currently shown. It is set by showEntry and replaced by
	 * functionComboBoxItemStateChanged when the function changes, so the button and field lambdas
	 * always act on whichever node is current when they run.
	 */
	private FunctionTreeNode functionNode;
	@Getter
	private FunctionPropertyPanel functionPropertyPanel;
	private final BreezeButton duplicateButton;
	private final BreezeButton addSubNodeButton;
	private final BreezeButton levelUpButton;
	private final BreezeButton levelDownButton;
	private final BreezeButton helpButton;
	private final Workflow workflow;
	private final EditWorkflowPanel editPanel;
	/**
	 * Every function info in the order FunctionHelper.getFunctionsSorted returns.
	 * populateFunctions filters it each time the type changes, so the order in the function combo
	 * follows this list.
	 */
	private final List<AbstractBreezeFunctionInfo> exportInfoList;
	/**
	 * True only while showEntry fills the controls. The input, output and function listeners check
	 * it so that programmatic selections do not re-parent, re-index or replace the node.
	 */
	private boolean settingdata = false;
	private JComponent applyChangesButton = null;
	/**
	 * One renderer instance serves the type, function and output combos, so its origValue field
	 * changes with every cell any of them paints.
	 */
	private final DescriptorListCellRenderer descriptorListCellRenderer = new DescriptorListCellRenderer();

	/**
	 * initComponents must run first because every form field used below is created there.
	 * exportInfoList must also be assigned before populateFunctions reads it.
	 */
	public EditDescriptorPanel(EditWorkflowPanel editPanel, Workflow workflow) {
		super(editPanel);

		this.editPanel = editPanel;
		this.workflow = workflow;

		initComponents();

		exportInfoList = FunctionHelper.getFunctionsSorted();

		inputComboBox.setRenderer(new InputListCellRenderer());
		// The input section starts collapsed; expandInputButton toggles it.
		setInputCollapsed(true);

		typeComboBox.setRenderer(descriptorListCellRenderer);
		typeComboBox.addItem(FunctionType.Segmentation);
		typeComboBox.addItem(FunctionType.Descriptor);
		// The Evaluate type is offered only when BreezeFrame.development is set. The order of the
		// addItem calls is the order shown in the type list.
		if (BreezeFrame.development) {
			typeComboBox.addItem(FunctionType.Evaluate);
		}
		typeComboBox.addItem(FunctionType.Action);
		functionComboBox.setRenderer(descriptorListCellRenderer);
		
		outputComboBox.setRenderer(descriptorListCellRenderer);

		// Two fixed choices for the sample field. showEntry hides this field for every node it
		// shows.
		sampleInputField.addItem("true");
		sampleInputField.addItem("false");

		populateFunctions();

		// Empty text is stored as a null alias, so clearing the field removes the alias instead of
		// saving an empty one. After the change, the list entry and title are refreshed and the
		// workflow is saved.
		aliasTextField.addChangeListener(event -> {
			String text = aliasTextField.getText();
			functionNode.setAlias(!text.isEmpty() ? text : null);
			editPanel.refreshListAndUpdateTitleFromEntry(functionNode);
			workflow.save();
		});

		aliasTextField.setName("alias");

		// --- Buttons ---

        duplicateButton = EntryMainHelper.createButton("functionDuplicate", "Duplicate", "material/content_copy", () -> {
		    // The clone is attached under the same parent as the original, so it appears as a
		    // sibling, and is then selected.
		    FunctionTreeNode clone = (FunctionTreeNode)functionNode.clone(false);
			functionNode.getParent().addChild(clone);
			editPanel.selectEntry(clone);
			EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
		});

        addSubNodeButton = EntryMainHelper.createButton("functionAdd", "Add sub-node", "material/add", () -> {
			// A new default function node for the current page type. A segmentation node does not
			// take children directly, so the new node is attached to its default port.
			FunctionTreeNode newFunctionTreeNode = FunctionHelper.createDefault(mainpanel.getPageType());
			if (functionNode instanceof SegmentationNode) {
				((SegmentationNode)functionNode).getDefaultPort().addChild(newFunctionTreeNode);
			}
			else {
				functionNode.addChild(newFunctionTreeNode);
			}
			// This runs after the node is attached, because the call receives only the new node.
			EditDescriptorHelper.copyDescriptorParametersFromParent(newFunctionTreeNode);
			editPanel.selectEntry(BreezeListType.AnalyseTree, newFunctionTreeNode);
			EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
		});

        levelUpButton = EntryMainHelper.createButton("functionLevelUp", "Level up", "material/arrow_back", () -> {
			// Acts on every node selected in the analyse tree list, not only on functionNode. Each
			// node is handed to changeParent with the node that EditDescriptorHelper.getParent
			// returns for it.
			Object[] selectedNodes = editPanel.getList(BreezeListType.AnalyseTree).getSelectedValues();
			for (Object node : selectedNodes) {
				EditDescriptorHelper.changeParent((FunctionTreeNode)node, EditDescriptorHelper.getParent((FunctionTreeNode)node));
			}
			// The selection is cleared and then set to the same node objects, so the moved nodes
			// stay highlighted in the rebuilt list.
			editPanel.selectEntry(null);
			editPanel.selectEntries(BreezeListType.AnalyseTree, selectedNodes);

			EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
		});

        levelDownButton = EntryMainHelper.createButton("functionLevelDown", "Level down", "material/arrow_forward", () -> {
			Object[] selectedNodes = editPanel.getList(BreezeListType.AnalyseTree).getSelectedValues();
			for (Object node : selectedNodes) {
				// Same as level up, but each selected node is re-parented to the node
				// EditDescriptorHelper.getNext returns for it.
				EditDescriptorHelper.changeParent((FunctionTreeNode)node, EditDescriptorHelper.getNext((FunctionTreeNode)node));
			}
			editPanel.selectEntry(null);
			editPanel.selectEntries(BreezeListType.AnalyseTree, selectedNodes);

			EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
		});

        // The apply action gathers all measurements of the workflow and runs ApplyChanges on them
        // under the action's progress manager. If the list is empty, nothing runs.
        applyChangesButton = EntryMainHelper.createApplyButton(editPanel, new ProgressAction() {
            @Override
            public void runAction() throws Exception {
                List measurements = workflow.getAllMeasurements();
                if (!measurements.isEmpty()) {
                    ApplyChanges.applyChanges(getProgressManager(), measurements);
                }
            }
        });
		// The theme background replaces the fixed colors set in initComponents, so these calls
		// must come after it.
		setBackground(BreezeTheme.getInstance().getPanelBackground());
		centerEditPanel.setBackground(BreezeTheme.getInstance().getPanelBackground());
		scrollPane.getViewport().setBackground(BreezeTheme.getInstance().getPanelBackground());
		// Opens online help for the function currently selected in the function combo. That may
		// differ from the node's saved function while the user is still choosing.
		helpButton = EntryMainHelper.createButton("", "help", () -> {
			AbstractBreezeFunctionInfo info = (AbstractBreezeFunctionInfo)functionComboBox.getSelectedItem();
			AbstractBreezeFunctionInfo.showHelpOnline(info);
		});

		// --- Buttons ends ---
		
		GridBagConstraints gridBagConstraintsHelp = GridBagHelper.createWithWeigthX1(0, new Insets(0, 10, 0, 10));
		// The help button keeps its own size and sits at the east edge of its row instead of
		// stretching across the panel.
		gridBagConstraintsHelp.fill = GridBagConstraints.NONE;
		gridBagConstraintsHelp.anchor = GridBagConstraints.EAST;
		centerEditPanel.add(helpButton, gridBagConstraintsHelp);
	}

	@Override
	public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel entrySettingsPanel) {
		return super.getRightSettingsPanel(entrySettingsPanel);
	}

	/**
	 * Rebuilds the function list from exportInfoList. It keeps only infos that are visible in
	 * lists, match the selected type and support the main panel's page type. If no type is
	 * selected, getType().equals(null) is false for every info, so the list ends up empty.
	 */
	private void populateFunctions() {
		AbstractBreezeFunctionInfo.FunctionType selectedType = (AbstractBreezeFunctionInfo.FunctionType)typeComboBox.getSelectedItem();
		functionComboBox.removeAllItems();
		for (AbstractBreezeFunctionInfo exportInfo : exportInfoList) {
			if (exportInfo.isVisibleInList() && exportInfo.getType().equals(selectedType) && exportInfo.support(mainpanel.getPageType())) {
				functionComboBox.addItem(exportInfo);
			}
		}
	}

	/**
	 * Adds the toolbar buttons in this order: duplicate and add, then the level moves, then apply,
	 * with vertical separators between the groups. The help button is not added here; it lives
	 * inside the edit panel.
	 */
	@Override
	public void addComponent(BreezeMainPanel panel) {
		super.addComponent(panel);
		panel.addRightButton(duplicateButton);
		panel.addRightButton(addSubNodeButton);
		panel.addRightButton(new BreezeSeparator.Vertical());
		panel.addRightButton(levelUpButton);
		panel.addRightButton(levelDownButton);
		panel.addRightButton(new BreezeSeparator.Vertical());
		panel.addRightButton(applyChangesButton);
	}

	@Override
	public String getType() {
		return "Descriptors";
	}

	/**
	 * Only FunctionTreeNode entries are loaded; for any other entry the panel keeps showing what
	 * it had. settingdata is true for the whole body and reset at the end.
	 */
	@Override
	public void showEntry(Object entry, Object entry2) {
		settingdata = true;
		if (entry instanceof FunctionTreeNode) {
			functionNode = (FunctionTreeNode)entry;

			// Adding children follows isManualAdd, while duplicating and both level moves follow
			// isDuplicate.
			addSubNodeButton.setEnabled(functionNode.isManualAdd());
			duplicateButton.setEnabled(functionNode.isDuplicate());
			levelUpButton.setEnabled(functionNode.isDuplicate());
			levelDownButton.setEnabled(functionNode.isDuplicate());

			addAllPossibleParents(functionNode);

			// A segmentation port is shown with its parent's type and function, and
			// canChangeTypeOrFunction locks both combos for it.
			FunctionTreeNode node = getFunctionParentIfPort(functionNode);
			AbstractBreezeFunctionInfo functionInfo = node.getFunction().getInfo();
			// The type listener does not check settingdata, so this selection also refills the
			// function combo before the matching function is searched for below.
			typeComboBox.setSelectedItem(functionInfo.getType());
			typeComboBox.setEnabled(canChangeTypeOrFunction(functionNode));
			// Matched by short name because the combo holds infos from exportInfoList, while the
			// node's info comes from its own function object. If no short name matches, the loop
			// selects nothing.
			for (int i = 0; i < functionComboBox.getItemCount(); i++) {
				if (((AbstractBreezeFunctionInfo)functionComboBox.getItemAt(i)).getShortName().equals(functionInfo.getShortName())) {
					functionComboBox.setSelectedIndex(i);
					break;
				}
			}
			functionComboBox.setEnabled(canChangeTypeOrFunction(functionNode));
			String alias = functionNode.getAlias();
			aliasTextField.setText(alias != null ? alias : "");
			
			AbstractBreezeFunction function = functionNode.getFunction();
			// The outputs come from functionNode's own function, not from the parent that node
			// resolves to for a port.
			setOutputs(function);
			if (functionNode instanceof DescriptorTreeNode) {
				DescriptorTreeNode descriptorNode = (DescriptorTreeNode)functionNode;
				// A descriptor node stores its output as an index. It is shown by selecting the
				// string getOutputString returns for that index.
				outputComboBox.setSelectedItem(function.getOutputString(descriptorNode.getIndex()));
			}

			sampleInputField.setVisible(false);
      
			// The properties panel is rebuilt last, still under settingdata, so that it is bound
			// to the node just loaded.
			updatePropertiesPanel();
		}
		settingdata = false;
	}

	/**
	 * Returns the owning segmentation node for a port, and the node itself otherwise.
	 */
	private FunctionTreeNode getFunctionParentIfPort(FunctionTreeNode node) {
		if (node instanceof SegmentationPort) {
			return node.getParent();
		}
		return node;
	}

	private boolean canChangeTypeOrFunction(FunctionTreeNode node) {
		if (node instanceof SegmentationPort) {
			return false;
		}
		return true;
	}

	/**
	 * Refills the input combo with every allowed parent and selects the current one. The combo is
	 * disabled when the current parent does not allow manual adding. Because showEntry calls this
	 * with settingdata set, the selection does not trigger changeParent.
	 */
	private void addAllPossibleParents(FunctionTreeNode node) {
		inputComboBox.removeAllItems();
		addAllRecursive(node, workflow.getRoot());
		FunctionTreeNode parent = node.getParent();
		inputComboBox.setSelectedItem(parent);
		inputComboBox.setEnabled(parent.isManualAdd());
	}

	/**
	 * Walks the whole tree from the root and lists every node that may become the new parent of
	 * orgNode. The walk stops at orgNode, so neither it nor its descendants are
	 * offered, which would create a cycle. A port of orgNode itself is skipped for the same
	 * reason, and so is any node that does not allow manual adding.
	 */
	private void addAllRecursive(FunctionTreeNode orgNode, FunctionTreeNode thisNode) {
		if (thisNode == orgNode) {
			// Cannot create loop
			return;
		}

		if (thisNode.isManualAdd() && orgNode != thisNode) {
			// A port is skipped when it belongs to orgNode, as the comment above explains.
			if (thisNode instanceof SegmentationPort) {
				SegmentationPort segmentationPort = (SegmentationPort)thisNode;
				if (segmentationPort.getParent() != orgNode) {
					inputComboBox.addItem(thisNode);
				}
			}
			else {
				inputComboBox.addItem(thisNode);
			}
		}

		for (FunctionTreeNode childNode : thisNode.getChildList()) {
			addAllRecursive(orgNode, childNode);
		}
	}

	/**
	 * Replaces the parameter editor with a new FunctionPropertyPanel bound to the current
	 * functionNode. When a parameter changes, the callback saves the workflow and shows a toast.
	 * If refreshPage is set, it also reselects the node before saving and builds a fresh panel
	 * afterwards.
	 */
	private void updatePropertiesPanel() {
		propertyPanel.removeAll();
		functionPropertyPanel = new FunctionPropertyPanel(getFrame(), workflow, workflow, functionNode, (parameter, refreshPage) -> {
			if (refreshPage) {
				editPanel.selectEntry(functionNode);
			}
			EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
			ToastHandler.getInstance().showToast(BreezeFrame.getInstance(), "Parameter saved");
			if (refreshPage) {
				updatePropertiesPanel();
			}
		}, Format.OneRow, null);
		propertyPanel.add(functionPropertyPanel, BorderLayout.CENTER);
		// If the panel reports a change as soon as it is built and the node is not fresh, the node
		// is reselected and the workflow saved at once.
		if (functionPropertyPanel.hasChanged() && !functionNode.isFresh()) {
			editPanel.selectEntry(functionNode);
			EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
		}
		// A visible container needs revalidate and repaint after removeAll and add so that Swing
		// lays out and draws the new child.
		propertyPanel.revalidate();
		propertyPanel.repaint();
		// The Parameters heading is hidden when the function has no properties.
		parametersLabel.setVisible(functionPropertyPanel.hasProperties());
	}

	/**
	 * Labels each candidate parent in the input combo by its path from the top of the tree. A node
	 * whose parent is not a FunctionTreeNode, such as the tree root, is labelled Root.
	 */
	private class InputListCellRenderer extends ComboBoxListCellRenderer {

		public InputListCellRenderer() {
			super(0);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			FunctionTreeNode node = (FunctionTreeNode)value;
			StringBuffer buffer = new StringBuffer();
			if (!(node.getParent() instanceof FunctionTreeNode)) {
				buffer.append("Root");
			}
			else {
				addPath(node, buffer);
			}
			return super.getListCellRendererComponent(list, buffer.toString(), index, isSelected, cellHasFocus);
		}

		/**
		 * Recurses to the top first, then appends each level's alias or node string on the way
		 * back, with " - " between levels. The top node itself adds nothing. For root, then A,
		 * then B, the recursion stops at root, appends A, then appends " - " and B, giving "A -
		 * B".
		 */
		private void addPath(FunctionTreeNode node, StringBuffer buffer) {
			if (node.getParent() instanceof FunctionTreeNode) {
				addPath(node.getParent(), buffer);
				if (!buffer.isEmpty()) {
					buffer.append(" - ");
				}
				buffer.append(node.getAliasOrNodeString());
			}
		}
	}
	
    @Override
    public void setBgColor(Color bgColor) {
    	super.setBgColor(bgColor);
    	
		setComponentChild(centerEditPanel, bgColor, true);
		setComponentChild(inputPanel, bgColor, true);
		setComponentChild(outputPanel, bgColor, true);
    }
	
    /**
     * Renders each value through format, which uses StringHelper.formatObject. A subclass can
     * override format to change the text.
     */
    public static class FormatListCellRenderer extends ComboBoxListCellRenderer {

		public FormatListCellRenderer() {
			super(0);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, format(value), index, isSelected, cellHasFocus);
		}
		
		protected String format(Object value) {
			return StringHelper.formatObject(value);
		}
	}

	/**
	 * Converts each value to the text shown in the combo. A function info shows its short
	 * description; an Analyse shows its own text followed by its model method in parentheses, so A
	 * with method M reads "A (M)". A tree node shows its alias or node string, an option parameter
	 * its display string, and an option its display name. Separators pass through unchanged, any
	 * other non-null value goes through StringHelper.formatLabel, and null stays null.
	 */
	public static class DescriptorListCellRenderer extends ComboBoxListCellRenderer {

		private Object origValue;
		
		public DescriptorListCellRenderer() {
			super(0);
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			
			// getToolTip reads this, so it relies on being called for the cell this method is
			// rendering.
			origValue = value;
			
			if (value instanceof AbstractBreezeFunctionInfo) {
				value = ((AbstractBreezeFunctionInfo)value).getShortDescription();
			}
			
			else if (value instanceof Analyse) {
				Analyse analyse = (Analyse)value;
				value = value + " (" + analyse.getModelMethod().getMethod() + ")";
			}
			
			else if (value instanceof FunctionTreeNode) {
				FunctionTreeNode node = (FunctionTreeNode)value;
				value = node.getAliasOrNodeString();

			}
			
			else if (!(value instanceof SeparatorClass)) {
				if (value instanceof OptionParameter) {
					value = ((OptionParameter)value).getDisplayString();
				}
				else if (value instanceof Option) {
					value = ((Option)value).getDisplayName();
				}
				else if (value != null) {
					value = StringHelper.formatLabel(value.toString());
				}
			}
			
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
		
		/**
		 * For an Analyse whose study is found in the master cache's study list, the tooltip is the
		 * study name, then " / ", then the value. In every other case, the superclass decides the
		 * tooltip.
		 */
		@Override
		protected String getToolTip(Object value) {
			String study = null;
			if (origValue instanceof Analyse) {
				Analyse analyse = (Analyse)origValue;
				
				BasicWorkflow studyFolder = BreezeMasterCache.getInstance().getStudyList().byId(analyse.getStudyId());
				if (studyFolder != null) {
					study = studyFolder.getName() + " / ";
					return study + value;
				}
			}
			return super.getToolTip(value);
		}

	}
 
	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // centerEditPanel is one column of rows: 0 input label, 1 input panel, 2 separator, 3 and
        // 4 type, 5 and 6 method, 7 and 8 alias, 9 and 10 parameters, 11 output label, 12
        // separator, 13 output panel. Row 20 holds a filler.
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
        sampleInputField = new BreezeComboBoxInputField<Object>();
        inputSeparator = new JSeparator();
        expandOutputButton = new BreezeButton();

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

        functionComboBox.setName("functionComboBox");
        functionComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                functionComboBoxItemStateChanged(evt);
            }
        });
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

        aliasTextField.setName("functionAlias");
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

        typeComboBox.setName("typeComboBox");
        typeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                typeComboBoxItemStateChanged(evt);
            }
        });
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
        // The filler takes all spare width and height, so the real rows stay packed at the
        // top-left instead of spreading out.
        gridBagConstraints.gridy = 20;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        centerEditPanel.add(emptyPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 20, 10, 20);
        centerEditPanel.add(outputSeparator, gridBagConstraints);

        inputPanel.setOpaque(false);
        inputPanel.setLayout(new GridBagLayout());

        inputComboBox.setName("functionInput");
        inputComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                inputComboBoxItemStateChanged(evt);
            }
        });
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
            public void mouseClicked(MouseEvent evt) {
                expandInputButtonMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(14, 12, 0, 0);
        // This button shares cell (0,0) with the Input label. Its left inset of 12 against the
        // label's 40 places it just before the label text.
        centerEditPanel.add(expandInputButton, gridBagConstraints);

        outputPanel.setOpaque(false);
        outputPanel.setLayout(new GridBagLayout());

        outputComboBox.setName("functionAlias");
        outputComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                outputComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 40, 10, 40);
        outputPanel.add(outputComboBox, gridBagConstraints);

        sampleInputField.setDescription("Add samples");
        sampleInputField.setFormat(Format.TwoRows);
        sampleInputField.setLabelForeground(new Color(240, 240, 240));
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
            public void mouseClicked(MouseEvent evt) {
                expandOutputButtonMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(24, 12, 0, 0);
        // Shares row 11 with the Output label in the same way expandInputButton shares row 0 with
        // the Input label.
        centerEditPanel.add(expandOutputButton, gridBagConstraints);

        scrollPane.setViewportView(centerEditPanel);

        add(scrollPane, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void expandOutputButtonMouseClicked(MouseEvent evt) {//GEN-FIRST:event_expandOutputButtonMouseClicked
    	// Toggles the section: when it is visible it collapses, otherwise it expands.
    	setOutputCollapsed(outputPanel.isVisible());
    }//GEN-LAST:event_expandOutputButtonMouseClicked

    private void expandInputButtonMouseClicked(MouseEvent evt) {//GEN-FIRST:event_expandInputButtonMouseClicked
    	setInputCollapsed(inputPanel.isVisible());
    }//GEN-LAST:event_expandInputButtonMouseClicked

	/**
	 * When collapsed, the panel is hidden and the button shows expand_less; when expanded, it
	 * shows expand_more.
	 */
	private void setInputCollapsed(boolean collapsed) {
		if (collapsed) {
			inputPanel.setVisible(false);
			expandInputButton.setIcon(new ImageIcon(getClass().getResource("/images/expand_less.png")));
		}
		else {
			inputPanel.setVisible(true);
			expandInputButton.setIcon(new ImageIcon(getClass().getResource("/images/expand_more.png")));
		}
	}

    private void inputComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_inputComboBoxItemStateChanged
    	// Only a user selection (SELECTED while settingdata is false) moves functionNode under the
    	// chosen node. The node is then reselected and the workflow saved.
    	if (evt.getStateChange() == ItemEvent.SELECTED && !settingdata) {
    		EditDescriptorHelper.changeParent(functionNode, (FunctionTreeNode)inputComboBox.getSelectedItem());
    		editPanel.selectEntry(functionNode);
			EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
    	}
    }//GEN-LAST:event_inputComboBoxItemStateChanged

    private void typeComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_typeComboBoxItemStateChanged
    	// Unlike the other listeners, this one does not check settingdata, so programmatic type
    	// selections also refill the function list.
    	if (evt.getStateChange() == ItemEvent.SELECTED) {
			populateFunctions();
        }
    }//GEN-LAST:event_typeComboBoxItemStateChanged

    private void outputComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_outputComboBoxItemStateChanged
    	if (evt.getStateChange() == ItemEvent.SELECTED && !settingdata && functionNode instanceof DescriptorTreeNode) {
    		DescriptorTreeNode descriptorTreeNode = (DescriptorTreeNode)functionNode;
    		// The combo position is used directly as the output index and narrowed to short.
    		// Nothing is saved when the index is unchanged, so reselecting the same output does
    		// nothing.
    		short selectedIndex = (short)outputComboBox.getSelectedIndex();
    		if (descriptorTreeNode.getIndex() != selectedIndex) {
				descriptorTreeNode.setIndex(selectedIndex);
				editPanel.selectEntry(functionNode);
				EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
    		}
    	}
    }//GEN-LAST:event_outputComboBoxItemStateChanged

    private void functionComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_functionComboBoxItemStateChanged
		// Needs a current node. A new function is created from the chosen info and compared by
		// name with the node's function, so choosing the same function again only rebuilds the
		// properties panel.
		if (evt.getStateChange() == ItemEvent.SELECTED && !settingdata && functionNode != null) {
			AbstractBreezeFunctionInfo info = (AbstractBreezeFunctionInfo)functionComboBox.getSelectedItem();
			
			AbstractBreezeFunction newFunction = info.createFunction();
			if (!newFunction.getName().equals(functionNode.getFunction().getName())) {
				FunctionTreeNode newNode = info.createNode();

				// Builds a fresh node for the chosen info and swaps it in for the old one.
				// functionNode is then pointed at the new node so every later edit targets it.
				GraphOverviewPanel.GraphSettingsPanel.replaceFunctionTreeNode(newFunction, functionNode, newNode);

				functionNode = newNode;
				
				updatePropertiesPanel();

				// A segmentation node's ports are recreated against the workflow after the swap.
				if (functionNode instanceof SegmentationNode) {
					((SegmentationNode)functionNode).recreateSegmentationPorts(workflow);
				}
				editPanel.selectEntry(functionNode);
				EditDescriptorHelper.resetAndSaveWorkflow(getMainPanel(), workflow);
				
				// The output list is refilled from the new function, since its outputs may differ
				// from the old one's.
				setOutputs(newFunction);
			}
			updatePropertiesPanel();
		}
    }//GEN-LAST:event_functionComboBoxItemStateChanged

    /**
     * Refills the output combo from the function's output list. The combo is enabled and shown
     * only when there is more than one choice; with 0 or 1 outputs it is disabled and collapsed.
     * For example, 3 outputs give an enabled, expanded list.
     */
    private void setOutputs(AbstractBreezeFunction function) {
    	outputComboBox.removeAllItems();
		List<String> outputArray = function.getOutputList();
		for (String output : outputArray) {
			outputComboBox.addItem(output);
		}
		outputComboBox.setEnabled(outputComboBox.getItemCount() > 1);
		setOutputCollapsed(outputComboBox.getItemCount() <= 1);
    }
    
	/**
	 * Mirrors setInputCollapsed for the output section.
	 */
	private void setOutputCollapsed(boolean collapsed) {
		if (collapsed) {
			outputPanel.setVisible(false);
			expandOutputButton.setIcon(new ImageIcon(getClass().getResource("/images/expand_less.png")));
		}
		else {
			outputPanel.setVisible(true);
			expandOutputButton.setIcon(new ImageIcon(getClass().getResource("/images/expand_more.png")));
		}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel aliasLabel;
    @Getter
    private BreezeTextField aliasTextField;
    private JPanel centerEditPanel;
    private JPanel emptyPanel;
    private BreezeButton expandInputButton;
    private BreezeButton expandOutputButton;
    @Getter
    private BreezeComboBox functionComboBox;
    @Getter
    private BreezeComboBox inputComboBox;
    private JLabel inputLabel;
    private JPanel inputPanel;
    private JSeparator inputSeparator;
    private JLabel nameLabel;
    @Getter
    private BreezeComboBox outputComboBox;
    private JLabel outputLabel;
    private JPanel outputPanel;
    private JSeparator outputSeparator;
    private JLabel parametersLabel;
    private JPanel propertyPanel;
    private BreezeComboBoxInputField<Object> sampleInputField;
    private BreezeScrollPane scrollPane;
    @Getter
    private BreezeComboBox typeComboBox;
    private JLabel typeLabel;
    // End of variables declaration//GEN-END:variables
}
