/*
 * Declares doClick, the one call for clicking a button from code.
 */
package se.telsatia.breeze.frontend.common.swing;

public interface BreezeButtonInterface {

    public void doClick();

}
