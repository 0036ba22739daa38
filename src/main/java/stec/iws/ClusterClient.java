/*
 * Holds a host name, a port and a response time that starts at zero.
 */
package stec.iws;

public final class ClusterClient {
    protected String hostname;
    protected int port;
    protected long responseTime = 0L;
}
