package se.telsatia.map.plot.axisplot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.IOException;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.PlotImages;
import se.telsatia.map.plot.axisplot.properties.PlotAxisProperties;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Base class for plot windows with axes, holding the title and the axis label windows.
 */
public abstract class AbstractPlotBaseWindow extends AbstractPlotLayout{
	/**** Privates ****/
	/**
	 * Title of plot
	 */
	private FloatTextWindow title=null;
	/**
	 * label on x axis
	 */
	private FloatTextWindow labelX=null;
	/**
	 * label on y axis
	 */
	private FloatTextWindow labelY=null;

	/**
	 * Constructor for creating new AbstractPlotBaseWindow windows
	 */
	public AbstractPlotBaseWindow(Plot_GUI gui, PlotInit init){
		super(gui, init);
		if (init.title==null) 
			setTitle(gui, init);
	}
	
	/**
	 * Constructor for restoring AbstractPlotBaseWindow windows from a stream
	 * @throws IOException
	 */
	public AbstractPlotBaseWindow(RandomInputStream stream, MapProperty eph) throws IOException {
		super(stream, eph);
		// The default title is made before the stored windows are resolved, so a restored plot
		// with no title still gets one.
		if (getPlotInit().title==null) {
			setTitle((Plot_GUI)window_gui, getPlotInit());
		}
		
		this.title=(FloatTextWindow)eph.resolveNodeFromName(stream, "title");
		this.labelX=(FloatTextWindow)eph.resolveNodeFromName(stream, "xlabel");
		this.labelY=(FloatTextWindow)eph.resolveNodeFromName(stream, "ylabel");
		
		// Title and labels go to column 1, rows 0, 1 and 2; a failure is logged and shown but does
		// not abort the restore.
		try {
			addWindow(title, 1, 0);
			addWindow(labelX, 1, 1);
			addWindow(labelY, 1, 2);
		}
		catch (Exception e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}
		
	/**
	 * Returns the area of the plot window with the given name
	 * ("plot", "title", "labelx" or "labely"), or null.
	 */
	public FloatWindow getArea(String s) {
		// Lookup ignores case, so "LabelX" and "labelx" return the same window.
		s = s.toLowerCase();
		if (s.equals("plot"))
			return getMainWindow();
		else if (s.equals("title"))
			return title;
		else if (s.equals("labelx"))
			return labelX;
		else if (s.equals("labely"))
			return labelY;
		else
			return null;
		}
	
	/**
	 * Returns the the {@link AbstractAxisPlot} which handles the data representation
	 */
	public AbstractAxisPlot getAxisPlot(){
		return (AbstractAxisPlot)floatPlotWindow;
	}
	
	/**
	 * Returns the label window connected to the specified axis
	 */
	public FloatTextWindow getLabelWindow(byte type){
		return getLabelWindow(type, false);
	}
	
	/**
	 * Returns the label window connected to the specified axis,
	 * creating it first if b is set and it does not exist yet
	 */
	public FloatTextWindow getLabelWindow(byte type, boolean b){
		AbstractAxisPlot abstractPlot = getAxisPlot();
		if (abstractPlot==null) return null;
		// Type 0 is the x axis and type 1 the y axis; any other type returns null.
		switch (type){
			case 0:
				// With b false this only returns the existing label, which may be null.
				if (b && labelX==null){
					labelX = new FloatTextWindow(new Font("SansSerif", Font.BOLD, 25));
					labelX.setFontColor(abstractPlot.getAxisColor());
					addLabelWindow(type, labelX);
				}
				return labelX;
				
			case 1:
				// The y label is rotated to run along the vertical axis.
				if (b && labelY==null){
					labelY = new FloatTextWindow(new Font("SansSerif", Font.BOLD, 25));
					labelY.setFontColor(abstractPlot.getAxisColor());
					labelY.setFloatRotate(true);
					addLabelWindow(type, labelY);
				}
				return labelY;
		}
		return null;
	}
	
	/**
	 * Returns the title window
	 */
	public FloatTextWindow getTitleWindow(){
		return title;
	}

	public void makeScreenShot(Graphics2D g, int screenShotSize, int screenShotResolution, boolean usePainter, boolean nested, boolean oneColorTable){
		// Only the outermost call begins and ends the plot image screenshot, so nested screenshots
		// do not end it early.
		if (!nested)
			PlotImages.beginScreenShot();
		super.makeScreenShot(g, screenShotSize, screenShotResolution, usePainter, nested, oneColorTable);
		if (!nested)
			PlotImages.endScreenShot();	
	}
	public void removeArea(String name){
		try{
			// Any failure from the plot window is rethrown unchecked.
			floatPlotWindow.removeArea(name);
		} catch (Exception e){
			throw new RuntimeException(e);
		}
		// Removing "all" also removes the title and both labels through this same method before
		// the superclass removes the name.
		if (name.equalsIgnoreCase("all")){
			removeArea("title");
			removeArea("labelx");
			removeArea("labely");
		}
		super.removeArea(name);
	}
	
	/**
	 * The title and labels are written under the names "title", "xlabel" and "ylabel", which the
	 * restoring constructor reads back.
	 */
	public void SaveProperty(RandomOutputStream stream)
			throws IOException {
		super.SaveProperty(stream);
		
		stream.writePropertyNode("title", title);
		stream.writePropertyNode("xlabel", labelX);
		stream.writePropertyNode("ylabel", labelY);
	}
	
	public void setPlotInitTitle(String title){
		super.setPlotInitTitle(title);
	}
	
	public void setPlotTitle(String s){
		// An empty string removes the title window; a non-empty one creates it if needed and lays
		// the plot out again.
		if (s.length()>0){
			if (title==null){
				title=new FloatTextWindow(new Font("SansSerif", Font.BOLD, 30));
				try {
					// A failure to place the title window is ignored and the text is still set.
					addWindow(title, 1, 0);
				} catch (Exception e) {
				}
			}
			title.setFloatText(s);
			autoLayout(true);
		} else {
			if (title!=null){
				removeWindow(title);
				title=null;
			}
		}
	}
	
	/**
	 * Sets the color of the text for the window
	 */
	public void setTextColor(Color c, Properties prop){
		super.setTextColor(c, prop);
		// Text colour of the title and labels changes only when the properties contain the
		// "labels" key.
		if (prop==null) return;
		if (ScriptHelper.hasKey(prop, "labels")){
			if (title!=null){
				title.setFontColor(c);
			}
			if (labelX!=null) {
				labelX.setFontColor(c);
			}
			if (labelY!=null){
				labelY.setFontColor(c);
			}
		}
	}
		
	/**
	 * Method for adding labels to a window
	 */
	protected void addLabelWindow(byte type, FloatTextWindow label){
		try{
			// The x label goes to row 1 and every other type to row 2 of column 1, under the title
			// in row 0.
			addWindow(label, 1, type==0?1:2);
		} catch (Exception exception) { } 
	}
	
	protected void cleanUpChild(){
		super.cleanUpChild();
		if (title!=null){
			title.cleanUp();
			title=null;
		}
		if (labelX!=null) {
			labelX.cleanUp();
			labelX=null;
		}
		if (labelY!=null){
			labelY.cleanUp();
			labelY=null;
		}
	}
	/**
	 * Default properties for a AxisPlot
	 */
	protected AbstractWindowProperties createProperties(){
		return new PlotAxisProperties(this);
	}
	
	/**
	 * Sets the plot's name to its default name, to make sure no two plots have the same 
	 * name in the application
	 */
	private void setTitle(Plot_GUI gui, PlotInit init){
		DataTreeInterface dti = init.getDataTreeInterface();
		StringBuilder text=new StringBuilder();
		// The title holds placeholders: "$model - " only under a model, and a second line
		// "$dataset" only under a data set.
		Object test = DataTreeManager.getAncestorNull(dti, AbstractModel.class);
		if (test!=null) text.append("$model - ");
		text.append(getDefaultTitle() + " ($matrix)");
		if (DataTreeManager.getAncestorNull(dti, DataSet.class) != null)
			text.append("\n$dataset");

		// With a GUI the name is made unique among open windows; without one the text is used as
		// is.
		if (gui!=null)
			init.title=gui.getUniqueWindowName(text.toString());
		else
			init.title = text.toString();
	}
}
