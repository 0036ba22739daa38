/*
 * Starts a server for each test, with SessionServlet under /session and one session store, and
 * sends it requests that carry the session id either in a cookie or as ;iwsSessionID= in the path,
 * as the url flag set by server() decides. get splits the servlet's space-separated answer and,
 * for a new session, checks that the id came back the matching way. sessions() holds the shared
 * checks and takes a predicate that looks for the id in the store's file or database row. Because
 * the server field holds what each test started, @After can stop it.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;

/**
 * Each session store serves SessionServlet's sessions, the id travelling in
 * the cookie or in the URL: two sessions keep their own values, an unknown,
 * invalidated or expired id starts a new session, the store's thread removes
 * expired sessions, and the file and database stores keep their sessions
 * across a restart. Then the session cookie settings and multi-tab cookies.
 */
public class SessionStoreTest {
  private ServerProcess server;
  /**
   * True when sessionSource is url; request and get read it to decide where the id goes.
   */
  private boolean url;

  @After
  public void stop() {
    if (server != null) server.stop();
  }

  /**
   * Returns the server configured but not started, so a test can add settings before it calls
   * start.
   */
  private ServerProcess server(String store, String source) throws Exception {
    url = source.equals("url");
    return server = new ServerProcess()
      .set("aliases.ini", "/session", "servlet:session")
      .set("servlets.ini", "session", "stec.iws.SessionServlet")
      .set("session.ini", "sessionStore", "stec.iws." + store)
      .set("session.ini", "sessionSource", source)
      .set("session.ini", "sessionStoreInterval", "300");
  }

  /** Requests /session?query with the session id (if any) in the cookie or the URL: the whole answer. */
  private String request(String id, String query) throws Exception {
    // A null id sends neither the path parameter nor a cookie, so the server starts a new session.
    String uri = (id != null && url) ? "/session;iwsSessionID=" + id : "/session";
    String cookie = (id != null && !url) ? "Cookie: iwsSessionID=" + id + "\r\n" : "";
    return server.request("GET " + uri + "?" + query + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + cookie + "Connection: Close\r\n\r\n");
  }

  /** SessionServlet's answer: id, isNew, name=value, encoded URL, sessions=N. */
  private String[] get(String id, String query) throws Exception {
    String answer = request(id, query);
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
    String[] fields = answer.substring(answer.indexOf("\r\n\r\n") + 4).split(" ");
    // Only a new session must hand its id back: in the URL that encodeURL writes when url is set,
    // and otherwise in a Set-Cookie header.
    if (fields[1].equals("true")) {
      if (url) assertEquals("/session;iwsSessionID=" + fields[0], fields[3]);
      else assertTrue(answer, answer.contains("\r\nSet-Cookie: iwsSessionID=" + fields[0] + "\r\n"));
    }
    return fields;
  }

  private static String text(String[] fields) {
    return fields[0] + " " + fields[1] + " " + fields[2];
  }

  /**
   * The common checks; stored tells whether the store keeps a session id
   * outside memory (null: memory only), restart restarts the server midway.
   */
  private void sessions(Predicate<String> stored, boolean restart) throws Exception {
    String[] a = get(null, "name=a&value=1");
    String[] b = get(null, "name=a&value=2");
    assertEquals("true", a[1]);
    assertNotEquals(a[0], b[0]);
    assertEquals(a[0] + " false a=1", text(get(a[0], "name=a")));
    assertEquals(b[0] + " false a=2", text(get(b[0], "name=a")));
    if (stored != null) assertTrue(stored.test(b[0]));

    // An id the store doesn't know gives a new session rather than an error, and a is null in it.
    String[] unknown = get("0123456789abcdef", "name=a");
    assertEquals("true a=null", unknown[1] + " " + unknown[2]);
    get(a[0], "invalidate=y");
    if (stored != null) assertFalse(stored.test(a[0]));
    String[] again = get(a[0], "name=a");
    assertNotEquals(a[0], again[0]);
    assertEquals("true a=null", again[1] + " " + again[2]);

    if (restart) {
      assertEquals("200", server.get("/command?id=admin&pw=changeme&action=restart").trim());
      // Waiting for the store's destroy message makes the polling below start only after the old
      // instance has gone.
      assertTrue(server.waitForOutput("session: destroy"));
      String answer = "";
      // While the server restarts, connections fail, so the request is retried every 100 ms, up to
      // 100 times (about 10 s), ignoring IOExceptions until a 200 comes back.
      for (int i = 0; i < 100 && !answer.startsWith("HTTP/1.1 200"); i++) {
        Thread.sleep(100);
        try {
          answer = request(b[0], "name=a");
        } catch (java.io.IOException ex) {
        }
      }
      // b and its value a=2 come back from the store after the restart, with only that session
      // held in memory.
      assertTrue(answer, answer.endsWith(b[0] + " false a=2 /session sessions=1"));
    }

    // b expires after 1 s; the store's thread (every 300 ms) removes it
    get(b[0], "timeout=1");
    // substring(9) drops "sessions="; the count includes b and the session this call has just
    // made.
    int count = Integer.parseInt(get(null, "name=a")[4].substring(9));
    Thread.sleep(2500);
    if (stored != null) assertFalse(stored.test(b[0]));
    // In memory the count holds: with N before, b is removed (N - 1) and this call's new session
    // is added (N), so N comes back.
    if (stored == null) assertEquals(count, Integer.parseInt(get(null, "name=a")[4].substring(9)));
    String[] expired = get(b[0], "name=a");
    assertNotEquals(b[0], expired[0]);
    assertEquals("true a=null", expired[1] + " " + expired[2]);
  }

