/*
 * A zone node that adds a fixed fold index to ZoneArray. For axis class 0, each getValue variant
 * returns the 1-based position; every other class is answered by the layer's range lookup, with
 * this zone's fold index passed along.
 */
package se.telsatia.map.plot.axisplot.plot3D.cube3D;

import java.io.IOException;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.ZoneArray;

/**
 * ZoneCube is a node in the cube layer's visual model
 * and holds the fold index of its zone
 *
 */
public class ZoneCube extends ZoneArray
{
	private final int foldIndex;

	public ZoneCube(AbstractAxisLayer layer, int primaryIndex, int foldIndex)
	{
		super(layer,primaryIndex);
		this.foldIndex=foldIndex;
	}

	public ZoneCube(AbstractAxisLayer axisplotlayer,RandomInputStream in)	throws IOException
	{
		super(axisplotlayer,in);
		// Read right after the base fields, matching the order in which Save writes them.
		this.foldIndex=in.ReadBlockInt();
	}


	public int getFoldIndex()
	{
		return foldIndex;
	}

	@Override
	public byte getType()
	{
		return 3;
	}

	@Override
	public double getValue(int childindex, byte cl)
	{
		if(cl==0)
		{
			// The first axis is the 1-based position, so childindex 0 gives 1.
			return childindex+1;
		}

		// The primary index is mapped from the child index, and the zone's own secondary and fold
		// indices are added.
		return getLayer().getRangeValue(cl,getPrimaryIndex(childindex),getSecondaryIndex(),foldIndex);
	}

	@Override
	public double getValue(int pindex, int sindex, int findex, byte cl)
	{
		if(cl==0)
		{
			return pindex+1;
		}

		// The caller's sindex and findex are passed along with this zone's stored fold index.
		return getLayer().getRangeValue(cl,sindex,findex,foldIndex);
	}

	@Override
	public double getValueFromDataIndex(int pindex, int sindex, byte cl)
	{
		if(cl==0)
		{
			return pindex+1;
		}

		return getLayer().getRangeValueFromDataIndex(cl,pindex,sindex,foldIndex);
	}

	@Override
	public void Save(RandomOutputStream ro) throws IOException
	{
		super.Save(ro);
		// Must stay after super.Save so the stream constructor reads the fields back in the same
		// order.
		ro.WriteBlockInt(foldIndex);
	}

}
