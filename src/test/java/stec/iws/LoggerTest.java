/*
 * Tests each logger class of logger.ini and the logging switches of iws.ini, each on its own
 * server process. server() sets the logger and a /broken alias whose MessageServlet points at a
 * file that does not exist. requests() sends a good request, one answered 501 and one answered
 * 500, each tagged with a marker query so a run's entries can be told apart. stop() ends the
 * server through the command URI, so loggers write what they hold, unlike ServerProcess.stop,
 * which kills the process. Each test then reads the console output, log files, database rows or
 * store files.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The loggers of logger.ini and the logging switches of iws.ini, each on a
 * server that answers a good request, a 404 and a servlet that fails.
 */
public class LoggerTest {

  /**
   * The missing file makes every request to /broken fail with 500 and log a ServletException as an
   * error.
   */
  private static ServerProcess server(String logger) throws Exception {
    return new ServerProcess()
      .set("logger.ini", "logger", logger)
      .set("aliases.ini", "/broken", "servlet:broken")
      .set("servlets.ini", "broken", "stec.iws.MessageServlet?file=./missing.txt");
  }

  private static void requests(ServerProcess server, String marker) throws Exception {
    String answer = server.get("/hello?" + marker);
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 "));
    // An unmapped URI such as /missing is answered with 501 here.
    assertTrue(server.get("/missing?" + marker).startsWith("HTTP/1.1 501 "));
    assertTrue(server.get("/broken?" + marker).startsWith("HTTP/1.1 500 "));
  }

  private static void stop(ServerProcess server) throws Exception {
    // An orderly stop through the server itself; waitForExit then gives the process up to 20
    // seconds to end.
    server.get("/command?id=admin&pw=changeme&action=stop");
    assertTrue(server.waitForExit());
  }

