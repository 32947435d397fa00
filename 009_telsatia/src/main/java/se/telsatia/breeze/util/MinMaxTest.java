/*
 * Tests MinMax: min and max are null before any value is added, they track the extremes of added
 * values, they can merge with another MinMax, and a value can be scaled into 0..1.
 */
package se.telsatia.breeze.util;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

import se.telsatia.breeze.common.util.MinMax;

public class MinMaxTest {

  @Test
  public void shouldHaveNullIfMissingValues() {
    MinMax minMax = new MinMax();
    // With no values added, both bounds read as null rather than as a number.
    assertThat(minMax.min(), nullValue());
    assertThat(minMax.max(), nullValue());
  }

  @Test
  public void shouldTrackMinValue() {
    MinMax minMax = new MinMax();
    minMax.add(1);
    minMax.add(2);
    assertThat(minMax.min(), is(1f));
  }

  @Test
  public void shouldTrackMaxValue() {
    MinMax minMax = new MinMax();
    minMax.add(1);
    minMax.add(3);
    assertThat(minMax.max(), is(3f));
  }

  @Test
  public void shouldExtendByOtherMinMax() {
    MinMax minMax = new MinMax();
    minMax.add(1);
    minMax.add(3);
    MinMax other = new MinMax();
    other.add(-1);
    other.add(5);
    // Merging keeps the smaller min and the larger max: min(1, -1) = -1 and max(3, 5) = 5.
    minMax.add(other);
    assertThat(minMax.min(), is(-1f));
    assertThat(minMax.max(), is(5f));
  }

  @Test
  public void shouldNormaliseValue() {
    // Expected results match (value - min) / (max - min): (0 - -5) / 10 = 0.5, and (5 - 0) / 10 =
    // 0.5.
    assertThat(new MinMax(-5f, 5f).normalise(0), is(0.5f));
    assertThat(new MinMax(0f, 10f).normalise(0), is(0f));
    assertThat(new MinMax(0f, 10f).normalise(10), is(1f));
    assertThat(new MinMax(0f, 10f).normalise(5), is(0.5f));
  }

  @Test
  public void shouldReturnNullOnNormaliseWithoutMinMax() {
    // With no bounds set, normalise returns null instead of a number.
    assertThat(new MinMax().normalise(0), nullValue());
  }
}
