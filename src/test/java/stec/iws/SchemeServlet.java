/*
 * Answers the request's isSecure() and getScheme() joined by a space, e.g. "true https" over TLS,
 * as ISO-8859-1 text with a Content-Length.
 */
package stec.iws;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test servlet: answers "isSecure() getScheme()" of the request.
 */
public class SchemeServlet extends HttpServlet {
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    byte[] bytes = (request.isSecure() + " " + request.getScheme()).getBytes("ISO-8859-1");
    response.setContentType("text/plain");
    // The length lets a kept-alive connection carry the next response, as LoggerTest reads two
    // answers in a row.
    response.setContentLength(bytes.length);
    response.getOutputStream().write(bytes);
  }
}
