package stec.iws;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test servlet: keeps a session and answers "port session-id count" with a
 * Content-Length, so a cluster front can tell which back end answered.
 */
public class CountServlet extends HttpServlet {
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    javax.servlet.http.HttpSession session = request.getSession();
    Integer count = (Integer)session.getAttribute("count");
    // A new session has no count yet, so its first answer says 1; each later request on the same
    // session adds one.
    count = count == null ? 1 : count + 1;
    session.setAttribute("count", count);
    byte[] bytes = (iws.port + " " + session.getId() + " " + count).getBytes("ISO-8859-1");
    response.setContentType("text/plain");
    // The Content-Length marks where the answer ends, so a kept-alive connection can carry the
    // next request.
    response.setContentLength(bytes.length);
    response.getOutputStream().write(bytes);
  }
}
