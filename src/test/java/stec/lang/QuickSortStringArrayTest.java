/*
 * Checks that QuickSortStringArray sorts strings in place into the order Arrays.sort gives, with
 * duplicates and fully reversed input. It checks that sortIgnoreCase matches
 * String.CASE_INSENSITIVE_ORDER, and that null, empty and one-item arrays come back unharmed.
 */
package stec.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/**
 * QuickSort through QuickSortStringArray, checked against Arrays.sort.
 */
public class QuickSortStringArrayTest {

  @Test
  public void sortsAsArraysSort() {
    QuickSortStringArray qs = new QuickSortStringArray();
    String[][] inputs = { {"pear", "apple", "fig", "apple", "kiwi", "fig", "apple"}, {"e", "d", "c", "b", "a"} };
    for (String[] input : inputs) {
      String[] expected = input.clone();
      Arrays.sort(expected);
      String[] sorted = input.clone();
      // assertSame requires sort to return the very array it was passed, so the sort works in
      // place on the clone.
      assertSame(sorted, qs.sort(sorted));
      assertArrayEquals(expected, sorted);
    }
    String[] mixed = {"b", "B", "a", "A", "c"};
    String[] expected = mixed.clone();
    // Arrays.sort on objects is stable, so for {"b", "B", "a", "A", "c"} the expected order is a,
    // A, b, B, c: strings equal but for case stay in input order, and sortIgnoreCase must give
    // that too.
    Arrays.sort(expected, String.CASE_INSENSITIVE_ORDER);
    assertArrayEquals(expected, qs.sortIgnoreCase(mixed));
  }

  @Test
  public void nullAndShortArrays() {
    QuickSortStringArray qs = new QuickSortStringArray();
    // A null array gives null back rather than throwing.
    assertNull(qs.sort(null));
    assertEquals(0, qs.sort(new String[0]).length);
    assertArrayEquals(new String[] {"x"}, qs.sort(new String[] {"x"}));
  }
}
