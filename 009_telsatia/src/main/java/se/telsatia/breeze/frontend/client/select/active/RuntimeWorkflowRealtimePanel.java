/*
 * Realtime view of one camera's stream: a toolbar with a variable combo box and toggle buttons
 * above a visualization panel in a scroll pane, with a legend beside it. setApplication sets up
 * the visualization with the workflow's variables, fills the combo box and then calls setVariable.
 * Picking an item in the box also calls setVariable, which updates the visualization and legend,
 * stores the choice as the camera's VisualizationVariable property and fires the change callback.
 * Blend changes go the same way. Static flags keep the tracking box, border and legend choices
 * across every panel instance.
 */
package se.telsatia.breeze.frontend.client.select.active;

import java.awt.BorderLayout;
import java.util.List;

import lombok.Getter;

import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.realtime.variable.RtCategoryVariable;
import se.telsatia.breeze.common.realtime.variable.RtRenderModeVariable;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSplitPane;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.preview.VisualisationToolbar;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraPanelInfoText;
import se.telsatia.breeze.frontend.main.play.realtime.LegendPanel;
import se.telsatia.breeze.hardware.CameraHolder;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.recorder.BreezeRecorder;

public class RuntimeWorkflowRealtimePanel extends AbstractViewPanel {
	private final VariableBreezeComboBox variableComboBox;
	@Getter
	protected final CameraHolder camera;
	protected final RuntimeWorkflowRealtimeVisualizationPanel realtimeVisualizationPanelAddOn;
	private final VisualisationToolbar toolbar;
	private final LegendPanel legend = new LegendPanel();
	private BreezeScrollPane scrollPane;
	/**
	 * Default scale until setApplication replaces it with the one from the stream format;
	 * updateLegend draws continuous variables with it.
	 */
	private VisualisationNode.ColorScale colorScale = new VisualisationNode.ColorScale("jet", false);
	private VisualizationCallback onChangeCallback;
	private final BreezeSplitPane.BreezeLegendSplitPane legendSplitPane;
	/**
	 * Static, so a choice made in one panel is the starting state of the next.
	 */
	private static boolean BoundingBoxSelected = true;
	private static boolean BorderSelected = false;
	private static boolean legendVisible = false;
	protected final BreezeRecorder.RecordMode recordMode;


	public interface VisualizationCallback {

		void onChange();
	}

	public static class VariableBreezeComboBox extends BreezeComboBox {
		/**
		 * True while setVariables rebuilds the items, so the toolbar callback ignores selection
		 * events caused by the rebuild.
		 */
		private boolean updating = false;

		public VariableBreezeComboBox() {
			setName("visualizationVariables");
		}

		/**
		 * Picks the item whose name-and-id matches defSelected, or the camera's stored
		 * VisualizationVariable when defSelected is null; with no match, the last item. E.g. items
		 * A, B, C with "B" stored select B; with an unknown name, C. Returns false only for an
		 * empty list.
		 */
		public boolean setVariables(List<RtBasicVariable> variables, RtBasicVariable defSelected, CameraHolder camera) {
			RtBasicVariable selected = null;
			try {
				updating = true;
				String varSelected = defSelected != null ? defSelected.getNameAndId()
						: TcpManager.getInstance().getProperty(camera.getReference(), "VisualizationVariable", false);
				removeAllItems();
				for (RtBasicVariable var : variables) {
					if (varSelected != null && varSelected.equals(var.getNameAndId())) {
						selected = var;
					}
					addItem(var);
				}
				if (getItemCount() > 0) {
					setSelectedItem(null);
					if (selected != null) {
						setSelectedItem(selected);
						return true;
					}
					setSelectedIndex(getItemCount() - 1);
					return true;
				}
				return false;
			} finally {
				updating = false;
			}
		}

		public boolean isUpdating() {
			return updating;
		}

		/**
		 * Matches on toString, not on name-and-id; returns -1 when no item matches.
		 */
		public int getItemIndex(String itemString) {
			for (int i = 0; i < getItemCount(); i++) {
				final Object obj = getItemAt(i);
				if (obj instanceof RtBasicVariable var && var.toString().equals(itemString)) {
					return i;
				}
			}
			return -1;
		}
	}

