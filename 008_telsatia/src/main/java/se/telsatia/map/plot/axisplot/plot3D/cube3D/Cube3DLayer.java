/*
 * One layer of the cube 3D plot. InitLayer builds the colour, comment and statistics boxes, then
 * InitLayerChild adds the range, size and shape boxes. Each box is stored in settingsBoxMap under
 * its getType key, and jbinit lays out their panels. beginCalculations and endCalculations bracket
 * painting by calling the matching methods on the matrix of the box stored under key 9. Sublayers
 * share the main layer's axis range.
 */
package se.telsatia.map.plot.axisplot.plot3D.cube3D;

import java.awt.Font;
import java.io.IOException;
import java.util.List;

import se.telsatia.map.common.ComplexName;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AbstractDensityField;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot3D.Abstract3DLayer;
import se.telsatia.map.plot.axisplot.plot3D.DensityField3D;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRangeCube;
import se.telsatia.map.plot.axisplot.settings.ComboBoxShape;
import se.telsatia.map.plot.axisplot.settings.ComboBoxSize;
import se.telsatia.map.plot.axisplot.settings.ComboBoxStatistics;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;
import se.telsatia.map.plot.axisplot.settings.Shape.ShapeRenderingBox;

public class Cube3DLayer extends Abstract3DLayer
{
	private ComboBoxRangeCube boxRange;
	private ComboBoxSize boxSize;
	private ComboBoxShape boxShape;
	/**
	 * Created with a null resource node; it receives the plot's root resource node only in
	 * setCreated.
	 */
	private final ShapeRenderingBox boxShapeFixed= new ShapeRenderingBox(null);

	public Cube3DLayer(AbstractAxisPlot axisPlot, PlotInit init, LeafList zoneList, LeafList zoneRootList, int index)
	{
		super(axisPlot, init, zoneList, zoneRootList, index);
		// The name comes from the index, so index 2 gives "Layer 2", which toString returns.
		layerName="Layer "+index;
		// jbinit reads boxRange and the other boxes, so they must already exist when the
		// constructors reach this call.
		jbinit();
	}

	public Cube3DLayer(RandomInputStream in, MapProperty property)
			throws IOException {
		super(in,property);
        jbinit();
	}

	@Override
	public final void beginCalculations()
	{
		// If no box is registered under this key, nothing is prepared; endCalculations follows the
		// same rule, so the two calls stay paired.
		AbstractPlotSettingsBox box = settingsBoxMap.get((byte) 9);
		if(box != null)
		{
			box.getMatrix().beginCalculations();
		}
	}

	@Override
	public AbstractDensityField calcDensity()
	{
		return new DensityField3D(this);
	}

	/*
	 * Sets the given shape type on every root zone of this layer
	 */
	public void calculatePlotShapeFixed(byte n_shapeType)
	{
		// Only root zones are changed, and an empty root list leaves everything as it is.
		List zones = getRootList();
    	for (int x = 0; x < zones.size(); x++)
    	{
    		ZoneLeaf z = (ZoneLeaf)zones.get(x);
    		z.setShapeType(n_shapeType);
    	}
	}

	@Override
	public AbstractAxisLayer createSubLayer(LeafList rootList, int index, PlotInit init)
	{
		// The sublayer shares this layer's axis plot and zone list but gets its own root list and
		// index.
		return new Cube3DLayer(axisPlot, init, zoneList, rootList, index);
	}

	@Override
	public final void endCalculations()
	{
		AbstractPlotSettingsBox box = settingsBoxMap.get((byte) 9);

		if(box != null)
		{
			box.getMatrix().endCalculations();
		}
	}

	@Override
	public Font getDescriptionFont()
	{
		return null;
	}

	@Override
	public double[] getMinmax(int cl)
	{
		//if this is a sublayer and there is a parent, then we return the parents min max
		if(this.isSubLayer())
		{
			// Delegating to the main layer gives every sublayer the same range. The main!=this
			// guard stops a layer that is its own main layer from recursing forever.
			AbstractAxisLayer main = this.getMainLayer();
			if (main != null && main!=this)
			{
				return main.getMinmax(cl);
			}
		}

		// The same min/max from the range box is returned whatever axis index cl holds.
		return boxRange.getMinmax();
	}

	@Override
	public byte getTreeType()
	{
		return 15;
	}

	@Override
	public void setCreated(AbstractWindow_GUI owner, boolean deep)
	{
		super.setCreated(owner, deep);
		// This runs after the base setup, so the root resource node is available from axisPlot
		// here.
		boxShapeFixed.setResourceNode(axisPlot.getRootResourceNode());
	}

	@Override
	public String toString()
	{
		return layerName;
	}

	@Override
	protected void cleanUpChild()
	{
		super.cleanUpChild();

		// The references are dropped after the base cleanup so the boxes can be released with the
		// layer.
		boxRange=null;
		boxSize=null;
		boxShape=null;
	}

