/*
 * Import script template for multi-layer image data whose script only centers the variables, then
 * fetches the training matrix and opens RGB image and spectral plots on it; the remaining
 * overrides return fixed metadata, with median replacement of missing values switched on.
 */
package se.telsatia.image.template;

import se.telsatia.map.main.script.AbstractImportScriptInfo;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class ImageImportScriptInfo extends AbstractImportScriptInfo {
    @Override
    public int getDefaultIndex() {
        return 2;
    }

    @Override
    public String getScript() {
        StringBuilder plotScript = new StringBuilder();
        plotScript.append("dataset.createModification(\"var\", \"center\");");
        plotScript.append("xtr = dataset.get(\"xtraining\");");
        plotScript.append("createPlot(\"rgbimage\", xtr);");
        plotScript.append("createPlot(\"spectral\", xtr);");
        return plotScript.toString();
    }

    @Override
    public String getScriptInfo() {
        return "Data is centered only. " +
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
        // Only a CellIdentifierModel whose isMultiLayer is true is accepted; null and every other
        // type return false.
        if (obj instanceof CellIdentifierModel) {
            CellIdentifierModel cim = (CellIdentifierModel) obj;
            return cim.isMultiLayer();
        }
        return false;
    }

    @Override
    public String toString() {
        // This label is the same text that ImageModelScriptInfo returns from its own toString.
        return "Standard Image";
    }
}
