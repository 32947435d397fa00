/*
 * A Swing timer that fires just once unless repeat is passed as true.
 */
package se.telsatia.map.common;

import java.awt.event.ActionListener;

import javax.swing.Timer;

public class SwingTimer extends Timer{
	
	public SwingTimer(int millis, ActionListener action){
		this(millis,action,false);
	}
	
	public SwingTimer(int millis, ActionListener action,boolean repeat){
		super(millis,action);
		this.setRepeats(repeat);
	}
}
