package se.telsatia.map.plot.axisplot.plot2D.pie;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlotRadius2D;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;

/**
* Pie plot 2D positioned on dynamic float window.<p>
* Keep information about
* - PlotGrid<br>
* - Selection<br>
* - LayersPanel.RootNode<br>
* - Mouse trigged tooltip.<br>
*/
public class FloatWindowPie extends FloatWindowPlotRadius2D {
	
// ***************************************************************************
// * Constructors.    
// ***************************************************************************

    /**
	 * @param wind
     * @param init the current plot general setup
     * @param tlx top coordinates
     * @param tly
     * @param brx bottom coordinates
     * @param bry
    */
    public FloatWindowPie(AbstractPlotBaseWindow wind,PlotInit init,double tlx,double tly,double brx,double bry) {
        super(wind,init,tlx,tly,brx,bry);
    }

	 /**
    * Create a plot from a file
	  * @param rin the selected file input stream
	  * @param prop
    */
   public FloatWindowPie(RandomInputStream rin,MapProperty prop) throws IOException {
        super(rin,prop);
    }

// ***************************************************************************
// * Implemented abstract functions.
// ***************************************************************************

    @Override
    public byte getTreeType() {
        // Tree type identifier reported for pie plots.
        return 10;
    }

    /**
    * @param pinit general plot information
    * @param lid the layer id
    * @return a specific layer for this plot type.
    */
    public AbstractAxisLayer createLayer(PlotInit pinit,int lid) {
    	return new PieLayer(this,pinit,null,null,lid);
    }

    /**
    * Select data nearest to the screen (x,y) position.
    * @param x current mouse or screen position.
    * @param y
    */
    public void selectNnearest(int x,int y) {
    }


   /**
    * @param dim the dimension.
    * @param axis the axis.
    * @return the fixed data range of the pie.
    */
	public double[] getMinmax(int dim,int axis) {
		// The unit circle plus a 0.5 margin on each side, so there is room for the labels drawn at
		// radius 1.1.
		return new double[]{-1.5,1.5};
	}


    /**
    * Return the String containing the selected data.<br>
    * Subclass must override this function to complete the information.
    * The string is restrained to a limited number of lines
    * @param layer the current plotted data layer
    * @param x current mouse position or a corresponding screen aposition.
    * @param y
    * @return the corresponding information
    */
    public String getInfoAtCords(AbstractAxisLayer layer,int x,int y) {

        // A null layer falls back to the first layer.
        if (layer == null)
            layer = getLayer(0);
        ZoneLeaf zone = getLeafAtIndex(layer,x,y);
        StringBuilder buf = new StringBuilder(20);
        // Type 0 leaves are pie slices; other types only show their raw first and second values.
        if (zone != null && zone.getType() == 0) {
            PieLayer pname = (PieLayer)layer;
            buf.append(layer).append("\n");
            String cmt = layer.getComment(zone);
            if (cmt != null)
                buf.append(cmt).append("\n");
            int nl = layer.getDescriptionCount();
            for (int i = 0; i < nl; i++) {
                String kw = layer.getDescriptionTitle(i);
                String desc = layer.getDescription(i,zone);
                buf.append(kw).append(": ");
                buf.append(desc).append("\n");
            }
            double value = zone.getValue((byte) 0);
            // The percentage relies on the layer sum computed in ComboBoxPie; a zero sum gives a
            // non-finite value.
            double pct = 100*value/pname.getSum();
            buf.append("Value: ").append(NiceDataFormat.toString(value)).append("\n");
            buf.append("Size: ").append(NiceDataFormat.toString(pct,4)).append("%\n");
        } else if (zone != null) {
            buf.append("X: ").append(NiceDataFormat.toString(zone.getValue((byte) 0))).append("\n");
            buf.append("Y: ").append(NiceDataFormat.toString(zone.getValue((byte) 1))).append("\n");
        }
        return buf.toString();
     }

