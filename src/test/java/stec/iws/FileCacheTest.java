/*
 * Checks FileCache with real files in a temporary folder. A hit returns the very same array, a
 * changed file is read again, and the least recently used entries are evicted when new content or
 * a resize would exceed the capacity. A file too big for the cache, or one that yields fewer bytes
 * than its reported length, gives null and takes no space.
 */
package stec.iws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileCache: files served from memory, read again when changed, the least
 * recently used evicted to stay within the capacity.
 */
public class FileCacheTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Writing a name that already exists changes the file that an earlier handler for the same path
   * reads, which is how a change on disk is simulated.
   */
  private FileIOHandler file(String name, byte[] content) throws Exception {
    File f = new File(dir.getRoot(), name);
    Files.write(f.toPath(), content);
    return new FileIOHandler(f.getPath());
  }

  @Test
  public void servesFromMemoryRereadsChangesAndEvictsLeastRecentlyUsed() throws Exception {
    byte[] alpha = "alpha-40-bytes-aaaaaaaaaaaaaaaaaaaaaaaaa".getBytes();
    byte[] bravo = "bravo-30-bytes-bbbbbbbbbbbbbbb".getBytes();
    FileIOHandler a = file("a.txt", alpha), b = file("b.txt", bravo);
    FileCache cache = new FileCache(100);
    byte[] cachedA = cache.get(a);
    assertArrayEquals(alpha, cachedA);
    assertArrayEquals(bravo, cache.get(b));
    // 40 bytes of alpha plus 30 of bravo.
    assertEquals(70, cache.size());

    // The hit on a leaves b the least recently used: the 50 bytes of c push it out, a stays.
    assertSame(cachedA, cache.get(a));
    byte[] charlie = new byte[50];
    // With 70 of 100 bytes used, 50 more would make 120, so b (30 bytes, least recently used)
    // goes, leaving 40 + 50 = 90.
    assertArrayEquals(charlie, cache.get(file("c.txt", charlie)));
    assertEquals(90, cache.size());
    assertSame(cachedA, cache.get(a));

    byte[] changed = "alpha-now-20-bytes!!".getBytes();
    file("a.txt", changed);
    cachedA = cache.get(a);
    assertArrayEquals(changed, cachedA);
    // a is now 20 bytes instead of 40: 20 + 50 = 70.
    assertEquals(70, cache.size());

    // Shrinking evicts c, now the oldest, until the content fits.
    cache.resize(50);
    // 20 + 50 = 70 exceeds 50, so c, read before a's new content, is evicted and 20 remains.
    assertEquals(20, cache.size());
    assertTrue(cache.size() <= cache.capacity());
    assertSame(cachedA, cache.get(a));
  }

  @Test
  public void refusesFileLargerThanCache() throws Exception {
    FileIOHandler big = file("big.bin", new byte[200]);
    FileCache cache = new FileCache(100);
    // 200 bytes can never fit a capacity of 100.
    assertFalse(cache.canCache(big));
    assertNull(cache.get(big));
    assertEquals(0, cache.size());
  }

  @Test
  public void aFileShorterThanItsLengthIsNotCached() throws Exception {
    FileIOHandler file = file("short.txt", "short".getBytes());
    // The proxy reports a length of 10 for the 5-byte file and forwards every other call to the
    // real handler.
    IOHandler longer = (IOHandler)Proxy.newProxyInstance(IOHandler.class.getClassLoader(), new Class<?>[] { IOHandler.class },
      (proxy, method, args) -> method.getName().equals("length") ? 10L : method.invoke(file, args));
    FileCache cache = new FileCache(100);
    assertNull(cache.get(longer));
    assertEquals(0, cache.size());
    // A second request is refused the same way, and nothing is stored in between.
    assertNull(cache.get(longer));
  }
}
