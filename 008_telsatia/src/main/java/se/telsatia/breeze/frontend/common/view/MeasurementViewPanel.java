/*
 * Shows one Measurement in a Swing panel: a name field that renames it, a sortable multi-select
 * table of its samples, a preview panel on the left and table settings on the right. showEntry is
 * the entry point. It stores the measurement and compares the measurement's and workflow's change
 * counters with the last values it saw. It then reloads the table and preview on the event thread
 * only when something differs. Table selection changes go through TableHelper, whose one-shot
 * timer pushes the selected samples to the preview. addComponent places the toolbar buttons built
 * in the constructor into the main panel.
 */
package se.telsatia.breeze.frontend.common.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import lombok.Getter;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.client.RecordingsPanel;
import se.telsatia.breeze.frontend.common.BreezeTextComponentAncestor;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
import se.telsatia.breeze.frontend.common.view.preview.PreviewPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTableModel;
import se.telsatia.breeze.frontend.main.record.panel.EditMeasurementTableInteraction;
import se.telsatia.breeze.frontend.main.record.panel.MeasurementTableInteraction;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.register.RegInfo;

public class MeasurementViewPanel extends AbstractViewPanel implements BreezeTextComponentAncestor
{
	/**
	 * Stays null until showEntry receives a Measurement, and is reset to null when showEntry gets
	 * any other object; the rename listener and the add buttons read it when they fire.
	 */
	@Getter private Measurement measurement;
	
	/**
	 * Null when the main panel is a RecordingsPanel.RecordingsMeasurementPanel, in which case
	 * addComponent leaves it out of the toolbar.
	 */
	private final JComponent applyChangesButton;
	private final TableHelper tableHelper;
	private final BreezeButton evinceButton;
	private final PreviewPanel previewPanel;
	private final EditMeasurementTableInteraction.TableSettingsPanel tableSettingsPanel;
	private final BreezeInputField nameTextField = new BreezeInputField("Name", "", "",BreezeInputFieldHelper.Format.OneRow);
	
	@Getter private final BreezeTablePanel sampleTablePanel = new BreezeTablePanel();

	/**
	 * Both buttons are created only on Project pages, and the sample button also needs the
	 * application feature; otherwise they stay null and addComponent skips them.
	 */
	private BreezeButton addSampleButton;
	private BreezeButton addColumnButton;
	
