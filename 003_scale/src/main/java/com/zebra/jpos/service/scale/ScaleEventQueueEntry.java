/*
 * Carries one JposEvent with a type code (data, direct, error or status), a weight and the
 * weight's status; the constructor does not set iDataLength, so it stays 0 until assigned.
 */
package com.zebra.jpos.service.scale;

import jpos.events.JposEvent;

public class ScaleEventQueueEntry 
{
	public JposEvent jpe;
	public int iEventType;
	public int iWeight;
	private int weightStatus;
	public int iDataLength;

	public static final int EVENT_TYPE_DATA = 0;
	public static final int EVENT_TYPE_DIRECT = 1;
	public static final int EVENT_TYPE_ERROR = 2;
	public static final int EVENT_TYPE_STATUS = 3;
	
	
	public ScaleEventQueueEntry(JposEvent jpe,int iEventType, int iWeight, int weightStatus)
	{
		this.jpe = jpe;
		this.iEventType = iEventType;
		this.iWeight = iWeight;
		this.weightStatus = weightStatus;
	}


	public  int getWeightStatus(){
		return weightStatus;
	}
}
