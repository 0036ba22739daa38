package stec.lang;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Env reads the file named by the "env" property once, into a static table,
 * so each case loads a fresh Env class in its own class loader after setting
 * the property; the property is restored after each case.
 */
public class EnvTest {

  /** Looks up key (default "none") and the names, with env set to file. */
  private static String lookup(String file, String key) throws Exception {
    String old = System.getProperty("env");
    // The loader's parent is null, so Env is loaded again from its class files instead of the copy
    // already loaded with its table.
    URL classes = Env.class.getProtectionDomain().getCodeSource().getLocation();
    try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
      // The property must be set before Env first runs, since its table is filled only once per
      // class.
      System.setProperty("env", file);
      Class<?> env = loader.loadClass("stec.lang.Env");
      Object value = env.getMethod("get", String.class, String.class).invoke(null, key, "none");
      // envs gives an Enumeration; the TreeSet sorts the names so the result is stable.
      TreeSet<Object> names = new TreeSet<Object>(Collections.list((Enumeration<?>) env.getMethod("envs").invoke(null)));
      return value + " " + names;
    }
    finally {
      // Restored in finally, so the property does not leak into other tests.
      if (old == null)
        System.clearProperty("env");
      else
        System.setProperty("env", old);
    }
  }

  @Test
  public void readsTheFileNamedByEnv() throws Exception {
    Path dir = Files.createTempDirectory("env");
    // Only the first "=" splits a line, so the URL keeps "?a=b". Lines without "=" or with an
    // empty name are skipped, and a later HOME replaces the earlier one.
    Path one = Files.write(dir.resolve("one.txt"), "HOME=/srv/www\nURL=http://h/?a=b\nno pair\n=empty name\nHOME=/srv/other\n".getBytes());
    Path two = Files.write(dir.resolve("two.txt"), "DB=iws\n".getBytes());
    assertEquals("/srv/other [HOME, URL]", lookup(one.toString(), "HOME"));
    assertEquals("http://h/?a=b [HOME, URL]", lookup(one.toString(), "URL"));
    assertEquals("iws [DB]", lookup(two.toString(), "DB"));
    // A key the file lacks gives the default.
    assertEquals("none [DB]", lookup(two.toString(), "HOME"));
  }

  @Test
  public void missingFileGivesTheDefault() throws Exception {
    // A missing file gives an empty table and the default, without an exception.
    assertEquals("none []", lookup("/no/such/env.txt", "HOME"));
  }
}
