/*
 * Tracks a float range in which null bounds mean empty until the first value or range is added. It
 * can normalise values into the range and round-trip through a "min;max" string.
 */
package se.telsatia.breeze.common.util;

import java.util.Objects;

public class MinMax
{
	public static final MinMax Percent = new MinMax(0, 1);
	public static final MinMax Percent100 = new MinMax(0, 100);
	private Float min, max;
	
	public MinMax() { }
	public MinMax(String minMaxString)
	{
		// A string without ';' leaves the range empty. Otherwise the first two parts are parsed,
		// so "0.5;2" gives 0.5 and 2.
		if(!StringHelper.contains(minMaxString, ";")) return;
		
		String[] split = minMaxString.split(";");
		min = RtDataFormat.toNumberFloat(split[0]);
		max = RtDataFormat.toNumberFloat(split[1]);
	}
	
	public MinMax(float min, float max) {
        this.min = min;
        this.max = max;
    }
	
	public MinMax(MinMax minMax)
	{
		this.min = minMax.min();
		this.max = minMax.max();
	}
	
	public void add(float val)
	{
		// The first value sets both bounds; later values only widen them.
		if(min == null)
			min = max = val;
		else
		{
			min = Math.min(min, val);
			max = Math.max(max, val);
		}
	}
	
	public void add(MinMax minMax)
	{
		// An empty range adopts the other's bounds. Otherwise the other range must be non-empty.
		if(min == null)
		{
			min = minMax.min;
			max = minMax.max;
		}
		else
		{
			min = Math.min(min, minMax.min);
			max = Math.max(max, minMax.max);
		}
	}
	
	public Float normalise(float val)
	{
		// Maps min to 0 and max to 1: for the range 2..6, the value 5 gives (5-2)/4 = 0.75. An
		// empty range returns null.
		if(min != null)
			return (val-min) / (max-min);
		else
			return null;
	}
	
	public Float min()
	{
		return min;
	}
	
	public Float max()
	{
		return max;
	}
	
	public Float abs()
	{
		return max - min;
	}
	
	public MinMax checkEmpty()
	{
		// Fills missing bounds with 0 in place and returns this, for chaining.
		if(min == null) min = 0F;
		if(max == null) max = 0F;
		return this;
	}
	
	@Override
	public MinMax clone()
	{
	    return new MinMax(this);
	}
	
	public String formatRange()
	{
		return RtDataFormat.toString(min) + ";" + RtDataFormat.toString(max);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof MinMax)
		{
			MinMax minMax = (MinMax)obj;
			return Objects.equals(this.min, minMax.min) && Objects.equals(this.max, minMax.max);
		}
		else
		{
			return false;
		}
	}
	
	@Override
    public String toString() {
        return String.format("Min: %.1f, max: %.1f", min, max);
    }
	
	public int minMaxHashCode()
	{
		int sum = 0;
		if(min != null) sum += min.hashCode();
		if(max != null) sum += max.hashCode();
		return sum;
	}
}
