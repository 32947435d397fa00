/*
 * Describes an entry with a name, a uid and a backing XML file, whose delete call returns a
 * boolean.
 */
package se.telsatia.breeze.common.entry;

import java.io.File;

import se.telsatia.breeze.entry.EntryData;

public interface BasicEntry {

    String getName();

    String getUid();

    File getXml();

    boolean isGrayed();

    boolean delete(boolean revomeInBackEnd);

    EntryData getEntryData();

}
