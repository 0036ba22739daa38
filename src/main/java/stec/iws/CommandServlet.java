/*
 * Runs admin commands and replies with a bare numeric code in the body rather than an HTTP status.
 * Unless remote admin is enabled, callers that are not local get 403. A wrong id or password gets
 * 401. "stop" answers 200 and shuts down, and "restart" answers 405 when running as a service. Any
 * other action gets 501.
 */
package stec.iws;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
  * <P>This class is responsible for responding to internal commands
  * that can be sent to the iWS process.</P>
  */

public final class CommandServlet extends HttpServlet {

    public final void service(HttpServletRequest _request,
            HttpServletResponse _response) throws ServletException,
            IOException {

        ((Response) _response).headersSent = true;
        ((Response) _response).handler.keepAlive = false;

        PrintWriter writer = _response.getWriter();

        if (iws.remote_admin == false) {

            // make sure the client is local

            String remote_addr = _request.getRemoteAddr();
            String local_addr = ((Request) _request).getLocalAddr();

            // The caller counts as local if its address string exactly equals the server's local
            // address or one of the two loopback literals.
            if (!remote_addr.equals(local_addr) &&
            remote_addr.equals("127.0.0.1") == false &&
            remote_addr.equals("0:0:0:0:0:0:0:1") == false) {
                writer.println("403");
                writer.flush();
                return;
            }
        }

        String id = _request.getParameter("id");
        // Missing parameters become empty strings, so the credential comparison needs no null
        // checks.
        if (id == null) id = "";
        String pw = _request.getParameter("pw");
        if (pw == null) pw = "";

        if (id.equals(iws.adminID) == false ||
        pw.equals(iws.adminPW) == false) {
            writer.println("401");
            writer.flush();
            return;
        }

        String action = _request.getParameter("action");
        if (action == null) action = "";

        if (action.equalsIgnoreCase("stop")) {
            // The reply is flushed before shutdown so the caller receives it before the process
            // stops.
            writer.println("200");
            writer.flush();
            iws.shutdown(Constants.STOP);
        }

        else if (action.equalsIgnoreCase("restart")) {
            if (iws.service) {
                writer.println("405");
                writer.flush();
            } else {
                writer.println("200");
                writer.flush();
                // exit code that requests a restart
                iws.shutdown(Constants.RESTART);
            }
        }

        else {
            writer.println("501");
            writer.flush();
	}
    }
}
