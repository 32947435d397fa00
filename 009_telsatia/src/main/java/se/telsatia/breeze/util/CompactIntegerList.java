/*
 * Keeps integers in insertion order and converts them to and from a compact text form such as
 * "1-4,6". When printed, runs of consecutive values become start-end intervals; when parsed, those
 * intervals are expanded back.
 */
package se.telsatia.breeze.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class CompactIntegerList implements Iterable<Integer> {

  private final List<Integer> list = new ArrayList<>();

  public CompactIntegerList() {
  }

  public CompactIntegerList(String compactString) {
    // An empty string gives an empty list; otherwise split would yield one empty token, and
    // parseInt rejects it.
    if (compactString.equals("")) {
      return;
    }
    for (String interval : compactString.split(",")) {
      list.addAll(parseInterval(interval));
    }
  }

  public void add(int value) {
    list.add(value);
  }

  @Override
  public String toString() {
    return String.join(",", createIntervals());
  }

  public static List<Integer> parseInterval(String interval) {
    if (interval.contains("-")) {
      String[] split = interval.split("-");
      // Both ends are inclusive, so "1-4" gives 1, 2, 3, 4; a start above the end gives an empty
      // list.
      return range(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
    } else {
      return List.of(Integer.parseInt(interval));
    }
  }

  private static List<Integer> range(int first, int last) {
    List<Integer> result = new ArrayList<>();
    for (int i = first; i <= last; i++) {
      result.add(i);
    }
    return result;
  }

  /**
   * Walks the list once in stored order, without sorting, growing the current interval while each
   * number is exactly one more than the previous and closing it at any other step. For example, 3,
   * 1, 2 gives "3,1-2", and 2, 2 gives "2,2".
   */
  private List<String> createIntervals() {
    List<String> intervals = new ArrayList<>();
    Integer previous = null;
    Integer intervalStart = null;
    Integer intervalEnd = null;
    for (Integer number : list) {
      if (previous != null) {
        if (number - 1 == previous) {
          intervalEnd = number;
        } else {
          // After an interval is closed, the reset lets the check below open a new one at the
          // current number.
          intervals.add(createInterval(intervalStart, intervalEnd));
          intervalStart = null;
          intervalEnd = null;
        }
      }
      if (intervalStart == null) {
        intervalStart = number;
        intervalEnd = number;
      }
      previous = number;
    }

    // Closes the last open interval; on an empty list intervalStart stays null and nothing is
    // added, so toString gives "".
    if (intervalStart != null) {
      intervals.add(createInterval(intervalStart, intervalEnd));
    }
    return intervals;
  }

  private String createInterval(Integer start, Integer end) {
    // Objects.equals compares the values, not Integer identity, which matters for values outside
    // the cached small-integer range.
    if (Objects.equals(start, end)) {
      return start.toString();
    } else {
      return String.format("%d-%d", start, end);
    }
  }

  @Override
  public Iterator<Integer> iterator() {
    return list.iterator();
  }

  /**
   * Returns the backing list itself, so changes made through it show up in toString and in
   * iteration.
   */
  public List<Integer> getList() {
    return list;
  }

  public boolean hasData() {
    return list.size() > 0;
  }
}
