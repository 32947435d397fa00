/*
 * Checks that getMetaNumberNullIfMissing returns null for an absent key and for non-numeric text,
 * and returns the parsed number once the same key is overwritten with "1".
 */
package se.telsatia.breeze.entry.measurement.metadata;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import org.junit.Test;

public class MetaDataPropertiesTest {
    @Test
    public void testGetNumber() {
        MetaDataProperties properties = new MetaDataProperties();
        assertThat(properties.getMetaNumberNullIfMissing("test"), is(nullValue()));
        properties.addProperty("test", "a");
        assertThat(properties.getMetaNumberNullIfMissing("test"), is(nullValue()));
        properties.addProperty("test", "1");
        assertThat(properties.getMetaNumberNullIfMissing("test"), is(1d));
    }
}
