package stec.xpos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

import stec.pos.ObjectStoreEnumeration;

/**
 * Stand-in (stubs/) for an open store of a persistent object store product
 * that no registry serves (see {@link ObjectStore} for the file format): the
 * store's content in memory; each put also appends a line to the file.
 */
public final class ObjectStoreReference {
  private final Hashtable table = new Hashtable();
  private Writer writer;

  ObjectStoreReference(File _file)
                  throws IOException {
    if (!_file.isFile()) throw new FileNotFoundException(_file.getPath());
    for (String line : Files.readAllLines(_file.toPath(), StandardCharsets.UTF_8)) {
      if (line.length() == 0) continue;
      int offset = 0;
      while (offset < line.length() && line.charAt(offset) != '=') offset += (line.charAt(offset) == '\\') ? 2 : 1;
      offset = Math.min(offset, line.length());
      table.put(decode(line.substring(0, offset)), decode(offset < line.length() ? line.substring(offset + 1) : ""));
    }
    writer = new OutputStreamWriter(new FileOutputStream(_file, true), StandardCharsets.UTF_8);
  }

  /**
   * Returns the value of the key, or null.
   */
  public synchronized Object get(Object _key) {
    return table.get(_key);
  }

  /**
   * Stores the value under the key, in memory and in the file.
   */
  public synchronized void put(Object _key, Object _value)
                  throws IOException {
    if (writer == null) throw new IOException("closed");
    writer.write(encode(_key) + "=" + encode(_value) + "\n");
    writer.flush();
    table.put(_key, _value);
  }

  /**
   * Returns the keys as they are now.
   */
  public synchronized ObjectStoreEnumeration keys() {
    final Enumeration keys = ((Hashtable)table.clone()).keys();
    return new ObjectStoreEnumeration() {
      public boolean hasMoreElements() {
        return keys.hasMoreElements();
      }

      public Object nextElement() {
        return keys.nextElement();
      }
    };
  }

  public synchronized void close()
                  throws IOException {
    if (writer != null) writer.close();
    writer = null;
  }

  private static String encode(Object _value)
                  throws IOException {
    if (_value instanceof Long) return "\\L" + _value;
    if (!(_value instanceof String)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(_value);
      out.close();
      return "\\O" + Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
    StringBuilder sb = new StringBuilder();
    for (char c : ((String)_value).toCharArray()) {
      if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else if (c == '\\' || c == '=') sb.append('\\').append(c);
      else sb.append(c);
    }
    return sb.toString();
  }

  private static Object decode(String _text)
                  throws IOException {
    if (_text.startsWith("\\L")) return Long.valueOf(_text.substring(2));
    if (_text.startsWith("\\O")) {
      byte[] bytes = Base64.getDecoder().decode(_text.substring(2));
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
        return in.readObject();
      } catch (ClassNotFoundException ex) {
        throw new IOException(ex);
      }
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < _text.length(); i++) {
      char c = _text.charAt(i);
      if (c == '\\' && i + 1 < _text.length()) {
        c = _text.charAt(++i);
        if (c == 'n') c = '\n';
        else if (c == 'r') c = '\r';
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
