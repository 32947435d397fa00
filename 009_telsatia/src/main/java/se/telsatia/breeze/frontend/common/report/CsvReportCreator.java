/*
 * Writes a CSV report in which the samples of one or more segmentation data sets are joined into
 * rows. The constructor stores the options and rejects identifier lists that repeat an entry, are
 * not ordered by level, or hold several entries that all share one level. write groups the
 * measurements by their parent's index within the workflow, joins each group's samples across the
 * identifiers, and prints a header line followed by one line per joined row. Header columns come
 * from the workflow of the measurement chosen by getFirstMeasurement.
 */
package se.telsatia.breeze.frontend.common.report;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthIntervalSegmentation;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;
import se.telsatia.breeze.entry.sample.SampleRow;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTableModel;

public class CsvReportCreator {
    final File outputFileName;
    final List<Measurement> measurements;
    final String delimiter;
    final String decimalFormat;
    final boolean includeWavelength;
    final ArrayList<SegmentationIdentifier> segmentationIdentifiers;
    final boolean mergeDepthIntervals;
    final boolean includeSubsampleNames;

    /**
     * Set once the first line is printed and never cleared, so every later line on this instance
     * starts with a line break.
     */
    private boolean lineWritten = false;

    public CsvReportCreator(File outputFileName, List<Measurement> measurements, String delimiter, String decimalFormat, boolean includeWavelength, ArrayList<SegmentationIdentifier> segmentationIdentifiers, boolean mergeDepthIntervals, boolean includeSubsampleNames) {
        this.outputFileName = outputFileName;
        this.measurements = measurements;
        this.delimiter = delimiter;
        this.decimalFormat = decimalFormat;
        this.includeWavelength = includeWavelength;
        this.segmentationIdentifiers = segmentationIdentifiers;
        this.mergeDepthIntervals = mergeDepthIntervals;
        this.includeSubsampleNames = includeSubsampleNames;

        // Duplicates show up as a size difference between the list and a set built from it, so
        // equality is whatever SegmentationIdentifier defines.
        HashSet<SegmentationIdentifier> tmpSet = new HashSet<>(segmentationIdentifiers);
        ArrayList<SegmentationIdentifier> sorted = new ArrayList<>(tmpSet);
        sorted.sort((Comparator<SegmentationIdentifier>) (o1, o2) -> o1.Level.intValue() - o2.Level.intValue());

        if (segmentationIdentifiers.size() != sorted.size()) {
            throw new IllegalArgumentException("Detected duplicate data sets to join");
        }

        // Each position must hold the same Level as the sorted copy, so the list must already
        // follow the comparator's order; for example Levels 1, 2 pass while 2, 1 fail.
        for (int i = 0; i < segmentationIdentifiers.size(); i++) {
            if (!segmentationIdentifiers.get(i).Level.equals(sorted.get(i).Level)) {
                throw new IllegalArgumentException("Data sets to join must be in descending order");
            }
        }

        // Collects the distinct Levels: two or more identifiers all at one Level, e.g. two at
        // Level 2, are rejected, while Levels 1 and 2 together are accepted.
        HashSet<Integer> matching = new HashSet<>();
        for (SegmentationIdentifier identifier : segmentationIdentifiers) {
            matching.add(identifier.Level);
        }

        if (segmentationIdentifiers.size() > 1) {
            if (matching.size() == 1) {
                throw new IllegalArgumentException("Cannot join sibling data sets without selecting a parent");
            }
        }
    }

    /**
     * Writes the report of one segmentation of the measurements, without subsample names.
     */
    public static void createReport(File outputFileName, List<Measurement> measurements, String delimiter, String decimalFormat, boolean includeWavelength,
            int segmentationLevel, String segmentationId, boolean mergeDepthIntervals) {
        ArrayList<SegmentationIdentifier> segmentationIdentifiers = new ArrayList<>();
        segmentationIdentifiers.add(new SegmentationIdentifier(segmentationLevel, segmentationId));
        new CsvReportCreator(outputFileName, measurements, delimiter, decimalFormat, includeWavelength, segmentationIdentifiers, mergeDepthIntervals, false).write();
    }

