/*
 * Shows a preview that follows selections made in other views, plus a list of the workflow's
 * pinned samples. doInteraction turns the set bits of an InteractionArray into samples through the
 * case's MeasurementDataSource. It then lists their distinct measurements and shows the first
 * one's samples. Choosing pinned samples resolves them to the model's or workflow's segmentation
 * level, shows them and passes them back through the InteractionTable, which also reads
 * getSelectionRows and getRowCount. The shared samples list is replaced by doInteraction and
 * selectSamples and read by the measurement list. The InteractionTable is built once, on the
 * visualization job queue, after the first enableInteraction call.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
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

public class InteractionPreviewPanel extends BasicPreviewPanel implements InteractionTable.InteractionObject,
        EntrySettingsPanel.SettingsComponent {
    /**
     * Static, so all panels share it: it holds the panel whose showEntry ran last and stays null
     * until any showEntry call.
     */
    private static InteractionPreviewPanel selectedInstance;

    /**
     * Set as soon as the creation job is queued, before the job runs, so repeated
     * enableInteraction calls never queue a second job.
     */
    private boolean created = false;
    /**
     * Assigned inside the queued job, so it stays null until that job has run; selectSamples
     * checks for this.
     */
    private InteractionTable entryTable;
    /**
     * Cache of the last resolved source: doInteraction sets it from the interaction root, while
     * getSelectionRows and getRowCount overwrite it through the getDataSource() fallback.
     */
    private MeasurementDataSource dataSource;
    /**
     * Current selection, refilled in place by doInteraction and selectSamples; it can hold samples
     * from several measurements.
     */
    private final List<Sample> samples = new ArrayList<>();
    private PPEntryMainInterface pmi;
    private final BreezeList measurementList = new BreezeList();
    private final BreezeList samplesList = new BreezeList();
    private final CollapsePanel highlightedSamplesPanel;
    /**
     * Null when built with the one-argument constructor; when it is a Model.ModelWithSample, its
     * segmentation level replaces the workflow's.
     */
    private final Model model;

    public InteractionPreviewPanel(Workflow workflow) {
        this(workflow, null);
    }

    public InteractionPreviewPanel(Workflow workflow, Model model) {
        super(workflow);
        this.model = model;

        clearSelection();

        CollapsePanel measurementListPanel = new CollapsePanel("Selected Measurements", true, true, 0);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Row 10 holds the measurement list and row 11 the pinned-sample list, so the two panels
        // sit one under the other across two columns.
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(6, 10, 6, 0);
        BreezeScrollPane spSelectedMeasurements = new BreezeScrollPane(measurementList);
        // A zero preferred width lets the surrounding layout set the width, while the 100-pixel
        // preferred and minimum height keeps the list from shrinking.
        spSelectedMeasurements.setPreferredSize(new Dimension(0, 100));
        spSelectedMeasurements.setMinimumSize(new Dimension(0, 100));
        measurementListPanel.addPanel(spSelectedMeasurements);
        add(measurementListPanel, gridBagConstraints);
        measurementList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        measurementList.setFont(new Font("Tahoma", Font.PLAIN, 14));
        measurementList.addListSelectionListener(e -> {
            // Ignores intermediate events during a drag, so setData runs once per final choice.
            if (e.getValueIsAdjusting()) {
                return;
            }
            Measurement measurement = (Measurement) measurementList.getSelectedValue();
            // A null value, as when the list is emptied, leaves the display unchanged.
            if (measurement != null) {
                List<Sample> samplesSameMeasurement = new ArrayList<>();
                for (Sample sample : samples) {
                    // Compares by identity. For example, with samples A and B of M1 and C of M2,
                    // selecting M1 calls setData(M1, [A, B]).
                    if (sample.measurement() == measurement) {
                        samplesSameMeasurement.add(sample);
                    }
                }
                setData(measurement, samplesSameMeasurement);
            }
        });

        highlightedSamplesPanel = new CollapsePanel("Pinned Samples", true, true, 0);
        // Starts expanded; updateHighlightSamples hides the whole panel whenever there are no
        // pinned samples.
        highlightedSamplesPanel.setCollapsed(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(6, 10, 6, 0);
        spSelectedMeasurements = new BreezeScrollPane(samplesList);
        spSelectedMeasurements.setPreferredSize(new Dimension(0, 100));
        spSelectedMeasurements.setMinimumSize(new Dimension(0, 100));
        highlightedSamplesPanel.addPanel(spSelectedMeasurements);
        add(highlightedSamplesPanel, gridBagConstraints);
        // updateHighlightSamples does nothing while highlightedSamplesPanel is null, so this call
        // has to come after the assignment above.
        updateHighlightSamples();
        samplesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        samplesList.setFont(new Font("Tahoma", Font.PLAIN, 14));
        samplesList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Each entry must be a Sample; it is shown by its recursive name with the
                // IDX_SAMPLE label instead of its toString.
                value = ((Sample) value).getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE);
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
        samplesList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    // With no workflow there is no segmentation level to resolve against, so
                    // selection changes are ignored.
                    if (InteractionPreviewPanel.this.workflow == null) {
                        return;
                    }
                    int siteLevel = getSegmentationLevel();
                    List<Sample> samples = new ArrayList<>();
                    // The double cast through List<?> reinterprets the selected values as samples;
                    // any value that is not a Sample fails only when the loop reads it.
                    for (Sample sample : (List<Sample>) (List<?>) samplesList.getSelectedValuesList()) {
                        addSamplesFromLevel(siteLevel, samples, sample);
                    }
                    // If no sample resolves, for example when every parent walk ends at null, the
                    // display and selection stay as they were.
                    if (!samples.isEmpty()) {
                        // The first resolved sample decides which measurement setData shows, even
                        // if later samples belong to other measurements.
                        Sample sample = samples.getFirst();
                        setData(sample.measurement(), samples);
                        selectSamples(samples);
                    }
                }
            }

            private int getSegmentationLevel() {
                if (model instanceof Model.ModelWithSample) {
                    return ((Model.ModelWithSample) model).getSegmentationLevel();
                } else {
                    return InteractionPreviewPanel.this.workflow.getSegmentationLevel();
                }
            }

            // Collects the samples at the given segmentation level, walking down to children or up to the parent
            private void addSamplesFromLevel(int siteLevel, List<Sample> samples, Sample sample) {
                if (sample == null) {
                    return;
                } else if (sample.getSegmentationLevel() == siteLevel) {
                    samples.add(sample);
                } else if (sample.getSegmentationLevel() < siteLevel) {
                    for (BasicSample child : sample.getChildList()) {
                        addSamplesFromLevel(siteLevel, samples, (Sample) child);
                    }
                } else {
                    addSamplesFromLevel(siteLevel, samples, (Sample) sample.getParent());
                }
            }
        });
    }

    @Override
    public String getDescription() {
        return "Image";
    }

    @Override
    public void showEntry(Object entry, Object entryParent, boolean isSelected) {
        super.showEntry(entry, entryParent, isSelected);
        // Re-reads the pinned samples each time an entry is shown, then marks this panel as the
        // one getSelectedInstance returns.
        updateHighlightSamples();
        selectedInstance = this;
    }

    public static InteractionPreviewPanel getSelectedInstance() {
        return selectedInstance;
    }

    /**
     * Lists each measurement once, in the order first met, and skips null samples. For example,
     * samples from M1, M2 and M1 give [M1, M2].
     */
    public void updateMeasurementList() {
        ArrayList<Measurement> measurements = new ArrayList<>();
        if (!samples.isEmpty()) {
            HashSet<Measurement> visited = new HashSet<>();
            for (Sample sample : samples) {
                if (sample != null) {
                    Measurement measurement = sample.measurement();
                    if (!visited.contains(measurement)) {
                        visited.add(measurement);
                        measurements.add(measurement);
                    }
                }
            }
        }
        measurementList.setModel(measurements);
        // Selecting the first entry lets the measurement-list listener show that measurement's
        // samples.
        if (!measurements.isEmpty()) {
            measurementList.setSelectedIndex(0);
        }
    }

    public void updateHighlightSamples() {
        // Null only while the constructor is still running, before the pinned panel is assigned.
        if (highlightedSamplesPanel != null) {
            ArrayList<Sample> highlightedSamples = new ArrayList<>();
            if (workflow != null) {
                highlightedSamples.addAll(workflow.getHighlighedSamples().getSamples());
            }
            // Sorted with BreezeTableSorter.compareSamples before display.
            highlightedSamples.sort(BreezeTableSorter::compareSamples);
            samplesList.setModel(highlightedSamples);
            highlightedSamplesPanel.setVisible(!highlightedSamples.isEmpty());
        }
    }

    /**
     * The field is updated on every call and used by popups and getSelectedEntries. The queued job
     * captures this call's parameter, so the table is built with the pmi given on the first call.
     */
    public void enableInteraction(PPEntryMainInterface pmi) {
        this.pmi = pmi;

        if (!created) {
            VisualizationJobQueue.getInstance().addToQueue(new CreateVisualizationJob() {
                @Override
                protected void createVisualization(BreezeProgressManager progress) {
                    entryTable = InteractionTable.create(progress, pmi, InteractionPreviewPanel.this);
                }
            });
            created = true;
        }
    }

    @Override
    public void doInteraction(InteractionArray intArr) {
        // Resolved anew on every interaction; it is null unless the array's root is a Case that
        // has a MeasurementDataSource.
        dataSource = getDataSource(intArr);
        samples.clear();
        if (dataSource != null && intArr.hasSelection()) {
            // Scans only from the first to the last set index and tests each bit. With bits 3 and
            // 5 set, it checks 3, 4 and 5 and adds the samples at rows 3 and 5.
            for (int i = intArr.getFirstSet(); i <= intArr.getLastSet(); ++i) {
                if (intArr.get(i)) {
                    Sample sample = dataSource.getSampleAt(i);
                    if (sample != null) {
                        samples.add(sample);
                    }
                }
            }
        }

        // The lists are refreshed even for an empty selection, and an empty selection then also
        // clears the display with the text "No selection".
        updateMeasurementList();
        updateHighlightSamples();
        if (samples.isEmpty()) {
            clearSelection("No selection");
        }
    }

    private MeasurementDataSource getDataSource(InteractionArray intArr) {
        // Any root that is not a Case yields no data source.
        if (intArr.getRoot() instanceof Case) {
            return getDataSource((Case) intArr.getRoot());
        } else {
            return null;
        }
    }

    private MeasurementDataSource getDataSource(Case interactionCase) {
        if (interactionCase != null) {
            // The case's own data source is preferred to its linked one; if neither is a
            // MeasurementDataSource, the result is null.
            if (interactionCase.getDataSource() instanceof MeasurementDataSource) {
                return (MeasurementDataSource) interactionCase.getDataSource();
            } else if (interactionCase.getLinkedDataSource() instanceof MeasurementDataSource) {
                return (MeasurementDataSource) interactionCase.getLinkedDataSource();
            }
        }
        return null;
    }

    /**
     * Prefers the source from the last interaction. Otherwise it uses the case of the model's
     * underlying AbstractModel, and it gives null when there is no model.
     */
    private MeasurementDataSource getDataSource() {
        if (dataSource != null) {
            return dataSource;
        } else if (model != null) {
            AbstractModel modelCmp = model.getModel();
            if (modelCmp != null) {
                return getDataSource(modelCmp.getCase());
            }
        }
        return null;
    }

    @Override
    public void selectSamples(List<Sample> samples) {
        this.samples.clear();
        // ArrayList.addAll copies the element references, so later changes to the caller's list do
        // not change this selection.
        this.samples.addAll(samples);
        updateMeasurementList();
        if (entryTable != null) {
            // Sends the new selection on through the table's project GUI; this is skipped while
            // the table is still being created.
            entryTable.getProject_GUI().doInteraction(entryTable);
        }
    }

    @Override
    public int[] getSelectionRows() {
        // Stores the fallback result, so the row count and selection rows use the same source.
        dataSource = getDataSource();
        if (dataSource != null) {
            List<BasicSample> s = dataSource.getAllSamples();
            int[] rows = new int[samples.size()];
            for (int i = 0; i < samples.size(); ++i) {
                // A row is the sample's position in getAllSamples, found with indexOf, and a
                // sample that is not found gives -1. For example, samples [S7, S2] at positions 7
                // and 2 give [7, 2].
                rows[i] = s.indexOf(samples.get(i));
            }
            return rows;
        }
        // With no data source there are no rows, so an empty array is returned.
        return new int[0];
    }

    @Override
    public int getRowCount() {
        dataSource = getDataSource();
        if (dataSource != null) {
            return dataSource.getRowCount();
        } else {
            return 0;
        }
    }

    @Override
    protected List<Object> getSelectedEntries() {
        // Returns null when pmi is not an EntryMainPanel, which includes before enableInteraction
        // has been called.
        List<Object> nodes = null;
        if (pmi instanceof EntryMainPanel) {
            nodes = ((EntryMainPanel) pmi).getSelectedEntries();
        }
        return nodes;
    }

    @Override
    public void showPopup(MouseEvent evt) {
        // Without an interaction host, the base class's popup is shown.
        if (pmi != null) {
            showPopupInternal(evt, pmi.getFrame(), mnu -> {
                // "Go to measurement" is offered only for workflow and group panels, and its
                // action casts pmi to EntryMainItemPanel.
                if (pmi instanceof WorkflowMainPanel || pmi instanceof GroupMainPanel) {
                    mnu.addButtonCloseClick("Go to measurement", () -> EntryMainHelper
                            .showMeasurementPanel((EntryMainItemPanel) pmi, getMeasurement()));
                }
            });
        } else {
            super.showPopup(evt);
        }
    }
}
