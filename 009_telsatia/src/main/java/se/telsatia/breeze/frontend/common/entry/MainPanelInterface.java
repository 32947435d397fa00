/*
 * Declares the two operations any main panel implementation must provide.
 */
package se.telsatia.breeze.frontend.common.entry;

public interface MainPanelInterface {
    void showSelectedEntry(boolean selectFirstItem);
    void cleanUp();
}
