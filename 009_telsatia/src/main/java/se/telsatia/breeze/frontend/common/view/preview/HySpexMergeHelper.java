/*
 * Decides whether a set of measurements can be merged and picks the ones to merge, by matching
 * each measurement's CameraName and Type meta values against fixed pairs. Measurements missing
 * either value are skipped. shouldTriggerMergeFromRecorder combines these checks with the current
 * sample mover and a per-mover setting to decide whether a recording should start a merge.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.samplemover.tray.HySpexCoreScannerTable;

public class HySpexMergeHelper {

    public static boolean areMergeable(List<Measurement> measurements) {
        // At least three measurements are needed, and among them one each of the SWIR_640,
        // VNIR_1800 and Profiler kinds; the Telops kinds accepted by filterMergeableMeasurements
        // are not required here.
        if (measurements.size() < 3) {
            return false;
        }
        boolean swirFound = false;
        boolean vnirFound = false;
        boolean profilerFound = false;
        for (Measurement measurement : measurements) {
            String cameraName = measurement.getMetaProperties().getMetaValueNullIfMissing("CameraName");
            String type = measurement.getMetaProperties().getMetaValueNullIfMissing("Type");
            if (cameraName == null || type == null) {
                continue;
            }
            if (cameraName.equals("HySpex SDK") && type.contains("SWIR_640")) {
                swirFound = true;
            } else if (cameraName.equals("HySpex SDK") && type.contains("VNIR_1800")) {
                vnirFound = true;
            } else if (cameraName.equals("HySpex Line Profiler") && type.equals("Profiler")) {
                profilerFound = true;
            }
        }
        return swirFound && vnirFound && profilerFound;
    }

    public static List<Measurement> filterMergeableMeasurements(List<Measurement> measurements) {
        List<Measurement> mergeableMeasurements = new ArrayList<>();
        for (Measurement measurement : measurements) {
            String cameraName = measurement.getMetaProperties().getMetaValueNullIfMissing("CameraName");
            String type = measurement.getMetaProperties().getMetaValueNullIfMissing("Type");
            if (cameraName == null || type == null) {
                continue;
            }
            // Accepts the same three kinds as areMergeable plus the two Telops ones; input order
            // is kept.
            if (cameraName.equals("HySpex SDK") && type.contains("SWIR_640") ||
                    cameraName.equals("HySpex SDK") && type.contains("VNIR_1800") ||
                    cameraName.equals("HySpex Line Profiler") && type.equals("Profiler") ||
                    cameraName.equals("HySpex Telops") && type.contains("Telops_LWIR") ||
                    cameraName.equals("HySpex Telops") && type.contains("Telops_MWIR")) {
                mergeableMeasurements.add(measurement);
            }
        }
        return mergeableMeasurements;
    }

    public static boolean comesFromCoreScanner(List<Measurement> measurements) {
        if (measurements == null || measurements.isEmpty()) {
            return false;
        }
        for (Measurement measurement : measurements) {
            // A single measurement whose SampleMover value matches is enough; null entries and
            // ones without meta properties are skipped.
            if (measurement == null || measurement.getMetaProperties() == null) {
                continue;
            }
            if (Objects.equals(measurement.getMetaProperties().getMetaValue("SampleMover"), "HySpex Core Scanner Table")) {
                return true;
            }
        }
        return false;
    }

    public static String getUniqueMeasurementNameForMerge(List<Measurement> measurements) {
        // Needs a non-empty list, as getFirst throws on an empty one.
        Measurement measurement = measurements.getFirst();
        File folder = measurement.getParent().getFolder();
        // The name is cut at the first place its Type value matches, which split treats as a
        // regular expression. Example: "Core12_SWIR_640_a" with Type "SWIR_640" gives "Core12_",
        // then "Core12_Merged", made unique against the folder's entries.
        String baseName = measurement.getName().split(measurement.getMetaProperties().getMetaValue(
                "Type"))[0];
        // folder.list returns null when the folder cannot be listed, which requireNonNull turns
        // into a NullPointerException.
        return EntryMainHelper.getUniqueName(baseName + "Merged", Arrays.asList(Objects.requireNonNull(folder.list())));
    }

    public static boolean shouldTriggerMergeFromRecorder(List<Measurement> measurements) {
        // Requires a core scanner table as the current sample mover, its merge setting (on when
        // unset), a measurement recorded on that table and a mergeable set; the checks
        // short-circuit in that order.
        return HardwareRegistry.getInstance().getSampleMover() instanceof HySpexCoreScannerTable table &&
                BreezeProperties.getInstance().getSampleMoverPropertyBool(table, "MergeSeparateFilesHySpex", true) &&
                comesFromCoreScanner(measurements) && areMergeable(measurements);
    }
}
