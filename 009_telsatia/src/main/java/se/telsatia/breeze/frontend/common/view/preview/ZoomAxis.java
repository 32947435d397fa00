/*
 * Keeps a visible window min..max over one image axis of imageSize units. zoom scales the window
 * around an anchor, and pan shifts it and pushes it back inside 0..imageSize. relative() is
 * imageSize divided by the window width, times scale, and min(int) and max() multiply by that
 * factor.
 */
package se.telsatia.breeze.frontend.common.view.preview;

public class ZoomAxis {

	private double scale;
	public int imageSize;
	public double max;
	public double min;

	/**
	 * Width scales by 1 + zoom/40 around offset, and the result is capped at imageSize. For
	 * example, window 0..100 of 200 with offset 50 and zoom 40 gives -50..150 and returns true.
	 */
	public boolean zoom(double offset, int zoom) {

		double factor = 1 + (double) zoom / 40;
		double abs = abs();
		offset = Math.max(Math.min(offset, imageSize), 0);
		double diff = (offset - min) / abs;
		double nAbs = Math.min(imageSize, abs * factor);
		min = offset - (diff * nAbs);
		max = min + nAbs;
		return min < 0 || max >= imageSize;
	}

	public void set(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public void pan(double px, double offsetInPx, double pxInValue) {
		double offs = (px - offsetInPx) * pxInValue;
		min += offs;
		max += offs;
		double abs = abs();
		if (min < 0) {
			min = 0;
			max = abs;
		} else if (max > imageSize) {
			max = imageSize;
			min = max - abs;
		}
	}

	public double abs() {
		return max - min;
	}

	public void clear() {
		imageSize = 0;
		max = 0;
		min = 0;
	}

	public void reset(int nImageSize) {
		imageSize = nImageSize;
		reset();
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void reset() {
		min = 0;
		max = imageSize;
	}

	public int min(int offset) {
		return offset - (int) (relative() * min);
	}

	public int max() {
		return (int) (imageSize * relative());
	}

	public double relative() {
		return imageSize / abs() * scale;
	}
}
