/*
 * Image card of the shape dialog: the constructor ignores its data info, getContinuesShape returns
 * null and pageShown does nothing.
 */
package se.telsatia.map.plot.axisplot.settings.Shape;

import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;

public class ImagePanel extends AbstractSettingsPanel implements ShapeAdvanceFrame.AbstractShapePanel {

	public ImagePanel(AbstractDataInfo matrix) {
	}

	@Override
	public ContinuesShape getContinuesShape() {
		return null;
	}

	public void pageShown() {

	}

}
