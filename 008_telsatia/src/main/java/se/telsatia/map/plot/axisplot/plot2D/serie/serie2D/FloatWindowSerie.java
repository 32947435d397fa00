/*
 * Draws a bar chart of layer values per index, one slot per index, with visible main layers either
 * side by side or piled into one stacked bar. getMinmax builds the axis ranges, and for stacked
 * charts it fills the per-position sums sum_min_yc and sum_max_yc, which paint then uses as the
 * stacking base. preparePaint fills serieList with X-axis label positions and sets the text scale,
 * and PlotXserieAxis.paint draws those labels rotated. PlotSerie paints the bars and keeps the
 * pixel slot width sw that its hit test, point translation and getPointAtCordsAt reuse. The
 * percent, stacked and sum settings are written by SaveProperty under the keys the stream
 * constructor reads.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.serie2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.serie.AbstractFloatWindowSerie;
import se.telsatia.map.plot.axisplot.plot2D.serie.AbstractSerieLayer;

public class FloatWindowSerie extends AbstractFloatWindowSerie{

    /**
     * When set, the y range is fixed to -0.1..1.1, and stacked bars are divided by the span of
     * their column.
     */
    private boolean percent=false;
    /**
     * When set, all layers share one slot per index and pile up; otherwise each visible main layer
     * gets its own slice of the index width.
     */
    private boolean stacked=false;
    
    /**
     * Sum of the negative values at each position across visible ready layers, rebuilt by
     * getMinmax for the y axis when stacked. It is indexed by position in the zone list, not by
     * primary index, and sum_max_yc holds the positive sums the same way.
     */
    private double[] sum_min_yc=null;
    private double[] sum_max_yc=null;
    
    /**
     * drawnumber writes each bar's value inside it, and drawpercent switches that text to a share
     * of the total; both are set only through setDrawnumber and are not saved.
     */
    private boolean drawnumber=false;
    private boolean drawpercent=false;
    
    public FloatWindowSerie(AbstractPlotBaseWindow plotSerieWind,
            PlotInit init, double x, double y, double width, double height){
        super(plotSerieWind,init,x,y,width,height);
    }

    @Override
    public AbstractAxisLayer createLayer(PlotInit init, int layerId) {
        return new SerieLayer(this,init, null, null, layerId);
    }

    /**
     * percent has no default here, while stacked defaults to false and the sums may come back
     * null, in which case paint draws unstacked until getMinmax recomputes them.
     */
    public FloatWindowSerie(RandomInputStream is, MapProperty prop) throws IOException {
        super(is,prop);
        
        percent=prop.getPropertyBoolean("perc");
        stacked=prop.getPropertyBoolean("stacked", false);
        sum_min_yc=prop.getPropertyDoubleArray("sum_min", null);
        sum_max_yc=prop.getPropertyDoubleArray("sum_max", null);
    }

    @Override
    protected void preparePaint(Graphics2D g2d,double textRelative) {
        TickInfo tick;
        double maxWidth=0;
        // Starting at 1 gives a defined scale when there is no X axis or no visible layer.
        textXaxisRelative=1;
        
        if(plotAxisLayerPanel.getLayerCount()>0 && plotAxisLayerPanel.getLayerAtIndex(0) instanceof SerieLayer){
            SerieLayer layer=(SerieLayer) plotAxisLayerPanel.getLayerAtIndex(0);
            if(layer!=null){
                g2d.setFont(layer.getLabelFont());
            }
        }else{
            g2d.setFont(AxisFont);
        }
        FontMetrics fm=g2d.getFontMetrics();
        int w, next_free;
        //ticker will do main text-size calc in X-axis because of skipping and so on
        if(plotXaxis!=null){
            int layerCount=plotAxisLayerPanel.getLayerCount();
            int vis = plotAxisLayerPanel.visibleMainLayers();
            double nr=0;
            serieList.clear();
            if(vis>0){
                // sw is pixels per x unit, split among visible layers when not stacked; for
                // example a 400 px plot over a range of 10 gives 40 px, or 20 px per bar with two
                // layers.
                double sw = plotGround.getWidth() / getRange(0,0).getAbs();
                if(!stacked){
                    sw/=vis;
                }
                // A new label is allowed only every skip_label_width slots, so labels stay about
                // 20 px apart; sw = 4 gives 5, and any sw of 20 or more gives 1.
                int skip_label_width = Math.max((int)(20 / sw),1);
                
                next_free=-1;
                for (int i = 0; i < layerCount; i++) {
                    AbstractSerieLayer layer = (AbstractSerieLayer) plotAxisLayerPanel.getLayerAtIndex(i);
                    
                    if (layer!=null && layer.isLayerVisible() && layer.isLayerReady() && !layer.isSubLayer()) {
                        // When every slot can take a label, each layer restarts the free position;
                        // otherwise next_free carries over, so later layers skip labels that would
                        // overlap earlier ones.
                        if(skip_label_width==1)next_free=-1;
                        List<ZoneLeaf> list = layer.getRootList();
                        for (int j = 0; j < list.size(); j++) {
                            ZoneLeaf zone = list.get(j);
                            if(zone.isVisibleAndNotMissing()){

                                double y = zone.getValue((byte)1);
                                int x = zone.getPrimaryIndex();
                                double[] d = plotGround.translateToScreenDouble(x, y, 0);
                                // nr counts the visible main layers already handled, so the label
                                // moves right by nr slots plus one to this layer's bar.
                                d[0]+=sw*nr+sw;

                                if(d[0]>=next_free){
                                    String name = zone.getDescription();
                                    // Stacked charts label by 1-based index and use only the first
                                    // qualifying layer, because of the break below.
                                    if(stacked){
                                        name=""+(zone.getPrimaryIndex()+1);
                                    }
                                    tick=new TickInfo(d[0], name);

                                    serieList.add(tick);

                                    w=fm.stringWidth(name);
                                    if(maxWidth<w)maxWidth=w;
                                    next_free = (int)(d[0] + skip_label_width*sw);
                                 }
                            }
                        }
                        if(stacked)break;
                        nr++;
                    }
                }
                // The text height may fill 90% of the slot width; for example sw = 20 with a 14 px
                // font gives about 1.29. The longest label must also fit into 90% of the axis
                // height after a 5*textRelative margin, and the result never drops below 0.90.
                textXaxisRelative=(sw*0.9)/fm.getHeight();
                //use of cordsLayer includes some 5 pixels of margin because of that
                double divider=(plotXaxis.getHeight()-5*textRelative)*0.9/maxWidth;
                if(textXaxisRelative>divider){
                    textXaxisRelative=divider;
                }
                if(textXaxisRelative<0.90)textXaxisRelative=0.90;
            }
        }
        // The field is then lowered further to fit Y labels, capped by the caller's value, and
        // finally raised to at least 1.2.
        this.textRelative=textXaxisRelative;
        
        if(plotYaxis!=null){
            maxWidth=0;
            List<TickInfo> list = getRange(1,0).getTickList();
            synchronized(list){
                for (int i = 0; i< list.size() ; ++i) {
                    tick = list.get(i);
                    double width=fm.stringWidth(tick.text);
                    if(maxWidth<width)maxWidth=width;
                }
            }
            //use of cordsLayer includes some 5 pixels of margin because of that
            double divider=(plotYaxis.getWidth()-5*textRelative)*0.97/maxWidth;
            if(this.textRelative>divider)this.textRelative=divider;
        }
        if(this.textRelative>textRelative)this.textRelative=textRelative;
        if(this.textRelative<1.2)this.textRelative=1.2;
    }
    

    @Override
    protected float getBlackBorderSize(){
        return 1f;
    }
    @Override
    protected float getWhiteBorderSize(){
        return 0;
    }
    
    @Override
    public synchronized double[] getMinmax(int axis_int, int zone_int) {
        double[] mima={0,0};
        if(plotAxisLayerPanel==null)return mima;
        // y axis
        if(axis_int==1){
            // The sums are rebuilt on every call from newly allocated, zero-filled arrays. Each
            // visible ready layer, sub layers included, adds at position j. For example, values 3
            // in one layer and 4 and -2 in others at position 0 give a max of 7 and a min of -2.
            if(stacked){
                sum_min_yc=null;
                sum_max_yc=null;
                int layerCount=plotAxisLayerPanel.getLayerCount();
                for (int i = 0; i < layerCount; i++) {
                    AbstractSerieLayer layer=(AbstractSerieLayer)plotAxisLayerPanel.getLayerAtIndex(i);
                    if(layer!=null && layer.isLayerVisible() && layer.isLayerReady()){
                        if(layer.getZoneList()==null)continue;

                        LeafList zoneList = layer.getZoneList();
                        if(sum_min_yc==null || sum_min_yc.length!=zoneList.size()){
                            sum_min_yc=new double[zoneList.size()];
                            sum_max_yc=new double[zoneList.size()];
                        }
                        for (int j = 0; j < zoneList.size(); j++) {
                            double y = zoneList.get(j).getValue((byte)1);
                            if(y<0){
                                sum_min_yc[j]+=y;
                            }else{
                                sum_max_yc[j]+=y;
                            }
                        }
                    }
                }
            }
            // The fixed percent range is returned only after the sums are refreshed, because
            // stacked percent painting divides by them.
            if(percent){
                mima[1] = 1.1;
                mima[0] = -.1;
                return mima;
            }
            // The overall range covers the smallest negative and largest positive column sums; for
            // example min sums {-2,0} and max sums {7,5} give {-2,7}. The minimum is held at or
            // below 0 so bars start from zero.
            if(stacked && sum_min_yc!=null){
                boolean first=true;
                for (int i = 0;  i< sum_min_yc.length; ++i) {
                    if(first){
                        mima[0] = sum_min_yc[i];
                        mima[1] = sum_max_yc[i];
                        first=false;
                        continue;
                    }
                    if(mima[0] > sum_min_yc[i]) mima[0] = sum_min_yc[i];
                    if(mima[1] < sum_max_yc[i]) mima[1] = sum_max_yc[i];
                }
                mima[0]=Math.min(mima[0], 0.0);
            }else{
                // Unstacked charts take the superclass range, widened so that it always contains
                // 0.
                mima = super.getMinmax(axis_int, 0);
                mima[0] = mima[0] > 0 ? 0 : mima[0];
                mima[1] = mima[1] < 0 ? 0 : mima[1];
            }
            return mima;
        }
        
        // The x range runs from the smallest first primary index to the largest last primary
        // index, taken from the first and last elements of each zone list. For example pMin 0 and
        // pMax 9 with two layers gives 0.25..10.25, and stacked gives 0.5..10.5.
        int visibleLayers = plotAxisLayerPanel.visibleMainLayers();
        if(visibleLayers==0)return mima;
        
        int pMin=0;
        int pMax=0;
        ZoneLeaf first;
        ZoneLeaf last;
        boolean first_tmp=true;
        LeafList zoneList;;
        int layerCount=plotAxisLayerPanel.getLayerCount();
        for (int i = 0; i <  layerCount; i++) {
            AbstractSerieLayer layer=(AbstractSerieLayer)plotAxisLayerPanel.getLayerAtIndex(i);
            if(layer!=null && layer.isLayerVisible() && layer.isLayerReady()){
                zoneList = layer.getZoneList();
                if(zoneList==null || zoneList.size()<=0)continue;
                first = zoneList.get(0);
                last = zoneList.get(zoneList.size()-1);
                if(first_tmp || first.getPrimaryIndex() < pMin) pMin = first.getPrimaryIndex();
                if(first_tmp || last.getPrimaryIndex() > pMax) pMax = last.getPrimaryIndex();
                first_tmp=false;
            }
        }
        double w=stacked?1:visibleLayers;
        mima[0] = pMin + (1.0 / (w*2.0));
        mima[1] = pMax + 1 + (1.0 / (w*2.0));
        return mima;
    }
    
    @Override
    public byte getTreeType() {
        return 3;
    }

    /**
     * Draws the ticks collected in serieList by preparePaint, so its labels reflect the last
     * preparePaint call.
     */
    protected class PlotXserieAxis extends FloatWindowPlot2D.PlotXaxis{

        public PlotXserieAxis(final Color color, final double x, final double y){
            super(color, x, y);
        }
        @Override
        public void SaveProperty(RandomOutputStream r) throws IOException {
        }

        @Override
        public void paint(Graphics2D g2d, byte flag,final double dpiScale) {
            if(!serieList.isEmpty()){
                Iterator it = serieList.iterator();
                
                if(plotAxisLayerPanel.getLayerCount()>0 && plotAxisLayerPanel.getLayerAtIndex(0) instanceof AbstractSerieLayer){
                    AbstractSerieLayer layer=(AbstractSerieLayer)plotAxisLayerPanel.getLayerAtIndex(0);
                    g2d.setFont(layer.getLabelFont());
                }else{
                    g2d.setFont(AxisFont);
                }
                
                g2d.setStroke(axisStroke);
                Color gridColor=getGridColor();
                Color textColor=getAxisColor();
                while(it.hasNext()){
                    TickInfo tick = (TickInfo)it.next();
                    int x_dim = (int)tick.pos;
                    // Only ticks strictly inside the plot's horizontal span are drawn.
                    if(x_dim>plotGround.getOrigoX() && x_dim<plotGround.getOrigoX()+plotGround.getWidth()){

                        Line2D.Double line=new Line2D.Double(x_dim,origoY + 3*dpiScale, x_dim, origoY);
                        g2d.setColor(gridColor);
                        g2d.draw(line);
                        g2d.setColor(textColor);
                        AffineTransform atsave = g2d.getTransform();
                        // Each label starts 5*dpiScale below the axis and is turned a quarter
                        // turn. The saved transform is restored after every label so translations,
                        // rotations and scales do not build up.
                        g2d.translate(x_dim, origoY + (5*dpiScale));
                        g2d.rotate(Math.PI/2);
                        
                        // On macOS the label goes through IniManager.drawImageString with the
                        // scale, not through a scaled drawString.
                        if(IniManager.isMacOS()){
                            IniManager.drawImageString(g2d, tick.text,textColor,textRelative);
                        }else{
                            g2d.scale(textRelative, textRelative);
                            g2d.drawString(tick.text, 0, 0);
                        }
                        g2d.setTransform(atsave);
                    }
                }
                g2d.setPaint( Color.black );
            }
        }
    
    }
    
    /**
     * Plot ground that paints the bars. sw keeps the pixel slot width of the last paint, so the
     * hit test, point translation and getPointAtCordsAt work with 0 until the first paint.
     */
    private class PlotSerie extends FloatWindowPlot2D.PlotGrid{
        private double sw;

        public PlotSerie(double x, double y, Color color) {
            super(color,x,y);
        }

        @Override
        public void paint(Graphics2D g2d, byte flag,final double dpiScale) {
            double[] origoPoint=new double[2];
            translateToScreenDouble(origoPoint, 0, 0, 0);
            // flag bits: 1 = full paint, 2 = selection marks, 4 = statistics, 0x20 = no clipping
            boolean marked = (flag & 2) == 2;
            
            if((flag & 1) == 1){
                super.paint(g2d, flag,dpiScale);
            }else if((flag & 2) == 2 && selectionList.isEmpty()){
                return;
            }
            
            //start off clean
            double maxBlock=getTryWidth();

            if(blockImage==null || blockImage.length!=(int)maxBlock){
                blockImage=new int[(int)maxBlock][2];
            }
            for (int i = 0; i < (int)maxBlock; ++i) {
                blockImage[i][0] =(int)origoPoint[1];
                blockImage[i][1] = (int)origoPoint[1];
            }
            int vis = plotAxisLayerPanel.visibleMainLayers();
            
            if(vis>0){
                int layerCount=plotAxisLayerPanel.getMainLayerCount();
                AxisRange xRange = getRange(0,0);
                AxisRange yRange = getRange(1,0);
                // Screen y grows downward, so viewRect2 holds the top edge of the clip and
                // viewRect1 the bottom.
                int[] viewRect1=translateToScreenInt(xRange.getMin(), yRange.getMin()), viewRect2=translateToScreenInt(xRange.getMax(), yRange.getMax());
                if((flag & 0x20) != 0x20){
                    g2d.setClip(viewRect1[0], viewRect2[1], viewRect2[0]-viewRect1[0], viewRect1[1]-viewRect2[1]);
                }
                sw = width/xRange.getAbs();
                //use less width if many layers
                if(!stacked)sw/=vis;
                // rw is the bar width rounded up and rp the offset into the slot; bars wider than
                // 10 px shrink to 80% and shift right by 10%, so sw = 20 gives rw = 16 and rp =
                // 12.
                double rw=Math.ceil(sw);
                
                double rp=sw*0.5;
                if(rw>10){
                    rp+=rw*0.1;
                    rw*=0.8;
                }                
                double[] bl_clear=null;
                // Without the sums from getMinmax there is no base to stack on, so stacking is
                // turned off for this paint only.
                boolean stacked = FloatWindowSerie.this.stacked && sum_min_yc!=null;
                
                if(stacked){
                    // bl_clear holds, per position, the screen y where the next stacked bar
                    // starts, beginning at the negative sum (or 0 in percent mode). Each bar moves
                    // it up by its pixel height.
                    bl_clear=new double[sum_min_yc.length];
                    for (int i = 0; i < sum_min_yc.length; i++) {
                        bl_clear[i]=translateToScreenDouble(0, percent?0:sum_min_yc[i], 0)[1];
                    }
                }
                double summa=0;
                // The total includes hidden main layers, since no visibility check is made here.
                if(drawpercent){
                    for (int l = 0; l < layerCount; l++) {
                        AbstractSerieLayer layer = (AbstractSerieLayer) plotAxisLayerPanel.getMainLayer(l);
                        List<ZoneLeaf> zoneList = layer.getRootList();
                        for (int i = 0; i < zoneList.size(); i++) {
                            ZoneLeaf z = zoneList.get(i);
                            // The total sums the values of all main layers. A zero total makes
                            // percent labels divide by zero.
                            summa+=z.getValue((byte)1);
                        }
                    }
                }
                
                // Flags 1 and 2 draw bars; count advances per drawn layer, so unstacked layers
                // take successive slots.
                if((flag & 3) != 0){
                    double count = 0;
                    for (int l = 0; l < layerCount; l++) {
                        AbstractSerieLayer layer = (AbstractSerieLayer) plotAxisLayerPanel.getMainLayer(l);
                        if(layer.isLayerReady() && layer.isLayerVisible()){
                            InnerColumnBoolean incCol = getIncludeColumn(layer);
                            List zoneList = layer.getRootList();
                            // In selection mode the selection list is walked, but cnt is the
                            // zone's position in its own layer's list, so the stacking base and
                            // percent sums still match; zones from other layers are skipped below.
                            if(marked)zoneList = selectionList;

                            double rpt; 
                            if(stacked){
                                rpt = rp;
                            }else{
                                rpt = sw*count+rp;
                            }

                            int cnt=-1;
                            for (int i = 0; i < zoneList.size(); i++) {
                                ZoneLeaf zone = (ZoneLeaf)zoneList.get(i);
                                cnt = marked ? layer.getRootList().indexOf(zone) : i;
                                if(zone.isMissing()) continue;
                                if(zone.getLayer().getMainLayer() != layer)continue;
                                double y = zone.getValue((byte)1);
                                // For example, column values 3, -2 and 4 give a span of 9, so 3
                                // becomes about 0.333.
                                if(stacked && percent){
                                    y = y / (sum_max_yc[cnt]-sum_min_yc[cnt]);
                                }
                                // Negative values pile up as positive heights, because the stack
                                // base already starts at the negative sum.
                                if(stacked && y<0) y= Math.abs(y);
                                int x = zone.getPrimaryIndex();
                                double[] d = plotGround.translateToScreenDouble(x, y, 0);
                                d[0] += rpt;
                                double[] d2 = new double[]{d[0], d[1]};
                                double h = Math.abs(origoPoint[1]-d[1]);
                                // Worked case: origin at 260, base at 300, and a value of 3 at 20
                                // px per unit gives bl_y = (200 - 260) + 300 = 240, so the rect
                                // spans 240..300; afterwards the base becomes 240.
                                double bl_y = d2[1];
                                if(stacked){
                                    bl_y-=origoPoint[1];
                                    if(cnt<bl_clear.length)bl_y+=bl_clear[cnt];
                                }else if(y<0 || Double.isNaN(y)){
                                    bl_y=origoPoint[1];
                                }
                                boolean skipDrawing = false;
                                if(!(zone.isVisible() && h>0 && rw>0))skipDrawing=true;
                                if(!skipDrawing){
                                    //see if block exists, if so dont draw
                                    boolean blocked = false;
                                    // Inside the buffer, a bar whose span lies within the recorded
                                    // span is skipped; otherwise its span replaces the recorded
                                    // one. Outside the buffer, a bar is skipped only when it lies
                                    // wholly left of 0 or starts beyond the buffer width.
                                    if(d2[0]> 0 && d2[0] < blockImage.length){
                                        if(!(bl_y<blockImage[(int)d2[0]][0]) && !(bl_y+h>blockImage[(int)d2[0]][1])){
                                            blocked=true;
                                        }else{
                                            //remember the span drawn at this pixel column
                                            blockImage[(int)d2[0]][0] =(int)bl_y;
                                            blockImage[(int)d2[0]][1] =(int)(bl_y+h);
                                        }
                                    }else{
                                        if((d2[0]+rw)<0 || d2[0]>(int)maxBlock)blocked=true;
                                    }
                                    
                                    if(!blocked){
                                        Rectangle2D.Double rect = new Rectangle2D.Double(d2[0], bl_y, rw, h);

                                        if((flag & 1) == 1){
                                            g2d.setStroke(axisStroke);
                                            // Rows whose include column is false are drawn light
                                            // gray instead of in the zone color.
                                            if(incCol!=null && !incCol.getValueBool(zone.getPrimaryIndex())){
                                                g2d.setColor(Color.lightGray);
                                            }else{
                                                g2d.setColor(zone.getColor());
                                            }
                                            g2d.fill(rect);
                                            // The black outline is drawn only when a slot is wider
                                            // than 5 px.
                                            if(sw>5){
                                                g2d.setColor(Color.black);
                                                g2d.draw(rect);
                                            }
                                            if(drawnumber){
                                                Font font = g2d.getFont();
                                                g2d.setFont(new Font(font.getFontName(), Font.BOLD, (int)(10*dpiScale)));
                                                FontMetrics fm = g2d.getFontMetrics();
                                                String s;
                                                g2d.setColor(Color.white);
                                                if(drawpercent){
                                                    s = NiceDataFormat.toPercent(y / summa);
                                                }else{
                                                    s = NiceDataFormat.toString(y);
                                                }
                                                // The text is centered in the bar with a bold font
                                                // of 10*dpiScale.
                                                g2d.drawString(s, (int)(d2[0]+rw/2 - fm.stringWidth(s)/2), (int)(bl_y+h/2 + fm.getHeight()/2));
                                            }

                                        }else{
                                            g2d.setColor(selectionColor);
                                            g2d.fill(rect);
                                        }
                                    }
                                }
                                // The base moves up even for bars that were not drawn, so
                                // invisible zones still take their height in the stack; missing
                                // zones skip this through the continue above.
                                if(stacked && cnt<bl_clear.length)bl_clear[cnt]-=(origoPoint[1]-d2[1]);
                            }
                            
                            if(layer.isLayerVisible()){
                                ++count;
                            }
                        }
                    }
                }
                    
                // Flag 4 removes the clip and draws statistics for each visible ready SerieLayer,
                // offset by rw*count+rp.
                if((flag & 4) == 4){
                    double count = 0;
                    g2d.setClip(null);
                    for (int l = 0; l < layerCount; l++) {
                        AbstractSerieLayer layer = (AbstractSerieLayer) plotAxisLayerPanel.getMainLayer(l);
                        if(layer instanceof SerieLayer && layer.isLayerReady() && layer.isLayerVisible()){
                            double rpx=rw*count+rp;
                            layer.drawStatistics(g2d, rpx,rw,false);
                            ++count;
                        }
                    }
                }
                if(marked){
                    markSelectionObjects(g2d, selectionColor);
                }
            }
        }

        /**
         * Gives the zone's screen point near the middle of its layer's slot. The pixel slot width
         * is turned into x units, and the offset is half a slot plus one slot for every panel
         * layer before the zone's layer, hidden ones included.
         */
        public void translateToScreenInt(int[] point, ZoneLeaf zone) {
            // offset the bar by the position of its layer
            int layerCount = plotAxisLayerPanel.getLayerCount();
            double sw = this.sw/width*getRange(0,0).getAbs();
            double offset = sw/2;
            int i = 0;
            while( i < layerCount 
                    && !zone.getLayer().equals(plotAxisLayerPanel.getLayerAtIndex(i)) ) {
                offset += sw;
                i++;
            }
            translateToScreenInt(point, zone.getPrimaryIndex() + offset, zone.getValue((byte)1), 0);
        }

        // area hit test
        @Override
        public LinkedList<ZoneLeaf> collectRectangleFromData(double[] lowPoint, double[] highPoint, boolean allIgnored) {
            LinkedList<ZoneLeaf> collect = new LinkedList<ZoneLeaf>();
            int count = plotAxisLayerPanel.getLayerCount();
            double sw = this.sw/width*getRange(0,0).getAbs();
            double offset = sw/2;
            int j = 0;

            while ( j < count ) {
                AbstractAxisLayer layer = plotAxisLayerPanel.getLayerAtIndex(j);
                boolean sub = layer.isSubLayer();
                boolean lv = layer.isLayerVisible();
                boolean lr = layer.isLayerReady();
                if( !sub  && lv && lr){
                    List<ZoneLeaf> list = layer.getRootList();
                    for (int i = 0; i < list.size(); i++) {
                        ZoneLeaf zone = list.get(i);
                        if( zone.isVisibleAndNotMissing() ){
                             double x = zone.getPrimaryIndex() + offset;
                             double y = zone.getValue((byte)1);

                             double min = y<0 ? y : 0;
                             double max = y>0 ? y : 0;

                             boolean inX = lowPoint[0] <= x+sw && highPoint[0] >= x;
                             boolean inY = lowPoint[1] <= max && highPoint[1] >= min;
                             boolean missingBelow = Double.isNaN(y) && lowPoint[1]<0;
                             if(inX && (inY || missingBelow) && (!allIgnored || !zone.isSelected())){
                                 collect.add(zone);
                             }
                        }
                    }
                    offset+=sw;
                }
                j++;
            }

            return collect;
        }
        /**
         * Pixel slot width from the last paint.
         */
        public double getSw(){
            return sw;
        }
    }
    
    @Override
    protected FloatWindowPlot2D.PlotGrid createPlotGround() {
        return new PlotSerie(0,0,Color.white);
    }
    @Override
    protected FloatWindowPlot2D.PlotXaxis createXaxis() {
        FloatWindowPlot2D.PlotXaxis plotXaxis = new PlotXserieAxis(Color.white, 0,0.2);
        // The X axis keeps at least 100 of height for the rotated labels.
        plotXaxis.setMinHeight(100);
        return plotXaxis;
    }
    
    @Override
    public Point getPointAtCordsAt(AbstractAxisLayer layer, Point pp,int x,int y) {
        // Moves the superclass point right by half a pixel slot; returns null when there is no
        // point or no plot ground.
        Point p = super.getPointAtCordsAt(layer, pp,x,y);
        if(p!=null && plotGround!=null){
            PlotSerie plot = (PlotSerie)plotGround;
            return new Point((int)(p.x + plot.getSw()/2.0),p.y);
        }else{
            return null;
        }
    }

    @Override
    public void SaveProperty(RandomOutputStream ros) throws IOException {
        super.SaveProperty(ros);
        ros.writePropertyBoolean("perc", percent);
        ros.writePropertyBoolean("stacked", stacked);
        ros.writePropertyDoubleArray("sum_min", sum_min_yc);
        ros.writePropertyDoubleArray("sum_max", sum_max_yc);
    }
    
    public void setDrawnumber(boolean sel, boolean perc){
        drawnumber=sel;
        drawpercent=perc;
    }
    
    /**
     * Enabling percent sets both y range factors to 0; disabling it leaves them unchanged.
     */
    public void setPercent(boolean percentIn){
        percent = percentIn;
        if(percent){
            getRange(1,0).setMinFactor(0.0);
            getRange(1,0).setMaxFactor(0.0);
        }
    }
    
    /**
     * The sums are not recomputed here; the next getMinmax call for the y axis rebuilds them.
     */
    public void setStacked(boolean selTmp){
        this.stacked=selTmp;
    }

    @Override
    public void translateToScreenInt(int[] d, ZoneLeaf v) {
        ((PlotSerie)plotGround).translateToScreenInt(d, v);
    }
    
    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        sum_min_yc=null;
        sum_max_yc=null;
    }
}
