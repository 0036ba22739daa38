package stec.iws;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
  * <P>This class is responsible for monitoring the iWS servers that
  * are part of the cluster.</P>
  */

public final class ClusterMonitor implements Runnable {

    /**
     * Interval in milliseconds between monitor passes; below 1 there is no monitor thread and
     * next() refreshes or clears the table itself on each call.
     */
    private int interval;

    /**
     * One entry per configured host, in configuration order; the array is never resized after
     * construction.
     */
    private ClusterClient clients[];
    /**
     * Round-robin cursor into clients, always kept in the range 0 to clients.length - 1.
     */
    private int nextHost;

    private boolean useBest;
    /**
     * Time of the last completed refresh or clear, shared by both so either one resets the 50 ms
     * guard.
     */
    private long lastRefresh;

    // constants

    private static final int PORT = 8080;
    private static final String SPORT = "8080";
    private static final String FILE = "/status";


    // this constructor is used to initialize the ClusterMonitor
    // object

    protected ClusterMonitor(String _hosts[], int _interval, boolean _useBest) {

        interval = _interval;
        useBest = _useBest;

        // nextHost already defaults to 0 as an instance field, so this only restates the starting
        // position.
        if (interval > 0) nextHost = 0;

        // create the clients

        int x;
        int length;

        clients = new ClusterClient[_hosts.length];

        // Each entry is "host", "host:port", "[v6addr]" or "[v6addr]:port"; for example
        // "[::1]:9090" gives hostname "::1" and port 9090.
        for (x = 0, length = _hosts.length; x < length; x++) {

            clients[x] = new ClusterClient();

            String host = _hosts[x];
            String hostname;
            String sport;

            // extract the host and port of this client

            int offset = host.indexOf(']');
            // Start the port search after a closing bracket so the colons inside an IPv6 literal
            // are not taken for the port separator.
            if (offset == -1)
                offset = 0;
            else
                offset++;

            // Without brackets the first colon splits, so a bare IPv6 address such as "::1" yields
            // an empty hostname and the port "1" passed on to parseInt.
            offset = host.indexOf(':', offset);
            if (offset == -1) {
                hostname = host;
                sport = null;
            } else {
                hostname = host.substring(0, offset);
                sport = host.substring(offset + 1);
            }

            // The brackets are stripped here; find() and the servlets add them back whenever the
            // hostname contains a colon.
            if (hostname.startsWith("["))
                hostname = hostname.substring(1);
            if (hostname.endsWith("]")) {
                hostname = hostname.substring(0, hostname.length() - 1);
            }

            // A missing or empty port, as in "host:", falls back to 8080.
            if (sport == null)
                sport = SPORT;
            else if (sport.length() == 0)
                sport = SPORT;

            int port;

            // A port that does not parse, as in "host:abc", also falls back to 8080 instead of
            // failing construction.
            try {
                port = Integer.parseInt(sport);
            } catch (NumberFormatException ex) {
                port = PORT;
            }

            clients[x].hostname = hostname;
            clients[x].port = port;
        }
    }


    // this is the main monitor thread

    public final void run() {

        // With no positive interval there is nothing to poll; next() does the refresh or clear
        // inline instead.
        if (interval < 1) return;

        // The loop ends only when iws.shutdown is set; an interrupted sleep simply starts the next
        // pass early.
        while (!iws.shutdown) {

            // In balanced mode the pass clears error marks, so a host marked down is tried again
            // after at most one interval.
            if (useBest)
                refresh();
            else
                clear();

            try {
                Thread.sleep(interval);
            } catch (InterruptedException ex) {}
        }
    }


    // refresh

    private final void refresh() {

        // apparently the last refresh was done less than 50ms ago, so
        // there is no need to do it again

        if ((System.currentTimeMillis() - lastRefresh) < 50L) return;

        int x;
        int length;

        // Each probe may block for up to the 60 s read timeout, so one pass can last far longer
        // than interval.
        for (x = 0, length = clients.length; x < length; x++) {

            // Checked between probes so shutdown is not held up by every remaining host;
            // lastRefresh is left unchanged when this returns early.
            if (iws.shutdown) return;

            ClusterClient client = clients[x];

            // The lock covers only the assignment; the network probe runs before it is taken, so
            // next() is never blocked by a slow host.
            synchronized (client) {
                client.responseTime = getResponseTime(client);
            }
        }

        lastRefresh = System.currentTimeMillis();
    }


    // clear

