/*
 * Side panel for the sample selection step that counts table rows (total, included, train, test,
 * selected) and holds a preview panel below the counts. A caller passes its table panel to
 * updateInformation to recompute the counts. The selected count also updates live through a
 * selection listener that is attached the first time a given table panel is passed. The train and
 * test counts are visible only in train/test mode, and the preview only when showData is set.
 * Data, sample selection, interaction and segmentation calls go straight on to the preview panel.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.selectstep;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;

public class SelectInformationPanel extends EntrySettingsPanel.SettingsSidePanel {
	private final InteractionPreviewPanel previewPanel;
	private final boolean trainTest;
	private final JLabel informationLabel = new JLabel("Information");
	private final JPanel informationPanel = new JPanel();
	private final JPanel previewHolderPanel = new JPanel();

	private final BreezeLabelField totalLabel = new BreezeLabelField("Total", 80, "0", SwingConstants.CENTER);
	private final BreezeLabelField includedLabel = new BreezeLabelField("Included", 80, "0", SwingConstants.CENTER);
	private final BreezeLabelField trainLabel = new BreezeLabelField("Train", 80, "0", SwingConstants.CENTER);
	private final BreezeLabelField testLabel = new BreezeLabelField("Test", 80, "0", SwingConstants.CENTER);
	private final BreezeLabelField selectedLabel = new BreezeLabelField("Selected", 80, "0", SwingConstants.CENTER);
	private BreezeTablePanel tablePanel;

	public SelectInformationPanel() {
		this(false, false, null, null);
	}

	public SelectInformationPanel(boolean showData, boolean trainTest, Entry entry, Model model) {
		// Defaults to a top inset of 10 pixels and no Details button.
		this(showData, trainTest, 10, null, entry, model);
	}

	public SelectInformationPanel(boolean showData, boolean trainTest, int top,
			InformationDetailCallback informationDetailCallback, Entry entry, Model model) {
		super(new GridBagLayout());
		this.trainTest = trainTest;
		initComponents(top, informationDetailCallback);
		// Runs after initComponents, which has already given the holder the BorderLayout that the
		// CENTER constraint used here relies on.
		previewHolderPanel.add(previewPanel = new InteractionPreviewPanel(Workflow.getWorkflow(entry), model),
				BorderLayout.CENTER);
		previewHolderPanel.setVisible(showData);
		trainLabel.setVisible(trainTest);
		testLabel.setVisible(trainTest);
		informationPanel.setOpaque(false);
	}

	@Override
	public String getDescription() {
		return "Image";
	}

	public void enableInteraction(PPEntryMainInterface ppemi) {
		previewPanel.enableInteraction(ppemi);
	}

	public void setData(Measurement measurement, List<Sample> samples) {
		previewPanel.setData(measurement, samples);
	}

	public void setData(List<Sample> samples) {
		previewPanel.selectSamples(samples);
	}

	public void previewSettingsFromWorkflow(Workflow workflow) {
		if (workflow != null) {
			previewPanel.setShowObjectBorder(workflow.getObjectBorder());
		}
	}

	public void updateInformation(BreezeTablePanel tablePanel) {
		var table = tablePanel.getTable();

		// The listener is added only when a different table panel arrives, so repeated calls with
		// the same panel do not stack up duplicate listeners.
		if (this.tablePanel != tablePanel) {
			this.tablePanel = tablePanel;
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent event) {
					selectedLabel.setValue(table.getSelectedRowCount());
				}
			});
		}

		int total = table.getRowCount(), included = 0;
		int train = 0, test = 0;

		// Only included rows are counted further. In train/test mode each included row is a
		// SampleClass whose test flag puts it in test or train. For example, 10 rows with 6
		// included, 2 of them flagged test, give total 10, included 6, test 2, train 4.
		for (int row = 0; row < total; row++) {
			BreezeIntervalClass bic = (BreezeIntervalClass) table.getValueAt(row, 0);
			if (bic.isIncluded()) {
				included++;
				if (trainTest) {
					if (((SelectSamplePanelStep.SampleClass) bic).getTest().isIncluded()) {
						test++;
					} else {
						train++;
					}
				}
			}
		}

		totalLabel.setValue(total);
		includedLabel.setValue(included);
		trainLabel.setValue(train);
		testLabel.setValue(test);
		// The selected count is also set here, so it is current before any selection event fires.
		selectedLabel.setValue(table.getSelectedRowCount());
	}

	private void initComponents(int top, InformationDetailCallback callback) {
		// Information Panel

		informationPanel.setLayout(new GridBagLayout());

		informationLabel.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 18));
		informationLabel.setForeground(new Color(150, 150, 150));
		informationLabel.setText("Information");
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.NORTHWEST;
			// The top parameter sets the space above the heading.
			c.insets = new Insets(top, 20, 0, 0);
			informationPanel.add(informationLabel, c);
		}
		if (callback != null) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 0;
			c.anchor = GridBagConstraints.NORTHEAST;
			c.insets = new Insets(top, 0, 0, 10);
			// The Details button appears only when a callback is given, in column 1 beside the
			// heading.
			informationPanel.add(EntryMainHelper.createSmallTextButton("Details", callback::onClick), c);
		}
		// Rows 1 to 5 follow the heading at row 0. Hidden train and test fields take no space
		// because GridBagLayout skips invisible components.
		addLabel(totalLabel, 1);
		addLabel(includedLabel, 2);
		addLabel(trainLabel, 3);
		addLabel(testLabel, 4);
		addLabel(selectedLabel, 5);
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			// An empty label at row 100 with weighty 1 takes the spare height, pinning the fields
			// to the top.
			c.gridy = 100;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.insets = new Insets(10, 0, 0, 0);
			informationPanel.add(new JLabel(), c);
		}
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.BOTH;
			add(informationPanel, c);
		}

		// PreviewPanel

		previewHolderPanel.setOpaque(false);
		previewHolderPanel.setLayout(new BorderLayout());
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 1;
			c.fill = GridBagConstraints.BOTH;
			// The preview sits below the information block at outer row 1 and, with weighty 1,
			// takes all the remaining height.
			c.weighty = 1.0;
			add(previewHolderPanel, c);
		}
	}

	private void addLabel(BreezeLabelField field, int gridy) {
		field.setNameHorizontalAlignment(SwingConstants.RIGHT);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = gridy;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 10, 0, 0);

		informationPanel.add(field, c);
	}

	public interface InformationDetailCallback {
		void onClick();
	}

	public void setInformationDimension(Dimension dimension) {
		informationPanel.setPreferredSize(dimension);
	}

	public void setSegmentationLevel(int value, String name) {
		previewPanel.setSegmentationLevel(value, name);
	}
}
