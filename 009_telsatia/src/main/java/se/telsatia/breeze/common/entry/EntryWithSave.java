/*
 * Marks an entry that can persist itself through one no-argument save call.
 */
package se.telsatia.breeze.common.entry;

public interface EntryWithSave {

    void save();

}