	public RuntimeWorkflowRealtimePanel(BreezeMainPanel parent, Workflow workflow, BreezeRecorder.RecordMode recordMode, CameraHolder camera) {
		super(parent);
		this.recordMode = recordMode;
		this.camera = camera;
		setOpaque(false);
		setLayout(new BorderLayout());

		realtimeVisualizationPanelAddOn = new RuntimeWorkflowRealtimeVisualizationPanel(recordMode);
		realtimeVisualizationPanelAddOn.setInfoText(new CameraPanelInfoText(""));

		// Toolbar
		add(toolbar = new VisualisationToolbar(camera.getName(), variableComboBox = new VariableBreezeComboBox(), new VisualisationToolbar.ToolbarCallback() {
			@Override
			public void itemChanged(Object item) {
				// Skips events raised while the box is being refilled; setApplication calls
				// setVariable itself after the refill.
				if (!variableComboBox.isUpdating() && item instanceof RtBasicVariable var) {
					setVariable(var);
				}
			}

			@Override
			public void blend(boolean blend) {
				realtimeVisualizationPanelAddOn.setBlending(blend);
				// Stored on the camera by id, like the variable choice.
				TcpManager.getInstance().setProperty("VisualizationBlend", String.valueOf(blend), camera.getId());
				if (onChangeCallback != null) onChangeCallback.onChange();
			}

			@Override
			public void legend(boolean show) {
				// Stored in the static flag so updateLegend later shows or hides the legend the
				// same way.
				legendSplitPane.showLegend(legendVisible = show);
			}
		}), BorderLayout.NORTH					);
		// The static flag must be on, and either the mode is Play or the workflow has bounding
		// boxes enabled along with enabled segmentations. E.g. outside Play with bounding boxes
		// disabled, the box stays off even when the flag is on.
		final boolean showBoxFlag = BoundingBoxSelected && (recordMode.equals(BreezeRecorder.RecordMode.Play)
				|| (workflow.getBoundingBoxEnable() && workflow.getAnalyseTree().hasEnableSegmentations()));
		// Test scans get no toggle buttons; the box and border are still set from the flags just
		// below.
		if (!recordMode.isTestScan()) {
			toolbar.addButton("Show object tracking box", "objecttrack", "Show object tracking box", showBoxFlag, selected -> {
				BoundingBoxSelected = selected;
				realtimeVisualizationPanelAddOn.setShowTrackBox(selected);
			}, 98);
			toolbar.addButton("Mark object borders", "objectborder", "Mark object borders", BorderSelected, selected -> {
				BorderSelected = selected;
				realtimeVisualizationPanelAddOn.setShowTrackBorder(selected);
			}, 99
			);
		}
		realtimeVisualizationPanelAddOn.setShowTrackBox(showBoxFlag);
		realtimeVisualizationPanelAddOn.setShowTrackBorder(BorderSelected);
		realtimeVisualizationPanelAddOn.setBlending(toolbar.isBlend());
		// Assigned after the toolbar whose legend callback uses it; the callback only reads it
		// when the toolbar fires.
		legendSplitPane = new BreezeSplitPane.BreezeLegendSplitPane(120);
		// Center
		add(legendSplitPane, BorderLayout.CENTER);

		if (recordMode.isMeasurement()) {
			realtimeVisualizationPanelAddOn.showFps = false;
		}
		legendSplitPane.setLeftComponent(scrollPane = new BreezeScrollPane(realtimeVisualizationPanelAddOn));
		legendSplitPane.setLegend(legend);
	}

	/**
	 * Accepts null: the visualization and legend get null, the legend is hidden and no property is
	 * sent.
	 */
	public void setVariable(RtBasicVariable var) {
		realtimeVisualizationPanelAddOn.setRealtimeVariable(var);
		updateLegend(colorScale, var);
		if (var != null) {
			final String nameAndId = var.getNameAndId();
			TcpManager.getInstance().setProperty("VisualizationVariable", nameAndId, camera.getId());
		}
		if (onChangeCallback != null) onChangeCallback.onChange();
	}

	/**
	 * The legend is shown only for variables that support one, and then only if legendVisible is
	 * set. Category variables get class types; others get a continuous scale with their min and
	 * max.
	 */
	private void updateLegend(VisualisationNode.ColorScale colorScale, RtBasicVariable variable) {
		if (variable != null && variable.supportLegend()) {
			legendSplitPane.showLegend(legendVisible);
			legend.setTitle(variable.toString());
			if (variable instanceof RtCategoryVariable variables) {
				legend.setClassTypes(null, variables.getFactor(), null);
			} else {
				legend.setContinuesType(colorScale, null, (PropertyFactor) variable.getFactor(), null, variable.getMinMax(), null, variable);
			}
		} else {
			legendSplitPane.showLegend(false);
		}
		legend.repaint();
	}

	public void setChangeCallback(VisualizationCallback callback) {
		this.onChangeCallback = callback;
	}

	public void setApplication(CameraHolder camera, RuntimeWorkflow application, RtBasicVariable selectedVarNameAndId, FrameCount targetTime, PixelWidth featureTime) {
		// Set before setVariable below, which uses it for the legend.
		this.colorScale = application.getStreamFormat().getColorScale();
		final List<RtBasicVariable> variables = application.createVariables();
		// Starts the visualization with the first variable, or null when the workflow has none.
		realtimeVisualizationPanelAddOn.init(camera.getReference(), application, variables.isEmpty() ? null : variables.get(0), targetTime, featureTime);
		// The variable the combo box settled on is used so the view and the box agree. A render
		// mode variable is chosen by the render buttons, not listed in the box, and is kept.
		if (setVariables(variables, selectedVarNameAndId, camera) && !(selectedVarNameAndId instanceof RtRenderModeVariable)) {
			// When the box is left empty, the passed-in variable is kept as it was.
			selectedVarNameAndId = (RtBasicVariable) variableComboBox.getSelectedItem();
		}
		setVariable(selectedVarNameAndId);
	}

	public boolean setVariables(List<RtBasicVariable> variables, RtBasicVariable selected, CameraHolder camera) {
		return variableComboBox.setVariables(variables, selected, camera);
	}

	public RtBasicVariable getSelectedVariable() {
		// Reads the visualization's current variable, which can differ from the combo box after a
		// render mode variable is set.
		return realtimeVisualizationPanelAddOn.getVariable();
	}

	public boolean isBlend() {
		return toolbar.isBlend();
	}

	@Override
	public String getType() {
		return "RealtimePanel";
	}

	@Override
	public void showEntry(Object entry, Object loadOptions) {
		//nop
	}

	public void showToolbar(boolean showLocalToolbar) {
		toolbar.setVisible(showLocalToolbar);
	}

	public RuntimeWorkflowRealtimeVisualizationPanel getRealtimePanelAddOn() {
		return realtimeVisualizationPanelAddOn;
	}

	public BreezeScrollPane getScrollPane() {
		return scrollPane;
	}

	@Override
	public boolean contentReady() {
		return true;
	}

	public VisualisationToolbar getToolbar() {
		return toolbar;
	}

	public VariableBreezeComboBox getVariableComboBox() {
		return variableComboBox;
	}
}
