package stec.iws;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test servlet: its first init throws UnavailableException for 2 seconds;
 * once loaded it answers how many times it was initialised.
 */
public class UnavailableServlet extends HttpServlet {
  /**
   * The count is static, so it survives the failed first instance: the next load sees 2.
   */
  private static int inits;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // UnavailableException with 2 marks the servlet unavailable for 2 seconds; a later request
    // loads it again.
    if (++inits == 1) throw new UnavailableException("warming up", 2);
  }

  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.getWriter().print("loaded, init " + inits);
  }
}