    @Override
    protected void translateToScreenInt(int [] pos,ZoneLeaf zone) {

        // Places the position at the middle angle of the slice on the unit circle, for example 90
        // to 180 degrees giving (cos 135, sin 135).
        ArrayList<PieChart.Slice> slices = ((PieChart)plotGround).slices;
        for (PieChart.Slice slice : slices) {
            if (slice.getLeaf() == zone) {
                // Arc angles are in degrees and are converted to radians for cos and sin.
                double angle = slice.getAngleStart()+ (0.5*slice.getAngleExtent());
                plotGround.translateToScreenInt(pos,Math.cos(angle*Math.PI/180),Math.sin(angle*Math.PI/180),0);
                return;
            }
        }
    }

// *********************************************************************
// * Abstract functions to implement in subclass.
// *********************************************************************


    /**
    * Create the appropriate plot ground.<br>
    * Subclass should provide a specific ground.
    */
    protected FloatWindowPlot2D.PlotGrid createPlotGround() {
        return new PieChart(0,0,Color.white);
    }


    /**
    * @return true if this type of gragh must have data bounded by the screen.
    */
    protected boolean mustBeBoundedInSelection() {
        return false;
    }


   /**
    * Nothing to prepare before painting.
    * @param gd the xor mode graphic device
    * @param dimWidth to scale shape if any and adjust line size. (usually 1)
    */
    protected void preparePaint(Graphics2D gd,double dimWidth) {
    }


    /**
    * @param zone the leaf to describe
    * @return formated String for tooltip display.
    */
    protected String getToolTip(ZoneLeaf zone) {
        // Only type 0 leaves, which are slices, get a tooltip.
        if (zone == null || zone.getType() != 0)
            return null;
        PieLayer pname = (PieLayer)zone.getLayer();
        StringBuilder buf = new StringBuilder();
        buf.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
        buf.append("<tr><th colspan=\"2\">").append(pname).append("</th></tr>");
        String cmt = pname.getComment(zone,"<br>");
        if (cmt != null)
            buf.append("<tr><td colspan=\"2\">").append(cmt).append("</td></tr>");
        int nl = pname.getDescriptionCount();
        for (int i = 0; i < nl; i++) {
            String kw = pname.getDescriptionTitle(i);
            String desc = pname.getDescription(i,zone);
            buf.append("<tr><td>").append(kw).append(":</td><td>");
            buf.append(desc).append("</td></tr>");
        }
        double value = zone.getValue((byte) 0);
        // Same percentage as getInfoAtCords: 100 times the value divided by the layer sum.
        double pct = 100*value/pname.getSum();
        buf.append("<tr><td>Value:</td><td>").append(NiceDataFormat.toString(value)).append("</td></tr>");
        buf.append("<tr><td>Size:</td><td>").append(NiceDataFormat.toString(pct,4)).append("%</td></tr>");
        buf.append("</table></html>");
        return buf.toString();
    }

// *********************************************************************
// * Pie base ground objects.
// *********************************************************************

    private class PieChart extends PlotRadiusGrid {
    

       /**
       * Sub arc.
       */ 
        private class Slice extends Arc2D.Double {
            /**
             * The leaf is kept even when no arc is set, so lookups by leaf still find the slice.
             */
            private final ZoneLeaf zone;
            public Slice(double ox,double oy,double width,double height,ZoneLeaf zone,double angleStart,double ax) { 
                this.zone = zone;
                double value = zone.getValue((byte) 0);
                // Non-positive values leave the arc at its default empty shape; ax*value turns the
                // value into degrees.
                if (value > 0)
                    setArc(ox,oy,width,height,angleStart,ax*value,Arc2D.PIE);
            }

            /**
            * @return the end position for this slice.
            */
            public double getAngleEnd() { return getAngleStart()+getAngleExtent(); }

            /**
            * @return the corresponding leaf.
            */
            public ZoneLeaf getLeaf() { return zone; }
        }

        protected BasicStroke selStroke = new BasicStroke(2f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_MITER,10);
        protected ArrayList<Slice> slices = new ArrayList<Slice>();

    /**
    * Create a specific graph.
    * @param cx center X in world space.
    * @param cy center Y in world space.
    * @param col the grid color
    */
       public PieChart(double cx,double cy,Color col) {
            super(col,cx,cy);
        }

