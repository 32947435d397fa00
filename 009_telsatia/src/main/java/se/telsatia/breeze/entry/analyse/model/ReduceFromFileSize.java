/*
 * Computes a reduction factor of at least 1 from the total raw-file size and the largest width
 * times frame count among measurements. Each quantity gives ceil(sqrt(actual / limit)), and the
 * larger of the two is kept.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.Collections;
import java.util.List;

import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.measurement.Measurement;

public class ReduceFromFileSize {
    public static final int MAX_DATA_SIZE = 100_000_000;
    public static final int MAX_DIMENSION = 1_000_000;

    public static class FileInfo {
        public long totalSize = 0;
        public int maxDimension;

    }

    private final int value;

    public ReduceFromFileSize(FileInfo fileInfo, int maxDataSize, int maxDimensionSize) {
        // For example, a total of 400,000,000 gives ceil(sqrt(4)) = 2, and a dimension of 500,000
        // gives ceil(sqrt(0.5)) = 1, so the value is 2.
        int val = (int) Math.max(Math.ceil(Math.sqrt(fileInfo.totalSize / (double) maxDataSize)),1);
        int dim = (int) Math.max(Math.ceil(Math.sqrt(fileInfo.maxDimension / (double) maxDimensionSize)), 1);
        this.value = Math.max(val, dim);
    }

    public int value() {
        return value;
    }

    public static ReduceFromFileSize fromMeasurement(Measurement m) {
        return fromMeasurements(Collections.singletonList(m));
    }

    public static ReduceFromFileSize fromMeasurements(List<Measurement> measurements) {
        FileInfo fileInfo = new FileInfo();
        // Measurements without a raw file or file add nothing, so an empty list gives 1.
        for (Measurement m : measurements) {
            RawFile rawFile = m.rawFile();
            if (rawFile != null && rawFile.file() != null) {
                fileInfo.totalSize += rawFile.file().length();
                RawHeader header = rawFile.header();
                int dim = header.pixelWidth().value * header.frameCount().value;
                fileInfo.maxDimension = Math.max(fileInfo.maxDimension, dim);
            }
        }

        return new ReduceFromFileSize(fileInfo, MAX_DATA_SIZE, MAX_DIMENSION);
    }
}
