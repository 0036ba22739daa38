package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The checks each realm must pass with security on, one test a kind of
 * access entry; FileRealmTest, DatabaseRealmTest and PosRealmTest give the
 * realm "R" the users, the group "staff" and the ACLs below, each in its own
 * store. UserServlet answers every URI.
 */
public abstract class RealmTests {
  static final String HOSTNAME = hostname();
  /**
   * Pairs of user name and password.
   */
  static final String[][] USERS = { { "alice", "wonder" }, { "bob", "builder" }, { "carol", "singer" } };
  static final String[] STAFF = { "carol" };
  /**
   * Pairs of ACL name and methods; "*" admits any method, as alice's POST being admitted and bob's
   * refused shows.
   */
  static final String[][] ACLS = {
    { "user.alice", "*" }, { "user.bob", "GET" }, { "group.staff", "GET" }, { "hostname." + HOSTNAME, "GET" },
    { "ip_address.127.0.0.1", "GET" }, { "ip_address.10.1.2.3", "*" },
    { "ip_range.127.0.0.0-127.0.0.255", "GET" }, { "ip_range.10.0.0.0-10.255.255.255", "*" } };
  /**
   * Set by the subclass before the tests run and shared by all of them.
   */
  static ServerProcess server;

  private static String hostname() {
    try {
      return InetAddress.getByName("127.0.0.1").getHostName();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** A server with security on, the URIs mapped to R and its ACLs, and R defined as given. */
  static ServerProcess newServer(String realm) throws IOException {
    return new ServerProcess()
      .set("iws.ini", "security", "y")
      .set("aliases.ini", "/", "servlet:user")
      .set("servlets.ini", "user", "stec.iws.UserServlet")
      .set("realms.ini", "R", realm)
      .set("resources.ini", "/users", "R&user.alice,user.bob")
      .set("resources.ini", "/group", "R&group.staff")
      .set("resources.ini", "/hostname", "R&hostname." + HOSTNAME)
      .set("resources.ini", "/ip", "R&ip_address.10.1.2.3,ip_address.127.0.0.1")
      .set("resources.ini", "/ip_refused", "R&ip_address.10.1.2.3")
      .set("resources.ini", "/range", "R&ip_range.127.0.0.0-127.0.0.255")
      .set("resources.ini", "/range_refused", "R&ip_range.10.0.0.0-10.255.255.255");
  }

  @AfterClass
  public static void stop() {
    // Kills the process that the subclass started.
    server.stop();
  }

  /** Sends a request from 127.0.0.1, with Basic credentials "user:password" unless null. */
  static String request(String method, String uri, String credentials) throws IOException {
    // Basic credentials are the Base64 of "user:password" in ISO-8859-1; a null credential sends
    // no Authorization header.
    String authorization = (credentials == null) ? "" : "Authorization: Basic "
      + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
    return server.request(method + " " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + authorization
                          + "Connection: Close\r\n\r\n");
  }

  static int status(String method, String uri, String credentials) throws IOException {
    // Characters 9 to 11 of "HTTP/1.1 200 OK" are the status code.
    return Integer.parseInt(request(method, uri, credentials).substring(9, 12));
  }

  @Test
  public void userEntriesAdmitTheirUserForTheirMethods() throws Exception {
    String answer = request("GET", "/users", null);
    // Without credentials a URI guarded by user entries answers 401 with a Basic challenge naming
    // realm R.
    assertTrue(answer, answer.startsWith("HTTP/1.1 401 "));
    assertTrue(answer, answer.contains("\r\nWWW-Authenticate: Basic realm=\"R\"\r\n"));
    answer = request("GET", "/users?role=staff", "alice:wonder");
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 "));
    assertTrue(answer, answer.endsWith("\r\n\r\nuser=alice principal=alice staff=false"));
    assertEquals(200, status("POST", "/users", "alice:wonder"));
    assertEquals(200, status("GET", "/users", "bob:builder"));
    // bob's ACL admits only GET.
    assertEquals(401, status("POST", "/users", "bob:builder"));
    assertEquals(401, status("GET", "/users", "alice:builder"));
    // carol is a valid user, but neither her user name nor her group is listed for /users.
    assertEquals(401, status("GET", "/users", "carol:singer"));
  }

  @Test
  public void groupEntryAdmitsItsMembers() throws Exception {
    String answer = request("GET", "/group?role=staff", "carol:singer");
    assertTrue(answer, answer.endsWith("\r\n\r\nuser=carol principal=carol staff=true"));
    // alice is not in the staff group.
    assertEquals(401, status("GET", "/group", "alice:wonder"));
  }

  @Test
  public void hostnameEntryAdmitsItsComputerForItsMethods() throws Exception {
    assertEquals(200, status("GET", "/hostname", null));
    // The hostname ACL admits GET only.
    assertEquals(401, status("POST", "/hostname", null));
  }

  @Test
  public void ipAddressEntriesAdmitOnlyTheirComputer() throws Exception {
    assertEquals(200, status("GET", "/ip", null));
    String answer = request("GET", "/ip_refused", null);
    assertTrue(answer, answer.startsWith("HTTP/1.1 401 "));
    // An address entry refuses without a challenge, since credentials could not change the
    // outcome.
    assertFalse(answer, answer.contains("WWW-Authenticate"));
  }

  @Test
  public void ipRangeEntriesAdmitOnlyTheComputersInTheRange() throws Exception {
    assertEquals(200, status("GET", "/range", null));
    assertEquals(401, status("GET", "/range_refused", null));
  }
}
