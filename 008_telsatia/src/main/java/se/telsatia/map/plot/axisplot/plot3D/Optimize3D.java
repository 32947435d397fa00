/*
 * Opens a 500 by 500 Swing window holding an axis-plot panel whose visible content is a JOGL
 * GLJPanel drawing a yellow triangle and a blue text label. The constructor builds the inner plot,
 * places it in the centre of the content pane, then sizes, shows and centres the window. The inner
 * plot wraps the GL panel and registers a nested GLEventListener on it. The panel then calls that
 * listener's init, reshape and display, which share the GL2 and GLUT objects kept in its fields.
 * Most plot overrides return null, an empty string or nothing, so leaf lookup, tooltips and layers
 * yield no data.
 */
package se.telsatia.map.plot.axisplot.plot3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.gl2.GLUT;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisPlotRubberband;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;

public class Optimize3D extends JFrame {

	FloatWindowTest floatWindowPlot3D;
	JPanel contentPanel;

	public static void main(String[] args) {
		try {
			// If the look and feel cannot be set, the failure is reported and the window still
			// opens with the default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exception) {
			ErrorHandler.logAndReportException(exception);
		}

		new Optimize3D();
	}

	public Optimize3D() {
		try {
			// The plot gets no parent and a PlotInit built from null. Both axes span 0.0 to 1.0,
			// because the arguments are horizontal min, vertical min, horizontal max, vertical
			// max.
			floatWindowPlot3D = new FloatWindowTest(null, new PlotInit(null), 0.0, 0.0, 1.0, 1.0);

			jbInit();
			this.setSize(500, 500);
			this.setVisible(true);

			floatWindowPlot3D.setFloatWindowCreated(null, false);

			// Centring on screen comes after setSize, so the 500 by 500 size is the one centred.
			this.setLocationRelativeTo(null);

			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		} catch (Exception exception) {
			ErrorHandler.logAndReportException(exception);
		}
	}

	private void jbInit() throws Exception {
		contentPanel = (JPanel) this.getContentPane();
		contentPanel.setLayout(new BorderLayout());

		contentPanel.add(floatWindowPlot3D, BorderLayout.CENTER);
	}

	private class FloatWindowTest extends AxisPlotRubberband {

		protected GLJPanel canvas;
		private final openGL gl;

		public FloatWindowTest(final AbstractPlotBaseWindow floatParent, final PlotInit plotInit, final double h_Min, final double v_Min, final double h_Max, final double v_Max) {
			super(floatParent,plotInit,h_Min,v_Min,h_Max,v_Max);
			canvas = new GLJPanel();
			// The listener's constructor calls init with this panel before the listener is
			// registered below.
			gl = new openGL(canvas);
			this.setPanel(canvas);
			canvas.addGLEventListener(gl);
		}
		@Override
		public byte getTreeType() {
			return 4;
		}

		@Override
		protected String getToolTip(final ZoneLeaf leaf) {
			return "";
		}

		@Override
		protected void translateToScreenInt(final ZoneLeaf leaf, final int[] rec,
				final int layerNumber) {

		}

		@Override
		protected double[] translateToPlot(final double xCord, final double yCord, final int layerNumber) {

			return null;
		}

		@Override
		public void selectNnearest(final int x, final int y) {


		}

		@Override
		protected int getPlotWidth() {
			return this.getWidth();
		}

		@Override
		protected int getPlotDepth() {
			// Depth is the integer mean of width and height; for example, 500 and 301 give 801 / 2
			// = 400.
			return ((this.getWidth()+this.getHeight())/2);
		}

		@Override
		protected int getPlotHeight() {
			return this.getHeight();
		}

		@Override
		public AbstractAxisLayer createLayer(final PlotInit plotProperties, final int layer) {

			return null;
		}

		@Override
		public void mouseWheelMoved(final MouseWheelEvent e) {

		}

		@Override
		protected LinkedList<ZoneLeaf> collectRectangleFromScreen(
				final int xStart, final int yStart, final int width, final int height,
				final boolean forceSearch, final AbstractRubberband.RubberType type) {

			return null;
		}

		@Override
		protected boolean mustBeBoundedInSelection() {

			return true;
		}

		@Override
		protected ZoneLeaf getLeafAt(final Point point) {
			return null;
		}

		@Override
		protected void doQuickInteraction(final ZoneLeaf leaf) {

		}

		@Override
		public String getInfoAtCords(final AbstractAxisLayer currentLayer, final int x, final int y) {

			return "";
		}

		public void setPanel(final GLDrawable panel) {
			// The inherited redirectPanel now points at this plot.
			redirectPanel = this;
			this.setLayout(new BorderLayout());
			// The drawable must also be an AWT Component, or the cast throws ClassCastException.
			// BorderLayout.CENTER lets it fill the plot.
			this.add((Component) panel,  BorderLayout.CENTER);
		}

		private class openGL implements GLEventListener {
			protected GL2 gl;
			protected GLContext glj;
			protected GLUT glut = null;


			public openGL(final GLAutoDrawable drawable) {
				// This runs init once at construction, and the panel calls init again when it
				// creates its GL context.
				this.init(drawable);
			}

			@Override
			public void display(final GLAutoDrawable drawable) {
				gl.glClear(GL2.GL_COLOR_BUFFER_BIT);

				gl.glColor3d(1,1,0);

				gl.glBegin(GL2.GL_TRIANGLES);

				gl.glVertex3d( -1, 1, -3 );
				gl.glVertex3d( 0, -1, -3 );
				gl.glVertex3d( 1, 1, -3 );
				gl.glEnd();

				// Push and pop keep the translation out of the modelview matrix. That matrix is
				// only reset in reshape, so without them the translation would pile up across
				// repaints.
				gl.glPushMatrix();
				gl.glTranslated(0.25, 0.25, -2.5);
				gl.glColor3d(0,0,1);

				// The text anchor is the translated origin, eye point (0.25, 0.25, -2.5), which
				// lies between the near plane at 2 and the far plane at 20.
				gl.glRasterPos2d(0,0);

				if(glut!=null) {
					glut.glutBitmapString(7, "Foo");
				}

				gl.glPopMatrix();
			}

			@Override
			public void dispose(final GLAutoDrawable drawable) {

			}

			@Override
			public void init(final GLAutoDrawable drawable) {
				gl = (GL2) drawable.getGL();

				new GLU();
				glut = new GLUT();
				if(glj==null) {
					System.out.println("No GL Context in openGL init!");
				}
			}

			@Override
			public void reshape(final GLAutoDrawable drawable, final int x, final int y,
					final int width, final int height) {
				// The ratio is computed in float. For example, 800 by 400 gives 2.0, so the
				// frustum spans x from -2 to 2 at the near distance of 2. A zero height gives an
				// infinite or NaN ratio rather than an exception.
				final float aspectRatio = (float) width / height;
				gl.glViewport( 0, 0, width, height );

				gl.glMatrixMode( GL2.GL_PROJECTION );
				gl.glLoadIdentity();

				gl.glFrustum( -aspectRatio, aspectRatio,
						1, -1,
						2, 20 );

				// The modelview matrix is reset here so the translations in display start from the
				// eye origin.
				gl.glMatrixMode( GL2.GL_MODELVIEW );
				gl.glLoadIdentity();
			}
		}
	}

}
