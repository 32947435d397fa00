/*
 * Edits an AddParameter that inserts child function nodes under the selected tree node. The
 * constructor chooses one of three modes. With a number parameter it rebuilds the children when
 * their count is wrong. With a check box it adds or clears the candidate nodes on each toggle.
 * Otherwise it offers a selection dialog, a count of included nodes, and a button that sorts the
 * children by their summed results over all measurements. Each mode calls clearSupported before
 * inserting nodes through addNodes, then reports through the ChangeCallback.
 */
package se.telsatia.breeze.frontend.main.play.edit.custompanels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.main.play.edit.FunctionParameterCustomInput;

@SuppressWarnings({"unchecked", "rawtypes"})
public class AddInputPanel extends JPanel implements FunctionParameterCustomInput.CustomLabelInputInterface {

	public AddInputPanel(BreezeFrame mainWindow, AddParameter addParameter, Workflow workflow,
						 FunctionTreeNode selectedTreeNode, FunctionParameter.ChangeCallback callback) {
		super(new GridBagLayout());
		setOpaque(false);
		NumberParameter numberParameter = addParameter.getNumberParameter();
		AddParameter.AddFunctionInterface addFunction = addParameter.getAddFunction();
		if (numberParameter != null) {
			// The expected child count is twice the number minus one; for example, a value of 3
			// expects 5 children, and any other count triggers a rebuild.
			int numberChildren = numberParameter.getValueInt() * 2 - 1;
			if (selectedTreeNode.getChildCount() != numberChildren) {
				// The rebuild is posted to the event queue, so the tree change and callback run
				// after the constructor returns. This mode adds no visible components to the
				// panel.
				SwingUtilities.invokeLater(() -> {
					addFunction.clearSupported(selectedTreeNode);
					addNodes(selectedTreeNode, addFunction.getAddNodes());
					callback.changed(addParameter, true, true);
				});
			}
		} else {
			// Row 0 is a separator spanning both columns; the mode-specific controls follow in
			// rows 1 to 3.
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.weightx = 1;
			gridBagConstraints.gridwidth = 2;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new Insets(10, 0, 0, 0);
			add(new BreezeSeparator(0, 10, 10), gridBagConstraints);
			if (addParameter.isCheckBox()) {
				GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
				gridBagConstraints2.gridy = 1;
				gridBagConstraints2.gridwidth = 2;
				gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
				gridBagConstraints2.insets = new Insets(0, 0, 0, 0);
				// Each toggle first clears the supported nodes. Unchecking therefore leaves none,
				// and checking re-inserts the full candidate list before the new state is stored
				// and reported.
				add(new BreezeCheckBox(addParameter.getAliasOrName(), addParameter.getValueBool(), checked -> {
					addFunction.clearSupported(selectedTreeNode);
					if (checked) {
						addNodes(selectedTreeNode, addFunction.getAddNodes());
					}
					addParameter.setValueBool(checked);
					callback.changed(addParameter, checked, true);
				}), gridBagConstraints2);
			} else {
				GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
				gridBagConstraints2.gridy = 1;
				gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints2.insets = new Insets(0, 10, 0, 0);
				add(EntryMainHelper.createSmallTextButton("Select child nodes", () -> {
					// On confirmation the supported nodes are cleared, and only the nodes chosen
					// in the dialog's selection panel are inserted.
					BreezeOptionDialog.showDialog(mainWindow, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(BreezeType.Settings.getColor()).setTitle("Select child nodes").setCustomPanel(new AddParameter.AddParameterSelectionPanel(addFunction.getAddNodes(), "Descriptor")).setActionListener(event -> {
						addFunction.clearSupported(selectedTreeNode);
						addNodes(selectedTreeNode, ((AddParameter.AddParameterSelectionPanel) event.getBreezeCustomPanel()).getSelectedNodes());
						callback.changed(addParameter, false, true);
					}));
				}), gridBagConstraints2);

				AddParameter.AddNodeList theNodes = addFunction.getAddNodes();

				GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
				gridBagConstraints3.gridy = 2;
				gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints3.insets = new Insets(2, 10, 0, 0);
				// The included count is read once when the panel is built and is not updated by
				// this panel after a new selection.
				BreezeLabel breezeLabel = new BreezeLabel("Included: " + theNodes.getNumberIncluded() + " of " + theNodes.size(), false, 12);
				add(breezeLabel, gridBagConstraints3);

				GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
				gridBagConstraints4.gridy = 3;
				gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints4.insets = new Insets(10, 10, 0, 0);
				add(addLabelButton("material/swap_vert", () -> {
							// Sorting runs inside a progress dialog. The children are reordered by
							// descending summed result, then all measurements are reloaded before
							// the change is reported.
							BreezeProgressDialog.startProgress(mainWindow, new ProgressAction() {
								@Override
								public void runAction() throws Exception {
									setInfoText("Sorting...");
									List<Measurement> allMeasurements = workflow.getAllMeasurements();
									HashMap<FunctionTreeNode, Float> responseMap = createResultMap(allMeasurements, selectedTreeNode);
									// Comparing function2 with function1 gives descending order;
									// for example, sums A=4.0 and B=7.5 put B first. Every child
									// has a map entry because createResultMap iterates the same
									// child list.
									selectedTreeNode.getChildList().sort((function1, function2) -> Float.compare(responseMap.get(function2), responseMap.get(function1)));
									ApplyChanges.reloadMeasurements(getProgressManager(), workflow, allMeasurements);
									callback.changed(addParameter, false, true);
								}
							}, "Finish");
						},
						"Sort child nodes by number"), gridBagConstraints4);
			}
		}
	}