    private final void clear() {

        // apparently the last cleanup was done less than 50ms ago, so
        // there is no need to do it again

        if ((System.currentTimeMillis() - lastRefresh) < 50L) return;

        int x;
        int length;

        // Resetting every entry to 0 makes all hosts equal candidates for round-robin selection.
        for (x = 0, length = clients.length; x < length; x++) {

            if (iws.shutdown) return;

            ClusterClient client = clients[x];

            synchronized (client) {
                client.responseTime = 0L;
            }
        }

        lastRefresh = System.currentTimeMillis();
    }


    // this method is called from refresh to get the responseTime for
    // this iWS server

    private static final long getResponseTime(ClusterClient client) {

        // -1 marks a host as down; next() skips any client holding this value.
        long responseTime = -1L;
        Socket socket = null;

        try {

            socket = new Socket(client.hostname, client.port);
            // Bounds the wait for the status line; the connect itself has no timeout set here.
            socket.setSoTimeout(Constants.MINUTE);

            DataInputStream dataInputStream =
                           new DataInputStream(socket.getInputStream());
            DataOutputStream dataOutputStream =
                           new DataOutputStream(socket.getOutputStream());

            dataOutputStream.writeBytes("GET ");
            dataOutputStream.writeBytes(FILE);
            dataOutputStream.writeBytes(" HTTP/1.0\n");
            dataOutputStream.writeBytes("Connection: Close\n");
            dataOutputStream.write('\n');
            dataOutputStream.flush();

            // The first line of the reply must be a bare decimal number; an HTTP status line or
            // other text fails parseLong and leaves -1.
            String sValue = dataInputStream.readLine();

            // A reply with no first line before end of stream also leaves -1.
            if (sValue != null) responseTime = Long.parseLong(sValue);

        } catch (Exception ex) {
            /* NOP */
        } finally {

            // close the Socket and any streams associated with it

            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    /* NOP */
                }
            }
        }

        return responseTime;
    }


    // this method is called to get the next iWS server according to
    // the configuration that was provided to ClusterMonitor

    protected final ClusterClient next() {

        ClusterClient client;
        int x;
        int length;

        // Best mode returns the reachable host with the smallest responseTime; ties keep the one
        // earlier in the list.
        if (useBest) {

            client = null;

            // Without a monitor thread every call probes all hosts, apart from calls within 50 ms
            // of the last pass.
            if (interval < 1) refresh();

            for (x = 0, length = clients.length; x < length; x++) {

                ClusterClient tclient = clients[x];

                // Each entry is locked on its own, so the chosen client may be marked down by
                // another thread before the caller uses it.
                synchronized (tclient) {
                    if (tclient.responseTime != -1L) {
                        if (client == null)
                            client = tclient;
                        else {
                            if (client.responseTime > tclient.responseTime)
                                client = tclient;
                        }
                    }
                }
            }

            // NULL or client object with the best response time

            return client;
        }

        else {

            client = null;

            // balanced load selection (round robin)

            if (interval < 1) clear();

            // At most one full lap; starting from nextHost spreads successive calls across the
            // hosts. The lock keeps the cursor of concurrent calls in range.
            synchronized (clients) {
            for (x = 0, length = clients.length; x < length; x++) {

                // start with the next known host on the list

                ClusterClient tclient = clients[nextHost];
                synchronized (tclient) {
                    if (tclient.responseTime != -1L) {
                        client = tclient;
                        nextHost++;
                        // The cursor moves past the host being returned so the next call starts at
                        // the following one.
                        if (nextHost == length) nextHost = 0;
                        return client;
                    }
                }

                // else try the next host

                nextHost++;
                if (nextHost == length) nextHost = 0;
            }
            }

            // if we got this far then all of the nodes must be down
            // (end of list reached)

            return null;
        }
    }


    // this method is called to get the ClusterClient reference that
    // corresponds to the `hostname:port' argument provided

    protected final ClusterClient find(String _host) {

        StringBuffer tsb = new StringBuffer();
        ClusterClient client;
        int x;
        int length;
        String value;

        // Rebuilds each "host:port" key in the same form the servlets put in cookies, compared
        // without regard to case, for example "[::1]:9090".
        for (x = 0, length = clients.length; x < length; x++) {

            client = clients[x];

            value = client.hostname;
            if (value.indexOf(':') == -1)
                tsb.append(value);
            else {
                tsb.append('[');
                tsb.append(value);
                tsb.append(']');
            }
            tsb.append(':');
            tsb.append(client.port);

            // Returns null when no host matches; the callers decide whether to fall back to
            // next().
            if (_host.equalsIgnoreCase(tsb.toString())) return client;

            tsb.setLength(0);
        }

        return null;
    }


    // this method is called when a client error occurs

    protected final void clientError(ClusterClient client) {

        // Marks the host down until the next refresh or clear resets its entry.
        synchronized (client) {
            client.responseTime = -1L;
        }
    }
}
