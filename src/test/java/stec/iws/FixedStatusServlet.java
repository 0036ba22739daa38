package stec.iws;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test servlet: answers its "time" init parameter as StatusServlet answers
 * its time, a bare line without headers, so that a cluster front with
 * method=best finds this back end slower than one with StatusServlet.
 */
public class FixedStatusServlet extends HttpServlet {
  /**
   * With headersSent set no head is written, and without keep-alive the closed connection ends the
   * bare line.
   */
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    ((Response)response).headersSent = true;
    ((Response)response).handler.keepAlive = false;
    response.getOutputStream().println(getInitParameter("time"));
  }
}