       /**
     * @param c0 first coordinate
     * @param c1 second coordinate
     * @param mustBeBounded if true avoid selecting outside rectangle.
     * @return all leaf belonging to this rectangle from the data coordinates.
     */
        public LinkedList<ZoneLeaf> collectRectangleFromData(double[] c0,double[] c1,boolean mustBeBounded) {
            // Squared distances of the four rectangle corners from the centre; if all exceed 1,
            // the rectangle lies fully outside the unit circle.
            double n0 = c0[0]*c0[0]+c0[1]*c0[1];
            double n1 = c1[0]*c1[0]+c1[1]*c1[1];
            double n2 = c0[0]*c0[0]+c1[1]*c1[1];
            double n3 = c1[0]*c1[0]+c0[1]*c0[1];
            LinkedList<ZoneLeaf> zones = new LinkedList<ZoneLeaf>();
            if (n0 > 1 && n1 > 1 && n2 > 1 && n3 > 1) {
                // selection completely outside the circle.//
                return zones;
            }
            else if (plotAxisLayerPanel.visibleMainLayers() <= 0) {
                return zones;
            }
            else if (c0[0]*c1[0]<0 && c0[1]*c1[1]<0) {
                 int nl = plotAxisLayerPanel.getMainLayerCount();
                // Take all layers.
                for (int l = 0; l < nl; l++) {
                    PieLayer gd = (PieLayer)plotAxisLayerPanel.getMainLayer(l);
                    if (!gd.isLayerReady() || !gd.isLayerVisible())
                        continue;
                    List list = gd.getRootList();
                    for (int i = 0; i < list.size(); i++) {
                        ZoneLeaf zone = (ZoneLeaf)list.get(i);
                        // The filter matches calculateSlices so that only drawn slices can be
                        // selected.
                        if (zone.getLayer() != gd || zone.isMissing() || zone.getValue((byte) 0) <= 0)
                            continue;
                        zones.add(zone);
                    }
                }
                 return zones;
            }
            // In other cases the selection is the slice whose angular span contains the rectangle
            // centre's angle, normalised to 0..360.
            double [] cnt = new double[] {0.5*(c0[0]+c1[0]),0.5*(c0[1]+c1[1])};
            double current = 180/Math.PI*Math.atan2(cnt[1],cnt[0]);
            if (current < 0)
                current += 360;
            for (Slice slice : slices) {
                if (slice.getAngleStart() <= current && slice.getAngleEnd() >= current)
                    zones.add(slice.getLeaf());
            }
            return zones;
        }


        /**
         * @param mx mouse stared x position.
         * @param my mouse stared y position.
         * @param dx mouse delta x position.
         * @param dy mouse delta y position.
         * @param mustBeBounded if true avoid selecting outside rectangle.
         * @param method the rubberband type.
         * @return all leaf belonging to this rectangle from the screen coordinates.
         */

     @Override
      public LinkedList<ZoneLeaf> collectRectangleFromScreen(int mx,int my,int dx,int dy,boolean mustBeBounded,AbstractRubberband.RubberType method) {
          LinkedList<ZoneLeaf> zones = new LinkedList<ZoneLeaf>();
          for (Slice slice : slices) {
              if (slice.intersects(mx,my,dx,dy))
                  zones.add(slice.getLeaf());
          }
          return zones;
      }

