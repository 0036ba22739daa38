/*
 * Runs one shared server, configured with extra aliases, servlets, a charset and a 404 message,
 * and sends it raw HTTP requests, checking the status lines, headers and bodies of the answers.
 * The last test starts a separate server for each socket source, so its connection settings never
 * reach the shared one. Tests that send several requests on one connection open their own socket,
 * write with ServerProcess.write and read each answer in turn with readResponse, so the order of
 * writes and reads follows the exchange.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server as the shipped configuration starts it: the status, message and
 * error answers, keep-alive, 100-continue and the access log.
 */
public class ServerTest {
  /**
   * Shared by every test: it is started once before the first test and stopped after the last, so
   * no test may change its configuration.
   */
  private static ServerProcess server;

  @BeforeClass
  public static void start() throws Exception {
    // /missing names a servlet that servlets.ini never defines, which gives the 404 page checked
    // later; the 404 entry of messages.ini holds a non-ASCII character and %request_uri%, which
    // the byte-length check relies on.
    server = new ServerProcess()
      .set("aliases.ini", "/missing", "servlet:missing")
      .set("aliases.ini", "/echo", "servlet:echo")
      .set("servlets.ini", "echo", "stec.iws.EchoServlet")
      .set("aliases.ini", "/rel", "servlet:rel")
      .set("servlets.ini", "rel", "stec.iws.MessageServlet?file=msgs/rel.txt")
      .set("iws.ini", "default_charset", "UTF-8")
      .set("messages.ini", "404", "404 Not Found;Die Seite %request_uri% gibt es nicht. Zur\u00fcck zur Startseite.");
    // The file behind /rel's relative file= must exist under the base directory before start,
    // because the first test reads it there.
    Files.createDirectories(server.basedir.resolve("msgs"));
    Files.writeString(server.basedir.resolve("msgs/rel.txt"), "Hello from a file");
    server.start();
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  @Test
  public void messageServletAnswersItsMessage() throws Exception {
    String answer = server.get("/hello");
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
    assertTrue(answer, answer.contains("\r\nContent-Type: text/plain\r\n"));
    assertTrue(answer, answer.endsWith("\r\n\r\nHello from iWS"));
    // a relative file= is read under the base directory, not the working directory
    assertTrue(server.get("/rel").endsWith("\r\n\r\nHello from a file"));
  }

  @Test
  public void unmappedUriAndUnknownServletAnswerTheirErrorPages() throws Exception {
    String answer = server.get("/nothing/here");
    // No alias matches /nothing/here, and the answer is 501 rather than 404, quoting the request
    // line.
    assertTrue(answer, answer.startsWith("HTTP/1.1 501 Not Implemented\r\n"));
    assertTrue(answer, answer.contains("<h1>501 Not Implemented</h1>"));
    assertTrue(answer, answer.contains("GET /nothing/here"));

    answer = server.get("/missing");
    assertTrue(answer, answer.startsWith("HTTP/1.1 404 Not Found\r\n"));
    assertTrue(answer, answer.contains("<title>404 Not Found</title>"));
    assertTrue(answer, answer.contains("Servlet missing was not found."));
  }

  @Test
  public void errorPageEscapesItsMessageAndDeclaresItsLengthInBytes() throws Exception {
    // the message of an exception that quotes the request (timeout=<60 is no number)
    String answer = server.get("/servlet/stec.iws.SessionServlet?timeout=%3C60");
    assertTrue(answer, answer.startsWith("HTTP/1.1 500 "));
    // The < that came in as %3C comes back as &lt;, so text from the request is escaped and not
    // taken as markup.
    assertTrue(answer, answer.contains("<p>java.lang.NumberFormatException: For input string: \"&lt;60\"</p>"));

    // the page of messages.ini in UTF-8, where the \u00fc is two bytes
    answer = server.get("/servlet/no.such.Servlet");
    assertTrue(answer, answer.contains("\r\nContent-Type: text/html; charset=UTF-8\r\n"));
    String body = answer.substring(answer.indexOf("\r\n\r\n") + 4);
    assertTrue(answer, body.contains("Zur\u00c3\u00bcck zur Startseite.</p>\n</body>\n</html>\n"));
    // Each byte of the body is one char here, so body.length() is the length in bytes that
    // Content-Length must declare.
    assertTrue(answer, answer.contains("\r\nContent-Length: " + body.length() + "\r\n"));
  }

  @Test
  public void twoRequestsOnOneConnectionAreBothAnswered() throws Exception {
    // A raw socket keeps both requests on one connection; the 10 s read timeout makes a missing
    // answer fail instead of hanging.
    try (Socket socket = new Socket("127.0.0.1", server.port)) {
      socket.setSoTimeout(10000);
      OutputStream os = socket.getOutputStream();
      InputStream is = socket.getInputStream();
      ServerProcess.write(os, "GET /echo/one HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
      String first = ServerProcess.readResponse(is);
      // The first request has no Connection header, yet under HTTP/1.1 the connection is kept
      // alive.
      assertTrue(first, first.contains("Connection: Keep-Alive\r\n"));
      assertTrue(first, first.endsWith("GET /echo/one"));
      ServerProcess.write(os, "GET /echo/two HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: Close\r\n\r\n");
      String second = ServerProcess.readResponse(is);
      assertTrue(second, second.startsWith("HTTP/1.1 200 OK\r\n"));
      assertTrue(second, second.endsWith("GET /echo/two"));
      // -1 shows that the server closed the connection after the request that asked for
      // Connection: Close.
      assertEquals(-1, is.read());
    }
  }

  @Test
  public void aBodyTheServletLeavesUnreadIsNotReadAsTheNextRequest() throws Exception {
    try (Socket socket = new Socket("127.0.0.1", server.port)) {
      socket.setSoTimeout(10000);
      OutputStream os = socket.getOutputStream();
      InputStream is = socket.getInputStream();
      String body = "GET /echo/smuggled HTTP/1.1\r\n\r\n";
      // Content-Length is 31, exactly the length of the embedded request text, which SchemeServlet
      // never reads; the server must skip those 31 bytes, so the next request it parses is
      // /echo/two, not /echo/smuggled.
      ServerProcess.write(os, "POST /servlet/stec.iws.SchemeServlet HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length()
                          + "\r\n\r\n" + body + "GET /echo/two HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: Close\r\n\r\n");
      assertTrue(ServerProcess.readResponse(is).endsWith("\r\n\r\nfalse http"));
      String second = ServerProcess.readResponse(is);
      assertTrue(second, second.endsWith("GET /echo/two"));
      assertEquals(-1, is.read());
    }
  }

  /**
   * LineServlet sets its locale before its content type, then reads the body
   * with readLine until null: to the body's length, or to the end of a body
   * shorter than its Content-Length.
   */
  @Test
  public void aBodyReadByLinesEndsAtItsLengthOrAtTheEndOfTheStream() throws Exception {
    assertTrue(server.get("/servlet/stec.iws.LineServlet").startsWith("HTTP/1.1 200 OK\r\n"));
    String post = "POST /servlet/stec.iws.LineServlet HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: ";
    try (Socket socket = new Socket("127.0.0.1", server.port)) {
      socket.setSoTimeout(10000);
      OutputStream os = socket.getOutputStream();
      InputStream is = socket.getInputStream();
      // the last line has no line end and the next request follows at once
      ServerProcess.write(os, post + "8\r\n\r\none\r\ntwo" + "GET /echo/two HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: Close\r\n\r\n");
      String first = ServerProcess.readResponse(is);
      assertTrue(first, first.endsWith("\r\n\r\n[one][two]"));
      String second = ServerProcess.readResponse(is);
      assertTrue(second, second.endsWith("\r\n\r\nGET /echo/two"));
    }
    try (Socket socket = new Socket("127.0.0.1", server.port)) {
      socket.setSoTimeout(10000);
      // Here Content-Length 20 promises 12 more bytes than are sent; shutdownOutput ends the
      // stream, so readLine returns null at that end instead of waiting.
      ServerProcess.write(socket.getOutputStream(), post + "20\r\nConnection: Close\r\n\r\none\r\ntwo");
      socket.shutdownOutput();
      String answer = ServerProcess.readResponse(socket.getInputStream());
      assertTrue(answer, answer.endsWith("\r\n\r\n[one][two]"));
    }
  }

  @Test
  public void expectContinueGetsContinueBeforeTheBodyIsSent() throws Exception {
    try (Socket socket = new Socket("127.0.0.1", server.port)) {
      socket.setSoTimeout(10000);
      OutputStream os = socket.getOutputStream();
      InputStream is = socket.getInputStream();
      ServerProcess.write(os, "POST /echo HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 5\r\nExpect: 100-continue\r\n\r\n");
      // The interim answer is read as exactly 25 bytes, the length of that status line plus the
      // blank line, before the body is written.
      assertEquals("HTTP/1.1 100 Continue\r\n\r\n", new String(is.readNBytes(25), "ISO-8859-1"));
      ServerProcess.write(os, "hello");
      String answer = ServerProcess.readResponse(is);
      assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
      assertTrue(answer, answer.endsWith("POST /echo hello"));
    }
  }

  @Test
  public void eachRequestWritesAnAccessLine() throws Exception {
    server.get("/hello?access=line");
    // waitForOutput polls the server's output, because the access line may appear after the answer
    // has arrived.
    assertTrue(server.output(), server.waitForOutput("\"GET /hello?access=line HTTP/1.1\" 200 "));
  }

  /**
   * /status writes the uptime, and with report the connection counts: for
   * socket source 0 the handlers in use, for 1 and 2 the maximum, actual and
   * used connections. In each source 20 requests sent at once are answered.
   */
  @Test
  public void statusAndTwentyRequestsAtOnceInEachSocketSource() throws Exception {
    // Each source gets its own server with connections=4, fewer than the 20 requests sent at once
    // below.
    for (int source = 0; source <= 2; source++) {
      ServerProcess tserver = new ServerProcess()
        .set("iws.ini", "socket_source", String.valueOf(source))
        .set("iws.ini", "connections", "4")
        .start();
      ExecutorService pool = Executors.newFixedThreadPool(20);
      try {
        assertTrue(tserver.get("/status").matches("\\d+\r\n"));
        // the query's parameters whatever the method
        assertEquals(source == 0 ? 4 : 6, tserver.request("HEAD /status?report=y HTTP/1.0\r\n\r\n").split("\r\n").length);
        String[] lines = tserver.get("/status?report=y").split("\r\n");
        assertEquals(source == 0 ? 4 : 6, lines.length);
        assertEquals("4", lines[1]);
        // handlers in use (source 0), or maximum, actual and used connections; the
        // connections of the requests before may not be released yet
        if (source == 0) assertTrue(Integer.parseInt(lines[2]) >= 1);
        else {
          // Sources 1 and 2 report the maximum as -1 and the actual connections as the configured
          // 4.
          assertEquals("-1 4", lines[2] + " " + lines[3]);
          assertTrue(Integer.parseInt(lines[4]) >= 1);
        }

        List<Future<String>> answers = new ArrayList<>();
        // Twenty threads submit twenty GETs together, so the server is asked for more at once than
        // its 4 connections.
        for (int i = 0; i < 20; i++) answers.add(pool.submit(() -> tserver.get("/hello")));
        for (Future<String> answer : answers) assertTrue(answer.get().endsWith("Hello from iWS"));
      } finally {
        // shutdownNow and stop run even when an assertion fails, so neither the pool's threads nor
        // the server outlive this pass of the loop.
        pool.shutdownNow();
        tserver.stop();
      }
    }
  }
}
