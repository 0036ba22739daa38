package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With servlet_chaining=y: an alias "a,b" and a mime: alias hand each
 * servlet's output to the next; shell stays off, so CGI answers 403.
 */
public class ServletChainTest {
  @Test
  public void chainsFeedEachServletsOutputToTheNext() throws Exception {
    // Each test starts its own server, because chaining changes what every alias answers.
    ServerProcess server = new ServerProcess()
      .set("iws.ini", "servlet_chaining", "y")
      .set("aliases.ini", "/echo", "servlet:echo")
      .set("aliases.ini", "/echochain", "servlet:echo,servlettag")
      .set("aliases.ini", "text/plain", "mime:servlettag")
      .set("servlets.ini", "echo", "stec.iws.EchoServlet")
      .set("aliases.ini", "/ctxchain", "servlet:context,echo")
      .set("servlets.ini", "context", "stec.iws.ContextServlet")
      .start();
    try {
      String answer = server.get("/chain");
      // 30 is the length of "<p>Chained: Hello from iWS</p>".
      assertTrue(answer, answer.contains("\r\nContent-Length: 30\r\n"));
      assertTrue(answer, answer.endsWith("\r\n\r\n<p>Chained: Hello from iWS</p>"));

      String tag = "<servlet name=\"hello\"></servlet>";
      // /echochain passes echo's output to servlettag directly. /echo reaches servlettag only
      // through the text/plain mime alias. In both, the tag is replaced by hello's output.
      for (String uri : new String[] { "/echochain", "/echo" }) {
        answer = server.request("POST " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + tag.length()
                                + "\r\nConnection: Close\r\n\r\n" + tag);
        assertTrue(answer, answer.endsWith("\r\n\r\nPOST " + uri + " Hello from iWS"));
      }

      // the length an included servlet sets is not taken for the whole output, which has none
      answer = server.get("/ctxchain?named=echo");
      assertTrue(answer, answer.endsWith("\r\n\r\nGET /ctxchain"));

      assertTrue(server.get("/cgi-bin/hello.sh").startsWith("HTTP/1.1 403 "));

      // a chained answer is sent at its end: the stop lets it go out first
      assertEquals("200", server.get("/command?id=admin&pw=changeme&action=stop").trim());
    } finally {
      // Stopped in finally, so a failed check leaves no server running.
      server.stop();
    }
  }
}
