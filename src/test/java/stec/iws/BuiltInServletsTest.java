/*
 * Runs one server for the whole class, started before the first test and stopped after the last,
 * with shell commands in includes, content negotiation, Vary headers and an alias /context to
 * ContextServlet. Tests send raw HTTP/1.1 requests and check the status line, headers and body by
 * substring, suffix or regular expression. Some first write a page or a script into wwwroot, and
 * one starts a server of its own.
 */
package stec.iws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The built-in servlets as the shipped configuration maps them (with shell,
 * content negotiation and send_vary on): invoker, CGI, server-side includes,
 * servlet tags, the demo context, virtual hosts, negotiated variants and a
 * servlet that is unavailable for a while.
 */
public class BuiltInServletsTest {
  private static ServerProcess server;

  @BeforeClass
  public static void start() throws Exception {
    server = new ServerProcess()
      .set("iws.ini", "shell", "y")
      .set("iws.ini", "content_negotiation", "y")
      .set("iws.ini", "send_vary", "y")
      .set("aliases.ini", "/context", "servlet:context")
      .set("servlets.ini", "context", "stec.iws.ContextServlet")
      .start();
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  /**
   * Adds a default Host header unless the given headers start with one, and always asks the server
   * to close the connection; each given header must end with CRLF.
   */
  private static String get(String uri, String headers) throws Exception {
    if (!headers.startsWith("Host:")) headers = "Host: 127.0.0.1\r\n" + headers;
    return server.request("GET " + uri + " HTTP/1.1\r\n" + headers + "Connection: Close\r\n\r\n");
  }

  @Test
  public void invokerRunsTheNamedClassAndAnswers404ForAnUnknownOne() throws Exception {
    // EchoServlet answers the method and the path, so the extra path /more is echoed and the query
    // ?x=1 is not.
    assertTrue(server.get("/servlet/stec.iws.EchoServlet/more?x=1").endsWith("\r\n\r\nGET /servlet/stec.iws.EchoServlet/more"));
    String answer = server.get("/servlet/no.such.Servlet");
    assertTrue(answer, answer.startsWith("HTTP/1.1 404 "));
  }

  @Test
  public void cgiScriptGetsQueryPathInfoHeadersAndBody() throws Exception {
    // Content-Length 11 is the length of posted=data; the script sees the X-Trial header as
    // HTTP_X_TRIAL, and the path after hello.sh as PATH_INFO.
    String answer = server.request("POST /cgi-bin/hello.sh/extra/path?a=1&b=2 HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                                   + "X-Trial: yes\r\nContent-Length: 11\r\nConnection: Close\r\n\r\nposted=data");
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
    assertTrue(answer, answer.contains("\r\nX-Script: hello.sh\r\n"));
    assertTrue(answer, answer.contains("\r\nContent-Type: text/plain\r\n"));
    assertTrue(answer, answer.contains("\nREQUEST_METHOD=POST\nQUERY_STRING=a=1&b=2\nPATH_INFO=/extra/path\n"));
    assertTrue(answer, answer.contains("\nHTTP_X_TRIAL=yes\nbody=posted=data\n"));
    assertTrue(server.get("/cgi-bin/missing.sh").startsWith("HTTP/1.1 404 "));

    // each word of the query is one argument; what the script writes to its error stream is not answered
    Path script = server.basedir.resolve("wwwroot/cgi-bin/args.sh");
    // The first echo writes an empty line, which ends the script's headers, so the bracketed
    // arguments are the body; the error-stream line comes last, after a short sleep.
    Files.writeString(script, "#!/bin/sh\necho\nfor arg in \"$@\"; do echo \"[$arg]\"; done\nsleep 0.1\necho warning >&2\n");
    script.toFile().setExecutable(true);
    // Worked case: one+two%20words&x=1 gives [one] and [two words], since + separates arguments,
    // %20 becomes a space inside one, and the &x=1 part adds none.
    answer = server.get("/cgi-bin/args.sh?one+two%20words&x=1");
    assertTrue(answer, answer.endsWith("\r\n\r\n[one]\n[two words]\n"));
  }

  @Test
  public void serverSideIncludesOfTheShippedPage() throws Exception {
    String answer = server.get("/ssi.shtml?q=1");
    assertTrue(answer, answer.contains("<h1>Included header</h1>"));
    assertTrue(answer, answer.contains("<p>This page is /ssi.shtml, asked with \"q=1\".</p>"));
    // Only the start of the date is checked, so the test does not depend on when footer.txt was
    // written.
    assertTrue(answer, answer.contains("footer.txt: 0 kB, 22 bytes, changed 2"));
    assertTrue(answer, answer.contains("\nIncluded footer text.\n"));
    // This command output depends on shell=y set in start().
    assertTrue(answer, answer.contains("With shell=y: from a command\n"));
    assertTrue(answer, answer.contains("\nQUERY_STRING=q=1\n"));

    // A missing file include inserts a message naming the real path, the default error text; after
    // config errmsg="[x]" the failing virtual include inserts [x] instead, giving A, message, B,
    // C, [x], D.
    Files.writeString(server.basedir.resolve("wwwroot/bad.shtml"),
                      "A<!--#include file=\"none.html\" -->B<!--#config errmsg=\"[x]\" -->C<!--#include virtual=\"/no.txt\" -->D");
    answer = server.get("/bad.shtml");
    assertTrue(answer, answer.endsWith("\r\n\r\nAFile " + server.basedir.toRealPath().resolve("wwwroot/none.html")
                                       + " does not exist.BC[x]D"));

    // the whole month name, an echo of markup, a comment left open at the end
    Path dated = server.basedir.resolve("wwwroot/dated.txt");
    Files.writeString(dated, "");
    // A fixed date makes %B, the full month name, give March whatever day the test runs.
    Files.setLastModifiedTime(dated, FileTime.from(Instant.parse("2026-03-01T12:00:00Z")));
    Files.writeString(server.basedir.resolve("wwwroot/dates.shtml"), "<!--#config timefmt=\"%B\" --><!--#flastmod file=\"dated.txt\" -->"
                      + "|<!--#echo var=\"QUERY_STRING_UNESCAPED\" -->|<!--#echo var=\"DOCUMENT_URI\"");
    // %3C decodes to <, which the echo of QUERY_STRING_UNESCAPED writes as &lt;; the last echo has
    // no closing marker and is passed through unchanged.
    answer = server.get("/dates.shtml?q=1%3C2");
    assertTrue(answer, answer.endsWith("\r\n\r\nMarch|q=1&lt;2|<!--#echo var=\"DOCUMENT_URI\""));
  }

  @Test
  public void servletTagsAreReplacedByTheOutputOfTheirServlets() throws Exception {
    String answer = server.get("/tags.jhtml");
    assertTrue(answer, answer.contains("<p>By name: Hello from iWS</p>\n<p>By class: Hello from a servlet tag</p>"));
    answer = server.get("/status.jhtml");
    // The expression needs four numbers, each ended by CRLF inside pre, the second exactly 25;
    // (?s) lets .* cross line ends.
    assertTrue(answer, answer.matches("(?s).*<pre>\\d+\r\n25\r\n\\d+\r\n\\d+\r\n</pre>.*"));

    // "value=>" gives the parameter an empty value
    Files.writeString(server.basedir.resolve("wwwroot/role.jhtml"), "<servlet code=\"stec.iws.UserServlet\"><param name=\"role\" value=></servlet>");
    // With no user logged in, the empty role name leaves nothing before =false.
    assertTrue(server.get("/role.jhtml").endsWith("\r\n\r\nuser=null principal=null =false"));

    Files.writeString(server.basedir.resolve("wwwroot/notag.jhtml"), "before <servlet></servlet> after");
    answer = server.get("/notag.jhtml");
    // A servlet tag with neither a name nor a class fails the whole page with status 500 instead
    // of being left out.
    assertTrue(answer, answer.startsWith("HTTP/1.1 500 "));
    assertTrue(answer, answer.contains("A servlet name or a class must be specified."));
  }

  @Test
  public void contextGivesItsParametersAttributesPathsAndDispatchers() throws Exception {
    String uri = "/demo/servlet/stec.iws.ContextServlet";
    // The base is resolved to its real path because the paths the server answers are real ones.
    String root = server.basedir.toRealPath().resolve("wwwroot/demo/page.shtml").toString();
    String answer = server.get(uri + "?include=/page.shtml&named=hello");
    // In this request the counter is 1; /page.shtml resolves inside the demo context to
    // /demo/page.shtml, and named=hello adds Hello from iWS after it.
    assertTrue(answer, answer.endsWith("\r\n\r\ngreeting=Hello from the demo context\ncount=1\nrealPath=" + root
                                       + "\nmimeType=text/plain\nresource=file:" + root
                                       + "\n<p>The page of the demo context: /demo/page.shtml</p>\nHello from iWS"));
    answer = server.get(uri + "?forward=/page.shtml");
    // The forward happens before anything is written, so only the page's output and its text/html
    // type are sent.
    assertTrue(answer, answer.contains("\r\nContent-Type: text/html\r\n"));
    assertTrue(answer, answer.endsWith("\r\n\r\n<p>The page of the demo context: /demo/page.shtml</p>\n"));
    // The encoded URI includes ContextServlet itself with named=hello: the outer call counts 2,
    // the included one 3, and its named include ends the body.
    answer = server.get(uri + "?include=/servlet/stec.iws.ContextServlet%3Fnamed%3Dhello");
    assertTrue(answer, answer.contains("\ncount=2\n") && answer.contains("\ncount=3\n"));
    assertTrue(answer, answer.endsWith("\nHello from iWS"));
    // a relative path from a servlet of the root context
    answer = server.get("/context?relative=hello");
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
    assertTrue(answer, answer.endsWith("\nHello from iWS"));
  }

  @Test
  public void aStarAliasThatIsNoContextLeavesTheDefaultContext() throws Exception {
    // A * alias that names a servlet, not a context, still lets /hello be served.
    ServerProcess tserver = new ServerProcess().set("aliases.ini", "*", "servlet:hello").start();
    try {
      assertTrue(tserver.get("/hello").endsWith("\r\n\r\nHello from iWS"));
    } finally {
      tserver.stop();
    }
  }

  @Test
  public void eachHostAndFileAliasServesFromTheRootOfTheRequestedHost() throws Exception {
    assertTrue(server.get("/host.shtml").endsWith("<p>The default root, asked for 127.0.0.1</p>\n"));
    // The Host is sent as Other.localhost and is served from the root of other.localhost, while
    // the page shows the Host as it was sent.
    assertTrue(get("/host.shtml", "Host: Other.localhost\r\n").endsWith("<p>The root of other.localhost, asked for Other.localhost</p>\n"));
    assertTrue(server.get("/site/page.shtml").endsWith("<p>The page of the demo context: /site/page.shtml</p>\n"));
    String answer = get("/site/page.shtml", "Host: other.localhost\r\n");
    assertTrue(answer, answer.endsWith("<p>The demo page of other.localhost: /site/page.shtml</p>\n"));
  }

  @Test
  public void negotiationChoosesAVariantByLanguageAndByEncoding() throws Exception {
    // Without Accept headers the plain variant is chosen.
    assertTrue(server.get("/welcome.shtml").endsWith("<p>Welcome (the plain page): /welcome.shtml</p>\n"));
    String answer = get("/welcome.shtml", "Accept-Language: de\r\n");
    assertTrue(answer, answer.contains("\r\nContent-Language: de\r\n"));
    // With send_vary on, the answer names what the choice depended on.
    assertTrue(answer, answer.contains("\r\nVary: negotiate,accept-language\r\n"));
    assertTrue(answer, answer.endsWith("<p>Willkommen (die deutsche Seite): /welcome.shtml</p>\n"));

    answer = get("/welcome.shtml", "Accept-Encoding: gzip\r\n");
    assertTrue(answer, answer.contains("\r\nContent-Encoding: gzip\r\n"));
    // ISO-8859-1 maps each char from 0 to 255 back to one byte, so the gzip bytes come back intact
    // before they are unpacked.
    byte[] body = answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
    assertArrayEquals("<p>Welcome (the gzip variant)</p>\n".getBytes(),
                      new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes());

    // de ranks above en at q=0.5, so the German variant of the tag page is picked.
    assertTrue(get("/tags.jhtml", "Accept-Language: de, en;q=0.5\r\n").contains("<p>Mit Namen: Hello from iWS</p>"));
    assertTrue(server.get("/nothing.jhtml").startsWith("HTTP/1.1 406 "));
  }

  @Test
  public void unavailableServletAnswers503AndIsLoadedAgainAfterItsDelay() throws Exception {
    String answer = server.get("/servlet/stec.iws.UnavailableServlet");
    // The first load fails and stays unavailable for 2 seconds, sent as Retry-After; a second
    // request inside that time is still 503.
    assertTrue(answer, answer.startsWith("HTTP/1.1 503 Service Unavailable\r\n"));
    assertTrue(answer, answer.contains("\r\nRetry-After: 2\r\n"));
    assertTrue(server.get("/servlet/stec.iws.UnavailableServlet").startsWith("HTTP/1.1 503 "));
    Thread.sleep(2100);
    // After 2.1 seconds the servlet is loaded again, and this time its init count is 2.
    assertTrue(server.get("/servlet/stec.iws.UnavailableServlet").endsWith("\r\n\r\nloaded, init 2"));
  }
}
