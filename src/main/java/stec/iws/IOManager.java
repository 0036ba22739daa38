/*
 * Chooses between archive-backed and file-backed IOHandler implementations. A bare path follows
 * the global in-archive flag, a path plus filename follows a case-insensitive .jar or .zip suffix,
 * and a handler plus filename follows the existing handler's type, so nested lookups stay in the
 * same kind of storage.
 */
package stec.iws;

import java.io.IOException;

public final class IOManager {
  public static final IOHandler getHandler(String path)
  throws IOException {
    if (iws.inArchive) {
      return new ArchiveIOHandler(path);
    } else {
      return new FileIOHandler(path);
    }
  }

  public static final IOHandler getHandler(String path, String filename)
  throws IOException {
    String value = path.toLowerCase();
    if (value.endsWith(".jar") || value.endsWith(".zip")) {
      return new ArchiveIOHandler(path, filename);
    } else {
      return new FileIOHandler(path, filename);
    }
  }

  public static final IOHandler getHandler(IOHandler handler, String filename)
  throws IOException {
    if (handler instanceof ArchiveIOHandler) {
      return new ArchiveIOHandler(handler, filename);
    } else {
      return new FileIOHandler(handler, filename);
    }
  }
}
