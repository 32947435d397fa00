package se.telsatia.breeze.frontend.common.entry;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.main.Project_GUI;

/**
 * A page of the frame that shows entries: it knows its frame, page type and colour, the selected
 * entry, and gives the data that the views of that entry show.
 */
public interface EntryMainPanelInterface extends BreezeFrame.IFrameColor, MainPanelInterface, PPEntryMainInterface {

    /**
     * The type of page this is.
     */
    BreezeType getPageType();

    Object getSelectedEntry();

    void repaintEntryList();

    void setDirty(boolean dirty);

    /**
     * The same project is returned on later calls. EntryTabPanel creates it on first use and keeps
     * it until cleanup.
     */
    Project_GUI getOrCreateEvinceProject();

    Object getInData(BreezeProgressManager progressManager, UpdateVisualizationJob visualizationJob, String matrixType);
}
