/*
 * Bundles a dark reference, a white reference, a max signal and a Measurement so that spectral
 * matrices can be built from them through a SpectralMatrixCache. One constructor copies these from
 * an existing measurement. The other takes them from a camera and wraps them in an in-memory
 * MeasurementWithoutIO with an empty raw file. getMaxSignal falls back to a fixed value when none
 * could be found.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.data.SpectralMatrixCache;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;

/**
 * Struct-like access for references, for entities like SpectralMatrix
 */
public class SpectralReferences {
    public final SpectralReference.DarkReference darkReference;
    public final SpectralReference.WhiteReference whiteReference;
    private Measurement measurement;
    private MaxSignal maxSignal;
    private final SpectralMatrixCache cache = new SpectralMatrixCache();

    /**
     * The max signal is taken from the camera when it is connected. When it is not connected, it
     * is 65535 for X-ray cameras, or computed from the white reference frames otherwise. With no
     * connection and no white reference it stays null.
     */
    public SpectralReferences(Camera camera) {
        darkReference = camera.getDarkReference();
        whiteReference = camera.getWhiteReference();
        final boolean isXrayCamera = Camera.isXray(camera);
        if (camera.isConnected()) {
            maxSignal = camera.getMaxSignal();
        } else if (whiteReference != null) {
            if (isXrayCamera) {
                maxSignal = new MaxSignal(65535.0f);
            } else {
                List<RawFrame> whiteFrames = whiteReference.readFrames();
                if (whiteFrames.size() > 0) {
                    // The band for the max signal calculation is half the row count of the first
                    // white frame; for example, 200 rows gives band 100.
                    RgbBands rgb = new RgbBands(List.of(whiteFrames.get(0).rows.value / 2));
                    maxSignal = new MaxSignal(whiteReference.readFrames(), rgb, true);
                }
            }
        }
        // The raw file has no frames; only its header, built from the camera, carries information.
        RawFile rawFile = new CachedRawFile(new ArrayList<>(), new RawHeader(camera), null);
        // The overrides read this object's fields when they are called, so getInmatrix sees the
        // references and max signal chosen above.
        measurement = new MeasurementWithoutIO() {
            @Override
            public RawFile rawFile() {
                return rawFile;
            }

            @Override
            public SpectralReference.WhiteReference whiteReference() {
                return SpectralReferences.this.whiteReference;
            }

            @Override
            public SpectralReference.DarkReference darkReference() {
                return SpectralReferences.this.darkReference;
            }

            @Override
            public MaxSignal getMaxSignal() {
                return SpectralReferences.this.maxSignal;
            }

            @Override
            public boolean isXrayData() {
                return isXrayCamera;
            }
        };
    }

    public SpectralReferences(Measurement m) {
        measurement = m;
        darkReference = m.darkReference();
        whiteReference = m.whiteReference();
        maxSignal = m.getMaxSignal();
    }

    public AbstractDataMatrix getInmatrix(Project_GUI gui, BreezeProgressManager progress, String text) {
        // The matrix comes from the cache for this measurement and text; gui and progress are not
        // passed on.
        return cache.getMatrix(measurement, text);
    }

    public MaxSignal getMaxSignal() {
        // When no max signal was found, a MaxSignal of 65000 is returned in its place.
        return maxSignal != null ? maxSignal : new MaxSignal(65000.0f);
    }
}
