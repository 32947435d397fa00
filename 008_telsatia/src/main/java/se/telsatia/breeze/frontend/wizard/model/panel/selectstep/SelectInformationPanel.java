/*
 * Shows counts about the rows of a sample table (total, included, train, test and selected) above
 * an optional interactive preview of samples. `updateInformation` recounts these values by reading
 * column 0 of each table row, and it attaches a selection listener to each new table panel so the
 * selected count follows selection changes. The preview is an `InteractionPreviewPanel` subclass
 * that passes every sample selection on to a callback set through `setSampleSelectedCallback`. The
 * `setData` overloads and the workflow and segmentation setters forward straight to that preview.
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
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;

public class SelectInformationPanel extends EntrySettingsPanel.SettingsSidePanel
{
    private final InteractionPreviewPanel previewPanel;
    /**
     * When true, the Train and Test fields are shown, and `updateInformation` casts each row class
     * to `SelectSamplePanelStep.SampleClass` to split included rows.
     */
    private final boolean trainTest;

    private final JLabel informationLabel = new JLabel("Information");
    private final JPanel informationPanel = new JPanel();
    private final JPanel previewHolderPanel = new JPanel();

    private final BreezeLabelField totalLabel = new BreezeLabelField("Total", 80, "0", SwingConstants.CENTER);
    private final BreezeLabelField includedLabel = new BreezeLabelField("Included", 80, "0", SwingConstants.CENTER);
    private final BreezeLabelField trainLabel = new BreezeLabelField("Train", 80, "0", SwingConstants.CENTER);
    private final BreezeLabelField testLabel = new BreezeLabelField("Test", 80, "0", SwingConstants.CENTER);
    private final BreezeLabelField selectedLabel = new BreezeLabelField("Selected", 80, "0", SwingConstants.CENTER);

    /**
     * The table panel last passed to `updateInformation`, kept so that the same table never gets a
     * second selection listener.
     */
    private BreezeTablePanel tablePanel;

    /**
     * May stay null. It is read each time the preview selects samples, so it can be set before or
     * after construction.
     */
    private SampleSelectedCallback sampleSelectedCallback;

    public SelectInformationPanel()
    {
        // No preview, no train/test split, and null entry and model passed on to the preview.
        this(false, false, null, null);
    }

    public SelectInformationPanel(final boolean showPreview, final boolean trainTest, final Entry entry, final Model model)
    {
        // Uses a top margin of 10 and no Details button.
        this(showPreview, trainTest, 10, null, entry, model);
    }

    public SelectInformationPanel(final boolean showPreview, final boolean trainTest, int informationPanelTopMargin, InformationDetailCallback onDetailCallback, final Entry entry, final Model model)
    {
        // `initComponents` already places `previewHolderPanel` in the layout, so the preview
        // created afterwards only needs adding to that holder.
        super(new GridBagLayout());
        this.trainTest = trainTest;

        initComponents(informationPanelTopMargin, onDetailCallback);

        previewHolderPanel.add(previewPanel = new InteractionPreviewPanel(Workflow.getWorkflow(entry), model)
        {
            // The preview's own selection handling runs first, then the callback receives the same
            // list.
            @Override
            public void selectSamples(final List<Sample> samples)
            {
                super.selectSamples(samples);
                if (sampleSelectedCallback != null)
                {
                    sampleSelectedCallback.onSamples(samples);
                }
            }
        }, BorderLayout.CENTER);
        previewHolderPanel.setVisible(showPreview);

        // `GridBagLayout` skips invisible components, so the hidden rows take up no space.
        trainLabel.setVisible(trainTest);
        testLabel.setVisible(trainTest);

        informationPanel.setOpaque(false);
    }

    public String getDescription()
    {
        return "Image";
    }

    public void enableInteraction(final PPEntryMainInterface mainInterface)
    {
        previewPanel.enableInteraction(mainInterface);
    }

    public void setData(final Measurement measurement, final List<Sample> samples)
    {
        previewPanel.setData(measurement, samples);
    }

    public void setData(final List<Sample> samples)
    {
        previewPanel.setSamples(samples);
    }

    public void setSampleSelectedCallback(final SampleSelectedCallback sampleSelectedCallback)
    {
        this.sampleSelectedCallback = sampleSelectedCallback;
    }

    public void previewSettingsFromWorkflow(final Workflow workflow)
    {
        if (workflow != null)
        {
            previewPanel.setShowObjectBorder(workflow.getObjectBorder());
        }
    }

    /**
     * `tablePanel` must not be null. Column 0 of every row must hold a `BreezeIntervalClass`, or a
     * `SampleClass` when `trainTest` is set, or the casts fail.
     */
    public void updateInformation(final BreezeTablePanel tablePanel)
    {
        final BreezeTable table = tablePanel.getTable();

        // The check compares references. Calling again with the same panel only recounts. A
        // different panel gets its own listener, and the old table keeps the listener it already
        // had.
        if (this.tablePanel != tablePanel)
        {
            this.tablePanel = tablePanel;

            table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    selectedLabel.setValue(table.getSelectedRowCount());
                }
            });
        }

        int total = table.getRowCount();
        int included = 0;
        int train = 0;
        int test = 0;

        // Example: with 5 rows, 3 included, and one of those with an included test part, this
        // gives total 5, included 3, test 1 and train 2. Rows that are not included count toward
        // neither train nor test.
        for (int row = 0; row < total; row++)
        {
            final BreezeIntervalClass sampleClass = (BreezeIntervalClass) table.getValueAt(row, 0);
            if (sampleClass.isIncluded())
            {
                included++;
                // Without the split, train and test stay 0. With it, train plus test always equals
                // included.
                if (trainTest)
                {
                    if (((SelectSamplePanelStep.SampleClass) sampleClass).getTest().isIncluded())
                    {
                        test++;
                    }
                    else
                    {
                        train++;
                    }
                }
            }
        }

        totalLabel.setValue(total);
        includedLabel.setValue(included);
        trainLabel.setValue(train);
        testLabel.setValue(test);
        // Set here as well, because the listener only fires on later selection changes.
        selectedLabel.setValue(table.getSelectedRowCount());
    }

    /**
     * The information panel uses row 0 for the title and the optional Details button, rows 1 to 5
     * for the fields, and row 100 for a filler. In the outer panel, the information panel sits in
     * row 0 and the preview in row 1, where weighty 1 gives the preview the remaining height.
     */
    private void initComponents(final int informationMarginTop, final InformationDetailCallback onDetailCallback)
    {
        GridBagConstraints gbc;

        informationPanel.setLayout(new GridBagLayout());

        informationLabel.setFont(new Font("Tahoma", Font.PLAIN, 18));
        informationLabel.setForeground(new Color(150, 150, 150));
        informationLabel.setText("Information");

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(informationMarginTop, 20, 0, 0);
        informationPanel.add(informationLabel, gbc);

        // The Details button is added only when a callback is given. The method reference captures
        // that callback here.
        if (onDetailCallback != null)
        {
            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.NORTHEAST;
            gbc.insets = new Insets(informationMarginTop, 0, 0, 10);
            informationPanel.add(EntryMainHelper.createSmallTextButton("Details", onDetailCallback::onClick), gbc);
        }

        addLabel(totalLabel, 1);
        addLabel(includedLabel, 2);
        addLabel(trainLabel, 3);
        addLabel(testLabel, 4);
        addLabel(selectedLabel, 5);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // Any row below the fields works. This empty label's weights absorb the extra space, which
        // keeps the fields packed at the top left.
        gbc.gridy = 100;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(10, 0, 0, 0);
        informationPanel.add(new JLabel(), gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(informationPanel, gbc);

        previewHolderPanel.setOpaque(false);
        previewHolderPanel.setLayout(new BorderLayout());

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        add(previewHolderPanel, gbc);
    }

    /**
     * Places a field in column 0 at the given grid row, right-aligns its name, and fills the row
     * width with a small top and left inset.
     */
    private void addLabel(final BreezeLabelField field, final int index)
    {
        field.setNameHorizontalAlignment(SwingConstants.RIGHT);

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = index;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(2, 10, 0, 0);
        informationPanel.add(field, gbc);
    }

    /**
     * Affects only the information panel, not the preview below it.
     */
    public void setInformationDimension(final Dimension dimension)
    {
        informationPanel.setPreferredSize(dimension);
    }

    public void setSegmentationLevel(final int level, final String label)
    {
        previewPanel.setSegmentationLevel(level, label);
    }

    /**
     * Receives the samples each time the preview selects some.
     */
    public interface SampleSelectedCallback
    {
        void onSamples(final List<Sample> samples);
    }

    /**
     * Called when the Details button is clicked.
     */
    public interface InformationDetailCallback
    {
        void onClick();
    }
}
