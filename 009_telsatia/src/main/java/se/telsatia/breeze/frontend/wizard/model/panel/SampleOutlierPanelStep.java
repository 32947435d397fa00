/*
 * Builds a wizard step where the user sets outlier thresholds for a SampleModel. It shows a
 * distance-to-model histogram, a Hotelling T2 histogram, a contour image and a settings panel with
 * a checkbox and value field for each criterion. Control listeners write straight into the model
 * and its critical values, then repaint. enterStep recalculates the critical values, syncs the
 * controls from them and registers updateValues as the cut-off callback. The reset button
 * recalculates the critical values inside a progress dialog. All views and controls share the one
 * model passed to the constructor.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.ImageIcon;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.analyse.model.SampleModel;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.FloatWindowContour2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.FloatWindowHistogram;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class SampleOutlierPanelStep extends ViewContainer implements WizardStep {

	private final DefaultSettingsPanel settingsPanel = new DefaultSettingsPanel();
	
	private final DistanceToModelPlot distanceToModelPlot;
	private final TpredHotellingPlot tpredHotellingPlot;
	private final ViewClass viewClass;
	/**
	 * Package-private so the anonymous contour panel and the listeners can read the same model
	 * this step was built with.
	 */
	final SampleModel model;	
	private final PlotViewPanel countourPanel;
	private final BreezeCheckBox dcritCheckBox;
	/**
	 * Starts at 0.0 and only shows real values once enterStep calls updateValues.
	 */
	private final BreezeInputField dcritValueInputField = new BreezeInputField.Number("  Value", 0.0, ""); 
	private final BreezeCheckBox hotellingT2CheckBox;
	private final BreezeInputField hotellingValueInputField = new BreezeInputField.Number("  Value", 0.0, "");
	private final PixelExploreInterface.ComponentSectionPanel componentSectionPanel;
	
	public SampleOutlierPanelStep(final BreezeMainPanel mainpanel, PPClass ppc, SampleModel model) {
		super(mainpanel, false);
		this.model = model;
		this.viewClass = new ViewClass("Critical distance","Set threshold for critical distance",this, ppc);
		// Created before the histogram because the histogram's anonymous postSetup captures it; it
		// is initiated only after the plot exists.
		componentSectionPanel = new PixelExploreInterface.ComponentSectionPanel(settingsPanel);
		// After each setup of this histogram, the component section is refreshed so it matches the
		// freshly loaded plot.
		distanceToModelPlot = new DistanceToModelPlot(mainpanel, "Drag the red line horizontally", true) {
			@Override
			public void postSetup(BreezeProgressManager manager, AbstractPlotLayout layout) {
				super.postSetup(manager, layout);
				componentSectionPanel.updateComponents();
			}
		};
		componentSectionPanel.initiate(mainpanel, distanceToModelPlot);

		tpredHotellingPlot = new TpredHotellingPlot(mainpanel, true);
		DefaultSettingsPanel.SectionPanel section1 = settingsPanel.addSection("Method");
		// Starts checked, but enterStep overwrites the state from the critical values; toggling
		// switches Dcrit on the model and enables the value field only while Dcrit is used.
		dcritCheckBox = new BreezeCheckBox("X Model Distance(Dcrit)", true, (checked) -> {
			model.setDcrit(checked);
			distanceToModelPlot.repaint();
			dcritValueInputField.setEnabled(checked);
		});
		section1.addComponentVertical(dcritCheckBox);
		
		dcritValueInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
		section1.addComponentVertical(dcritValueInputField);
		// Edits go straight into the critical values; the whole main panel is repainted rather
		// than one plot so every view that reads the threshold redraws.
		dcritValueInputField.addChangeListener((event) -> {
			model.getCriticalValues().setDcrit(event.getValue());
			getMainPanel().repaint();
		});
		
		// Starts unchecked and, like the Dcrit box, is re-synced from the critical values in
		// enterStep.
		hotellingT2CheckBox =new BreezeCheckBox("Hotelling T2", false, (checked) -> {
			model.setHotellingT2(checked);
			tpredHotellingPlot.repaint();
			hotellingValueInputField.setEnabled(checked);
		});
		section1.addComponentVertical(hotellingT2CheckBox);		
		hotellingValueInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
		section1.addComponentVertical(hotellingValueInputField);
		hotellingValueInputField.addChangeListener((event) -> {
			model.getCriticalValues().setHotellingT2(event.getValue());
			getMainPanel().repaint();
		});
		
		
		DefaultSettingsPanel.SectionPanel otherOptions = settingsPanel.addSection("Other");
		BreezeButton restartButton = new BreezeButton();
		// Clicking this button runs resetValues, which recalculates the thresholds instead of
		// restoring the fields locally.
		restartButton.setIcon(new ImageIcon(getClass().getResource("/images/explore/restart.png")));//$NON-NLS-1$
		restartButton.setDesc("Reset");
		restartButton.setDescForeground(new Color(110, 110, 110));
		restartButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				resetValues();
			}
		});
		otherOptions.addComponentLast(restartButton);

		// The Information section and its help button are added only when the help feature is
		// turned on.
		if(BreezeFrame.isHelpFeature()) {
			DefaultSettingsPanel.SectionPanel section = settingsPanel.addSection("Information");
			BreezeButton resetbutton = new BreezeButton();
			ImageIcon helpIcon = new ImageIcon(getClass().getResource("/images/help.png"));//$NON-NLS-1$
			resetbutton.setIcon(helpIcon);
			resetbutton.setDesc("Help");
			resetbutton.setDescForeground(new Color(110,110,110));
			resetbutton.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					BreezeOptionDialog.showDialog(getFrame(),
							AbstractBreezeDialog.MessageType.INFORMATION_OPTION
								.createConfig()
								.setColor(mainpanel.getPageColor())
								.setTitle("Help")
								.setText("1. Drag the red line horizontally until Samples are visible below"));
						}
			});
			section.addComponent(resetbutton);
		}
		
		addViewPanel(distanceToModelPlot, 0, 0, 1, 1, new Insets(0, 0, 0, 0));
		addViewPanel(tpredHotellingPlot,0,1,1,1, new Insets(0, 0, 0, 0));

		// Two-colour custom scheme for the prediction layer: colour 1 is the opaque panel
		// background and colour 2 is almost transparent black.
		Color bgColor = BreezeTheme.getInstance().getPanelBackground();
		Properties colorScheme = new Properties();
		colorScheme.setProperty("colorscheme", "[custom]"); //$NON-NLS-1$
		colorScheme.setProperty("colors", "2"); //$NON-NLS-1$//$NON-NLS-2$
		colorScheme.setProperty("color1", "rgba("+bgColor.getRed()+","+bgColor.getGreen()+","+bgColor.getBlue()+",1)");
		colorScheme.setProperty("color2", "rgba(0,0,0,0.01)");		
		colorScheme.setProperty("updatecolors", "false");
		
		// Contour panel over one prediction source and three background sources; its postSetup
		// turns layers 2 onward into RGB channels and layer 1 into the prediction overlay.
		countourPanel = new PlotViewPanel(mainpanel, "until Samples are visible below", "Contour2D",  new String[]{
				"model_ObsDMXpred", "background","background", "background"}) { //$NON-NLS-1$
		
			@Override
			public void postSetup(BreezeProgressManager manager, AbstractPlotLayout layout) {
				// Assumes the main window of a Contour2D layout is a FloatWindowContour2D; any
				// other type throws ClassCastException.
				FloatWindowContour2D window = (FloatWindowContour2D)layout.getMainWindow();
				window.clearSelectionList();
				
				int[] defaultWaveIndices = calculateDefaultBand(model);
				
				// This loop reads defaultWaveIndices[i] for i up to 2 at most. With fewer than
				// three wavelengths, calculateDefaultBand returns a shorter array and only that
				// many RGB layers are set up.
				for (int i = 0; i < defaultWaveIndices.length; i++) {
					// Offset by 2 so the first band goes to layer 2, keeping layer 1 free for the
					// prediction overlay set below.
					AbstractAxisLayer axisLayer = layout.getLayer(2+i);
					axisLayer.getPlotInit().ccolorindex = Plot_GUI.getCsh().getRgbIndex(i);
					axisLayer.setLayerName(Plot_GUI.RGB_NAMES[i]);

					Properties pp = new Properties();
					pp.setProperty("colorscheme", Plot_GUI.RGB_NAMES[i]); //$NON-NLS-1$
					// Tells the colour step whether the data is absorbance, taken from the layout.
					pp.put("forcereflectance",String.valueOf(layout.isAbsorbanceData()));
					axisLayer.setColor(new Object[] {"amplitude", pp});
				
					// Selects the matrix band at the chosen wavelength index as this channel's
					// data.
					axisLayer.setDataRange(new Object[] {"range", "matrix", (double) defaultWaveIndices[i], pp});
				}				

				// Layer 1 is coloured by prediction category with the two-colour scheme built in
				// the constructor.
				AbstractAxisLayer axisLayer = layout.getLayer(1.0);
                axisLayer.setColor(new Object[]{"predictioncategory", 1.0, colorScheme});				
			}
			
			// Picks up to three band indices. With more than 10 wavelengths they are spread at
			// quarter steps: 20 wavelengths give pos 5 and indices 5, 10, 15. Otherwise the first
			// bands are used: 8 give 0, 1, 2, and 2 give 0, 1. Zero wavelengths give an empty
			// array and no RGB layers.
			private int[] calculateDefaultBand(SampleModel model) {
				final int count = model.getWavelengthCount();
				int[] defaultWaveIndices = new int[Math.min(count, 3)];
				
				for (int i = 0; i < defaultWaveIndices.length; i++) {
					if (count > 10) {
						final int pos = count / 4;
						defaultWaveIndices[i] = pos*i + pos;
					} else {
						defaultWaveIndices[i]= i;
					}
				}
				return defaultWaveIndices;
			}


			@Override
			public boolean supportChange() {
				return false;
			}

			@Override
			public boolean hasInteraction(boolean imports) {
				return false;
			}
		};
		addViewPanel(countourPanel, 1, 0, 1, 2);
	}

	/**
	 * Recalculates the critical values inside a progress dialog, reaching the model through the
	 * histogram's data tree, which must be a ModelMatrix.
	 */
	private void resetValues() {
		ProgressAction action = new ProgressAction() {

			@Override
			public void runAction() throws Exception {
				((ModelMatrix)distanceToModelPlot.getVisualization().getPlotInit().getDataTreeInterface()).getModel().recalculateCriticalValues();
				// Marks the main panel dirty once the recalculation has finished inside the
				// action.
				mainpanel.setDirty(true);
			}			
		};
		BreezeProgressDialog.startProgress(getFrame(), action, "Resetting critical values", -1);
	}
		
	@Override
	public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel entrySettingsPanel) {
		return settingsPanel;
	}
	
	@Override
	public boolean showRightSettingsPanel() {
		return true;
	}
	
	@Override
	public void enterStep() {
		// Marks the contour content as not ready before the critical values are recalculated
		// below.
		countourPanel.getVisualization().setContentReady(false);
		ModelProperties.CriticalValues criticalValues = model.getCriticalValues();
		// Recalculated first so that the checkboxes and fields below reflect current thresholds.
		criticalValues.recalculate();
		
		dcritCheckBox.setSelected(criticalValues.isDcrit());
		// Enabled state is set explicitly from the checkbox so the field matches it whether or not
		// setSelected runs the listener.
		dcritValueInputField.setEnabled(dcritCheckBox.isSelected());
		
		hotellingT2CheckBox.setSelected(criticalValues.isHotellingT2());
		hotellingValueInputField.setEnabled(hotellingT2CheckBox.isSelected());

		// Registering the callback lets later cut-off changes refresh the fields; the direct call
		// fills them right away.
		criticalValues.setCutOffCallback(this::updateValues);
		updateValues();
	}
	
	private void updateValues() {
		ModelProperties.CriticalValues criticalValues = model.getCriticalValues();		
		dcritValueInputField.setValue(RtDataFormat.toString(criticalValues.getDcrit(), 4));
		hotellingValueInputField.setValue(RtDataFormat.toString(criticalValues.getHotellingT2(), 4));
	}

	@Override
	public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback callback, boolean steppingForward) {
		// No validation: leaving is always allowed in either direction.
		return WizardStep.LeaveResult.Ok;
	}

	@Override
	public ViewClass getViewClass() {
		return viewClass;
	}

	/**
	 * Histogram of two sources, model_ObsDMXpred and model_ObsDMX. Layer 1 is drawn black with the
	 * dcrit statistic, whose editability comes from the constructor flag. Layer 2 is light gray.
	 * The x range is set from the model's component count.
	 */
	public static class DistanceToModelPlot extends PlotViewPanel {

		private final boolean editable;

		public DistanceToModelPlot(EntryMainPanelInterface mainPanel, String title, boolean editable) {
			super(mainPanel, title, "Histogram", new String[] {
					"model_ObsDMXpred", "model_ObsDMX"});
			this.editable = editable;
			// The name "histogram" lets this panel be told apart from its sibling plots.
			setName("histogram");
		}	

		@Override
		public void plotSetup(AbstractPlotLayout layout) {
			super.plotSetup(layout);
			FloatWindowHistogram histogram = (FloatWindowHistogram)layout.getMainWindow();
			// Built-in histogram statistics are turned off; the dcrit statistic set in postSetup
			// takes their place.
			histogram.setCalculateStatistics(false);
		}
		
		@Override
		public void postSetup(BreezeProgressManager manager, AbstractPlotLayout layout) {
			super.postSetup(manager, layout);
			ModelMatrix modelMatrix = (ModelMatrix)layout.getPlotInit().getDataTreeInterface();
			AbstractModel model = modelMatrix.getModel();
			
			// Layer indices are doubles because getLayer is called with a double here; the loop
			// visits exactly layers 1.0 and 2.0.
			for (double i = 1; i <=2; i++) {
				AbstractAxisLayer axisLayer = layout.getLayer(i);
				if (i == 1) {
					
					final Properties pp = new Properties();
					pp.put("editable", Boolean.toString(editable));
					
					axisLayer.setStatistics(new Object[] {"dcrit", pp});
					axisLayer.setColor(new Object[] {"fixed", "black"});
				} else {
					axisLayer.setColor(new Object[] {"fixed", "lightgray"});
				}
			}
			// The x data range uses the fitted model's component count, read from the ModelMatrix
			// behind the plot.
			layout.setDataRange(new Object[] {"x", "value", model.getComponents()});
		}

		@Override
		public boolean hasInteraction(boolean imports) {
			return false;
		}
	}

	/**
	 * Same layout as DistanceToModelPlot, for the sources model_hotellingt2pred and
	 * model_hotellingt2. Layer 1 carries the hotellingt2 statistic in black and layer 2 is light
	 * gray.
	 */
	public static class TpredHotellingPlot extends PlotViewPanel {

		private final boolean editable;

		public TpredHotellingPlot(EntryMainPanelInterface mainPanel, boolean editable) {
			super(mainPanel, "Hotelling T2", "Histogram", new String[] {
					"model_hotellingt2pred", "model_hotellingt2"});
			this.editable = editable;
		}

		@Override
		public void plotSetup(AbstractPlotLayout layout) {
			super.plotSetup(layout);
			FloatWindowHistogram histogram = (FloatWindowHistogram)layout.getMainWindow();
			// Built-in statistics are turned off so only the hotellingt2 statistic added in
			// postSetup is shown.
			histogram.setCalculateStatistics(false);
		}
	
		@Override
		public void postSetup(BreezeProgressManager manager, AbstractPlotLayout layout) {
			super.postSetup(manager, layout);
			ModelMatrix modelMatrix = (ModelMatrix)layout.getPlotInit().getDataTreeInterface();
			AbstractModel model = modelMatrix.getModel();
			
			// Visits exactly layers 1.0 and 2.0; only layer 1 gets the editable statistic.
			for (double i = 1; i <=2; i++) {
				AbstractAxisLayer axisLayer = layout.getLayer(i);
				if (i == 1) {
					final Properties pp = new Properties();
					pp.put("editable", Boolean.toString(editable));
					
					axisLayer.setStatistics(new Object[] {"hotellingt2", pp});
					axisLayer.setColor(new Object[] {"fixed", "black"});
				} else {
					axisLayer.setColor(new Object[] {"fixed", "lightgray"});
				}
			}
			layout.setDataRange(new Object[] {"x", "value", model.getComponents()});		
		}
		
		@Override
		public boolean hasInteraction(boolean imports) {
			return false;
		}
	}
}
