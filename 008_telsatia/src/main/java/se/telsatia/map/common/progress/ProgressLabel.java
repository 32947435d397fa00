/*
 * Shows a status text on a label. A time label also shows an estimate of the seconds left, based
 * on the time since the last reset and the fraction done. The public setText stores the text, and
 * the private setText renders it as HTML once an estimate exists.
 */
package se.telsatia.map.common.progress;

import javax.swing.JLabel;

public class ProgressLabel extends JLabel {

	private long taskStartTime;
	/**
	 * Stays -1 until an estimate is made, and the label shows plain text while it is.
	 */
	private int remainingSeconds = -1;
	private final boolean timeLabel;
	private String currentText;

	public ProgressLabel(boolean timeLabel) {
		this("", timeLabel);
	}

	public ProgressLabel(String text, boolean timeLabel) {
		super(text);
		currentText = text;
		this.timeLabel = timeLabel;
		reset();
		setText();
	}

	public void reset() {
		taskStartTime = System.currentTimeMillis();
		remainingSeconds = -1;
	}

	@Override
	public void setText(String text) {
		currentText = text;
		setText();
	}

	/**
	 * Set time left in sec.
	 *
	 * @param fractionDone estimated fraction done
	 */
	public void setTimeLeft(double fractionDone) {
		if (!timeLabel) {
			return;
		}
		long runTime = System.currentTimeMillis() - taskStartTime;
		// Example: after 20000 ms at 0.25 done, the total is 80000 ms and the time left is 60000
		// ms, which gives 60 seconds.
		long totalTime = (long) (runTime / fractionDone);
		long timeLeft = totalTime - runTime;

		// Estimate time left only when we are 10% done or more
		if (fractionDone >= 0.1) {
			remainingSeconds = (int) timeLeft / 1000;
			setText();
		}
	}

	private void setText() {
		if (remainingSeconds < 0) {
			super.setText(currentText);
		} else {
			super.setText("<html>" + currentText + "<br/><i>" + remainingSeconds + " seconds left</i></html>");
		}
	}

}