	/**
	 * Last seen change counters, starting at 0; e.g. if the measurement's counter moves from 3 to
	 * 4 between showEntry calls, the table is reloaded even for the same measurement object.
	 */
	private int changeIndex;
	private int workflowIndex;
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public MeasurementViewPanel(EntryMainPanel mainPanel, Workflow workflow)
	{
		super(mainPanel);
		setBackground(new java.awt.Color(255, 255, 255));
		setLayout(new GridBagLayout());
		JLabel jLabel1 = new JLabel();
		jLabel1.setFont(new Font("Tahoma", 0, 14));
		jLabel1.setForeground(new Color(150, 150, 150));
		jLabel1.setText(ResourceBundle.getBundle("i18n/Language_ENG").getString("Identifier"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		add(jLabel1, gridBagConstraints);
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.fill = GridBagConstraints.BOTH;
		gridBagConstraints2.anchor = GridBagConstraints.NORTH;
		gridBagConstraints2.insets = new Insets(5, 0, 0, 0);
		add(panel, gridBagConstraints2);
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		// Rows are taken from the current component count, so the name field lands in row 0 and
		// each later addition stacks below it.
		gridBagConstraints4.gridy = panel.getComponentCount();
		gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints4.insets = new Insets(10, 20, 10, 10);
		panel.add(nameTextField, gridBagConstraints4);
		nameTextField.setName("measurementName");
		nameTextField.setMinlength(1);
		// Validates the typed name before renaming, then shows a toast, repaints the entry list
		// and updates the title.
		nameTextField.addChangeListener(evt -> 
		{
			try
			{
				String name = nameTextField.getValue();
				FileHelper.checkValidNameOrThrow(name);
				measurement.rename(name);
				ToastHandler.getInstance().showToast(mainPanel.getFrame(), "Renamed");
				mainPanel.repaintEntryList();
				mainPanel.setFormatedTitle(measurement);
			}
			catch (FileAlreadyExistsException exception)
			{
				// Both names are read before setText restores the old one, so the dialog and log
				// report the rejected name rather than the reverted one.
				String oldName = measurement.getName();
				String newName = nameTextField.getValue();
				nameTextField.setText(oldName);
				BreezeOptionDialog.showDialog(getFrame(), AbstractBreezeDialog.MessageType.ERROR_OPTION
						.createConfig()
						.setColor(mainpanel.getPageColor())
						.setTitle("Rename failed")
						.setText("'" + newName + "' already exists.\n\nPlease choose another name and try again"));
				
				Logg.debug("Renamed failed (the file '" + newName + "' already exists)");
			}
			catch (IOException exception)
			{
				Logg.error("Rename failed", exception);
				// Other I/O failures are logged and rethrown unchecked, so they leave the listener
				// instead of being swallowed.
				throw new RuntimeException(exception);
			}
		});
		nameTextField.setTriggerChangeOnCross(false);
		nameTextField.setEmptyText("Enter value");
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridy = panel.getComponentCount();
		gridBagConstraints5.weightx = 1.0;
		gridBagConstraints5.weighty = 1.0;
		// An empty label with weight 1.0 in both directions takes the spare space, keeping the
		// name field pinned at the top of the panel.
		panel.add(new JLabel(""), gridBagConstraints5);
		JLabel jLabel5 = new JLabel();
		jLabel5.setFont(new Font("Tahoma", 0, 14));
		jLabel5.setForeground(new Color(150, 150, 150));
		jLabel5.setText("Samples");
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 2;
		gridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints6.insets = new Insets(5, 0, 0, 0);
		add(jLabel5, gridBagConstraints6);
		sampleTablePanel.setOpaque(false);
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridy = 3;
		gridBagConstraints3.fill = GridBagConstraints.BOTH;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.weighty = 1.0;
		gridBagConstraints3.insets = new Insets(5, 0, 0, 0);
		add(sampleTablePanel, gridBagConstraints3);
		previewPanel = new PreviewPanel(workflow);
		previewPanel.setSettingsViewPanel(this);
		tableSettingsPanel = new EditMeasurementTableInteraction.TableSettingsPanel(mainPanel);
		sampleTablePanel.setSortable(true);
		sampleTablePanel.setAbstractViewPanel(this);
		// TableHelper's valueChanged drives preview updates from table selection; it is kept so
		// showEntry can set its root workflow.
		sampleTablePanel.initTable(tableHelper = new TableHelper(), null, false);
		sampleTablePanel.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sampleTablePanel.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
		sampleTablePanel.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());
		sampleTablePanel.setVisualisationNode(workflow, null);
		sampleTablePanel.addPreviewColumnListener(previewPanel);
		// Opens whatever entries are selected in the main panel, not necessarily the measurement
		// shown here.
		evinceButton = EntryMainHelper.createButton("Open in Evince", "Evince_24", () -> EvinceHelper.startEvince(getMainPanel().getSelectedEntries()));
		if (mainPanel instanceof RecordingsPanel.RecordingsMeasurementPanel)
		{
			applyChangesButton = null;
		}
		else
		{
			// The apply action hands its own progress manager to applyChangesOnPanel.
			applyChangesButton = EntryMainHelper.createApplyButton(mainPanel, new ProgressAction()
			{
				@Override
				public void runAction()
				{
					MeasurementViewPanel.this.applyChangesOnPanel(getProgressManager());
				}
			});
		}
		sampleTablePanel.addCellAdjustmentButtons(sampleTablePanel.getToolBarPanel(), mainPanel, true);
		if (mainPanel.getPageType().equals(BreezeType.Project))
		{
			if (RegInfo.isApplicationFeature())
			{
				// The workflow is looked up from the measurement at click time, so the button acts
				// on whichever measurement is shown then.
				addSampleButton = EntryMainHelper.createButton("Add Sample model", "material/tab_new_right", () -> MeasurementTableInteraction.addNewSegmentation(mainPanel, Workflow.getWorkflow(measurement)));
				// The AnalyseTree access right is checked once, at construction.
				addSampleButton.setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree));
			}
			addColumnButton = EntryMainHelper.createButton("Add Variable or Id", "material/variable_add", () -> MeasurementTableInteraction.addColumn(mainPanel, Workflow.getWorkflow(measurement)));
		}
		setLeftSettingsPanel(previewPanel);
		setRightSettingsPanel(tableSettingsPanel);
		panel.setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
	}
	
	public void OpenInEvince()
	{
		EvinceHelper.startEvince(getMainPanel().getSelectedEntries());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void applyChangesOnPanel(BreezeProgressManager progressManager)
	{
		// The main panel must be an EntryMeasurementPanel here, otherwise the cast throws
		// ClassCastException; the preview selection is cleared with a status message before
		// changes are applied.
		EntryMeasurementPanel entryMeasurementPanel = (EntryMeasurementPanel) mainpanel;
		previewPanel.clearSelection("Applying changes");
		entryMeasurementPanel.applyChangesRealtime( progressManager);
	}
	
	@Override
	public int getSegmentationLevel()
	{
		// Returns 0 when there is no measurement or it has no workflow.
		if (measurement != null)
		{
			Workflow workflow = measurement.getWorkflow();
			if (workflow != null)
			{
				return workflow.getSegmentationLevel();
			}
		}
		return 0;
	}

	@Override
	public void addComponent(BreezeMainPanel mainPanel)
	{
		// addColumnButton is set whenever addSampleButton is, since both come from the Project
		// branch, so adding it unconditionally inside this block does not add null.
		if (addSampleButton != null || addColumnButton != null)
		{
			if (addSampleButton != null)
			{
				mainPanel.addRightButton(addSampleButton);
			}
			mainPanel.addRightButton(addColumnButton);
			mainPanel.addRightButton(new BreezeSeparator.Vertical());
		}
		if (applyChangesButton != null)
		{
			mainPanel.addRightButton(applyChangesButton);
			mainPanel.addRightButton(new BreezeSeparator.Vertical());
		}
		// The Evince button is added only when Evince is available, even though it was always
		// created.
		if (EvinceHelper.isEvinceAvailable())
		{
			mainPanel.addRightButton(evinceButton);
		}
	}

	public Measurement getEntry()
	{
		return measurement;
	}

	public BasicPreviewPanel getPreviewPanel()
	{
		return previewPanel;
	}

	@Override
	public String getType()
	{
		return "Settings";
	}

	@Override
	public void setBgColor(java.awt.Color bgColor)
	{
		super.setBgColor(bgColor);
	}

	@Override
	public void setData(boolean clearCache)
	{
		// Clearing drops cached data sets for the current measurement; re-showing the same object
		// leaves newEntry false, so the table reloads only if a change counter moved.
		if (clearCache)
		{
			DataSetCache.clear(measurement);
		}
		showEntry(measurement, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void showEntry(Object object, Object object2)
	{
		if (object instanceof Measurement)
		{
			// Reference comparison: an equal but distinct Measurement object still counts as a new
			// entry.
			boolean newEntry = measurement != (Measurement) object;
			measurement = (Measurement) object;
			Workflow workflow = measurement.getWorkflow();
			boolean newWorkflow = workflowIndex != workflow.getChangeIndex();
			workflowIndex = workflow.getChangeIndex();
			boolean changed = changeIndex != measurement.getChangeIndex();
			changeIndex = measurement.getChangeIndex();
			sampleTablePanel.setVisualisationNode(workflow, measurement);
			nameTextField.setText(measurement.getName());
			nameTextField.setEnabled(!(measurement instanceof EntryMeasurementPanel.EmptyMeasurement));
			tableHelper.setRoot(workflow);
			// Reload the table only when the entry, the measurement or its workflow changed
			if (newEntry || changed || newWorkflow)
			{
				// The sample list is taken now; the table then selects the first sample, or
				// nothing when the list is empty.
				List<Sample> samples = measurement.getSamplesForCurrentLevel();
				SwingUtilities.invokeLater(() -> {
					sampleTablePanel.setTableList(samples, samples.isEmpty() ? null : samples.getFirst());
					// Uses the argument rather than the field, so a later showEntry call before
					// this runnable runs does not change which measurement the preview gets.
					previewPanel.setData((Measurement) object, sampleTablePanel.getSelectedValues(), newWorkflow);
				});
			}
		}
		else
		{
			measurement = null;
		}
		// Runs in both branches, so the settings panel is also told when the measurement is
		// cleared to null.
		tableSettingsPanel.update(sampleTablePanel, measurement);
	}
	
	@Override
	public void settingsToggled(boolean visible, boolean changed)
	{
		// Column widths are recomputed later on the event queue, after the settings panel toggle
		// has been processed.
		SwingUtilities.invokeLater(sampleTablePanel::updateColumnWidth);
	}
	
	/**
	 * Returns true when the lists differ in size or any position holds a different object by
	 * reference; e.g. [a, b] against [a, c] gives true, and the same samples in another order also
	 * give true.
	 */
	public boolean hasSubsamples(List<Sample> selectList, List<Sample> oldList)
	{
		if (selectList.size() != oldList.size())
		{
			return true;
		}
		for (int x = 0; x < selectList.size(); x++)
		{
			if (selectList.get(x) != oldList.get(x))
			{
				return true;
			}
		}
		return false;
	}
	
	public void selectSamples(List<Sample> samples)
	{
		sampleTablePanel.selectSamples(samples);
	}

	/**
	 * Table model whose selection callback is debounced before reaching the preview panel and
	 * entry list.
	 */
	private class TableHelper extends MeasurementTableModel
	{
		// Delays preview updates so quick selection changes are handled once
		private final SwingTimer updateTimer;
		
		public TableHelper()
		{
			super();
			// One-shot 50 ms timer: each selection event restarts it, so a burst of events less
			// than 50 ms apart produces a single preview update 50 ms after the last one.
			updateTimer = new SwingTimer(50, evt -> {
				previewPanel.setSelectedSamples(sampleTablePanel.getSelectedValues());
				if (mainpanel != null)
				{
					mainpanel.repaintEntryList();
				}
			});
			updateTimer.setRepeats(false);
		}

		@Override
		public void valueChanged()
		{
			updateTimer.restart();
		}
	}
}
