/*
 * Adds a side settings panel to a measurement table interaction and keeps that panel in step with
 * the table being shown. When an entry is shown, the code waits until the content is ready. It
 * then passes the inner table and the entry data to the panel on the Swing event thread. The panel
 * wires row, column and selection counters to that table and rebuilds a segmentation section with
 * one property editor per segmentation node. Static helpers open row-selection dialogs, import
 * pixel-mask files as samples, delete samples or measurements and export a pixel mask. Sample
 * edits go through withSamples, which saves each affected measurement once and marks the main
 * panel dirty.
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
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.segmentation.SegmentationMatrix;
import se.telsatia.breeze.common.realtime.segmentation.spatial.ManualSegmentation;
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

/**
 * Table interaction whose right settings panel is a TableSettingsPanel; entry display,
 * apply-changes and segmentation level are taken from the current workflow entry data.
 */
public class EditMeasurementTableInteraction extends MeasurementTableInteraction {

	/**
	 * Created once in the constructor and reused for every entry shown, so its listeners and
	 * labels outlive a single showEntry call.
	 */
	private final TableSettingsPanel tableSettingsPanel;

	public EditMeasurementTableInteraction(EntryMainPanel mainpanel, Workflow tree) {
		super(mainpanel, tree, true, true, true);
		// The field is assigned inside the call so the same instance is both stored and installed
		// as the right settings panel.
		setRightSettingsPanel(tableSettingsPanel = new TableSettingsPanel(mainpanel));
	}

	@Override
	public void showEntry(Object entrydata, Object key) {
		// The superclass builds the table first; the settings panel can only be bound after
		// contentReady reports true.
		super.showEntry(entrydata, key);
		ThreadUtil.runAfterConditionIsMet(new ThreadUtil.RunAfterConditionIsMetCallback() {
			@Override
			public void actionToRun() {
				// The deferred action touches Swing components, so it is queued on the event
				// thread rather than run in the waiting callback.
				SwingUtilities.invokeLater( () -> 	tableSettingsPanel.update(getInnerTable(), entrydata));
			}

			@Override
			public boolean conditionIsMet() {
				return contentReady();
			}
		});
	}

	/**
	 * Returns null while no interaction table exists yet; callers get the table panel only once
	 * content is ready.
	 */
	private BreezeTablePanel getInnerTable() {
		BreezeInteractionTable table = getTable();
		return table != null ? table.getInnerTable() : null;
	}

	/**
	 * Side panel with three collapsible sections: table counters, row-selection buttons and a
	 * per-node segmentation editor that is rebuilt on every update or resize.
	 */
	public static class TableSettingsPanel extends DefaultSettingsPanel {
		 private final BreezeLabelField rowsLabel, columnsLabel, selectedLabel;
		 /**
		  * Null until the first update; the selection buttons read this field when clicked, not
		  * when they are created.
		  */
		 private BreezeTablePanel tablePanel;
		private final SectionCollapsePanel segmentationSection;
		/**
		 * Kept so updateSections and the button lambdas can resolve the current workflow and
		 * measurement at any later time.
		 */
		private Object entrydata;
		private final EntryMainPanel mainPanel;