  @Test
  public void consoleLoggerWithANamedTemplateAndDebugCopies() throws Exception {
    ServerProcess server = server("stec.iws.ConsoleLogger")
      .set("logger.ini", "access_log_template", "timed")
      .set("iws.ini", "debug", "y");
    try {
      server.start();
      requests(server, "named");
      stop(server);
      String output = server.output();
      assertTrue(output, output.contains("#Fields: date remote_address method request_uri status response_time\n#Started: "));
      // The local zone offset as the "Z" pattern writes it, e.g. +0100, quoted because "+" is
      // special in a regular expression.
      String zone = Pattern.quote(new SimpleDateFormat("Z").format(new Date()));
      // The "timed" template's line for the good request ends with the response time in
      // milliseconds, with the zone right before the client address.
      assertTrue(output, output.matches("(?s).*" + zone + " 127\\.0\\.0\\.1 GET /hello\\?named 200 \\d+ms\n.*"));
      assertTrue(output, output.contains("127.0.0.1 GET /broken?named 500 "));
      assertTrue(output, output.contains("] hello: init"));
      assertTrue(output, output.contains("javax.servlet.ServletException: " + server.basedir.toRealPath() + "/./missing.txt"));

      // <counter>.request and <counter>.response hold the raw request and response
      Path debug = server.basedir.resolve("debug");
      String response = null;
      // Debug counters are not tied to a given request, so the first ten request files are scanned
      // for the one holding GET /hello?named, and its response file is read.
      for (int i = 0; i < 10 && response == null; i++) {
        if (Files.readString(debug.resolve(i + ".request")).startsWith("GET /hello?named HTTP/1.1\r\nHost: 127.0.0.1\r\n")) {
          response = Files.readString(debug.resolve(i + ".response"));
        }
      }
      assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n") && response.endsWith("Hello from iWS"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void eachAccessLineOfAKeptAliveConnectionHoldsItsOwnSizes() throws Exception {
    ServerProcess server = server("stec.iws.ConsoleLogger")
      .set("templates.ini", "sizes", "%request_uri% %request_length% %content_length%")
      .set("logger.ini", "access_log_template", "sizes");
    // Two identical requests go out in one write on one connection; without Connection: Close the
    // server keeps it alive for the second.
    String request = "GET /servlet/stec.iws.SchemeServlet HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
    try (Socket socket = new Socket("127.0.0.1", server.start().port)) {
      socket.setSoTimeout(10000);
      ServerProcess.write(socket.getOutputStream(), request + request);
      String answer = ServerProcess.readResponse(socket.getInputStream());
      assertEquals(answer, ServerProcess.readResponse(socket.getInputStream()));
      // The expected line holds the URI, the request's length (65 bytes here) and the length of
      // the whole answer, headers included; one line per request shows that the second request's
      // sizes are not added to the first's.
      String line = "/servlet/stec.iws.SchemeServlet " + request.length() + " " + answer.length() + "\n";
      // waitForOutput polls the console for up to 200 × 50 ms, and both lines must appear one
      // after the other.
      assertTrue(server.output(), server.waitForOutput(line + line));
    } finally {
      server.stop();
    }
  }

  @Test
  public void noAccessLinesWithTheNoneTemplateAndTheSwitchesOff() throws Exception {
    // The none template turns off access lines, and the two switches turn off events and errors.
    ServerProcess server = server("stec.iws.ConsoleLogger")
      .set("logger.ini", "access_log_template", "none")
      .set("iws.ini", "logEvents", "n")
      .set("iws.ini", "logErrors", "n");
    try {
      server.start();
      requests(server, "none");
      stop(server);
      String output = server.output();
      assertFalse(output, output.contains("GET /hello"));
      // The servlet's "init" event would appear here if events were logged.
      assertFalse(output, output.contains("init"));
      assertFalse(output, output.contains("ServletException"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void fileLoggerWritesDatedFilesUnderItsBaseDirectory() throws Exception {
    // Daily rollover names each log file with the date as yyyyMMdd followed by an underscore.
    ServerProcess server = server("stec.iws.FileLogger").set("logger.ini", "log_rollover_interval", "daily");
    try {
      server.start();
      requests(server, "file");
      stop(server);
      String prefix = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_";
      Path logs = server.basedir.resolve("logs");
      String access = Files.readString(logs.resolve(prefix + "access.log"));
      assertTrue(access, access.contains("\"GET /hello?file HTTP/1.1\" 200 "));
      assertTrue(access, access.contains("\"GET /missing?file HTTP/1.1\" 501 "));
      assertTrue(Files.readString(logs.resolve(prefix + "events.log")).contains("] hello: init"));
      // The error names the file as the base directory's real path with "/./missing.txt" appended
      // as it stands.
      assertTrue(Files.readString(logs.resolve(prefix + "errors.log")).contains("javax.servlet.ServletException: " + server.basedir.toRealPath() + "/./missing.txt"));
    } finally {
      server.stop();
    }
  }

  /**
   * With an interval the logger's thread writes the queued entries, and the
   * stop writes what is left.
   */
  @Test
  public void queuedDatabaseLoggerWritesRowsThroughItsThreadAndAtTheStop() throws Exception {
    // With an interval the logger queues its entries and writes them from its own thread.
    ServerProcess server = server("stec.iws.DatabaseLogger")
      .set("logger.ini", "driver", "org.postgresql.Driver")
      .set("logger.ini", "url", "jdbc:postgresql://127.0.0.1:5432/iws")
      .set("logger.ini", "user", "iws")
      .set("logger.ini", "password", "iws")
      .set("logger.ini", "interval", "300");
    // The port makes the marker unique, so rows left in the shared database by other runs do not
    // match.
    String marker = "db" + server.port;
    try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/iws", "iws", "iws")) {
      PreparedStatement access = connection.prepareStatement(
        "SELECT Status_Code FROM AccessLog WHERE Request_URI = ?");
      access.setString(1, "/hello?" + marker);
      server.start();
      requests(server, marker);
      ResultSet rs = null;
      // Polls up to 50 × 100 ms until the logger's thread has written the row; on leaving, rs is
      // on that row.
      for (int i = 0; i < 50 && !(rs = access.executeQuery()).next(); i++) Thread.sleep(100);
      assertEquals(200, rs.getInt(1));

      PreparedStatement time = connection.prepareStatement("SELECT now()");
      rs = time.executeQuery();
      rs.next();
      // The database's own clock is used for the lower bound of Date_Time, with 60 seconds of
      // margin, so the test JVM's clock does not enter the comparison.
      java.sql.Timestamp started = rs.getTimestamp(1);
      stop(server);
      PreparedStatement events = connection.prepareStatement("SELECT Message FROM EventLog WHERE Date_Time >= ?");
      events.setTimestamp(1, new java.sql.Timestamp(started.getTime() - 60000));
      rs = events.executeQuery();
      boolean stopped = false;
      while (rs.next()) {
        // The Message column holds a Java-serialized object, and the stop event is the string
        // compared here.
        Object message = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1))).readObject();
        stopped |= message.equals("iWS/2.2 stopped");
      }
      assertTrue(stopped);
      // The /broken row must exist once the stop has written what was still queued.
      access.setString(1, "/broken?" + marker);
      rs = access.executeQuery();
      assertTrue(rs.next());
      assertEquals(500, rs.getInt(1));
    } finally {
      server.stop();
    }
  }

  /**
   * PosLogger numbers the entries of each store from the counters of its
   * server store, which a new start reads again.
   */
  @Test
  public void posLoggerKeepsItsCountersAcrossStarts() throws Exception {
    ServerProcess server = server("stec.iws.PosLogger");
    try {
      // Two start and stop runs on the same base directory, so the second reads the counters the
      // first left in the server store.
      for (int run = 1; run <= 2; run++) {
        server.start();
        requests(server, "pos" + run);
        stop(server);
      }
      Path databases = server.basedir.resolve("databases");
      List<String> access = Files.readAllLines(databases.resolve("access.store"));
      String entries = "";
      for (int i = 0; i < access.size(); i++) {
        // Each line of access.store is \L, its number, =\O and the Base64 entry; numbers must run
        // 0, 1, 2… over both runs, so the second run continues where the first ended.
        assertTrue(access.get(i).startsWith("\\L" + i + "=\\O"));
        // The Base64 text after \O decodes as UTF-8 into the entry, which holds the request URI.
        entries += new String(Base64.getDecoder().decode(access.get(i).substring(access.get(i).indexOf("\\O") + 2)), "UTF-8");
      }
      assertTrue(entries.contains("/hello?pos1") && entries.contains("/broken?pos2"));
      List<String> counters = Files.readAllLines(databases.resolve("iws.store"));
      // The access counter in iws.store equals the number of entries, e.g. 6 after two runs of
      // three requests.
      assertTrue(counters.contains("access=\\L" + access.size()));
      assertTrue(Files.readString(databases.resolve("errors.store")).startsWith("\\L0=\\O"));
    } finally {
      server.stop();
    }
  }
}
