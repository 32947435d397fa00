/*
 * Provides the shared base for 3D axis plots drawn with JOGL into a GLJPanel, with the data
 * drawing left to subclasses. The outer class holds the render flags (wireframe, flat shading,
 * lights) and the Z tick density, reads them back from a MapProperty and writes them in
 * SaveProperty, and forwards picking and coordinate mapping to an inner PlotRenderer. The renderer
 * is both the GL event listener and the mouse listener: reshape stores the projection and
 * viewport, display stores the modelview matrix, and sideHit, translateToPlot and
 * translateToScreenInt all use those three arrays through gluUnProject and gluProject. Mouse drags
 * rotate or move the camera, pan the axis ranges, or draw a rubber box on one face of the axis box
 * that sets all three ranges on release. Until the GL init callback has run, glu is null, so the
 * mapping methods return early and leave their outputs untouched.
 */
package se.telsatia.map.plot.axisplot.plot3D;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.fixedfunc.GLLightingFunc;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.gl2.GLUT;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.filechooser.ExtensionFilter;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.tools3d.Camera;
import se.telsatia.map.common.tools3d.Utility;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisPlotRubberband;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandNormal;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;

/**
 * Base class for 3 dimensional plots. It solves common problems to 3 dimensional plots
 * For instance rotation
 */
public abstract class FloatWindowPlot3D extends AxisPlotRubberband{

	/**
	 * One capabilities object shared by all instances; each panel is built from it, so the
	 * acceleration flag is read from this shared state rather than being set per plot.
	 */
	private static GLCapabilities glCapabilities = new GLCapabilities(GLProfile.getDefault());
	public static boolean isHardwareAccelerated(){return glCapabilities.getHardwareAccelerated();}
	public static void setHardwareAcceleration(boolean enable){glCapabilities.setHardwareAccelerated(enable);}

	/**
	 * Built at field initialisation, before any constructor body runs; init installs it with
	 * setPanel and attaches the renderer to it as a GL listener.
	 */
	private GLJPanel panel3d = new GLJPanel(glCapabilities);

	/**
	 * renders the graph using OpenGL
	 */
	protected PlotRenderer renderer;

	/**
	 * The toolbar that appears at the right side of the 3d plot
	 */
	private Plot3DToolbar plot3DToolbar;

	/**
	 * Indicates if a model is rendered with lines drawn around polygons
	 */
	private boolean wireframe = false;

	/**
	 * indicates if a model is smooth shaded across polygons or not
	 */
	private boolean flatShade = false;

	/**
	 * indicates if any lights should be used to light up the model
	 */
	private boolean enableLights = true;
	/**
	 * Tick density for direction 2 (Z); getTickDensity and setTickDensity send that direction here
	 * instead of to the superclass, and it is persisted under "zden".
	 */
	private double tickDensityZ = 1.0;
	/**
	 * Set by PlotRenderer.rotateView during a plain (no Shift) drag and cleared in mouseReleased,
	 * which then skips the zoom handling for that release.
	 */
	protected boolean isrotate = false;

	/**
	 * Reads the same keys that SaveProperty writes, with defaults of solid, smooth, lights on and
	 * Z density 1.0; init runs last, so createRenderer already sees these flags.
	 */
	public FloatWindowPlot3D(RandomInputStream ris,MapProperty prop) throws IOException{
		super(ris,prop);
		wireframe = prop.getPropertyBoolean("wireframe", false);
		flatShade = prop.getPropertyBoolean("shading", false);
		enableLights = prop.getPropertyBoolean("lights", true);
		tickDensityZ = prop.getPropertyDouble("zden", tickDensityZ);
		init(prop);
	}

