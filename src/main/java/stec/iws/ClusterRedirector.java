package stec.iws;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;

/**
  * <P>This servlet, together with the <I>ClusterStub</I> servlet and its
  * sibling, <I>ClusterProxy</I> servlet, and along with a properly
  * configured <I>servlets.ini</I> file is responsible for passing
  * requests to iWS servers that are part of a cluster. This version of
  * the servlet returns a redirect.</P>
  */

public final class ClusterRedirector extends ClusterStub {

    // default constructor

    public ClusterRedirector() {
        super();
    }


    // this is method is invoked for every request that comes along

    public final void service(HttpServletRequest _request,
            HttpServletResponse _response) throws ServletException,
            IOException {

        // Same selection as ClusterProxy, except an unknown server ID falls back to next() right
        // away, since there is no retry loop here.
        ClusterClient client;
        Cookie[] cookies = _request.getCookies();
        Cookie cookie;

        // extract the session cookie from the request

        cookie = Utils.extractCookie(cookies, iws.sessionName);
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
                    else {
                        client = monitor.find(value);
                        if (client == null)
                            client = monitor.next();
                    }
                }
            }
        }

        if (client == null) {
            _response.sendError(HttpServletResponse.SC_BAD_GATEWAY,
            iws.local_strings.getLocalString("err.unable_to_find_a" +
            "_server_to_service_request"));
            return;
        }

        StringBuffer tsb = new StringBuffer();

        // make a note of the values needed to build the
        // socket URL

        String value = client.hostname;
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

        StringBuffer url = new StringBuffer();

        // compose the URL that we will later redirect to

        value = _request.getScheme();
        // Defaults to http when the request reports no scheme.
        if (value == null) value = "http";

        url.append(value);
        url.append("://");
        url.append(host);
        // The target URL keeps only the path info and query string; the servlet and context path
        // are not carried over.
        value = _request.getPathInfo();
        if (value != null) {
            // A leading slash is added when the path info lacks one; an empty path info would
            // throw at charAt(0).
            if (value.charAt(0) != '/')
                url.append('/');
            url.append(value);
        }
        value = _request.getQueryString();
        if (value != null) {
            url.append('?');
            url.append(value);
        }

        // add the iwsClusterID cookie to the response

        addCookie((Response) _response, "iwsClusterID", host);

        // leave the back end's session cookies alone: this server has no such session

        ((Response) _response).sendSessionID(false);

        // redirect the client to the new URL

        _response.sendRedirect(url.toString());
    }


    // this method is used internally to add a cookie to the response
    // headers

    private static final void addCookie(Response response, String id,
            String value) {

        // Any iwsClusterID cookie already queued on this response is dropped first, so only one is
        // sent.
        response.removeCookie(id);

        Cookie cookie = new Cookie(id, value);

        // The cookie shares the session cookie's max age, domain, path and secure settings.
        cookie.setMaxAge(iws.sessionMaxAge);
        if (iws.sessionDomain != null) {
            String domain = DString.replace(iws.sessionDomain, "%host%",
            response.handler.request.getServerName());
            domain = DString.replace(domain, "%local_address%",
            response.handler.request.getLocalAddr());
            cookie.setDomain(domain);
        }
        if (iws.sessionPath != null) {
            // %base_uri% and %request_uri% are both replaced with the request URI.
            String path = DString.replace(iws.sessionPath,
            "%base_uri%", response.handler.request.getRequestURI());
            path = DString.replace(path, "%request_uri%",
            response.handler.request.getRequestURI());
            path = DString.replace(path, "%script_name%",
            response.handler.request.getServletPath());
            path = DString.replace(path, "%servlet_context_path%",
            response.handler.request.getContextPath());
            cookie.setPath(path);
        }
        cookie.setSecure(iws.sessionSecure);

        response.addCookie(cookie);
    }
}
