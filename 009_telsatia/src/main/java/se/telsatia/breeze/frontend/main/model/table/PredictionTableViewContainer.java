/*
 * Shows a classification table for the current analysis entry, an optional prediction table below
 * it, a selector for Train, Test or external test data, and settings that rewrite the model's
 * cut-off and critical-distance properties and then retrain. showEntry stores the entry in
 * entrydata, and the table panels read it back when loading data, together with the selected type,
 * so the matrix loaded depends on that selection. Cut-off and critical-distance changes use the
 * same order of steps: write the properties into the analysis, retrain inside a progress dialog,
 * clear the analysis's DataSetCache, and mark the main panel dirty.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JPanel;
import javax.swing.table.TableModel;

import lombok.Getter;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.AnalyseDataHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.SortedTableModel;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.TableViewPanel;
import se.telsatia.breeze.frontend.wizard.model.panel.EvaluatePanelStep;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.data.AbstractTable;

public class PredictionTableViewContainer extends ViewContainer {
	/**
	 * Choices offered in the type combo box, with toString giving the label shown. Train is
	 * flagged train only, Test has neither flag, and TestExternal is flagged both train and
	 * external. The external flag is what the combo listener checks against the analysis's
	 * external groups.
	 */
	public enum ClassificationViewType {
		Train("Train", true, false),
		Test("Test", false, false),
		TestExternal("Test (External)", true, true);

		@Getter private final boolean train;
		@Getter private final boolean external;
		private final String name;
		ClassificationViewType(final String name, final boolean train, final boolean external) {
			this.name = name;
			this.train = train;
			this.external = external;
		}
		@Override
		public String toString() {
			return name;
		}
	}


	private final InteractionPreviewPanel previewPanel;
	private final TableViewPanel viewPanel;
	/**
	 * Last entry passed to showEntry. The data loaders, the Save and Apply actions and the type
	 * listener read it and cast it to Analyse or BasicAnalyse.
	 */
	private Object entrydata = null;
	/**
	 * Assigned in tableSetup and postSetup of the first panel, so it stays null until that table
	 * has been built; the Save button uses it.
	 */
	private BreezeClassificationTable classificationTable;
	private final TrainTestInputField trainTestInputField = new TrainTestInputField();
	private final DefaultSettingsPanel settingsPanel = new DefaultSettingsPanel();
	private final EvaluatePanelStep.ModelCutOff modelCutOff = new EvaluatePanelStep.ModelCutOff();
	/**
	 * Rebuilt from the analysis on each showEntry whose model method supports cut-off. The cut-off
	 * callback works from its own lambda argument of the same name instead.
	 */
	private ModelProperties.CriticalValues criticalValues;
	private final DcritSection dcritSection;


	public PredictionTableViewContainer(final EntryMainPanel mainPanel) {
		super(mainPanel, false);
		// The first panel holds the classification table, whose data comes from AnalyseDataHelper
		// using the stored entry and the selected type.
		viewPanel = new TableViewPanel(mainPanel, "Confusion Matrix (For classification models only)", "BreezeClassificationTable","xtraining") {
			@Override
			public boolean hasInteraction(boolean isEnabled) {
				return true;
			}

			@Override
			public void tableSetup(AbstractTable iTable) {
				// Applies the shared cell height and width from BreezeProperties, which the
				// height, width and auto-fit buttons change.
				classificationTable = (BreezeClassificationTable) iTable;
				final BreezeTablePanel table = classificationTable.getInnerTable();
				table.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
				table.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());
			}

			@Override
			public void postSetup(AbstractTable iTable) {
				classificationTable = (BreezeClassificationTable) iTable;
				final BreezeTablePanel table = classificationTable.getInnerTable();
				// Hides the whole panel when the built table has zero rows and shows it again once
				// rows exist.
				PredictionTableViewContainer.this.viewPanel.setVisible(table.getTable().getRowCount() > 0);
			}

			@Override
			public Object getInData(BreezeProgressManager pManager, UpdateVisualizationJob visualizationJob, String indata, Analyse entrydata, int level) {

				// Uses the container's stored entry rather than the entrydata parameter, and
				// passes the combo box's current type, so changing the type changes which matrix
				// is requested.
				return AnalyseDataHelper.getInmatrix(getOrCreateEvinceProject(), pManager, (Analyse) PredictionTableViewContainer.this.entrydata, indata, trainTestInputField.getType());

			}
		};
		addViewPanel(viewPanel,0, 0,1,1);


		// The second table exists only when the prediction table feature is on; it takes grid row
		// 1, below the classification table.
		if(BreezeFrame.isPredictionTableFeature()) {

			TableViewPanel viewPanelTable = new TableViewPanel(mainPanel, "", "PredictionTable","xtraining"){


				@Override
				public boolean hasInteraction(boolean isEnabled) {
					return true;
				}

				@Override
				public void tableSetup(AbstractTable iTable) {
					PredictionTable measurementTable = (PredictionTable)iTable;
					measurementTable.setScrollToVisible(true);
					final BreezeTablePanel table = measurementTable.getInnerTable();
					final TableModel model = table.getTable().getModel();
					// The initial sort is ascending by the first column, and only happens when the
					// table's model supports sorting.
					if (model instanceof SortedTableModel) {
						((SortedTableModel)model).sortByColumn(0, true);
					}
					table.setRowHeight(BreezeProperties.getInstance().getTableCellHeight());
					table.setColumnWidth(BreezeProperties.getInstance().getTableCellWidth());
				}

			};
			addViewPanel(viewPanelTable,0, 1,1,1);
		}

		add(trainTestInputField, BorderLayout.SOUTH);


		this.viewPanel.addComponent(EntryMainHelper.createButton("Table height", "material/height", () -> getTable().getInnerTable().showCellHeightDialog(mainPanel)));

		this.viewPanel.addComponent(EntryMainHelper.createButton("Table width", "material/width", () -> getTable().getInnerTable().showCellWidthDialog(mainPanel)));

		// Sets width 0 on the current table and also stores 0 as the shared cell width, so tables
		// built later through tableSetup get the same width.
		this.viewPanel.addComponent(EntryMainHelper.createButton("Table auto-fit", "material/fit_width", () -> {
			getTable().getInnerTable().setColumnWidth(0);
			BreezeProperties.getInstance().setTableCellWidth(0);
		}));

		// Settings panels
		this.setLeftSettingsPanel(previewPanel = new InteractionPreviewPanel(null));
		this.setRightSettingsPanel(settingsPanel);

		this.viewPanel.addSeparator();
		this.viewPanel.addComponent(EntryMainHelper.createApplyButton(mainPanel, new ProgressAction() {

			@Override
			public void runAction() {
				// Apply only clears the cached data sets for the analysis and marks the panel
				// dirty; it does not retrain the model.
				DataSetCache.clear((Analyse)PredictionTableViewContainer.this.entrydata);
				mainPanel.setDirty(true);
			}

		}));

		this.viewPanel.addSeparator();
		// Saves under the analysis name, which relies on classificationTable having been assigned
		// by the table setup.
		this.viewPanel.addComponent(EntryMainHelper.createButton("Save", "file_save", () -> classificationTable.save(((BasicAnalyse)entrydata).getName())));

		// In this callback, criticalValues is the lambda argument holding the edited cut-offs, not
		// the field.
		modelCutOff.addModelSettings(settingsPanel, criticalValues -> {
				BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {

					@Override
					public void runAction() {
						Analyse analyse = (Analyse)PredictionTableViewContainer.this.entrydata;
						ModelProperties modelProperties = new ModelProperties(analyse);
						// Cut-offs are stored as strings formatted by RtDataFormat. They must be
						// written back into the analysis before updateModel so that retraining
						// uses them, and the cache is cleared afterwards so data sets cached from
						// the old model are dropped.
						modelProperties.getProperty("cutOffLow").value = RtDataFormat.toString(criticalValues.getCutOffLow());
						modelProperties.getProperty("cutOffHigh").value = RtDataFormat.toString(criticalValues.getCutOffHigh());
						modelProperties.updateAnalyseProperties(analyse);
						analyse.updateModel(getProgressManager());
						DataSetCache.clear(analyse);
						PredictionTableViewContainer.this.getMainPanel().setDirty(true);
					}
				}, "Retraining");
			}, false, false,
			"Confidence Level");





		// Built last, after the cut-off settings have already been added to settingsPanel.
		dcritSection = new DcritSection(mainPanel, settingsPanel);
	}

	/**
	 * Critical-distance controls: a checkbox that adds or removes the dcrit model property, and a
	 * number field for its value. Each user change retrains the model. update must run before any
	 * user input, because both listeners use the analysis and critical values that update stores.
	 */
	private static class DcritSection {
		private final EntryMainPanel mainPanel;
		/**
		 * True while update copies model values into the controls, so the listeners ignore those
		 * programmatic changes instead of starting a retrain.
		 */
		private boolean updateingEntry = false;
		private final DefaultSettingsPanel.SectionPanel section;
		private final BreezeCheckBox enableDcritButton;
		private BreezeInputField.Number dcritInputField;
		private Analyse analyse;
		private ModelProperties.CriticalValues criticalValues;

		public DcritSection(EntryMainPanel mainPanel, DefaultSettingsPanel settingsPanel) {
			this.mainPanel = mainPanel;
			section = settingsPanel.addSection("Critical distance");
			enableDcritButton = new BreezeCheckBox("Enable", false);
			enableDcritButton.addItemListener(e -> {
					if (updateingEntry) return;

					dcritInputField.setEnabled(enableDcritButton.isSelected());
					// Retrains with the stored dcrit value rather than the field's current value;
					// when the box is unchecked, the property is removed instead.
					setDcritAndUpdateModel(criticalValues.getDcrit());
				});
			section.addComponentVertical(enableDcritButton);

			dcritInputField = new BreezeInputField.Number("Dcrit", 0.5, "");
			// Accepts values from zero up to Double.MAX_VALUE; the initial value shown is 0.5.
			dcritInputField.addValidator(new NumericMinMaxValidator(0d, Double.MAX_VALUE));
			dcritInputField.addChangeListener(event -> {
					if (updateingEntry) return;

					setDcritAndUpdateModel(event.getValue());
				});
			section.addComponentVertical(dcritInputField);
		}

		public void update(Analyse analyse, ModelProperties.CriticalValues criticalValues) {
			this.analyse = analyse;
			this.criticalValues = criticalValues;

			// The section is visible only when the model method is ClassificationPlsDa.
			section.setVisible(analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.ClassificationPlsDa));

			// The guard wraps all three setters so that none of them triggers
			// setDcritAndUpdateModel.
			updateingEntry = true;
			enableDcritButton.setSelected(criticalValues.isDcrit());
			dcritInputField.setEnabled(criticalValues.isDcrit());
			dcritInputField.setValue(criticalValues.getDcrit());
			updateingEntry = false;
		}

		private void setDcritAndUpdateModel(double dcrit) {
			BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
				@Override
				public void runAction() {
					ModelProperties modelProperties = new ModelProperties(DcritSection.this.analyse);
					ModelProperties.Property property = modelProperties.getProperty("dcrit");
					// When checked, an empty dcrit property is created if it is absent and then
					// given the formatted value. When unchecked, the property is removed, so the
					// model retrains without dcrit.
					if (DcritSection.this.enableDcritButton.isSelected()) {
						if (property == null) {
							modelProperties.addProperty(property = new ModelProperties.Property("dcrit", "", ""));
						}
						property.value = RtDataFormat.toString(dcrit);
					} else {
						modelProperties.removeProperty(property);
					}
					// Same order as the cut-off callback: write the properties, retrain, clear the
					// cache, then mark the panel dirty.
					modelProperties.updateAnalyseProperties(DcritSection.this.analyse);
					DcritSection.this.analyse.updateModel(getProgressManager());
					DataSetCache.clear(DcritSection.this.analyse);
					DcritSection.this.mainPanel.setDirty(true);
				}
			}, "Retaining");

		}
	}

	@Override
	public boolean showLeftSettingsPanel() {
		return false;
	}

	@Override
	public void setData(boolean newInstanceCreated) {
		super.showEntry(entrydata, null);
	}

	@Override
	public void showEntry(Object data, Object previousData) {
		// The parent handles the entry first, and it is stored afterwards so that later data loads
		// read it.
		super.showEntry(data, previousData);
		entrydata = data;
		if (previewPanel != null) {
			previewPanel.enableInteraction(mainpanel);

			if(data instanceof Analyse) {
				Analyse analyse = (Analyse) data;
				// Passes the analysis's segmentation level and hash id to the preview panel.
				previewPanel.setSegmentationLevel(analyse.getSegmentationIdentifier().Level, analyse.getSegmentationIdentifier().HashId);

				BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
				// The settings panel is shown only for model methods that support cut-off. Its
				// values are then read from the analysis into both the cut-off controls and the
				// critical-distance section.
				if(modelMethod.supportCutOff()) {
					settingsPanel.setVisible(true);
					try {
						criticalValues = new ModelProperties.CriticalValues(analyse);
						modelCutOff.update(criticalValues);

						dcritSection.update(analyse, criticalValues);
					} catch (Exception e) {
						Logg.warn("Classification table error", e);
					}
				} else {
					settingsPanel.setVisible(false);
				}

				// If the external test type is still selected from an earlier entry, it falls back
				// to Train when this analysis has no external groups.
				if(trainTestInputField.getType().equals(ClassificationViewType.TestExternal)) {
                    if(analyse.getExternalGroups().isEmpty()) {
                        trainTestInputField.setType(ClassificationViewType.Train);
                    }
				}

			}
		}
	}

	/**
	 * Casts the first panel's visualization; the height, width and auto-fit buttons use it.
	 */
	private BreezeInnerTable getTable() {
		return (BreezeInnerTable) viewPanel.getVisualization();
	}

	@SuppressWarnings("serial")
	private class TrainTestInputField extends JPanel {

		private final BreezeComboBoxInputField<ClassificationViewType> comboBox;
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public TrainTestInputField() {
			super(new GridBagLayout());
			this.comboBox = new BreezeComboBoxInputField("Type",
			        "",
					BreezeInputFieldHelper.Format.OneRow);
			setOpaque(false);
			for (final ClassificationViewType type : ClassificationViewType.values()) {
				this.comboBox.addItem(type);
			}
			// Acts only on selection events while an Analyse is shown. Picking an external type
			// with no external groups shows a notice and resets to index 0. Any other pick clears
			// the cached data sets and marks the panel dirty, so the next load uses the new type.
			this.comboBox.addItemListener((ItemEvent e) -> {
                    Object data = entrydata;
                    if(data instanceof Analyse) {
                        Analyse analyse = (Analyse) data;

                        if(e.getStateChange() == ItemEvent.SELECTED) {
                            if(getType().external && analyse.getExternalGroups().isEmpty()) {
                                BreezeOptionDialog.showDialog(getMainPanel(),
                                    AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
                                    "No external test group available",
                                    "Please add at least one external record test group under Edit and try again");
                                comboBox.setSelectedIndex(0);
                            } else {
                                DataSetCache.clear(analyse);
                                getMainPanel().setDirty(true);
                            }
                        }
                    }
                });
			this.comboBox.setPreferredSize(new Dimension(250,26));
			final GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(2,0,2, 2);
			this.add(comboBox, gridBagConstraints);
		}

		public ClassificationViewType getType() {
			return this.comboBox.getSelectedItem();
		}

		public void setType(ClassificationViewType type) {
			this.comboBox.setSelectedItem(type);
		}

	}
}
