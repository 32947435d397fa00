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

/**
 * Standalone helper class for HySpex merge functionality.
 */
public class HySpexMergeHelper {

    /**
     * Check if measurements come from HySpex Core Scanner Table.
     */
    public static boolean comesFromCoreScanner(List<Measurement> measurements) {
        // A null or empty list counts as not from the scanner. A measurement is enough if its
        // SampleMover meta value matches exactly.
        if (measurements == null || measurements.isEmpty()) return false;
        return measurements.stream().anyMatch(m ->
                m != null && m.getMetaProperties() != null &&
                        Objects.equals(m.getMetaProperties().getMetaValue("SampleMover"),
                                "HySpex Core Scanner Table"));
    }

    /**
     * Get missing requirements from measurements.
     */
    public static List<String> getMissingRequirements(List<Measurement> measurements) {
        // Each of SWIR, VNIR and Profiler must occur at least once, and duplicates are fine. The
        // result names what is absent, so an empty list means every one was found. The Telops
        // types are not required here.
        List<String> missing = new ArrayList<>();
        boolean hasSWIR = false;
        boolean hasVNIR = false;
        boolean hasProfiler = false;

        // A null list throws here, unlike in comesFromCoreScanner.
        for (Measurement m : measurements) {
            String cameraName = m.getMetaProperties().getMetaValueNullIfMissing("CameraName");
            String type = m.getMetaProperties().getMetaValueNullIfMissing("Type");

            // A measurement lacking either meta value cannot satisfy any requirement, so it is
            // skipped.
            if (cameraName == null || type == null) continue;

            if (cameraName.equals("HySpex SDK") && type.contains("SWIR_640")) {
                hasSWIR = true;
            } else if (cameraName.equals("HySpex SDK") && type.contains("VNIR_1800")) {
                hasVNIR = true;
            } else if (cameraName.equals("HySpex Line Profiler") && type.equals("Profiler")) {
                hasProfiler = true;
            }
        }

        if (!hasSWIR) {
            missing.add("SWIR (HySpex SDK / SWIR_640)");
        }
        if (!hasVNIR) {
            missing.add("VNIR (HySpex SDK / VNIR_1800)");
        }
        if (!hasProfiler) {
            missing.add("Profiler (HySpex Line Profiler)");
        }

        return missing;
    }

    /**
     * Check if measurements are mergeable.
     */
    public static boolean areMergeable(List<Measurement> measurements) {
        return getMissingRequirements(measurements).isEmpty();
    }

    /**
     * Filter to only include relevant measurements for merging.
     * @return List of measurements matching the allowed criteria
     */
    public static List<Measurement> filterMergeableMeasurements(List<Measurement> selected) {
        List<Measurement> filtered = new ArrayList<>();

        for (Measurement m : selected) {
            String cameraName = m.getMetaProperties().getMetaValueNullIfMissing("CameraName");
            String type = m.getMetaProperties().getMetaValueNullIfMissing("Type");

            if (cameraName == null || type == null) continue;

            // This accepts the three required sources plus Telops LWIR and MWIR. Anything else is
            // dropped, as are entries missing either meta value.
            if (
                    (cameraName.equals("HySpex SDK") && type.contains("SWIR_640")) ||
                            (cameraName.equals("HySpex SDK") && type.contains("VNIR_1800")) ||
                            (cameraName.equals("HySpex Line Profiler") && type.equals("Profiler")) ||
                            (cameraName.equals("HySpex Telops") && type.contains("Telops_LWIR")) ||
                            (cameraName.equals("HySpex Telops") && type.contains("Telops_MWIR"))
            ) {
                filtered.add(m);
            }
        }

        return filtered;
    }

    /**
     * Generate a unique measurement name for merge.
     * @param measurements The measurements to merge
     * @return Unique name for the merged measurement
     */
    public static String getUniqueMeasurementNameForMerge(List<Measurement> measurements) {
        // Needs a non-empty list, since getFirst throws otherwise. The name is built from the
        // first measurement only.
        var originalMeasurement = measurements.getFirst();
        var dataFolder = originalMeasurement.getParent().getFolder();
        // The Type value is used as a regex by split. The part of the name before it gets "Merged"
        // appended, so "Core12_SWIR_640" with Type "SWIR_640" gives "Core12_Merged". The result is
        // then made unique against the existing entries in the parent folder, and requireNonNull
        // throws if that folder cannot be listed.
        return EntryMainHelper.getUniqueName(
                originalMeasurement.getName().split(originalMeasurement.getMetaProperties().getMetaValue("Type"))[0] + "Merged",
                Arrays.asList(Objects.requireNonNull(dataFolder.list())));
    }

    /**
     * Check if merge should be triggered after acquisition from record panel.
     * @param measurements Measurements that were just acquired
     * @return true if merge should proceed
     */
    public static boolean shouldTriggerMergeFromRecorder(List<Measurement> measurements) {
        // Get the current sample mover
        if (!(HardwareRegistry.getInstance().getSampleMover() instanceof HySpexCoreScannerTable hyspexTable)) {
            // Merging applies only when the active sample mover is the HySpex core scanner table.
            return false;
        }

        // Check sampleMover's specific property
        boolean mergeOption = BreezeProperties.getInstance()
                .getSampleMoverPropertyBool(hyspexTable, "MergeSeparateFilesHySpex", true);
        // The per-mover property defaults to true, so merging happens unless it is explicitly
        // turned off.
        if (!mergeOption) {
            return false;
        }

        // Check all conditions: comes from coreScanner AND mergeable
        return comesFromCoreScanner(measurements) && areMergeable(measurements);
    }
}
