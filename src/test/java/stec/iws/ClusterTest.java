package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * A front server with ClusterProxy and ClusterRedirector before two back
 * ends. Back end 2 answers /status with a fixed 1000 ms, so method=best
 * picks back end 1 while it is up.
 */
public class ClusterTest {
  private ServerProcess back1, back2, front;

  private void startCluster() throws Exception {
    back1 = backEnd();
    // time=1000 makes back end 2 report 1000 ms, so method=best prefers back end 1.
    back2 = backEnd().set("servlets.ini", "status", "stec.iws.FixedStatusServlet?time=1000");
    // interval=200 gives one monitor pass every 200 ms. Each servlet appends its own method to
    // this string.
    String hosts = "hosts=127.0.0.1:" + back1.port + ",127.0.0.1:" + back2.port + "&interval=200&method=";
    front = new ServerProcess()
      .set("aliases.ini", "/", "servlet:proxy")
      .set("aliases.ini", "/best", "servlet:best")
      .set("aliases.ini", "/redirect", "servlet:redirect")
      .set("servlets.ini", "proxy", "stec.iws.ClusterProxy?" + hosts + "round robin")
      .set("servlets.ini", "best", "stec.iws.ClusterProxy?" + hosts + "best")
      .set("servlets.ini", "redirect", "stec.iws.ClusterRedirector?" + hosts + "best")
      .start();
    back1.start();
    back2.start();
    // the servlets start their monitors at their first request; wait for a pass
    get(front, "/best/", "");
    get(front, "/redirect/", CLOSE);
    // 500 ms spans two passes of 200 ms.
    Thread.sleep(500);
  }

  /** A back end: /status, /echo and a session servlet for any other URI. */
  private static ServerProcess backEnd() throws Exception {
    return new ServerProcess()
      .set("aliases.ini", "/", "servlet:session")
      .set("aliases.ini", "/echo", "servlet:echo")
      .set("servlets.ini", "session", "stec.iws.CountServlet")
      .set("servlets.ini", "echo", "stec.iws.EchoServlet");
  }

  @After
  public void stop() {
    for (ServerProcess server : new ServerProcess[] {back1, back2, front}) {
      if (server != null) server.stop();
    }
  }

