/*
 * Checks that the matrix text format parses into row-major arrays, covering negative values,
 * decimals, exponent notation and integers read as floats.
 */
package se.telsatia.breeze.frontend.common.util.xmlproperties;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class XmlPropertiesHelperTest {

    @Test
    public void testParseInt() {
        int[][] res = XmlPropertiesHelper.parseIntArray("[2,2]1,-3,2,4");
        MatcherAssert.assertThat(res.length, Matchers.is(2));
        MatcherAssert.assertThat(res[0].length, Matchers.is(2));

        // Values fill row 0 first, so 1 and -3 form the first row.
        MatcherAssert.assertThat(res[0][0], Matchers.is(1));
        MatcherAssert.assertThat(res[1][0], Matchers.is(2));

        MatcherAssert.assertThat(res[0][1], Matchers.is(-3));
        MatcherAssert.assertThat(res[1][1], Matchers.is(4));
    }

    @Test
    public void testParseFloat() {
        float[][] res = XmlPropertiesHelper.parseFloatArray("[2,2]1.1,-3.2,2.3,4.4");
        MatcherAssert.assertThat(res.length, Matchers.is(2));
        MatcherAssert.assertThat(res[0].length, Matchers.is(2));

        MatcherAssert.assertThat(res[0][0], Matchers.is(1.1f));
        MatcherAssert.assertThat(res[1][0], Matchers.is(2.3f));

        MatcherAssert.assertThat(res[0][1], Matchers.is(-3.2f));
        MatcherAssert.assertThat(res[1][1], Matchers.is(4.4f));

    }

    @Test
    public void testParseFloat2() {
        // Inputs in the exponent form that Float.toString produces for very small and large
        // numbers, with negative and positive exponents.
        float[][] res = XmlPropertiesHelper.parseFloatArray("[1,2]8.6035405E-4,8.6035405E4");
        MatcherAssert.assertThat(res[0][0], Matchers.is(0.00086035405f));
        // The expected values are float literals, since the parser builds its result in float
        // precision.
        MatcherAssert.assertThat(res[0][1], Matchers.is(86035.41f));
    }

    @Test
    public void testParseFloat3() {
        // Values without a decimal point parse through the integer path of nextFloat.
        float[][] res = XmlPropertiesHelper.parseFloatArray("[1,2]8,-9");
        MatcherAssert.assertThat(res[0][0], Matchers.is(8f));
        MatcherAssert.assertThat(res[0][1], Matchers.is(-9f));
    }

}
