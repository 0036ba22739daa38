package stec.xpos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in (stubs/) for the object store of a persistent object store
 * product that no registry serves, written from its callers PosRealm and
 * PosLogger with only the members they call. A store is a UTF-8 text file,
 * one <code>key=value</code> a line; a later line for a key replaces an
 * earlier one. Strings are written as they are, with <code>\</code> before
 * <code>\</code> and <code>=</code>, and <code>\n</code> and <code>\r</code>
 * for line breaks; a Long is written <code>\L</code> and its digits, any
 * other object <code>\O</code> and its serialized form in Base64. The store
 * grows as needed, so the sizes given to {@link #create create} are not used.
 */
public final class ObjectStore {
  private ObjectStore() {
  }

  /**
   * Tells whether the store file exists.
   */
  public static boolean exists(String _path) {
    return new File(_path).isFile();
  }

  /**
   * Creates an empty store, and the directories above it.
   */
  public static void create(String _path, long _capacity, int _a, int _b, int _c, int _key_length,
                            int _value_length, boolean _flag)
                  throws IOException {
    File file = new File(_path).getAbsoluteFile();
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
  }

  /**
   * Opens a store: its content is read at once.
   */
  public static ObjectStoreReference open(String _path, boolean _flag)
                  throws IOException {
    return new ObjectStoreReference(new File(_path));
  }
}