  private boolean file(String id) {
    // The file store keeps each session as <id>.ser under the Default context's session_store
    // directory.
    return Files.exists(server.basedir.resolve("contexts/Default/session_store/" + id + ".ser"));
  }

  private boolean row(String id) {
    try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/iws", "iws", "iws");
         PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM Sessions WHERE Cookie_ID = ?")) {
      statement.setString(1, id);
      return statement.executeQuery().next();
    } catch (java.sql.SQLException ex) {
      // SQLException is a checked exception, so it is rethrown unchecked to let row serve as a
      // Predicate.
      throw new IllegalStateException(ex);
    }
  }

  @Test
  public void memoryStoreCookie() throws Exception {
    server("MemorySessionStore", "cookie").start();
    sessions(null, false);
    String id = get(null, "name=a&value=1")[0];
    // clear=a sets a to null in the same request that then reads it back, so the kept session
    // shows a=null.
    assertEquals(id + " false a=null", text(get(id, "clear=a&name=a")));
  }

  @Test
  public void memoryStoreUrl() throws Exception {
    server("MemorySessionStore", "url").start();
    sessions(null, false);
  }

  @Test
  public void fileStoreCookie() throws Exception {
    server("FileSessionStore", "cookie").set("session.ini", "persistent", "y").set("session.ini", "save_interval", "0").start();
    sessions(this::file, true);
  }

  @Test
  public void databaseStoreCookie() throws Exception {
    server("DatabaseSessionStore", "cookie").set("session.ini", "persistent", "y").set("session.ini", "save_interval", "0").start();
    sessions(this::row, true);

    // a save that the database refuses leaves the session in memory with its values
    String id = get(null, "name=a&value=1")[0];
    try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/iws", "iws", "iws")) {
      // A CHECK (false) added NOT VALID leaves existing rows alone but makes PostgreSQL reject
      // every new or changed SessionData row, so the save of value 2 fails; dropping the
      // constraint in finally restores the table even if the request throws.
      connection.createStatement().execute("ALTER TABLE SessionData ADD CONSTRAINT refused CHECK (false) NOT VALID");
      try {
        request(id, "name=a&value=2");
      } finally {
        connection.createStatement().execute("ALTER TABLE SessionData DROP CONSTRAINT refused");
      }
    }
    // The value from the refused save, 2, is still served from memory.
    assertEquals(id + " false a=2", text(get(id, "name=a")));
  }

  @Test
  public void cookieSettingsAndTabs() throws Exception {
    server("MemorySessionStore", "cookie")
      .set("session.ini", "sessionPath", "/")
      .set("session.ini", "sessionDomain", "%host%")
      .set("session.ini", "sessionMaxAge", "600")
      .set("session.ini", "sessionSecure", "y")
      .set("session.ini", "bSession_http_only", "y")
      .set("session.ini", "bMulti_tab_support", "y")
      .start();
    String answer = request(null, "name=a&value=1");
    String id = answer.substring(answer.indexOf("\r\n\r\n") + 4).split(" ")[0];
    assertTrue(answer, answer.contains("\r\nSet-Cookie: iwsSessionID=" + id + ";Domain=127.0.0.1;Expires="));
    assertTrue(answer, answer.contains(" GMT;Path=/;Secure;HttpOnly\r\n"));

    answer = request(null, "name=a&value=tab3&vid=3");
    String tab = answer.substring(answer.indexOf("\r\n\r\n") + 4).split(" ")[0];
    // vid=3 gives the new session its own cookie, whose name ends in _3.
    assertTrue(answer, answer.contains("\r\nSet-Cookie: iwsSessionID_3=" + tab + ";"));
    String cookies = "Cookie: iwsSessionID=" + id + "; iwsSessionID_3=" + tab + "\r\n";
    answer = server.request("GET /session?name=a&vid=3 HTTP/1.1\r\nHost: 127.0.0.1\r\n" + cookies + "Connection: Close\r\n\r\n");
    // When both cookies are sent, vid=3 selects the tab session with a=tab3, and leaving vid out
    // selects the main cookie's session; the context holds 2 sessions.
    assertTrue(answer, answer.endsWith(tab + " false a=tab3 /session sessions=2"));
    answer = server.request("GET /session?name=a HTTP/1.1\r\nHost: 127.0.0.1\r\n" + cookies + "Connection: Close\r\n\r\n");
    assertTrue(answer, answer.endsWith(id + " false a=1 /session sessions=2"));

    answer = request(id, "invalidate=y");
    // Invalidation sends the cookie again with an Expires date in 1970 and the same Domain, Path,
    // Secure and HttpOnly.
    assertTrue(answer, answer.contains("\r\nSet-Cookie: iwsSessionID=" + id + ";Domain=127.0.0.1;Expires=Thu, 01-Jan-1970 00:00:10 GMT;Path=/;Secure;HttpOnly\r\n"));
  }
}
