/*
 * Builds the Swing buttons and tool toggles for a model page and runs their actions: marking
 * selected observations as included, excluded, train or test, changing a model's component count,
 * selecting points by density, border distance or spectral similarity, and resetting a data set.
 * Most actions hand their work to BreezeProgressDialog as a ProgressAction whose runAction reads
 * the plot, changes it, then marks the main panel dirty. Arguments typed Object are resolved
 * through getModel and getDataSet, which accept only a PlotViewPanel or a Model. Actions that act
 * on a selection read interaction array 1 and stop with an information message when it holds
 * nothing.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import static se.telsatia.breeze.frontend.common.entry.EntryMainHelper.createButton;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class ModelButtonHelper {
	public static BreezeButton createIncludeButton(
		BreezeMainPanel mainPanel,
		PlotViewPanel modelPlotPanel
	) {
		return createButton("Include", "explore/library_add", () -> {
			setTrainTest(mainPanel, modelPlotPanel, true, false, true);
		});
	}

	public static BreezeButton createIncludeOnlyButton(
		BreezeMainPanel mainPanel,
		PlotViewPanel modelPlotPanel
	) {
		return createButton("includeonly", "Include Only", "explore/add_box", () -> {
			setTrainTest(mainPanel, modelPlotPanel, true, true, true);
		});
	}

	public static BreezeButton createExcludeButton(
		BreezeMainPanel mainPanel,
		PlotViewPanel modelPlotPanel
	) {
		return createButton("Exclude", "explore/remove_selection", () -> {
			setTrainTest(mainPanel, modelPlotPanel, false, false, true);
		});
	}

	public static BreezeButton createTrainButton(
		BreezeMainPanel mainPanel,
		PlotViewPanel modelPlotPanel
	) {
		return createButton("Train", "explore/add_box", () -> {
			setTrainTest(mainPanel, modelPlotPanel, true, false, false);
		});
	}

	public static BreezeButton createTestButton(
		BreezeMainPanel mainPanel,
		PlotViewPanel modelPlotPanel
	) {
		return createButton("Test", "explore/remove_selection", () -> {
			setTrainTest(mainPanel, modelPlotPanel, false, false, false);
		});
	}

	/**
	 * Passes the three flags straight to the plot. The buttons map them as Include (true, false,
	 * true), Include Only (true, true, true), Exclude (false, false, true), Train (true, false,
	 * false) and Test (false, false, false).
	 */
	private static void setTrainTest(
		BreezeMainPanel mainPanel,
		PlotViewPanel modelPlotPanel,
		boolean train,
		boolean only,
		boolean keeptest
	) {
		BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
			@Override
			public void runAction() {
				final AbstractAxisPlot axisPlot = (AbstractAxisPlot) modelPlotPanel.getVisualization().getMainWindow();
				final InteractionArray interactionArray = axisPlot.getInteractionArray(1);
				// The check runs inside runAction, so an empty selection aborts before the plot or
				// the dirty flag is touched.
				assertSelectionMade(interactionArray);

				axisPlot.setTrainTest(getProgressManager(), train, only, keeptest);
				// Clearing afterwards means the next click needs a fresh selection rather than
				// reapplying the old one.
				axisPlot.clearSelection();

				mainPanel.setDirty(true);
			}
		}, "Updating", -1);
	}

	public static BreezeButton createIncludeButtonScatter(
		BreezeMainPanel mainPanel,
		VisualizationInterface visualization
	) {
		return createButton("Include", "explore/library_add", () -> {
			setTrainTestScatter(mainPanel, visualization, true, false);
		});
	}

	public static BreezeButton createIncludeOnlyButtonScatter(
		BreezeMainPanel mainPanel,
		VisualizationInterface visualization
	) {
		return createButton("includeonly", "Include Only", "explore/add_box", () -> {
			setTrainTestScatter(mainPanel, visualization, true, true);
		});
	}

	public static BreezeButton createExcludeButtonScatter(
		BreezeMainPanel mainPanel,
		VisualizationInterface visualization
	) {
		return createButton("Exclude", "explore/remove_selection", () -> {
			setTrainTestScatter(mainPanel, visualization, false, false);
		});
	}

	/**
	 * Same flow as setTrainTest, but it edits the DataSet directly through include, exclude and
	 * applyChanges instead of delegating to the plot.
	 */
	public static void setTrainTestScatter(
		BreezeMainPanel mainPanel,
		VisualizationInterface modelPlotPanel,
		boolean include,
		boolean only
	) {
		BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
			@Override
			public void runAction() {
				final AbstractAxisPlot scatterPlot = (AbstractAxisPlot) modelPlotPanel.getVisualization().getMainWindow();
				final DataSet dataSet = scatterPlot.getDataSet();

				final BreezeProgressManager pManager = getProgressManager();
				final InteractionArray interactionArray = scatterPlot.getInteractionArray(1);
				assertSelectionMade(interactionArray);
				if (include) {
					// For Include Only, the data set's exclude with "obs" runs before the
					// selection is included, so the include is applied on top of that call.
					if (only) dataSet.exclude(pManager, "obs");

					dataSet.include(interactionArray);
				} else {
					dataSet.exclude(interactionArray);
				}

				// include and exclude above only mark rows; applyChanges is what runs them under
				// the progress manager.
				dataSet.applyChanges(pManager);

				scatterPlot.clearSelection();

				mainPanel.setDirty(true);
			}
		}, "Updating", -1);
	}

	/**
	 * Throws ErrorHandler.InformationMessageException when the array is null or hasSelection is
	 * false.
	 */
	private static void assertSelectionMade(InteractionArray interactionArray) {
		if (interactionArray == null || !interactionArray.hasSelection())
			throw new ErrorHandler.InformationMessageException("No selection has been made");
	}

	public static BreezeButton createAddComponentButton(EntryMainPanelInterface mainPanel, Object plotOrModel) {
		return createButton("Add", "explore/exposure_plus_1", () -> {
			changeComponents(mainPanel, plotOrModel, 1);
		});
	}

	public static BreezeButton createSetComponentButton(EntryMainPanelInterface mainPanel, Object plotOrModel) {
		return createButton("Set", "explore/edit", () -> {
			// The current count is read once, when the button is clicked. If the model has 3
			// components and the user enters 5, changeComponents gets a step of 2; entering 3
			// gives a step of 0.
			int currentComp = getModel(plotOrModel).getComponentsInt();

			BreezeActionListener setAction = e -> {
				int setcomp = RtDataFormat.toNumberInt(e.result().toString());

				changeComponents(mainPanel, plotOrModel, setcomp - currentComp);
			};
			BreezeOptionDialog.showDialog(
				mainPanel.getFrame(),
				mainPanel.getPageColor(),
				AbstractBreezeDialog.MessageType.INPUT_OPTION,
				"Set components",
				"Set number of components",
				String.valueOf(currentComp),
				setAction
				);
		});
	}

	public static BreezeButton createRemoveComponentButton(EntryMainPanelInterface mainPanel, Object plotOrModel) {
		return createButton("Remove", "explore/exposure_neg_1", () -> {
			changeComponents(mainPanel, plotOrModel, -1);
		});
	}

	/**
	 * Runs with a cancellable progress dialog. If plotOrModel is neither a PlotViewPanel nor a
	 * Model, getModel returns null and nothing changes, so the panel is not marked dirty.
	 */
	private static void changeComponents(EntryMainPanelInterface mainPanel, Object plotOrModel, int step) {
		BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {
			@Override
			public void runAction() {
				final AbstractModel model = getModel(plotOrModel);
				if (model == null) return;

				model.changeComponent(getProgressManager(), step);
				// Critical values are recomputed after every component change, because they follow
				// from the new component count.
				model.recalculateCriticalValues();

				mainPanel.setDirty(true);
			}
		}, "Updating Components");
	}

	/**
	 * A Model is unwrapped through Model.getEvinceModel before its data set is read. Any other
	 * type yields null.
	 */
	public static DataSet getDataSet(Object referencePlotOrModel) {
		if (referencePlotOrModel instanceof PlotViewPanel) {
			PlotViewPanel plotViewPanel = (PlotViewPanel) referencePlotOrModel;
			return plotViewPanel.getDataSet();
		} else if (referencePlotOrModel instanceof Model) {
			Model model = (Model) referencePlotOrModel;
			return Model.getEvinceModel(model).getDataSet();
		}
		return null;
	}

	/**
	 * Returns null for anything other than a PlotViewPanel or a Model, and callers such as
	 * changeComponents treat that as nothing to do.
	 */
	public static AbstractModel getModel(Object plotOrModel) {
		if (plotOrModel instanceof PlotViewPanel) {
			PlotViewPanel plotViewPanel = (PlotViewPanel) plotOrModel;
			return plotViewPanel.getModel();
		} else if (plotOrModel instanceof Model) {
			Model model = (Model) plotOrModel;
			return Model.getEvinceModel(model);
		}
		return null;
	}

	public static BreezeButton createSelectByDensityButton(
		EntryMainPanelInterface mainPanel,
		PlotViewPanel modelPlotPanel
	) {
		return createButton("By Density", "explore/blur_on", () -> {
			BreezeOptionDialog.showDialog(
				mainPanel.getFrame(),
				mainPanel.getPageColor(),
				AbstractBreezeDialog.MessageType.INPUT_OPTION,
				"Select by density",
				"Enter number of percentage to select",
				"5",
				e -> {
					// The dialog text is parsed as an int. The default "5" gives a percentage of
					// 5, which is widened to double for selectByDensity.
					int percentage = RtDataFormat.toNumberInt(e.result().toString());

					selectByDensity(mainPanel, modelPlotPanel, percentage);
				});
		});
	}

	private static void selectByDensity(EntryMainPanelInterface mainPanel, PlotViewPanel modelPlotPanel, double densityPercentage) {
		BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
			@Override
			public void runAction() {
				// The "density" script command receives the visualization, 1. and the percentage,
				// and its result is cast to Double[] and passed to select as the points to mark.
				Double[] pixel = (Double[]) EvinceScriptCommands.apply(getProgressManager(), new Object[] {
					"density",
					modelPlotPanel.getVisualization(),
					1., densityPercentage
					});
				modelPlotPanel.getVisualization().select(new Object[] { "select", pixel });
			}
		}, "Selecting", -1);
	}

	public static BreezeButton createSelectBorderButton(
		EntryMainPanelInterface mainPanel,
		PlotViewPanel referencePlot,
		boolean train
	) {
		return createButton("Border pixels", "explore/rounded_corner", () -> {
			BreezeOptionDialog.showDialog(
				mainPanel.getFrame(),
				mainPanel.getPageColor(),
				AbstractBreezeDialog.MessageType.INPUT_OPTION,
				"Select border pixels",
				"Enter number of border pixels",
				"1",
				e -> {
					selectBorder(mainPanel, referencePlot, RtDataFormat.toNumberInt(e.result().toString()), train);
				});
		});
	}

	private static void selectBorder(
		EntryMainPanelInterface mainPanel,
		PlotViewPanel referencePlot,
		int pixels,
		boolean train
	) {
		BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
			@Override
			public void runAction() {
				// Every property value is a string. With 1 entered in the dialog, distance becomes
				// "2".
				Properties properties = new Properties();
				properties.put("distance", String.valueOf(pixels + 1)); // +1=Extra border
				properties.put("train", String.valueOf(train));
				properties.put("index", "true");
				properties.put("outeredge", "true");

				// The "shrink" command works on the data set resolved from the reference plot, and
				// its Double[] result becomes the new selection.
				Double[] pixel = (Double[]) EvinceScriptCommands.apply(getProgressManager(), new Object[] {
					"shrink",
					getDataSet(referencePlot),
					properties
					});
				referencePlot.getVisualization().select(new Object[] { "select", pixel });
			}
		}, "Selecting", -1);
	}

	public static BreezeButton createSelectSimilarButton(
		EntryMainPanelInterface mainPanel,
		PlotViewPanel modelPlotPanel
	) {
		return createButton("Similar", "explore/compress", () -> {
			BreezeOptionDialog.showDialog(
				mainPanel.getFrame(),
				mainPanel.getPageColor(),
				AbstractBreezeDialog.MessageType.INPUT_OPTION,
				"Select percent similar",
				"Enter number of percent similar pixels",
				"80",
				e -> {
					selectSimilar(mainPanel, modelPlotPanel, RtDataFormat.toNumber(e.result().toString()));
				});
		});
	}

	/**
	 * Selects every row whose spectral angle to at least one selected row is at most percent/100
	 * radians. The default 80 becomes a threshold of 0.8 rad, about 46 degrees.
	 */
	private static void selectSimilar(EntryMainPanelInterface mainPanel, PlotViewPanel referencePlot, double percent) {
		BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
			@Override
			public void runAction() {
				final DataSet dataSet = getDataSet(referencePlot);
				final AbstractDataMatrix xtr = dataSet.getMatrix(0);
				final InteractionArray selection = (InteractionArray) referencePlot.getVisualization().get("selection");

				// When the visualization reports no selection, nothing is selected and no error is
				// raised.
				if (selection != null) {
					final double p = percent / 100D;
					// A synchronized list is used because RtThreader hands doOp row ranges that
					// may run on more than one thread. For the same reason, the order of the
					// collected rows is not fixed.
					final List<Double> selectList = Collections.synchronizedList(new ArrayList<>());
					new RtThreader() {
						@Override
						protected void doOp(boolean isMainThread, int start, int end) {
							for (int i = start; i < end; i++) {
								// getLastSet is inclusive, so the selected row sitting exactly at
								// that index is compared against too.
								for (int j = selection.getFirstSet(); j <= selection.getLastSet(); j++) {
									if (selection.get(j)) {
										final double sam = getSam(xtr, j, i);
										if (sam <= p) {
											// Row indices are stored offset by one, as Doubles, in
											// the form select receives. The break stops at the
											// first match, so each row is added at most once.
											selectList.add(i + 1.);
											break;
										}
									}
								}
							}
						}
					}.execute(xtr.getN());

					referencePlot.getVisualization().select(new Object[] {
						"select",
						selectList.toArray(new Double[0])
					});
				}
			}
		}, "Selecting", -1);
	}

	/**
	 * Spectral angle between rows index1 and index2 over all getK() columns: acos(dot /
	 * (|a|·|b|)), in radians from 0 to π. Rows (1, 0) and (0, 1) give acos(0) ≈ 1.571, and
	 * identical rows give 0. An all-zero row gives 0/0, so the result is NaN, and NaN <= p is
	 * false in selectSimilar.
	 */
	public static double getSam(AbstractDataMatrix matrix, int index1, int index2) {
		double refMatSum = 0.;
		double refSqSum = 0.;
		double matSqSum = 0.;

		for (int l = 0; l < matrix.getK(); l++) {
			final double ref = matrix.getValue(index1, l);
			final double mat = matrix.getValue(index2, l);
			refMatSum += ref * mat;
			refSqSum += ref * ref;
			matSqSum += mat * mat;
		}
		return Math.acos(refMatSum / Math.sqrt(refSqSum * matSqSum));
	}

	public static BreezeButton createResetButton(
		EntryMainPanelInterface mainPanel,
		VisualizationInterface modelPlotPanel,
		Runnable onClick
	) {
		return createButton("Reset", "explore/restart", () -> {
			// The caller's callback runs first, on the click thread, before the reset work is
			// queued in the progress dialog.
			onClick.run();
			resetDataSet(mainPanel, modelPlotPanel);
		});
	}

	/**
	 * Restores observations from originalObs into the type-1 primary boolean column when a saved
	 * copy exists. Otherwise it sets train and test to 1. and re-excludes zero-variance
	 * observations. Either way it then clears the selection and calls doUpdate.
	 */
	public static void resetDataSet(
		EntryMainPanelInterface mainPanel,
		VisualizationInterface modelPlotPanel
	) {
		BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
			@Override
			public void runAction() {
				final AbstractAxisPlot axisPlot = (AbstractAxisPlot) modelPlotPanel.getVisualization().getMainWindow();
				final DataSet dataSet = axisPlot.getDataSet();

				// A plot without a data set has nothing to restore, so the user gets an
				// information message instead.
				if (dataSet == null) throw new ErrorHandler.InformationMessageException("Cannot reset");

				if (dataSet.originalObs != null) {
					((InnerColumnBoolean) dataSet.getObsDataInfo().getPrimaryColumnByType(1)).setValues(dataSet.originalObs);
					// updateReferences follows setValues so the data set sees the restored column.
					dataSet.updateReferences();
				} else {
					dataSet.setTest(1., null);
					dataSet.setTrain(1., null);
					dataSet.excludeZeroObservationVariances();
				}
				axisPlot.clearSelection();
				dataSet.doUpdate(getProgressManager());

				mainPanel.setDirty(true);
			}
		}, "Updating", -1);
	}

	/**
	 * One ButtonGroup spans both the selection and the zoom toggles, so exactly one selection or
	 * zoom tool is pressed at a time, starting with Free. The zoom Reset button is a plain button
	 * outside the group.
	 */
	public static void addTools(
		AbstractViewPanel panel,
		DefaultSettingsPanel settingsPanel
	) {
		ButtonGroup buttonGroup = new ButtonGroup();
		DefaultSettingsPanel.SectionPanel selectionToolSection = settingsPanel.addSection("Selection");
		selectionToolSection.addComponent(new BreezeToggleButton("Free", "selectionFreehand", buttonGroup, true,
			() -> setSelectionTool(panel, "freehand")));
		selectionToolSection.addComponent(new BreezeToggleButton("Ellipse", "selectionEllipse", buttonGroup, false,
			() -> setSelectionTool(panel, "ellipse")));
		selectionToolSection.addComponent(new BreezeToggleButton("Rect", "selectionRectangle", buttonGroup, false,
			() -> setSelectionTool(panel, "rectangle")));
		selectionToolSection.addComponentLast(new BreezeToggleButton("Pixel", "selectionNormal", buttonGroup, false,
			() -> setSelectionTool(panel, "normal")));

		DefaultSettingsPanel.SectionPanel zoomToolSection = settingsPanel.addSection("Zoom");
		zoomToolSection.addComponent(createButton("Reset", "explore/zoom_all",
			() -> setZoomTool(panel, (byte) -1)));
		zoomToolSection.addComponent(new BreezeToggleButton("In", "explore/zoom_in", buttonGroup, false,
			() -> setZoomTool(panel, (byte) 1)));
		zoomToolSection.addComponent(new BreezeToggleButton("Out", "explore/zoom_out", buttonGroup, false,
			() -> setZoomTool(panel, (byte) 2)));
		zoomToolSection.addComponent(new BreezeToggleButton("Area", "explore/zoom_area", buttonGroup, false,
			() -> setZoomTool(panel, (byte) 0)));
		zoomToolSection.addComponentLast(new BreezeToggleButton("Pan", "explore/pan", buttonGroup, false,
			() -> setZoomTool(panel, (byte) 5)));
	}

	/**
	 * Walks the component tree depth-first, starting with component itself, and applies the tool
	 * to every PlotViewPanel it finds, however deeply it is nested.
	 */
	private static void setZoomTool(JComponent component, byte zoomTool) {
		if (component instanceof PlotViewPanel) {
			PlotViewPanel plotViewPanel = (PlotViewPanel) component;
			plotViewPanel.getVisualization().setZoomTool(zoomTool);
		}
		for (int i = 0; i < component.getComponentCount(); i++) {
			Component comp = component.getComponent(i);
			if (comp instanceof JComponent) {
				JComponent jComponent = (JComponent) comp;
				setZoomTool(jComponent, zoomTool);
			}
		}
	}

	/**
	 * Same recursive walk as setZoomTool, setting the selection tool name on each PlotViewPanel.
	 */
	private static void setSelectionTool(JComponent component, String selectionTool) {
		if (component instanceof PlotViewPanel) {
			PlotViewPanel plotViewPanel = (PlotViewPanel) component;
			plotViewPanel.getVisualization().setSelectionTool(selectionTool);
		}
		for (int i = 0; i < component.getComponentCount(); i++) {
			Component comp = component.getComponent(i);
			if (comp instanceof JComponent) {
				JComponent jComponent = (JComponent) comp;
				setSelectionTool(jComponent, selectionTool);
			}
		}
	}

	/**
	 * Lets the scatter and reset actions accept any holder of an AbstractPlotLayout, not only a
	 * PlotViewPanel.
	 */
	public static interface VisualizationInterface {
		AbstractPlotLayout getVisualization();
	}
}
