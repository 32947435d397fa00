/*
 * Contract for a main entry panel that supplies input data for a given matrix type while reporting
 * progress, its project and its frame, plus a static helper that recovers the concrete
 * EntryMainPanel when there is one.
 */
package se.telsatia.breeze.frontend.common.pp;

import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.main.Project_GUI;

public interface PPEntryMainInterface {
	//  ============================ Public methods ============================
	public Object getInData(BreezeProgressManager pManager, UpdateVisualizationJob visualizationJob, String matrixType);
	public Project_GUI getOrCreateEvinceProject();
	public BreezeFrame getFrame();
	
    /**
     * Returns null rather than throwing when the implementation is not an EntryMainPanel, so
     * callers must null-check the result.
     */
    static EntryMainPanel toMainPanel(PPEntryMainInterface mainI) {
    	if(mainI instanceof EntryMainPanel)
    		return (EntryMainPanel)mainI;
    	else
    		return null;
    }
}
