/*
 * Draws, edits and stores quadratic separation curves over a scatter plot and splits the visible
 * plot into one region for each above/under combination of the curves. Each CurveClass holds three
 * CurvePoints, and its curve is a degree-2 fit through them, refitted in screen pixels on every
 * draw. CurveAreas is the list of curves; its onScreen call fits each curve, may sort them, and
 * builds the regions that draw fills and labels. hasStatisticAt stores the handle or curve under
 * the mouse in the selection fields, and setValue then moves that selection; both act only when
 * editable is set. Curves are read and written as XML and as a semicolon-separated text file.
 */
package se.telsatia.breeze.util.curveseparation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.jblas.Decompose;
import org.jblas.DoubleMatrix;
import org.jblas.Solve;
import org.jblas.ranges.IntervalRange;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.image.RtPixel2D;
import se.telsatia.breeze.common.util.image.RtPixelFloat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.sample.SamplePath;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;

public class CurveSeparationStatisticsInfo extends AbstractStatisticsInfo
{
	/**
	 * setProperties replaces this list with whatever the properties hold under "curveAreas"; with
	 * no such key it becomes null, because Properties.get returns null for a missing key.
	 */
	private CurveAreas curveAreas=new CurveAreas();
	/**
	 * The selection is set by hasStatisticAt, read by setValue and draw, and cleared at the start
	 * of each editable hit test.
	 */
	private CurveClass selectedCurve;
	/**
	 * Plot coordinate of the last drag position on a curve body; setValue moves the curve by the
	 * difference from it and then overwrites it.
	 */
	private double[] selectedCoordinate;
	private CurvePoint selectedPoint;
	/**
	 * When false, hasStatisticAt always returns -1 and setValue does nothing.
	 */
	private boolean editable;
	
	
	@Override
	public void setProperties(Properties prop)
	{
		super.setProperties(prop);
		curveAreas=(CurveAreas) prop.get("curveAreas");
		if(prop.containsKey("editable")) editable=(Boolean) prop.get("editable");
		if(prop.containsKey("selectedCurve")) selectedCurve=(CurveClass) prop.get("selectedCurve");
	}
	
	public CurveSeparationStatisticsInfo()
	{
		
	}
	
	public void adjustMinMax(AbstractAxisLayer axis, int x, double[] minMax)
	{
	}
	
	@Override
	public AbstractSettingsPanel createSettingsPanel()
	{
		return null;
	}

	@Override
	public void calculate(AbstractAxisLayer axis, AbstractDataMatrix data,int x)
	{
		
	}

