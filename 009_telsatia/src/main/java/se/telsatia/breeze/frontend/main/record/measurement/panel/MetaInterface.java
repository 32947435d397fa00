/*
 * Exposes metadata as a list of string keys plus a string-valued lookup by key.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.util.List;

public interface MetaInterface {

    List<String> getSortedMetadataKeys();

    String getMetaValue(String key);

}
