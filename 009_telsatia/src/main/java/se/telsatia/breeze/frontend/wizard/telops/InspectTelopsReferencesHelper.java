/*
 * Checks a captured reference file against two pixel limits. checkFile parses the file and
 * validateImage walks every value in every band. It counts invalid values (0 or NaN), counts
 * saturated values (at or above 0.47f, or infinite), and notes whether any value differs from the
 * first one. The counts are divided by the band count and compared with the limits, which start
 * from the stored properties and are written back whenever set. An empty result list means the
 * file passed.
 */
package se.telsatia.breeze.frontend.wizard.telops;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.map.dataimport.image.sc.ScDataSource;

public class InspectTelopsReferencesHelper {
    private static final float saturationValueThreshold = 0.47f;

    @Getter
    private int numberOfSaturatedPixels = BreezeProperties.getInstance().getTelopsSaturatedLimit();
    @Getter
    private int numberOfInvalidPixels = BreezeProperties.getInstance().getTelopsBadPixelLimit();

    /**
     * Setting a limit also stores it in the properties, so the next inspector created starts from
     * the new value.
     */
    public void setNumberOfSaturatedPixels(int numberOfSaturatedPixels) {
        this.numberOfSaturatedPixels = numberOfSaturatedPixels;
        BreezeProperties.getInstance().setTelopsSaturatedLimit(numberOfSaturatedPixels);
    }

    public void setNumberOfInvalidPixels(int numberOfInvalidPixels) {
        this.numberOfInvalidPixels = numberOfInvalidPixels;
        BreezeProperties.getInstance().setTelopsBadPixelLimit(numberOfInvalidPixels);
    }

    public List<String> checkFile(File lwirPlate) {
        var image = ScDataSource.parse(
                BreezeProgressManager.createEmpty(),
                lwirPlate, true
        );

        return validateImage(image);
    }

    private List<String> validateImage(ScDataSource.ScImage image) {
        int invalidPixels = 0;
        int saturatedPixels = 0;

        boolean foundVariance = false;
        float firstVariance = 0;
        boolean isCompared = false;

        for (float[][] pixels : image.pixels) {
            for (float[] pixel : pixels) {
                for (float v : pixel) {
                    if (v == 0 || Float.isNaN(v)) {
                        invalidPixels++;
                    }
                    if (v >= saturationValueThreshold || Float.isInfinite(v)) {
                        saturatedPixels++;
                    }
                    // Variance is found as soon as any value differs from the first value seen; an
                    // image whose values are all equal, or that has no values at all, is reported
                    // as "Zero variance".
                    if (!foundVariance) {
                        if (!isCompared) {
                            isCompared = true;
                            firstVariance = v;
                        } else {
                            if (firstVariance != v) {
                                foundVariance = true;
                            }
                        }
                    }
                }
            }
        }
        // Integer division turns per-value counts into pixel counts: 30 saturated values over 3
        // bands give 10, and with a limit of 10 the check fails because the comparison is >=.
        int saturatedPixels2 = saturatedPixels / image.numBands;
        var messages = new ArrayList<String>();

        if (saturatedPixels2 >= numberOfSaturatedPixels) {
            messages.add("Saturated pixels: %d >= %d".formatted(saturatedPixels2, numberOfSaturatedPixels));
        }
        var ratio = invalidPixels / image.numBands;
        if (ratio >= numberOfInvalidPixels) {
            messages.add("Number of invalid pixels (0 or NaN): %d >= %d".formatted(ratio, numberOfInvalidPixels));
        }
        if (!foundVariance) {
            messages.add("Zero variance");
        }
        return messages;
    }
}
