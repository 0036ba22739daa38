/*
 * Wraps one java.io.File behind the IOHandler interface, passing each query (existence, size,
 * type, listing, modification time) straight to that File and opening a FileInputStream for
 * reading. The constructors build the path from a plain path, from a base directory plus a path,
 * or from another handler's file plus a relative path.
 */
package stec.iws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileIOHandler implements IOHandler {
  protected File file;

  public FileIOHandler(String path) {
    file = new File(path);
  }

  public FileIOHandler(String base_dir, String path) {
    file = new File(base_dir, path);
  }

  public FileIOHandler(IOHandler handler, String path){
    // The cast requires the given handler to be a FileIOHandler; any other IOHandler
    // implementation throws ClassCastException here.
    file = new File(((FileIOHandler)handler).file, path);
  }

  public final InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }

  public final String getItem() throws IOException {
    return Utils.getItem(file);
  }

  public final long lastModified() {
    return file.lastModified();
  }

  public final long length() {
    return file.length();
  }

  public final boolean exists() {
    return file.exists();
  }

  public final String[] list(){
    // File.list returns null when the path is not a directory or cannot be read.
    return file.list();
  }

  public final String getCanonicalPath() throws IOException {
    try {
      return file.getCanonicalPath();
    } catch (Exception ex) {
      // Catching Exception means the Utils fallback on the raw path also covers unchecked failures
      // from canonicalization.
      return Utils.getCanonicalPath(file.getPath());
    }
  }

  public final boolean isDirectory(){
    return file.isDirectory();
  }

  public final boolean isFile() {
    return file.isFile();
  }

  public final boolean isAbsolute(){
    return file.isAbsolute();
  }
}
