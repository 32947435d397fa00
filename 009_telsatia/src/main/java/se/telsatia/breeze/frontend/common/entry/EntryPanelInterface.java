/*
 * Contract for a panel that can show its selected entry again, with or without a full reset, and
 * can be cleaned up.
 */
package se.telsatia.breeze.frontend.common.entry;

public interface EntryPanelInterface {
    void showSelectedEntry(boolean fullReset);

    void cleanUp();
}
