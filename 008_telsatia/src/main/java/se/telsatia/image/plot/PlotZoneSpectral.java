/*
 * Image plot zone that draws a spectral line plot of one row or column of a data matrix. Both
 * constructors take the matrix node and an index, either directly or from saved properties, then
 * build the plot data once in initSpectral. paint renders the plot to an image inside the zone's
 * border on every repaint, and SavePropertyLocal writes the node and index back under the same
 * names the stream constructor reads.
 */
package se.telsatia.image.plot;

import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Vector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.plot.axisplot.windows.PlotZone;
import se.telsatia.map.plot.spectral.DataWrapper;
import se.telsatia.map.plot.spectral.SpectralPlot;

/**
 * A spectral plot embedded into an image plot zone
 */
public class PlotZoneSpectral extends PlotZone implements DataTreeExtLibInterface {
	
	/**
	 * Must be an AbstractDataMatrix, since initSpectral casts it.
	 */
	private final DataTreeInterface dti;

	/**
	 * Selects the column of a model matrix, or the row of any other matrix, to plot.
	 */
	private final int index;
	
	private final SpectralPlot samPlot = new SpectralPlot();

	public PlotZoneSpectral(double nx, double ny, DataTreeInterface dti, int index) {
		super(nx, ny, (byte) 1);
		this.dti = dti;
		this.index = index;
		initSpectral();
	}
	
	public PlotZoneSpectral(RandomInputStream inputStream, MapProperty mapProperty) throws IOException {
		super(inputStream, mapProperty);
		// The property names "dti" and "i" must match those written in SavePropertyLocal.
		this.dti = mapProperty.resolveNodeFromName(inputStream, "dti");
		this.index = mapProperty.getPropertyInt("i");
		initSpectral();
	}
	
	@Override
	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.IMAGE;
	}
	
	@Override
	public byte getNodeType() {
		return 5;
	}

	@Override
	public byte getTreeType() {
		return 6;
	}

	@Override
	protected void paint(Graphics2D g, byte printpage, double subImageZoomFactor) {
		if ( this.bkcolor != null ) {
			g.setColor(this.bkcolor);
			g.fillRect(origoX, origoY, width - 1, height - 1);
		}
		Stroke storeStroke = g.getStroke();
		// The plot is inset by 2 pixels on each side and skipped when the zone is 4 pixels or
		// smaller in either direction.
		if ( width > 4 && height > 4 ) {
			AffineTransform at0 = g.getTransform();
			g.translate(origoX + 2, origoY + 2);
			samPlot.setSize(width - 4, height - 4);
			g.drawImage(samPlot.makeBufferedImageScreenShot(width - 4, height - 4, false, false), 0, 0, null);
			// Restores the transform so the border below is drawn in the zone's own coordinates.
			g.setTransform(at0);
		}
		g.setStroke(storeStroke);
		if ( this.bordercolor != null ) {
			g.setColor(this.bordercolor);
			g.drawRect(origoX, origoY, width - 1, height - 1);
		}
	}
	
	@Override
	protected void SavePropertyLocal(RandomOutputStream outputStream) throws IOException {
		super.SavePropertyLocal(outputStream);
		outputStream.writePropertyNode("dti", dti);
		outputStream.writePropertyInt("i", index);
	}
	
	private void initSpectral() {
		AbstractDataMatrix amd = (AbstractDataMatrix) dti;
		// A model matrix gives getN values taken down column index; any other matrix gives getK
		// values taken across row index.
		int len = amd.isModel() ? amd.getN() : amd.getK();
		DataWrapper spec_dw = new DataWrapper(len, amd.getFoldName(index));
		for (int n=0; n<len; n++)
			spec_dw.setYvalueAt(n, (float)(amd.isModel() ? amd.getValue(n, index) : amd.getValue(index, n)));
		Vector speclist = new Vector();
		// spec_dw was just created, so the list always holds this one series.
		if (spec_dw!=null) speclist.add(spec_dw);
		samPlot.setData(speclist);
		samPlot.setPreview();
	}

}
