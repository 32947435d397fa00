/*
 * Settings view for one measurement: a name field that renames it, a sortable sample table, a
 * preview panel as the left settings component, table settings on the right, and buttons it places
 * in the main panel. showEntry is the main entry point: it stores the measurement, compares the
 * measurement's and workflow's change indices with those from the previous call, and reloads the
 * table and preview only when something changed, doing so later on the Swing event thread. Table
 * selection changes go through TableHelper, whose single-shot 50 ms timer updates the preview
 * selection and repaints the entry list. The apply button runs applyChangesOnPanel, which needs
 * the main panel to be an EntryMeasurementPanel.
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

public class MeasurementViewPanel extends AbstractViewPanel implements BreezeTextComponentAncestor {

	@Getter
	private Measurement measurement;
	/**
	 * Table model of the sample table; it also debounces selection changes into preview updates.
	 */
	private final TableHelper tableHelper;
	private final EditMeasurementTableInteraction.TableSettingsPanel tableSettingsPanel;
	@Getter
	private final BreezeTablePanel sampleTablePanel;
	/**
	 * Change index of the measurement seen by the previous showEntry call, compared on the next
	 * call to decide on a reload.
	 */
	private int changeIndex;
	/**
	 * Change index of the workflow seen by the previous showEntry call.
	 */
	private int workflowIndex;
	private final BreezeInputField nameTextField;
	private final BreezeButton evinceButton;
	private final BreezeButton applyChangesButton;
	private final PreviewPanel previewPanel;
	/**
	 * Created only on Project pages, the sample button only when the application feature is on;
	 * otherwise null, which addComponent checks.
	 */
	private BreezeButton addSampleButton;
	private BreezeButton addColumnButton;

	public MeasurementViewPanel(final EntryMainPanel pageTypePanel, Workflow tree) {
		super(pageTypePanel);
		nameTextField = new BreezeInputField("Name", "", "", BreezeInputFieldHelper.Format.OneRow);
		sampleTablePanel = new BreezeTablePanel();
		setBackground(new Color(255, 255, 255));
		setLayout(new GridBagLayout());

		JLabel identifierTitelLabel = new JLabel();
		identifierTitelLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		identifierTitelLabel.setForeground(new Color(150, 150, 150));
		identifierTitelLabel.setText(ResourceBundle.getBundle("i18n/Language_ENG").getString("Identifier"));
		GridBagConstraints g;
		g = new GridBagConstraints();
		g.gridx = 0;
		g.gridy = 0;
		g.anchor = GridBagConstraints.NORTHWEST;
		add(identifierTitelLabel, g);

		JPanel identifiersPanel = new JPanel(new GridBagLayout());
		g = new GridBagConstraints();
		g.gridy = 1;
		g.fill = GridBagConstraints.BOTH;
		g.anchor = GridBagConstraints.NORTH;
		g.insets = new Insets(5, 0, 0, 0);

		add(identifiersPanel, g);

		/* Adding measurement name */
		g = new GridBagConstraints();
		g.gridy = identifiersPanel.getComponentCount();
		g.fill = GridBagConstraints.HORIZONTAL;
		g.insets = new Insets(10, 20, 10, 10);
		identifiersPanel.add(nameTextField, g);

		nameTextField.setName("measurementName");
		nameTextField.setMinlength(1);
		// Each committed change validates the name, renames the measurement, then shows a toast
		// and refreshes the entry list and the page title.
		nameTextField.addChangeListener(_ -> {
			try {
				String newName = nameTextField.getValue();

				FileHelper.checkValidNameOrThrow(newName);

				measurement.rename(newName);

				ToastHandler.getInstance().showToast(pageTypePanel.getFrame(), "Renamed");

				pageTypePanel.repaintEntryList();
				pageTypePanel.setFormatedTitle(measurement);
			}
			//If the wanted name were taken - Error message is shown and reverses nametext back to default.
			catch (FileAlreadyExistsException fiaea) {
				String oldName = measurement.getName();
				// Read before setText below overwrites the field, so the dialog and log can name
				// the rejected value.
				String tempName = nameTextField.getValue();
				nameTextField.setText(oldName);
				BreezeOptionDialog.showDialog(getFrame(),
						AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
								.setColor(mainpanel.getPageColor())
								.setTitle("Rename failed")
								.setText("'" + tempName + "' already exists.\n\nPlease choose another name and try again")
				);
				Logg.debug("Renamed failed (the file '" + tempName + "' already exists)");
			} catch (IOException e) {
				Logg.error("Rename failed", e);
				// Other I/O errors are logged and rethrown unchecked, since the listener lambda
				// cannot throw IOException.
				throw new RuntimeException(e);
			}
		});
		nameTextField.setTriggerChangeOnCross(false);
		nameTextField.setEmptyText("Enter value");

		g = new GridBagConstraints();
		g.gridy = identifiersPanel.getComponentCount();
		g.weightx = 1;
		g.weighty = 1;
		// An empty label in the next row with weight 1 in both directions takes up spare space,
		// keeping the name field at the top.
		identifiersPanel.add(new JLabel(""), g);

		JLabel sampleTitelLabel = new JLabel();
		sampleTitelLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		sampleTitelLabel.setForeground(new Color(150, 150, 150));
		sampleTitelLabel.setText("Samples");
		g = new GridBagConstraints();
		g.gridx = 0;
		g.gridy = 2;
		g.anchor = GridBagConstraints.NORTHWEST;
		g.insets = new Insets(5, 0, 0, 0);
		add(sampleTitelLabel, g);

		sampleTablePanel.setOpaque(false);
		g = new GridBagConstraints();
		g.gridy = 3;
		g.weightx = 1.0;
		g.weighty = 1.0;
		g.fill = GridBagConstraints.BOTH;
		g.insets = new Insets(5, 0, 0, 0);
		add(sampleTablePanel, g);

		previewPanel = new PreviewPanel(tree);
		previewPanel.setSettingsViewPanel(this);
		tableSettingsPanel = new EditMeasurementTableInteraction.TableSettingsPanel(pageTypePanel);

		tableHelper = new TableHelper();
		sampleTablePanel.setSortable(true);
		sampleTablePanel.setAbstractViewPanel(this);
		sampleTablePanel.initTable(tableHelper, null, false);
		sampleTablePanel.getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		sampleTablePanel.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
		sampleTablePanel.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());

		sampleTablePanel.setVisualisationNode(tree, null);
		sampleTablePanel.addPreviewColumnListener(previewPanel);


		evinceButton = EntryMainHelper.createButton("Open in Evince", "Evince_24", () -> {
			EvinceHelper.startEvince(getMainPanel().getSelectedEntries());
		});

		// Recordings measurement pages get no apply button; the field stays null and addComponent
		// skips it.
		if(pageTypePanel instanceof RecordingsPanel.RecordingsMeasurementPanel){
			applyChangesButton = null;
		}else{
			applyChangesButton = EntryMainHelper.createApplyButton(pageTypePanel, new ProgressAction() {

				@Override
				public void runAction() {
					applyChangesOnPanel(getProgressManager());
				}
			});
		}

		sampleTablePanel.addToToolbar(EntryMainHelper.createButton("Table height", "material/height", () -> {
			sampleTablePanel.showCellHeightDialog(pageTypePanel);
		}));
		sampleTablePanel.addToToolbar(EntryMainHelper.createButton("Table width", "material/width", () -> {
			sampleTablePanel.showCellWidthDialog(pageTypePanel);
		}));
		sampleTablePanel.addToToolbar(EntryMainHelper.createButton("Table auto-fit", "material/fit_width", () -> {
			// Width 0 is stored both on the table and in BreezeProperties, from which the
			// constructor reads the width for new panels.
			sampleTablePanel.setColumnWidth(0);
			BreezeProperties.getInstance().setTableCellWidth(0);

		}));

		// Add buttons exist only on Project pages; the sample button also needs the application
		// feature and is enabled only with AnalyseTree access.
		if (pageTypePanel.getPageType().equals(BreezeType.Project)) {
			if(RegInfo.isApplicationFeature()) {
				addSampleButton = EntryMainHelper.createButton("Add Sample model", "material/tab_new_right", () -> {
					// The measurement is read at click time, so it is whichever one showEntry
					// stored last.
					MeasurementTableInteraction.addNewSegmentation(pageTypePanel, Workflow.getWorkflow(measurement));
				});
				addSampleButton.setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree));
			}

			addColumnButton = EntryMainHelper.createButton("Add Variable or Id", "material/variable_add", () -> {
				MeasurementTableInteraction.addColumn(pageTypePanel, Workflow.getWorkflow(measurement));
			});
		}

		setLeftSettingsPanel(previewPanel);
		setRightSettingsPanel(tableSettingsPanel);

		identifiersPanel.setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
	}

	public void OpenInEvince() {
		EvinceHelper.startEvince(getMainPanel().getSelectedEntries());
	}

	@Override
	public void applyChangesOnPanel(BreezeProgressManager manager) {
		//clear the stored preview selection before applying
		EntryMeasurementPanel entryMeasurementPanel = (EntryMeasurementPanel) mainpanel;
		previewPanel.clearSelection("Applying changes");
		entryMeasurementPanel.applyChangesRealtime(manager);
	}

	@Override
	public int getSegmentationLevel() {
		// Returns 0 when no measurement is shown or it has no workflow.
		if (measurement != null) {
			Workflow workflow = measurement.getWorkflow();
			if (workflow != null)
				return workflow.getSegmentationLevel();
		}
		return 0;
	}

	@Override
	public void addComponent(BreezeMainPanel panel) {
		// The column button is created whenever the sample button is, so inside this block it is
		// never null.
		if (addSampleButton != null || addColumnButton != null) {

			if (addSampleButton != null) {
				panel.addRightButton(addSampleButton);
			}
			panel.addRightButton(addColumnButton);
			panel.addRightButton(new BreezeSeparator.Vertical());
		}
		if (applyChangesButton != null) {
			panel.addRightButton(applyChangesButton);
			panel.addRightButton(new BreezeSeparator.Vertical());
		}
		// The Evince button is created always but placed only when Evince is available.
		if (EvinceHelper.isEvinceAvailable()) {
			panel.addRightButton(evinceButton);
		}
	}

	public Measurement getEntry() {
		return measurement;
	}

	public BasicPreviewPanel getPreviewPanel() {
		return previewPanel;
	}

	@Override
	public String getType() {
		return "Settings";
	}

	@Override
	public void setBgColor(Color col) {
		super.setBgColor(col);
	}

	@Override
	public void setData(boolean clearCache) {
		// Reloads the same measurement, so changeM is false and a table reload depends on the
		// change indices; clearing the cache alone does not force it.
		if (clearCache)
			DataSetCache.clear(measurement);
		showEntry(measurement, null);
	}

	@Override
	public void showEntry(Object entry, Object options) {
		if (entry instanceof Measurement) {

			// Reference comparison: a different object counts as a change even if it has the same
			// content.
			boolean changeM = this.measurement != entry;

			this.measurement = (Measurement) entry;
			final Measurement shownMeasurement = measurement;

			Workflow workflow = measurement.getWorkflow();

			// For example, if the workflow's change index was 3 on the previous call and is now 4,
			// changeW is true, the table is reloaded and the preview is told the workflow changed.
			boolean changeW = workflowIndex != workflow.getChangeIndex();

			workflowIndex = workflow.getChangeIndex();
			boolean changeC = changeIndex != measurement.getChangeIndex();
			changeIndex = measurement.getChangeIndex();

			sampleTablePanel.setVisualisationNode(workflow, measurement);

			/* Initialize name text field */
			nameTextField.setText(measurement.getName());
			// The placeholder EmptyMeasurement cannot be renamed, so the field is disabled for it.
			nameTextField.setEnabled(!(measurement instanceof EntryMeasurementPanel.EmptyMeasurement));

			/* Initialize the dataset table */
			tableHelper.setRoot(workflow);

			if (changeM || changeC || changeW) {
				// Samples are read now on the calling thread; the table update is deferred, and
				// shownMeasurement pins the measurement that later showEntry calls could replace.
				final List<Sample> samples = measurement.getSamplesForCurrentLevel();
				SwingUtilities.invokeLater(() -> {
					// The first sample is preselected, or nothing when the list is empty.
					sampleTablePanel.setTableList(samples, samples.isEmpty() ? null : samples.getFirst());
					previewPanel.setData(shownMeasurement, sampleTablePanel.getSelectedValues(), changeW);
				});
			}
		} else
			this.measurement = null;

		// Runs in both branches, so the table settings are also updated with a null measurement.
		tableSettingsPanel.update(sampleTablePanel, measurement);
	}

	@Override
	public void settingsToggled(boolean v1, boolean v2) {
		// Deferred so column widths are recomputed after the layout change from toggling settings
		// panels.
		SwingUtilities.invokeLater(sampleTablePanel::updateColumnWidth);
	}

	/**
	 * True when sizes differ or any position holds a different object by identity; [a, b] against
	 * [a, c] gives true, and the same elements in the same order give false.
	 */
	public boolean hasSubsamples(List<Sample> newTable, List<Sample> oldTable) {
		if (newTable.size() != oldTable.size())
			return true;

		for (int ii = 0; ii < newTable.size(); ii++) {
			if (newTable.get(ii) != oldTable.get(ii))
				return true;
		}
		return false;
	}

	public void selectSamples(List<Sample> samples) {
		sampleTablePanel.selectSamples(samples);
	}

	/**
	 * Routes selection changes of the sample table through a timer so the preview is not rebuilt
	 * on every event.
	 */
	private class TableHelper extends MeasurementTableModel {

		private final SwingTimer updateTimer;

		public TableHelper() {
			// With a 50 ms delay, no repeats and restart() on each change, a burst of selection
			// events causes one preview update 50 ms after the last event.
			updateTimer = new SwingTimer(50, _ -> {
				previewPanel.setSelectedSamples(sampleTablePanel.getSelectedValues());
				if (mainpanel != null)
					mainpanel.repaintEntryList();
			});
			updateTimer.setRepeats(false);
		}

		@Override
		public void valueChanged() {
			updateTimer.restart();
		}
	}

}
