/*
 * Turns the servlet's init parameters into one ClusterMonitor that the proxy and redirector
 * subclasses read through the monitor field. A "method" of "best" selects lowest-response-time
 * routing, and anything else gives round robin. "interval" sets the polling period in
 * milliseconds, and "hosts" is a comma-separated list of host[:port] entries. The monitor is null
 * until init completes.
 */
package stec.iws;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import stec.lang.DString;

/**
  * <P>This is the stub class for all classes that are part of the
  * cluster support mechanism in iWS.</P>
  */

public abstract class ClusterStub extends HttpServlet {

    protected ClusterMonitor monitor = null;

    public ClusterStub() {
        super();
    }

    public void init(ServletConfig _config) throws ServletException {

        super.init(_config);

        boolean useBest = false;

        String sValue = _config.getInitParameter("method");

        // if `method' is `best', use best mechanism, otherwise the
        // balanced mechanism is used

        if (sValue != null) {
            if (sValue.equalsIgnoreCase("best")) useBest = true;
        }

        int interval = 0;

        sValue = _config.getInitParameter("interval");

        if (sValue != null) {

            try {
                interval = Integer.parseInt(sValue);
            } catch (NumberFormatException ex) {
                interval = 50;
            }
            // Values other than zero are raised to at least 50 ms, so "10" and "-5" both become
            // 50. A value that fails to parse was already set to 50, and 0 stays 0, which starts
            // no poller.
            if (interval != 0 && interval < 50) interval = 50;
        }

        sValue = _config.getInitParameter("hosts");

        if (sValue == null) {
            throw new ServletException(iws.local_strings.getLocalString(
            "err.was_not_specified", "hosts"));
        }

        sValue = sValue.trim();

        if (sValue.length() == 0) {
            throw new ServletException(iws.local_strings.getLocalString(
            "err.was_not_specified", "hosts"));
        }

        // Each comma-separated entry is trimmed before ClusterMonitor parses out its host and
        // port.
        int count = DString.dcount(sValue, ',');
        String[] hosts = new String[count];

        for (int x = 0; x < count; x++)
            hosts[x] = DString.extract(sValue, ',', x).trim();

        monitor = new ClusterMonitor(hosts, interval, useBest);

        // A daemon thread does not keep the JVM alive. With no thread, next() refreshes or clears
        // the response times on each call.
        if (interval > 0) {

            Thread thread = new Thread(monitor);

            // daemonise the thread

            thread.setDaemon(true);

            // start the monitor thread

            thread.start();
        }
    }
}
