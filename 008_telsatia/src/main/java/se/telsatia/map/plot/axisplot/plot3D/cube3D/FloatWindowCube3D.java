package se.telsatia.map.plot.axisplot.plot3D.cube3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.gl2.GLUT;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot3D.Abstract3DLayer;
import se.telsatia.map.plot.axisplot.plot3D.FloatWindowPlot3D;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.FloatWindowScatter3D;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;

/**
 * Plot window for cube data; it expects a FoldMatrix as its data.
 */
public class FloatWindowCube3D  extends FloatWindowScatter3D {

	public FloatWindowCube3D(AbstractPlotBaseWindow owner, PlotInit init, double x, double y, double width, double height) {
		super(owner,init,x,y,width,height);
	}

	public FloatWindowCube3D(RandomInputStream in, MapProperty property)
			throws IOException {
		super(in, property);
	}

	@Override
	public AbstractAxisLayer createLayer(PlotInit init, int index)
	{
		return new Cube3DLayer(this,init,null,null,index);
	}

	@Override
	public double[] getMinmax(int cl, int cat)
	{
		//If this window is closed we do nothing
		if(plotAxisLayerPanel==null)
		{
			// A closed window gives a range of 0 to 0.
			return new double[]{0.0,0.0};
		}

		double[] minmax=new double[] {0.0,0.0};
		// The cast fails if the data is not a FoldMatrix.
		FoldMatrix foldMatrix = (FoldMatrix)this.getPlotInit().getDataTreeInterface();

		// Axes 0, 1 and 2 run from 0 to K, N and the fold size; any other axis is scanned over the
		// data values.
		if(cl == 0)
		{
			return new double[] {0, foldMatrix.getK()};
		}
		else if(cl == 1)
		{
			return new double[] {0, foldMatrix.getN()};
		}
		else if(cl == 2)
		{
			return new double[] {0, foldMatrix.getFoldsize()};
		}

		int nlayers=plotAxisLayerPanel.getLayerCount();
		// The first non-missing value seeds both bounds; if there is none, the range stays 0 to 0.
		boolean init=true;
		for(int i=0;i<nlayers;i++)
		{
			AbstractAxisLayer l=plotAxisLayerPanel.getLayerAtIndex(i);
			// Sublayers share their main layer's data, so they are skipped.
			if(l.isSubLayer())
			{
				continue;
			}

			List zones = l.getRootList();
			for(int j=0;j<zones.size();j++)
			{
				ZoneLeaf z=(ZoneLeaf)zones.get(j);
				int nchild=z.getNoChildren();
				for(int k=0;k<nchild;k++)
				{
					//we want to skipp missing values
					if(z.isMissing(k))
					{
						continue;
					}

					double d=z.getValue(k,(byte)cl);
					if(init)
					{
						init=false;
						minmax[0]=d;
						minmax[1]=d;
					}
					else if(minmax[0]>d)
					{
						minmax[0]=d;
					} else if(minmax[1]<d) {
						minmax[1]=d;
					}

				}
			}

		}

		return minmax;
	}

	@Override
	public byte getTreeType()
	{
		return 20;
	}

	@Override
	protected FloatWindowPlot3D.PlotRenderer createRenderer(MapProperty p) throws IOException
	{
		return new Cube3dRenderer(p);
	}

	@Override
	protected LinkedList<ZoneLeaf> collectRectangleFromScreen(int x1,
			int y1, int x2, int y2, boolean singlenonselected,
			AbstractRubberband.RubberType rubberbandType, boolean includeMissingValues, boolean fromDoubleClick)
	{

		//rectangle selection is not supported in this plot
		return new LinkedList<ZoneLeaf>();
	}

	protected class Cube3dRenderer extends Scatter3dRenderer {

		public Cube3dRenderer(MapProperty p) throws IOException {
			super(p);
		}

		@Override
		protected void paintLayer(final GL2 gl, final GLU glu, GLUT glut, final Abstract3DLayer layer, float yd, float pd,	float zd)
		{
			//prepare the layer's settings matrix for the calculations
			layer.beginCalculations();

			//axis ranges
			AxisRange rangeX=FloatWindowCube3D.this.getRange(0,0);
			AxisRange rangeY=FloatWindowCube3D.this.getRange(1,0);
			AxisRange rangeZ=FloatWindowCube3D.this.getRange(2,0);

			// An axis with zero or negative span gives no usable transform, so nothing is drawn.
			if(rangeX.getAbs()<=0 || rangeY.getAbs()<=0 || rangeZ.getAbs()<=0)
			{
				layer.endCalculations();
				return;
			}

			perspectiveSize = layer.getPerspective(perspMinMax);

			//counts the number of rectangles already in queue to be drawn, only a limited amount is allowed
			int totDrawnInQueue=0;

			float btmY=-10F;
			float btmX=-10F;
			float btmZ=-10F;
			byte btmAmpli=0;
			float x=0F;
			float y=0F;
			float z=0F;

			//for each leaf
			Iterator leafIterator = layer.getLeafIterator();
			while(leafIterator.hasNext())
			{
				ZoneLeaf zl=(ZoneLeaf)leafIterator.next();
				if(!zl.isVisibleAndNotMissing())
				{
					continue;
				}

				ZoneCube zd3 = (ZoneCube)zl;

				//set Y based on the secondary Index
				double secondaryIndex = zd3.getSecondaryIndex();
				//set Z based on the fold index
				double foldIndex = zd3.getFoldIndex();
				// Positions are mapped into the unit cube centred on 0, running from -0.5 to 0.5;
				// anything outside is clipped.
				y=(float) (rangeY.invTransform(secondaryIndex) - 0.5);

				if((y<-0.5) || (y>0.5))
				{
					continue;
				}

				z=(float) (rangeZ.invTransform(foldIndex) - 0.5);


				if((z<-0.5) || (z>0.5))
				{
					continue;
				}

				//for each child
				int nchild=zd3.getNoChildren();
				for(int k=0;k<nchild;k++)
				{
					if(zd3.isMissing(k))
					{
						continue;
					}

					//we set x to the value of index k.
					x=(float) (rangeX.invTransform(k) - 0.5);

					if((x<-0.5) || (x>0.5))
					{
						continue;
					}

					//We check if we have the same 3d coordinate (x,y & z) and size of the
					//current make the search for the visible plot
					byte nbTyp=zl.getSize();
					// A point at the same spot as the last drawn one, and no larger, is skipped to
					// avoid overdraw.
					if(nbTyp<=btmAmpli &&
							(Float.compare(x, btmX)==0) &&
							(Float.compare(y, btmY)==0) &&
							(Float.compare(z, btmZ)==0) )
					{
						//We stay at the same place and just indicate that we have checked this rectangle
						continue;
					}
					else
					{
						//here we paint the object :-)
						totDrawnInQueue = paintObject(gl, glut, yd, pd, zd, 0,
							zl, x, y, z, nbTyp, totDrawnInQueue);

						btmX=x;
						btmAmpli=nbTyp;
					}
				}
				btmY=y;
				btmZ=z;
			}
			// The colour is reset to black after the layer.
			gl.glColor3f(0F,0F,0F);

			layer.endCalculations();
		}
	}
}
