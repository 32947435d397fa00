/*
 * Axis layer that owns one ComboBoxDescription choosing how x-axis labels are described. It builds
 * spectral sublayers and, on restore, reads the box's settings from the stream under a key prefix
 * equal to the box type. SaveProperty writes under the same prefix, so both sides must stay in
 * step.
 */
package se.telsatia.map.plot.axisplot.plot2D.spectral;

import java.awt.Font;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;

public class SpectralAccessorPanel extends AbstractAxisLayer implements SettingsBoxInterface {
	private ComboBoxDescription boxLabel;
	
	public SpectralAccessorPanel(AbstractAxisPlot axisPlot, PlotInit init, RandomInputStream is, MapProperty properties) {
		super(init, axisPlot, null, null, 1);
		// boxLabel has no field initializer, so a value set during the superclass constructor is
		// kept. This code needs it to be non-null here.
		if (is != null) {
			try {
				properties.setPrefix(String.valueOf(boxLabel.getType()));
				boxLabel.LoadProperty(is, properties);
				// The prefix is cleared afterwards so later reads through the shared properties
				// object are not scoped to this box.
				properties.setPrefix("");
			} catch (IOException ex) {
				ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
			}
		}
		add(SettingsBoxHelper.createAxisLabelPanel(boxLabel,"X"));
	}
	
	public AbstractAxisLayer createSubLayer(LeafList leafList, int layerType, PlotInit init){	
		return new SpectralLayer(axisPlot, init, zoneList,leafList,layerType);
	}
	
	public String getDescription(int pos) {
		// A negative position yields an empty string. Otherwise pos is first mapped through the
		// box's primary reference index, and column 0 of that entry is returned.
		if (pos < 0)
			return "";
		else
			return boxLabel.getDescription(boxLabel.getReferenceIndexPrimary(pos), 0);
	}
	
	public ComboBoxDescription getDescriptionBox() {
		return boxLabel;
	}
	
	public int getDescriptionCount() {
		return boxLabel.getCoordSizePrimary();
	}
	
	public Font getDescriptionFont() {
		return boxLabel.getLabelFont();
	}

	public double[] getMinmax(int pos) {
		// Returns the same pair for every pos, with min 1.0 above max -1.0.
		double[] result=new double[2];
		result[0]=1.0;
		result[1]=-1.0;
		return result;
	}

	public byte getTreeType() {
		return 3;
	}
	
	public void SaveProperty(RandomOutputStream os) throws IOException {
		os.setPrefix(String.valueOf(boxLabel.getType()));
		boxLabel.SaveProperty(os);
		os.setPrefix("");
	}
	public void setShowLines(boolean showValue) {
	}
	
	/**
	 * After the parent's cleanup, the box reference is dropped. Any later call to a method using
	 * boxLabel would then throw a NullPointerException.
	 */
	protected void cleanUpChild() {
		super.cleanUpChild();
		boxLabel = null;
	}
	
	protected void InitLayer() {
		boxLabel = new ComboBoxDescription(this, (byte) 0);
		// Each item pairs a display string with a numeric code. The separator string uses code 3.
		boxLabel.addItem(new ComboItem(NONESTRING, 2));
		boxLabel.addItem(new ComboItem(INDEXSTRING, 4));
		boxLabel.addItem(new ComboItem(DESCRIPTIONSTRING, 5));
		boxLabel.addItem(new ComboItem(CATEGORYSTRING, 7));
		boxLabel.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		boxLabel.addItem(new ComboItem(VALUESTRING, 0));
		boxLabel.addItem(new ComboItem("%SEPARATOR#",3));
		// Registered under key 6 in the shared settings map.
		settingsBoxMap.put((byte) 6,boxLabel);
		boxLabel.setSelected(5, 0);
	}

	protected void InitLayerChild() {
	}
}
