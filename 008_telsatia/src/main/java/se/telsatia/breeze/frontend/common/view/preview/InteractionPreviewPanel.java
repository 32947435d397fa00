/*
 * Mirrors sample selections made in other views and lets the user narrow them by measurement or by
 * pinned sample. doInteraction and setSamples fill the shared samples list, either from the set
 * bits of an interaction array looked up in the measurement data source or from a given list.
 * updateMeasurementList then derives the distinct measurements, and the selected measurement
 * filters samples before they are passed to setData. Choosing pinned samples maps them to the
 * current segmentation level and pushes them back through selectSamples, which holds
 * isInternalSelection so that doInteraction or setSamples calls made meanwhile return early. The
 * interaction table is only created after enableInteraction, on the visualization job queue, and
 * it reads getSelectionRows and getRowCount from the same samples and data source.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.queue.CreateVisualizationJob;
import se.telsatia.breeze.evince.data.queue.VisualizationJobQueue;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainItemPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.entry.InteractionTable;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTableSorter;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;
import se.telsatia.breeze.frontend.main.record.panel.GroupMainPanel;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.model.AbstractModel;

/**
 * This preview panel listen on interactions from other windows.
 */
public class InteractionPreviewPanel extends BasicPreviewPanel implements InteractionTable.InteractionObject,
		EntrySettingsPanel.SettingsComponent {

	/**
	 * Static and shared by all instances; showEntry sets it, so it holds the panel that most
	 * recently showed an entry.
	 */
	private static InteractionPreviewPanel selectedInstance;

	/**
	 * Guards enableInteraction so that only one table creation job is ever queued per panel.
	 */
	private boolean created = false;

	/**
	 * Assigned inside the queued visualization job, so it stays null until that job has run.
	 */
	private InteractionTable entryTable;

	// Active data source (interaction data)
	private MeasurementDataSource dataSource;

	// Data source samples
	private final List<Sample> samples = new ArrayList<Sample>();

	/**
	 * Stored by enableInteraction and used for the popup menu and for getSelectedEntries.
	 */
	private PPEntryMainInterface pmi;

	private final BreezeList measurementList = new BreezeList();

	private final BreezeList samplesList = new BreezeList();

	private final CollapsePanel highlightedSamplesPanel;

	/**
	 * Null when the one-argument constructor is used; when set, it supplies the segmentation level
	 * and a fallback data source.
	 */
	private final Model model;

	/**
	 * True only while selectSamples runs; doInteraction and setSamples return early while it is
	 * set.
	 */
	private boolean isInternalSelection = false;
	
	public InteractionPreviewPanel(Workflow workflow) {
		this(workflow, null);
	}
	/**
	 * Create measurement viewer.
	 */
	public InteractionPreviewPanel(Workflow workflow, Model model) {
		super(workflow);
		this.model = model;

		// Default nothing is selected
		clearSelection();

		// Add measurement selector

		CollapsePanel collapseMeasurements = new CollapsePanel("Selected Measurements", true, true, 0);
		GridBagConstraints gbc_lblNote_7 = new GridBagConstraints();
		gbc_lblNote_7.fill = GridBagConstraints.BOTH;
		// Rows 10 and 11 hold the two collapsible lists, each spanning two grid columns.
		gbc_lblNote_7.gridy = 10;
		gbc_lblNote_7.gridwidth = 2;
		gbc_lblNote_7.insets = new Insets(6, 10, 6, 0);
		BreezeScrollPane scrollPane = new BreezeScrollPane(measurementList);
		// Width 0 leaves the width to the BOTH fill; only the height is fixed at 100.
		scrollPane.setPreferredSize(new Dimension(0, 100));
		scrollPane.setMinimumSize(new Dimension(0, 100));
		collapseMeasurements.addPanel(scrollPane);
		add(collapseMeasurements, gbc_lblNote_7);

		measurementList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		measurementList.setFont(new Font("Tahoma", Font.PLAIN, 14));
		measurementList.addListSelectionListener(e -> {
			// Ignores intermediate events while the selection is still being dragged, so setData
			// runs once per final selection.
			if (e.getValueIsAdjusting())
				return;

			Measurement measurement = (Measurement) measurementList.getSelectedValue();

			if (measurement != null) {
				Measurement m = measurement;

				// Update sample list
				List<Sample> list = new ArrayList<Sample>();
				for (Sample s : samples) {
					// Measurements are matched by identity, the same test that
					// syncPreviewSelection uses.
					if (s != null && s.measurement() == m) {
						list.add(s);
					}
				}

				// Set data
				setData(m, list);
			}
		});

		// Add pinned samples selector

		highlightedSamplesPanel = new CollapsePanel("Pinned Samples", true, true, 0);
		highlightedSamplesPanel.setCollapsed(false);
		GridBagConstraints gbc_lblNote_9 = new GridBagConstraints();
		gbc_lblNote_9.fill = GridBagConstraints.BOTH;
		gbc_lblNote_9.gridy = 11;
		gbc_lblNote_9.gridwidth = 2;
		gbc_lblNote_9.insets = new Insets(6, 10, 6, 0);
		BreezeScrollPane scrollPane1 = new BreezeScrollPane(samplesList);
		scrollPane1.setPreferredSize(new Dimension(0, 100));
		scrollPane1.setMinimumSize(new Dimension(0, 100));
		highlightedSamplesPanel.addPanel(scrollPane1);
		add(highlightedSamplesPanel, gbc_lblNote_9);

		// Called once both lists exist, so the pinned panel starts hidden when the workflow has no
		// highlighted samples.
		updateHighlightSamples();

		samplesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		samplesList.setFont(new Font("Tahoma", Font.PLAIN, 14));
		samplesList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Sample sample = (Sample) value;
				// Cells show the recursive sample name rather than the object's toString.
				String name = sample.getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE);
				return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			}
		});

		samplesList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}
				// Without a workflow there is no fallback segmentation level, so the selection is
				// ignored.
				if (InteractionPreviewPanel.this.workflow == null) {
					return;
				}

				int level = getSegmentationLevel();

				// Update sample list
				List<Sample> list = new ArrayList<Sample>();

				// Get all selected samples
				for (Sample s : (List<Sample>) (List) samplesList.getSelectedValuesList()) {
					addSamplesFromLevel(level, list, s);
				}

				// Set data
				if (!list.isEmpty()) {
					// The first sample's measurement is used for setData even if the expanded
					// samples come from several measurements.
					setData(list.getFirst().measurement(), list);

					// Update table
					selectSamples(list);
				}

			}

			// A model that carries samples takes precedence over the workflow's segmentation
			// level.
			private int getSegmentationLevel() {
				// Get the currently selected segmentation level
				if (model instanceof Model.ModelWithSample modelWithSample) {
					return modelWithSample.getSegmentationLevel();
				}
				else {
					return InteractionPreviewPanel.this.workflow.getSegmentationLevel();
				}
			}

			// Add all samples at the given level to the list
			private void addSamplesFromLevel(int level, List<Sample> list, Sample s) {
				if (s == null) {
					return;
				}

				// Example: with level 2, a level-1 sample recurses into its children until level-2
				// samples are found, while a level-3 sample climbs to its parent; a null child or
				// parent ends that branch at the null check.
				if (s.getSegmentationLevel() == level) {
					list.add(s);
				} else if (s.getSegmentationLevel() < level) {
					// Get all child samples at the given level
					for (BasicSample child : s.getChildList()) {
						addSamplesFromLevel(level, list, (Sample) child);
					}
				} else {
					// Get parent sample at the given level
					Sample s2 = (Sample) s.getParent();
					addSamplesFromLevel(level, list, s2);
				}

			}
		});
	}

	/**
	 * Return name displayed in selector.
	 */
	public String getDescription() {
		return "Image";
	}

	@Override
	public void showEntry(Object entry, Object parent, boolean isRefresh) {
		super.showEntry(entry, parent, isRefresh);

		updateHighlightSamples();

		// Marks this panel as the one returned by getSelectedInstance.
		selectedInstance = this;
	}

	public static InteractionPreviewPanel getSelectedInstance() {
		return selectedInstance;
	}

	// Update measuremnt list based on active sample list
	public void updateMeasurementList() {

		// New measurement list
		List<Measurement> newList = new ArrayList<Measurement>();
		// Collects distinct measurements in first-seen order; samples from A, B, A give [A, B].
		if (!samples.isEmpty()) {

			Set<Measurement> added = new HashSet<Measurement>();

			for (Sample sample : samples) {
				if (sample != null) {
					Measurement measurement = sample.measurement();
					if (!added.contains(measurement)) {
						added.add(measurement);
						newList.add(measurement);
					}
				}
			}
		}

		// Get current visible measurements
		List<Measurement> listCurrent = new ArrayList<Measurement>();
		ListModel<?> listModel = measurementList.getModel();
		if (listModel != null) {
			for (int i = 0; i < listModel.getSize(); i++) {
				Measurement m = (Measurement) listModel.getElementAt(i);
				listCurrent.add(m);
			}
		}

		// Different measurements?
		if (!listCurrent.equals(newList)) {

			// Active measurement
			Measurement measurement = (Measurement) measurementList.getSelectedValue();

			// Update list
			measurementList.setModel(newList);

			// Select first measurement
			if (!newList.isEmpty()) {

				// Selected current measurement?
				if (measurement != null && newList.contains(measurement)) {
					// Keeps the previously active measurement if it is still present; otherwise
					// the first one is chosen.
					measurementList.setSelectedValue(measurement, true);
				} else {
					measurementList.setSelectedIndex(0);
				}
			}
		} else {

			// Same list with the difference that the selection is lost
			if (!newList.isEmpty() && measurementList.getSelectedIndex() == -1) {

				// Select first measurement
				measurementList.setSelectedIndex(0);
			}
		}

	}

	/**
	 * The list is rebuilt from the workflow's highlighted samples on each call, and the panel is
	 * hidden when there are none. The null check covers calls made before the constructor assigns
	 * the panel.
	 */
	public void updateHighlightSamples() {
		if (highlightedSamplesPanel != null) {

			// List of highlighed samples
			List<Sample> samples = new ArrayList<Sample>();

			// Add samples from workflow
			if (workflow != null) {
				samples.addAll(workflow.getHighlighedSamples().getSamples());
			}

			// Sort samples
			samples.sort((Comparator<Sample>) BreezeTableSorter::compareSamples);

			// The local sorted list, which shadows the samples field, becomes the list model.
			samplesList.setModel(samples);

			highlightedSamplesPanel.setVisible(!samples.isEmpty());
		}
	}

	public void enableInteraction(PPEntryMainInterface pmi) {
		this.pmi = pmi;

		// This is the first call to this function
		if (!created) {
			// The table is built asynchronously, so entryTable stays null until the job runs; the
			// job keeps the pmi given on this first call.
			VisualizationJobQueue.getInstance().addToQueue(new CreateVisualizationJob() {
				@Override
				protected void createVisualization(BreezeProgressManager monitor) {
					entryTable = InteractionTable.create(monitor, pmi, InteractionPreviewPanel.this);
				}
			});
			// Set before the job runs, so later calls only replace the pmi field and queue
			// nothing.
			created = true;
		}
	}

	@Override
	public void doInteraction(InteractionArray ia) {
		if (isInternalSelection) {
			return;
		}

		// Null unless the interaction's root is a Case that has a measurement data source.
		dataSource = getDataSource(ia);
		// Cleared even when no data source is found, so an empty or foreign interaction empties
		// the preview.
		samples.clear();
		if (dataSource != null && ia.hasSelection()) {

			// Find samples
			for (int i = ia.getFirstSet(); i <= ia.getLastSet(); i++) {

				// Sample selected?
				if (ia.get(i)) {
					// Bit positions are row indices in the data source; bits 3 and 5 set select
					// rows 3 and 5.
					Sample sample = dataSource.getSampleAt(i);
					if (sample != null) {
						samples.add(sample);
					}
				}
			}
		}

		// The measurement list must be updated first so that syncPreviewSelection reads the new
		// selection.
		updateMeasurementList();

		syncPreviewSelection();

		updateHighlightSamples();
	}

	/**
	 * Applies the same per-measurement filtering as the measurement list listener; with no
	 * measurement selected, the preview gets an empty sample list.
	 */
	private void syncPreviewSelection() {
		Measurement measurement = (Measurement) measurementList.getSelectedValue();
		if (measurement != null) {
			// Update sample list
			List<Sample> list = new ArrayList<Sample>();
			for (Sample s : samples) {
				if (s != null && s.measurement() == measurement) {
					list.add(s);
				}
			}

			// Set data
			setData(measurement, list);
		} else {
			// Set empty data
			super.setSelectedSamples(new ArrayList<Sample>());
		}

	}

	private MeasurementDataSource getDataSource(InteractionArray ia) {
		if (ia.getRoot() instanceof Case) {
			return getDataSource((Case) ia.getRoot());
		}

		return null;
	}

	private MeasurementDataSource getDataSource(Case cs) {
		if (cs != null) {
			// The case's own data source is preferred over its linked one.
			if (cs.getDataSource() instanceof MeasurementDataSource ds)
				return ds;
			else if (cs.getLinkedDataSource() instanceof MeasurementDataSource ds)
				return ds;
		}

		return null;
	}

	/**
	 * Prefers the data source of the last interaction, then the one reached through the model's
	 * case.
	 */
	private MeasurementDataSource getDataSource() {
		if (dataSource != null) {
			return dataSource;
		}
		else if (model != null) {
			AbstractModel m = model.getModel();
			if (m != null) {
				return getDataSource(m.getCase());
			}
		}
		return null;
	}

	@Override
	public void selectSamples(List<Sample> list) {
		try {
			// Set inside try and reset in finally, so an exception cannot leave the panel ignoring
			// later interactions.
			isInternalSelection = true;
			samples.clear();
			if (list != null) {
				samples.addAll(list);
			}
			updateMeasurementList();

			// Update table selection
			if (entryTable != null) {
				// Asks the table's GUI to run an interaction from the table, which reads the new
				// rows through getSelectionRows.
				entryTable.getProject_GUI().doInteraction(entryTable);
			}
		} finally {
			isInternalSelection = false;
		}
	}

	/**
	 * Does the same work as doInteraction, but for a given list of samples instead of interaction
	 * bits.
	 */
	public void setSamples(List<Sample> list) {
		if (isInternalSelection) {
			return;
		}
		samples.clear();
		if (list != null) {
			samples.addAll(list);
		}

		updateMeasurementList();

		syncPreviewSelection();

		updateHighlightSamples();
	}

	// Sample rows in current view
	@Override
	public int[] getSelectionRows() {
		// Refreshes the cached dataSource field as a side effect.
		dataSource = getDataSource();

		if (dataSource != null) {
			List<Sample> allSamples = dataSource.getAllSamples();
			int[] samplesRows = new int[samples.size()];
			for (int i = 0; i < samples.size(); i++) {
				// indexOf gives -1 for a sample that is not in the data source, so the result can
				// contain -1 entries.
				int id = allSamples.indexOf(samples.get(i));
				samplesRows[i] = id;
			}
			return samplesRows;
		}
		return new int[0];
	}

	@Override
	public int getRowCount() {
		dataSource = getDataSource();
		if (dataSource != null) {
			return dataSource.getRowCount();
		}
		return 0;
	}

	@Override
	protected List<Object> getSelectedEntries() {
		// Only an EntryMainPanel supplies entries; other owners give null.
		if (pmi instanceof EntryMainPanel emp) {
			return emp.getSelectedEntries();
		}
		return null;
	}

	@Override
	public void showPopup(MouseEvent e) {
		if (pmi != null) {
			showPopupInternal(e, pmi.getFrame(), menu -> {
				// "Go to measurement" is offered only when the owner is a workflow or group main
				// panel, which is then cast to EntryMainItemPanel.
				if (pmi instanceof WorkflowMainPanel || pmi instanceof GroupMainPanel) {
					menu.addButtonCloseClick("Go to measurement", () -> EntryMainHelper.showMeasurementPanel((EntryMainItemPanel) pmi, getMeasurement()));
				}
			});
		} else {
			super.showPopup(e);
		}
	}
}
