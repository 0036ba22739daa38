/*
 * Runs one sequence of adds, inserts, removes, sets and lookups on stec.util.ArrayList and on
 * java.util.ArrayList and requires the same results. It does this for two starting capacities, so
 * both ways of growing are used. A second test pins the IndexOutOfBoundsException message and
 * checks that a refused insert leaves the list as it was.
 */
package stec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import org.junit.Test;

/**
 * stec.util.ArrayList against what java.util.ArrayList gives for the same calls.
 */
public class ArrayListTest {

  @Test
  public void addsInsertsRemovesAndFindsLikeJavaUtil() {
    // grows past a capacity of 2 by doubling, and past 1 by an increment of 1
    ArrayList[] lists = { new ArrayList(2), new ArrayList(1, 1) };
    for (ArrayList list : lists) {
      java.util.ArrayList<Object> expected = new java.util.ArrayList<Object>();
      for (String s : "a b c a d".split(" ")) {
        list.add(s);
        expected.add(s);
      }
      list.add(0, "z");
      expected.add(0, "z");
      // null is stored like any other item; after these three inserts both lists hold z a b null c
      // a d e.
      list.add(3, null);
      expected.add(3, null);
      list.add(list.size(), "e");
      expected.add(expected.size(), "e");
      // remove(2) takes out b, and remove("a") then takes only the first a, leaving z null c a d
      // e.
      assertEquals(expected.remove(2), list.remove(2));
      assertEquals(expected.remove("a"), list.remove("a"));
      assertFalse(list.remove("q"));
      assertEquals(expected.set(1, "y"), list.set(1, "y"));
      // After set(1, "y") the list is z y c a d e, so get(4) is d, indexOf("a") is 3,
      // lastIndexOf("e") is 5, and indexOf(null) is -1 because the null was overwritten.
      assertArrayEquals(expected.toArray(), list.toArray());
      assertEquals(expected.size(), list.size());
      assertEquals(expected.get(4), list.get(4));
      assertEquals(expected.indexOf("a"), list.indexOf("a"));
      assertEquals(expected.lastIndexOf("e"), list.lastIndexOf("e"));
      assertEquals(expected.indexOf(null), list.indexOf(null));
      assertEquals(-1, list.indexOf("q"));
      assertTrue(list.contains("d"));
      assertFalse(list.contains("b"));
      java.util.ArrayList<Object> enumerated = new java.util.ArrayList<Object>();
      // elements() must yield the items in index order.
      for (Enumeration e = list.elements(); e.hasMoreElements();) enumerated.add(e.nextElement());
      assertEquals(expected, enumerated);
    }
  }

  @Test
  public void throwsOnIndexOutOfRange() {
    ArrayList list = new ArrayList();
    list.add("a");
    // 1 is one past the last index of a one-item list, and -1 is below zero.
    int[] bad = { 1, -1 };
    for (int index : bad) {
      try {
        list.get(index);
        fail("get " + index);
      } catch (IndexOutOfBoundsException e) {
        assertEquals("index: " + index + ", size: 1", e.getMessage());
      }
    }
    try {
      // Inserting at size is allowed, as the add at list.size() above shows, but 2 is past size 1,
      // and the list must stay at one item.
      list.add(2, "b");
      fail("add 2");
    } catch (IndexOutOfBoundsException e) {
      assertEquals(1, list.size());
    }
  }
}
