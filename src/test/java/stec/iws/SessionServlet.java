package stec.iws;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Test servlet: gets the session, sets the attribute name=value when both
 * are given (clear=NAME sets it to null), and answers "id isNew name=value url sessions=N": url is
 * encodeURL's form of its own URI, N the count of sessions the context holds
 * in memory. timeout=S sets the session's timeout in seconds, invalidate=y
 * ends it; vid is kept as the attribute vidVal that names the multi-tab cookie.
 */
public class SessionServlet extends HttpServlet {
  /**
   * Attributes are set before the answer is built and the session is invalidated after it, so the
   * answer shows the values of the session being ended.
   */
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    HttpSession session = request.getSession();
    String name = request.getParameter("name");
    String value = request.getParameter("value");
    if (name != null && value != null) session.setAttribute(name, value);
    if (request.getParameter("clear") != null) session.setAttribute(request.getParameter("clear"), null);
    if (request.getParameter("vid") != null) session.setAttribute("vidVal", request.getParameter("vid"));
    // A timeout that is not a number throws NumberFormatException, and the message quotes the
    // input. ServerTest relies on this for its 500 page.
    if (request.getParameter("timeout") != null) session.setMaxInactiveInterval(Integer.parseInt(request.getParameter("timeout")));
    String answer = session.getId() + " " + session.isNew() + " " + name + "=" + (name == null ? null : session.getAttribute(name))
      + " " + response.encodeURL(request.getRequestURI()) + " sessions=" + ((ServletContextImpl)getServletContext()).sessions.size();
    if ("y".equals(request.getParameter("invalidate"))) session.invalidate();
    // Content-Length is the byte count of the ISO-8859-1 encoding, not the char count.
    byte[] bytes = answer.getBytes("ISO-8859-1");
    response.setContentType("text/plain");
    response.setContentLength(bytes.length);
    response.getOutputStream().write(bytes);
  }
}
