/*
 * Compares stec.util.HashMap with java.util.HashMap over puts, replacing puts, removes and
 * lookups. Each map starts with a table of 3, so it has to grow, and one run uses keys whose hash
 * codes collide. It also checks that a map read back through Java serialization still answers
 * lookups and accepts changes, and that a null key or value throws NullPointerException with a set
 * message and stores nothing.
 */
package stec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * stec.util.HashMap against what java.util.HashMap gives for the same calls.
 */
public class HashMapTest {

  @Test
  public void putsGetsAndRemovesLikeJavaUtil() {
    // 40 numbers grow a table of 3 buckets several times; "Aa" and "BB" share a hash code
    Object[][] inputs = { new Object[40], { "Aa", "BB", "AaAa", "BBBB", "AaBB", "x" } };
    // The first key set is the boxed Integers 0, 7, 14, up to 273.
    for (int i = 0; i < 40; i++) inputs[0][i] = i * 7;
    for (Object[] keys : inputs) {
      HashMap map = new HashMap(3);
      java.util.HashMap<Object, Object> expected = new java.util.HashMap<Object, Object>();
      for (Object key : keys) {
        // put must return the previous value, null for a new key, just as java.util.HashMap does.
        assertEquals(expected.put(key, "v" + key), map.put(key, "v" + key));
      }
      // Replacing an existing key returns its old value ("v7" or "vBB") and must not change the
      // size.
      assertEquals(expected.put(keys[1], "new"), map.put(keys[1], "new"));
      assertEquals(expected.remove(keys[2]), map.remove(keys[2]));
      // A second remove of the same key finds nothing and gives null.
      assertNull(map.remove(keys[2]));
      assertEquals(expected.size(), map.size());
      for (Object key : keys) {
        assertEquals(expected.get(key), map.get(key));
        assertEquals(expected.containsKey(key), map.containsKey(key));
      }
      assertTrue(map.containsValue("new"));
      // The removed key's value must no longer be found, while the replaced value "new" must be.
      assertFalse(map.containsValue("v" + keys[2]));
      Set<Object> enumerated = new HashSet<Object>();
      // keys() and elements() are compared as sets, since neither map promises an order.
      for (Enumeration e = map.keys(); e.hasMoreElements();) enumerated.add(e.nextElement());
      assertEquals(expected.keySet(), enumerated);
      enumerated.clear();
      for (Enumeration e = map.elements(); e.hasMoreElements();) enumerated.add(e.nextElement());
      assertEquals(new HashSet<Object>(expected.values()), enumerated);
    }
  }

  @Test
  public void keepsItsEntriesThroughSerialization() throws Exception {
    HashMap map = new HashMap(3);
    for (int i = 0; i < 20; i++) map.put("k" + i, "v" + i);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(map);
    out.close();
    map = (HashMap) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals(20, map.size());
    for (int i = 0; i < 20; i++) assertEquals("v" + i, map.get("k" + i));
    // The put and remove after reading show the read map accepts changes, not only lookups.
    assertNull(map.put("k20", "v20"));
    assertEquals("v20", map.remove("k20"));
  }

  @Test
  public void refusesNullKeysAndValues() {
    HashMap map = new HashMap();
    try {
      map.put(null, "v");
      fail("null key");
    } catch (NullPointerException e) {
      // The key is checked first; the exact message is part of what is tested.
      assertEquals("Key cannot be null.", e.getMessage());
    }
    try {
      map.put("k", null);
      fail("null value");
    } catch (NullPointerException e) {
      assertEquals("Value cannot be null.", e.getMessage());
    }
    // Neither refused put may leave an entry behind.
    assertEquals(0, map.size());
  }
}
