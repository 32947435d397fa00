/*
 * Caches prediction arrays per measurement uid in a class-wide map and tracks their summed data
 * size. When adding one would exceed the limit, the whole cache is dropped first. Both methods
 * lock the class, so the map and the size stay in step.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.File;
import java.util.HashMap;

import se.telsatia.breeze.entry.measurement.Measurement;

public class FloatMatrixArrayCache {

    private static final HashMap<String, FloatMatrixArrayFromRaw> predictionArrays = new HashMap<>();
    private static long sizeUsed = 0;
    /**
     * The limit is 5,000,000,000, in the units that totalDataSize returns.
     */
    private static long maxSize = 5L * 1000 * 1000 * 1000;


    public synchronized static FloatMatrixArrayFromRaw getPredictionArray(Measurement measurement){

        File predictionHdrFile =  measurement.getPredictionHdrFile();
        // Returns null when there is no header file, and nothing is cached.
        if (!predictionHdrFile.exists()) return null;
        if(predictionArrays.get(measurement.getUid()) == null ){
            RawHeader header = new RawHeader(predictionHdrFile);
            FloatMatrixArrayFromRaw array = new FloatMatrixArrayFromRaw(measurement.getPredictionRawFile(), header);
            long arraySize = array.totalDataSize();
            // For example, with 4.5e9 used and a new 1e9 array, the cache is cleared and sizeUsed
            // ends at 1e9. An array larger than the limit is still cached.
            if(sizeUsed + arraySize > maxSize)
                clearCache();
            sizeUsed += arraySize;
            predictionArrays.put(measurement.getUid(), array);
        }
        return predictionArrays.get(measurement.getUid());
    }


    public synchronized static void clearCache(){
        predictionArrays.clear();
        sizeUsed = 0;
    }
}
