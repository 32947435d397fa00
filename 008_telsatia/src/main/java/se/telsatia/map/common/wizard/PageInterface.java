/*
 * Declares one callback, pageShown, for a wizard page to act on when it is displayed.
 */
package se.telsatia.map.common.wizard;

public interface PageInterface {

	public void pageShown();

}
