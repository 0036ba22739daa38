/*
 * Gives QuickSortArrayList a compare that defers to Comparable, then sorts one ArrayList of
 * strings and one of Integers with repeats, and requires the same list object back in Arrays.sort
 * order.
 */
package stec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/**
 * QuickSortArrayList sorts an ArrayList in place with the caller's compare.
 */
public class QuickSortArrayListTest {

  @Test
  public void sortsAnArrayListInPlace() {
    // The order used comes from this compare, supplied by an anonymous subclass; a negative, zero
    // or positive result means less, equal or greater.
    QuickSortArrayList sorter = new QuickSortArrayList() {
      public int compare(Object obj1, Object obj2) {
        return ((Comparable) obj1).compareTo(obj2);
      }
    };
    Object[][] inputs = { { "pear", "apple", "fig", "banana", "apple" }, { 5, 3, 9, 3, 1, 8, 5, 0, 7, 2, 9 } };
    for (Object[] input : inputs) {
      ArrayList list = new ArrayList();
      for (Object o : input) list.add(o);
      // assertSame requires sort to return the list it was given, so the sort happens in that
      // list.
      assertSame(list, sorter.sort(list));
      Object[] expected = input.clone();
      Arrays.sort(expected);
      assertArrayEquals(expected, list.toArray());
    }
  }
}
