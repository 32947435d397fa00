/*
 * Import script template shown as "None", which applies to any object and only centers the data
 * set. Median replacement of missing values is on exactly when the given object is a multi-layer
 * CellIdentifierModel.
 */
package se.telsatia.map.main.script;

import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class NoneImportScriptInfo extends AbstractImportScriptInfo {

    /**
     * Stays false for any object that is not a CellIdentifierModel.
     */
    private boolean replaceMissing=false;

    public NoneImportScriptInfo(Object model){
        super();
        if (model instanceof CellIdentifierModel) {
            this.replaceMissing=((CellIdentifierModel)model).isMultiLayer();
        }
    }

    @Override
    public int getDefaultIndex(){
        return 0;
    }

    @Override
    public String getScript() {
        return "dataset.createModification(\"var\", \"center\");";
    }

    @Override
    public String getScriptInfo() {
        return "No template. Data is centered only.";
    }

    @Override
    public String getSubType() {
        return null;
    }

    @Override
    public String getType() {
        return "import";
    }

    @Override
    public boolean isReplaceMissingWithMedian() {
        return replaceMissing;
    }

    @Override
    public boolean supportObject(Object object) {
        return true;
    }

    @Override
    public String toString() {
        return "None";
    }
}