		public TableSettingsPanel(final EntryMainPanel mainPanel) {
			super(300, false);
			this.mainPanel = mainPanel;

			SectionCollapsePanel info = addCollapseSection("Information", false);
			info.addComponentHorizontal(rowsLabel = new BreezeLabelField("Rows", 80, "0", 0), 2);
			info.addComponentHorizontal(columnsLabel = new BreezeLabelField("Columns", 80, "0", 0), 2);
			info.addComponentHorizontal(selectedLabel = new BreezeLabelField("Selected", 80, "0", 0), 2);

			SectionCollapsePanel selections = addCollapseSection("Select rows by", false);
			// Each button passes the current field values, so after a new entry is shown the same
			// buttons act on the new table and workflow.
			selections.addComponent(EntryMainHelper.createButton("Interval", "selectby/Select_By_Interval", () -> {selectByInterval(mainPanel, tablePanel);}));
			selections.addComponent(EntryMainHelper.createButton("Class", "selectby/Select_By_Class", () -> {selectByClass(mainPanel, tablePanel, Workflow.getWorkflow(entrydata));}));
			selections.addComponentLast(EntryMainHelper.createButton("Property value", "selectby/Select_By_Value", () -> {selectByValue(mainPanel, tablePanel, Workflow.getWorkflow(entrydata));}));

			segmentationSection = addCollapseSection("Segmentation", false);

			// The segmentation rows size their labels from the section width, so they are rebuilt
			// whenever the panel is resized.
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					updateSections();
				}
			});

		}

		/**
		 * Entry data is replaced on every call, but listeners are attached only when a different
		 * table panel arrives, so repeated calls for the same table do not add duplicate
		 * listeners.
		 */
		public void update(BreezeTablePanel tablePanel, Object entrydata) {
			this.entrydata = entrydata;
			if(this.tablePanel != tablePanel) {
				this.tablePanel = tablePanel;
				final BreezeTable table = tablePanel.getTable();
				// When the model is a MeasurementTableModel, its update callback refreshes the
				// counters after the table contents change, not only on selection.
				if(tablePanel.getTablePanel() instanceof MeasurementTableModel) {
					((MeasurementTableModel) tablePanel.getTablePanel()).setTableUpdatedCallback(() -> updateTableInfo(table));
				}
				updateTableInfo(table);

				// Keeps the Selected counter live; row and column counts are refreshed only
				// through the model callback or a new table.
				table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						selectedLabel.setValue(table.getSelectedRowCount());
					}
				});
			}
			updateSections();
		}

		private void updateTableInfo(final BreezeTable table) {
			rowsLabel.setValue(table.getRowCount());
			columnsLabel.setValue(table.getColumnCount());
			selectedLabel.setValue(table.getSelectedRowCount());
		}

		/**
		 * Clears and rebuilds the segmentation section from the workflow in the entry data. With
		 * no workflow the section is left empty.
		 */
		public void updateSections() {
			// At zero width the abbreviated labels would get no room, so the rebuild is skipped;
			// the resize listener runs it again once the panel has a size.
			if(getWidth() == 0) {
				return;
			}
			Workflow tree = Workflow.getWorkflow(entrydata);
			segmentationSection.clear();
			if(tree != null) {
				// At segmentation level 0 the root node is edited as well, followed by any
				// segmentation nodes.
				if(tree.getSegmentationLevel() == 0) {
					addSegmentation(tablePanel, tree, tree.getRoot());
				}
				for(SegmentationNode segnode : tree.getSegmentationNodes()) {
					addSegmentation(tablePanel, tree, segnode);
				}
			}
			segmentationSection.update();
			repaint();
		}

		/**
		 * Adds one block for a node: an abbreviated name with a help button, the node's property
		 * editor and, for segmentation nodes, sample buttons bound to this table.
		 */
		private void addSegmentation(final BreezeTablePanel tablePanel, final Workflow tree, final FunctionTreeNode node) {

			JPanel namePanel = new JPanel(new GridBagLayout());
			namePanel.setOpaque(false);
			GridBagConstraints gc = GridBagHelper.createLeft(0, new Insets(0, 0, 0,0));
			gc.fill = GridBagConstraints.HORIZONTAL;
			BreezeLabel textLabel = new BreezeLabel("", true);
			// Text is cut to three quarters of the section width, e.g. a 300 pixel section leaves
			// 225 pixels for the name.
			textLabel.setAbbreviatedText(node.getAliasOrNodeString(), (int) (segmentationSection.getWidth()*0.75));
			namePanel.add(textLabel, gc);
			segmentationSection.addComponentHorizontal(namePanel);
			BreezeButton helpButton = EntryMainHelper.createButton("", "help", () -> { AbstractBreezeFunctionInfo.showHelpOnline(node.getFunction().getInfo()); });
			gc = new GridBagConstraints();
			gc.insets = new Insets(0, 10, 0, 0);
			gc.fill = GridBagConstraints.NONE;
			gc.anchor = GridBagConstraints.EAST;
			namePanel.add(helpButton, gc);

			// On each property change the workflow is saved, every measurement is flagged as
			// needing changes applied, and the entry list is repainted to show that state.
			segmentationSection.addComponentHorizontal(new FunctionPropertyPanel(mainPanel.getFrame(), tree, tree, node, (p, v) -> { tree.save(); tree.setApplyChangesNeededOnAllMeasurements(); mainPanel.repaintEntryList(); }, BreezeInputFieldHelper.Format.TwoRows, null));

			// Sample controls need a table to act on and apply only to segmentation nodes, not to
			// the root added at level 0.
			if(node instanceof SegmentationNode && tablePanel != null) {
				segmentationSection.addComponentHorizontal(new BreezeLabel("Samples"));
				segmentationSection.addComponentHorizontal(new JSeparator(), 5);

				JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 5));
				panel.setOpaque(false);
				// Adding samples from files is offered only for manual segmentation of a single
				// measurement, whose root sample becomes the parent.
				if(node.getFunction() instanceof ManualSegmentation && entrydata instanceof Measurement) {
					final Sample root = ((Measurement)entrydata).getRootSample();
					final Measurement entry = (Measurement) entrydata;
					panel.add(EntryMainHelper.createButton("Add", "material/add", () -> addSamples(mainPanel, tablePanel, (SegmentationNode)node, root, entry)));
				}
				panel.add(EntryMainHelper.createButton("Remove selected", "material/delete", () -> deleteSelectedSamples(mainPanel, tablePanel)));
				// Saving a pixel mask needs one measurement to name the file and build the mask
				// from.
				if(entrydata instanceof Measurement) {
					final Measurement entry = (Measurement) entrydata;
					panel.add(EntryMainHelper.createButton("Save", "file_save", () -> savePixelMask(mainPanel, tablePanel, entry)));
				}
				segmentationSection.addComponentHorizontal(panel);
			}
		}

		/**
		 * Receives the selected samples inside withSamples, before the affected measurements are
		 * saved.
		 */
		public interface WithSampleCallback {
			 void withSample(final List<Sample> samples);
		}

		/**
		 * The dialog's custom panel applies the chosen interval to the table when confirmed; the
		 * dialog hands that panel back, so the listener casts it to the type it was given.
		 */
		public static void selectByInterval(final BreezeMainPanel mainPanel, final BreezeTablePanel tablePanel) {
				BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
						.setColor(mainPanel.getPageColor())
						.setTitle("Select by interval")
						.setText("Select rows evenly spaced by an interval.")
						.setCustomPanel(new SelectIntervalPanel())
						.setActionListener(e -> {((SelectIntervalPanel)e.getBreezeCustomPanel()).apply(tablePanel.getTable());}));
		}

		/**
		 * Same confirm pattern as selectByInterval, with a class panel built from the workflow.
		 */
		public static void selectByClass(final BreezeMainPanel mainPanel, final BreezeTablePanel tablePanel, Workflow tree) {
				BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
						.setColor(mainPanel.getPageColor())
						.setTitle("Select by class")
						.setText("Select rows matching the class.")
						.setCustomPanel(new SelectClassPanel(tree))
						.setActionListener(e -> {((SelectClassPanel)e.getBreezeCustomPanel()).apply(tablePanel.getTable());}));
		}

		/**
		 * Same confirm pattern, with a panel for choosing a property value from the workflow.
		 */
		public static void selectByValue(final BreezeMainPanel mainPanel, final BreezeTablePanel tablePanel, Workflow tree) {
				BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
						.setColor(mainPanel.getPageColor())
						.setTitle("Select by property value")
						.setText("")
						.setCustomPanel(new SelectValuePanel(tree))
						.setActionListener(e -> {((SelectValuePanel)e.getBreezeCustomPanel()).apply(tablePanel.getTable());}));
		}

		/**
		 * Same confirm pattern with a taller dialog for the percentage input.
		 */
		public static void selectByRandom(final BreezeMainPanel mainPanel, final BreezeTablePanel tablePanel) {
				BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
						.setColor(mainPanel.getPageColor())
						.setTitle("Select random rows")
						.setText("Select a percentage of rows randomly.")
						.setHeight(250)
						.setCustomPanel(new SelectRandomPanel())
						.setActionListener(e -> {((SelectRandomPanel)e.getBreezeCustomPanel()).apply(tablePanel.getTable());} ));
		}

		/**
		 * Runs under a progress dialog: SelectHelper computes row indices from the table and the
		 * inc flag, then selects those rows.
		 */
		public static void selectIncExc(final BreezeMainPanel mainPanel, final BreezeTablePanel tablePanel, boolean inc) {
			BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
				@Override
				public void runAction() {
					final BreezeTable table = tablePanel.getTable();
					final List<Integer> baseSelection = SelectHelper.get(table, inc);
					SelectHelper.select(table, baseSelection);
				}
			}, "Selecting");
		}

		/**
		 * Lets the user pick several mask files and turns every boolean matrix in them into
		 * samples under the given parent sample and node.
		 */
		public static void addSamples(final EntryMainPanel mainPanel, final BreezeTablePanel tablePanel, final SegmentationNode node, final Sample sample, final Measurement measurement) {
			jopensaveDialog chooser = new jopensaveDialog("Select pixel masks", mainPanel);
			chooser.addExtension(new String[] {"txt", "csv"}, "CSV and txt files");
			chooser.addAllSupported();
			chooser.setMultiSelectionEnabled(true);
			if(chooser.openshow()) {
				final File[] selectedFiles = chooser.getSelectedFiles();
				for(final File file : selectedFiles) {
					// The raw file's pixel width is passed so the reader can lay out each matrix;
					// one file may yield several matrices.
					final List<SegmentationMatrix> matrices = SampleHelper.readBooleanMatrixFromFile(file, null, measurement.rawFile().header().pixelWidth().value);
					for(final SegmentationMatrix matrix : matrices) {
						SampleHelper.addSamples(measurement, sample, null, node, 1, SampleHelper.getAreas(matrix, false).getList());
					}
				}
				// The measurement is saved and the panel marked dirty once, after all files, and
				// only if the chooser was confirmed.
				measurement.save();
				mainPanel.setDirty(true);
			}
		}

		/**
		 * After confirmation the selected samples are detached from their parents through
		 * withSamples. No progress manager is passed, so changes are not applied afterwards.
		 */
		public static void deleteSelectedSamples(final BreezeMainPanel mainPanel, final BreezeTablePanel tablePanel) {
			BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
		            .setColor(mainPanel.getPageColor())
		            .setTitle("Confirm delete")
		            .setText("Are you sure that you want to delete the selected Sample(s)?")
		            .setActionListener(e -> {withSamples(mainPanel, tablePanel, (samples) -> {
		    			for(final Sample sample : samples) {
		    				final BasicSample parent = sample.getParent();
		    				// Samples without a parent cannot be detached and are skipped.
		    				if(parent != null) {
		    					parent.removeChild(sample);
		    				}
		    			}
		    		}, null);
		            }));
		}
		/**
		 * Collects the distinct measurements behind the selected rows and asks before deleting
		 * them. With no selection it returns without a dialog.
		 */
		public static void deleteSelectedMeasurement(final BreezeMainPanel mainPanel, final BreezeTablePanel tablePanel) {
			final List<Measurement> selectedEntries = getSelectedMeasurements(tablePanel);
			final int selected = selectedEntries.size();
			if(selected == 0) {
				return;
			}
			String title, text;
			if(selected == 1) {
				final String entryName = selectedEntries.iterator().next().getName();
				title = "Delete Measurement";
				text = "Are you sure you want to delete the measurement '" + entryName + "'?";
			}
			else {
				// Several measurements give a counted title, e.g. three give "Delete 3
				// Measurements".
				title = "Delete " + selected + " Measurements";
				text = "Are you sure you want to delete the " + selected + " selected measurements?";
			}
			BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
		            .setColor(mainPanel.getPageColor())
		            .setTitle(title)
		            .setText(text)
		            .setActionListener(e -> {
		            	for(Measurement entry: selectedEntries) {
							// Cached parent data for the entry is cleared before the entry is
							// deleted and detached from its parent.
							DataSetCache.clearParents(entry);
							entry.delete(true);
							entry.getParent().removeChild(entry);
						}
						mainPanel.setDirty(true);
		            }));
		}

		/**
		 * Rows that are not samples are ignored; the set removes duplicates when several rows
		 * share a measurement, so the returned order is not the table order.
		 */
		public static List<Measurement> getSelectedMeasurements(final BreezeTablePanel tablePanel) {
			final Set<Measurement> selectedEntries = new HashSet<>();
			for(Object value : tablePanel.getSelectedValues()) {
				if(value instanceof Sample) {
					selectedEntries.add(((Sample) value).measurement());
				}
			}
			return new ArrayList<>(selectedEntries);
		}

		/**
		 * Gathers the selected samples and their distinct measurements, runs the callback on the
		 * samples, then persists each measurement once. Changes are applied only when a manager is
		 * given.
		 */
		public static void withSamples(final BreezeMainPanel mainPanel, final BreezeTablePanel tablePanel, WithSampleCallback callback, final BreezeProgressManager manager) {
			Set<Measurement> entries = new HashSet<>();
			ArrayList<Sample> samples = new ArrayList<>();
			for(Object value : tablePanel.getSelectedValues()) {
				if(value instanceof Sample) {
					entries.add(((Sample) value).measurement());
					samples.add((Sample) value);
				}
			}
			// The callback runs before the saves, so each save includes its edits; the save loop
			// visits each measurement once even if many of its samples were selected.
			callback.withSample(samples);
			for(Measurement entry : entries) {
				DataSetCache.clearParents(entry);
				entry.save();
			}
			// A null manager skips applying changes, which is how deleteSelectedSamples calls
			// this.
			if(manager != null) {
				ApplyChanges.applyChanges(manager, new ArrayList<>(entries));
			}
			mainPanel.setDirty(true);
		}

		/**
		 * Exports a mask built from every row in the table, not just the selected rows, to the
		 * chosen file; the name defaults to the measurement name plus "_PixelMask.csv".
		 */
		public static void savePixelMask(final EntryMainPanel mainPanel, final BreezeTablePanel tablePanel, final Measurement measurement) {
			jopensaveDialog chooser = new jopensaveDialog("Save pixel mask", mainPanel);
			chooser.addExtension(new String[] {"txt", "csv"}, "CSV and txt files");
			chooser.addAllSupported();
			chooser.setFileName(measurement.getName() + "_PixelMask.csv");
			if(chooser.saveshow()) {
				final List<Sample> samples = new ArrayList<>();
				// Rows are read in table view order, so the row count at the time of saving
				// decides which samples are included.
				for(int i = 0; i < tablePanel.getTable().getRowCount(); i++) {
					samples.add(BreezeTableCellRenderer.getSampleAt(tablePanel.getTable(), i));
				}
				SampleHelper.fromSamples(measurement, samples).save(chooser.getSelectedFile());
			}
		}

	}




	/**
	 * Applies changes to all measurements resolved from the current entry data and marks the panel
	 * dirty so the result is refreshed.
	 */
	@Override
	public void applyChangesOnPanel(BreezeProgressManager manager) {
		ApplyChanges.applyChanges(manager, Measurement.getMeasurements(entrydata));
		mainpanel.setDirty(true);
	}

	@Override
	public int getSegmentationLevel() {
		// Falls back to level 0 when the entry data has no workflow.
		Workflow tree = Workflow.getWorkflow(entrydata);
		return tree != null ? tree.getSegmentationLevel() : 0;
	}
}