	@Override
	public void draw(Graphics2D g, AbstractAxisPlot plot, AbstractAxisLayer axis, AbstractDataMatrix data, int layer, double from, double to)
	{
		// The cast requires the plot to be a FloatWindowScatter; any other plot throws
		// ClassCastException.
		FloatWindowScatter win=(FloatWindowScatter) plot;
		AxisRange axx=win.getRange(0, 0);
		AxisRange axy=win.getRange(1, 0);
		// from2 is the screen point of (min x, max y) and to2 that of (max x, min y);
		// CurveClass.onScreen clamps curve y between from[1] and to[1], so it takes from2[1] as
		// the smaller screen y.
		double[] from2=win.translateToScreenDouble(axx.getMin(),axy.getMax());
		double[] to2=win.translateToScreenDouble(axx.getMax(),axy.getMin());
		
		// Curves are re-sorted only when neither axis is zoomed; region order follows curve order,
		// so sorting changes which label each region gets.
		boolean zoomed=axx.hasZoomed() || axy.hasZoomed();
		
		curveAreas.onScreen(win,from2,to2,!zoomed);
		
		
		Font old=g.getFont();
		g.setFont(new Font(old.getFamily(),Font.BOLD,20));
		for (int t = 0; t < curveAreas.areas.size(); t++)
		{
			Area a=curveAreas.areas.get(t);
			Rectangle r=a.getBounds();
			// Empty regions are skipped, but t still counts them, so label A(t+1) stays tied to
			// region index t; with two curves and region 1 empty, the labels are A1, A3 and A4.
			if(r.width!=0 && r.height!=0)
			{
				Color c=RtPerfectSpread.generateColor(t);
				// Alpha 25 out of 255 keeps the fill translucent so the scatter points beneath
				// stay visible.
				g.setColor(new Color(c.getRed(),c.getGreen(),c.getBlue(),25));
				g.fill(a);
				g.setColor(plot.getForeground());
				
				String txt="A"+(t+1);
				int txtWidth=g.getFontMetrics().stringWidth(txt);
				
				RtPixelFloat center=calculateCenter(SamplePath.getShapePixels(a,false));
				
				// The label is drawn one full text width to the left of the pixel mean, so its
				// right edge sits at the region's centre.
				g.drawString(txt, (int) (center.x-txtWidth),  (int)center.y);
			}
		}
		g.setFont(old);
		
		// Any exception stops the drawing of the remaining curves and is logged; the stroke is
		// reset afterwards either way.
		try
		{
			for (CurveClass c : curveAreas)
			{
				g.setStroke(AbstractPaint.stroke);
				drawPoint(g,win,c.p1);
				drawPoint(g,win,c.p2);
				drawPoint(g,win,c.p3);
				
				// Identity comparison: only the exact curve object chosen in hasStatisticAt is
				// drawn dashed gray.
				if(selectedCurve==c)
				{
					g.setStroke(AbstractPaint.dashed2);
					g.setColor(Color.gray);	
				}
				else
				{
					g.setStroke(AbstractPaint.stroke2);
					g.setColor(plot.getAxisColor());
				}
				if(c.path!=null) g.draw(c.path);
			}
		}
		catch (Exception e)
		{
			Logg.error("Cannot draw curve", e);
		}
		g.setStroke(AbstractPaint.stroke);
	}
	
	/**
	 * Returns the mean of the pixel centres, each pixel counted at +0.5; pixels (0,0) and (2,0)
	 * give (1.5, 0.5), and an empty list gives (0,0).
	 */
	private static RtPixelFloat calculateCenter(List<RtPixel2D> pixels)
	{
		if(pixels.isEmpty()) return new RtPixelFloat(0.0F, 0.0F);
		
		int x1=Integer.MAX_VALUE;
		int x2=0;
		int y1=Integer.MAX_VALUE;
		int y2=0;
		float totx=0;
		float toty=0;
		for (RtPixel2D rtPixel2D : pixels)
		{
			if(rtPixel2D.x<x1) x1=rtPixel2D.x;
			if(rtPixel2D.x>x2) x2=rtPixel2D.x;
			if(rtPixel2D.y<y1) y1=rtPixel2D.y;
			if(rtPixel2D.y>y2) y2=rtPixel2D.y;
			
			totx+=rtPixel2D.x+0.5;
			toty+=rtPixel2D.y+0.5;
		}
		return new RtPixelFloat(totx/pixels.size(),toty/pixels.size());
	}

	/**
	 * Draws a 10 by 10 handle centred on the point's screen position, filled gray when it is the
	 * selected point and in the background colour otherwise; nothing is drawn until onScreen has
	 * set screen.
	 */
	private void drawPoint(Graphics2D g,FloatWindowScatter win, CurvePoint p)
	{	
		if(p==selectedPoint) g.setColor(Color.gray);
		else g.setColor(win.getBackground());
		
		if(p.screen!=null)
		{
			int sx=(int) p.screen[0];
			int sy=(int) p.screen[1];
			g.fillRect(sx-5, sy-5, 10, 10);
			g.setColor(win.getForeground());
			g.drawRect(sx-5, sy-5, 10, 10);
		}
		
	}

	@Override
	public void drawInBg(Graphics2D g, AbstractAxisPlot plot, AbstractAxisLayer axis, AbstractDataMatrix data,
			int layer, double from, double to)
	{
	}
	
