/*
 * Measures elapsed wall time and heap growth from reset to toString. Garbage collection is forced
 * around each memory reading so the figures are less affected by uncollected objects.
 */
package se.telsatia.map.common.performace;

import se.telsatia.map.common.error.ErrorHandler;

public class RuntimeInfo {
    private long startUsedMem;

    /**
     * Makes two collection requests, each followed by 200 ms of sleep.
     */
    private static void gc() {
        try {
            System.gc();
            Thread.sleep(100);
            Thread.sleep(100);
            System.gc();
            Thread.sleep(100);
            Thread.sleep(100);
        } catch (Exception ex) {
            ErrorHandler.logAndReportException(ex);
        }
    }

    /**
     * Integer division truncates: 1572864 bytes gives "1M" and 2047 gives "1k".
     */
    private static String toSizeString(long size) {
        if(size >= 1024*1024) {
            return (size/(1024*1024)) + "M";
        }
        if(size >= 1024) {
            return (size/1024) + "k";
        }
        return String.valueOf(size);
    }

    private final Runtime runtime = Runtime.getRuntime();

    private long startTime;

    public RuntimeInfo() {
        reset();
    }

    public final void reset() {
        gc();
        System.out.println("Starting performance calculation");
        startTime = System.currentTimeMillis();
        // Baseline used memory is totalMemory minus freeMemory, each read after its own collection
        // round.
        startUsedMem = runtime.totalMemory();
        gc();
        startUsedMem -= runtime.freeMemory();
    }

    @Override
    public String toString() {
        StringBuilder time = new StringBuilder("Time taken: ");
        time.append((System.currentTimeMillis() - startTime) / 1000d);
        time.append("s, memory used: ");
        gc();
        long used = runtime.totalMemory();
        gc();
        // The result is used memory minus the baseline, which is negative if the heap shrank.
        time.append(toSizeString(used - runtime.freeMemory() - startUsedMem));
        return time.toString();
    }
}
