/*
 * Builds a single-linkage dendrogram over the shown matrix columns and lays it out for plotting.
 * Calculate makes one leaf Points per shown column and computes squared Euclidean distances over
 * the shown rows for every pair of leaves. It then keeps taking the shortest edge that joins two
 * different current groups and merges them through clustering, which appends the new cluster to C.
 * Each merge creates a ZoneMST node whose height is the unsquared distance. calculateTreeMinmax
 * then gives every node an x position, starting from the root, and records the ranges that
 * getMinmax returns.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.dendogram.mst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRange;

public class ComboBoxMST extends ComboBoxRange
{
	/**
	 * Root of the tree from the last Calculate; on a first run with fewer than two shown columns
	 * no merge happens and it stays null.
	 */
	private ZoneMST lastNode;
	/**
	 * Row 0 holds the x range and row 1 the y range, each as {min, max}; Calculate resets the
	 * minimums to 0 and only the maximums are raised.
	 */
	private final double[][] minmax = new double[2][2];
	/**
	 * Next free horizontal slot during layout; it starts at 1, so the leftmost leaf sits at x = 1.
	 */
	private int nbDrawingNodes;

	public ComboBoxMST(AbstractAxisLayer lyr,byte axis) 
	{
		super(lyr.getPlotInit().getMatrix(axis),lyr);
		this.axis = axis;		
	}
	
	@Override
	public void Calculate()
	{			
		matrix.beginCalculations();
		int nck = getMatrixColumnSize();	
		// Only leaf zones are added to this list; internal nodes are reached through lastNode and
		// their children.
		ArrayList<ZoneMST> liste = (ArrayList) layer.setZoneList(new LeafList(nck));
		
		Vector<Points> C = new Vector<Points>(nck);		
		// Maps each leaf or current cluster to its ZoneMST, so a group that is merged again links
		// to the node already built for it.
		Hashtable<Points,ZoneMST> hz = new Hashtable<Points,ZoneMST>();
		
		int x = getCoordSizePrimary();
		for (int i = 0 ; i < x ; i++) 
		if (showMatrixColumn(i)) C.add(new Points(i));				
		
		int C_size = C.size();
		// One edge per unordered pair of leaves: n leaves give n(n-1)/2 edges, e.g. 4 leaves give
		// 6.
		ArrayList<Edge> E = new ArrayList<Edge>(C_size*C_size/2); 
		
		for (int i = 0 ; i < C_size ; i++) {
			for (int j = i+1 ; j < C_size ; j++) 
			{
				Points P1 = C.elementAt(j);
				Points P2 = C.elementAt(i);		
				E.add(new Edge(minDistanceSquared(P1,P2), P1, P2));
			}									
		}
		E.trimToSize();	
		
		// Sorted by descending distance so the shortest edge is taken from the end
		Collections.sort(E, (arg0, arg1)->
		{
			if (arg0.dist < arg1.dist) return 1;
			if (arg0.dist > arg1.dist) return -1;
			return 0;	
		});
						
		boolean groupFound;
		int d = 1;
		double distance = 0;
		// n leaves need n-1 merges; i counts the groups that remain.
		int i=C_size;
				
		while(i >= 2) 
		{
			groupFound = false;
			Edge q;
			Points P1;
			Points P2;
			
			do
			{
				// The shortest remaining edge sits at the end, so removing it there avoids
				// shifting the list.
				q = E.get(E.size()-1);
				E.remove(E.size()-1);
				
				P1 = q.p1;
				P2 = q.p2;
				distance = q.dist; 
								
				// Clusters are appended at the end; replace the edge ends by the clusters holding them
				for (int j = C.size()-1 ; j >= 0 ; j--)
				{		
					Points tmp = C.get(j);			
					// Clusters are scanned first, so reaching a leaf without a match means neither
					// end is in a cluster yet and the two leaves can merge directly.
					if (!tmp.isCluster()) {
					    groupFound = true; 
					    break;
					}
					else if (tmp.contains(P1)) {
					    P1 = tmp; 
					    // If both ends are already in this cluster, the edge would close a cycle,
					    // so groupFound stays false and the next edge is tried.
					    groupFound = (!tmp.contains(P2)); 
					    if (groupFound) for (j-- ; j>=0 ; j--) {
				            tmp = C.get(j);
				            if (!tmp.isCluster()) break;
				            if (tmp.contains(P2)) {
				                P2 = tmp;
				                break;
				            }
				        }
					    break;
					}
					else if (tmp.contains(P2)) {
					    P2 = tmp;
					    groupFound = !tmp.contains(P1);
					    if (groupFound) for (j-- ; j>=0 ; j--) {
					        tmp = C.get(j);
					        if (!tmp.isCluster()) break;
					        if (tmp.contains(P1)) {
					            P1 = tmp;
					            break;
					        }
					    }
					    break;
					}
				}	       										
			}while (!groupFound && E.size() > 0);
						
			// The positions are read before clustering changes C, because clustering needs them to
			// remove both groups.
			int index1 = C.indexOf(P1);
			int index2 = C.indexOf(P2);
			
			ZoneMST ANN = hz.get(P1); 
			if (ANN == null) {
			    ANN = new ZoneMST(P1.getName(this),getReferenceIndexPrimary(P1.getIndex()),layer);
			    liste.add(ANN);
			    layer.initLeaf(ANN);
			    hz.put(P1, ANN);
			}
			ZoneMST ANC = hz.get(P2);
			if (ANC == null) {
			    ANC = new ZoneMST(P2.getName(this),getReferenceIndexPrimary(P2.getIndex()),layer);
			    liste.add(ANC);
			    layer.initLeaf(ANC);
			    hz.put(P2, ANC);
			}
			
			final String nodeName = "N"+d;            
			             
			// The merge height is the plain distance: a squared distance of 25 gives y = 5.
			lastNode = new ZoneMST(ANN, ANC, d, nodeName, (float)Math.sqrt(distance), layer);	               
			
			// P1 now names the new cluster, so hz maps the merged group to the node just built.
			P1 = clustering(C, d, P1, P2, index1, index2);
			hz.put(P1,lastNode);				
				
			d++;
			i--;
		}
		
		minmax[0][0] = 0;		
		minmax[0][1] = 0;	
		minmax[1][0] = 0;		
		minmax[1][1] = 0;					
		nbDrawingNodes = 1;
		
		calculateTreeMinmax(lastNode);
		
		matrix.endCalculations();
	}

	public ZoneMST getLastNode() {
        return lastNode;
    }

    @Override
    public double[] getMinmax(int i) {
        return i == 0 ? minmax[0]:minmax[1];
    }

    @Override
    public boolean hasMultiUpdate() {
        return true;
    }

    @Override
    public void setAllCreated() 
    {
        calculateMinMaxMissing();
    }

    public void setLastNode(ZoneMST lastNode) {
        this.lastNode = lastNode;
    }

    @Override
    public void updateCalculation(boolean alldisplayed) {
    }
    
    /**
     * Walks the tree in order: left subtree, one skipped slot, then right subtree; a leaf takes
     * the next slot and a parent sits midway between its children. For two leaves A and B, A gets
     * x = 1, the counter skips 2, B gets x = 3, and the parent gets x = 2.
     */
    private void calculateTreeMinmax(ZoneMST node)
    {
        if (node != null)
        {            
            final float y = node.getY();
            final float x;
            if (node.hasChildren()) {
                final ZoneMST lft = (ZoneMST)node.getLeft();
                final ZoneMST rgt = (ZoneMST)node.getRight();
                calculateTreeMinmax(lft);
                nbDrawingNodes++;
                calculateTreeMinmax(rgt);
                x = (lft.getX()+rgt.getX())*0.5f;
            }
            else
                x = nbDrawingNodes++;
            
            node.setX(x);
            if (minmax[0][1] < x) minmax[0][1] = x;
            if (minmax[1][1] < y) minmax[1][1] = y;
        }
    }
	
	/**
	 * Collects the leaf points of both groups into one flat vector: a leaf adds itself and a
	 * cluster adds its members. The result gets index -index, so getName yields the same N name as
	 * the node. It removes the higher position from C first, so the lower position still points at
	 * the right element. It then appends the new cluster at the end of C, where the scan in
	 * Calculate looks first.
	 */
	private final static Points clustering(Vector<Points> C, int index, Points P1, Points P2, int index1, int index2)
	{
		Vector<Points> vlst = new Vector<Points>();
		Points returnpoint;			

		if (!P1.isCluster() && !P2.isCluster())
		{
			vlst.addElement(P1);
			vlst.addElement(P2); 			
		}
		else 
		{
			if (P1.isCluster() && !P2.isCluster()) {
				vlst.addElement(P2);
				Enumeration e2 = P1.getClusterPoints().elements();
				while (e2.hasMoreElements())
					vlst.addElement((Points)e2.nextElement());
			}
			
			if (!P1.isCluster() && P2.isCluster()) {
				vlst.addElement(P1);
				Enumeration e1 = P2.getClusterPoints().elements();
				while (e1.hasMoreElements())
					vlst.addElement((Points)e1.nextElement());
			}
			
			if (P1.isCluster() && P2.isCluster()) {
				Enumeration e1 = P1.getClusterPoints().elements();
				while (e1.hasMoreElements())
					vlst.addElement((Points)e1.nextElement());					
	
				Enumeration e2 = P2.getClusterPoints().elements();
				while (e2.hasMoreElements())
					vlst.addElement((Points)e2.nextElement());
			}
		}
		
		returnpoint = new Points(vlst, -index);
		
		
		if (index1 < index2) {
			C.remove(index2);
			C.remove(index1);
		}
		else {
			C.remove(index1);
			C.remove(index2);
		}
		
		C.addElement(returnpoint);		
		
		return returnpoint;
	}
	
	/**
	 * Sums the squared differences between the two columns over the shown rows only; columns (1,2)
	 * and (4,6) give 9 + 16 = 25.
	 */
	private final double euclidianDistanceSquared(Points p1, Points p2) 
	{
		double d = 0;
		
		int x = getCoordSizeSecondary();
		for (int i = 0 ; i < x ; i++) {
		    if (showMatrixRow(i)) {
		        final double c = (getCoord(p1.getIndex(),i) - getCoord(p2.getIndex(),i));
		        d = d + c*c;
		    }
		}
		return d;
	}
	
	private final double minDistanceSquared(Points a1, Points a2) 
	{
	    if (a1.isCluster() || a2.isCluster()) return 0;
		return euclidianDistanceSquared(a1, a2);
	}
	
	/**
	 * A candidate merge between two leaves, carrying their squared distance; the sort compares
	 * edges only by dist.
	 */
	private final static class Edge
	{
		private final Points p1;
		private final Points p2;
		private final double dist;
		
		Edge(double d, Points po1, Points po2) {
			p1 = po1;
			p2 = po2;
			dist = d;			
		}
	}
	
}
