/*
 * Runs constrained spectral unmixing once on a sample file, optionally given as the first
 * argument. It uses six named reference spectra cropped to the 460 to 980 range and prints how
 * long makeResponseImageFromSample took.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.io.File;
import java.util.List;

public class CSUM_Example {

    public static void main(String[] args) {

        String filename = "src/resources/TestData/BadCod_1_Left_1336_us_2x_2017-05-12T121220_raw_PREPROCESSED.hyspex";
        if (args.length > 0) {
            filename = args[0];
        }

        final Sample sample = new Sample(new File(filename));
        final List<File> referenceFiles = Reference.readFiles(new File("src/resources/Endmembers"), new String[]{"CodOxyHb", "CodDeoxyHb", "CodMetHb", "water", "CodSkinIA", "CodMuscleIA"});

        final int[] range = {460, 980};

        // Passed as the polynomial order, so the unmixer builds a constant column and one linear
        // column.
        final int endmembers = 1;
        final int iterations = 100;
        float tol = 0.001f;

        final Analyzer csum = new Analyzer(range, referenceFiles, endmembers, iterations, tol);
        csum.loadSample(sample);
        long t1 = System.currentTimeMillis();
        csum.makeResponseImageFromSample();
        long t2 = System.currentTimeMillis();
        System.out.println("Execution time: " + (t2 - t1) / 1000.0 + " s");
        // Exits explicitly once timing is printed.
        System.exit(0);
    }


}