	/**
	 * Curves are tested in list order: first the three handles, each within a ±5 pixel box around
	 * the mouse, then the curve body within 5 pixels vertically at the mouse x. The first hit
	 * stores the selection and returns 2. The body test uses the screen-space fit left by the last
	 * draw.
	 */
	@Override
	protected int hasStatisticAt(double x, double y, AbstractAxisPlot coordinateTransformer)
	{
		if(editable)
		{
			AxisRange axx=coordinateTransformer.getRange(0, 0);
			AxisRange axy=coordinateTransformer.getRange(1, 0);
			
			// One buffer is reused for all three handle projections of every curve.
			double[] screen=new double[2];
			selectedPoint=null;
			selectedCurve=null;
			selectedCoordinate=null;
			for (CurveClass c : curveAreas)
			{	
				coordinateTransformer.translateToScreenDouble(screen, c.p1.x, c.p1.y, axx, axy);
				if(screen[0]-5<=x && screen[0]+5>=x && screen[1]-5<=y && screen[1]+5>=y)
				{
					selectedPoint=c.p1;
					selectedCurve=c;
					return 2;
				}			
				coordinateTransformer.translateToScreenDouble(screen, c.p2.x, c.p2.y, axx, axy);
				if(screen[0]-5<=x && screen[0]+5>=x && screen[1]-5<=y && screen[1]+5>=y)
				{
					selectedPoint=c.p2;
					selectedCurve=c;
					return 2;
				}		
				coordinateTransformer.translateToScreenDouble(screen, c.p3.x, c.p3.y, axx, axy);
				if(screen[0]-5<=x && screen[0]+5>=x && screen[1]-5<=y && screen[1]+5>=y)
				{
					selectedPoint=c.p3;
					selectedCurve=c;
					return 2;
				}
				
				double poly=c.getY(x);	
				if(poly-5<=y && poly+5>=y)
				{
					// The hit is converted to plot coordinates so that setValue can use it as the
					// drag anchor.
					selectedCoordinate=((FloatWindowPlot2D)coordinateTransformer).getPlotGrid().translateToPlot(x, poly, 0);
					selectedCurve=c;
					return 2;
				}
			}			
		}
		
		
		return -1;
	}

	/**
	 * A selected handle jumps to the new value, clamped into the axis ranges. A selected curve
	 * body moves by the offset from the anchor, and the anchor then follows the mouse; anchor
	 * (1,2) and value (1.5,2) move the curve 0.5 in x, and the next call starts from (1.5,2).
	 */
	@Override
	public void setValue(int mousePushed, double[] value, FloatWindowPlot2D plot, boolean addToList)
	{
		if(editable)
		{
			AxisRange axx=plot.getRange(0, 0);
			AxisRange axy=plot.getRange(1, 0);
			
			if(selectedPoint!=null)
			{
				selectedPoint.setLocation(checkValue(value[0],axx),checkValue(value[1],axy));
			}
			else if(selectedCurve!=null && selectedCoordinate!=null)
			{
				double moveX=(value[0]-selectedCoordinate[0]);
				double moveY=(value[1]-selectedCoordinate[1]);
				// Each of the three point moves fires the callback separately, so one drag step
				// gives three notifications.
				selectedCurve.move(moveX,moveY);
				selectedCoordinate[0]=value[0];
				selectedCoordinate[1]=value[1];
			}
		}
	}
	
	private boolean isMoveInside(CurveClass c,double x, double y, AxisRange axx, AxisRange axy)
	{
		return isMoveInside(c.p1,x,y,axx,axy) && isMoveInside(c.p2,x,y,axx,axy) && isMoveInside(c.p3,x,y,axx,axy);
	}
	
	private boolean isMoveInside(CurvePoint p,double x, double y, AxisRange axx, AxisRange axy)
	{
		double x2=p.x+x;
		double y2=p.y+y;
		return x2>=axx.getMin() && x2<axx.getMax() && y2>=axy.getMin() && y2<axy.getMax();
	}
	
