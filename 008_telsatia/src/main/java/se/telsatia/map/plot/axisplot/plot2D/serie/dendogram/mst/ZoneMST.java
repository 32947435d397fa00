/*
 * Dendrogram zone that adds a horizontal position x and a height y to ZoneTree. Leaves take their
 * description from the column name. Internal nodes take the merge distance as y, and the layout in
 * ComboBoxMST sets x later. getValue returns x for axis byte 0 and y for any other byte. Save
 * writes x and then y after the base data, and the stream constructor reads them back in that
 * order, so the two must change together.
 */
package se.telsatia.map.plot.axisplot.plot2D.serie.dendogram.mst;

import java.io.IOException;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.ZoneTree;

public class ZoneMST extends ZoneTree {
    
    private float x;
    private float y;
    
    public ZoneMST(RandomInputStream in,ZoneMST left,ZoneMST right) throws IOException {
        super(in,left,right);
        
        x = in.ReadBlockFloat();
        y = in.ReadBlockFloat();
    }

    public ZoneMST(String description,int i,AbstractAxisLayer lyr) 
    {
    	super(null,null,i,lyr);
        setDescription(description);		
    }

    public ZoneMST(ZoneMST left,ZoneMST right,int i, String description, float y,AbstractAxisLayer lyr) 
	{
        super(left,right,i,lyr);
        setMissing((byte)0,true);
        setDescription(description);
        this.y = y;
	}
    
    @Override
    public double getValue(byte b) {
        return b == 0 ? getX(): getY();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public void Save(RandomOutputStream sw) throws IOException
	{
		super.Save(sw);
		
		sw.WriteBlockFloat(x);
		sw.WriteBlockFloat(y);
	}

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
