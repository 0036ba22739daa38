package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: a server started as the README starts it, in its own JVM, on
 * a copy of the shipped base directory (config/, templates/, wwwroot/) with a free
 * port. The server keeps its state in static fields, so each configuration
 * needs its own process.
 */
final class ServerProcess {
  final Path basedir;
  final int port;
  private Process process;

  ServerProcess() throws IOException {
    basedir = Files.createTempDirectory("iws");
    copy(Path.of("config"), basedir.resolve("config"));
    copy(Path.of("templates"), basedir.resolve("templates"));
    copy(Path.of("wwwroot"), basedir.resolve("wwwroot"));
    // Port 0 asks for a free port; the socket is closed so the server can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    set("iws.ini", "port", String.valueOf(port));
  }

  static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path path : (Iterable<Path>)paths::iterator) {
        // Files.walk visits a directory before its contents, so each directory is made before its
        // files are copied into it.
        Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Sets key=value in a config file, replacing the line of that key. */
  ServerProcess set(String file, String key, String value) throws IOException {
    Path path = basedir.resolve("config").resolve(file);
    List<String> lines = new ArrayList<>();
    // A file not yet present is created by the write below.
    if (Files.exists(path)) lines.addAll(Files.readAllLines(path, StandardCharsets.ISO_8859_1));
    // "key=" with the "=" removes only that key, so the key occurs once.
    lines.removeIf(line -> line.startsWith(key + "="));
    lines.add(key + "=" + value);
    Files.write(path, lines, StandardCharsets.ISO_8859_1);
    return this;
  }

  ServerProcess start() throws Exception {
    return start(basedir.toString());
  }

  /** Starts the server on another base (e.g. an archive made of this copy), with the JVM's options. */
  ServerProcess start(String base, String... options) throws Exception {
    // The server, the test servlets, the servlet API and the PostgreSQL driver, each from where
    // its class was loaded.
    String classpath = String.join(File.pathSeparator, location(iws.class), location(ServerProcess.class),
                                   location(javax.servlet.Servlet.class), location(org.postgresql.Driver.class));
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classpath));
    // Options before the main class, so the JVM takes them as its own.
    command.addAll(List.of(options));
    command.addAll(List.of("stec.iws.iws", base));
    process = new ProcessBuilder(command)
      .redirectErrorStream(true).redirectOutput(basedir.resolve("console.log").toFile()).start();
    // Ready once the port accepts a connection; a process that died, or 20 s without an open port,
    // fails at once with the console output.
    long deadline = System.currentTimeMillis() + 20000;
    while (true) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return this;
      } catch (IOException ex) {
        if (!process.isAlive() || System.currentTimeMillis() > deadline) {
          throw new IllegalStateException("server did not start: " + output());
        }
        Thread.sleep(50);
      }
    }
  }

  private static String location(Class<?> cls) throws Exception {
    return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  /** Sends a raw request and returns all that comes back until the server closes. */
  String request(String request) throws IOException {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      socket.setSoTimeout(10000);
      socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
      // Reads until the server closes, so the request must end the connection itself.
      return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  /** Sends a GET with HTTP/1.1 and Connection: Close. */
  String get(String uri) throws IOException {
    return request("GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: Close\r\n\r\n");
  }

  String output() throws IOException {
    return Files.readString(basedir.resolve("console.log"), StandardCharsets.ISO_8859_1);
  }

  /** Waits for a text in the console output. */
  boolean waitForOutput(String text) throws Exception {
    // Up to 200 × 50 ms = 10 s.
    for (int i = 0; i < 200; i++) {
      if (output().contains(text)) return true;
      Thread.sleep(50);
    }
    return false;
  }

  boolean waitForExit() throws InterruptedException {
    return process.waitFor(20, TimeUnit.SECONDS);
  }

  int exitValue() {
    return process.exitValue();
  }

  void stop() {
    // process is null when the server was never started.
    if (process != null) process.destroyForcibly();
  }

  /** Reads one response (headers and a Content-Length body) from a kept-alive connection. */
  static String readResponse(InputStream is) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // One byte at a time, so nothing past the head is consumed and the next response stays on the
    // stream.
    while (!bos.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
      int byt = is.read();
      if (byt == -1) break;
      bos.write(byt);
    }
    String head = bos.toString(StandardCharsets.ISO_8859_1);
    // 16 is the length of "Content-Length: ", matched exactly.
    int offset = head.indexOf("Content-Length: ");
    if (offset != -1) {
      int length = Integer.parseInt(head.substring(offset + 16, head.indexOf("\r\n", offset)));
      bos.write(is.readNBytes(length));
    }
    return bos.toString(StandardCharsets.ISO_8859_1);
  }

  static void write(OutputStream os, String text) throws IOException {
    os.write(text.getBytes(StandardCharsets.ISO_8859_1));
    // Flushes at once, since the caller reads the answer next.
    os.flush();
  }
}
