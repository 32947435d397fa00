/*
 * Describes an import script template for multi-layer image data: getScript returns a script that
 * centers and SNV-corrects the variables, fetches the training matrix and opens RGB image and
 * spectral plots on it. The other overrides return fixed metadata such as type "import", subtype
 * "image" and median replacement of missing values, while supportObject decides applicability from
 * the cell model's layer flag.
 */
package se.telsatia.image.template;

import se.telsatia.map.main.script.AbstractImportScriptInfo;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class ImageImportSNVScriptInfo extends AbstractImportScriptInfo {
    @Override
    public int getDefaultIndex() {
        return 2;
    }

    @Override
    public String getScript() {
        // The statements are joined with no separator, so each appended fragment must end with its
        // own semicolon.
        StringBuilder plotScript = new StringBuilder();
        plotScript.append("dataset.createModification(\"var\", \"center\");");
        plotScript.append("dataset.createModification(\"var\", \"snvcorrection\");");
        plotScript.append("xtr = dataset.get(\"xtraining\");");
        plotScript.append("createPlot(\"rgbimage\", xtr);");
        plotScript.append("createPlot(\"spectral\", xtr);");
        return plotScript.toString();
    }

    @Override
    public String getScriptInfo() {
        return "Use this template to create a project for analysis of image data. " +
                "Data is centered and SNV scaled. " +
                "Spectral and RGB image plots are automatically created for the original data. " +
                "Replace missing values with median is default.";
    }

    @Override
    public String getSubType() {
        return "image";
    }

    @Override
    public String getType() {
        return "import";
    }

    @Override
    public boolean isReplaceMissingWithMedian() {
        return true;
    }

    @Override
    public boolean supportObject(Object obj) {
        // Any object that is not a CellIdentifierModel is rejected, and so is null, since
        // instanceof is false for null.
        if (obj instanceof CellIdentifierModel) {
            CellIdentifierModel cim = (CellIdentifierModel) obj;
            return cim.isMultiLayer();
        }
        return false;
    }

    @Override
    public String toString() {
        return "Transform Image with SNV";
    }
}
