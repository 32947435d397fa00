package se.telsatia.map.plot.axisplot.plot3D.scatter3D;

import com.jogamp.opengl.GL2;

import java.awt.Font;
import java.io.IOException;
import java.util.List;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.swing.ComboItem;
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
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.ComboBoxLines;
import se.telsatia.map.plot.axisplot.settings.ComboBoxShape;
import se.telsatia.map.plot.axisplot.settings.ComboBoxSize;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;
import se.telsatia.map.plot.axisplot.settings.Shape.ShapeRenderingBox;

/**
 * Layer that will be used in a FloatPlot to hold data for 3D plots and
 * how that data should be shown (styles, colors, shapes etc).
 */
public class Scatter3DLayer
  extends Abstract3DLayer
{
  /** X-axis combo box. */
  private ComboBoxAxis boxXaxis;
  /** Y-axis combo box. */
  private ComboBoxAxis boxYaxis;
  /** Z-axis combo box. */
  private ComboBoxAxis boxZaxis;
  /** Size combo box. */
  private ComboBoxSize boxSize;
  /** Shape combo box. */
  private ComboBoxShape boxShape;
  /** Shape fixed combo box. */
  private final ShapeRenderingBox boxShapeFixed = new ShapeRenderingBox(null);
  /** Description of Zone combo box. */
  private ComboBoxDescription boxLabel;
  /** Line combo box. */
  private ComboBoxLines boxLines;
  
  /**
   * Method to createWindow an default format for a Scatter3D plot.
   *
   * @param floatPlot Plot that has ownership of this layer.
   * @param initZoneTree Plot layer initialisation variable.
   * @param sourceList rootnode in the tree.
   */
  public Scatter3DLayer(AbstractAxisPlot floatPlot,PlotInit initZoneTree,LeafList sourceList,LeafList filterNames,int layerNumber)
  {
    super(floatPlot,initZoneTree,sourceList,filterNames,layerNumber);
    // Gives a name such as "Layer 3" for layer number 3.
    layerName = "Layer " + layerNumber;
    // The combo boxes must already be non-null here, because jbinit uses them without checks.
    jbinit();
  }

  /**
   * Constructor used when loading
   * a Scatter3DLayer from Evince Saved Session.
   * @param dataInput input stream to read from.
   * @param props properties used for this layer.
   * @throws IOException If read fails.
   */
  public Scatter3DLayer(RandomInputStream dataInput, MapProperty props)
    throws IOException
  {
    super(dataInput, props);
    jbinit();
  }

  /**
   * Method that is called before an calculation will be done to each
   * points x, y and z-value. This will ask all matrixes if they need
   * any calculations before calculating colors etc.
   */
  @Override
 public final void beginCalculations()
  {
    // Only the axis boxes (keys 0, 1, 2) are asked, and any key without a box is skipped.
    // endCalculations mirrors this order.
    AbstractPlotSettingsBox AB;
    AB = settingsBoxMap.get((byte) 0);
    if (AB != null)
    {
      AB.getMatrix().beginCalculations();
    }
    AB = settingsBoxMap.get((byte) 1);
    if (AB != null)
    {
      AB.getMatrix().beginCalculations();
    }
    AB = settingsBoxMap.get((byte) 2);
    if (AB != null)
    {
      AB.getMatrix().beginCalculations();
    }
  }

  /**
   * Method that is called when doing scatterplots to set up
   * line settings.
   *
   * @param gl OpenGL to draw on.
   */
  @Override
  public void beginLines(GL2 gl)
  {
    boxLines.getDrawLineStyle().beginDraw(gl);
  }

  /**
   * Method that calculates density and creates an new densityfield.
   * @return Densityfield calculated from points in the plotarea.
   */
  @Override
 public AbstractDensityField calcDensity()
  {
    return(new DensityField3D(this));
  }

  /**
   * Method to use when calculating the shape if it should be fixed.
   *
   * @param shapeId New shape number to use.
   */
  public void calculatePlotShapeFixed(byte shapeId)
  {
    // Every entry in the root list is assumed to be a ZoneLeaf, and every zone gets the same
    // shape.
    List rootList = getRootList();
    for (int i = 0; i < rootList.size(); i++)
    {
      ZoneLeaf zone = (ZoneLeaf)rootList.get(i);
      zone.setShapeType(shapeId);
    }
  }

  /**
   * Method that creates a sublayer for this plotlayer.
   *
   * @return AbstractAxisLayer of plotlayer type.
   */
  @Override
  public AbstractAxisLayer createSubLayer(LeafList RootList,int layerNumber,PlotInit init)
  {
    // The argument order matters: this layer's zoneList becomes the sublayer's source and RootList
    // becomes its filter names.
    AbstractAxisLayer LayerToCreate = new Scatter3DLayer(axisPlot,init,zoneList,RootList,layerNumber);
    return(LayerToCreate);
  }

  /**
   * Method that is called after an calculation has been done to each
   * points x, y and z-value. This will ask all matrixes if they need
   * any clean up done after calculations.
   */
  @Override
 public final void endCalculations()
  {
    AbstractPlotSettingsBox AB;
    AB = settingsBoxMap.get((byte) 0);
    if (AB != null)
    {
      AB.getMatrix().endCalculations();
    }
    AB = settingsBoxMap.get((byte) 1);
    if (AB != null)
    {
      AB.getMatrix().endCalculations();
    }
    AB = settingsBoxMap.get((byte) 2);
    if (AB != null)
    {
      AB.getMatrix().endCalculations();
    }
  }

  /**
   * Returns the font used for the labels of this layer.
   *
   * @return Label font.
   */
  @Override
  public Font getDescriptionFont()
  {
    return(boxLabel.getLabelFont());
  }

  /**
   * Method that returns the minimum and maximum value among the data vector that are shown
   * on each axis.
   *
   * @param Axis Axis where minimum and maximum value in data is shown.
   *
   * @return vector 0 = min value, 1 = max value.
   */
  @Override
 public double[] getMinmax(int Axis)
  {
    // Sublayers take their range from the main layer, so all layers share one set of axes. The
    // self check stops endless recursion when a layer is its own main layer.
    if (isSubLayer())
    {
      AbstractAxisLayer MainLayer = getMainLayer();
      if (MainLayer != null)
      {
        if (MainLayer != this)
        {
          return(MainLayer.getMinmax(Axis));
        }
      }
    }
    if (Axis == 0)
    {
      return(boxXaxis.getMinmax());
    }
    else if (Axis == 1)
    {
      return(boxYaxis.getMinmax());
    }
    // Any axis number other than 0 or 1 falls through to the Z axis.
    return(boxZaxis.getMinmax());
  }

  /**
   * Method to return the id of the scatter3d tree type.
   *
   * @return id of scatter3d tree
   */
  @Override
  public byte getTreeType()
  {
    return (2);
  }

  @Override
  public void setCreated(AbstractWindow_GUI wndGUI,boolean created)
  {
    super.setCreated(wndGUI,created);
    // boxShapeFixed is built with a null resource node, and it gets the plot's node only here,
    // once the layer is created.
    boxShapeFixed.setResourceNode(axisPlot.getRootResourceNode());
  }

  /**
   * Down return name to show in the layer tree.
   *
   * @return String Layer name to show in layer tree.
   */
  @Override
  public String toString()
  {
    return(layerName);
  }

  @Override
  protected void cleanUpChild()
  {
    super.cleanUpChild();
    boxXaxis = null;
    boxYaxis = null;
    boxZaxis = null;
    boxShape = null;
    boxLabel = null;
    boxLines = null;
  }

  /**
   * Method to set up combo boxes for a 3D scatterplot.
   */
  @Override
 protected void InitLayerChild()
  {
    // Each box is stored in settingsBoxMap under its own type, and a later put with the same key
    // replaces the earlier box. The separator item is always added last.
    boxXaxis = new ComboBoxAxis(this,(byte) 0);
    boxXaxis.addItem(new ComboItem(INDEXSTRING,4));
    boxXaxis.addItem(new ComboItem(VALUESTRING,0));
    boxXaxis.addItem(new ComboItem("%SEPARATOR#",3));
    settingsBoxMap.put(boxXaxis.getType(),boxXaxis);

    boxYaxis   = new ComboBoxAxis(this,(byte) 1);
    boxYaxis.addItem(new ComboItem(INDEXSTRING,4));
    boxYaxis.addItem(new ComboItem(VALUESTRING,0));
    boxYaxis.addItem(new ComboItem("%SEPARATOR#",3));
    settingsBoxMap.put(boxYaxis.getType(),boxYaxis);

    boxZaxis   = new ComboBoxAxis(this,(byte) 2);
    boxZaxis.addItem(new ComboItem(INDEXSTRING,4));
    boxZaxis.addItem(new ComboItem(VALUESTRING,0));
    boxZaxis.addItem(new ComboItem("%SEPARATOR#",3));
    settingsBoxMap.put(boxZaxis.getType(),boxZaxis);

    boxSize    = new ComboBoxSize(this,(byte) 0);
    boxSize.addItem(new ComboItem(FIXEDSTRING,1));
    boxSize.addItem(new ComboItem(INDEXSTRING,4));
    boxSize.addItem(new ComboItem(VALUESTRING,0));
    boxSize.addItem(new ComboItem(PERSPECTIVESTRING,9));
    boxSize.addItem(new ComboItem(CATEGORYSTRING,7));
    boxSize.addItem(new ComboItem(PREDICTIONCATEGORYSTRING,19));
    boxSize.addItem(new ComboItem("%SEPARATOR#",3));
    settingsBoxMap.put(boxSize.getType(),boxSize);
    // Selects item id 9, the perspective entry, as the default size mode.
    boxSize.setSelected(9,0);

    boxShape = new ComboBoxShape(this,(byte) 0);
    boxShape.addItem(new ComboItem(FIXEDSTRING,1));
    boxShape.addItem(new ComboItem(CATEGORYSTRING,7));
    boxShape.addItem(new ComboItem(PREDICTIONCATEGORYSTRING,19));
    boxShape.addItem(new ComboItem(DATAIMAGESTRING,21));
    boxShape.addItem(new ComboItem("%SEPARATOR#",3));
    settingsBoxMap.put(boxShape.getType(),boxShape);

    boxLabel = new ComboBoxDescription(this,(byte) 0);
    boxLabel.addItem(new ComboItem(NONESTRING,2));
    boxLabel.addItem(new ComboItem(INDEXSTRING,4));
    boxLabel.addItem(new ComboItem(DESCRIPTIONSTRING,5));
    boxLabel.addItem(new ComboItem(VALUESTRING,0));
    boxLabel.addItem(new ComboItem(CATEGORYSTRING,7));
    boxLabel.addItem(new ComboItem(PREDICTIONCATEGORYSTRING,19));
    boxLabel.addItem(new ComboItem("%SEPARATOR#",3));
    settingsBoxMap.put(boxLabel.getType(),boxLabel);

    boxLines = new ComboBoxLines(this,(byte) 0);
    boxLines.addItem(new ComboItem(NONESTRING,2));
    boxLines.addItem(new ComboItem(INDEXSTRING,4));
    boxLines.addItem(new ComboItem(VALUESTRING,0));
    boxLines.addItem(new ComboItem("%SEPARATOR#",3));
    settingsBoxMap.put(boxLines.getType(),boxLines);
  }

  /**
   * Initialize layer.
   * Disables the axis boxes if the layer is a sublayer.
   * Creates each settingsbox from superclass and adds to the layer panel.
   */
  private void jbinit()
  {
    // Sublayers follow the main layer's axes (see getMinmax), so their axis boxes are disabled.
    if (isSubLayer())
    {
      boxXaxis.setEnabled(false);
      boxYaxis.setEnabled(false);
      boxZaxis.setEnabled(false);
    }
    add(SettingsBoxHelper.createAxisPanel(boxXaxis,boxYaxis,boxZaxis));

    add(SettingsBoxHelper.createColorPanel(boxColor));
    add(SettingsBoxHelper.createSizePanel(boxSize));
    add(SettingsBoxHelper.createShapePanel(boxShape));
    add(SettingsBoxHelper.createLabelPanel(boxLabel));
    add(SettingsBoxHelper.createLinesPanel(boxLines));
    add(SettingsBoxHelper.createCommentPanel(boxComment));
  }
}
