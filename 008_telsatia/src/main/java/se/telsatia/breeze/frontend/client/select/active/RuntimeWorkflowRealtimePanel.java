/*
 * Builds the realtime view for one camera: a toolbar on top with a variable combo box and toggle
 * buttons, and a split pane below with the visualization in a scroll pane and a legend beside it.
 * Every variable choice, from the combo box or from setApplication, goes through setVariable.
 * setVariable passes the variable to the visualization panel, refreshes the legend, sends its name
 * as the "VisualizationVariable" property for the camera id, and fires the change callback. The
 * tracking-box, border and legend toggles live in static fields, so the last choice carries over
 * to panels built later. setApplication initialises the visualization panel and fills the combo
 * box once the workflow is known.
 */
package se.telsatia.breeze.frontend.client.select.active;

import java.awt.BorderLayout;
import java.util.List;

import lombok.Getter;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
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
	protected final RuntimeWorkflowRealtimeVisualizationPanel realtimeVisualizationPanelAddOn;
	private final VisualisationToolbar toolbar;
	private final LegendPanel legend = new LegendPanel();
	private BreezeScrollPane scrollPane;
	/**
	 * Starts as a non-workflow default until setApplication replaces it with the workflow stream
	 * format's scale, and updateLegend uses it for continuous variables.
	 */
	private VisualisationNode.ColorScale colorScale = new VisualisationNode.ColorScale("jet", false);
	private VisualizationCallback onChangeCallback;
	private final BreezeSplitPane.BreezeLegendSplitPane legendSplitPane;
	/**
	 * Static, so these toggles are shared by every instance and outlive a rebuilt panel: the box
	 * starts on, the border starts off, and the legend starts hidden.
	 */
	private static boolean BoundingBoxSelected = true;
	private static boolean BorderSelected = false;
	private static boolean legendVisible;
	protected final BreezeRecorder.RecordMode recordMode;
	@Getter
	protected final CameraHolder camera;

	public RuntimeWorkflowRealtimePanel(BreezeMainPanel main, Workflow workflow, BreezeRecorder.RecordMode recordMode, CameraHolder camera) {
		super(main);
		this.recordMode = recordMode;
		this.camera = camera;
		setOpaque(false);
		setLayout(new BorderLayout());
		realtimeVisualizationPanelAddOn = new RuntimeWorkflowRealtimeVisualizationPanel(recordMode);
		realtimeVisualizationPanelAddOn.setInfoText(new CameraPanelInfoText(""));
		add(toolbar = new VisualisationToolbar(camera.getName(), variableComboBox = new VariableBreezeComboBox(),
				new VisualisationToolbar.ToolbarCallback() {
					@Override
					public void itemChanged(Object value) {
						// isUpdating is true while setVariables refills the box, so the item
						// events fired by that refill never reach setVariable; setApplication sets
						// the variable itself once afterwards.
						if (!variableComboBox.isUpdating() && value instanceof RtBasicVariable variable) {
							setVariable(variable);
						}
					}

					@Override
					public void blend(boolean blend) {
						realtimeVisualizationPanelAddOn.setBlending(blend);
						// The blend state is also sent for this camera id as the string "true" or
						// "false".
						TcpManager.getInstance().setProperty("VisualizationBlend", String.valueOf(blend), camera.getId());
						if (onChangeCallback != null) {
							onChangeCallback.onChange();
						}
					}

					@Override
					public void legend(boolean active) {
						// Saving the toggle in the static field lets updateLegend restore it
						// whenever a variable that has a legend is chosen.
						legendSplitPane.showLegend(legendVisible = active);
					}
				}), BorderLayout.NORTH);
		// The box shows only if the stored toggle is on and either the mode is Play or the
		// workflow enables bounding boxes and has enabled segmentations. For example, toggle on, a
		// mode other than Play and bounding boxes disabled gives false.
		boolean showBoundingBox = BoundingBoxSelected && (recordMode.equals(BreezeRecorder.RecordMode.Play)
				|| workflow.getBoundingBoxEnable() && workflow.getAnalyseTree().hasEnableSegmentations());
		// Test scans get neither button, but the values computed here are still applied below.
		if (!recordMode.isTestScan()) {
			toolbar.addButton("Show object tracking box", "objecttrack", "Show object tracking box",
					showBoundingBox, selected -> {
						// Writing back to the static field makes this choice the starting state
						// for later panels.
						BoundingBoxSelected = selected;
						realtimeVisualizationPanelAddOn.setShowTrackBox(selected);
					}, 'b');
			toolbar.addButton("Mark object borders", "objectborder", "Mark object borders",
					BorderSelected, selected -> {
						BorderSelected = selected;
						realtimeVisualizationPanelAddOn.setShowTrackBorder(selected);
					}, 'c');
		}
		// Applied directly, so the initial display is right even in test scans, which have no
		// buttons.
		realtimeVisualizationPanelAddOn.setShowTrackBox(showBoundingBox);
		realtimeVisualizationPanelAddOn.setShowTrackBorder(BorderSelected);
		realtimeVisualizationPanelAddOn.setBlending(toolbar.isBlend());
		add(legendSplitPane = new BreezeSplitPane.BreezeLegendSplitPane(120), BorderLayout.CENTER);
		// Measurement mode turns off the frames-per-second display.
		if (recordMode.isMeasurement()) {
			realtimeVisualizationPanelAddOn.showFps = false;
		}
		legendSplitPane.setLeftComponent(scrollPane = new BreezeScrollPane(realtimeVisualizationPanelAddOn));
		legendSplitPane.setLegend(legend);
	}

	/**
	 * Null is accepted: the visualization gets null and the legend is hidden, no property is sent,
	 * and the callback still fires.
	 */
	public void setVariable(RtBasicVariable variable) {
		realtimeVisualizationPanelAddOn.setRealtimeVariable(variable);
		updateLegend(colorScale, variable);
		if (variable != null) {
			String name = variable.getNameAndId();
			TcpManager.getInstance().setProperty("VisualizationVariable", name, camera.getId());
		}
		if (onChangeCallback != null) {
			onChangeCallback.onChange();
		}
	}

	private void updateLegend(VisualisationNode.ColorScale currentColorScale, RtBasicVariable variable) {
		// The legend shows only for variables that support one, and then it follows the user's
		// toggle. A CategoryFactor gives class entries. Any other factor is cast to PropertyFactor
		// and drawn as a continuous range from the given color scale and the variable's min/max.
		if (variable != null && variable.supportLegend()) {
			legendSplitPane.showLegend(legendVisible);
			legend.setTitle(variable.toString());
			if (variable.getFactor() instanceof CategoryFactor categoryFactor) {
				legend.setClassTypes(null, categoryFactor, null);
			} else {
				legend.setContinuesType(currentColorScale, null, (PropertyFactor) variable.getFactor(), null, variable.getMinMax(), null, variable);
			}
		} else {
			legendSplitPane.showLegend(false);
		}
		legend.repaint();
	}

	public void setChangeCallback(VisualizationCallback callback) {
		this.onChangeCallback = callback;
	}

	public static interface VisualizationCallback {
		void onChange();
	}

	public void setApplication(CameraHolder camera, RuntimeWorkflow workflow, RtBasicVariable var, FrameCount ffc,
			PixelWidth modelWidth) {
		// Replaced before setVariable runs, so the legend uses the workflow's scale.
		colorScale = workflow.getStreamFormat().getColorScale();
		List<RtBasicVariable> variableList = workflow.createVariables();
		// The first created variable is the default for init, or null when the workflow creates
		// none.
		RtBasicVariable defaultMainVisualisation = variableList.isEmpty() ? null : variableList.get(0);
		realtimeVisualizationPanelAddOn.init(camera.getReference(), workflow, defaultMainVisualisation, ffc, modelWidth);
		// This is false when the list is empty; var is then used as passed, possibly null.
		boolean defaultSet = setVariables(variableList, var, camera);
		// Take the one the combo box chose, which is the given variable, the stored server choice or
		// else the last item. A render mode variable is chosen by the render buttons, not listed in
		// the box, and is kept.
		if (defaultSet && !(var instanceof RtRenderModeVariable)) {
			var = (RtBasicVariable) variableComboBox.getSelectedItem();
		}
		setVariable(var);
	}

	public boolean setVariables(List<RtBasicVariable> variableList, RtBasicVariable var, CameraHolder camera) {
		return variableComboBox.setVariables(variableList, var, camera);
	}

	public RtBasicVariable getSelectedVariable() {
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
	public void showEntry(Object entry, Object param) {
	}

	public RuntimeWorkflowRealtimeVisualizationPanel getRealtimePanelAddOn() {
		return realtimeVisualizationPanelAddOn;
	}

	public BreezeScrollPane getScrollPane() {
		return scrollPane;
	}

	public void showToolbar(boolean visible) {
		toolbar.setVisible(visible);
	}

	public VisualisationToolbar getToolbar() {
		return toolbar;
	}

	public VariableBreezeComboBox getVariableComboBox() {
		return variableComboBox;
	}

	@Override
	public boolean contentReady() {
		return true;
	}

	public static class VariableBreezeComboBox extends BreezeComboBox {
		private boolean updating = false;

		public VariableBreezeComboBox() {
			setName("visualizationVariables");
		}

		/**
		 * Refills the box and picks a selection. The name to match comes from var or, if var is
		 * null, from the camera's stored "VisualizationVariable" property. For example, with items
		 * [A, B, C], a name matching B selects B and no match selects C, the last item. Returns
		 * false when the box ends up empty. If several items share the name, the last one wins.
		 */
		public boolean setVariables(List<RtBasicVariable> variableList, RtBasicVariable var, CameraHolder camera) {
			try {
				updating = true;
				RtBasicVariable defaultSet = null;
				String currentName = var != null ? var.getNameAndId() : TcpManager.getInstance().getProperty(camera.getReference(), "VisualizationVariable", false);
				removeAllItems();
				for (RtBasicVariable basicVariable : variableList) {
					if (currentName != null && currentName.equals(basicVariable.getNameAndId())) {
						defaultSet = basicVariable;
					}
					addItem(basicVariable);
				}
				if (getItemCount() <= 0) {
					return false;
				}
				// Clearing first means the selection below is always a real change for listeners,
				// even when that item was already selected.
				setSelectedItem(null);
				if (defaultSet != null) {
					setSelectedItem(defaultSet);
				} else {
					setSelectedIndex(getItemCount() - 1);
				}
				return true;
			} finally {
				// Reset in finally, so an exception while filling cannot leave the box ignoring
				// user selections.
				updating = false;
			}
		}

		public boolean isUpdating() {
			return updating;
		}

		/**
		 * Matches on toString, not getNameAndId, and returns the first matching index, or -1 when
		 * none matches.
		 */
		public int getItemIndex(String name) {
			for (int i = 0; i < getItemCount(); i++) {
				if (getItemAt(i) instanceof RtBasicVariable variable) {
					if (variable.toString().equals(name)) {
						return i;
					}
				}
			}
			return -1;
		}
	}
}