		/**
		* Draw this grid to screen.
		* @param gd the graphic device to use.
		* @param flg an bit control flag
		*   <li>1 paint the grid and the slices with their labels<br>
		*   2 paint the selected slices<br>
		* @param dim the current grid dimension ( 1/No default zooming)
		*/
      public void paint(Graphics2D gd,byte flg,double dim) {

          // Slices are rebuilt on every paint so they follow the current screen transform and
          // layer data.
          calculateSlices();

          // Bit 1 draws the grid, labels and filled slices; without it, painting only happens when
          // there is a selection.
          boolean text = (flg&1) == 1;
          if (text)
            super.paint(gd,flg,dim,0,8,true);
          else if (selectionList.isEmpty())
              return;

          if (plotAxisLayerPanel.visibleMainLayers() <= 0)
              return;

          AxisRange xax = FloatWindowPie.this.getRange(0,0);
          AxisRange yax = FloatWindowPie.this.getRange(1,0);
          int [] pl = translateToScreenInt(xax.getMin(),yax.getMin());
          int [] pr = translateToScreenInt(xax.getMax(),yax.getMax());
          // set clip.//
          gd.setClip(pl[0],pr[1],pr[0]-pl[0],pl[1]-pr[1]);
          boolean selected = (flg&2) == 2;
          for (Slice slice : slices) {
              ZoneLeaf zone = slice.getLeaf();
              double angleStart = slice.getAngleStart();
              double angleExtent = slice.getAngleExtent();
              boolean doFill = false;
              if (selected && zone.isSelected()) {
                  gd.setColor(Color.black);
                  gd.setStroke(selStroke);
                  gd.draw(slice);
                  gd.setColor(selectionColor);
                  doFill = true;
              }
              else if (text) {
                  String txt = zone.getDescription();
                  if (txt.length() > 0) {
                    gd.setColor(Color.black);
                    double arc = (angleStart+angleExtent*0.5)*Math.PI/180; // in radians.//
                    double x = Math.cos(arc);
                    double y = Math.sin(arc);
                    int [] p0 = translateToScreenInt(x,y);
                    int [] p1 = translateToScreenInt(x*1.1,y*1.1);
                    gd.drawLine(p0[0],p0[1],p1[0],p1[1]);
                    AffineTransform U = gd.getTransform();
                    gd.translate(p1[0],p1[1]);
                    // The angle is negated because screen y points down while the pie angles run
                    // counterclockwise.
                    arc = -arc;
                    int offset = 0;
                    // labels on the left half are flipped to stay readable.//
                    if (-arc > 0.5*Math.PI && -arc < 1.5*Math.PI) {
                        offset -= gd.getFontMetrics().stringWidth(txt);
                        arc += Math.PI;
                    }
                    gd.rotate(arc);
                    gd.drawString(txt,offset,0);
                    // The saved transform is restored so that later slices are not translated or
                    // rotated.
                    gd.setTransform(U);
                  }
                  gd.setColor(zone.getColor());
                  doFill = true;
              }
              if (doFill) {
                  gd.fill(slice);
                  gd.setColor(Color.black);
                  gd.draw(slice);
              }
       }
    }

    /**
     * Create the list of slices.
     */
    private void calculateSlices() {
        slices.clear();
        int nl = plotAxisLayerPanel.visibleMainLayers();
        if (nl <= 0)
            return;
        int [] center = translateToScreenInt(0,0);
        int [] corner = translateToScreenInt(1,1);
        // The pie spans the screen distance between world (0,0) and (1,1), doubled to give the
        // circle's bounding box.
        int width = 2*Math.abs(corner[0]-center[0]);
        int height = 2*Math.abs(corner[1]-center[1]);
        int x = center[0]-(width/2);
        int y = center[1]-(height/2);
        // Each visible layer gets an equal share of the circle; with 2 layers, each gets 180
        // degrees divided by its own sum.
        double dim = 360.0/nl;
        double angle = 0;
        // nl is reused here as the total layer count; hidden or not-ready layers are skipped in
        // the loop.
        nl = plotAxisLayerPanel.getMainLayerCount();
        for (int l = 0; l < nl; l++) {
            PieLayer pname = (PieLayer)plotAxisLayerPanel.getMainLayer(l);
            if (!pname.isLayerReady() || !pname.isLayerVisible())
                continue;
            double sum = pname.getSum();
            // Layers with a zero or negative sum are skipped, which also avoids a division by
            // zero.
            if (sum <= 0)
                continue;
            double ax = dim/sum;
            List list = pname.getRootList();
            for (int i = 0; i < list.size(); i++) {
                ZoneLeaf zone = (ZoneLeaf)list.get(i);
                if (zone.getLayer() != pname || zone.isMissing() || !(zone.getValue((byte) 0) > 0))
                    continue;
                Slice slice = new Slice(x,y,width,height,zone,angle,ax);
                slices.add(slice);
                // Slices are placed one after another, each starting where the previous one ended,
                // even across layer boundaries.
                angle = slice.getAngleEnd();
            }
        }
    }
    }
    
}