    /**
     * When no suitable measurement exists, getFirstMeasurement throws before any directory or file
     * is created.
     */
    public void write() {
        Measurement measurementWithData = getFirstMeasurement();

        // Creates missing parent directories; the path is made absolute so that a bare file name
        // resolves to the working directory.
        outputFileName.getAbsoluteFile().getParentFile().mkdirs();
        // The header layout comes from this one measurement's workflow and is used for every
        // measurement in the list.
        Workflow workflow = measurementWithData.getWorkflow();

        HashMap<Integer, ArrayList<Measurement>> measurementsPerWorkflowMemberIndex = new HashMap<>();
        ArrayList<Integer> workflowMemberIndexes = new ArrayList<>();

        // Each group keeps its measurements in input order, and each member index is listed once
        // before sorting; e.g. indexes 2, 0, 2 give group 0 and then group 2 holding two
        // measurements.
        for (Measurement measurement : measurements) {
            int memberIndex = measurement.getParent().getIndexWithinWorkflow();
            if (measurementsPerWorkflowMemberIndex.containsKey(memberIndex)) {
                measurementsPerWorkflowMemberIndex.get(memberIndex).add(measurement);
            } else {
                measurementsPerWorkflowMemberIndex.put(memberIndex, new ArrayList<>(List.of(measurement)));
                workflowMemberIndexes.add(memberIndex);
            }
        }
        workflowMemberIndexes.sort((o1, o2) -> (Integer.compare(o1, o2)));

        try (PrintWriter writer = new PrintWriter(outputFileName, StandardCharsets.ISO_8859_1)) {
            ArrayList<String> header = new ArrayList<>();
            header.add("Time");
            // Time is always the first column; the table model supplies the remaining header cells
            // for the chosen identifiers and subsample option.
            MeasurementTableModel.collectCsvTableHeader(workflow, MeasurementTableModel.TableSource.Export, segmentationIdentifiers, includeSubsampleNames)
                .stream()
                .forEach(x -> header.add(ReportUtils.serializeHeader(x)));

            if (includeWavelength) {
                // Band names come from the measurement with data, and each is passed through the
                // decimal format like the values beneath it.
                for (String bandName : measurementWithData.rawFile().header().bandNames()) {
                    header.add(ReportUtils.formatNumber(bandName, decimalFormat));
                }
            }
            printCsvLine(writer, header);

            for (Integer g : workflowMemberIndexes) {
                ArrayList<Measurement> groupMeasurements = measurementsPerWorkflowMemberIndex.get(g);

                ArrayList<SampleSegmentationColumn> sampleRowset = new ArrayList<>();
                // One sample column per identifier, in identifier order, which joinSamples
                // combines into rows.
                for (SegmentationIdentifier identifier : segmentationIdentifiers) {
                    sampleRowset.add(Sample.getSamples(identifier, groupMeasurements));
                }

                ArrayList<SampleRow> joinedRows = Sample.joinSamples(sampleRowset);

                // Merge depth intervals after join is performed
                if (mergeDepthIntervals) {
                    joinedRows = DepthIntervalSegmentation.mergeSampleRowsByIntervals(joinedRows);
                }

                for (SampleRow sampleRow : joinedRows) {
                    ArrayList<String> line = new ArrayList<>();
                    // The time cell is the creation date of the measurement of the row's first
                    // sample; value cells are quoted by escape when they contain the delimiter.
                    line.add(sampleRow.getFirst().measurement().getEntryData().getSimpleCreatedDate());
                    line.addAll(MeasurementTableModel.createTableRowVector(sampleRow, MeasurementTableModel.TableSource.Export, segmentationIdentifiers, includeSubsampleNames, (sample, treeNode) -> escape(ReportUtils.getValue(sample, treeNode, decimalFormat))));

                    if (includeWavelength) {
                        // Wavelength values come only from the first average profile of the row's
                        // first sample; when profiles is null the row ends after its table cells.
                        float[][] profiles = sampleRow.getFirst().getPath().getAverageProfiles();
                        if (profiles != null) {
                            for (int i=0; i<profiles[0].length; i++) {
                                line.add(ReportUtils.formatNumber(String.valueOf(profiles[0][i]), decimalFormat));
                            }
                        }
                    }
                    printCsvLine(writer, line);
                }
            }
        } catch (IOException ex) {
            // Any IOException from opening or writing the file is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    private void printCsvLine(PrintWriter writer, List<String> header) {
        // Lines are separated, not terminated: the file ends with its last value.
        if (lineWritten) {
            writer.println();
        }
        lineWritten = true;
        boolean first = true;
        for (String entry : header) {
            if (first) {
                first = false;
            } else {
                writer.print(delimiter);
            }
            writer.print(entry);
        }
    }

    /**
     * Only the delimiter triggers quoting: with ";" the value 1;2 becomes "1;2", and any other
     * value is returned unchanged.
     */
    private String escape(String value) {
        if (value.contains(delimiter)) {
            return String.format("\"%s\"", value);
        }
        return value;
    }

    /**
     * With wavelengths a measurement with data is required, since band names are read from its raw
     * file; otherwise the first listed measurement is used, and an empty list throws.
     */
    private Measurement getFirstMeasurement() {
        if (includeWavelength) {
            Measurement measurementWithData = Measurement.getFirstMeasurementWithData(measurements);
            if (measurementWithData == null) {
                throw new RuntimeException("No measurement with data");
            }
            return measurementWithData;
        } else if (!measurements.isEmpty()) {
            return measurements.get(0);
        } else {
            throw new RuntimeException("No measurement");
        }
    }
}
