package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

import java.util.LinkedList;

/**
 * This class is supposed to listen to a series of increasing numbers
 * and produce a running average from it.
 * Used to calculate the frame rate.
 */
public class AverageFromIncreasingSeries {

    /**
     * Holds the gaps between consecutive ticks, oldest first.
     */
    private final LinkedList<Long> ticklist = new LinkedList<>();
    private final int bufferSize;
    /**
     * Null until the first push, which records only the baseline.
     */
    private Long latestTick;
    private long latestDelta;

    public AverageFromIncreasingSeries(int max) {
        this.bufferSize = max;
    }

    public long push(long tick) {
        if (latestTick != null) {
            // No guard for a smaller tick, so a decreasing series adds negative deltas.
            var delta = tick - latestTick;
            ticklist.add(delta);
            // Drops the oldest delta so at most bufferSize deltas are kept; a bufferSize of zero
            // keeps none.
            if (ticklist.size() > bufferSize) ticklist.pop();
            latestTick = tick;
            latestDelta = delta;
            return delta;
        } else {
            latestTick = tick;
        }

        // Zero on the first push, since there is no earlier tick yet.
        return 0L;
    }

    public double get() {
        // Guards the divide-by-zero before two ticks have been pushed.
        if (ticklist.isEmpty()) return 0d;

        // Sums as long, so the value returned is the mean gap between ticks.
        var sum = ticklist.stream().reduce(0l, (ticksum, delta) -> ticksum + delta);

        return (double) sum / ticklist.size();
    }

    /**
     * Used to get the diff from push() without having to use the
     * return.
     *
     * @return Latest diff
     */
    public Long latestDelta() {
        return latestDelta;
    }

    @Override
    public String toString() {
        return String.format("avg%.1f latest%d", get(), latestDelta);
    }
}
