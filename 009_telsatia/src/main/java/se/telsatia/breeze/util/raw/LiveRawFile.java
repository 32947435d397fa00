/*
 * Opens the raw file of a measurement at a given location, rejecting a location that resolves to
 * null or to a missing file.
 */
package se.telsatia.breeze.util.raw;

import java.io.FileNotFoundException;
import java.util.List;

import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.entry.measurement.Measurement;

public class LiveRawFile extends RawFileImpl {

	public LiveRawFile(Measurement measurement, MeasurementFileLocation location) throws FileNotFoundException {
		super(location.file(measurement));
		// These checks run after the superclass has already received the file.
		if (file() == null) {
			throw new RuntimeException("Cant create raw file from null file");
		}
		if (!file().exists()) {
			throw new FileNotFoundException(String.format("Cant create raw file, file not found: %s", file()));
		}
	}

	@Override
	public FrameListFromRaw readFrames() {
		// A new frame list is built on every call from the current file and header.
		return new FrameListFromRaw(file(), header());
	}

}
