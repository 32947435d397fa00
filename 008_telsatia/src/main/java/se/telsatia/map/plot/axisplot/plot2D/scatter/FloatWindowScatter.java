/*
 * Draws a two-dimensional scatter plot whose points (ZoneLeaf items) take their coordinates from
 * per-layer data matrices, and lets the user pick and select those points with the mouse. The
 * window creates an inner PlotScatter as its plot ground. PlotScatter's paint method, steered by
 * bit flags, draws connecting lines, the points (excluded ones first, then included ones), the
 * selection overlay, or statistics plus the hovered quickLeaf. Painting and hit testing both
 * compute point coordinates through getLeafValue and getLeafValueOrigIndex, and they bracket those
 * reads with beginCalculations and endCalculations on each layer. Selection state lives in
 * selectionList. mouseReleased and selectNnearest change that list and then request a repaint of
 * type 2.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.FloatWindowPlot2D;
import se.telsatia.map.plot.axisplot.plot2D.PlotImages;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.rubberband.RubberbandNormal;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComponent;

public class FloatWindowScatter extends FloatWindowPlot2D {

    public static final double CORRECTION=4.656612875245797e-10;
    
    /**
     * Orders leaves by squared distance in data units, using values 0 and 1, to a reference leaf.
     * setLeaf must be called before any sort, because compare reads that leaf. Squaring keeps the
     * same order as true distance without a square root. For a reference at (0,0), a leaf at (3,4)
     * scores 25 and a leaf at (1,1) scores 2, so (1,1) sorts first.
     */
    static class SortItems implements Comparator<ZoneLeaf> {
	
	private ZoneLeaf l;
	
	public int compare(ZoneLeaf o1, ZoneLeaf o2) {
	    return Double.compare(distSq(l, o1), distSq(l, o2));
	}
	
	public double distSq(ZoneLeaf m1, ZoneLeaf m2) {
	    final double x1 = m1.getValue((byte) 0);
	    final double y1 = m1.getValue((byte) 1);
	    final double x2 = m2.getValue((byte) 0);
	    final double y2 = m2.getValue((byte) 1);
	    final double dx = x1 - x2;
	    final double dy = y1 - y2;
	    return dx*dx + dy*dy;
	}

	public void setLeaf(ZoneLeaf l) {
	    this.l = l;
	}
	
    }
    
    /**
     * Plot ground for the scatter window; it reads the outer window's layer panel, selection list,
     * quickLeaf and paintReverse flag.
     */
    private class PlotScatter extends PlotGrid {

	public PlotScatter(double realWidth, double realHeight, Color background) {
	    super(background, realWidth, realHeight);
	}
	
	/**
	 * Collects the panel's main layers, last to first when paintReverse is set (the default) and
	 * first to last otherwise. Each layer is cast to ScatterLayer, so the panel must hold only
	 * scatter layers.
	 */
	private List<ScatterLayer> getMainLayers() {
	    final List<ScatterLayer> v = new ArrayList<ScatterLayer>();
	    final int l = plotAxisLayerPanel.getMainLayerCount();
	    if ( paintReverse ) {
		for ( int i=l-1; i>=0; i-- ) {
		    v.add((ScatterLayer) plotAxisLayerPanel.getMainLayer(i));
		}
	    } else {
		for ( int i=0; i<l; i++ ) {
		    v.add((ScatterLayer) plotAxisLayerPanel.getMainLayer(i));
		}		
	    }
	    return v;
	}
	
	/**
	 * Same ordering as getMainLayers but over every index counted by getLayerCount; getLeaf's
	 * isSubLayer check shows this count can include sublayers.
	 */
	private List<ScatterLayer> getLayers() {
	    final List<ScatterLayer> v = new ArrayList<ScatterLayer>();
	    final int l = plotAxisLayerPanel.getLayerCount();
	    if ( paintReverse ) {
		for ( int i=l-1; i>=0; i-- ) {
		    v.add((ScatterLayer) plotAxisLayerPanel.getLayerAtIndex(i));
		}
	    } else {
		for ( int i=0; i<l; i++ ) {
		    v.add((ScatterLayer) plotAxisLayerPanel.getLayerAtIndex(i));
		}		
	    }
	    return v;
	}

	/**
	 * Uses nearest mode, so the closest point within its radius wins even when points overlap.
	 */
	public ZoneLeaf getLeafAt(Point p) {
	    return getLeaf(p.x,p.y,true);
	}	

	@Override
	public boolean hasLeafAt(Point p) {
	    // Uses first-hit mode, which returns as soon as any point is under the cursor; only
	    // existence matters here.
	    return getLeaf(p.x,p.y,false) != null;
	}

	@Override
	public void paint(final Graphics2D g2, final byte paint_type, final double zoom) {
	    
	    // When exactly two layers both carry the "ycalc" setting, the plot is drawn only once both
	    // layers' axis-0 combo boxes ask for a refresh; otherwise the whole paint is skipped.
	    if ( isYvsYcalc() ) {
		if ( !shouldUpdateYvsYcalc() ) return;		
	    }	  
        resolveResourceNode();
	    // Bit 1 is a full paint: the superclass draws background and grid first. Bit 2 alone is a
	    // selection overlay, and with nothing selected there is nothing to draw.
	    if ( ( paint_type & 1 ) == 1 ) {
		super.paint(g2, paint_type, zoom);
		PlotImages.setBorderColor(getObjectBorderColor());
	    } else if ( ( paint_type & 2 ) == 2 ) {
		if ( selectionList.isEmpty() ) return;
	    }

	    if ( hasVisibleLayer() ) {
		final boolean paint = (paint_type & 1) == 1;
		final boolean sele  = (paint_type & 2) == 2;
		final boolean stat  = (paint_type & 4) == 4;
		PlotImages.setBlockImage((int)getTryWidth(), (int)getTryHeight());
		final AxisRange xrange = getRange(0, 0);
		final AxisRange yrange = getRange(1, 0);
		final boolean sborders = showBorders();
		// Every layer gets beginCalculations here and endCalculations in the closing loop, so
		// values can be read between them.
		final int maxIndex = plotAxisLayerPanel.getLayerCount();
		// Reusable screen-coordinate buffers for the two endpoints of each line segment.
		final int iarray[] = new int[2];
		final int jarray[] = new int[2];
		AbstractAxisLayer prevlayer = null;
		for ( int ii=0; ii<maxIndex; ii++ ) {
		    final AbstractAxisLayer d = plotAxisLayerPanel.getLayerAtIndex(ii);
		    if ( d != null ) d.beginCalculations();
		}
		if ( paint ) {
		    // 0x20 marks printing, where no clip is set
		    if ( ( paint_type & 0x20 ) != 0x20 ) {
			g2.setClip(origoX, origoY, width, height);			
		    }
		    // Joins consecutive visible leaves of each line-enabled layer in iterator order. A
		    // segment is drawn only when the range checks accept both the new point and the
		    // previous one. When they don't, lx/ly keep the last accepted point, so the next
		    // accepted point joins back to it.
		    for ( ScatterLayer li : getLayers() ) {				      
			if ( li == null || !li.isLayerReady() ) continue;
			if ( !li.isShowLines() ) continue;
			if ( !li.isLayerVisible() ) continue;
			li.beginLines(g2);
			final Iterator<ZoneLeaf> it = li.getLeafIterator(); 
			// Reset for each layer so that the first leaf of a layer only seeds lx/ly and is not
			// joined to the previous layer's last point.
			prevlayer=null; 
			double lx=0; double ly=0;			
			while ( it.hasNext() ) {
			    final ZoneLeaf l = it.next();		
			    if ( !l.isVisibleAndNotMissing() ) continue;
			    final double x = l.getValue((byte) 0);
			    final double y = l.getValue((byte) 1);
			    // A NaN y is skipped without moving lx/ly, so the line bridges over the gap.
			    if ( Double.isNaN(y) ) continue;
			    if ( prevlayer == null ) {
				lx = x;
				ly = y;
				prevlayer = li;
				continue;
			    }
			    if ( xrange.isInside(x,lx) &&
			         yrange.isInside(y, ly)	) {
				translateToScreenInt(iarray, x, y, xrange, yrange);
				translateToScreenInt(jarray, lx, ly, xrange, yrange);
				li.drawLineNoSet(g2, iarray[0], iarray[1], jarray[0], jarray[1]);
				lx = x;
				ly = y;
			    }				
			    prevlayer = li;
			}
		    }
		    g2.setClip(null);
		}
		// Branches are exclusive in this order: selection, then paint, then statistics. With bits
		// 1 and 2 both set, lines are drawn but points come only from the selection overlay.
		if ( sele ) {
		    PlotImages.incBlockIndex();
		    final Color semi = new Color(selectionColor.getRed(), selectionColor.getGreen(), selectionColor.getBlue(), 150);
		    for ( int k=0; k<selectionList.size(); k++ ) {
			final ZoneLeaf m = selectionList.get(k);
			if ( m == null ) continue;
			final AbstractAxisLayer layer = m.getLayer();
			if ( !m.isVisibleAndNotMissing() ) continue;
			if ( !layer.isLayerReady() ) continue;
			if ( !layer.isLayerVisible() ) continue;
			final double x = m.getValue((byte) 0);
			final double y = m.getValue((byte) 1);
			// Selected leaves are placed from their stored values 0 and 1, not recomputed from the
			// matrices.
			paintLeaf(g2,xrange,yrange,m,x,y,true,semi,zoom,sborders);
		    }
		} else if ( paint ) {		    
		    // Excluded points are painted first. The block image is then reset and the included
		    // points are painted over them.
		    paintLayers(g2,zoom,true);
		    PlotImages.setBlockImage((int)getTryWidth(), (int)getTryHeight());
		    paintLayers(g2,zoom,false);
		} else if ( stat ) {
		    if ( ( paint_type & 0x20 ) != 0x20 ) {
			g2.setClip(origoX, origoY, width, height);
		    }
		    g2.setStroke(g2.getStroke());
		    drawStatistic(g2,zoom,false,paint_type);
		    final int ix = quickLeaf.getPrimaryIndex();
		    if ( ix >= 0 ) {
			final double x = quickLeaf.getValue((byte) 0);
			final double y = quickLeaf.getValue((byte) 1);
			if ( x != 0 && y != 0 ) {
			    final Color semi = new Color(0, 255, 255, 150);
			    paintLeaf(g2,xrange,yrange,quickLeaf,x,y,true,semi,zoom,false); 	
			}
		    }
		    g2.setClip(null);
		}
		for ( int ii=0; ii<maxIndex; ii++ ) {
		    final AbstractAxisLayer d = plotAxisLayerPanel.getLayerAtIndex(ii);
		    if ( d != null ) d.endCalculations();
		}	
	    }
	}	
	
	/**
	 * True only when the panel holds exactly two non-null layers and both have PlotInit settings
	 * containing "ycalc".
	 */
	private boolean isYvsYcalc() {
	    if ( plotAxisLayerPanel.getLayerCount() == 2 ) {
		final AbstractAxisLayer d0 = plotAxisLayerPanel.getLayerAtIndex(0);
		final AbstractAxisLayer d1 = plotAxisLayerPanel.getLayerAtIndex(1);
		if ( d0 != null && d1 != null ) {
		    if ( d0.getPlotInit() != null && d1.getPlotInit() != null ) {
			if ( d0.getPlotInit().plotSettings.contains("ycalc") &&
			     d1.getPlotInit().plotSettings.contains("ycalc")       ) return true;			
		    }
		}
	    }
	    return false;
	}	
	
	/**
	 * Paints the points of each ready main layer. In the excluded pass, each leaf's excluded flag
	 * is set from the layer's include column: a leaf is excluded when its boolean is false. Only
	 * excluded leaves are drawn in that pass. Layers without an include column are skipped in that
	 * pass. The second pass draws only leaves not flagged as excluded.
	 */
	private final void paintLayers(final Graphics2D g2, final double zoom, final boolean excluded) {
	    final AxisRange xrange = getRange(0, 0);
	    final AxisRange yrange = getRange(1, 0);
	    final boolean sborders = showBorders();
	    for ( ScatterLayer layer : getMainLayers() ) {				      
		if ( layer.isLayerReady() ) {
		    final InnerColumnBoolean icb = getIncludeColumn(layer);		    
		    if ( excluded && icb == null ) continue;
		    g2.setFont(layer.getDescriptionFont());
		    layer.beginCalculations();
		    final ComboBoxAxis xcb = (ComboBoxAxis) layer.getSettingsBoxMap().get((byte) 0);
		    final ComboBoxAxis ycb = (ComboBoxAxis) layer.getSettingsBoxMap().get((byte) 1);
		    final AbstractDataMatrix xmat = xcb.getMatrix();
		    final AbstractDataMatrix ymat = ycb.getMatrix();	
		    final int xtype = xcb.getSelectedType();
		    final int ytype = ycb.getSelectedType();
		    final int xindex = xcb.getAxisIndex();
		    final int yindex = ycb.getAxisIndex();	
		    final boolean xobs = xcb.getObservationTag();
		    final boolean yobs = ycb.getObservationTag();	
		    // When both axes read the same matrix in the same orientation, the original index is
		    // looked up once and reused for y.
		    final boolean shortcircuit = xmat == ymat && xobs == yobs;		

		    PlotImages.incBlockIndex();
		    AbstractAxisLayer prevlayer = layer;
		    final List<ZoneLeaf> l = layer.getRootList();
		    for ( int i=0; i<l.size(); i++ ) {
			final ZoneLeaf m = l.get(i);
			final int ii = m.getPrimaryIndex(); 
			if ( excluded ) {
			    m.setExcluded(icb == null || !icb.getValueBool(ii));
			    if ( !m.isExcluded() ) continue;
			} else {
			    if ( m.isExcluded() ) continue;
			}
			if ( !m.isVisibleAndNotMissing() ) continue;
			// Tracks the layer of the current leaf so its description font is used. It switches
			// only to a ready layer; otherwise the visibility check below uses the last ready
			// layer.
			if ( prevlayer != m.getLayer() ) { 
			    if ( m.getLayer().isLayerReady() ) { 
				prevlayer = m.getLayer();
				g2.setFont(prevlayer.getDescriptionFont());
			    }
			}
			if ( !prevlayer.isLayerVisible() ) continue;

			final double x; 
			final double y;
			if ( shortcircuit ) {
			    final int vindex = xobs ? xmat.getNrefOrig(ii) : xmat.getKrefOrig(ii);
			    x = getLeafValueOrigIndex(vindex, xmat, xtype, xindex, xobs);
			    y = getLeafValueOrigIndex(vindex, ymat, ytype, yindex, yobs);
			} else {
			    x = getLeafValue(ii, xmat, xtype, xindex, xobs); 
			    y = getLeafValue(ii, ymat, ytype, yindex, yobs);			    
			}
			paintLeaf(g2,xrange,yrange,m,x,y,false,null,zoom,sborders);
		    }
		    layer.endCalculations();
		}
	    }
	}
	
	/**
	 * Draws one point only when both coordinates fall inside the axis ranges, writing its pixel
	 * position into the shared plotscreen buffer. In selection mode the outline is added only if
	 * drawAccelerated reports that the point was painted. Otherwise the leaf's description is
	 * drawn in the axis colour.
	 */
	private final void paintLeaf(final Graphics2D g2, 
		                     final AxisRange xrange, 
		                     final AxisRange yrange, 
		                     final ZoneLeaf m, 
		                     final double x, 
		                     final double y,
		                     final boolean selection,
		                     final Color semi,
		                     final double zoom,
		                     final boolean drawBorders) {
	    if ( xrange.isInside(x) && yrange.isInside(y) ) {
		translateToScreenInt(plotscreen, x, y, xrange, yrange);
		final boolean painted = PlotImages.drawAccelerated(getResourceNode(m),g2,m,plotscreen,zoom,drawBorders);
		if ( selection ) {
		    if ( painted ) PlotImages.drawSelection(g2,m,plotscreen,zoom,semi,true);
		} else {
		    m.paintDescription(g2,plotscreen[0],plotscreen[1],zoom,axisColor);
		}
	    }	    
	}

	/**
	 * Reads the axis-0 settings box of layers 0 and 1 as ComboBoxComponent. It returns true only
	 * when both have shouldRefresh set.
	 */
	private boolean shouldUpdateYvsYcalc() {
	    final AbstractAxisLayer d0 = plotAxisLayerPanel.getLayerAtIndex(0);
	    final AbstractAxisLayer d1 = plotAxisLayerPanel.getLayerAtIndex(1);
	    if( d0!=null && d1!=null ) {
		final Map<Byte, AbstractPlotSettingsBox> c0 = d0.getSettingsBoxMap();
		final Map<Byte, AbstractPlotSettingsBox> c1 = d1.getSettingsBoxMap();
		final ComboBoxComponent cb0 = (ComboBoxComponent) c0.get((byte) 0);
		final ComboBoxComponent cb1 = (ComboBoxComponent) c1.get((byte) 0);
		if ( cb0.shouldRefresh && cb1.shouldRefresh ) {
		    return true;
		}
	    }
	    return false;
	}	
    }

    /**
     * Maps a row index to its original index, through getNrefOrig for observations and getKrefOrig
     * otherwise, and then resolves the value.
     */
    public static final double getLeafValue(final int index, 
	                                    final AbstractDataMatrix matrix, 
	                                    final int xaxis,
	                                    final int yaxis,
	                                    final boolean isO) {
	return getLeafValueOrigIndex(isO ? matrix.getNrefOrig(index) : matrix.getKrefOrig(index), matrix, xaxis, yaxis, isO);
    }
    
    /**
     * Callers pass the selected type as xaxis and the axis index as yaxis. Type 4 yields the
     * one-based index (vindex 0 gives 1). Type 27 yields the one-based entry of getNref or getKref
     * at vindex. Any other type returns 0 for a negative vindex, vindex itself for a negative axis
     * index, and otherwise a matrix value. Observations read (vindex, axis); for example vindex 5
     * and axis 2 read getValue(5,2). Other data reads (axis, vindex).
     */
    public static final double getLeafValueOrigIndex(final int vindex, 
	                                    final AbstractDataMatrix matrix, 
	                                    final int xaxis,
	                                    final int yaxis,
	                                    final boolean isO) {
	if ( xaxis == 4 ) {
	    return vindex+1;
	} else if ( xaxis == 27 ) {
	    return isO ? matrix.getNref()[vindex]+1 : matrix.getKref()[vindex]+1;
	} else {		
	    if ( vindex < 0 ) {
		return 0;
	    }		
	    if ( yaxis < 0 ) {
		return vindex;
	    }
	    return isO ? matrix.getValue(vindex,yaxis) : matrix.getValue(yaxis,vindex);
	}	
    }
    
    /**
     * Screen-position buffer reused by every paintLeaf call to avoid an allocation per point; its
     * content is valid only until the next call.
     */
    private final int[] plotscreen = new int[2];
    
    /**
     * True paints layers from last to first, so the first layer ends up on top.
     */
    private boolean paintReverse = true;

    public FloatWindowScatter(AbstractPlotBaseWindow pw,
	                      PlotInit plotInit,
	                      double x,double y,
	                      double w, double h) {
	super(pw, plotInit, x, y, w, h);
	// Both constructors finish with drag setup after the superclass is built.
	setupDragContribution();
    }

    public FloatWindowScatter(final RandomInputStream ris, 
	                      final MapProperty prop) throws IOException {
	super(ris, prop);
	setupDragContribution();
    }
    
    public AbstractAxisLayer createLayer(final PlotInit plotInit, final int tree) {
	return new ScatterLayer(this, plotInit, null, null, tree);
    }

    public void setPaintReverse(final boolean paintReverse) {
	this.paintReverse = paintReverse;
    }

    /**
     * Hit test in screen pixels. Each leaf's data coordinates are converted with
     * translateToScreenDouble, and the squared pixel distance is compared with the squared radius
     * size*getRelative()*0.5. With size 10 and relative 1 the radius is 5, so a click offset by
     * (3,3) gives 18 < 25 and hits. Sublayers and layers that are not ready or not visible are
     * skipped. Nearest mode keeps the closest hit across all layers; first-hit mode ends the
     * layer's calculations and returns immediately.
     */
    public ZoneLeaf getLeaf(final int localx, final int localy, final boolean nearest) {
	ZoneLeaf gl = null;
	int maxIndex = plotAxisLayerPanel.getLayerCount();
	double ms = getRelative();
	double minDist = Double.MAX_VALUE;
	double[] array = new double[2];
	for ( int indja=0; indja<maxIndex; indja++ ) {	    
	    final AbstractAxisLayer layer = plotAxisLayerPanel.getLayerAtIndex(indja);
	    if ( layer != null && !layer.isSubLayer() ) {
		if ( layer.isLayerReady() && layer.isLayerVisible() ) {
		    layer.beginCalculations();
		    final ComboBoxAxis xcb = (ComboBoxAxis) layer.getSettingsBoxMap().get((byte) 0);
		    final ComboBoxAxis ycb = (ComboBoxAxis) layer.getSettingsBoxMap().get((byte) 1);
		    final AbstractDataMatrix xmat = xcb.getMatrix();
		    final AbstractDataMatrix ymat = ycb.getMatrix();	
		    final int xtype = xcb.getSelectedType();
		    final int ytype = ycb.getSelectedType();
		    final int xindex = xcb.getAxisIndex();
		    final int yindex = ycb.getAxisIndex();	
		    final boolean xobs = xcb.getObservationTag();
		    final boolean yobs = ycb.getObservationTag();	
		    final boolean shortcircuit = xmat == ymat && xobs == yobs;		
		    final List<ZoneLeaf> l = layer.getRootList();
		    for ( int i=0; i<l.size(); i++ ) {
			final ZoneLeaf m = l.get(i);
			if ( m != null && m.isVisibleAndNotMissing() && m.getLayer().isLayerVisible() ) {
			    final int ii = m.getPrimaryIndex(); 
			    final double x,y;
			    if ( shortcircuit ) {
				final int vindex = xobs ? xmat.getNrefOrig(ii) : xmat.getKrefOrig(ii);
				x = getLeafValueOrigIndex(vindex, xmat, xtype, xindex, xobs);
				y = getLeafValueOrigIndex(vindex, ymat, ytype, yindex, yobs);
			    } else {
				x = getLeafValue(ii, xmat, xtype, xindex, xobs); 
				y = getLeafValue(ii, ymat, ytype, yindex, yobs);			    
			    }
			    plotGround.translateToScreenDouble(array, x, y, 0);
			    final double dx = localx - array[0];						
			    final double dy = localy - array[1];
			    final double dist = dx*dx + dy*dy;
			    // minDist changes only on a hit, so until the first hit every point is tested
			    // against its radius.
			    if ( nearest && dist > minDist ) continue;
			    final double ms2 = m.getSize()*ms*0.5;
			    if ( dist < ms2*ms2 ) {
				minDist = dist;
				if ( nearest ) {
				    gl = m;
				} else {
				    layer.endCalculations();
				    return m;
				}
			    }
			}
		    }
		    layer.endCalculations();
		}
	    }
	}
	return gl;
    }   
    
    public byte getTreeType() {
	return 2;
    }
    
    /**
     * Handles a left release while a normal rubberband is in selection mode. Without Ctrl or
     * Shift, the current selection is passed to selectedItems with both flags false before
     * picking. Ctrl+Shift on a selected point removes it, Ctrl alone on a selected point leaves
     * it, and any other case appends an unselected visible point. Then the selection overlay is
     * repainted, and a double click opens the project link of the first selected item.
     */
    public void mouseReleased(final MouseEvent e) {
	if ( SwingUtilities.isLeftMouseButton(e) && rubberband instanceof RubberbandNormal && rubberband.getType() == AbstractRubberband.RubberAction.Selection ) {
	    final int mods = e.getModifiersEx();
	    final boolean remove = ( mods & MouseEvent.SHIFT_DOWN_MASK ) == MouseEvent.SHIFT_DOWN_MASK;
	    final boolean ctrl = ( mods & MouseEvent.CTRL_DOWN_MASK ) == MouseEvent.CTRL_DOWN_MASK;
	    if ( !ctrl && !remove ) {
		selectedItems(selectionList, false, false);
	    }
	    final ZoneLeaf m = getLeaf(e.getX(),e.getY(),true);
	    if ( m != null ) {
		if ( ctrl && m.isSelected() ) {
		    if ( remove ) {
			m.setSelected(false);		    
			selectionList.remove(m);
		    }
		} else if ( !m.isSelected() && m.isVisible() ) {
		    selectionList.add(m);
		}
	    }
	    selectedItems(selectionList, true, true);
	    repaintPlot((byte) 2);
	    if ( e.getClickCount() > 1 && selectionList.size() > 0 ) {
		openProjectLink(selectionList.getFirst());
	    }
	} else {
	    super.mouseReleased(e);
	}
    }
    
    public boolean needBlockImage() {
	return true;  
    }

    /**
     * Adds up to n unselected neighbours around each selected leaf; action 2 does nothing. The
     * search rectangle's half-size is getAbs()*i*i/100 for i from 1 to 10, so a span of 200 gives
     * 2, 8, 18, and so on up to 200. It stops growing once more than 2n candidates are found, and
     * otherwise uses the last, widest result. The candidates are sorted by data distance.
     */
    public void selectNnearest(final int action, final int n) {
	if ( action == 2 ) {
	    return;
	}
	final Iterator<ZoneLeaf> items = selectionList.iterator();
	final LinkedList<ZoneLeaf> test = new LinkedList<ZoneLeaf>();
	final AxisRange xrange = getRange(0, 0);
	final AxisRange yrange = getRange(1, 0);
	final double[] left = {0,0};
	final double[] right = {0,0};
	final double xoff = xrange.getAbs();
	final double yoff = yrange.getAbs();
	final SortItems si = new SortItems();
	while ( items.hasNext() ) {
	    final ZoneLeaf sel = items.next();
	    final double x = sel.getValue((byte) 0);
	    final double y = sel.getValue((byte) 1);
	    LinkedList<ZoneLeaf> v = null;
	    // grow the search rectangle until enough candidates are found
	    for ( int i=1; i<=10; i++ ) {
		double dx = xoff*i*i*0.01;
		double dy = yoff*i*i*0.01;
		left[0] = x-dx;
		left[1] = y-dy;
		right[0] = x+dx;
		right[1] = y+dy;
		v = plotGround.collectRectangleFromData(left, right, true);
		if ( v.size() > 2*n ) {
		    break;
		}
	    }
	    si.setLeaf(sel);
	    Collections.sort(v, si);
	    final Iterator<ZoneLeaf> it = v.iterator();
	    int j=0;
	    while( it.hasNext() && j < n ) {
		final ZoneLeaf l = it.next();
		if ( !l.isSelected() ) {
		    j++;
		    test.add(l);
		    // Marking a neighbour selected at once stops later selected leaves from picking it
		    // again. New items are gathered in test and appended after the loop, so selectionList
		    // is not modified while it is being iterated.
		    l.setSelected(true);
		}
	    }
	}
	// Action 0 passes the existing selection to selectedItems(false, true) before the neighbours
	// are appended.
	if ( action == 0 ) {
	    selectedItems(selectionList, false, true);
	}
	selectionList.addAll(test);
	repaintPlot((byte) 2);
    }

    /**
     * Starts at zero size with a white background.
     */
    protected PlotGrid createPlotGround() {
	return new PlotScatter(0,0,Color.white);
    }

    protected float getBlackBorderSize() {
	return 1f;
    }

    protected float getWhiteBorderSize() {
	return 0f;
    }
    
    /**
     * A hovered quickLeaf with a valid index counts as interaction content, matching the
     * statistics branch of paint that highlights it.
     */
    protected boolean hasInteractionContent() {
	if ( quickLeaf.getPrimaryIndex() >= 0 ) return true;
	return super.hasInteractionContent();
    }

    protected boolean mustBeBoundedInSelection() {
	return true;
    }
}
