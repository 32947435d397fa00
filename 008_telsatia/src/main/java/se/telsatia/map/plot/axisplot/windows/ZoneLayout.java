package se.telsatia.map.plot.axisplot.windows;

import java.awt.Graphics2D;
import java.awt.Point;
import java.io.IOException;

import se.telsatia.map.common.RandomOutputStream;

/**
 * Defines how to arrange different zones inside a FloatWindow, also defines if,
 * when and how to resize these zones.
 * 
 */
public abstract class ZoneLayout {

	protected int origoX, origoY, width, height;
	protected FloatWindow floatWindow;

	/**
	 * Add a new plot zone at the position
	 * 
	 * @param zone
	 * @param position
	 */
	public abstract void addPlotZone(PlotZone zone, int position);

	/**
	 * Used to run events after something has been dragged/added/removed etc.
	 */
	public void doChange() {

	}

	/**
	 * Get PlotArea from area description
	 * 
	 * @param area
	 * @return
	 */
	public PlotZone getArea(String area) {
		return null;
	}

	/**
	 * Get the corner number of the ZoneLayout that is in the Point, -1 if
	 * none
	 * 
	 * @param mp
	 * @return
	 */
	public int getCorner(Point mp) {
		return -1;
	}

	/**
	 * Paint the zone layout without the graphics that otherwise indicares the
	 * draging states.
	 * 
	 * @param g
	 * @param readyToResize
	 * @param currentZoom
	 */
	public abstract void makeScreenShot(Graphics2D g, byte readyToResize,
			double currentZoom);

	/**
	 * Paint the zone layout.
	 * 
	 * @param g
	 * @param readyToResize
	 * @param currentZoom
	 */
	public abstract void paint(Graphics2D g, byte readyToResize,
			double currentZoom);

	/**
	 * Paint the extra graphics when the FloatWindow is picked up by the mouse.
	 * 
	 * @param g
	 */
	public abstract void paintFloated(Graphics2D g);

	/**
	 * Paint the extra graphics when the FloatWindow is selected.
	 * 
	 * @param g
	 */
	public void paintSelected(Graphics2D g) {
		paintFloated(g);
	}

	/**
	 * Remove a PlotArea with the descriptionName
	 * 
	 * @param description
	 */
	public void removeArea(String description) {

	}

	/**
	 * Update the sizes inside FloatWindow according to floatWindow.getWidth and
	 * floatWindow.getHeight()
	 */
	public boolean resize() {
		width = floatWindow.getWidth();
		height = floatWindow.getHeight();

		origoX = 0;
		origoY = 0;

		return false;
	}

	/**
	 * Save properties of the zone layout
	 * 
	 * @param ros
	 * @throws IOException
	 */
	public abstract void SaveProperty(RandomOutputStream ros) throws IOException;

	/**
	 * Set the parent plot area
	 * 
	 * @param parent
	 */
	public void setFloatWindow(FloatWindow parent) {
		this.floatWindow = parent;
	}

	/**
	 * Try to Layout subcomponents to a different size. Do not apply the change.
	 * 
	 * @param state
	 * @param zoomFactorW
	 * @param zoomFactorH
	 * @return
	 */
	public boolean tryResize(int state, double zoomFactorW, double zoomFactorH) {
		return false;
	}

}
