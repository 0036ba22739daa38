/*
 * Writes a plain-text status report with no headers and closes the connection afterwards: first
 * the milliseconds elapsed since the handler's startTime, then, when a report parameter is
 * present, connection counters and the start time, one value per line.
 */
package stec.iws;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class StatusServlet extends HttpServlet
{
 public final void service(HttpServletRequest _request,
                           HttpServletResponse _response)
            throws ServletException,
                   IOException
 {
  // Send no headers and close the connection afterwards

  ((Response) _response).headersSent = true;
  ((Response) _response).handler.keepAlive = false;

  // Report up time

  ServletOutputStream os = _response.getOutputStream();

  os.println(String.valueOf((System.currentTimeMillis() - ((Response) _response).handler.startTime)));

  // If a report has been requested returns connection statistics

  String report = _request.getParameter("report");
  // Any value, even an empty one, turns on the report.
  if (report != null)
  {
   os.println(String.valueOf(iws.connections));
   // The counters printed depend on iws.socket_source: an in-use count when it is 0, otherwise the
   // maximum, actual and used connection counts.
   if (iws.socket_source == 0)
    os.println(String.valueOf(iws.get_inuse()));
   else
   {
    os.println(String.valueOf(iws.maxConnections));
    os.println(String.valueOf(iws.actualConnections));
    os.println(String.valueOf(iws.usedConnections));
   }
   os.println(String.valueOf(iws.start_time));
  }
 }
}
