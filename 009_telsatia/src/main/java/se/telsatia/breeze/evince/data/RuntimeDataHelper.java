/*
 * Supplies input matrices for runtime workflows. Names starting with "reference" build spectral
 * references for a camera taken from the name, "xtraining" yields null, and anything else throws.
 */
package se.telsatia.breeze.evince.data;

import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.main.settings.measurement.SpectralReferences;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;

public class RuntimeDataHelper {

    public static AbstractDataMatrix getInmatrix(Project_GUI projectGUI, BreezeProgressManager pm, String matrixName,
            RuntimeWorkflow workflow) {
        if (matrixName.startsWith("reference")) {
            Camera camera = parseCamera(matrixName);
            SpectralReferences refs = new SpectralReferences(camera);
            return refs.getInmatrix(projectGUI, pm, matrixName);
        } else if (matrixName.equals("xtraining")) {
            return null;
        } else {
            throw new RuntimeException("RuntimeDataHelper: No such matrix type " + matrixName);
        }
    }

    /**
     * The camera id is the text after the last "camera" in the name, so "reference_camera2" gives
     * id 2. A name without that text or ending in it falls back to the active camera, as does a
     * non-numeric id after the error is logged.
     */
    public static Camera parseCamera(String matrixName) {
        String[] split = matrixName.split("camera");
        if (split.length > 1) {
            try {
                int camid = Integer.parseInt(split[split.length - 1]);
                return HardwareRegistry.getInstance().getCamera(camid);
            } catch (NumberFormatException nfe) {
                Logg.error("Cannot parse camera id from: " + matrixName, nfe);
            }
        }
        return HardwareRegistry.getInstance().getActiveCamera();
    }
}
