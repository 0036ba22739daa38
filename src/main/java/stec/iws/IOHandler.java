package stec.iws;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file or a directory of the server, in the file system
 * ({@link stec.iws.FileIOHandler FileIOHandler}) or inside a .jar or .zip archive
 * ({@link stec.iws.ArchiveIOHandler ArchiveIOHandler}). Handlers are made by
 * {@link stec.iws.IOManager IOManager}.
 */
public interface IOHandler {
  /**
   * Callers use the same calls whether the item is a file on disk or an entry of an archive.
   */
  public InputStream getInputStream() throws IOException;

  public String getItem() throws IOException;

  public long lastModified();

  public long length();

  public boolean exists();

  public String[] list();

  public String getCanonicalPath() throws IOException;

  public boolean isDirectory();

  public boolean isFile();

  public boolean isAbsolute();
}
