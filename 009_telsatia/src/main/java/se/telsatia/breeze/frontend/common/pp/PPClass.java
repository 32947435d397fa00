/*
 * Holds one panel together with a type string and a replaceable data object; getInData passes its
 * arguments through to the panel's own getInData and returns that panel's result.
 */
package se.telsatia.breeze.frontend.common.pp;

import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;

public class PPClass {

    private final PPEntryMainInterface panel;
    private final String type;
    /**
     * The only field that can change after construction, through setEntrydata.
     */
    private Object entrydata;

    public PPClass(PPEntryMainInterface panel, String type, Object entrydata) {
        this.panel = panel;
        this.type = type;
        this.entrydata = entrydata;
    }

    public Object getEntrydata() {
        return entrydata;
    }
    
    public Object getInData(BreezeProgressManager breezeProgressManager, UpdateVisualizationJob updateVisualizationJob, String tag) {
        return panel.getInData(breezeProgressManager, updateVisualizationJob, tag);
    }

    public PPEntryMainInterface getPanel() {
        return panel;
    }

    public String getType() {
        return type;
    }

    public void setEntrydata(Object entrydata) {
        this.entrydata = entrydata;
    }

    @Override
    public String toString() {
        return "";
    }
}
