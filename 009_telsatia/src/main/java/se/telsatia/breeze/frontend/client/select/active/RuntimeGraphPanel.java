/*
 * Shows a runtime workflow's analyse tree as a graph and, when built with a settings panel, lets a
 * left click on a node fill a right-hand panel with editable parameters for that node. showEntry
 * stores the workflow and gives its analyse tree to the graph. The mouse listener keeps the
 * clicked node in selectedTreeNode and passes it, with the stored workflow, to
 * RuntimeGraphSettingsPanel.update. Each parameter field reads its starting value from TcpManager
 * when it is built and writes edits back through TcpManager. RuntimeCriticalValues sends a model's
 * cut-off getters and setters through the same channel, keyed by node id.
 */
package se.telsatia.breeze.frontend.client.select.active;

import com.mxgraph.model.mxCell;
import com.mxgraph.swing.mxGraphComponent;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.evaluatetree.impl.NoneEvaluate;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.ExpressionUpdateClassificationDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.AbstractHolderSegmentation;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.graphcollection.FunctionTreePanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.wizard.model.panel.EvaluatePanelStep;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class RuntimeGraphPanel extends AbstractViewPanel {
	private final FunctionTreePanel graphManager;
	/**
	 * Only created when the constructor's settingsPanel flag is true; otherwise it stays null and
	 * no listener that calls it is registered.
	 */
	private RuntimeGraphSettingsPanel graphSettingsPanel;
	/**
	 * Node of the last left click on a selectable cell; null after a click on empty space or on a
	 * cell that cannot be selected.
	 */
	private FunctionTreeNode selectedTreeNode;
	/**
	 * Set by showEntry and passed to the settings panel on each mouse release.
	 */
	private RuntimeWorkflow application;

	public static class RuntimeGraphSettingsPanel extends DefaultSettingsPanel {
		private final SectionPanel parametersSection;

		public RuntimeGraphSettingsPanel(RuntimeGraphPanel settingsPanel) {
			super();
			parametersSection = addSection("Settings");
		}

		/**
		 * Rebuilds the section from scratch on each call, so fields for the previous node never
		 * remain. Nodes with an id get properties of that node, addressed by its uid. A node
		 * without an id gets the global RawValueThreshold, but only for NoneEvaluate under the
		 * ObjectToPixelsPipeline mode. A null node, or one matching no branch, leaves the section
		 * empty.
		 */
		public void update(RuntimeWorkflow runtimeWorkflow, FunctionTreeNode treeNode) {
			parametersSection.clear();
			if (treeNode instanceof FunctionTreeNodeWithId nodeWithId) {
				AbstractBreezeFunction function = treeNode.getFunction();
				final String nodeId = nodeWithId.getUid();
				if (function instanceof PlsPredClassificationDescriptor desc) {
					BasicAnalyse model = desc.getAnalyse();
					// Cut-off controls are added only when a model is attached and its method
					// supports a cut-off; otherwise this node shows no fields.
					if (model != null && model.getModelMethod().supportCutOff()) {
						parametersSection.addComponentVertical(new BreezeLabel("Confidence Level"));
						EvaluatePanelStep.ModelCutOff cutOff = new EvaluatePanelStep.ModelCutOff();
						// Gives the cut-off editor values that are read from and written to this
						// node's CutOffLow and CutOffHigh properties through TcpManager.
						cutOff.update(new RuntimeCriticalValues(model, nodeId));
						cutOff.addModelSettings(parametersSection, values -> {
							//nothing special
						}, false);
					}


				} else if (function instanceof ExpressionUpdateClassificationDescriptor expression) {
					parametersSection.addComponentVertical(new BreezeLabel("Variables"));
					// Expected as semicolon-separated name:value pairs, e.g. "gain:1.5;offset:0"
					// gives two number fields starting at 1.5 and 0. An empty string adds only the
					// label.
					String variables = TcpManager.getInstance().getProperty(nodeId, "Variables");
					if (variables.length() > 0) {
						String[] varSplit = variables.split(";");
						for (String varName : varSplit) {
							String [] varData = varName.split(":");
							// Each field writes back with the variable name as key, so an edit of
							// "gain" updates just that pair on this node.
							parametersSection.addComponentVertical(new BreezeInputField.Number(StringHelper.formatLabel(varData[0]), RtDataFormat.toNumber(varData[1]), "",
									event -> TcpManager.getInstance().setPropertyKeyValue(nodeId ,varData[0], RtDataFormat.toString(event.getValue()))));
						}
					}


				} else if (function instanceof AbstractHolderSegmentation) {
					// Each field writes to the same property it was read from. The getter takes
					// the node id first, while the setter takes it last.
					for (String prop : new String[]{"MinArea", "MaxArea", "Shrink"}) {
						String shrinkValue = TcpManager.getInstance().getProperty(nodeId, prop);
						parametersSection.addComponentVertical(new BreezeInputField.Number(StringHelper.formatLabel(prop), RtDataFormat.toNumber(shrinkValue), "",
								event -> TcpManager.getInstance().setProperty(prop, RtDataFormat.toString(event.getValue()), nodeId)));
					}
				}
			} else if (treeNode != null && treeNode.getFunction() instanceof NoneEvaluate
					&& runtimeWorkflow.getPredictionMode().getMode().equals(RtPredictionMode.PredictionMode.ObjectToPixelsPipeline)) {
				// Read and written without a node id, as a property not tied to one node.
				for (String prop : new String[]{"RawValueThreshold"}) {
					String expValue = TcpManager.getInstance().getProperty(prop);
					parametersSection.addComponentVertical(new BreezeInputField.Number(StringHelper.formatLabel(prop), RtDataFormat.toNumber(expValue), "",
							event -> TcpManager.getInstance().setProperty(prop, RtDataFormat.toString(event.getValue()))));
				}
			}
			// Needed after the components change so the section shows the new set.
			parametersSection.update();
		}
	}

	/**
	 * Cut-off values that are not held locally: each call goes to TcpManager for the node given at
	 * construction.
	 */
	private static class RuntimeCriticalValues extends ModelProperties.CriticalValues {
		private final String nodeId;

		public RuntimeCriticalValues(BasicAnalyse model, String nodeId) {
			super(model);
			this.nodeId = nodeId;
		}

		@Override
		public double getCutOffLow() {
			// Read fresh on every call, so the editor sees the current value.
			return RtDataFormat.toNumber(TcpManager.getInstance().getProperty(nodeId, "CutOffLow"));
		}

		@Override
		public double getCutOffHigh() {
			return RtDataFormat.toNumber(TcpManager.getInstance().getProperty(nodeId, "CutOffHigh"));
		}

		@Override
		public void setCutOffHigh(double cutOffHigh) {
			// The value is turned into text by RtDataFormat.valueOf before it is sent.
			TcpManager.getInstance().setProperty("CutOffHigh", RtDataFormat.valueOf(cutOffHigh), nodeId);
		}

		@Override
		public void setCutOffLow(double cutOffLow) {
			TcpManager.getInstance().setProperty("CutOffLow", RtDataFormat.valueOf(cutOffLow), nodeId);
		}
	}

	public RuntimeGraphPanel(EntryMainPanel parent, boolean settingsPanel) {
		super(parent);

		this.setLayout(new GridBagLayout());
		final BreezeTheme theme = BreezeTheme.getInstance();
		setBackground(theme.getPanelBackground());

		graphManager = new FunctionTreePanel(true, true);
		graphManager.setEnabled(false);
		graphManager.setBackground(theme.getPanelBackground());
		GridBagConstraints gc = new GridBagConstraints();

		// One cell with full weights and BOTH fill, so the graph takes all space the panel has.
		gc.gridy = 1;
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		gc.weighty = 1;
		add(graphManager, gc);
		mxGraphComponent graphComponent = graphManager.getGraphComponent();
		graphComponent.setBackground(theme.getPanelBackground());
		graphComponent.setPageBackgroundColor(theme.getPanelBackground());
		graphComponent.getViewport().setBackground(theme.getPanelBackground());
		graphComponent.setBorder(BorderFactory.createEmptyBorder());
		// Click selection, the hover cursor and the settings panel exist only in this mode.
		if (settingsPanel) {
			graphComponent.getGraphControl().addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent evt) {
					if (SwingUtilities.isLeftMouseButton(evt)) {
						mxCell cell = (mxCell) graphComponent.getCellAt(evt.getX(), evt.getY());
						if (cell != null) {
							// Only values FunctionTreePanel accepts become the selected node;
							// other cells clear the graph selection just as a click on empty space
							// does.
							if (FunctionTreePanel.supportSelection(cell.getValue())) {
								selectedTreeNode = (FunctionTreeNode) cell.getValue();
								graphComponent.selectCellForEvent(cell, evt);
							} else {
								graphComponent.getGraph().clearSelection();
								selectedTreeNode = null;
							}
						} else {
							graphComponent.getGraph().clearSelection();
							selectedTreeNode = null;
						}
					}
					// Runs on every button release, not just left clicks; other buttons keep the
					// previous node and rebuild its fields.
					graphSettingsPanel.update(application, selectedTreeNode);
					evt.consume();
				}
			});

			graphComponent.getGraphControl().addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent evt) {
					mxCell cell = (mxCell) graphComponent.getCellAt(evt.getX(), evt.getY());
					// AddNewFunction cells also get the hand cursor, though a click on them does
					// not select them.
					if (cell != null && (FunctionTreePanel.supportSelection(cell.getValue()) || cell.getValue() instanceof FunctionTreePanel.AddNewFunction)) {
						RuntimeGraphPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					} else {
						RuntimeGraphPanel.this.setCursor(Cursor.getDefaultCursor());
					}
				}
			});
			// Created after the listeners are added; they only use it on later mouse events.
			graphSettingsPanel = new RuntimeGraphSettingsPanel(this);
			setRightSettingsPanel(graphSettingsPanel);
		}
	}

	@Override
	public boolean showRightSettingsPanel() {
		return true;
	}

	@Override
	public void showEntry(Object entry, Object version) {
		// The entry must be a RuntimeWorkflow, or the cast fails.
		application = (RuntimeWorkflow) entry;
		graphManager.setWorkflowGraph(application.getAnalyseTree());
	}

	@Override
	public String getType() {
		return "GraphOverview";
	}
}