	/**
	 * Clamps into the axis range, both ends inclusive.
	 */
	private double checkValue(double value,AxisRange axis)
	{
		if(value<axis.getMin()) return axis.getMin();
		if(value>axis.getMax()) return axis.getMax();		
		return value;
	}

	@Override
	public void load(MapProperty prop)
	{
	}

	@Override
	public void save(RandomOutputStream out)
	{
	}

	/**
	 * Accepted only for a scatter window whose data tree is a ModelMatrix named "xres" with a
	 * model of zero components; every other case gives false.
	 */
	@Override
	public boolean supportData(DataTreeInterface data)
	{
		if(data instanceof FloatWindowScatter)
		{
			DataTreeInterface dti=((FloatWindowScatter)data).getPlotInit().getDataTreeInterface();
			if(dti instanceof ModelMatrix && dti.toString().equals("xres"))
			{
				AbstractModel v=((ModelMatrix)dti).getModel();
				if(v!=null) return v.getComponentsInt()==0;
				
			}
		}
		return false;
	}

	@Override
	public String toNiceString()
	{
		return "CurveSeparation";
	}
	
	@Override
	public String toString()
	{
		return "[CURVESEPARATION]";
	}

	@Override
	protected int getType()
	{
		return 30;
	}
	
	/**
	 * Three control points define the curve; path and the two areas are screen-space caches
	 * rebuilt by onScreen.
	 */
	public static class CurveClass
	{
		public CurvePoint p1;
		public CurvePoint p2;
		public CurvePoint p3;
		/**
		 * Coefficients from lowest power up, [c0, c1, c2]. After polyfit() they are in data
		 * coordinates; after onScreen they are in screen pixels and replace the data fit.
		 */
		public double[] polyfit;
		
		private GeneralPath path;
		private Area areaAbove;
		private Area areaUnder;
		
		public CurveClass(double x1,double y1,double x2,double y2,double x3,double y3,CurveCallback cb)
		{
			p1=new CurvePoint(this, cb,x1,y1);		
			p2=new CurvePoint(this, cb,x2,y2);
			p3=new CurvePoint(this, cb,x3,y3);
		}
		
		/**
		 * Places the points in steps of a quarter of minx.abs() from minx.min(); with min 0 and
		 * abs 8 the x values are 2, 4 and 6. num 0 rises from the low y end, num 1 falls from the
		 * high end, num 2 is flat at half, and any other num rises gently from about 38 percent.
		 */
		public CurveClass(MinMax minx,MinMax miny,int num)
		{
			
			double p2x=minx.abs().doubleValue()/4;
			double x=minx.min().doubleValue()+p2x;
			
			double p2y;
			double y;
			
			if(num==0)
			{
				p2y=miny.abs().doubleValue()/4;
				y=miny.min().doubleValue()+p2y;
			}
			else if(num==1)
			{
				p2y=-miny.abs().doubleValue()/4;
				y=miny.max().doubleValue()+p2y;
			}
			else if(num==2)
			{
				p2y=0;
				y=miny.min().doubleValue()+miny.abs().doubleValue()/2;
			}
			else
			{
				p2y=miny.abs().doubleValue()/8;
				y=miny.min().doubleValue()+miny.abs().doubleValue()/2.65;
			}
			
			p1=new CurvePoint(this, null,x,y);
			x+=p2x;
			y+=p2y;
			p2=new CurvePoint(this, null,x,y);
			x+=p2x;
			y+=p2y;
			p3=new CurvePoint(this, null,x,y);
			
			
		}
		
		/**
		 * Uses the first three point children; with fewer than three, List.get throws.
		 */
		public CurveClass(Node node)
		{
			List<Node> nodes=XmlParserHelper.getNodeList(node,"point");		
			p1=new CurvePoint(this,nodes.get(0));		
			p2=new CurvePoint(this,nodes.get(1));
			p3=new CurvePoint(this,nodes.get(2));			
		}
		
		public void move(double x,double y)
		{
			p1.Move(x,y);
			p2.Move(x,y);
			p3.Move(x,y);
		}
		
