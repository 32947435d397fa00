/*
 * Unit tests that pin down how UpdateVersion parses version strings, orders them and prints them
 * back. Each assertion builds two versions from strings and checks compareTo for -1, 0 or 1, or
 * checks toString. The expected signs run opposite to the natural-order convention: the result is
 * 1 when the argument is the newer version.
 */
package se.telsatia.map.common.update;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.junit.Test;

import se.telsatia.map.common.update.UpdateHelper.UpdateVersion;

public class UpdateHelperTest {

    @Test
    public void compareVersionRuntime() {
        // Text after a space, here " Release", does not change the result, so this equals the bare
        // four-part number, and build 5944 sorts above build 1 and below build 6000.
        MatcherAssert.assertThat(new UpdateVersion("2023.3.10.5944 Release").compareTo(new UpdateVersion("2023.3.10.5944")), Is.is(0));
        MatcherAssert.assertThat(new UpdateVersion("2023.3.10.5944 Release").compareTo(new UpdateVersion("2023.3.10.1")), Is.is(-1));
        MatcherAssert.assertThat(new UpdateVersion("2023.3.10.5944 Release").compareTo(new UpdateVersion("2023.3.10.6000")), Is.is(1));
    }

    @Test
    public void compareVersion() {
        MatcherAssert.assertThat(new UpdateVersion("2.0.0").compareTo(new UpdateVersion("2.0.0")), Is.is(0));
        // 2.0.0 against the higher 3.0.0 yields 1, so a positive result means the argument is
        // newer.
        MatcherAssert.assertThat(new UpdateVersion("2.0.0").compareTo(new UpdateVersion("3.0.0")), Is.is(1));
        MatcherAssert.assertThat(new UpdateVersion("3.0.0").compareTo(new UpdateVersion("2.0.0")), Is.is(-1));
        MatcherAssert.assertThat(new UpdateVersion("2.1.0").compareTo(new UpdateVersion("2.1.0")), Is.is(0));
        MatcherAssert.assertThat(new UpdateVersion("2.1.0").compareTo(new UpdateVersion("2.2.0")), Is.is(1));
        MatcherAssert.assertThat(new UpdateVersion("2.2.0").compareTo(new UpdateVersion("2.1.0")), Is.is(-1));
        MatcherAssert.assertThat(new UpdateVersion("2.1").compareTo(new UpdateVersion("2.1")), Is.is(0));
        MatcherAssert.assertThat(new UpdateVersion("2.1").compareTo(new UpdateVersion("2.2")), Is.is(1));
        MatcherAssert.assertThat(new UpdateVersion("2.2").compareTo(new UpdateVersion("2.1")), Is.is(-1));
        MatcherAssert.assertThat(new UpdateVersion("2.0.1").compareTo(new UpdateVersion("2.0.1")), Is.is(0));
        MatcherAssert.assertThat(new UpdateVersion("2.0.1").compareTo(new UpdateVersion("2.0.2")), Is.is(1));
        MatcherAssert.assertThat(new UpdateVersion("2.0.2").compareTo(new UpdateVersion("2.0.1")), Is.is(-1));
    }

    @Test
    public void compareVersionBeta() {
        MatcherAssert.assertThat(new UpdateVersion("2.0.0.Beta").compareTo(new UpdateVersion("2.0.0.Beta")), Is.is(0));
        // A version without a Beta suffix counts as newer than the same numbers with one, and the
        // numeric part still decides first, as the 2.0.1 cases below show.
        MatcherAssert.assertThat(new UpdateVersion("2.0.0.Beta").compareTo(new UpdateVersion("2.0.0")), Is.is(1));
        MatcherAssert.assertThat(new UpdateVersion("2.0.0").compareTo(new UpdateVersion("2.0.0.Beta")), Is.is(-1));
        MatcherAssert.assertThat(new UpdateVersion("2.0.0.Beta").compareTo(new UpdateVersion("2.0.1")), Is.is(1));
        MatcherAssert.assertThat(new UpdateVersion("2.0.1.Beta").compareTo(new UpdateVersion("2.0.0")), Is.is(-1));
        // A bare Beta tag and Beta-1 are treated as equal, while a higher Beta number counts as
        // newer.
        MatcherAssert.assertThat(new UpdateVersion("2.0.1.Beta").compareTo(new UpdateVersion("2.0.1.Beta-1")), Is.is(0));
        MatcherAssert.assertThat(new UpdateVersion("2.0.1.Beta-1").compareTo(new UpdateVersion("2.0.1.Beta-1")), Is.is(0));
        MatcherAssert.assertThat(new UpdateVersion("2.0.1.Beta-2").compareTo(new UpdateVersion("2.0.1.Beta-1")), Is.is(-1));
        MatcherAssert.assertThat(new UpdateVersion("2.0.1.Beta-1").compareTo(new UpdateVersion("2.0.1.Beta-2")), Is.is(1));
    }

    @Test
    public void bestTest() {
        MatcherAssert.assertThat(new UpdateVersion("2.0.0.Beta").toString(), Is.is("2.0.0.Beta"));
        // The -1 suffix is dropped when printing, matching its equality with plain Beta, while -2
        // is kept.
        MatcherAssert.assertThat(new UpdateVersion("2.0.0.Beta-1").toString(), Is.is("2.0.0.Beta"));
        MatcherAssert.assertThat(new UpdateVersion("2.0.0.Beta-2").toString(), Is.is("2.0.0.Beta-2"));
    }

}