	/**
	 * This is the part where we take the PlotInit object and create the settings boxes
	 * based on the configuration provided in the PlotInit object.
	 *
	 */
	@Override
	protected void InitLayer()
	{
		PlotInit pi=getPlotInit();
		ComplexName obs_na=OBSCATEGORYSTRING; //name of first (Category)name
		// The first matrix of the init feeds both the colour box and the comment box.
		AbstractDataMatrix M=pi.getMatrix(0);

		boxColor=new ComboBoxColor(M,this);
		boxColor.addItem(new ComboItem(FIXEDSTRING,1));
		boxColor.addItem(new ComboItem(OBSVALUESTRING,0));
		boxColor.addItem(new ComboItem(VARVALUESTRING,100));
		boxColor.addItem(new ComboItem(CATEGORYSTRING,7));
		boxColor.addItem(new ComboItem(PREDICTIONCATEGORYSTRING,19));
		boxColor.addItem(new ComboItem(AMPLITUDESTRING,11));
		boxColor.addItem(new ComboItem(MISSINGVALUESTRING,14));
		boxColor.addItem(new ComboItem("%SEPARATOR#",(byte)3));
		// Axis index 2 is the third axis, the same index the renderer uses for its third range.
		boxColor.setAltitudeAxis((byte) 2);
		settingsBoxMap.put(boxColor.getType(), boxColor);

		boxComment=new ComboBoxComment(M,this);
		boxComment.addItem(new ComboItem(NONESTRING,2));
		boxComment.addItem(new ComboItem(CUSTOMSTRING,1));
		boxComment.addItem(new ComboItem(obs_na,7));
		boxComment.addItem(new ComboItem("%SEPARATOR#",(byte)3));
		settingsBoxMap.put(boxComment.getType(), boxComment);

		boxStatistics=new ComboBoxStatistics(this,(byte) 0);
		boxStatistics.addItem(new ComboItem(NONESTRING, 2));
		settingsBoxMap.put(boxStatistics.getType(), boxStatistics);

		// Called last so the child boxes are added to settingsBoxMap after the colour, comment and
		// statistics boxes.
		InitLayerChild();
	}

	/**
	 * This is the part where we take the PlotInit object and create the settings boxes
	 * for the cube 3D layer based on the configuration provided in the PlotInit object.
	 *
	 */

	@Override
	protected void InitLayerChild()
	{
		boxRange=new ComboBoxRangeCube(this);
		boxRange.addItem(new ComboItem("[MATRIX]", 10));
		boxRange.addItem(new ComboItem("%SEPARATOR#", (byte) 3));
		settingsBoxMap.put(boxRange.getType(), boxRange);

		if(this.isSubLayer())
		{
			// Disabled because getMinmax on a sublayer returns the main layer's range, so editing
			// it here would have no effect.
			boxRange.setEnabled(false);
		}

		boxSize=new ComboBoxSize(this,(byte) 0);
		boxSize.addItem(new ComboItem(FIXEDSTRING, 1));
		boxSize.addItem(new ComboItem(INDEXSTRING, 4));
		boxSize.addItem(new ComboItem(VALUESTRING, 0));
		boxSize.addItem(new ComboItem(PERSPECTIVESTRING, 9));
		boxSize.addItem(new ComboItem(CATEGORYSTRING, 7));
		boxSize.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		boxSize.addItem(new ComboItem("%SEPARATOR#",(byte)3));
		settingsBoxMap.put(boxSize.getType(), boxSize);
		// This makes the PERSPECTIVESTRING entry, which has code 9, the initial size mode.
		boxSize.setSelected(9,0);

		//initialize shape settings menu
		boxShape=new ComboBoxShape(this,(byte) 0);
		boxShape.addItem(new ComboItem(FIXEDSTRING,1));
		boxShape.addItem(new ComboItem(CATEGORYSTRING,7));
		boxShape.addItem(new ComboItem(PREDICTIONCATEGORYSTRING,19));
		boxShape.addItem(new ComboItem(DATAIMAGESTRING,21));
		boxShape.addItem(new ComboItem("%SEPARATOR#",(byte)3));
		settingsBoxMap.put(boxShape.getType(), boxShape);
	}

	private void jbinit()
	{
		if(this.isSubLayer())
		{
			boxRange.setEnabled(false);
		}

		// The panels are added in this order: range, colour, size, shape, comment.
		add(SettingsBoxHelper.createRangePanel(boxRange));
		add(SettingsBoxHelper.createColorPanel(boxColor));
		add(SettingsBoxHelper.createSizePanel(boxSize));
		add(SettingsBoxHelper.createShapePanel(boxShape));
		add(SettingsBoxHelper.createCommentPanel(boxComment));
	}
}
