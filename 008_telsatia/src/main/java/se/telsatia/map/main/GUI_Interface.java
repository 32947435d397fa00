/*
 * Contract for a main GUI pane: its name, saving to a stream, closing, and frame-selection
 * updates.
 */
package se.telsatia.map.main;

import java.io.IOException;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.scrollabledesktop.BaseInternalFrame;

public interface GUI_Interface {
	void closing();
	public String getGUI_Name();
	public void Save(RandomOutputStream raFile) throws IOException;
	void selectedFrameUpdated(BaseInternalFrame e);
}
