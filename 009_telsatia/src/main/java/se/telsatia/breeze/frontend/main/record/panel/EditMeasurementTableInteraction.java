/*
 * Builds the editing view for measurement tables. The superclass supplies the table, and this
 * class adds a right-hand settings panel showing row, column and selection counts, selection
 * dialogs, and one block per segmentation step of the current workflow. Showing an entry defers
 * the panel refresh until the content is ready, then runs it on the Swing event thread. Static
 * helpers act on the table's selected or listed rows to delete samples or measurements, import
 * pixel-mask files as samples, or save a pixel mask. Each helper that edits data saves the
 * affected measurements and marks the main panel dirty.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.segmentation.SegmentationMatrix;
import se.telsatia.breeze.common.realtime.segmentation.spatial.ManualSegmentation;
import se.telsatia.breeze.common.util.image.RtObjectIdentificationHelper;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeInteractionTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;
import se.telsatia.breeze.frontend.main.play.edit.FunctionPropertyPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTableModel;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class EditMeasurementTableInteraction extends
		MeasurementTableInteraction
{
	/**
	 * Registered as the right settings panel in the constructor and kept here so showEntry can
	 * refresh it with the current table and entry.
	 */
	private final TableSettingsPanel	tableSettingsPanel;

	public EditMeasurementTableInteraction(EntryMainPanel mainPanel,
			Workflow workflow)
	{
		super(mainPanel, workflow, true, true, true);
		// The assignment inside the call sets the final field and registers the same instance in
		// one step.
		setRightSettingsPanel(tableSettingsPanel = new TableSettingsPanel(
				mainPanel));
	}

	@Override
	public void showEntry(Object entrydata, Object viewdata)
	{
		super.showEntry(entrydata, viewdata);
		// The refresh below dereferences the inner table, which is read through getTable() and can
		// be null, so it runs only once contentReady() reports true.
		ThreadUtil.runAfterConditionIsMet(new ThreadUtil.RunAfterConditionIsMetCallback()
		{
			@Override
			public boolean conditionIsMet()
			{
				return contentReady();
			}

			@Override
			public void actionToRun()
			{
				// Swing components are touched, so the update is posted to the event dispatch
				// thread. It uses the entrydata passed to this showEntry call.
				SwingUtilities.invokeLater(() -> tableSettingsPanel.update(
						getInnerTable(), entrydata));
			}
		});
	}

	/**
	 * Returns null while the interaction table does not exist, so callers must wait for content
	 * before using the result.
	 */
	private BreezeTablePanel getInnerTable()
	{
		BreezeInteractionTable table = getTable();
		if (table != null)
			return table.getInnerTable();
		return null;
	}

	/**
	 * Sidebar with three collapsible sections: Information (counts), Selection (dialog buttons)
	 * and Segmentation, which is rebuilt from the workflow on each update or resize.
	 */
	public static class TableSettingsPanel extends DefaultSettingsPanel
	{
		private final SectionCollapsePanel	segmentationSection;
		/**
		 * Null until the first update call. The button lambdas read this field when clicked, so
		 * they always act on the most recently bound table.
		 */
		private BreezeTablePanel			tablePanel;
		private final EntryMainPanel		mainPanel;
		/**
		 * Entry last passed to update. Workflow lookups for the buttons and sections are made from
		 * it at click or rebuild time.
		 */
		private Object						entrydata;
		private BreezeLabelField			rowsLabel, columnsLabel,
				selectedLabel;

		public TableSettingsPanel(EntryMainPanel mainPanel)
		{
			super(300, false);
			this.mainPanel = mainPanel;
			SectionCollapsePanel informationSection = addCollapseSection(
					"Information", false);
			informationSection
					.addComponentHorizontal((rowsLabel = new BreezeLabelField(
							"Rows", 80, "0", 0)), 2);
			informationSection
					.addComponentHorizontal((columnsLabel = new BreezeLabelField(
							"Columns", 80, "0", 0)), 2);
			informationSection
					.addComponentHorizontal(
							(selectedLabel = new BreezeLabelField("Selected",
									80, "0", 0)), 2);
			SectionCollapsePanel selectionSection = addCollapseSection(
					"Selection", false);
			selectionSection.addComponent(EntryMainHelper.createButton(
					"By interval", "selectby/Select_By_Interval",
					() -> selectByInterval(mainPanel, tablePanel)));
			// Workflow.getWorkflow is evaluated at click time, so the dialog reflects the entry
			// current when the button is pressed.
			selectionSection.addComponent(
					EntryMainHelper.createButton("By class",
							"selectby/Select_By_Class",
							() -> selectByClass(mainPanel, tablePanel,
									Workflow.getWorkflow(entrydata))));
			selectionSection.addComponentLast(
					EntryMainHelper.createButton("By value",
							"selectby/Select_By_Value",
							() -> selectByValue(mainPanel, tablePanel,
									Workflow.getWorkflow(entrydata))));

			segmentationSection = addCollapseSection("Segmentation", false);

			// The segmentation header labels are abbreviated to a fraction of the section width,
			// so a resize rebuilds the sections to recompute them.
			addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentResized(ComponentEvent e)
				{
					TableSettingsPanel.this.updateSections();
				}
			});
		}

		public void update(BreezeTablePanel tablePanel, Object entrydata)
		{
			this.entrydata = entrydata;
			// Listeners and the model callback are attached only when a different table panel
			// arrives. A repeated call with the same table just stores the entry and rebuilds the
			// sections, without stacking duplicate listeners.
			if (this.tablePanel != tablePanel)
			{
				this.tablePanel = tablePanel;
				BreezeTable table = tablePanel.getTable();
				// Only a MeasurementTableModel gets a callback that refreshes all three counts
				// when its data changes. Other models refresh here and, for the selected count
				// only, on selection changes.
				if (tablePanel.getTablePanel() instanceof MeasurementTableModel model)
				{
					model.setTableUpdatedCallback(
							() -> updateTableInfo(table));
				}
				updateTableInfo(table);
				// The selection listener updates only the Selected count, since selecting rows
				// does not change the row or column totals.
				table.getSelectionModel()
						.addListSelectionListener(new ListSelectionListener()
						{
							@Override
							public void valueChanged(ListSelectionEvent e)
							{
								selectedLabel.setValue(
										table.getSelectedRowCount());
							}
						});
			}
			updateSections();
		}

		private void updateTableInfo(BreezeTable table)
		{
			rowsLabel.setValue(table.getRowCount());
			columnsLabel.setValue(table.getColumnCount());
			selectedLabel.setValue(table.getSelectedRowCount());
		}

		public void updateSections()
		{
			// Width is 0 before the panel has been laid out. Building then would size labels from
			// a zero width, and the resize listener rebuilds once the panel gets a real size.
			if (getWidth() == 0)
				return; // check if initialized
			Workflow workflow = Workflow.getWorkflow(entrydata);
			// Clearing first makes the rebuild idempotent, so repeated updates do not append
			// duplicate blocks.
			segmentationSection.clear();
			if (workflow != null)
			{
				// At segmentation level 0 the workflow root gets its own block, placed before the
				// segmentation nodes.
				if (workflow.getSegmentationLevel() == 0)
				{
					addSegmentation(tablePanel, workflow, workflow.getRoot());
				}
				SegmentationNodeList segmentationList = workflow
						.getSegmentationNodes();
				for (SegmentationNode segmentation : segmentationList)
				{
					addSegmentation(tablePanel, workflow, segmentation);
				}
			}
			segmentationSection.update();
			repaint();
		}

		/**
		 * Adds one block for a node: a header with the abbreviated node name and a help button,
		 * then an editable property panel. Segmentation nodes also get a Samples toolbar when a
		 * table is bound.
		 */
		private void addSegmentation(BreezeTablePanel tablePanel,
				Workflow workflow, FunctionTreeNode node)
		{
			JPanel headerPanel = new JPanel(new GridBagLayout());
			headerPanel.setOpaque(false);

			// Add the label to the left
			GridBagConstraints constraints = GridBagHelper.createLeft(0,
					new Insets(0, 0, 0, 0));
			constraints.fill = GridBagConstraints.HORIZONTAL; // Fill horizontally
			BreezeLabel headerLabel = new BreezeLabel("", true);
			// The label is limited to 75% of the section width, leaving room for the help button.
			// For example, a 300 px section allows 225 px of text.
			headerLabel.setAbbreviatedText(node.getAliasOrNodeString(),
					(int) (segmentationSection.getWidth() * 0.75));
			headerPanel.add(headerLabel, constraints);

			segmentationSection.addComponentHorizontal(headerPanel);

			BreezeButton button = EntryMainHelper.createButton("", "help",
					() -> AbstractBreezeFunctionInfo
							.showHelpOnline(node.getFunction().getInfo()));
			GridBagConstraints buttonConstraints = new GridBagConstraints();
			buttonConstraints.insets = new Insets(0, 10, 0, 0); // Add some padding between the label and the button
			buttonConstraints.fill = GridBagConstraints.NONE; // Do not fill, keep the button's size
			buttonConstraints.anchor = GridBagConstraints.EAST; // Place the button to the right
			headerPanel.add(button, buttonConstraints);

			segmentationSection.addComponentHorizontal(
					new FunctionPropertyPanel(mainPanel.getFrame(), workflow,
							workflow, node, (parameter, z) ->
					{
						// On any parameter change, the workflow is saved, every measurement is
						// flagged as needing apply-changes, and the entry list is repainted to
						// show that state.
						workflow.save();
						workflow.setApplyChangesNeededOnAllMeasurements();
						mainPanel.repaintEntryList();
					}, BreezeInputFieldHelper.Format.TwoRows, null));
			if (node instanceof SegmentationNode seg)
			{
				if (tablePanel != null)
				{
					segmentationSection
							.addComponentHorizontal(new BreezeLabel("Samples"));
					segmentationSection
							.addComponentHorizontal(new JSeparator(), 5);
					JPanel toolBarPanel = new JPanel(new FlowLayout(
							FlowLayout.LEFT, 20, 5));
					toolBarPanel.setOpaque(false);
					// Add appears only for a ManualSegmentation function when the entry is a
					// Measurement, because imported samples are attached to that measurement's
					// root sample.
					if (node.getFunction() instanceof ManualSegmentation
							&& entrydata instanceof Measurement measurement)
						toolBarPanel.add(EntryMainHelper.createButton("Add",
								"material/add",
								() -> addSamples(mainPanel, tablePanel, seg,
										measurement.getRootSample(),
										measurement)));
					toolBarPanel.add(EntryMainHelper.createButton(
							"Remove selected", "material/delete",
							() -> deleteSelectedSamples(mainPanel,
									tablePanel)));
					// Save also needs a Measurement entry; its name is used for the default file
					// name.
					if (entrydata instanceof Measurement measurement)
						toolBarPanel.add(EntryMainHelper.createButton("Save",
								"file_save", () -> savePixelMask(mainPanel,
										tablePanel, measurement)));

					segmentationSection.addComponentHorizontal(toolBarPanel);
				}
			}

		}

		/**
		 * Each select-by dialog follows the same pattern: a custom panel collects the criteria,
		 * and the confirm callback applies them to the bound table's selection.
		 */
		public static void selectByInterval(BreezeMainPanel mainPanel,
				BreezeTablePanel tablePanel)
		{
			BreezeOptionDialog.showDialog(mainPanel.getFrame(),
					mainPanel.getPageColor(),
					AbstractBreezeDialog.MessageType.CONFIRM_INFORMATION_OPTION,
					"Selection by interval", "", new SelectIntervalPanel(),
					null, (e) ->
					{
						((SelectIntervalPanel) e.getBreezeCustomPanel())
								.apply(tablePanel.getTable());
					});
		}

		public static void selectByClass(BreezeMainPanel mainPanel,
				BreezeTablePanel tablePanel, Workflow workflow)
		{
			BreezeOptionDialog.showDialog(mainPanel.getFrame(),
					mainPanel.getPageColor(),
					AbstractBreezeDialog.MessageType.CONFIRM_INFORMATION_OPTION,
					"Selection by class", "", new SelectClassPanel(workflow),
					null, (e) ->
					{
						((SelectClassPanel) e.getBreezeCustomPanel())
								.apply(tablePanel.getTable());
					});
		}

		public static void selectByValue(BreezeMainPanel mainPanel,
				BreezeTablePanel tablePanel, Workflow workflow)
		{
			BreezeOptionDialog.showDialog(mainPanel.getFrame(),
					mainPanel.getPageColor(),
					AbstractBreezeDialog.MessageType.CONFIRM_INFORMATION_OPTION,
					"Selection by value", "", new SelectValuePanel(workflow),
					null, (e) ->
					{
						((SelectValuePanel) e.getBreezeCustomPanel())
								.apply(tablePanel.getTable());
					});
		}

		/**
		 * Same dialog pattern, using a panel that picks rows at random.
		 */
		public static void selectByRandom(BreezeMainPanel mainPanel,
				BreezeTablePanel tablePanel)
		{
			BreezeOptionDialog.showDialog(mainPanel.getFrame(),
					mainPanel.getPageColor(),
					AbstractBreezeDialog.MessageType.CONFIRM_INFORMATION_OPTION,
					"Selection by random", "", new SelectRandomPanel(),
					null, (e) ->
					{
						((SelectRandomPanel) e.getBreezeCustomPanel())
								.apply(tablePanel.getTable());
					});
		}

		/**
		 * Runs under a progress dialog. SelectHelper computes the row indices from the table and
		 * the incExc flag, and those rows are then selected.
		 */
		public static void selectIncExc(BreezeMainPanel mainPanel,
				BreezeTablePanel tablePanel, boolean incExc)
		{
			BreezeProgressDialog.startProgress(mainPanel.getFrame(),
					new ProgressAction()
					{
						@Override
						public void runAction()
						{
							BreezeTable table = tablePanel.getTable();
							List<Integer> list = SelectHelper.get(table,
									incExc);
							SelectHelper.select(table, list);
						}
					}, "Selecting");
		}

		public static void addSamples(EntryMainPanel mainPanel,
				BreezeTablePanel tablePanel, SegmentationNode segmentation,
				Sample parent, Measurement measurement)
		{
			// Several files can be chosen. Each may yield several boolean matrices, and every
			// matrix becomes a set of samples.
			jopensaveDialog dialog = new jopensaveDialog(
					"Select pixel masks",
					mainPanel);
			dialog.addExtension(new String[] { "txt", "csv" },
					"CSV and txt files");
			dialog.addAllSupported();
			dialog.setMultiSelectionEnabled(true);
			if (dialog.openshow())
			{
				for (File file : dialog.getSelectedFiles())
				{
					// The pixel width from the measurement's raw-file header is passed along with
					// each file.
					List<SegmentationMatrix> segmentationMatrixs = SampleHelper
							.readBooleanMatrixFromFile(file,
									null,
									measurement.rawFile().header().pixelWidth().value);
					for (SegmentationMatrix segmentationMatrix : segmentationMatrixs)
					{
						RtObjectIdentificationHelper.RtIdentifiedObjectList areas = SampleHelper
								.getAreas(segmentationMatrix, false);
						// The connected areas found in the matrix are added as samples under the
						// given parent for this segmentation node.
						SampleHelper.addSamples(measurement, parent, null,
								segmentation, 1,
								areas.getList());
					}
				}
				// The measurement is saved once after all files are processed. Cancelling the
				// dialog saves nothing and leaves the panel clean.
				measurement.save();
				mainPanel.setDirty(true);
			}
		}

		/**
		 * Asks for confirmation, then removes each selected sample from its parent. A sample with
		 * no parent is skipped. No progress manager is passed, so apply-changes is not run.
		 */
		public static void deleteSelectedSamples(BreezeMainPanel mainPanel,
				BreezeTablePanel tablePanel)
		{
			BreezeOptionDialog.showDialog(mainPanel.getFrame(),
					mainPanel.getPageColor(),
					AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
					"Confirm delete",
					"Are you sure that you want to delete the selected Sample(s)?",
					null, (event) ->
					withSamples(mainPanel, tablePanel, (samples) ->
					{
						samples.forEach((sample) ->
						{
							BasicSample parent = sample.getParent();
							if (parent != null)
								parent.removeChild(sample);
						});
					}, null));
		}

		public static void deleteSelectedMeasurement(BreezeMainPanel mainPanel,
				BreezeTablePanel tablePanel)
		{
			// The set is built before the dialog, so the count shown is the number of distinct
			// measurements owning selected samples. For example, 5 samples spread over 2
			// measurements gives "(2)". Rows that are not samples are ignored.
			HashSet<Measurement> measurementSaveSet = new HashSet<Measurement>();
			for (Object row : tablePanel.getSelectedValues())
			{
				if (row instanceof Sample sample)
					measurementSaveSet.add(sample.measurement());
			}
			BreezeOptionDialog.showDialog(mainPanel.getFrame(),
					mainPanel.getPageColor(),
					AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
					"Confirm delete",
					"Are you sure that you want to delete the selected ("
							+ measurementSaveSet.size()
							+ ") Measurement(s)?",
					null, (event) ->
					{
						for (Measurement measurement : measurementSaveSet)
						{
							// The cache is cleared before the measurement is deleted and detached
							// from its parent, so no cached parents remain for it.
							DataSetCache.clearParents(measurement);
							measurement.delete(true);
							measurement.getParent()
									.removeChild(measurement);
						}
						mainPanel.setDirty(true);
					});
		}

		/**
		 * Collects the selected sample rows and the distinct measurements they belong to, and
		 * hands the samples to the callback. It then clears the cache for and saves each touched
		 * measurement, and runs apply-changes only when a progress manager is given. The panel is
		 * marked dirty even if nothing was selected.
		 */
		public static void withSamples(BreezeMainPanel mainPanel,
				BreezeTablePanel tablePanel, WithSampleCallback callback,
				BreezeProgressManager applyChangesProgressManager)
		{
			Set<Measurement> measurementSaveSet = new HashSet<Measurement>();
			ArrayList<Sample> samples = new ArrayList<Sample>();
			for (Object row : tablePanel.getSelectedValues())
			{
				if (row instanceof Sample sample)
				{
					measurementSaveSet.add(sample.measurement());
					samples.add(sample);
				}
			}
			// The callback runs before the saves, so its edits are part of what gets written.
			callback.withSample(samples);
			for (Measurement measurement : measurementSaveSet)
			{
				DataSetCache.clearParents(measurement);
				measurement.save();
			}
			if (applyChangesProgressManager != null)
				ApplyChanges.applyChanges(applyChangesProgressManager,
						new ArrayList(measurementSaveSet));
			mainPanel.setDirty(true);
		}

		/**
		 * Writes every table row, not just the selection, in current view order, as one pixel mask
		 * built from those samples.
		 */
		public static void savePixelMask(EntryMainPanel mainPanel,
				BreezeTablePanel tablePanel, Measurement measurement)
		{
			jopensaveDialog dialog = new jopensaveDialog(
					"Save pixel mask",
					mainPanel);
			dialog.addExtension(new String[] { "txt", "csv" },
					"CSV and txt files");
			dialog.addAllSupported();
			// The default file name is the measurement name plus "_PixelMask.csv", for example
			// "run1_PixelMask.csv".
			dialog.setFileName(measurement.getName() + "_PixelMask.csv");
			if (dialog.saveshow())
			{
				ArrayList<Sample> samples = new ArrayList<Sample>();
				for (int i = 0; i < tablePanel.getTable().getRowCount(); i++)
					samples.add(BreezeTableCellRenderer
							.getSampleAt(tablePanel.getTable(), i));
				SampleHelper.fromSamples(measurement, samples)
						.save(dialog.getSelectedFile());
			}

		}

		/**
		 * Receives the selected samples from withSamples. Any change it makes is saved afterwards
		 * by withSamples.
		 */
		public static interface WithSampleCallback
		{
			public void withSample(List<Sample> samples);
		}
	}

	@Override
	public void applyChangesOnPanel(BreezeProgressManager progressManager)
	{
		// Applies changes to every measurement reachable from the current entry, not only the
		// selected rows.
		ApplyChanges.applyChanges(progressManager,
				Measurement.getMeasurements(entrydata));
		mainpanel.setDirty(true);
	}

	@Override
	public int getSegmentationLevel()
	{
		// Returns 0 when the entry has no workflow.
		Workflow workflow = Workflow.getWorkflow(entrydata);
		if (workflow != null)
			return workflow.getSegmentationLevel();
		return 0;
	}
}
