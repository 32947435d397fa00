/*
 * Lets the acquisition loop decide when a measurement starts and stops, whether its result is
 * valid, and whether a spatial base area is reported. One nested strategy stops after a set frame
 * count. The other starts and stops on the count of set pixels in each line.
 */
package se.telsatia.breeze.common.realtime.strategy;

import se.telsatia.breeze.common.hardware.settings.ByLengthMeasureLengthSettings;
import se.telsatia.breeze.common.realtime.RtObjectIdentification;
import se.telsatia.breeze.common.util.image.RtSpatialObject;

public interface MeasurementStrategy {

	boolean shouldStartMeasurement(RtObjectIdentification.SampleInLine line, int maxLines);
	boolean shouldStopMeasurement(int maxLines, RtObjectIdentification.FrameStacksAndSamplePixelCount currentFrameStacks, RtObjectIdentification.SampleInLine line, int minArea);
	boolean isValidMeasurement(RtObjectIdentification.FrameStacksAndSamplePixelCount currentFrameStacks, int minArea);
	RtSpatialObject getBaseArea();
	/**
	 * True when the measurement may continue after this result, as with the line-wise object
	 * strategy.
	 */
	boolean isPartial();
	/**
	 * Matrix row where the next unfinished object begins after the last stop check.
	 */
	int getNextObjectStartLine();
	boolean isCropImage();
	
	static class ByLengthMeasurementStrategy implements MeasurementStrategy {
		
		private final ByLengthMeasureLengthSettings byLengthMeasureLengthSettings;
		
		public ByLengthMeasurementStrategy(ByLengthMeasureLengthSettings byLengthMeasureLengthSettings) {
			this.byLengthMeasureLengthSettings = byLengthMeasureLengthSettings;
		}
		
		@Override
		public boolean shouldStartMeasurement(RtObjectIdentification.SampleInLine line, int maxLines) {
			return true;
		}
		
		@Override
		public boolean shouldStopMeasurement(int maxLines, RtObjectIdentification.FrameStacksAndSamplePixelCount currentFrameStacks,
				RtObjectIdentification.SampleInLine line, int minArea) {
			// Stops once the collected frame stacks reach the configured frame count, whatever the
			// line holds.
			return currentFrameStacks.size() >= byLengthMeasureLengthSettings.getIndividualMeasurementLengthFrameCount().value;
		}

		@Override
		public boolean isValidMeasurement(RtObjectIdentification.FrameStacksAndSamplePixelCount currentFrameStacks, int minArea) {
			// Every length-based measurement is accepted, regardless of minArea.
			return true;
		}

		@Override
		public RtSpatialObject getBaseArea() {
			return null;
		}

		@Override
		public boolean isPartial() {
			return false;
		}

		@Override
		public int getNextObjectStartLine() {
			return 0;
		}

		@Override
		public boolean isCropImage() {
			return false;
		}
	}
	
	static class ByObjectIdentificationMeasurementStrategy implements MeasurementStrategy {
		
		private final int minPixels;
		
		public ByObjectIdentificationMeasurementStrategy() {
			this(1);
		}
		
		public ByObjectIdentificationMeasurementStrategy(int minPixels) {
			this.minPixels = minPixels;
		}
		
		@Override
		public boolean shouldStartMeasurement(RtObjectIdentification.SampleInLine line, int maxLines) {
			// Starts when the line has at least minPixels set pixels; with the default of 1, any
			// set pixel starts a measurement.
			return line.getCount() >= minPixels;
		}
		
		@Override
		public boolean shouldStopMeasurement(int maxLines, RtObjectIdentification.FrameStacksAndSamplePixelCount currentFrameStacks,
				RtObjectIdentification.SampleInLine line, int minArea) {
			// Stops at maxLines stacks or at the first line below minPixels, so with the default,
			// an empty line ends the object.
			return currentFrameStacks.size() >= maxLines || line.getCount() < minPixels;
		}
		
		@Override
		public boolean isValidMeasurement(RtObjectIdentification.FrameStacksAndSamplePixelCount currentFrameStacks, int minArea) {
			// Valid only when the total pixel count, including the sample, reaches minArea.
			return currentFrameStacks.totalPixelCountWithSample >= minArea;
		}
		
		@Override
		public RtSpatialObject getBaseArea() {
			return null;
		}

		@Override
		public boolean isPartial() {
			return false;
		}

		@Override
		public int getNextObjectStartLine() {
			return 0;
		}

		@Override
		public boolean isCropImage() {
			return false;
		}
	}
}
