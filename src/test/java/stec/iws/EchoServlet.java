package stec.iws;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test servlet: answers "method uri body" (and the Cookie header, with
 * ?cookie=y) with a Content-Length, so the connection can be kept alive.
 */
public class EchoServlet extends HttpServlet {
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    StringBuilder sb = new StringBuilder(request.getMethod() + " " + request.getRequestURI());
    if (request.getContentLength() > 0) {
      InputStream is = request.getInputStream();
      // Reads exactly Content-Length bytes, leaving the stream at the start of any next request on
      // the connection.
      sb.append(' ').append(new String(is.readNBytes(request.getContentLength()), "ISO-8859-1"));
    }
    // Only with ?cookie=y does the Cookie header follow the body.
    if (request.getParameter("cookie") != null) sb.append(' ').append(request.getHeader("Cookie"));
    byte[] bytes = sb.toString().getBytes("ISO-8859-1");
    response.setContentType("text/plain");
    // A Content-Length lets the client keep the connection alive.
    response.setContentLength(bytes.length);
    response.getOutputStream().write(bytes);
  }
}
