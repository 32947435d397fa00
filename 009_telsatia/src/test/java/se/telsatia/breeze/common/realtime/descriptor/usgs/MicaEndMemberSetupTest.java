/*
 * Checks that MicaEndMemberSetup.getDate turns a Julian day number into a Date with the expected
 * calendar day.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class MicaEndMemberSetupTest {

    @Test
    public void getDateGivesTheCalendarDayOfAJulianDay() {
        // Julian day 2451545.0 must format as 2000-01-01. Only yyyy-MM-dd is compared, so the time
        // of day does not matter.
        assertThat(new SimpleDateFormat("yyyy-MM-dd").format(MicaEndMemberSetup.getDate(2451545.0)), is("2000-01-01"));
    }
}
