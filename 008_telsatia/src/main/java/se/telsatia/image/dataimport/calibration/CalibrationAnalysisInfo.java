/*
 * Runs a unit-conversion calibration as a scripted analysis. performAnalysis reads the conversion,
 * the acquisition type and optional flags from the script properties into a new
 * CalibrationAlgorithm. It then builds two CubeClass reference cubes from the file1/file2 and
 * percentage1/percentage2 keys and calibrates the matrix passed in params. The algorithm object
 * itself is returned as the result. supportParam checks for the same parameter layout that
 * performAnalysis casts to.
 */
package se.telsatia.image.dataimport.calibration;

import java.io.File;
import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.image.sac.SacImageImportInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.simpletableeditor.CellIdentifier;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Analysis that converts the spectral unit of a data matrix using two reference images
 * described by script properties.
 */
public class CalibrationAnalysisInfo extends AbstractAnalysisInfo implements CellIdentifier {

    @Override
    public String toString() {
        return "Unit Conversion";
    }

    @Override
    public Object performAnalysis(ProgressManager progressManager, Object[] params, Properties properties) {
        CalibrationAlgorithm calibration = new CalibrationAlgorithm();

        // The casts follow the order supportParam checks: the model first, the matrix second.
        CellIdentifierModel cellIdentifierModel = (CellIdentifierModel) params[0];
        AbstractDataMatrix inputDataMatrix = (AbstractDataMatrix) params[1];

        // Matching is case-insensitive. Any value other than reflectance or absorbance aborts
        // before any file is read.
        String convertTo = ScriptHelper.getProperty(properties, "convertto");
        if (convertTo.equalsIgnoreCase("reflectance")) {
            calibration.setReflectance();
        } else if (convertTo.equalsIgnoreCase("absorbance")) {
            calibration.setAbsorbance();
        } else {
            throw new RuntimeException("No such unit conversion: " + convertTo);
        }

        // Only the key's presence is tested here; the whole property set is handed over, not this
        // key's value.
        if (ScriptHelper.hasKey(properties,  "spikeremoval")) {
            calibration.setAdjustPixels(properties);
        }

        if (ScriptHelper.hasKey(properties,  "subtractlines")) {
            calibration.setSubtractLines(ScriptHelper.getPropertyBool(properties,  "subtractlines"));
        }

        String type = ScriptHelper.getProperty(properties, "type");
        if (type.equalsIgnoreCase("line")) {
            calibration.setLine();
        } else if (type.equalsIgnoreCase("pixel")) {
            calibration.setPixel();
        } else {
            throw new RuntimeException("No such type: " + type);
        }

        if (ScriptHelper.hasKey(properties,  "capreflectance")) {
            calibration.setCapReflectance(ScriptHelper.getPropertyBool(properties,  "capreflectance"));
        }
        int nrImages = ScriptHelper.getPropertyInt(properties, "nrimages");

        // Any count but 2 fails, so the loop below always builds exactly two cubes, reading file1,
        // percentage1, file2 and percentage2.
        if (nrImages != 2) {
            throw new RuntimeException("Unit conversion only support two images");
        }

        CubeClass[] cubes = new CubeClass[nrImages];
        for (int i = 0; i < nrImages; i++) {
            int cubeNumber = i+1;
            String filename = ScriptHelper.getProperty(properties, "file" + cubeNumber);
            File file = new File(filename);
            // A missing reference file stops the whole analysis and reports its absolute path.
            if (!file.exists()) {
                throw new RuntimeException("File not found: " + file.getAbsolutePath());
            }
            int percentage = ScriptHelper.getPropertyInt(properties, "percentage" + cubeNumber);
            cubes[i] = new CubeClass(percentage);
            AbstractImportInfo importInfo = LoadHelper.getImportInfo(null, file);
            // For SAC input the cube's percentage picks the SAC type before setFile receives the
            // import info. Percentage 0 gives type 2 and percentage 100 gives type 1; exactly 50
            // counts as type 1.
            if (importInfo instanceof SacImageImportInfo) {
                ((SacImageImportInfo) importInfo).setSacType(percentage < 50 ? (byte) 2 : (byte) 1);
            }
            cubes[i].setFile(progressManager, file, importInfo);
            cubes[i].setProperties(properties);
        }

        // The cubes must be set before performCalibration, which works from them.
        calibration.setCubeClasses(cubes);

        calibration.performCalibration(progressManager, cellIdentifierModel, inputDataMatrix);

        // The caller gets the configured algorithm object as the analysis result, not a converted
        // matrix.
        return calibration;
    }

    @Override
    public boolean supportParam(Object[] params) {
        // The && chain short-circuits, so params[0] and params[1] are only inspected once the
        // length is known to be 2.
        boolean valid = true;
        valid = valid && params.length == 2;
        valid = valid && (params[0] instanceof CellIdentifierModel);
        valid = valid && (params[1] instanceof AbstractDataMatrix);
        return valid;
    }
}
