/*
 * Exports spectral end members of measurement samples as text files. createEndMembers gathers the
 * samples of all measurements for the given settings, can merge them by depth interval, and takes
 * band names from the first sample with a raw file. It then writes either one file per sample, in
 * a horizontal or vertical layout, or one ENVI ASCII plot file holding every sample as a column.
 * Names come from getEndMemberName, which shares one usedNames set per call so that repeated names
 * get numeric suffixes. The static fixedDate, when set, replaces the current time in the plot file
 * header.
 */
package se.telsatia.breeze.frontend.common.report;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthInterval;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthIntervalSegmentation;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;

public class CsvEndMembersReportCreator {
    public enum EndMemberType {
        Horizontal,
        Vertical,
        AllVertical,
    }

    /**
     * Shared by all callers; while non-null it is used in place of the current time, and passing
     * null to useFixedDateForUnitTest restores the real clock.
     */
    private static Date fixedDate = null;

    public static void useFixedDateForUnitTest(Date fixedDate) {
        CsvEndMembersReportCreator.fixedDate = fixedDate;
    }

    private static Date getDateNow() {
        if (fixedDate != null) {
            return fixedDate;
        }
        return new Date();
    }

    public static void createEndMembers(File outputDir, List<Measurement> measurements, String separator,
                                        List<String> measurementsAndSettings, EndMemberType endMemberType,
                                        Object nameSource, boolean mergeIntervals, Object context) throws IOException {
        SampleSegmentationColumn samples = getSamples(measurementsAndSettings, measurements);

        // Merging happens before naming, so names and files are made for the merged samples rather
        // than the original ones.
        if (mergeIntervals) {
            samples = DepthIntervalSegmentation.mergeSamplesByIntervals(samples);
        }
        BandNames bandNames = getBandNames(samples);

        // One set for the whole export, so names stay unique across all files or columns written
        // by this call.
        HashSet<String> usedNames = new HashSet<>();

        // AllVertical hands outputDir on as the path of the single output file and does not use
        // separator, since that format separates values with three spaces; the other types write
        // one file per sample inside outputDir, Vertical as two columns and Horizontal as two
        // rows.
        if (endMemberType.equals(EndMemberType.AllVertical)) {
            writeCsvEndMembersSingleFile(outputDir, samples, bandNames, measurementsAndSettings, nameSource, usedNames, context);
        } else {
            for (Sample endMember : samples) {
                writeCsvEndMembers(outputDir, separator, endMember, bandNames, endMemberType.equals(EndMemberType.Vertical), nameSource, usedNames, context);
            }
        }
    }

