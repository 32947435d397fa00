/*
 * Checks that a length divided by a speed gives the expected travel time, with each expected value
 * given as a Time unit.
 */
package se.telsatia.breeze.util.type;

import static org.hamcrest.CoreMatchers.is;

import org.hamcrest.MatcherAssert;
import org.junit.Test;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Speed;

public class LengthMillimeterTest
{
    @Test
    public void shouldCalculateCorrectTimeToTravelLength()
    {
        MatcherAssert.assertThat(
                new LengthValue(100).timeToTravel(new Speed(100)),
                is(new Time.Seconds(1.0)));

        MatcherAssert.assertThat(
                new LengthValue(110).timeToTravel(new Speed(100)),
                is(new Time.MilliSeconds(1_100)));

        // 110 / 7.5 is 14.666... seconds, and the expected 14_666 ms shows that the fraction below
        // a whole millisecond is dropped, not rounded up to 14_667.
        MatcherAssert.assertThat(new LengthValue(110).timeToTravel(new Speed(7.5f)), is(new Time.MilliSeconds(14_666)));
    }
}
