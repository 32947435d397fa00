/*
 * Builds an explore view for a workflow's measurements. It shows either an X-ray scatter panel, or
 * a spectral plot above a 2D scatter plot of samples, with plot settings on the right and an
 * interaction preview on the left. showEntry picks the visible plots from the workflow's X-ray
 * flag, hands the chosen plot to the settings panel, and resets the preview and the spectral
 * averages. Right-clicking the scatter plot opens a menu that writes a value of the selected
 * factor into every selected sample, then saves the affected measurements and their workflow. The
 * toolbar buttons and the segmentation panel act on the entry stored by the last showEntry call.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.ThingWithName;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.SegmentationPanel;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotSettingsPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.ExplorePanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.wizard.model.panel.CurveSeparationPanelStep;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.plot.PlotPopupMenu;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectralLayer;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class RecordExplore extends ViewContainer
{
	private final PlotViewPanel viewPanel;
	private final PlotViewPanel spectralPlot;
	private final CurveSeparationPanelStep.CurveSeparationScatterPlots xRayPanel;
	/**
	 * The entry last shown. showEntry compares against it by reference to detect a new entry, and
	 * the save and add buttons, the segmentation callback and the context menu all read it. It is
	 * null until the first showEntry, and while null the context menu adds nothing of its own.
	 */
	private ThingWithName entrydata;
	private final InteractionPreviewPanel previewPanel;
	private final PlotSettingsPanel plotSettingsPanel;
	private final PixelExploreInterface.ComponentSectionPanel componentSectionPanel;
	private SegmentationPanel segmentationPanel;
	
	public RecordExplore(BreezeProgress pManager, EntryMainPanel mainPanel, Workflow workflow)
	{
		super(mainPanel,false);
		
		// The X-ray panel shares the first grid position with the spectral plot; showEntry makes
		// it visible exactly when the spectral and scatter plots are hidden, so the two layouts
		// never show together.
		addViewPanel(xRayPanel=new CurveSeparationPanelStep.CurveSeparationScatterPlots(mainPanel,true),0,0,1,2);
		addViewPanel(spectralPlot=new PlotViewPanel(mainPanel,"Normalised pseudo absorbance spectrum","Spectral","xtraining")
		{
			@Override
			public Properties createProperties()
			{
				Properties properties = super.createProperties();
				properties.put("direction", "rows");
				return properties;
			}
			
			@Override
			public boolean hasInteraction(boolean hasModel)
			{
				//This needs interaction for the header
				return true;
			}
			
			@Override
			public void plotSetup(AbstractPlotLayout _plot)
			{
				super.plotSetup(_plot);

				((QuickSpectralLayer)_plot.getLayer(1)).setShowAverageSpectra(true);
				
				//Add vector line
				Properties properties = new Properties();
				properties.put("width","5");
				
				_plot.setLine(new Object[]{"vector",properties});
			}
		},0,0,1,1,null,1.0,1.0);
		
		viewPanel=new PlotViewPanel(mainPanel,"Explore Measurements","Scatter2D","model")
		{
			@Override
			public void plotSetup(AbstractPlotLayout _plot)
			{
				super.plotSetup(_plot);
				
				//Add legend
				LegendWindow legend = _plot.addLegend(new Object[]{"color","right",new Properties()});
				// Size and position are given as fractions of the plot: 10% wide by 60% high,
				// placed 85% across and 20% down.
				legend.setRelativeSize(0.1,0.6);
				legend.setRelativePosition(0.85,0.2);
				_plot.getLayer(1).setLayerName("Samples");
			}	
			@Override
			public void postSetup(BreezeProgressManager _pManager, AbstractPlotLayout _plot)
			{
				super.postSetup(_pManager,_plot);
				
				// After each setup, the component count from the settings panel is passed to
				// checkAxis, which pulls the X and Y axes apart when both show the same component.
				checkAxis(_plot, componentSectionPanel.updateComponents());
				
			}
			
			@Override
			public void addCustomMenuItems(AbstractPlotLayout _plot, BreezeContextMenu _popupDialog)
			{
				super.addCustomMenuItems(_plot, _popupDialog);
				
				// Menu entries are added only when an entry is shown and a factor is selected in
				// the plot settings; otherwise just the base items appear.
				final Factor category = plotSettingsPanel.getSelectedFactor();
				if ((entrydata==null) || (category==null))
					return;
				
				_popupDialog.addComponent(new BreezeLabel(category.toString()));					
				
				// Property factors get a numeric field. Any other factor is cast to
				// CategoryFactor, so a factor of a third kind would throw here.
				if (category instanceof PropertyFactor)
				{
					BreezeTextField numberInputField = new BreezeTextField();
					numberInputField.setText("");
					numberInputField.setNumberField(true);
					// Focus-loss change events arrive with isFocusLost true, which makes
					// onInputChange close the menu without writing a value.
					numberInputField.addChangeListener((_e) -> onInputChange(_popupDialog, _plot, category, _e, _e.isFocusLost()));
					numberInputField.requestFocus();
					_popupDialog.addComponent(numberInputField);
				}
				else
				{
					CategoryFactor cat = (CategoryFactor) category;
					
					BreezeComboBox cb = new BreezeComboBox(false);
					// Lists the category's existing classes; picking one fires the action listener
					// and writes it at once, passing false so the write always happens.
					cb.setModel(new DefaultComboBoxModel(cat.getClasses().toArray()));
					cb.setRenderer(new SelectMembersPanel.CatClassListCellRenderer());
					cb.addActionListener((_e) -> onInputChange(_popupDialog, _plot, category, _e, false));
					cb.requestFocus();
					_popupDialog.addComponent(cb);
					
					// Free text lets the user enter a class that is not in the list; whatever is
					// typed is written as the value.
					BreezeTextField newClassTextField = new BreezeTextField();
					newClassTextField.setText("New class");
					newClassTextField.addChangeListener((_e) -> onInputChange(_popupDialog, _plot, category, _e, _e.isFocusLost()));
					_popupDialog.addComponent(newClassTextField);
				}
			}
			
		};		
		viewPanel.setName("exploreplot");
		BreezeButton openButton = EntryMainHelper.createOpenMeasurementFromPlotButton(mainpanel, viewPanel);
		viewPanel.addComponent(openButton);
		
		addViewPanel(viewPanel,0,1,1,1,null,1.0,2.0);

		
		//Settings
		setLeftSettingsPanel(previewPanel=new InteractionPreviewPanel(workflow));
		plotSettingsPanel=new PlotSettingsPanel(this,viewPanel,previewPanel,true);	
		componentSectionPanel=plotSettingsPanel.getComponentSectionPanel();
		
		//Actions
		viewPanel.addComponent(EntryMainHelper.createButton("Save","save",() -> PlotPopupMenu.showSaveDialog(viewPanel.getVisualization(),entrydata.getName())));
		viewPanel.addSeparator();
		
		// These buttons appear only on project pages. Both resolve the workflow from the current
		// entry when clicked, not at construction.
		if (mainPanel.getPageType().equals(BreezeType.Project))
		{
			viewPanel.addComponent(EntryMainHelper.createButton("Add Sample model","add2",() -> MeasurementTableInteraction.addNewSegmentation(mainPanel,Workflow.getWorkflow(entrydata))));
			viewPanel.addComponent(EntryMainHelper.createButton("Add Variable or Id","add2",() -> MeasurementTableInteraction.addColumn(mainPanel,Workflow.getWorkflow(entrydata))));
			viewPanel.addSeparator();
		}

		// When the level changed, cached data sets for the entry are dropped first so the redraw
		// rebuilds them; otherwise the same entry is simply shown again, which skips the new-entry
		// reset in showEntry.
		viewPanel.addComponent(segmentationPanel=new SegmentationPanel(BreezeInputFieldHelper.Format.TwoRows,(levelChanged) ->
		{
			if (levelChanged)
			{				
				//Clear objects
				DataSetCache.clear(entrydata);
			}
			
			showEntry(entrydata, null);
		}));
		
	}
	
	/**
	 * Shared handler for all three menu inputs. The value written is the event source's string
	 * form, and the menu is closed in every case.
	 */
	public void onInputChange(BreezeContextMenu _popupDialog, AbstractPlotLayout _plot, Factor _category, ActionEvent _e, boolean _isFocusLost)
	{
		if (!_isFocusLost)
			setSampleValue(_plot, _category, _e.getSource().toString());
		_popupDialog.close(false,null);//Close the dialog
	}
	
	/**
	 * The data source of the plot's first matrix maps selection indices to samples.
	 */
	private void setSampleValue(AbstractPlotLayout _plot, Factor _category, Object _result)
	{
		MeasurementDataSource dataSource =  (MeasurementDataSource) _plot.getPlotInit().getMatrix(0).getCase().getDataSource();
		
		// The HashSet keeps each measurement once. Example: selected indices 4 and 7 both belong
		// to measurement M, so M is saved once.
		Set<Measurement> measurementSaveSet = new HashSet<>();
		InteractionArray selection = (InteractionArray) _plot.get("selection");
		// Only indices between the first and last set bits, inclusive, are visited, and each is
		// tested before use.
		for (int i=selection.getFirstSet(); i<=selection.getLastSet(); i++)
		if (selection.get(i))
		{
			Sample sample = dataSource.getSampleAt(i);
			sample.setSampleVariableOrIdentifier(_category,_result.toString());
			measurementSaveSet.add(sample.measurement());
		}
		// The workflow is saved once, taken from whichever measurement the set yields first. With
		// no selected samples nothing is saved, but the panel is still marked dirty.
		Workflow workflow = null;
		for (Measurement measurement : measurementSaveSet)
		{
			if (workflow==null)
			{
				//Save table
				workflow = measurement.getWorkflow();
				workflow.save();
			}
			
			measurement.save();
		}
		mainpanel.setDirty(true);				
	}
	
	@Override
	public void showEntry(Object entrydata, Object viewdata)
	{	
		//Settings		
		Workflow workflow = Workflow.getWorkflow(entrydata);		
		// A null workflow counts as non-X-ray data, so the spectral and scatter plots are shown.
		boolean xRayData = (workflow!=null && workflow.isXrayData());		
		xRayPanel.setVisible(xRayData);	
		if (xRayData)
			xRayPanel.updateTabs(workflow);
		spectralPlot.setVisible(!xRayData);
		viewPanel.setVisible(!xRayData);
		
		super.showEntry(entrydata, viewdata);
		
		// The settings panel is skipped while unset; otherwise it targets the X-ray panel's plot
		// or the scatter panel, matching what is visible.
		if (plotSettingsPanel!=null )
			plotSettingsPanel.setData((Entry)entrydata, xRayData, (xRayData)?xRayPanel.getPlot():viewPanel);

		// The reset below (preview interaction, preview selection, spectral title) runs only when
		// a different object arrives; repeated calls with the same entry, such as from the
		// segmentation callback, leave it alone.
		if (entrydata!=this.entrydata)
		{	
			// Enable Interaction in preview panel			
			previewPanel.enableInteraction(mainpanel);
			
			this.entrydata=(ThingWithName) entrydata;
			
			//Clear preview
			previewPanel.clearSelection("No selection");
			
			if (workflow!=null)
			{
				Measurement measurement = workflow.getFirstMeasurementWithData();
				spectralPlot.setTitle(ExplorePanel.getSpectralTitle(measurement));
			}
		}
		
		// Segmentations are refreshed on every call, not only when the entry changes.
		segmentationPanel.updateSegmentations(workflow);
		
		//Clear the average spectra of the spectral plot
		AbstractPlotLayout plot = spectralPlot.getVisualization();
		// With no visualization built yet there are no averages to clear.
		if (plot!=null)
		{
			QuickSpectralLayer layer = (QuickSpectralLayer) plot.getLayer(1);
			layer.clearAverageList(true);
		}
				
		//Make sure we always have at least one selection
		onContentReady(() -> (xRayData?xRayPanel.getPlot():spectralPlot).selectFirstRowIfNoSelection());
	}

	@Override
	public boolean showLeftSettingsPanel()
	{
		return true;
	}
	
	@Override
	public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel _holder)
	{
		return plotSettingsPanel;
	}
	
	@Override
	public boolean showRightSettingsPanel()
	{
		return true;
	}
	
	/**
	 * Keeps the scatter plot's X and Y on different components. Below two components nothing is
	 * done. Example: with 3 components and both boxes on the same index, the x range value becomes
	 * 2.0 and the y value 3.0.
	 */
	public static void checkAxis(AbstractPlotLayout _plot, int _components)
	{
		if (_components<2)
			return;
		
		ComboItem xItem = (ComboItem) _plot.getSettingBoxSelectedItem((byte)0);
		ComboItem yItem = (ComboItem) _plot.getSettingBoxSelectedItem((byte)1);
		
		if (xItem.getIndex()==yItem.getIndex())
		{
			_plot.setDataRange(new Object[]{"x","value",_components-1.0});
			_plot.setDataRange(new Object[]{"y","value",(double)_components});
		}
	}
}
