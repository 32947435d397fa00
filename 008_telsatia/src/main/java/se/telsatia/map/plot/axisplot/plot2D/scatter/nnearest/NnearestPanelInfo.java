/*
 * Supplies the "N nearest" selection page for scatter windows. supportObject admits only Scatter2D
 * or Scatter3D windows. createPanel builds a NnearestSelection tied to both the window and the
 * window's main plot.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter.nnearest;

import javax.swing.JPanel;

import se.telsatia.map.common.AbstractPanelInfo;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.scatter.Scatter2D;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.Scatter3D;
import se.telsatia.map.plot.axisplot.windows.FloatMainWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class NnearestPanelInfo extends AbstractPanelInfo {
	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.common.AbstractPanelInfo#createPanel(java.lang.Object)
	 */
	public JPanel createPanel(Object win) {
		// The same object must be both an AbstractPlotLayout (here) and an AbstractWindow (below),
		// and its main window must be an AbstractAxisPlot; otherwise these casts throw
		// ClassCastException.
		FloatMainWindow mainwin = ((AbstractPlotLayout) win).getMainWindow(); 
		return new NnearestSelection((AbstractWindow) win, (AbstractAxisPlot) mainwin);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.common.AbstractPanelInfo#getType()
	 */
	public byte getType() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.common.AbstractPanelInfo#supportObject(java.lang.Object)
	 */
	public boolean supportObject(Object win) {
		// Both 2D and 3D scatter windows are accepted, so the selection page has to work through
		// the common AbstractAxisPlot type.
		if (win instanceof Scatter2D || win instanceof Scatter3D) 
			return true; 
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.common.AbstractPanelInfo#toString()
	 */
	public String toString() {
		return "N nearest";
	}

}
