/*
 * Collects per-frame timing records, each stamped with the latest memory sample, and turns them
 * into a semicolon-separated data.csv plus a summary of mean delta, deviation, spikes, frame rate
 * and peak memory. The no-argument constructor starts a background thread that samples memory
 * until save() runs, while add() appends one record per frame from the caller's thread.
 * saveInFolder() computes the summary first, names the folder after it, writes the CSV through
 * save() and then has DiagnosticHelper build plots from that file. The file constructor reads such
 * a CSV back so a summary can be recomputed without live sampling.
 */
package se.telsatia.breeze.util.performance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.performance.TasklistProcess;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.update.UpdateHelper;

public class PredictionStatistics {

    /**
     * Records are kept in arrival order; save() derives its difference columns and dropped-frame
     * counts from consecutive entries, so the order matters.
     */
    private final List<PredictionLineStat> list = new ArrayList<>();
    /**
     * Latest sample written by the sampling thread and read by add(); it stays 0 until the first
     * sample succeeds.
     */
    private       int                      memUsage;
    private long      lastMemUsageTime = 0;
    private volatile boolean running = true;

    public PredictionStatistics() {
        // Samples memory at most once per second until save() clears running; the loop spins
        // between samples; running is volatile, and the other fields it shares with add() are not
        // synchronized.
        final Thread memReadThread = new Thread(() -> {
            while (running) {
                final long now = System.currentTimeMillis();
                if (now - lastMemUsageTime > 1_000) {
                    try {
                        memUsage = new TasklistProcess("BreezeRuntime.exe").getMemUsage();
                    } catch (Exception err) {
                        //silent
                    }
                    // Set even when sampling failed, so a failing read is retried only after
                    // another second rather than on every pass.
                    lastMemUsageTime = now;
                }
            }
        });
        memReadThread.start();
    }