		public Area getArea(boolean above)
		{
			if(above)
				return areaAbove;
			else return areaUnder;
		}
		
		/**Sets the callback functions when a point in the curve is changed.
		 * @param ch the callback function*/
		public void setCallback(CurveCallback ch)
		{
			p1.setCallback(ch);
			p2.setCallback(ch);
			p3.setCallback(ch);
		}
		
		/**Do a 2-grade polyfit function*/
		public void polyfit()
		{
			polyfit = polyfit(new double[]{p1.x,p2.x,p3.x}, new double[]{p1.y,p2.y,p3.y}, 2);
		}
		
		/**
		 * Least squares through QR: A holds powers x^0 to x^degree, R is taken from the QR of A,
		 * and since A R⁻¹ equals Q the result is R⁻¹ Qᵀ b. With three points of distinct x and
		 * degree 2 the curve passes through all three; (0,0), (1,1), (2,4) give [0, 0, 1].
		 */
		public static double[] polyfit(double[] x, double[] y, int degree) {
            DoubleMatrix a = new DoubleMatrix(x.length, degree + 1);
            for (int row = 0; row < a.rows; row++) {
                for (int col = 0; col <= degree; col++) {
                    a.put(row, col, Math.pow(x[row], col));
                }
            }

            DoubleMatrix b = new DoubleMatrix(y);

            DoubleMatrix qr_r=Decompose.qr(a).r;

            DoubleMatrix inverse_r= Solve.pinv(qr_r.get(new IntervalRange(0,degree+1),new IntervalRange(0,degree+1)));

            DoubleMatrix coeffs= inverse_r.mmul( a.mmul(inverse_r).transpose().mmul(b) );

            double[] polyCoeffs = new double[coeffs.rows];
            for (int row = 0; row < coeffs.rows; row++) {
                polyCoeffs[row] = coeffs.get(row);
            }

            return polyCoeffs;
        }
		
		/**
		 * Returns 0 while no fit has been made.
		 */
		public double getY(double x)
		{
			if(polyfit!=null)
				return polyfit[0]+x*polyfit[1]+polyfit[2]*x*x;	
			else return 0;
		}
		
		public boolean isAbove(double x,double y)
		{
			return y>=getY(x);
		}
		public boolean isUnder(double x,double y)
		{
			return y < getY(x);
		}
		
		
		public String toString()
		{
			return "Curve ("+p1+", "+p2+", "+p3+")";
		}

		/**
		 * Projects the points, fits in pixel space, then samples every pixel column from from[0]
		 * to to[0]. Clamping each y into [from[1], to[1]] keeps the path inside the box. areaAbove
		 * closes the path along the from[1] edge and areaUnder along the to[1] edge, so the two
		 * areas together cover the box.
		 */
		public void onScreen(FloatWindowScatter win, double[] from, double[] to)
		{
			p1.onScreen(win);
			p2.onScreen(win);
			p3.onScreen(win);	
			
			// Overwrites any data-space fit, so after a draw getY, isAbove and isUnder take screen
			// coordinates.
			polyfit = polyfit(new double[]{p1.screen[0],p2.screen[0],p3.screen[0]}, new double[]{p1.screen[1],p2.screen[1],p3.screen[1]}, 2);
			
			
			path=new GeneralPath();
			for(double i=from[0]; i<=to[0]; i+=1)
			{
				double y=polyfit[0]+i*polyfit[1]+polyfit[2]*i*i;
				if(y>to[1]) y=to[1];
				if(y<from[1]) y=from[1];
				
				if(path.getCurrentPoint()==null)
					path.moveTo(i, y);
				else path.lineTo(i, y);
			}
			
			GeneralPath pathAbove=(GeneralPath) path.clone();
			pathAbove.lineTo(to[0], from[1]);
			pathAbove.lineTo(from[0], from[1]);
			pathAbove.closePath();
			areaAbove=new Area(pathAbove);
			
			GeneralPath pathUnder=(GeneralPath) path.clone();
			pathUnder.lineTo(to[0], to[1]);
			pathUnder.lineTo(from[0], to[1]);
			pathUnder.closePath();
			areaUnder=new Area(pathUnder);
		}

		
		public void save(Element root)
		{
			Element e=XmlParserHelper.addElement(root, "curve");
			p1.save(e);
			p2.save(e);
			p3.save(e);		
		}
		
		
	}

