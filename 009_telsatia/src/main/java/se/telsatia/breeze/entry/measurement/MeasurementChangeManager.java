/*
 * Records each measurement XML file's last-modified time for an entry, then after some work finds
 * the files that are new or have a later time and flags those measurements as needing changes
 * applied. The constructor takes the snapshot, storeChanges compares the current files against it,
 * and setApplyChangesNeededOnMeasurements sets the flag. The static helper runs these steps in
 * that order around a Runnable.
 */
package se.telsatia.breeze.entry.measurement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.telsatia.breeze.entry.Entry;
import se.telsatia.map.common.error.Logg;

public class MeasurementChangeManager {
	private final Entry entry;

	/**
	 * Keyed by path string, so a measurement object built again for the same file still matches; a
	 * file whose time could not be read at construction is missing here and later counts as new.
	 */
	private final Map<String, Long> snapshot = new HashMap<>();

	private final List<Measurement> newMeasurements = new ArrayList<>();
	private final List<Measurement> updatedMeasurements = new ArrayList<>();

	public MeasurementChangeManager(final Entry entry) {
		this.entry = entry;

		for (final Measurement measurement : Measurement.getMeasurements(entry)) {
			final Path path = measurement.getXml().toPath();
			try {
				final long toMillis = Files.getLastModifiedTime(path).toMillis();
				snapshot.put(path.toString(), toMillis);
			} catch (final IOException e) {
				Logg.error("Could not read metadata for: " + path, e);
			}
		}
	}

	public void storeChanges() {
		for (final Measurement measurement : Measurement.getMeasurements(entry)) {
			final Path path = measurement.getXml().toPath();
			final String s = path.toString();
			try {
				final long toMillis = Files.getLastModifiedTime(path).toMillis();
				if (!snapshot.containsKey(s)) {
					newMeasurements.add(measurement);
				} else {
					// Only a strictly later time counts, so a rewrite within the same millisecond
					// is not seen.
					if (toMillis > snapshot.get(s)) {
						updatedMeasurements.add(measurement);
					}
				}
			} catch (final IOException e) {
				Logg.error("[ERROR] Could not access " + path, e);
			}
		}
	}

	public void setApplyChangesNeededOnMeasurements() {
		for (final Measurement measurement : newMeasurements) {
			measurement.setApplyChangedNeeded(true);
		}
		for (final Measurement measurement : updatedMeasurements) {
			measurement.setApplyChangedNeeded(true);
		}
	}

	/**
	 * The snapshot must be taken before the runnable runs, or the changes it makes would already
	 * be in the baseline and nothing would be flagged.
	 */
	public static void setApplyChangesNeededOnMeasurements(final Entry entry, final Runnable runnable) {
		final MeasurementChangeManager manager = new MeasurementChangeManager(entry);
		runnable.run();
		manager.storeChanges();
		manager.setApplyChangesNeededOnMeasurements();
	}

}
