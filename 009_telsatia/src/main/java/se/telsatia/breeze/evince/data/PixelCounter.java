package se.telsatia.breeze.evince.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Flat counting for pixel sampling. Keys are row/col packed
 * into a 64-bit long; values are LongAdder for safe parallel increments.
 */
public final class PixelCounter {
    /**
     * Only touched pixels have entries, so memory grows with distinct pixels rather than image
     * size.
     */
    private final ConcurrentHashMap<Long, LongAdder> counts = new ConcurrentHashMap<>();

    private static long packRC(int row, int col) {
        // Row goes to the high 32 bits, col to the low 32 bits; masking keeps a negative col from
        // filling the row bits. Row 1, col 2 packs to 4294967298.
        return (((long) row) << 32) | (col & 0xFFFF_FFFFL);
    }

    private static int unpackRow(long rc) { return (int) (rc >>> 32); }

    private static int unpackCol(long rc) { return (int) (rc & 0xFFFF_FFFFL); }

    /** Increment the count for a given pixel. */
    public void increment(int row, int col) {
        long key = packRC(row, col);
        // computeIfAbsent creates one adder per key even under concurrent first increments.
        counts.computeIfAbsent(key, k -> new LongAdder()).increment();
    }

    /** Return current count for a pixel. */
    public long get(int row, int col) {
        LongAdder adder = counts.get(packRC(row, col));
        // Pixels never incremented count as zero.
        return adder == null ? 0L : adder.sum();
    }

    /** Return true if count is at or above the given threshold. */
    public boolean exceeds(int row, int col, long threshold) {
        return get(row, col) >= threshold;
    }

    /** Iterate over all map entries (packed row/col to adder). */
    public Iterable<Map.Entry<Long, LongAdder>> entries() {
        // The view is live; counts read during concurrent increments may be mid-update.
        return counts.entrySet();
    }

    /** Convenience helpers to unpack entries. */
    public static int rowOf(long packedRC) { return unpackRow(packedRC); }
    public static int colOf(long packedRC) { return unpackCol(packedRC); }
}