	/**
	 * Position in data coordinates plus a screen projection cached by onScreen; every location
	 * change goes through setLocation and notifies the callback.
	 */
	public static class CurvePoint
	{
		public double x;
		public double y;
		public double[] screen;
		private CurveCallback callback;
		private final CurveClass curveClass;
		
		public CurvePoint(CurveClass cc, CurveCallback ch,double x,double y)
		{
			this.curveClass=cc;
			this.callback=ch;
			this.x=x;
			this.y=y;
		}
		
		/**
		 * Missing x or y attributes default to 0; no callback is set until setCallback is called.
		 */
		public CurvePoint(CurveClass cc, Node n)
		{
			this.curveClass=cc;
			this.x=XmlParserHelper.getDoubleAttribute(n,"x", 0);
			this.y=XmlParserHelper.getDoubleAttribute(n,"y", 0);
		}
		
		/**Sets the callback function when a point in the curve is changed.
		 * @param cb the callback function*/
		public void setCallback(CurveCallback cb)
		{
			this.callback=cb;
		}
		
		public void setLocation(double x,double y)
		{
			this.x=x;
			this.y=y;
			if(callback!=null) callback.changed(curveClass,this);
		}
		
		/**
		 * Shifts by an offset through setLocation, so the callback fires as for a direct
		 * placement.
		 */
		public void Move(double x,double y)
		{
			setLocation(this.x+x,this.y+y);
		}
		
		@Override
		public String toString()
		{
			return NiceDataFormat.toString(x,3,false)+", "+NiceDataFormat.toString(y,3,false);
		}

		public void onScreen(FloatWindowScatter win)
		{
			screen=win.translateToScreenDouble(x, y);
		}

		public void save(Element root)
		{
			Element e=XmlParserHelper.addElement(root, "point");
			e.setAttribute("x", String.valueOf(x));
			e.setAttribute("y", String.valueOf(y));
		}

		public double[] array()
		{
			return new double[] {x,y};
		}
	}

	
	/**
	 * After onScreen with n curves, areas holds 2^n regions; with no curves it is empty.
	 */
	public static class CurveAreas extends ArrayList<CurveClass>
	{	
		public List<Area> areas=new ArrayList<>();
		private double minScreenX;
		/**
		 * Orders by y at the left screen edge, highest value first; since the fit is then in
		 * screen pixels, the first curve is the lowest on screen.
		 */
		private final CurveComparator compatrator=new CurveComparator();
		
		public CurveAreas()
		{
			
		}
		
		public CurveAreas(File f)
		{
			load(f);
		}
		
		/**
		 * The first field is the row label and is dropped; "X1;1.0;2.0;3.0" gives [1.0, 2.0, 3.0].
		 */
		private static double[] parseArray(String line)
		{
			String[] a=line.split(";");
			double[] out=new double[a.length-1];
			for (int t = 1; t < a.length; t++)
			{
				out[t-1]=RtDataFormat.toNumber(a[t]);
			}
			return out;
		}
		
		public CurveAreas(Node n)
		{
			super();
			if(n!=null)
			{
				List<Node> list=XmlParserHelper.getNodeList(n, "curves");
				if(list.size()>0)
				{
					for (Node node : XmlParserHelper.getNodeList(list.get(0), "curve"))
					{
						add(new CurveClass(node));
					}
				}
			}
		}
	