	// Accepts three element kinds: AddClass, whose wrapped object must be a FunctionTreeNode,
	// AddNode, and a bare FunctionTreeNode; any other element is ignored. The list is walked from
	// last to first, and each element goes to insertChild.
	private static void addNodes(FunctionTreeNode selectedTreeNode, List<?> nodeList) {
		for (Object nodeObject : nodeList.reversed()) {
			if (nodeObject instanceof AddParameter.AddClass) {
				AddParameter.AddClass nodeClass = (AddParameter.AddClass) nodeObject;
				selectedTreeNode.insertChild((FunctionTreeNode) nodeClass.getObject());
			} else if (nodeObject instanceof AddParameter.AddNode) {
				AddParameter.AddNode nodeClass = (AddParameter.AddNode) nodeObject;
				selectedTreeNode.insertChild(nodeClass.node);
			} else if (nodeObject instanceof FunctionTreeNode) {
				FunctionTreeNode functionTreeNode = (FunctionTreeNode) nodeObject;
				selectedTreeNode.insertChild(functionTreeNode);
			}
		}
	}

	// For each current child, sums that child's FunctionResult value over every sample each
	// measurement holds for the parent's segmentation id; a sample without a result adds 0. Each
	// child must be a FunctionTreeNodeWithId, since its uid keys the lookup.
	private static HashMap<FunctionTreeNode, Float> createResultMap(List<Measurement> allMeasurements, FunctionTreeNode selectedTreeNode) {
		HashMap<FunctionTreeNode, Float> resultMap = new HashMap<>();
		String parentId = SegmentationNode.getSegmentationHashId(SegmentationNode.getParentNode(selectedTreeNode));
		for (FunctionTreeNode childNode : selectedTreeNode.getChildList()) {
			float sumResult = 0;
			for (Measurement measurement : allMeasurements) {
				List<Sample> samples = measurement.getSamples(parentId);
				for (Sample sample : samples) {
					FunctionResult functionResult = sample.getFunctionResult(((FunctionTreeNodeWithId) childNode).getUid());
					sumResult += functionResult != null ? functionResult.getValue() : 0;
				}
			}
			resultMap.put(childNode, sumResult);
		}
		return resultMap;
	}

	// Builds a row with an icon-only button on the left and a caption beside it that takes the
	// remaining width.
	private static JPanel addLabelButton(String icon, EntryMainHelper.ClickCallBack callBack, String label) {
		JPanel holder = new JPanel(new GridBagLayout());
		holder.setOpaque(false);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		holder.add(EntryMainHelper.createButton("", icon, callBack), gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 0, 0);
		holder.add(new BreezeLabel(label, false, 12), gridBagConstraints);
		return holder;
	}
}
