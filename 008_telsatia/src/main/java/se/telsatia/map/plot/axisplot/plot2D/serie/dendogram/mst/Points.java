/*
 * Stands either for one matrix column, as a leaf, or for a merged cluster that holds its leaf
 * Points directly, since clustering flattens members and never nests clusters. No equals is
 * defined, so the Vector and Hashtable lookups in ComboBoxMST match by object identity.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.dendogram.mst;

import java.util.Vector;

import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;

public class Points 
{
    private final int flagCluster;
    private Vector<Points> vcluster;
    private int index = -1;
    
    public Points(int index) 
    {
        this.index = index;
        flagCluster = 0;
    }
    
    public Points(Vector<Points> vcluster, int index) 
    {
    	this.vcluster = vcluster;
        this.index = index;
        flagCluster = 1;
    }
    
    public boolean contains(Points p)
    {
    	// Only a cluster has a vector; on a leaf, vcluster is null.
    	return vcluster.contains(p);
    }
    
    public Vector<Points> getClusterPoints()
    {
    	return vcluster;
    }
    
    public int getIndex() {
        return index;
    }

    public String getName(AbstractPlotSettingsBox ctrl)
    {
        // A negative index marks a cluster: -3 gives N3, the same name as the node built for that
        // merge.
        if (index < 0) return "N"+-index;
        return ctrl.getDescriptionSecondary(index);
    }
    
    public boolean isCluster() 
    {
        return (flagCluster != 0);
    }
}
