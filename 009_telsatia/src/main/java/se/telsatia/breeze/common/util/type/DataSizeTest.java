/*
 * Checks that maxSize gives the unsigned limits for the 1- and 2-byte widths and Integer.MAX_VALUE
 * for the float and double widths.
 */
package se.telsatia.breeze.common.util.type;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class DataSizeTest {

    @Test
    public void maxSize() {
        MatcherAssert.assertThat(0xff, Matchers.is(DataSize.BYTE_1.maxSize()));
        MatcherAssert.assertThat(0xffff, Matchers.is(DataSize.SHORT_2.maxSize()));
        MatcherAssert.assertThat(Integer.MAX_VALUE, Matchers.is(DataSize.FLOAT_4.maxSize()));
        MatcherAssert.assertThat(Integer.MAX_VALUE, Matchers.is(DataSize.DOUBLE_8.maxSize()));
    }
}
