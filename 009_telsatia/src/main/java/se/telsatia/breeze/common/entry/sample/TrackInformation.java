/*
 * Immutable record of the track data for a sample: its start and end line, an x/y position and an
 * x offset, all set once by the constructor. toString prints every field for logging.
 */
package se.telsatia.breeze.common.entry.sample;

public class TrackInformation {
    private final long startLine;
    private final long endLine;
    private final int x;
    private final int y;
    private final int xOffset;

    public TrackInformation(long currentStartLine, long currentEndLine, int currentX, int currentY, int currentXOffset) {
        this.startLine = currentStartLine;
        this.endLine = currentEndLine;
        this.x = currentX;
        this.y = currentY;
        this.xOffset = currentXOffset;
    }

    public long getStartLine() {
        return startLine;
    }

    public long getEndLine() {
        return endLine;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getxOffset() {
        return xOffset;
    }

    @Override
    public String toString() {
        return "startLine="+startLine+", endLine="+endLine+", x="+x+", y="+y+", xOffset="+xOffset;
    }
}