  /** A GET with these header lines; without a Connection header, as curl sends it. */
  private static String get(ServerProcess server, String uri, String headers) throws Exception {
    return server.request("GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers + "\r\n");
  }

  private static final String CLOSE = "Connection: Close\r\n";

  private static String cookie(String answer, String name) {
    Matcher matcher = Pattern.compile("Set-Cookie: " + name + "=([^;\r]*)").matcher(answer);
    return matcher.find() ? matcher.group(1) : null;
  }

  private static String port(String answer) {
    // This is the first word of the body, which is the back end's port: for example "8081" from
    // "8081 ID 2".
    return answer.substring(answer.indexOf("\r\n\r\n") + 4).split(" ")[0];
  }

  private static String location(String answer) {
    Matcher matcher = Pattern.compile("Location: (.*)\r\n").matcher(answer);
    return matcher.find() ? matcher.group(1) : null;
  }

  @Test
  public void proxySpreadsKeepsSessionsSkipsDownBackEndsAndAnswers502() throws Exception {
    startCluster();
    String p1 = String.valueOf(back1.port), p2 = String.valueOf(back2.port);

    int ones = 0;
    for (int i = 0; i < 10; i++) {
      String answer = get(front, "/spread", "");
      assertTrue(answer, answer.startsWith("HTTP/1.1 200 "));
      if (port(answer).equals(p1)) ones++;
      else assertEquals(p2, port(answer));
    }
    // The proxy servlet gets its first request in this test, so its round robin over two hosts
    // splits 10 requests 5 and 5.
    assertEquals(5, ones);

    String answer = front.request("POST /echo HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 5\r\n\r\nhello");
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
    // 16 is the length of "POST /echo hello": 4 + 1 + 5 + 1 + 5.
    assertTrue(answer, answer.endsWith("\r\nContent-Length: 16\r\n\r\nPOST /echo hello"));
    // the back end gets the chosen host in place of the client's iwsClusterID, also when it comes last
    answer = get(front, "/echo?cookie=y", "Cookie: a=1; iwsClusterID=old\r\n");
    assertTrue(answer, answer.matches("(?s).*\r\n\r\nGET /echo a=1; iwsClusterID=127\\.0\\.0\\.1:\\d+"));
    answer = get(front, "/echo?cookie=y", "Cookie: a=1; iwsClusterID=old; b=2\r\n");
    assertTrue(answer, answer.matches("(?s).*\r\n\r\nGET /echo a=1; iwsClusterID=127\\.0\\.0\\.1:\\d+; b=2"));

    answer = get(front, "/session", "");
    // iwsServerID names the back end that holds the session, and it brings the next requests back
    // to it.
    String cookies = "iwsSessionID=" + cookie(answer, "iwsSessionID") + "; iwsServerID=" + cookie(answer, "iwsServerID");
    String port = port(answer);
    assertEquals("127.0.0.1:" + port, cookie(answer, "iwsServerID"));
    // The request above counted 1, so the three that follow count 2, 3 and 4 on the same port.
    for (int count = 2; count <= 4; count++) {
      assertTrue(get(front, "/session", "Cookie: " + cookies + "\r\n").endsWith(port + " " + cookie(answer, "iwsSessionID") + " " + count));
    }

    // method=best keeps choosing back end 1, because back end 2 answers its status in 1000 ms.
    for (int i = 0; i < 4; i++) assertEquals(p1, port(get(front, "/best/" + i, "")));

    back2.stop();
    // The process has exited before the next request, so its port no longer answers.
    back2.waitForExit();
    for (int i = 0; i < 6; i++) assertEquals(p1, port(get(front, "/one", "")));
    back1.stop();
    back1.waitForExit();
    answer = get(front, "/none", "");
    assertTrue(answer, answer.startsWith("HTTP/1.1 502 Bad Gateway\r\n"));
  }

  /** The round robin's next() called by many threads at once keeps to the list of hosts. */
  @Test
  public void roundRobinFromManyThreadsKeepsToTheHosts() throws Exception {
    for (int round = 0; round < 5; round++) {
      ClusterMonitor monitor = new ClusterMonitor(new String[] {"a", "b", "c"}, 1000, false);
      AtomicReference<Throwable> error = new AtomicReference<>();
      Thread[] threads = new Thread[16];
      for (int i = 0; i < threads.length; i++) {
        threads[i] = new Thread(() -> {
          try {
            // An AssertionError in one of these threads would not fail the test by itself. It is
            // caught and checked after the join.
            for (int k = 0; k < 300000; k++) assertNotNull(monitor.next());
          } catch (Throwable ex) {
            error.set(ex);
          }
        });
        threads[i].start();
      }
      for (Thread thread : threads) thread.join();
      assertNull(error.get());
    }
  }

  /**
   * The redirector sends the client to the best back end with iwsClusterID;
   * the back end's session sets iwsServerID, which brings the client back to
   * it. The monitor marks back end 1 down and up as it stops and starts.
   */
  @Test
  public void redirectorFollowsTheMonitorAndKeepsSessions() throws Exception {
    startCluster();
    String answer = get(front, "/redirect/page?a=b", CLOSE);
    assertTrue(answer, answer.startsWith("HTTP/1.1 302 "));
    assertEquals("http://127.0.0.1:" + back1.port + "/page?a=b", location(answer));
    assertEquals("127.0.0.1:" + back1.port, cookie(answer, "iwsClusterID"));

    back1.stop();
    back1.waitForExit();
    // 500 ms is more than two monitor passes of 200 ms, enough for back end 1 to be marked down.
    Thread.sleep(500);
    answer = get(front, "/redirect/page", CLOSE);
    assertEquals("http://127.0.0.1:" + back2.port + "/page", location(answer));
    String cluster = "iwsClusterID=" + cookie(answer, "iwsClusterID");
    // The redirect is followed by hand, going straight to back end 2 with the iwsClusterID that
    // was set.
    answer = get(back2, "/page", CLOSE + "Cookie: " + cluster + "\r\n");
    assertEquals("127.0.0.1:" + back2.port, cookie(answer, "iwsServerID"));
    String cookies = cluster + "; iwsSessionID=" + cookie(answer, "iwsSessionID") + "; iwsServerID=" + cookie(answer, "iwsServerID");

    back1.start();
    Thread.sleep(500);
    // With back end 1 up again, a client without cookies is sent to it.
    assertEquals("http://127.0.0.1:" + back1.port + "/page", location(get(front, "/redirect/page", CLOSE)));
    answer = get(front, "/redirect/page", CLOSE + "Cookie: " + cookies + "\r\n");
    // The client's iwsServerID sends it back to back end 2, where its session is, though back end
    // 1 is the best.
    assertEquals("http://127.0.0.1:" + back2.port + "/page", location(answer));
    // The redirector sets no session cookies of its own.
    assertEquals(null, cookie(answer, "iwsSessionID"));
    assertEquals(null, cookie(answer, "iwsServerID"));
  }
}
