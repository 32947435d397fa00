package se.telsatia.breeze.common.realtime;

/**
 * Where a measured object lies in the captured line stream: the first line of the object and the
 * captured line count when it was found.
 */
public class RtVisualisationInfo {
	private int startLine;
	/**
	 * Fixed on construction; only the start line can be moved afterwards.
	 */
	private final int endLine;

	public RtVisualisationInfo(int startLine, int endLine) {
		this.startLine = startLine;
		this.endLine = endLine;
	}

	public int getStartLine() {
		return startLine;
	}

	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	public int getEndLine() {
		return endLine;
	}
}
