/*
 * Shows a measurement as a grayscale thumbnail preview, with an optional side panel that lists the
 * values of its samples as header and value label pairs. showEntry accepts either a Measurement
 * directly or a ViewClass wrapping a PPClass whose entry data is a Group; in the second case it
 * shows that group's last child. setMeasurement hands the same measurement to both the preview and
 * the summary panel. The summary panel takes its segmentation level and table headers from the
 * parent of the group given to the constructor.
 */
package se.telsatia.breeze.frontend.main.play.realtime;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.report.ReportUtils;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.preview.BasicPreviewPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTableModel;

public class MeasurementSummaryPanel extends AbstractViewPanel {

    private final BasicPreviewPanel previewPanel = new BasicPreviewPanel() {
        @Override
        protected BufferedImage readImage(final File thumbnail) throws IOException {
            // Each thumbnail the preview reads is converted to grayscale before it is shown.
            return grayScale(super.readImage(thumbnail));
        }

        // Averages the first three bands of each pixel and writes that average back into those
        // three bands; any further band, such as alpha, is left alone. For example, (200, 100, 30)
        // sums to 330 and becomes 110 in each band. Integer division truncates, so (1, 1, 2)
        // becomes 1. The image must have at least three bands.
        private BufferedImage grayScale(final BufferedImage image) {
            final SampleModel model = image.getSampleModel();
            final DataBuffer dataBuffer = image.getRaster().getDataBuffer();
            final int width = image.getWidth();
            final int height = image.getHeight();
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int sum = 0;
                    for (int i = 0; i < 3; i++) {
                        sum += model.getSample(x, y, i, dataBuffer);
                    }

                    final int intensity = sum / 3;
                    for (int i = 0; i < 3; i++) {
                        model.setSample(x, y, i, intensity, dataBuffer);
                    }
                }
            }
            // The image is changed in place, so the returned object is the same instance that was
            // passed in.
            return image;
        }
    };
    private final SummaryPanel summaryPanel = new SummaryPanel();
    private final Group group;
    private Measurement measurement;

    public MeasurementSummaryPanel(final EntryMainPanel mainpanel, final Group group, final boolean showinfopanel) {
        super(mainpanel);
        this.group = group;
        setLayout(new BorderLayout());
        add(previewPanel, BorderLayout.CENTER);
        previewPanel.getThumbnailComboBox().setTriggerChangedIndex(false);
        // The summary panel is added only when showinfopanel is true, but setMeasurement still
        // updates it either way.
        if (showinfopanel) {
            add(summaryPanel, BorderLayout.EAST);
        }
        setOpaque(false);
    }

    @Override
    public String getType() {
        return "MeasurementSummaryPanel";
    }

    @Override
    public void showEntry(final Object entrydata, final Object viewdata) {
        if (entrydata instanceof Measurement) {
            setMeasurement(entrydata);
        } else if (entrydata instanceof ViewClass) {
            ViewClass viewClass = (ViewClass) entrydata;
            if (viewClass.getValue() instanceof PPClass) {
                PPClass ppclass = (PPClass) viewClass.getValue();
                // The entry data is cast to Group without a check, so any other type throws
                // ClassCastException.
                Group group = (Group) ppclass.getEntrydata();
                // Show the group's most recent measurement
                if (group.getChildCount() > 0) {
                    // If the group has no children, nothing is shown and the current measurement
                    // stays as it was.
                    setMeasurement(group.getChild(group.getChildCount() - 1));
                }
            }
        }
    }

    private void setMeasurement(final Object entrydata) {
        measurement = (Measurement) entrydata;
        // The preview always receives an empty list as its second argument.
        previewPanel.setData(measurement, new ArrayList<>());
        summaryPanel.update(measurement);
    }

    public BasicPreviewPanel getPreviewPanel() {
        return previewPanel;
    }

    private class SummaryPanel extends DefaultSettingsPanel {

        private final SectionPanel predictionSection = addSection("Prediction");

        public SummaryPanel() {
            super(300);
        }

        public void update(final Measurement measurement) {
            // The section is cleared first so that rows from the previous measurement do not pile
            // up. When there are no samples, the early return leaves the section empty.
            predictionSection.clear();
            int segmentationLevel = group.getParent().getSegmentationLevel();
            List<Sample> samples = measurement.getSamples(segmentationLevel);
            if (samples.isEmpty()) {
                return;
            }

            // Headers are looked up by column index i, so the list needs at least as many entries
            // as each row vector has values.
            List<Object> headerList = MeasurementTableModel.getTableHeaderList(group.getParent(), false, true,
                    MeasurementTableModel.TableSource.Table);
            // The row counter keeps counting across samples, so each value of each sample gets its
            // own grid row. For example, two samples with three values each fill rows 0 to 5, with
            // the header in column 0 and the value in column 1.
            int row = 0;
            for (Sample sample : samples) {
                Vector rowValues = MeasurementTableModel.createTableRowVector(sample, null);
                for (int i = 0; i < rowValues.size(); i++) {
                    Object object = rowValues.get(i);
                    GridBagConstraints gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                    gridBagConstraints.weightx = 1;
                    gridBagConstraints.gridx = 0;
                    gridBagConstraints.gridy = row;
                    gridBagConstraints.insets = new Insets(10, 0, 0, 0);
                    predictionSection.panel.add(new BreezeLabel(headerList.get(i).toString()), gridBagConstraints);

                    gridBagConstraints = new GridBagConstraints();
                    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                    gridBagConstraints.weightx = 1;
                    gridBagConstraints.gridx = 1;
                    gridBagConstraints.gridy = row;
                    // The left inset of 20 separates the value column from the header column.
                    gridBagConstraints.insets = new Insets(10, 20, 0, 0);
                    predictionSection.panel.add(new BreezeLabel(ReportUtils.getStringValue(object, sample)),
                            gridBagConstraints);
                    row++;
                }
            }
            // Called after all the labels are added, so the section refreshes once with the full
            // set of rows.
            predictionSection.update();
        }
    }
}
