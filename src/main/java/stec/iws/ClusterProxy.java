package stec.iws;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
  * <P>This servlet, together with the <I>ClusterStub</I> servlet and its
  * sibling, <I>ClusterRedirector</I> servlet, and along with a properly
  * configured <I>servlets.ini</I> file is responsible for passing
  * requests to iWS servers that are part of a cluster. This version of
  * the servlet implements proxy support.</P>
  */

public final class ClusterProxy extends ClusterStub {

    /**
     * Number of connection attempts per request; zero or a value that does not parse means no
     * attempt is made and the request fails with 502.
     */
    private int retry;

    // default constructor

    public ClusterProxy() {
        super();
    }


    // this method is invoked before service is called, we use this to
    // set internal data

    public final void init(ServletConfig _config) throws ServletException {

        super.init(_config);

        // set the default retry value

        retry = 3;

        // look for a valid retry value

        String sValue = _config.getInitParameter("retry");

        // Negative values are raised to 0; an absent parameter keeps the default of 3.
        if (sValue != null) {
            try {
                retry = Integer.parseInt(sValue);
                if (retry < 0) retry = 0;
            } catch (NumberFormatException ex) {
                retry = 0;
            }
        }
    }


    // this is method is invoked for every request that comes along

    public final void service(HttpServletRequest _request,
            HttpServletResponse _response) throws ServletException,
            IOException {

        ClusterClient client;
        Cookie[] cookies = _request.getCookies();
        Cookie cookie;

        // extract the session cookie from the request

        cookie = Utils.extractCookie(cookies, iws.sessionName);
        // Without a session cookie or a server ID, the request goes to whichever host next()
        // picks.
        if (cookie == null)

            // new connection

            client = monitor.next();

        else {

            if (cookie.getValue().length() == 0)
                client = monitor.next();
            else {

                // extract the server ID value from the request

                cookie = Utils.extractCookie(cookies, "iwsServerID");
                if (cookie == null)
                    client = monitor.next();
                else {
                    String value = cookie.getValue();
                    if (value.length() == 0)
                        client = monitor.next();
                    else
                        client = monitor.find(value);
                }
            }
        }

        Socket socket = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutpoutStream = null;

        try {

            int x;

            // try to establish a connection with the iWS server

            for (x = 0; x < retry; x++) {
                // A null client, from find() or from an earlier failure, is replaced by next(); if
                // that also returns null, the attempt is used up.
                if (client == null) {
                    client = monitor.next();
                    if (client == null) continue;
                }
                try {
                    socket = new Socket(client.hostname, client.port);
                    break;
                } catch (Exception ex) {
                    // A failed connect marks the host down so next() passes over it until the
                    // table is refreshed or cleared.
                    monitor.clientError(client);
                    socket = null;
                    client = null;
                }
            }

            // Both are null after every attempt fails, and also when retry is 0.
            if (socket == null || client == null) {
                _response.sendError(HttpServletResponse.SC_BAD_GATEWAY,
                iws.local_strings.getLocalString("err.unable_to_find_a" +
                "_server_to_service_request"));
                return;
            }

            StringBuffer tsb = new StringBuffer();

            // make a note of the values needed to build the
            // socket URL

            String value = client.hostname;
            // Hostnames containing a colon are IPv6 literals and need brackets in a host:port
            // string, for example "[::1]:9090".
            if (value.indexOf(':') == -1)
                tsb.append(value);
            else {
                tsb.append('[');
                tsb.append(value);
                tsb.append(']');
            }
            tsb.append(':');
            tsb.append(client.port);

            String host = tsb.toString();

            // start processing

            dataInputStream = new DataInputStream(socket.getInputStream());
            dataOutpoutStream = new DataOutputStream(socket.getOutputStream());

            String request_method = _request.getMethod();

            // start by sending the request method, resource URI and
            // protocol

            dataOutpoutStream.writeBytes(request_method);
            dataOutpoutStream.write(' ');
            // The raw URI is sent unchanged so the upstream server sees the same encoding the
            // client sent.
            dataOutpoutStream.writeBytes(((Request)
                _request).raw_request_uri);
            dataOutpoutStream.write(' ');
            dataOutpoutStream.writeBytes(_request.getProtocol());
            // Lines end in a bare LF, not CRLF.
            dataOutpoutStream.write('\n');

            // send the cookie header that will indicate the
            // server the request was proxied to

            tsb.setLength(0);
            tsb.append("iwsClusterID");
            tsb.append('=');

            value = _request.getHeader("Cookie");

            if (value == null)

                // no cookie header so we add it as the first
                // cookie on a new cookie header

                tsb.append(host);

            else {

                // replace an existing iwsClusterID value on the cookie
                // header, or append it if there is none

                String id = tsb.toString();

                tsb.append(host);

                // Case 1: the header starts with the iwsClusterID cookie, so everything up to the
                // first "; " is replaced; with only that cookie, just the new one remains.
                if (value.startsWith(id)) {
                    int eOffset = value.indexOf("; ");
                    if (eOffset != -1)
                        tsb.append(value.substring(eOffset));
                } else {
                    String scookie = tsb.toString();
                    tsb.setLength(0);
                    tsb.append("; ");
                    tsb.append(id);
                    id = tsb.toString();
                    tsb.setLength(0);
                    // Case 2: search for "; iwsClusterID=" so that a name merely ending in
                    // iwsClusterID is not matched.
                    int sOffset = value.indexOf(id);
                    if (sOffset == -1) {
                        tsb.append(value);
                        tsb.append("; ");
                        tsb.append(scookie);
                    } else {
                        int eOffset = value.indexOf("; ", sOffset + 2);
                        // When the old cookie is last in the header its value runs to the end.
                        if (eOffset == -1) {
                            tsb.append(value.substring(0, (sOffset + 2)));
                            tsb.append(scookie);
                        } else {
                            // sOffset + 2 keeps the "; " in front of the old cookie; its old
                            // value, up to the next "; ", is dropped.
                            tsb.append(value.substring(0,
                            (sOffset + 2)));
                            tsb.append(scookie);
                            tsb.append(value.substring(eOffset));
                        }
                    }
                }
            }

            value = tsb.toString();

            ((Request) _request).setHeader("Cookie", value);

            // provide the headers and the cookie header and any
            // other headers sent with the request

            Enumeration e = _request.getHeaderNames();
            String key;

            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                // Forcing "Connection: Close" lets the response copy below read until end of
                // stream.
                if (key.equals("Connection")) {
                    // don't use keep-alive in the forwarded request
                    value = "Close";
                } else {
                    // Host is rewritten to the chosen server as host:port.
                    if (key.equals("Host"))
                        value = host;
                    else
                        value = _request.getHeader(key);
                }
                dataOutpoutStream.writeBytes(key);
                dataOutpoutStream.writeBytes(": ");
                dataOutpoutStream.writeBytes(value);
                dataOutpoutStream.write('\n');
            }
            if (_request.getHeader("Connection") == null)
                dataOutpoutStream.writeBytes("Connection: Close\n");

            // end the request headers

            dataOutpoutStream.write('\n');
            dataOutpoutStream.flush();

            byte[] buffer = new byte[Constants.BUF_SIZE];
            int buffer_length;

            // if method is POST and we need to forward the data
            // so do so now ..

            if (request_method.equalsIgnoreCase("POST")) {

                buffer_length = buffer.length;

                InputStream is = _request.getInputStream();
                int bytesRead;
                // Only the declared Content-Length is forwarded; without that header the body is
                // not sent at all.
                int remaining = _request.getContentLength();

                if (remaining == -1) remaining = 0;

                int maxSize = remaining;
                if (maxSize > buffer_length) maxSize = buffer_length;
                while (remaining > 0) {
                    // Each read asks for at most the remaining byte count, so reading never goes
                    // past the body into the next request.
                    bytesRead = is.read(buffer, 0, maxSize);
                    if (bytesRead == -1) break;
                    dataOutpoutStream.write(buffer, 0, bytesRead);
                    remaining -= bytesRead;
                    maxSize = remaining;
                    if (maxSize > buffer_length) maxSize = buffer_length;
                }

                dataOutpoutStream.flush();
            }

            // set the headersSent on the Response to true

            ((Response) _response).headersSent = true;

            // set the keepAlive flag to false

            ((Response) _response).handler.keepAlive = false;

            // read the response from the iWS server and forward it
            // unchanged

            OutputStream os = _response.getOutputStream();
            int bytesRead;

            // Copies until the upstream server closes the connection, which the forced Connection:
            // Close header ensures.
            while ((bytesRead = dataInputStream.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }

            os.flush();

        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception ex) { /* NOP */ }
            }
            if (dataOutpoutStream != null) {
                try {
                    dataOutpoutStream.close();
                } catch (Exception ex) { /* NOP */ }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) { /* NOP */ }
            }
        }
    }
}