	/**
	 * The renderer is attached to the GL panel for init, reshape and display callbacks, and to
	 * this component for mouse events. If createRenderer throws, the error is logged and shown and
	 * renderer stays null.
	 */
	private void init(MapProperty prop) {
		setPanel(panel3d);

		try {
			renderer = createRenderer(prop);
			panel3d.addGLEventListener(renderer);
			addMouseListener(renderer);
			addMouseMotionListener(renderer);
		} catch (IOException e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}

		// When plot is null no toolbar is built and plot3DToolbar stays null.
		if(plot!=null)
			plot3DToolbar = new Plot3DToolbar(this, renderer, plot.getButtonGroup());
		// Registering with the shared ToolTipManager makes Swing ask this component for tooltip
		// text.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	/**
	 * Passes a null MapProperty, so the render flags keep their field defaults and createRenderer
	 * receives null as well.
	 */
	public FloatWindowPlot3D(AbstractPlotBaseWindow baseWindow, PlotInit plot,
			double minX, double maxX, double minY, double maxY) {
		super(baseWindow,plot,minX,maxX,minY,maxY);
		init((MapProperty) null);

	}
	@Override
	public boolean addToPopup(final Project_GUI parent,DataTreeInterface treeParent,Point point,JPopupMenu popup,boolean duplicate){

		// The export item opens a save dialog offering only x3d, starting in work directory slot 2
		// and storing the chosen directory back there. The export runs only when the selected
		// filter is an ExtensionFilter, and its first extension is passed as the format; a
		// cancelled dialog does nothing.
		popup.add(new CMenuItem("Export As...",true){
			@Override
			public void actionPerformed(ActionEvent e) {

				jopensaveDialog jd = new jopensaveDialog("Export Plot", IniManager.getMainFrame());
				jd.addExtension("x3d", "X3D files (*.x3d)");
				jd.setCurrentDirectory(IniManager.getWorkDir((byte)2));
				if(jd.saveshow()){
					IniManager.setWorkDir((byte)2, jd.getCurrentDirectory());
					File f = jd.getSelectedFile();


					FileFilter ff = jd.getFileFilter();
					if(ff instanceof ExtensionFilter)
						exportPlot(f,((ExtensionFilter)ff).getExtension(0));

				}
			}

		});

		// Superclass entries are appended after the export item, so the export entry comes first;
		// the method returns true in every case.
		super.addToPopup(parent,treeParent,point,popup,duplicate);

		return true;

	}

	/**
	 * Only the X and Y ranges of axis set 0 take part; Z is left as it is.
	 */
	@Override
	protected void adjustToAspectRatio(){
		AxisRange x,y;
		x=getRange(0,0);
		y=getRange(1,0);
		double xabs = x.getAbs();
		double yabs = y.getAbs();

		// A zero visible span on either axis returns early, which also keeps xabs/yabs below from
		// dividing by zero.
		if(Double.compare(xabs, 0)==0||Double.compare(yabs, 0)==0)
			return;
		double nxabs0 = x.getDataAbs();
		double nyabs0 = y.getDataAbs();




		// When the data span is smaller than the visible span, the axis is zoomed to all and the
		// data span is used in the ratio below.
		if(nxabs0<xabs){
			x.zoomAll();
			xabs = nxabs0;
		}
		if(nyabs0<yabs){
			y.zoomAll();
			yabs = nyabs0;
		}



		// The shorter axis is widened by half the excess of the ratio. Example: xabs 4, yabs 2
		// gives factor2 2, so y.zoomNoAdjust(0.5); xabs 1, yabs 2 gives factor2 0.5, so
		// x.zoomNoAdjust(0.5/0.5-0.5 = 0.5).
		double factor2 = (xabs/yabs);
		if(factor2>1.0){
			y.zoomNoAdjust( + 0.5*factor2-0.5);
		}else
			x.zoomNoAdjust( + 0.5/factor2-0.5);
		// Ticks for X and Y are recomputed because either range may have changed above.
		calculateAxisTicks((byte)0);
		calculateAxisTicks((byte)1);


	}
	/**
	 * Cleans up itself and components owned by it
	 */
	@Override
	protected void cleanUpChild() {
		// The superclass is cleaned first; the renderer's own cleanup also cleans the 3D toolbar
		// and clears that field.
		super.cleanUpChild();
		if(panel3d!=null){

			panel3d = null;
		}
		if(renderer!=null){
			renderer.cleanUp();
			renderer = null;
		}

	}

	/**
	 * Callers from the 2D rubberband path get smoothing and return-all off; the renderer's hit
	 * tests call the abstract overload with both flags set.
	 */
	@Override
	protected LinkedList<ZoneLeaf> collectRectangleFromScreen(int x,
			int y, int width, int height, boolean unique,
			AbstractRubberband.RubberType type){
		return collectRectangleFromScreen(x,y,width,height,unique,type,false,false);
	}
	protected abstract LinkedList<ZoneLeaf> collectRectangleFromScreen(int x,
			int y, int width, int height, boolean unique,
			AbstractRubberband.RubberType type,boolean usesmoothfilter, boolean returnallpoints);
	/**
	 * Empty hook; subclasses may override it.
	 */
	protected void component_resized(){

	}
	/**
	 * Called from init with the stored properties and from exportPlot with null, so
	 * implementations must accept a null property.
	 */
	protected abstract PlotRenderer createRenderer(final MapProperty prop)throws IOException ;

	/**
	 * Builds a GLFuncX3D over the file and a VirtualDrawable around it, then attaches a fresh
	 * renderer. transfZ is zeroed, the camera is built on the x3d GLU, and firstInit is cleared so
	 * the renderer's init rebinds that camera instead of calling resetView. Any IOException from
	 * opening or writing the file is caught with no further action.
	 */
	private void exportPlot(File f,String exportFormat) {

		try{
			FileWriter fw = new FileWriter(f);
			BufferedWriter bw = new BufferedWriter(fw);
			GLFuncX3D x3d = new GLFuncX3D(bw,0,0,3.5);
			VirtualDrawable vd = new VirtualDrawable(x3d);


			PlotRenderer render = createRenderer(null);
			vd.addGLEventListener(render);
			render.transfZ = 0;
			render.camera = new Camera(x3d.getGLU());
			render.firstInit = false;
			repaint();

			bw.close();
		}catch(IOException ioe){}

	}
	@Override
	public String getInfoAtCords(AbstractAxisLayer layer, int clickx, int clicky) {
		// A null layer falls back to layer 0.
		if(layer==null){
			layer = getLayer(0);

		}
		ZoneLeaf leaf = getLeafAtIndex(layer, clickx, clicky);
		StringBuilder sb =  new StringBuilder(20);
		// Returns an empty string when nothing is under the click or the leaf's type is not 0.
		if(leaf == null || leaf.getType()!=(byte)0){
			return sb.toString();
		}

		// Builds the text as the layer, the optional comment (with "<br>" as the separator), one
		// "title: value" line per description, then the X, Y and Z values formatted by
		// NiceDataFormat, each ending in a newline.
		sb.append(layer).append("\n");

		String tcomment = layer.getComment(leaf,"<br>");
		if(tcomment!=null)
			sb.append(tcomment).append("\n");

		int mm = layer.getDescriptionCount();
		for(int k = 0;k<mm;k++){
			String title = layer.getDescriptionTitle(k);
			String description =layer.getDescription(k, leaf);
			sb.append(title).append(": ");
			sb.append(description).append("\n");
		}


		sb.append("X: ").append(NiceDataFormat.toString(leaf.getValue((byte)0))).append("\n");
		sb.append("Y: ").append(NiceDataFormat.toString(leaf.getValue((byte)1))).append("\n");
		sb.append("Z: ").append(NiceDataFormat.toString(leaf.getValue((byte)2))).append("\n");
		return sb.toString();
	}

	@Override
	protected ZoneLeaf getLeafAt(Point p) {

		// The renderer searches a square of hand width around p and returns the first leaf or
		// null.
		return renderer.getLeafAt(p);

	}
	/**
	 * Depth is the integer mean of width and height, e.g. 800 by 600 gives 700.
	 */
	@Override
	protected int getPlotDepth(){
		int width = getWidth();
		int height = getHeight();
		return (width+height)/2;
	}
	@Override
	protected int getPlotHeight(){
		return getHeight();
	}
	@Override
	protected int getPlotWidth(){
		return getWidth();
	}
	@Override
	public Point getPointAtCordsAt(AbstractAxisLayer layer, Point p, int clickx,
			int clicky) {
		// With no leaf under the click, p is returned unchanged, or as a new Point at 0,0 when p
		// was null.
		if(p==null) p = new Point();
		ZoneLeaf zl =  getLeafAtIndex(layer, clickx, clicky);
		if(zl!=null){
			int[] intt = new int[3];
			// Projects the leaf to screen pixels, then shifts by getTryOrigoX/Y so the point is in
			// this component's frame.
			translateToScreenInt(zl,intt,0);
			p.x = (int) (intt[0]+getTryOrigoX());
			p.y = (int) (intt[1]+getTryOrigoY());
		}
		return p;
	}
	@Override
	public double getTickDensity(byte direction){
		// Direction 2 is Z, whose density this class keeps itself.
		if(direction==2)
			return tickDensityZ;
		return super.getTickDensity(direction);
	}
	@Override
	public void getToolbars(Vector<JToolBar> toolbars) {
		// Toolbar order is selection, zoom, then the 3D toolbar.
		toolbars.add(plotSelectionToolbar);
		toolbars.add(zoomToolbar);
		toolbars.add(plot3DToolbar);
	}
	/**
	 * @return the view transformation matrix
	 */
	public double[] getViewTransformation() {
		// Returns the renderer's own 16-element column-major modelview array, not a copy; it is
		// refilled on every display.
		return renderer.getViewTransformation();
	}
	@Override
	protected boolean hasAutoText(byte axis){
		// For Z the label window decides; with no window for axis 2 the text counts as automatic.
		if(axis==2){

			FloatTextWindow as = getLabelWindow(axis);
			if(as==null)
				return true;
			return as.hasAutoText();
		}
		return super.hasAutoText(axis);
	}
	/**
	 * @return true if the model is rendered using flat shading
	 * false if the model is rendered using smooth shading
	 */
	public boolean isFlatShade() {
		return flatShade;
	}
	@Override
	public boolean isOverPlot(final int x, final int y) {
		// True only when the mouse ray hits a face of the axis box; before GL init it is always
		// false.
		return renderer.isOverPlot(x,y);
	}
	/**
	 * @return true if the model is rendered in wireframe mode
	 */
	public boolean isWireframe() {
		return wireframe;
	}
	/**
	 * @return returns true if lights are enabled
	 */
	public boolean lightsEnabled() {
		return enableLights;
	}

	@Override
	protected boolean mustBeBoundedInSelection(){
		return true;
	}
	@Override
	public void mouseWheelMoved(final MouseWheelEvent e) {
	}
	@Override
	public void paint(final Graphics g) {
		// Swing painting of this component happens only when a redirect panel exists and the
		// project is not taking a screenshot; otherwise nothing is painted here.
		if (hasRedirectPanel() &&!baseWindow.getProject_GUI().isTakingScreenshot()){
			super.paint(g);
		}
	}

	@Override
	public void rubberbandEnded(AbstractRubberband rubber,int id){
		// Only selection rubberbands reach the superclass; other types end here, since 3D zooming
		// is handled by the renderer's mouse handlers.
		if(rubber.getType()==AbstractRubberband.RubberAction.Selection)
			super.rubberbandEnded(rubber,id);
	}


	@Override
	public void SaveProperty(final RandomOutputStream ds)throws IOException{
		// Superclass state first, then the renderer's "save" flag, translations and camera, then
		// the four keys the constructor reads.
		super.SaveProperty(ds);
		renderer.SaveProperty(ds);
		ds.writePropertyBoolean("wireframe", wireframe);
		ds.writePropertyBoolean("shading", flatShade);
		ds.writePropertyBoolean("lights", enableLights);
		ds.writePropertyDouble("zden", tickDensityZ);
	}
	@Override
	public void selectNnearest(int ci,int cj){
		//Do nothing. Can't support 

	}
	@Override
	public byte SendGlobalMessage(byte message,byte flag){

		byte ret;
		switch(message){
		case 4:
			// Message 4 goes to the 3D toolbar with its flag; every other message goes to the
			// superclass.
			ret = plot3DToolbar.SendGlobalMessage(flag);
			break;
		default:
			ret = super.SendGlobalMessage(message, flag);
			break;

		}

		return ret;
	}

	@Override
	public void setCursor(Cursor cursor) {
		// The cursor is set on the GL panel, not on this component; after cleanUpChild nulls
		// panel3d the call has no effect.
		if (panel3d != null) {
			panel3d.setCursor(cursor);
		}
	}

	/**
	 * Sets the flatShade property of the Plotter3D class.
	 *
	 * @see #isFlatShade
	 * @param newFlatShade true if the models to be rendered with flat shading.
	 * false for smooth shading.
	 */
	public void setFlatShading(final boolean newFlatShade) {
		flatShade = newFlatShade;
	}

	/**
	 * Set basic style of plot to keep a aspectWidht /aspectHeight relationship
	 *
	 * @param mustKeep
	 *            true to always keep the same aspect ratio between x and y axis
	 */
	@Override
	public void setKeepAspectRatio(final boolean mustKeep) {
		// Re-applies the panel's current bounds so its layout is redone under the new flag; the
		// renderer's reshape reads getKeepAspectRatio to pick the viewport and aspect.
		super.setKeepAspectRatio(mustKeep);
		panel3d.reshape(panel3d.getX(), panel3d.getY(), panel3d.getWidth(),
				panel3d.getHeight());
	}

	/**
	 * @param enableLights
	 *            true to enable lighting of the models, false to disable
	 *            lighting
	 */
	public void setLights(final boolean enableLights) {
		this.enableLights = enableLights;
	}
	@Override
	public void setTickDensity(byte direction,double tickDensity){
		// Direction 2 is stored locally and never reaches the superclass.
		if(direction==2)
			tickDensityZ = tickDensity;
		else
			super.setTickDensity(direction, tickDensity);
	}

	/**
	 * Sets the wireframe property of the Plotter3D class.
	 *
	 * @see #isWireframe
	 * @param newWireFrame true if the models to be rendered in wireframe mode.
	 * false to render as solid
	 */
	public void setWireFrame(final boolean newWireFrame) {
		wireframe = newWireFrame;
	}
	@Override
	public void setZooming(byte zoomType){
		super.setZooming(zoomType);
		// The renderer keeps its own copy because its mouse handlers branch on it: -1 no zoom, 0
		// rubber box, 1 and 2 step zoom.
		if(renderer!=null)
			renderer.zoomtype = zoomType;
	}

	public void translateToPlot(int i, int j, int k, double[] result,AxisRange x,AxisRange y,AxisRange z) {
		// Screen x, y and a depth k scaled by 0.001 are unprojected and mapped through the given
		// ranges instead of axis set 0.
		renderer.translateToPlot(i, j, k, result,x,y,z);
	}
	@Override
	protected double[] translateToPlot(double i,double j,int type){
		//should not be called for FloatPlot3D;
		return null;

	}
	protected void translateToPlot(int i, int j, int k, double[] result) {
		// Same mapping with the ranges of axis set 0.
		renderer.translateToPlot(i, j, k, result);
	}
	protected void translateToScreenInt(ZoneArray array, int row, int[] cords,int seriesIdx) {
		// Uses the row's components 0, 1 and 2 as X, Y and Z.
		renderer.translateToScreenInt(array.getValue(row, (byte)0), array.getValue(row, (byte)1), array.getValue(row, (byte)2), cords);
	}

	@Override
	protected void translateToScreenInt(ZoneLeaf leaf, int[] cords,int seriesIdx) {
		// Projects the leaf's X, Y and Z values into cords as pixel x, pixel y and depth times
		// 1000.
		renderer.translateToScreenInt(leaf.getValue((byte)0), leaf.getValue((byte)1), leaf.getValue((byte)2), cords);
	}
	/**
	 * Draws the axis box, grid and zero lines and handles the mouse for the enclosing plot;
	 * subclasses add data through localInit and paint. The axis box spans -0.5 to 0.5 on each
	 * axis, and a data value reaches it as invTransform(value) - 0.5. The matrices it captures are
	 * the only source for picking, so sideHit and the translate methods reflect the last display
	 * and reshape.
	 */
	public abstract class PlotRenderer extends CleanUpClass implements GLEventListener, MouseListener, MouseMotionListener{

		protected GLUT glut = null;
		private GLU glu = null;
		/**
		 * Display list id for the compiled axis box, created in init and called in each display.
		 */
		private int box;

		protected AxisBox axisBox = new AxisBox();
		// index of the box side that is currently being drawn on
		private int selectedBoxSide = -1;

		/**
		 * viewTransf is filled in display after the translation and camera; projectTransf and
		 * viewPort are filled in reshape.
		 */
		protected double[] viewTransf = new double[16];
		protected double[] projectTransf = new double[16];
		protected int[] viewPort = new int[4];

		/**
		 * Panel height from the last reshape, used to flip between AWT y (origin top) and GL
		 * window y (origin bottom); with height 600, mouse y 100 becomes 500.
		 */
		protected int realViewHeight = 0;
		/**
		 * Model translation applied before the camera in display; resetView sets Z to -3.7, Shift
		 * drag changes X and Y, Shift+Ctrl drag changes Z, and all three are saved as tfX, tfY and
		 * tfZ.
		 */
		protected float transfX = 0f;
		protected float transfY = 0f;
		protected float transfZ = 0f;
		/**
		 * Each is +0.5 or -0.5, chosen by feedbackGrid, and picks the face of the box that gets
		 * grid lines and labels.
		 */
		protected float flipX = 0.5f;
		protected float flipY = 0.5f;
		protected float flipZ = 0.5f;

		public float gridLenX = 1;
		public float gridLenY = 1;
		public float gridLenZ = 1;

		/**
		 * Lets the left button rotate; the middle button rotates whether or not this is set.
		 */
		protected boolean canrotate = false;

		/**
		 * Set in mousePressed and updated after each rotateView step, so rotation uses per-event
		 * deltas.
		 */
		private int prevMouseX, prevMouseY;
		/**
		 * Armed in mousePressed when zoom type is 0 and a face is selected; cleared in
		 * zoomViewEnded.
		 */
		private boolean drawRubberBox = false;
		protected byte zoomtype = -1;
		/**
		 * Face coordinates on the selected side: row 0 is the point found by mouseMoved (the start
		 * corner or pan anchor), row 1 the current drag point.
		 */
		private final float[][] rubberCoords = new float[2][2];

		/**
		 * Created by resetView, rebuilt from saved properties in init or SaveProperty, or assigned
		 * directly by exportPlot.
		 */
		protected Camera camera;
		/**
		 * True until the first init; later init calls only rebind the existing camera to the new
		 * GLU, so the view survives them.
		 */
		private boolean firstInit = true;
		/**
		 * Held only when the "save" flag is set, and dropped once the camera has been built from
		 * it in init.
		 */
		private MapProperty mapProperty;
		public PlotRenderer(MapProperty prop) throws IOException{
			// Without properties, or without the "save" flag, the translations stay at 0 and the
			// camera is made later by resetView.
			if(prop!=null){
				if(prop.getPropertyBoolean("save")){
					mapProperty = prop;
					transfX = prop.getPropertyFloat("tfX");
					transfY = prop.getPropertyFloat("tfY");
					transfZ = prop.getPropertyFloat("tfZ");
				}
			}

		}
		@Override
		public void display(final GLAutoDrawable laDrawable) {
			// Clears to the component's background colour, alpha included, before any other
			// drawing.
			GL2 gl = (GL2) laDrawable.getGL();

			Color bg = FloatWindowPlot3D.this.getBackground();
			gl.glClearColor(bg.getRed() / 255f, bg.getGreen() / 255f,
					bg.getBlue() / 255f, bg.getAlpha() / 255f);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
			// Unless isOptimize3D is set, nothing past the clear is drawn until the plot reports
			// it is created.
			if (!FloatWindowPlot3D.this.isOptimize3D&&!FloatWindowPlot3D.this.isCreated())
				return;
			gl.glLoadIdentity();
			gl.glTranslatef(transfX, transfY, transfZ);
			camera.viewNoMove();

			// Captured before the push, so picking sees only the translation and camera and
			// ignores any transforms paint applies inside the push and pop.
			gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, viewTransf, 0);

			gl.glPushMatrix();

			enableLights(gl, false);

			gl.glColor3f(axisColor.getRed()/255f, axisColor.getGreen()/255f, axisColor.getBlue()/255f);
			gl.glEnable(GL2.GL_BLEND);

			// Plot classes whose name contains "Contour3D" skip the axis rendering.
			if(!getClass().toString().contains("Contour3D")){
				axisBox.renderAxis(gl, glut, selectedBoxSide,null,FloatWindowPlot3D.this);
			}
			gl.glColor3f(0,0,0);
			gl.glCallList(box);
			gl.glDisable(GL2.GL_BLEND);
			// Lighting follows the user flag again for the data; enableLights still keeps it off
			// in wireframe mode.
			enableLights(gl, FloatWindowPlot3D.this.lightsEnabled());
			// Wireframe wins over flat shading; both modes are undone after paint so the next
			// frame starts filled and smooth.
			if (FloatWindowPlot3D.this.isWireframe()) {
				gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
			} else if (FloatWindowPlot3D.this.isFlatShade()) {
				gl.glShadeModel(GL2.GL_FLAT);
			}


			paint(gl, glu, glut);
			if (FloatWindowPlot3D.this.isWireframe()) {
				gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			} else if (FloatWindowPlot3D.this.isFlatShade()) {
				gl.glShadeModel(GL2.GL_SMOOTH);
			}

			// The zoom box is drawn only while a drag is armed over a face.
			if(drawRubberBox&&selectedBoxSide>=0){
				gl.glEnable(GL2.GL_BLEND);
				drawRubberBox(gl);
				gl.glDisable(GL2.GL_BLEND);
			}

			gl.glPopMatrix();

		}

		/**
		 * draw plots dashed grid lines
		 *
		 * @param gl
		 */

		public void drawGrid(GL2 gl) {
			// Depth writes are off so grid lines and labels never hide data drawn later; they are
			// turned back on at the end.
			gl.glDepthMask(false);
			gl.glLineWidth(1f);


			// Face choice follows the current view, so it is refreshed before any line is placed.
			feedbackGrid();
			float [] mm = new float[]{gridColor.getRed()/255f, gridColor.getGreen()/255f, gridColor.getBlue()/255f, 1};
			float [] nn = new float[]{axisColor.getRed()/255f, axisColor.getGreen()/255f, axisColor.getBlue()/255f, 1};
			AxisRange xx = FloatWindowPlot3D.this.getRange(0,0);


			List<TickInfo> ll = xx.getTickList();
			// The tick list is locked for the whole walk.
			synchronized (ll) {
				Iterator<TickInfo> it = ll.iterator();
				while(it.hasNext()){
					TickInfo ti = it.next();
					// invTransform maps the tick into 0..1, and -0.5 moves it into box space, e.g.
					// 0.75 becomes 0.25. Each X tick draws a line across Y on the z = flipZ wall,
					// a line across Z on the y = flipY floor, and a short mark from -flipZ to
					// -1.1*flipZ with its label at -1.2*flipZ.
					float xi = (float) (xx.invTransform(ti.pos)-0.5);
					gl.glColor4fv(mm,0);
					gl.glBegin(GL.GL_LINES);
					gl.glVertex3f(xi, -0.5f, flipZ);
					gl.glVertex3f(xi, 0.5f, flipZ);
					gl.glVertex3f(xi, flipY, -0.5f);
					gl.glVertex3f(xi, flipY, 0.5f);
					gl.glVertex3f(xi, flipY, -flipZ * 1.0f);
					gl.glVertex3f(xi, flipY, -flipZ * 1.1f);
					gl.glEnd();
					Utility.renderStrokeString(gl, glut, xi,flipY, -flipZ * 1.2f, ti.text, 9,nn);
				}
			}
			drawGridY(gl, mm, nn);
			// Same pattern for range 2 (Z): lines across X on the floor and across Y on the x =
			// flipX wall, with the mark and label beyond -flipX.
			xx = FloatWindowPlot3D.this.getRange(2,0);
			ll = xx.getTickList();
			synchronized(ll){
				Iterator<TickInfo> it = ll.iterator();
				while(it.hasNext()){
					TickInfo ti = it.next();
					float zi = (float) (xx.invTransform(ti.pos)-0.5);
					gl.glColor4fv(mm,0);
					gl.glBegin(GL.GL_LINES);
					gl.glVertex3f(-0.5f, flipY, zi);
					gl.glVertex3f(0.5f, flipY, zi);
					gl.glVertex3f(flipX, -0.5f, zi);
					gl.glVertex3f(flipX, 0.5f, zi);
					gl.glVertex3f(-flipX * 1.0f,flipY, zi);
					gl.glVertex3f(-flipX * 1.1f, flipY, zi);
					gl.glEnd();
					Utility.renderStrokeString(gl, glut, -flipX * 1.2f, flipY, zi,ti.text, 9,nn);
				}
			}
			gl.glDepthMask(true);
		}

		/**
		 * draws horizontal grid lines
		 *
		 * @param gl
		 */

		public void drawGridY(GL2 gl,float[] mm,float[]nn) {
			// Each Y tick draws a line across Z on the x = flipX wall and a line across X on the z
			// = flipZ wall, with the mark and label beyond -flipZ.
			AxisRange yy = FloatWindowPlot3D.this.getRange(1,0);
			List<TickInfo> ll = yy.getTickList();
			synchronized (ll) {
				Iterator<TickInfo> it = ll.iterator();
				while (it.hasNext()) {
					TickInfo ti = it.next();
					float yi = (float) (yy.invTransform(ti.pos) - 0.5);
					gl.glColor4fv(mm, 0);
					gl.glBegin(GL.GL_LINES);
					gl.glVertex3f(flipX, yi, -0.5f);
					gl.glVertex3f(flipX, yi, 0.5f);
					gl.glVertex3f(-0.5f, yi, flipZ);
					gl.glVertex3f(0.5f, yi, flipZ);
					gl.glVertex3f(flipX, yi, -flipZ * 1.0f);
					gl.glVertex3f(flipX, yi, -flipZ * 1.1f);
					gl.glEnd();
					Utility.renderStrokeString(gl, glut, flipX, yi, -flipZ * 1.2f, ti.text, 9,nn);
				}
			}

		}



		/**
		 * draws the zero lines of the axes that lie inside the box
		 *
		 * @param gl
		 */
		public void drawZeroLine(GL2 gl) {
			gl.glLineWidth(1f);
			float yvaly;
			float yvalx;
			float yvalz;

			// An axis with zero span keeps 0, the box centre.
			yvalx = 0;
			yvaly = 0;
			yvalz = 0;

			gl.glColor3f(zeroColor.getRed()/255f, zeroColor.getGreen()/255f, zeroColor.getBlue()/255f);

			AxisRange xx = FloatWindowPlot3D.this.getRange(0,0);
			AxisRange yy = FloatWindowPlot3D.this.getRange(1,0);
			AxisRange zz = FloatWindowPlot3D.this.getRange(2,0);
			// If invTransform(0) returns 0.5, the zero line sits at box coordinate 0.
			if(xx.getAbs() > 0){
				yvalx = (float) (xx.invTransform(0)-0.5);

			}
			if(yy.getAbs() > 0){
				yvaly = (float) (yy.invTransform(0)-0.5);

			}
			if(zz.getAbs() > 0){
				yvalz = (float) (zz.invTransform(0)-0.5);
			}
			// For each pair of axes whose zeros lie in [-0.5, 0.5), a line is drawn along the
			// third axis through both zeros; a zero outside the box removes the two lines that
			// need it.
			if((yvalx<0.5f&&yvalx>=-0.5f)&&(yvaly<0.5f&&yvaly>=-0.5f)){
				gl.glBegin(GL.GL_LINES);

				gl.glVertex3f(yvalx, yvaly, -0.5f);

				gl.glVertex3f(yvalx, yvaly, 0.5f);

				gl.glEnd();
			}
			if((yvalz<0.5f&&yvalz>=-0.5f)&&(yvaly<0.5f&&yvaly>=-0.5f)){
				gl.glBegin(GL.GL_LINES);

				gl.glVertex3f(-0.5f, yvaly, yvalz);

				gl.glVertex3f(0.5f, yvaly, yvalz);

				gl.glEnd();
			}

			if((yvalz<0.5f&&yvalz>=-0.5f)&&(yvalx<0.5f&&yvalx>=-0.5f)){
				gl.glBegin(GL.GL_LINES);

				gl.glVertex3f(yvalx, -0.5f, yvalz);

				gl.glVertex3f(yvalx, 0.5f, yvalz);

				gl.glEnd();
			}



		}

		/**
		 * Each lov is a column of the view rotation dotted with the translation, which for a rigid
		 * view matrix is minus the eye coordinate (see getEyeX). A negative lov means the eye is
		 * on the positive side, so flip becomes -0.5 and the grid goes on the face away from the
		 * viewer; e.g. eye X 2 gives lov0 -2 and flipX -0.5.
		 */
		public void feedbackGrid() {
			double lov0 = viewTransf[0] * viewTransf[12] + viewTransf[1]
					* viewTransf[13] + viewTransf[2] * viewTransf[14];

			double lov1 = viewTransf[4] * viewTransf[12] + viewTransf[5]
					* viewTransf[13] + viewTransf[6] * viewTransf[14];

			double lov2 = viewTransf[8] * viewTransf[12] + viewTransf[9]
					* viewTransf[13] + viewTransf[10] * viewTransf[14];
			if(lov0<0.0D)
				flipX = -0.5f;
			else
				flipX = 0.5f;
			if(lov1<0.0D)
				flipY = -0.5f;
			else
				flipY = 0.5f;
			if(lov2<0.0D)
				flipZ = -0.5f;
			else
				flipZ = 0.5f;

		}

		public double getEyeX() {
			// Eye position in model space as -R^T t from the column-major modelview: rotation
			// columns at 0-2, 4-6 and 8-10, translation at 12-14.
			return -(viewTransf[12] * viewTransf[0] + viewTransf[13]
					* viewTransf[1] + viewTransf[14] * viewTransf[2]);
		}

		public double getEyeY() {
			return -(viewTransf[12] * viewTransf[4] + viewTransf[13]
					* viewTransf[5] + viewTransf[14] * viewTransf[6]);
		}

		public double getEyeZ() {
			return -(viewTransf[12] * viewTransf[8] + viewTransf[13]
					* viewTransf[9] + viewTransf[14] * viewTransf[10]);
		}
		public ZoneLeaf getLeafAt(Point p) {

			// Searches a hand-width square centred on p, e.g. width 8 at (100,50) gives x 96, y
			// 46, 8 by 8, with smoothing and return-all on; returns the first hit or null.
			int handwidth = getHandWidth();
			LinkedList<ZoneLeaf> ll = collectRectangleFromScreen(p.x - (handwidth / 2), p.y - (handwidth / 2), handwidth, handwidth,
					false, AbstractRubberband.RubberType.Normal, true, true);

			if(ll.isEmpty())
				return null;

			return ll.getFirst();
		}
		public double[] getViewTransformation() {
			return viewTransf;
		}
		/**
		 * Same square with return-all off, used only as a yes/no test; mouseMoved uses it to
		 * choose the hand cursor.
		 */
		public boolean hasLeafAt(Point p) {
			int handwidth = getHandWidth();

			LinkedList<ZoneLeaf> ll = collectRectangleFromScreen(p.x - (handwidth / 2), p.y - (handwidth / 2), handwidth, handwidth,
					false, AbstractRubberband.RubberType.Normal, true,false);
			return !ll.isEmpty();

		}
		@Override
		public void init(final GLAutoDrawable laDrawable) {

			final GL2 gl = (GL2) laDrawable.getGL();

			// A new GLU is made on every init; on later calls the camera is rebound to it.
			glu = new GLU();
			if(firstInit){
				// On the first init the camera comes from resetView or from the saved properties,
				// falling back to resetView if reading fails; the properties are then dropped.
				if(mapProperty==null)
					resetView();
				else{
					try{
						camera = new Camera(mapProperty);
					}catch(IOException ioe){
						resetView();
					}
					mapProperty = null;
				}
				firstInit = false;
			}
			else{
				camera.setGLU();
			}

			glut = new GLUT();
			// w = 0 makes light 0 directional. Two-sided lighting lights back faces while culling
			// is on, and the alpha test discards fragments with alpha of 0.05 or less.
			gl.glLightfv(GLLightingFunc.GL_LIGHT0, GLLightingFunc.GL_POSITION,
					new float[] { 5, -5, 10, 0}, 0);
			gl.glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, 1);
			gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, 0);
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL.GL_DEPTH_TEST);
			gl.glDepthFunc(GL.GL_LEQUAL);
			enableLights(gl, FloatWindowPlot3D.this.lightsEnabled());
			gl.glEnable(GL2.GL_POINT_SMOOTH);
			gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL.GL_GREATER, 0.05f);
			gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_NICEST);
			gl.glEnable(GL2.GL_RESCALE_NORMAL);

			gl.glEnable(GL2.GL_LINE_SMOOTH);
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GLLightingFunc.GL_DIFFUSE);

			// compile the axis box into a display list
			box = gl.glGenLists(1);
			// The box geometry is fixed, so it is compiled once here and replayed by glCallList in
			// display.
			gl.glNewList(box, GL2.GL_COMPILE);
			axisBox.renderBox(gl);
			gl.glEndList();

			// Runs last so a subclass can rely on, or override, the state set above.
			localInit(gl, glu);
		}
		public boolean isOverPlot(final int x, final int y) {
			// check if over the 3D box
			return (this.sideHit(x, y, null,-1) >= 0);
		}


		@Override
		public void mouseDragged(final MouseEvent e) {

			// rotateView and zoomViewBegun consume their events, so an event already consumed
			// elsewhere is ignored.
			if (e.isConsumed())
				return;

			// Left drag pans when panview is on, otherwise extends the rubber box when zoom type
			// is 0.
			if(SwingUtilities.isLeftMouseButton(e)){
				if((panview)){
					panView(e);

				}else if(zoomtype==0){
					zoomViewBegun(e);

				}

			}

			// Rotation or translation runs for the middle button, or for the left button when
			// canrotate is set.
			if ((canrotate && SwingUtilities.isLeftMouseButton(e))
					|| SwingUtilities.isMiddleMouseButton(e)) {
				rotateView(e);
			}

		}

		@Override
		public void mouseMoved(final MouseEvent e) {

			// The hand cursor appears only with the normal rubberband and only over a leaf.
			if(FloatWindowPlot3D.this.rubberband instanceof RubberbandNormal){

				if(hasLeafAt(e.getPoint())){
					FloatWindowPlot3D.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}else
					FloatWindowPlot3D.this.setCursor(Cursor.getDefaultCursor());
			}
			// In a zoom or pan mode the face under the mouse is found again and its hit point goes
			// into rubberCoords[0], which becomes the start corner or pan anchor for the next
			// drag.
			if((zoomtype!=-1)||panview){
				// check what side/surface we are currently over
				selectedBoxSide =this.sideHit(e.getX(), e.getY(), rubberCoords[0],-1);
				this.repaintPlot(false);
			}
		}


		@Override
		public void mousePressed(final MouseEvent e) {
			// Right-button presses are ignored and leave the drag state untouched.
			if (SwingUtilities.isRightMouseButton(e))
				return;
			prevMouseX = e.getX();
			prevMouseY = e.getY();

			// The rubber box is armed only if mouseMoved already found a face under the mouse.
			if(SwingUtilities.isLeftMouseButton(e)&&this.zoomtype==0){
				if(selectedBoxSide>-1)
					drawRubberBox = true;
			}

		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			if (SwingUtilities.isRightMouseButton(e))
				return;
			// A release that ends a rotation only repaints and clears the flag, so it never
			// applies a zoom.
			if(FloatWindowPlot3D.this.isrotate){

				this.repaintPlot(false);

				FloatWindowPlot3D.this.isrotate = false;
				return;
			}

			if(!SwingUtilities.isLeftMouseButton(e))
				return;
			// Rubber box (0) sets all three ranges from the box; step zoom (1 or 2) zooms the two
			// axes of the face; then axes are recalculated and repainted.
			if((zoomtype!=-1)){
				if(selectedBoxSide>-1){
					if(zoomtype==0){
						zoomViewEnded(e);
					}else if(zoomtype==1 ||zoomtype==2 ){
						zoomView(e);
					}
					FloatWindowPlot3D.this.calculateAndRepaintSetAxis(true,false);

				}
			}

		}

		public void repaintPlot(boolean modelchange){
			// true recalculates axes before repainting; false only repaints, with code 7.
			if(modelchange){
				FloatWindowPlot3D.this.calculateAndRepaintSetAxis(true,false);
			}else{
				FloatWindowPlot3D.this.repaintPlot((byte)7);
			}
		}
		public void resetView(){
			resetView((byte)0);
		}
		public void resetView(byte stype) {

			// Translation is reset before the camera is chosen; -3.7 on Z moves the box away from
			// the camera.
			transfY = 0;
			transfX = 0;
			transfZ = -3.7f;

			// Because default shares case 0, any unlisted value gets the tilted default view.
			// Types 1 to 5 build the camera from fixed nine-value vectors, and 6 uses an untilted
			// default camera.
			switch(stype){

			default:
			case 0:
				camera = new Camera();
				// tilt 15 degrees around the X axis
				camera.rotateView(-Math.PI / 12, 1.0F, 0.0F, 0.0F);
				// turn 25 degrees around the Y axis
				camera.rotateView(Math.PI * 25 / 180, 0.0F, 1.0F, 0.0F);
				break;
			case 1:
				camera = new Camera(0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D,
						0.0D, 1.0D, 0.0D);
				break;
			case 2:
				camera = new Camera(0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D,
						0.0D, 0.0D, 1.0D);
				break;
			case 3:
				camera = new Camera(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D,
						0.0D, 1.0D, 0.0D);
				break;
			case 4:
				camera = new Camera(0.0D, 0.0D, 0.0D, -1.0D, 0.0D, 0.0D,
						0.0D, 1.0D, 0.0D);
				break;
			case 5:
				camera = new Camera(0.0D, 0.0D, 0.0D, 0.0D, -1.0D, 0.0D,
						0.0D, 0.0D, 1.0D);
				break;
			case 6:
				camera = new Camera();

				break;


			}
			this.repaintPlot(false);

		}
		/**
		 * Invoked when the target of the listener has changed its size. Should
		 * set new bounds for the listener
		 */
		@Override
		public void reshape(final GLAutoDrawable laDrawable, final int x,
				final int y, final int panelwidth, final int panelheight) {

			// The projection is rebuilt from identity on every resize.
			final GL2 gl = (GL2) laDrawable.getGL();

			glu = new GLU();
			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glLoadIdentity();
			double aspectRatio = 1.0D;

			// With aspect kept and a tall panel, the viewport becomes a centred square with aspect
			// 1, e.g. 400 by 600 gives offset 100 and a 400 by 400 viewport. A wide panel gets
			// aspect w/h, e.g. 800/600 = 1.333. Without aspect kept the aspect stays 1, so the
			// image stretches.
			if (FloatWindowPlot3D.this.getKeepAspectRatio()) {
				if (panelheight > panelwidth) {
					gl.glViewport(x, y + (panelheight - panelwidth) / 2, panelwidth,
							panelwidth);
				} else {
					aspectRatio = panelwidth / ((double) panelheight);
				}
			}
			// 29 degree vertical field of view, near plane 1, far plane 20.
			glu.gluPerspective(29,aspectRatio, 1, 20);
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glLoadIdentity();

			gl.glGetDoublev(GL2.GL_PROJECTION_MATRIX, projectTransf, 0);
			gl.glGetIntegerv(GL2.GL_VIEWPORT, viewPort, 0);
			// Stores the full panel height even when the viewport is a smaller square.
			realViewHeight = panelheight;

		}

		public void SaveProperty(RandomOutputStream rdos)throws IOException{

			// The "save" flag makes the constructor reload the translations and keeps the
			// properties for the camera.
			rdos.writePropertyBoolean("save", true);
			rdos.writePropertyFloat("tfX", transfX);
			rdos.writePropertyFloat("tfY", transfY);
			rdos.writePropertyFloat("tfZ", transfZ);


			// If init has not run yet, the camera is rebuilt from the held properties so the saved
			// view is not lost; if that read fails, no camera is written.
			if(camera==null&&mapProperty!=null){
				try{
					camera = new Camera(mapProperty);
				}catch(IOException ioe){}

			}
			if(camera!=null){
				camera.SaveProperty(rdos);
			}


		}
		/**
		 * Sets basic style of plot to allow rotation
		 *
		 * @param canRot
		 *            true- allow rotation of view false- fixed view
		 */
		public void setCanRotate(final boolean canRot) {
			canrotate = canRot;
		}


		public void translateToPlot(int i, int j, int k, double[] result) {
			translateToPlot(i, j, k, result,FloatWindowPlot3D.this.getRange(0,0),getRange(1,0),getRange(2,0));
		}
		public void translateToPlot(int i, int j, int k, double[] result,AxisRange x,AxisRange y,AxisRange z) {
			// Before the first init the result array is left as it is.
			if (glu == null) // if camera has not been instantiated
				return;

			// Y is flipped to GL window space, and k * 0.001 undoes the *1000 in
			// translateToScreenInt, so k from 0 to 1000 spans window depth 0..1. The box
			// coordinates are then shifted by +0.5 into 0..1 and mapped through each range.
			glu.gluUnProject(i, realViewHeight - j, k * 0.001D, viewTransf, 0, projectTransf, 0, viewPort,0, result, 0);
			result[0] = x.transform(result[0]+0.5);
			result[1] = y.transform(result[1]+0.5);
			result[2] = z.transform(result[2]+0.5);

		}

		/*
		 * Translates plot coordinates to screen coordinates, but after they has
		 * been translated to scale.
		 */
		public void translateToScreenInt(double i, double j, double k, int[] cords) {
			translateToScreenInt(i, j, k, cords,FloatWindowPlot3D.this.getRange(0,0),getRange(1,0),getRange(2,0));
		}
		public void translateToScreenInt(double i, double j, double k, int[] cords,AxisRange x,AxisRange y,AxisRange z) {
			if (glu == null) // if camera has not been instantiated
				return;
			double[] src = new double[3];
			// An axis with zero span stays at 0, the box centre.
			if(x.getAbs()>0)
				src[0] = x.invTransform(i)-0.5;

			if(y.getAbs()>0)
				src[1] = y.invTransform(j)-0.5;
			if(z.getAbs()>0)
				src[2] = z.invTransform(k)-0.5;

			double[] test = new double[3];
			glu.gluProject(src[0], src[1], src[2], viewTransf, 0, projectTransf, 0,
					viewPort, 0, test, 0);
			// Y is flipped back to AWT space and depth is kept as an int scaled by 1000, e.g.
			// 0.9634 becomes 963.
			cords[0] = (int) test[0];
			cords[1] = realViewHeight - (int) test[1];
			cords[2] = (int) (test[2] * 1000);
		}


		protected void enableLights(GL gl, boolean enable) {
			// turn on lighting
			if (!FloatWindowPlot3D.this.isWireframe() && enable) {
				gl.glEnable(GLLightingFunc.GL_LIGHTING);
				gl.glEnable(GLLightingFunc.GL_LIGHT0);
				gl.glEnable(GLLightingFunc.GL_COLOR_MATERIAL);
			} else {
				gl.glDisable(GLLightingFunc.GL_LIGHTING);
				gl.glDisable(GLLightingFunc.GL_LIGHT0);
				gl.glDisable(GLLightingFunc.GL_COLOR_MATERIAL);
			}
		}

		/**
		 * sets whatever is needed for the graph OpenGL needs to get initialized
		 *
		 * @param gl
		 * @param glu
		 */
		protected abstract void localInit(GL2 gl, GLU glu);

		/**
		 * draws graph to the screen
		 *
		 * @param gl
		 *            the GL2 rendering context
		 */
		protected void paint(final GL2 gl, final GLU glu, final GLUT glut) {
			// The base version draws only grid and zero lines, unlit and blended, and leaves
			// lighting as the user flag sets it.
			enableLights(gl, false);
			gl.glEnable(GL2.GL_BLEND);
			if (FloatWindowPlot3D.this.showGrid()) {
				drawGrid(gl);
			}
			if (FloatWindowPlot3D.this.showZeroLines()) {
				drawZeroLine(gl);
			}
			gl.glDisable(GL2.GL_BLEND);
			enableLights(gl, FloatWindowPlot3D.this.lightsEnabled());
		}
		private void drawRubberBox(GL2 gl) {
			// Corners of the face rectangle between the start and current points, mapped to world
			// space on the selected side.
			float[][] box3dCoord = new float[4][3];
			float[][] boxRect = new float[][] { { rubberCoords[0][0], rubberCoords[0][1] },

					{ rubberCoords[1][0], rubberCoords[0][1] },

					{ rubberCoords[1][0], rubberCoords[1][1] },

					{ rubberCoords[0][0], rubberCoords[1][1] }

			};
			this.axisBox.boxCoordToWorld(box3dCoord[0],boxRect[0],selectedBoxSide);
			this.axisBox.boxCoordToWorld(box3dCoord[1],boxRect[1],selectedBoxSide);
			this.axisBox.boxCoordToWorld(box3dCoord[2],boxRect[2],selectedBoxSide);
			this.axisBox.boxCoordToWorld(box3dCoord[3],boxRect[3],selectedBoxSide);
			enableLights(gl, false);
			gl.glColor3f(0, 0, 0);
			// Dashed outline on the selected face.
			gl.glEnable(GL2.GL_LINE_STIPPLE);

			gl.glLineStipple(2, (short) 0x00f0);

			gl.glBegin(GL2.GL_LINE_LOOP);// Start drawing a line loop
			gl.glVertex3fv(box3dCoord[0], 0);
			gl.glVertex3fv(box3dCoord[1], 0);
			gl.glVertex3fv(box3dCoord[2], 0);
			gl.glVertex3fv(box3dCoord[3], 0);
			gl.glEnd();

			gl.glLineStipple(1, (short) 0x00C0);

			// A mirrored copy of the rectangle is drawn on the opposite face, negating Z for sides
			// 0 and 1, X for sides 2 and 3 and Y otherwise, joined by corner lines. Two
			// translucent strips follow in opposite vertex order, so with face culling on each
			// colour shows from a different side.
			if(selectedBoxSide == 0|| selectedBoxSide == 1){
				gl.glBegin(GL2.GL_LINE_LOOP);// Start drawing a line loop
				gl.glVertex3f(box3dCoord[0][0], box3dCoord[0][1], -box3dCoord[0][2]);
				gl.glVertex3f(box3dCoord[1][0], box3dCoord[1][1], -box3dCoord[1][2]);
				gl.glVertex3f(box3dCoord[2][0], box3dCoord[2][1], -box3dCoord[2][2]);
				gl.glVertex3f(box3dCoord[3][0], box3dCoord[3][1], -box3dCoord[3][2]);
				gl.glEnd();

				gl.glBegin(GL2.GL_LINES);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(box3dCoord[0][0], box3dCoord[0][1], -box3dCoord[0][2]);
				gl.glVertex3fv(box3dCoord[1], 0);
				gl.glVertex3f(box3dCoord[1][0], box3dCoord[1][1], -box3dCoord[1][2]);
				gl.glVertex3fv(box3dCoord[2], 0);
				gl.glVertex3f(box3dCoord[2][0], box3dCoord[2][1], -box3dCoord[2][2]);
				gl.glVertex3fv(box3dCoord[3], 0);
				gl.glVertex3f(box3dCoord[3][0], box3dCoord[3][1], -box3dCoord[3][2]);
				gl.glEnd();

				gl.glColor4f(1f, 1f, 0.5f, 0.5f);
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(box3dCoord[0][0], box3dCoord[0][1], -box3dCoord[0][2]);
				gl.glVertex3fv(box3dCoord[1], 0);
				gl.glVertex3f(box3dCoord[1][0], box3dCoord[1][1], -box3dCoord[1][2]);
				gl.glVertex3fv(box3dCoord[2], 0);
				gl.glVertex3f(box3dCoord[2][0], box3dCoord[2][1], -box3dCoord[2][2]);
				gl.glVertex3fv(box3dCoord[3], 0);
				gl.glVertex3f(box3dCoord[3][0], box3dCoord[3][1], -box3dCoord[3][2]);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(box3dCoord[0][0], box3dCoord[0][1], -box3dCoord[0][2]);
				gl.glEnd();

				gl.glColor4f(0.5f, 0.5f, 1f, 0.5f);
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(box3dCoord[0][0], box3dCoord[0][1], -box3dCoord[0][2]);
				gl.glVertex3fv(box3dCoord[3], 0);
				gl.glVertex3f(box3dCoord[3][0], box3dCoord[3][1], -box3dCoord[3][2]);
				gl.glVertex3fv(box3dCoord[2], 0);
				gl.glVertex3f(box3dCoord[2][0], box3dCoord[2][1], -box3dCoord[2][2]);
				gl.glVertex3fv(box3dCoord[1], 0);
				gl.glVertex3f(box3dCoord[1][0], box3dCoord[1][1], -box3dCoord[1][2]);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(box3dCoord[0][0], box3dCoord[0][1], -box3dCoord[0][2]);
				gl.glEnd();
			}else if(selectedBoxSide == 2|| selectedBoxSide == 3){
				gl.glBegin(GL2.GL_LINE_LOOP);// Start drawing a line loop
				gl.glVertex3f(-box3dCoord[0][0], box3dCoord[0][1], box3dCoord[0][2]);
				gl.glVertex3f(-box3dCoord[1][0], box3dCoord[1][1], box3dCoord[1][2]);
				gl.glVertex3f(-box3dCoord[2][0], box3dCoord[2][1], box3dCoord[2][2]);
				gl.glVertex3f(-box3dCoord[3][0], box3dCoord[3][1], box3dCoord[3][2]);
				gl.glEnd();

				gl.glBegin(GL2.GL_LINES);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(-box3dCoord[0][0], box3dCoord[0][1], box3dCoord[0][2]);
				gl.glVertex3fv(box3dCoord[1], 0);
				gl.glVertex3f(-box3dCoord[1][0], box3dCoord[1][1], box3dCoord[1][2]);
				gl.glVertex3fv(box3dCoord[2], 0);
				gl.glVertex3f(-box3dCoord[2][0], box3dCoord[2][1], box3dCoord[2][2]);
				gl.glVertex3fv(box3dCoord[3], 0);
				gl.glVertex3f(-box3dCoord[3][0], box3dCoord[3][1], box3dCoord[3][2]);
				gl.glEnd();

				gl.glColor4f(1f, 1f, 0.5f, 0.5f);
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(-box3dCoord[0][0], box3dCoord[0][1], box3dCoord[0][2]);
				gl.glVertex3fv(box3dCoord[1], 0);
				gl.glVertex3f(-box3dCoord[1][0], box3dCoord[1][1], box3dCoord[1][2]);
				gl.glVertex3fv(box3dCoord[2], 0);
				gl.glVertex3f(-box3dCoord[2][0], box3dCoord[2][1], box3dCoord[2][2]);
				gl.glVertex3fv(box3dCoord[3], 0);
				gl.glVertex3f(-box3dCoord[3][0], box3dCoord[3][1], box3dCoord[3][2]);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(-box3dCoord[0][0], box3dCoord[0][1], box3dCoord[0][2]);
				gl.glEnd();

				gl.glColor4f(0.5f, 0.5f, 1f, 0.5f);
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(-box3dCoord[0][0], box3dCoord[0][1], box3dCoord[0][2]);
				gl.glVertex3fv(box3dCoord[3], 0);
				gl.glVertex3f(-box3dCoord[3][0], box3dCoord[3][1], box3dCoord[3][2]);
				gl.glVertex3fv(box3dCoord[2], 0);
				gl.glVertex3f(-box3dCoord[2][0], box3dCoord[2][1], box3dCoord[2][2]);
				gl.glVertex3fv(box3dCoord[1], 0);
				gl.glVertex3f(-box3dCoord[1][0], box3dCoord[1][1], box3dCoord[1][2]);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(-box3dCoord[0][0], box3dCoord[0][1], box3dCoord[0][2]);
				gl.glEnd();
			}else{
				gl.glBegin(GL2.GL_LINE_LOOP);// Start drawing a line loop
				gl.glVertex3f(box3dCoord[0][0], -box3dCoord[0][1], box3dCoord[0][2]);
				gl.glVertex3f(box3dCoord[1][0], -box3dCoord[1][1], box3dCoord[1][2]);
				gl.glVertex3f(box3dCoord[2][0], -box3dCoord[2][1], box3dCoord[2][2]);
				gl.glVertex3f(box3dCoord[3][0], -box3dCoord[3][1], box3dCoord[3][2]);
				gl.glEnd();

				gl.glBegin(GL2.GL_LINES);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(box3dCoord[0][0], -box3dCoord[0][1], box3dCoord[0][2]);
				gl.glVertex3fv(box3dCoord[1], 0);
				gl.glVertex3f(box3dCoord[1][0], -box3dCoord[1][1], box3dCoord[1][2]);
				gl.glVertex3fv(box3dCoord[2], 0);
				gl.glVertex3f(box3dCoord[2][0], -box3dCoord[2][1], box3dCoord[2][2]);
				gl.glVertex3fv(box3dCoord[3], 0);
				gl.glVertex3f(box3dCoord[3][0], -box3dCoord[3][1], box3dCoord[3][2]);
				gl.glEnd();

				gl.glColor4f(1f, 1f, 0.5f, 0.5f);
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(box3dCoord[0][0], -box3dCoord[0][1], box3dCoord[0][2]);
				gl.glVertex3fv(box3dCoord[1], 0);
				gl.glVertex3f(box3dCoord[1][0], -box3dCoord[1][1], box3dCoord[1][2]);
				gl.glVertex3fv(box3dCoord[2], 0);
				gl.glVertex3f(box3dCoord[2][0], -box3dCoord[2][1], box3dCoord[2][2]);
				gl.glVertex3fv(box3dCoord[3], 0);
				gl.glVertex3f(box3dCoord[3][0], -box3dCoord[3][1], box3dCoord[3][2]);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(box3dCoord[0][0], -box3dCoord[0][1], box3dCoord[0][2]);
				gl.glEnd();

				gl.glColor4f(0.5f, 0.5f, 1f, 0.5f);
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(box3dCoord[0][0], -box3dCoord[0][1], box3dCoord[0][2]);
				gl.glVertex3fv(box3dCoord[3], 0);
				gl.glVertex3f(box3dCoord[3][0], -box3dCoord[3][1], box3dCoord[3][2]);
				gl.glVertex3fv(box3dCoord[2], 0);
				gl.glVertex3f(box3dCoord[2][0], -box3dCoord[2][1], box3dCoord[2][2]);
				gl.glVertex3fv(box3dCoord[1], 0);
				gl.glVertex3f(box3dCoord[1][0], -box3dCoord[1][1], box3dCoord[1][2]);
				gl.glVertex3fv(box3dCoord[0], 0);
				gl.glVertex3f(box3dCoord[0][0], -box3dCoord[0][1], box3dCoord[0][2]);
				gl.glEnd();
			}
			gl.glDisable(GL2.GL_LINE_STIPPLE);
			enableLights(gl, FloatWindowPlot3D.this.lightsEnabled());

		}

		private void panView(final MouseEvent e) {
			// Works only over a face found by mouseMoved; the current point is forced onto that
			// same face.
			if(selectedBoxSide>=0){
				//make sure that we select a plane
				this.sideHit(e.getX(), e.getY(), rubberCoords[1],selectedBoxSide);
				float[] min = new float[3];
				float[] max = new float[3];
				this.axisBox.getExtents(rubberCoords[0], rubberCoords[1],selectedBoxSide, min, max);
				float[] dd = MatrixFuncs.minus(min,max);


				AxisRange x = FloatWindowPlot3D.this.getRange(0,0);
				AxisRange y = FloatWindowPlot3D.this.getRange(1,0);
				AxisRange z = FloatWindowPlot3D.this.getRange(2,0);
				// Each axis pans by the box-space difference scaled to its range.
				x.pan(x.scale(dd[0]));
				y.pan(y.scale(dd[1]));
				z.pan(z.scale(dd[2]));
				// The anchor moves to the current point, so each drag event pans only by its own
				// step.
				rubberCoords[0][0] = rubberCoords[1][0];
				rubberCoords[0][1] = rubberCoords[1][1];
				FloatWindowPlot3D.this.calculateAndRepaintSetAxis(true, false);

			}
		}

		private void rotateView(final MouseEvent e) {
			int x = e.getX();
			int y = e.getY();

			// Deltas are fractions of the component size, e.g. 80 px on an 800 px width gives 0.1,
			// which rotates 18 degrees.
			float xPtDifference = (float) (x - prevMouseX) / FloatWindowPlot3D.this.getSize().width;
			float yPtDifference = (float) (y - prevMouseY) / FloatWindowPlot3D.this.getSize().height;


			// Shift moves X and Y, with Y subtracted because screen y grows downward; Shift+Ctrl
			// moves Z by whichever delta is larger in magnitude.
			if (e.isShiftDown()) {
				if(e.isControlDown()){
					transfZ += (Math.abs(xPtDifference)>Math.abs(yPtDifference))?xPtDifference:yPtDifference;
				}else{
					transfX += xPtDifference;
					transfY -= yPtDifference;
				}
			} else {
				FloatWindowPlot3D.this.isrotate = true;
				camera.rotateByMouse(180f * xPtDifference, 180f * yPtDifference);
			}
			prevMouseX = x;
			prevMouseY = y;
			this.repaintPlot(false);
			e.consume();

		}






		/**
		 * Returns the index of the side in the box that was clicked. total of 6
		 * sides
		 *
		 * @param mouseX
		 * @param mouseY
		 * @param vec3d
		 * @param mustBe
		 * @return the side index, or -1 if no side was hit
		 */

		private int sideHit(int mouseX, int mouseY,float[] vec3d,int mustBe) {
			// Before the first init no side can be hit.
			if (glu == null) // if camera has not been instantiated
				return -1;

			double[] near=new double[3];
			double[] far=new double[3];
			int realY = realViewHeight - mouseY;
			// Unprojects the pixel at depth 0 and depth 1 to get a ray from the near plane toward
			// the far plane; dest is the direction far - near, not an end point.
			glu.gluUnProject(mouseX, realY, 0, viewTransf, 0, projectTransf, 0, viewPort, 0, near, 0);
			glu.gluUnProject(mouseX, realY, 1, viewTransf, 0, projectTransf, 0, viewPort, 0, far, 0);

			float[] origin=new float[]{(float)near[0], (float)near[1], (float)near[2]};
			float[] dest=new float[]{(float)(far[0]-near[0]), (float)(far[1]-near[1]), (float)(far[2]-near[2])};

			return this.axisBox.sideHit(origin,dest,mustBe,vec3d);

		}
		private void zoomView(final MouseEvent e) {

			int axis1;
			int axis2;
			// Sides 0 and 1 zoom X and Z, sides 2 and 3 zoom Y and Z, and any other side zooms X
			// and Y; the third axis is unchanged.
			switch(selectedBoxSide){
			case 0:
			case 1:
				axis1 = 0;
				axis2 = 2;
				break;
			case 2:
			case 3:
				axis1 = 1;
				axis2 = 2;
				break;
			default:
				axis1 = 0;
				axis2 = 1;
				break;



			}
			AxisRange x = FloatWindowPlot3D.this.getRange(axis1,0);
			AxisRange y = FloatWindowPlot3D.this.getRange(axis2,0);

			// Zoom type 1 passes -0.1, every other type +0.1.
			if(this.zoomtype==1){
				x.zoom(-0.1);
				y.zoom(-0.1);
			}else{
				x.zoom(+0.1);
				y.zoom(+0.1);

			}
		}
		private void zoomViewBegun(final MouseEvent e) {
			if(selectedBoxSide>=0){
				//in zoom mode we only allow drawing on axis surfaces
				if(this.sideHit(e.getX(), e.getY(), rubberCoords[1],selectedBoxSide)<0){
					if(rubberCoords[1][0]<0){
						rubberCoords[1][0] = 0;
					}else if(rubberCoords[1][0]>1){
						rubberCoords[1][0] = 1;
					}
					if(rubberCoords[1][1]<0){
						rubberCoords[1][1] = 0;
					}else if(rubberCoords[1][1]>1){
						rubberCoords[1][1] = 1;
					}
				}


			}
			this.repaintPlot(false);
			e.consume();
		}
		private void zoomViewEnded(final MouseEvent e) {

			float[] minCords = new float[3];
			float[] maxCords = new float[3];
			// Extents of the rubber box in all three axes, as 0..1 coordinates.
			this.axisBox.getExtents(rubberCoords[0], rubberCoords[1], selectedBoxSide,minCords, maxCords);

			for(int i = 0;i<3;i++){
				// Reversed pairs are swapped. A nearly flat extent (under 0.01, as on the axis
				// normal to the face) is widened to 0..1, e.g. 0.2 and 0.205 become 0 and 1, so
				// that axis is set from the whole span.
				if(minCords[i]>maxCords[i]){
					float temp = minCords[i];
					minCords[i] = maxCords[i];
					maxCords[i] = temp;

				}else{
					if(Math.abs(minCords[i]-maxCords[i])<0.01D){
						minCords[i] = 0f;
						maxCords[i] = 1f;
					}
				}
			}


			// All three ranges are set from the box, then the rubber box is disarmed.
			FloatWindowPlot3D.this.getRange(0,0).setMinMaxFromCoords(minCords[0],maxCords[0]);
			FloatWindowPlot3D.this.getRange(1,0).setMinMaxFromCoords(minCords[1],maxCords[1]);
			FloatWindowPlot3D.this.getRange(2,0).setMinMaxFromCoords(minCords[2],maxCords[2]);
			drawRubberBox = false;

		}

		@Override
		protected void cleanUpChild(){
			// Drops the GL helpers and cleans the camera; it also cleans the outer plot's 3D
			// toolbar and clears that field.
			this.glut = null;
			this.glu = null;
			if(camera!=null){
				camera.cleanUp();
				camera = null;

			}
			if(plot3DToolbar!=null){
				plot3DToolbar.cleanUp();
				plot3DToolbar = null;
			}


		}

	}

}
