/*
 * Checks both directions of CompactIntegerList: building a list with add and printing it with
 * toString, and parsing a compact string back into the full list.
 */
package se.telsatia.breeze.util;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CompactIntegerListTest {
  @Test
  public void testEmpty() {
    // With no elements there are no intervals, so the join is the empty string.
    assertThat(new CompactIntegerList().toString(), is(""));
  }

  @Test
  public void testA() {
    CompactIntegerList int_list = new CompactIntegerList();
    int_list.add(1);
    int_list.add(4);
    int_list.add(6);
    // No two of the values are consecutive, so each one stands alone.
    assertThat(int_list.toString(), is("1,4,6"));
  }

  @Test
  public void testB() {
    CompactIntegerList int_list = new CompactIntegerList();
    int_list.add(1);
    int_list.add(2);
    int_list.add(3);
    int_list.add(4);
    int_list.add(6);
    // 1 to 4 are consecutive and merge into one interval; the gap to 6 starts a new one.
    assertThat(int_list.toString(), is("1-4,6"));
  }

  @Test
  public void testC() {
    CompactIntegerList int_list = new CompactIntegerList();
    int_list.add(2);
    int_list.add(3);
    int_list.add(4);
    int_list.add(5);
    int_list.add(6);
    assertThat(int_list.toString(), is("2-6"));
  }

  @Test
  public void testD() {
    CompactIntegerList int_list = new CompactIntegerList();
    int_list.add(45454);
    // A single value prints without a dash because its start equals its end.
    assertThat(int_list.toString(), is("45454"));
  }

  @Test
  public void testE() {
    CompactIntegerList int_list = new CompactIntegerList();
    int_list.add(2);
    int_list.add(3);
    int_list.add(4);
    int_list.add(5);
    int_list.add(6);
    int_list.add(20);
    int_list.add(21);
    int_list.add(22);
    int_list.add(23);
    int_list.add(24);
    // The jump from 6 to 20 closes the first run, and the last run is closed after the loop ends.
    assertThat(int_list.toString(), is("2-6,20-24"));
  }

  @Test
  public void testParseEmpty() {
    // Parsing "" returns early, which gives an empty list.
    assertThat(new CompactIntegerList("").getList(), is(List.of()));
  }

  @Test
  public void testParseA() {
    assertThat(new CompactIntegerList("1,4,6").getList(), is(Arrays.asList(1, 4, 6)));
  }

  @Test
  public void testParseB() {
    // "1-4" expands inclusively to 1, 2, 3, 4, and then 6 is appended.
    assertThat(new CompactIntegerList("1-4,6").getList(), is(Arrays.asList(1, 2, 3, 4, 6)));
  }

}