		/**Sets the callback functions when a point in the curve is changed.
		 * <br>In other words, assigns the callback function to all curves.
		 * @param ch the callback function*/
		public void setCallback(CurveCallback ch)
		{
			for (CurveClass c : this)
			{
				c.setCallback(ch);
			}
		}

		
		/**Returns the index of the area that contains a point in the graph.
		 * @param x the x coordinate
		 * @param y the y coordinate
		 * @return the area index
		 */
		public int getArea(double x,double y)
		{
			int size=size();
			if(size>0)
			{
				// Area index counting follows createAreaRecursive: each curve is one bit, the first
				// curve the highest, set when the point lies under it. With 2 curves: above both
				// gives 0, above the first and under the second gives 1.
				int principalArea=get(0).isAbove(x, y) ? 0 : 1<<(size-1);	
				for(int p=1; p<size; p++)
				{
					if(get(p).isUnder(x, y))
						principalArea+=1<<(size-1-p);
				}
				return principalArea;
			}
			else return 0;
		}
		
		
		private class CurveComparator implements Comparator<CurveClass>
		{
			@Override
			public int compare(CurveClass o1, CurveClass o2)
			{
				return Double.compare(o2.getY(minScreenX), o1.getY(minScreenX));
			}
		}
		
		/**
		 * minScreenX must be set and every curve refitted before sorting, because the comparator
		 * reads both.
		 */
		public void onScreen(FloatWindowScatter win, double[] from, double[] to, boolean sortCurves)
		{
			minScreenX=from[0];
			for (CurveClass cs : this)
			{
				cs.onScreen(win, from, to);
			}			
			
			if(sortCurves) sort(compatrator);
		
			areas.clear();
			if(size()>0)
			{
				boolean[] used=new boolean[size()];		
				createAreaRecursive(0,used);
			}
		}
		
		/**Builds one area for every above/under combination of the curves.*/
		private void createAreaRecursive(int depth,boolean[] used)
		{
			if(depth==used.length)
			{
				Area a=new Area(get(0).getArea(used[0]));
				for(int t=1; t<used.length; t++)
					a.subtract(get(t).getArea(!used[t]));

				areas.add(a);
			}
			else
			{
				used[depth]=true;
				createAreaRecursive(depth+1,used);
				used[depth]=false;
				createAreaRecursive(depth+1,used);				
				
			}
		}

		/**Do a 2-grade polyfit on each curve*/
		public void polyfit()
		{
			for (CurveClass c : this)
			{
				c.polyfit();
			}
		}
		
		public void save(Element root)
		{
			Element e=XmlParserHelper.addElement(root, "curves");
			for (CurveClass c : this)
			{
				c.save(e);
			}
		}
		
		/**
		 * Writes two lines per curve, an X row and a Y row such as "X1;0.5;1.0;1.5", in the layout
		 * load reads back. An IOException is printed, not thrown.
		 */
		public void save(File f)
		{
			try
			{
				PrintWriter out=new PrintWriter(f);			
				for(int t=0; t<size(); t++)
				{
					CurveClass c = get(t);
					if(t>0) out.println();
					out.print("X"+(t+1));
					out.print(";");
					out.print(c.p1.x);
					out.print(";");
					out.print(c.p2.x);
					out.print(";");
					out.print(c.p3.x);
					out.println();
					out.print("Y"+(t+1));
					out.print(";");
					out.print(c.p1.y);
					out.print(";");
					out.print(c.p2.y);
					out.print(";");
					out.print(c.p3.y);				
				}
				out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Appends to the list and reads lines in pairs, so the file needs an even number of lines,
		 * each with at least three numbers after the label. An IOException is rethrown unchecked.
		 */
		public void load(File f)
		{
			try
			{
				List<String> list=Files.readAllLines(f.toPath());
				
				for(int t=0; t<list.size(); t+=2)
				{
					double[] x=parseArray(list.get(t));
					double[] y=parseArray(list.get(t+1));
					add(new CurveClass(x[0],y[0],x[1],y[1],x[2],y[2],null));
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
	
	/**The interface to implement if changes in the curve is to be made.*/
	public interface CurveCallback
	{
		public void changed(CurveClass c,CurvePoint changedPoint);
	}

	
}
