package se.telsatia.map.plot.axisplot.plot3D.scatter3D;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot3D.Abstract3dPlotBaseWindow;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.properties.Scatter3DProperties;

/**
 * Window that holds a FloatWindowScatter3D as its axis plot.
 */
public class Scatter3D extends Abstract3dPlotBaseWindow
{
  /**
   * Constructor, creates a scatter 3D plot.
   *
   * @param mainFrameWindow EVINCE main frame.
   * @param init Plot initialisation variable.
   */
  public Scatter3D(Plot_GUI mainFrameWindow,PlotInit init)
  {
    super(mainFrameWindow,init);
    try
    {
     	FloatWindowScatter3D  FWS3D = new FloatWindowScatter3D(this,init,0.1,0.1,0.9,0.9);
      floatPlotWindow = FWS3D;
      addWindow(floatPlotWindow, 0, 4);
      FWS3D.setTitle(init.title);
    }
    catch (Exception E)
    {
      // On failure an error dialog is shown and the window is left without its plot, so
      // floatPlotWindow may stay unset.
      ErrorHandler.logAndShowEvinceErrorDialogForException(E);
    }
  }

  /**
   * Used for loading plot from saved session.
   *
   * @param Stream the session stream to read from.
   * @param header Header information using this window.
   * @throws IOException if read fails.
   */
  public Scatter3D(RandomInputStream Stream,MapProperty header)
    throws IOException
  {
    super(Stream,header);
  }

  /**
   * Method to return the id of the tree type that
   * this window is using.
   *
   * @return id of the tree type
   */
  @Override
  public byte getTreeType()
  {
    // Matches the tree type returned by Scatter3DLayer, so the window and its layers agree.
    return (2);
  }

  @Override
  protected AbstractWindowProperties createProperties()
  {
     return (new Scatter3DProperties(this));
  }

  @Override
  protected String getDefaultTitle()
  {
    return "Scatter 3D";
  }

  @Override
  protected String getHelpID()
  {
    return "evinceScatter3d";
  }
}
