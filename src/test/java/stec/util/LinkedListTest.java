/*
 * Checks that stec.util.LinkedList keeps the same order as java.util.LinkedList through additions
 * at either end or at an index, removals by index, by value and from either end, and the moveFirst
 * and moveLast moves, which java.util lacks. Other tests cover removing one of two equal items, a
 * round trip through Java serialization, and the exceptions for bad indexes and for removing from
 * an empty list.
 */
package stec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.junit.Test;

/**
 * LinkedList: additions at either end or an index, removals, lookups and the
 * enumeration give the order java.util.LinkedList gives.
 */
public class LinkedListTest {
  @Test
  public void keepsOrderLikeJavaUtilLinkedList() {
    LinkedList list = new LinkedList();
    java.util.LinkedList<Object> expected = new java.util.LinkedList<>();
    for (int i = 0; i < 20; i++) {
      list.add("s" + i);
      expected.add("s" + i);
    }
    list.addFirst("head");
    expected.addFirst("head");
    list.addLast("tail");
    expected.addLast("tail");
    // Before this insert the list is head s0 to s19 tail, so "five" lands between s3 and s4.
    list.add(5, "five");
    expected.add(5, "five");
    // Index 3 is s2 at this point.
    assertEquals(expected.remove(3), list.remove(3));
    assertEquals(expected.remove("s7"), list.remove("s7"));
    assertFalse(list.remove("missing"));
    assertEquals(expected.removeFirst(), list.removeFirst());
    assertEquals(expected.removeLast(), list.removeLast());
    // java.util.LinkedList has no moveFirst, so the expected list copies it as a remove followed
    // by addFirst; moveFirst must return true for an item it holds.
    assertTrue(list.moveFirst("s15"));
    expected.remove("s15");
    expected.addFirst("s15");
    assertTrue(list.moveLast("s0"));
    expected.remove("s0");
    expected.addLast("s0");

    // The final order is s15 s1 s3 five s4 s5 s6 s8 through s14, s16 through s19, then s0: 19
    // items, with get(12) giving s13 and indexOf("s10") giving 9.
    assertArrayEquals(expected.toArray(), list.toArray());
    assertEquals(expected.size(), list.size());
    assertEquals(expected.get(12), list.get(12));
    assertEquals(expected.indexOf("s10"), list.indexOf("s10"));
    assertEquals(-1, list.indexOf("s7"));
    assertTrue(list.contains("five"));
    assertFalse(list.contains("s7"));
    int i = 0;
    for (Enumeration e = list.elements(); e.hasMoreElements(); i++) {
      assertEquals(expected.get(i), e.nextElement());
    }
    assertEquals(expected.size(), i);
  }

  @Test
  public void findsAnEqualItemLeftWhenTheOtherGoes() {
    LinkedList list = new LinkedList();
    // Starting from a b a b, each step drops one of two equal items, and the remaining copy must
    // still be found.
    for (String s : new String[] { "a", "b", "a", "b" }) list.add(s);
    list.removeFirst();
    assertTrue(list.contains("a"));
    list.remove(2);
    assertTrue(list.contains("b"));
    list.add("a");
    // The list is now b a a; after this set it is b c a, and moveFirst("a") makes it a b c.
    list.set(1, "c");
    assertTrue(list.moveFirst("a"));
    assertArrayEquals(new Object[] { "a", "b", "c" }, list.toArray());
    assertTrue(list.remove("a"));
    assertFalse(list.contains("a"));
  }

  @Test
  public void keepsItsElementsThroughSerialization() throws Exception {
    LinkedList list = new LinkedList();
    for (int i = 0; i < 20; i++) list.add("s" + i);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(list);
    out.close();
    LinkedList read = (LinkedList) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertArrayEquals(list.toArray(), read.toArray());
    // Removing and moving on the read list check that it still works, not just that its order was
    // kept.
    assertTrue(read.remove("s7"));
    assertTrue(read.moveFirst("s15"));
    assertEquals("s15", read.getFirst());
  }

  @Test
  public void rejectsIndexOutOfRangeAndEmptyRemoval() {
    LinkedList list = new LinkedList();
    list.add("a");
    try {
      list.get(1);
      fail("index 1 of 1");
    } catch (IndexOutOfBoundsException e) {
    }
    try {
      list.add(-1, "b");
      fail("index -1");
    } catch (IndexOutOfBoundsException e) {
    }
    list.removeFirst();
    try {
      // removeLast on an empty list must throw NoSuchElementException.
      list.removeLast();
      fail("empty list");
    } catch (NoSuchElementException e) {
    }
  }
}
