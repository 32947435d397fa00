/*
 * Byte codes naming the fixed column, fixed row and fixed corner panes.
 */
package se.telsatia.map.data.fixed;

public interface FixedInterface {

	public static final byte FIXEDCOLUMN = 0;

	public static final byte FIXEDROW = 1;

	public static final byte FIXEDCORNER = 2;

}
