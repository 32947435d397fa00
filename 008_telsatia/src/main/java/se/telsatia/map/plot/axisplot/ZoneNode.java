/*
 * Indexes objects by one double value in a ternary tree. Each node splits its [min, max] range
 * into three equal parts and creates children lazily down to depth maxdeep, where objects are kept
 * in a list. Range queries visit only the child areas that the query bounds fall into. Leaf-level
 * lists are treated as ZoneLeaf instances, whose value on the node's axis is read again from their
 * layer.
 */
package se.telsatia.map.plot.axisplot;

import java.util.LinkedList;

public class ZoneNode {
	
	private static final char LEFT = 0; 
	private static final char MIDDLE = 1;
	private static final char RIGHT = 2;
	
	
	private final int ZONESPLIT = 3;
	private double minmax[];
	private double abs;
	private double arealen;
	private byte deep;
	private byte axis;
	private byte maxdeep;
	
	private final LinkedList<Object> dataleafList = new LinkedList<Object>();
	private ZoneNode[]  childs = new ZoneNode[ZONESPLIT];

	public ZoneNode(){}
	
	/**
	 * minmax2 is kept by reference and must hold the range minimum at index 0 and the maximum at
	 * index 1; the span and one-third width are computed once from it.
	 */
	public ZoneNode(final double minmax2[], final byte dp, final byte a, final byte md) {

		minmax = minmax2;
		deep = dp;
		axis = a;
		maxdeep = md;
		childs[LEFT] = null;
		childs[MIDDLE] = null;
		childs[RIGHT] = null;
		abs = minmax2[1] - minmax2[0];
		arealen = abs / ZONESPLIT;

	}

	/**
	 * Objects are stored only at depth maxdeep. Above that depth the value picks an area, and a
	 * missing child is created to cover that third: for a root {0, 9}, value 8 gives area 2 and a
	 * child {6, 9} one level deeper.
	 */
	public void addValue(final double val, final Object data){		
		
		if(deep == maxdeep){
			dataleafList.add(data);
		}else{
			
			final char area = getArea(val);
			if(childs[area] == null){
				final double[] nyattyg = new double[2];
				nyattyg[0] = minmax[0] + (area*arealen);
				nyattyg[1] = nyattyg[0] + arealen;
				childs[area] = new ZoneNode(nyattyg, (byte)(deep+1) ,axis, maxdeep);
			}
			
			childs[area].addValue(val, data);
		}
			
	}
	
	public int calcDensity(final boolean lockRange, final double range){
		return 0;
	}
	
	/**
	 * With deepCleaning, leaf-level nodes detach each leaf's layer and empty their list; without
	 * it they keep their contents. Inner nodes recurse and then drop their child array, so they
	 * cannot take values afterwards.
	 */
	public void CleanUp(final boolean deepCleaning){
		if(deep == maxdeep){
			if(deepCleaning){ 
				// The raw cast assumes every stored object is a ZoneLeaf; any other type fails
				// with ClassCastException here.
				for(final ZoneLeaf l : (LinkedList<ZoneLeaf>)(LinkedList)dataleafList){
					l.cleanUp();
				}
				dataleafList.clear();
			}
				
		} else {
			for(char i=LEFT; i<=RIGHT;i++){
				if(childs[i] != null){
					childs[i].CleanUp(deepCleaning);
				}
			}
			childs = null;
		}
	}
	
	public void collectSelectedInterval(final LinkedList r ,final double min, final double max, final long time, final boolean excludesel){
		if(deep == maxdeep){
			
			for(final ZoneLeaf l : (LinkedList<ZoneLeaf>)(LinkedList)dataleafList){
				l.getValue(axis);
      		}
		}else{
			
			final char areamin = getArea(min);
			final char  areamax = getArea(max);
			for(char i=areamin; i<=areamax;i++){
				if(childs[i] != null){
					childs[i].collectSelectedInterval(r ,min, max, time, excludesel);
				}
			}
			
		}
		
	}

	/**
	 * Visits only the areas between those of min and max, then filters each leaf. A leaf is added
	 * to r when its value on this axis lies in [min, max], its axis-0 value lies in [minmax2[0],
	 * minmax2[1]], and, if excludeSelected is set, it is not selected.
	 */
	public void collectSerieInterval(final LinkedList<ZoneLeaf> r , final double min, final double max, final double[] minmax2, final boolean excludeSelected) {
		
		if(deep == maxdeep){
			
			for(final ZoneLeaf l : (LinkedList<ZoneLeaf>)(LinkedList)dataleafList){
				double val = l.getValue(axis);
				if(val <= max && val >= min){
					val = l.getValue((byte) 0);
					if(val <= minmax2[1] && val >= minmax2[0]){
						if(!excludeSelected || !l.isSelected()){
							r.add(l);
						}
					}
				}
      		}
		}else{
			
			final char areamin = getArea(min);
			final char areamax = getArea(max);
			for(char i=areamin; i<=areamax;i++){
				if(childs[i] != null){
					childs[i].collectSerieInterval(r ,min, max, minmax2, excludeSelected);
				}
			}
			
		}
		
	}

	public double getSize(){
		return abs;
	}
	
	public void markSelectedInterval(final double min, final double max, final long time){
		if(deep == maxdeep){
			
			for(final ZoneLeaf l : (LinkedList<ZoneLeaf>)(LinkedList)dataleafList){
				l.getValue(axis);
             
      		}
		}else{
			
			final char areamin = getArea(min);
			final char areamax = getArea(max);
			for(char i=areamin; i<=areamax;i++){
				if(childs[i] != null){
					childs[i].markSelectedInterval(min, max, time);
				}
			}
			
		}
		
	}
	
	/**
	 * Maps a value to area 0, 1 or 2 by truncating its scaled position; the factor just under 3
	 * keeps the maximum in range. Over {0, 9}, value 9 gives 2.9999999 and area 2, and 4.5 gives
	 * about 1.5 and area 1. Values below min clamp to 0, and values above max clamp to 2.
	 */
	private char getArea(final double val){
		double t = (val-minmax[0])/abs * 2.9999999;
		
		if(t<0){
			t=0;
		}
		if(t>=ZONESPLIT){ //overflow security, this should not happen
			t= ZONESPLIT-1;
		}
		
		return (char)t;
	}

	

}
