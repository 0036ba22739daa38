package stec.iws;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test servlet: answers "user=NAME principal=NAME role=true|false", the
 * signed-in user as getRemoteUser and getUserPrincipal give it, and whether
 * isUserInRole holds for the "role" parameter.
 */
public class UserServlet extends HttpServlet {
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    Principal principal = request.getUserPrincipal();
    String role = request.getParameter("role");
    // Without a role the answer reads "null=false", and isUserInRole is not called.
    String text = "user=" + request.getRemoteUser() + " principal=" + (principal == null ? null : principal.getName())
      + " " + role + "=" + (role != null && request.isUserInRole(role));
    // Content-Length is the byte count of the ISO-8859-1 encoding, not the char count.
    byte[] bytes = text.getBytes("ISO-8859-1");
    response.setContentType("text/plain");
    response.setContentLength(bytes.length);
    response.getOutputStream().write(bytes);
  }
}