    private static void writeCsvEndMembers(File outputDir, String separator, Sample sample, BandNames bandNames, boolean vertical, Object nameSource, HashSet<String> usedNames, Object context) throws IOException {
        String name = getEndMemberName(sample, usedNames, nameSource, context);
        // The file name keeps the unmodified name; only the column header is altered.
        String columnName = name.replaceAll(separator, "_"); // Make sure column name doesn't contain separator chars

        // Only the first average profile is written; the vertical layout reads it at one index per
        // band name, so it needs at least as many values as there are bands.
        float[] profile = sample.getPath().getAverageProfiles()[0];
        File file = new File(outputDir, name + ".csv");

        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.ISO_8859_1)) {
            if (vertical) {
                writer.print("Wavelength");
                writer.print(separator);
                writer.println(columnName);

                for (int i=0; i<bandNames.size(); i++) {
                    writer.print(bandNames.get(i));
                    writer.print(separator);
                    writer.println(profile[i]);
                }
            } else {
                writer.print("Wavelength");
                writer.print(separator);
                // The stream holds one string, all band names joined by the separator, so the
                // header row is printed in one call.
                Stream.of(String.join(separator, bandNames)).forEach(writer::print);
                writer.println();
                writer.print(columnName);
                writer.print(separator);

                // Values are joined with the separator between them and no line break after the
                // last one, e.g. profile {0.1, 0.2} with ";" gives 0.1;0.2.
                StringBuilder sb = new StringBuilder();
                for (float x : profile) {
                    if (sb.length() > 0) {
                        sb.append(separator);
                    }
                    sb.append(x);
                }
                writer.print(sb);
            }
        }
    }

    /**
     * The base name is an Identifier's text value, a CategoryFactor's string value, or otherwise
     * the measurement name plus "_" and the settings name when that is non-empty; a sample with no
     * measurement starts from an empty name in that last case.
     */
    private static String getEndMemberName(Sample sample, HashSet<String> usedNames, Object nameSource, Object context) {
        StringBuilder name = new StringBuilder();
        if (nameSource instanceof Identifier) {
            Identifier identifier = (Identifier)nameSource;
            name.append(identifier.getTextValue(sample));
        } else if (nameSource instanceof CategoryFactor) {
            CategoryFactor factor = (CategoryFactor)nameSource;
            name.append(factor.getStringValue(sample));
        } else {
            Measurement measurement = sample.measurement();
            if (measurement != null) {
                name.append(measurement.getName()); // Measurement levels
                String subsampleName = sample.getSettingsName();
                if (subsampleName.length() > 0) {
                    name.append("_").append(subsampleName); // Subsample level
                }
            }
        }

        // Append depth interval and spatial descriptor values
        if (context instanceof SegmentationNode) {
            SegmentationNode segmentationNode = (SegmentationNode)context;
            // For depth interval segmentation the interval built from the sample is appended, so
            // samples of one measurement at different depths get different names.
            if (segmentationNode.getFunction() instanceof DepthIntervalSegmentation) {
                DepthInterval depthInterval = new DepthInterval(sample);
                name.append("_");
                name.append(depthInterval.toString());
            }
            for (DescriptorTreeNode treeNode : segmentationNode.getDescriptorNodes(false)) {
                if (treeNode.getFunction() instanceof SpatialDescriptor) {
                    SpatialDescriptor spatialDescriptor = (SpatialDescriptor)treeNode.getFunction();
                    int index = treeNode.getIndex();
                    // Only spatial descriptor outputs at index 9 or 10 are appended, each as
                    // _outputName_value.
                    if (index == 9 || index == 10) {
                        name.append("_");
                        name.append(spatialDescriptor.getOutputName(index));
                        name.append("_");
                        name.append(sample.getDescriptorValue(treeNode));
                    }
                }
            }
        }

        String sid = name.toString();
        // A repeated name gets the first free numeric suffix: if A and A_1 are taken, a third A
        // becomes A_2. The chosen name is recorded so later samples avoid it.
        if (usedNames.contains(sid)) {
            for (int i=1; true; i++) {
                String tmp = sid + "_" + i;
                if (!usedNames.contains(tmp)) {
                    sid = tmp;
                    break;
                }
            }
        }
        usedNames.add(sid);
        return sid;
    }

    /**
     * Writes all end member profiles as columns of a single ENVI ASCII plot file,
     * using getEndMemberName to generate the column names.
     */
    private static void writeCsvEndMembersSingleFile(File file, List<Sample> samples, BandNames bandNames, List<String> measurementsAndSettings, Object nameSource, HashSet<String> usedNames, Object context) throws IOException {
        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.ISO_8859_1)) {
            writer.println("ENVI ASCII Plot File [" + getDateNow() + "]");
            writer.println("Column 1: Wavelength");
            // Numbering starts at 2 because column 1 is the wavelength; with two samples the
            // header lists Column 2 and Column 3 in sample order, matching the order of values in
            // each data row.
            int i = 2;
            for (Sample sample : samples) {
                String name = getEndMemberName(sample, usedNames, nameSource, context);
                writer.println("Column " + i++ + ": " + name);
            }

            for (int j=0; j<bandNames.size(); j++) {
                writer.print("   "); // 3 spaces
                writer.print(bandNames.get(j));
                for (Sample sample : samples) {
                    writer.print("   ");
                    float[] profile = sample.getSamplePath().getAverageProfile();
                    // A sample without a profile, or with fewer values than bands, gets 0 in that
                    // row, so every row keeps one value per sample.
                    if (profile == null || j >= profile.length) {
                        writer.print(0);
                    } else {
                        writer.print(profile[j]);
                    }
                }
                writer.println();
            }
        }
    }

    /**
     * Uses the first sample whose measurement has a raw file and returns null when none has one.
     */
    private static BandNames getBandNames(List<Sample> samples) {
        for (Sample sample : samples) {
            RawFile rawFile = sample.measurement().rawFile();
            if (rawFile != null) {
                return rawFile.header().bandNames();
            }
        }
        return null;
    }

    /**
     * Concatenates, in measurement order, each measurement's samples for the given measurement and
     * settings names.
     */
    private static SampleSegmentationColumn getSamples(List<String> measurementsAndSettings, List<Measurement> measurements) {
        SampleSegmentationColumn samples = new SampleSegmentationColumn();

        for (Measurement measurement : measurements) {
            samples.addAll(measurement.getSamples(measurementsAndSettings));
        }

        return samples;
    }
}
