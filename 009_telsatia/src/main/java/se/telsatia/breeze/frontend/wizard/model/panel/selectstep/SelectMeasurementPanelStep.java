/*
 * Lists every measurement that has data from the analyse's sorted groups in a table and lets the
 * user mark which ones are included, either per selected row or spread evenly over the table. The
 * include flags live on the MeasurementClass row objects in column 0, and each change refreshes
 * the left SelectInformationPanel through updateIncludedInformation. enterStep restores the flags
 * from the SampleModel or spreads the analyse's default count. checkValidContent refuses to leave
 * with no rows or nothing included. leaveStep, when the step changed, loads the model's dataset
 * with the included measurements inside a cancellable progress action.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.selectstep;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.analyse.model.SampleModel;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailFile;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.frontend.wizard.model.AbstractModelWizard;
import se.telsatia.map.common.error.ErrorHandler;

public class SelectMeasurementPanelStep extends AbstractViewPanel implements WizardStep
{
	private final SelectInformationPanel selectInformationPanel;
	private final ViewClass viewClass;
	private final Analyse analyse;
	private final SampleModel model;
	
	/**
	 * Column 0 holds the MeasurementClass row object itself, because createVOVector adds it first,
	 * so casting getValueAt(row, includeColumn) yields the object that carries the include flag.
	 */
	final int includeColumn = 0;
	private BreezeTablePanel measurementTablePanel;
	private JLabel propertiesLabel;
	private JPanel propertiesPanel;
	private JTextArea textArea;

	public SelectMeasurementPanelStep(AbstractModelWizard wizard, Analyse analyse, SampleModel model)
	{
		super(wizard);
		this.analyse = analyse;
		this.model = model;
		initComponents();
		viewClass = new ViewClass("Measurements", "Select representative measurements",this);
		textArea.setText("Select representative measurements for segmentation");
		propertiesLabel.setVisible(false);
		measurementTablePanel.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The row model must be set before the row header and the interval listener are added. The
		// listener watches only the include column, so toggling a flag there refreshes the
		// information panel.
		measurementTablePanel.initTable(new SelectMeasurementTableModel(), null,false);
		measurementTablePanel.addRowHeader();
		measurementTablePanel.addIntervalListener(new int[]{includeColumn}, () -> updateIncludedInformation());
		selectInformationPanel = new SelectInformationPanel(true,false,analyse,model);
		// The information panel is filled from the analyse's workflow settings before any row is
		// shown.
		selectInformationPanel.previewSettingsFromWorkflow(Workflow.getWorkflow(analyse));
		setLeftSettingsPanel(selectInformationPanel);
		setRightSettingsPanel(new SelectSamplePanelStep.VariableSettingsPanel(wizard,measurementTablePanel,analyse,model));

		// Groups and then the measurements within each group are sorted, and measurements without
		// data are skipped. The resulting row order is what selectEvenly spreads over and what
		// getIncludedMeasurements returns.
		List<SelectMeasurementPanelStep.MeasurementClass> ms = new ArrayList<>();
		for (AnalyseSpectralGroup ag : MeasurementDataSource.getSortedGroups(analyse.getGroups()))
		{
			for (Measurement m : MeasurementDataSource.getSortedMeasurements(ag))
			{
				if(m.hasData())
				{
					ms.add(new SelectMeasurementPanelStep.MeasurementClass(m));
				}
			}
		}
		// The first row, or null when no measurement has data, is passed along with the list.
		measurementTablePanel.setTableList(ms,ms.isEmpty()?null:ms.get(0));
	}


	
	@Override
	public LeaveResult checkValidContent(WizardControlCallback callback)
	{
		// An empty table gets its own message, because otherwise it would fail the include check
		// with a misleading text.
		if (measurementTablePanel.getTable().getRowCount() == 0)
		{
			BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
					.setTitle("No measurement").setText("No measurements are available"));
			return LeaveResult.Failed;
		}
		if (!hasIncluded())
		{
			BreezeOptionDialog.showDialog(mainpanel, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
					.setTitle("No measurements included").setText("At least one measurement must be included"));
			return LeaveResult.Failed;
		}
		return LeaveResult.Ok;
	}
	
	private boolean hasIncluded()
	{
		// Stops at the first included row, so a long table is scanned only until one flag is
		// found.
		JTable t = measurementTablePanel.getTable();
		for(int r = 0;r<t.getRowCount();r++)
		{
			BreezeIntervalClass obj = (BreezeIntervalClass) t.getValueAt(r, includeColumn);
			if(obj.isIncluded()) return true;
		}
		return false;
	}

	@Override
	public String getType()
	{
		return "PPSelectMeasurementPanel";
	}
	@Override
	public void showEntry(Object selectedEntry, Object selectedSubEntry)
	{
		
	}


	
	private void initComponents()
	{
		textArea = new JTextArea();
		propertiesPanel = new JPanel();
		propertiesLabel = new JLabel();
		measurementTablePanel = new BreezeTablePanel();
		setBackground(new Color(255, 255, 255));
		setLayout(new GridBagLayout());
		JLabel jLabel3 = new JLabel("Description");
		jLabel3.setFont(new Font("Tahoma", 0, 18));
		jLabel3.setForeground(new Color(150, 150, 150));
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 0;
		gridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
		add(jLabel3, gridBagConstraints5);
		textArea.setEditable(false);
		textArea.setColumns(20);
		textArea.setFont(new Font("Tahoma", 0, 18));
		textArea.setLineWrap(true);
		textArea.setRows(1);
		textArea.setText("Text");
		textArea.setWrapStyleWord(true);
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 1;
		gridBagConstraints10.fill = GridBagConstraints.BOTH;
		gridBagConstraints10.insets = new Insets(10, 0, 0, 0);
		add(textArea, gridBagConstraints10);
		propertiesPanel.setOpaque(false);
		propertiesPanel.setLayout(new GridBagLayout());
		propertiesLabel.setFont(new Font("Tahoma", 0, 18));
		propertiesLabel.setForeground(new Color(150, 150, 150));
		propertiesLabel.setText("Measurements");
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = 0;
		gridBagConstraints11.anchor = GridBagConstraints.NORTHWEST;
		propertiesPanel.add(propertiesLabel, gridBagConstraints11);
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.setOpaque(false);
		// Include and Exclude act on the selected rows, not on rows that are already flagged.
		panel.add(EntryMainHelper.createButton("Include", "include", () -> changedIncluded(true)));
		panel.add(EntryMainHelper.createButton("Exclude", "exclude", () -> changedIncluded(false)));
		panel.add(SelectSamplePanelStep.createSeparatorPanel());
		// The dialog proposes the analyse's default sample count, capped at the row count; for
		// example, a default of 20 with 8 rows proposes 8. The entered integer goes straight to
		// selectEvenly, which caps it again.
		panel.add(EntryMainHelper.createButton("Evenly Spread", "checklist_rtl", () -> BreezeOptionDialog.showDialog(mainpanel.getFrame(), AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig().setColor(mainpanel.getPageColor()).setTitle("Select evenly spread").setText("Enter number of measurements to include").setInputObject(String.valueOf(Math.min(analyse.getDefaultNumberOfSamples(), measurementTablePanel.getTable().getRowCount()))).setActionListener(t ->
		{
			selectEvenly(t.getInt());
		}))));
		panel.add(SelectSamplePanelStep.createSeparatorPanel());
		panel.add(EntryMainHelper.createButton("Select all", "selectall", () -> measurementTablePanel.getTable().setRowSelectionInterval(0, measurementTablePanel.getTable().getRowCount() - 1)));
		panel.add(EntryMainHelper.createButton("Deselect all", "deselectall", () -> measurementTablePanel.getTable().clearSelection()));
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.gridx = 0;
		gridBagConstraints12.gridy = 1;
		gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints12.anchor = GridBagConstraints.WEST;
		gridBagConstraints12.insets = new Insets(10, 0, 0, 0);
		propertiesPanel.add(panel, gridBagConstraints12);
		measurementTablePanel.setName("measurementTable");
		measurementTablePanel.setOpaque(false);
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 0;
		gridBagConstraints13.gridy = 2;
		gridBagConstraints13.fill = GridBagConstraints.BOTH;
		gridBagConstraints13.weightx = 1;
		gridBagConstraints13.weighty = 1;
		gridBagConstraints13.insets = new Insets(10, 0, 0, 0);
		propertiesPanel.add(measurementTablePanel, gridBagConstraints13);
		GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
		gridBagConstraints17.gridx = 0;
		gridBagConstraints17.gridy = 2;
		gridBagConstraints17.fill = GridBagConstraints.BOTH;
		gridBagConstraints17.weightx = 1;
		gridBagConstraints17.weighty = 1;
		gridBagConstraints17.insets = new Insets(10, 0, 0, 0);
		add(propertiesPanel, gridBagConstraints17);
	}


	
	/**
	 * Sets the flag on every selected row. It then repaints so the include column shows the new
	 * state, and refreshes the information panel.
	 */
	private void changedIncluded(boolean b)
	{
		for(BreezeIntervalClass bm : (List<BreezeIntervalClass>) measurementTablePanel.getSelectedValues())
		{
			bm.setIncluded(b);
		}
		measurementTablePanel.repaint();
		updateIncludedInformation();
	}
	
	@Override
	protected void cleanUpChild()
	{
		super.cleanUpChild();
	}
	
	// Includes the given number of rows, spread at even steps over the table
	private void selectEvenly(int extracts)
	{
		// Every flag is cleared first, so only the spread rows end up included and earlier choices
		// do not remain.
		JTable t = measurementTablePanel.getTable();
		int size = t.getRowCount();
		for(int i =0;i<size;i++) 
		{
			BreezeIntervalClass m = (BreezeIntervalClass) t.getValueAt(i, includeColumn);
			m.setIncluded(false);
		}
		// The step f is rows per pick, and row i*f is truncated. Example: 10 rows and 4 extracts
		// give f=2.5 and rows 0, 2, 5 and 7. With 3 rows and 5 extracts, the count is capped to 3,
		// f=1 and all rows are included. Because i stays below includedSamples, which is at most
		// size, n stays below size. Zero or negative extracts include nothing.
		int includedSamples = Math.min(size, extracts);
		double f = size/(double)includedSamples;

		for (int i = 0;i<includedSamples;i++) 
		{
			int n = (int)(i*f);
			BreezeIntervalClass m = (BreezeIntervalClass) t.getValueAt(n, includeColumn);
			m.setIncluded(true);
		}
		updateIncludedInformation();
	}
	
	private void updateIncludedInformation()
	{
		selectInformationPanel.updateInformation(measurementTablePanel);
	}

	/**
	 * Returns the included measurements in table order. An empty list means no row is flagged.
	 */
	public ArrayList<Measurement> getIncludedMeasurements()
	{
		JTable t = measurementTablePanel.getTable();
		ArrayList<Measurement> measurements = new ArrayList<>();
		for(int r = 0;r<t.getRowCount();r++)
		{
			MeasurementClass m = (MeasurementClass) t.getValueAt(r, includeColumn);
			if(m.isIncluded())
			{
				measurements.add(m.measurement);
			}
		}
		return measurements;
	}

	
	/**
	 * Builds each row as the MeasurementClass, a thumbnail of the measurement's custom image, and
	 * its parent group, in the same order as the three header titles.
	 */
	private class SelectMeasurementTableModel extends DefaultBreezeTableImpl
	{
		@Override
		public Vector createVOVector(Object vo)
		{
			Vector<Object> objs = new Vector<>();
			MeasurementClass c = (MeasurementClass) vo;
			Measurement m = c.measurement;
			Group g = m.getParent();
			objs.add(c);
			objs.add(new ThumbnailFile(m.getCustomImageFile(), m));
			objs.add(g);
			return objs;
		}

		@Override
		public List<Object> getTableHeader(List groups)
		{
			return Arrays.asList(new Object[] { "Measurement", "Thumbnail", "Group" });
		}

		@Override
		public void putVOIntoFields(Object vo)
		{
			// Selecting a row shows that row's measurement in the information panel, with an empty
			// list as the second argument.
			selectInformationPanel.setData(((SelectMeasurementPanelStep.MeasurementClass) vo).measurement,
					new ArrayList());
		}
	}
	

	@Override
	public void settingsToggled(boolean showLeft, boolean showRight)
	{
		// Only the first selected row is shown when several are selected. Nothing is updated when
		// the selection is empty.
		List selected = measurementTablePanel.getSelectedValues();
		if (selected.size() > 0)
		{
			selectInformationPanel.setData(((SelectMeasurementPanelStep.MeasurementClass) selected.get(0)).measurement,
					new ArrayList());
		}
		// Column widths are recomputed on a later event-queue pass, after the toggled panels have
		// been laid out.
		SwingUtilities.invokeLater(() ->
		{
			measurementTablePanel.updateColumnWidth();
		});
	}

	/**
	 * Row object for one measurement. Its inherited include flag is the per-row choice, and
	 * toString supplies the text shown in the Measurement column.
	 */
	public static class MeasurementClass extends BreezeIntervalClass
	{
		public Measurement measurement;
		public MeasurementClass(Measurement m)
		{
			measurement = m;
		}
		
		@Override
		public String toString() {
			return measurement.toString();
		}
		
		public Measurement getMeasurement() {
			return measurement;
		}
	}
	
	@Override
	public boolean showRightSettingsPanel()
	{
		return false;
	}


	@Override
	public void enterStep()
	{
		// If the model already has an inclusion set, such as from an earlier visit, each row's
		// flag is copied from it. Otherwise the analyse's default number of rows is spread evenly.
		if(model.hasIncludedMeasurements())
		{
			JTable t = measurementTablePanel.getTable();
			for (int i = 0;i<t.getRowCount();i++)
			{
				MeasurementClass mc = (MeasurementClass) t.getValueAt(i,includeColumn);
				mc.setIncluded(model.isMeasurementIncluded(mc.getMeasurement()));
			}
			
		}
		else
		{
			selectEvenly(analyse.getDefaultNumberOfSamples());
		}
		updateIncludedInformation();
		// Deferred so that the information panel and column widths are refreshed after the step is
		// shown.
		SwingUtilities.invokeLater(() -> {
			settingsToggled(true,true);
		});
	}
	
	@Override
	public LeaveResult leaveStep(WizardControlCallback wcc,boolean changed) 
	{
		// When nothing changed, the step is left without reloading the dataset.
		if(changed)
		{
			return WizardPanel.LeaveProgressAction.createWithCancel(getFrame(), wcc, m -> 
	        {
	        	ArrayList<Measurement> measurements = getIncludedMeasurements();
	        	// An empty inclusion aborts the load with an information message instead of
	        	// loading an empty dataset.
	        	if(measurements.isEmpty()) throw new ErrorHandler.InformationMessageException("At least one measurement must be included");
				// The action's argument m is passed through to the model along with the included
				// measurements.
				model.loadDatasetWithMeasurements(m, measurements);
	        } , "Loading measurements");
		}
		return LeaveResult.Ok;
	}
	


	@Override
	public ViewClass getViewClass() {
		return viewClass;
	}
}
