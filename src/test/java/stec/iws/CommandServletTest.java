/*
 * Starts a server, expects 401 for a wrong password, changes the hello message on disk and
 * restarts, polls until the new message is served, then stops the server and expects exit value 0.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * CommandServlet refuses a wrong password, restarts the server with its
 * configuration read again, and stops it.
 */
public class CommandServletTest {
  private ServerProcess server;

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void wrongPasswordRestartAndStop() throws Exception {
    server = new ServerProcess().start();
    assertEquals("401", server.get("/command?id=admin&pw=wrong&action=stop").trim());

    server.set("servlets.ini", "hello", "stec.iws.MessageServlet?message=Hello again");
    assertEquals("200", server.get("/command?id=admin&pw=changeme&action=restart").trim());
    String answer = "";
    // Polls up to 100 times at 100 ms, about 10 seconds; requests refused during the restart throw
    // IOException and are retried.
    for (int i = 0; i < 100 && !answer.endsWith("Hello again"); i++) {
      Thread.sleep(100);
      try {
        answer = server.get("/hello");
      } catch (java.io.IOException ex) {
      }
    }
    assertTrue(answer, answer.endsWith("Hello again"));

    assertEquals("200", server.get("/command?id=admin&pw=changeme&action=stop").trim());
    assertTrue(server.waitForExit());
    assertEquals(0, server.exitValue());
  }
}
