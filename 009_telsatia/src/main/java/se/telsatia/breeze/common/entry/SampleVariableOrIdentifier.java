/*
 * A named item whose value is set in the context of a given BasicSample.
 */
package se.telsatia.breeze.common.entry;

import se.telsatia.breeze.common.entry.sample.BasicSample;

public interface SampleVariableOrIdentifier {

    void setValue(String value, BasicSample basicSample);

    void setName(String name);

    String getName();

}