    public PredictionStatistics(File statFile) {
        // The first line is taken as the header row and every later line as one record; records
        // built here carry only memory usage and delta, with times and frame number left at zero,
        // and no sampling thread is started.
        try (BufferedReader bf = new BufferedReader(new FileReader(statFile))) {
            String   line;
            String[] headers = null;
            String[] splits;
            while ((line = bf.readLine()) != null) {
                if (headers == null) {
                    headers = line.split(";");
                } else {
                    splits = line.split(";");
                    list.add(new PredictionLineStat(headers, splits));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void add(long in, long out, long frameId) {
        // Stamps the record with whatever memUsage holds now, which can be up to about a second
        // old.
        list.add(new PredictionLineStat(memUsage, in, out, frameId));
    }

    public void saveInFolder(ProgressManager progress, File parent, String prefix) {
        SummaryStat summary = calcSummary();
        // The summary goes into the folder name, so it is computed before save() writes data.csv
        // inside that folder.
        File        file    = new File(parent, prefix + "_(" + summary.toString() + ")_" + DiagnosticHelper.getTimestamp());
        File        stat    = save(file);
        DiagnosticHelper.createEvincePlots(progress, stat);
    }

    public SummaryStat calcSummary() {
        return new SummaryStat(list);
    }

    public File save(File folder) {
        folder.mkdirs();
        File file = new File(folder, "data.csv");
        // Written as ISO-8859-1; the column order must stay in step with the indices the reading
        // constructor uses (2 for MemUsage, 3 for the delta).
        try (PrintWriter p = new PrintWriter(file, StandardCharsets.ISO_8859_1)) {
            // last holds the previous record for the difference columns; the first row has no
            // predecessor and gets zeros instead.
            PredictionLineStat last = null;
            p.println("Line;FrameNumber;MemUsage;Delta(Out-In);In Diff;Out Diff;DroppedFrames");
            int              l = 1;
            for (PredictionLineStat stat : list) {
                p.print(l++);
                p.print(";");
                p.print(stat.frameNumber);
                p.print(";");
                p.print(stat.memUsage);
                p.print(";");
                // Delta is (out - in) / 10,000; for example in 100,000 and out 575,000 gives 47.5.
                p.print(format(stat.inTime, stat.outTime));
                p.print(";");
                if (last != null) {
                    p.print(format(last.inTime, stat.inTime));
                    p.print(";");
                    p.print(format(last.outTime, stat.outTime));
                    p.print(";");
                    // Frames skipped between consecutive records: frame 10 followed by frame 13
                    // gives 2, consecutive frames give 0.
                    long dFrame = stat.frameNumber - (last.frameNumber + 1);
                    p.print(dFrame);
                } else {
                    p.print(0);
                    p.print(";");
                    p.print(0);
                    p.print(";");
                    p.print(0);
                }
                p.println();
                last = stat;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so the sampling loop ends once save() is called.
            running = false;
        }
        return file;
    }

    private String format(long inTime, long outTime) {
        return RtDataFormat.toString((outTime - inTime) / 10_000.0);
    }

    /**
     * Average and stdev are divided by 10,000 at the end, like the CSV durations, while the spike
     * thresholds are built from unscaled deltas.
     */
    public static class SummaryStat {
        private double average;
        private final double averageFps;
        private double stdev;
        private int spikes;
        private int maxMemUsage;
        private FrameRate frameRate;

        public SummaryStat(List<PredictionLineStat> list) {
            int skipFirst = 1_000;
            // The first 1,000 records are left out; with 1,000 or fewer records the remaining list
            // is empty.
            list = list.subList(Math.min(list.size(), skipFirst), list.size());
            double average = 0;
            double totFps = 0;
            maxMemUsage = 0;
            for (int i = 0; i < list.size(); i++) {
                PredictionLineStat stat = list.get(i);
                average += stat.deltaTime();
                if (i > 0) {
                    // Sums the absolute gaps between consecutive out times; the total is later
                    // divided by the record count, not by the number of gaps.
                    totFps += Math.abs(stat.outTime - list.get(i - 1).outTime);
                }
                maxMemUsage = Math.max(maxMemUsage, stat.memUsage);
            }
            this.average = (average / list.size());
            // Example: 1,001 records spaced 400,000 apart give a total of 400,000,000, a mean of
            // 399,600.4 per record, 39.96 after scaling, so about 25.03 fps.
            this.averageFps = 1000 / ((totFps / list.size()) / 10_000.0);

            double sum = 0;
            for (PredictionLineStat stat : list) {
                sum += Math.pow(stat.deltaTime() - this.average, 2);
            }
            // Sample variance, dividing by n - 1.
            double variance = sum / (list.size() - 1);
            this.stdev = Math.sqrt(variance);

            int     spikeCounter     = 0;
            boolean lastWasInSpike   = false;
            // A spike starts when a delta exceeds mean + 5 stdev and lasts until a delta falls to
            // mean + 1 stdev or below, so a run of high deltas counts once; mean 400,000 and stdev
            // 20,000 give thresholds 500,000 and 420,000.
            double  maxDelta         = this.average + (this.stdev * 5);
            double  spikeRestDelta   = this.average + (this.stdev * 1);
            for (PredictionLineStat stat : list) {
                if (!lastWasInSpike) {
                    if (stat.deltaTime() > maxDelta) {
                        spikeCounter++;
                        lastWasInSpike = true;
                    }
                } else {
                    lastWasInSpike = stat.deltaTime() > spikeRestDelta;
                }
            }
            this.spikes = spikeCounter;

            // Scaling happens only after the thresholds above were computed from raw deltas.
            this.average = this.average / 10_000.0;
            this.stdev = this.stdev / 10_000.0;
        }

        public double getAverage() {
            return average;
        }

        public double getStdev() {
            return stdev;
        }

        public int getSpikes() {
            return spikes;
        }

        public double getAverageFps() {
            return averageFps;
        }

        public int getMaxMemUsage() {
            return maxMemUsage;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(RtDataFormat.toString(average, 4));
            sb.append("_");
            sb.append(RtDataFormat.toString(stdev, 4));
            sb.append("_");
            sb.append(spikes);
            sb.append("_");
            sb.append(RtDataFormat.toString(averageFps, 4)).append("fps");
            sb.append("_");
            sb.append(UpdateHelper.formatSize(maxMemUsage));
            // Every '.' in the result, including any in the formatted memory size, becomes a
            // comma.
            return sb.toString().replace(".", ",");
        }

        /**
         * Stored for callers only; none of the statistics uses it.
         */
        public void setFrameRate(FrameRate frameRate) {
            this.frameRate = frameRate;
        }

        public FrameRate getFrameRate() {
            return frameRate;
        }
    }

    /**
     * Delta is fixed at construction, so records read from a file, whose times are zero, still
     * carry it.
     */
    private static class PredictionLineStat {
        private final int  memUsage;
        private final long inTime;
        private final long outTime;
        private final long frameNumber;
        private final long delta;

        public PredictionLineStat(int memUsage, long in, long out, long frame) {
            this.memUsage = memUsage;
            this.inTime = in;
            this.outTime = out;
            this.frameNumber = frame;
            this.delta = outTime - inTime;
        }

        public PredictionLineStat(String[] headers, String[] lineData) {
            this.outTime = 0L;
            this.inTime = 0L;
            this.frameNumber = 0L;
            this.memUsage = Integer.parseInt(lineData[2]);
            // Column 3 holds delta divided by 10,000, so multiplying restores raw units; column 2
            // is memory usage, matching the order save() writes.
            this.delta = (long) (RtDataFormat.toNumber(lineData[3]) * 10_000);
        }

        public long deltaTime() {
            return delta;
        }
    }

    /**
     * Recomputes the summary and plots from a saved data.csv, then exits the JVM.
     */
    public static void main(String[] args) {
        Breeze.initForTest();
        File               file  = new File("C:\\data\\statistics\\PePpPlay21janv19_(47,5_1,68_3)_20190228-135622\\data.csv");
        PredictionStatistics stats = new PredictionStatistics(file);
        System.out.println(stats.calcSummary());
        DiagnosticHelper.createEvincePlots(ProgressManager.createEmpty(), file);
        System.exit(0);
    }
}
