/*
 * Packs the config, templates and wwwroot trees of a fresh server's base directory into one jar,
 * starts the server with that jar, and checks that a plain servlet, a server-side include page, a
 * servlet tag page and the 501 answer for an unmapped URI all come out as they do from a
 * directory.
 */
package stec.iws;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * A .jar as the base directory: the server reads its configuration, its
 * templates and its pages from the archive (IOManager, ArchiveIOHandler).
 */
public class ArchiveBaseTest {
  @Test
  public void jarBaseServesItsConfigurationAndPages() throws Exception {
    ServerProcess server = new ServerProcess();
    Path jar = server.basedir.resolve("base.jar");
    // Both streams are closed when the try ends, so the jar is complete on disk before the server
    // is started with it.
    try (OutputStream os = Files.newOutputStream(jar); ZipOutputStream zos = new ZipOutputStream(os)) {
      for (String dir : new String[] { "config", "templates", "wwwroot" }) {
        try (Stream<Path> paths = Files.walk(server.basedir.resolve(dir))) {
          for (Path path : (Iterable<Path>)paths::iterator) {
            // Names are relative to the base directory, so every entry starts with config,
            // templates or wwwroot, as the tree does on disk.
            String name = server.basedir.relativize(path).toString();
            if (Files.isDirectory(path)) {
              // Files.walk gives each directory, the top one included, before its contents; a
              // directory gets an entry ending in a slash, the zip form of a directory.
              zos.putNextEntry(new ZipEntry(name + "/"));
            } else {
              zos.putNextEntry(new ZipEntry(name));
              // Regular files are written whole, read into memory at once.
              zos.write(Files.readAllBytes(path));
            }
            zos.closeEntry();
          }
        }
      }
    }
    server.start(jar.toString());
    try {
      assertTrue(server.get("/hello").endsWith("\r\n\r\nHello from iWS"));
      String answer = server.get("/ssi.shtml?in=jar");
      assertTrue(answer, answer.contains("<h1>Included header</h1>"));
      assertTrue(answer, answer.contains("<p>This page is /ssi.shtml, asked with \"in=jar\".</p>"));
      assertTrue(answer, answer.contains("\nIncluded footer text.\n"));
      assertTrue(server.get("/tags.jhtml").contains("<p>By name: Hello from iWS</p>"));
      answer = server.get("/nothing");
      // A URI that nothing maps is answered with status 501 and an HTML page, also when the base
      // is an archive.
      assertTrue(answer, answer.startsWith("HTTP/1.1 501 Not Implemented\r\n"));
      assertTrue(answer, answer.contains("<h1>501 Not Implemented</h1>"));
    } finally {
      server.stop();
    }
  }
}
