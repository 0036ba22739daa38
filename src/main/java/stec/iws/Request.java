/*
 * Implements the servlet request object for one HTTP exchange on a socket. init binds the reusable
 * RequestInputStream to the socket. getRequest then reads the request line and headers from it and
 * fills the per-request fields that the servlet API getters return. Accept-* headers, parameters
 * and sessions are worked out lazily on first use and cached, with flags that _wrapup clears. The
 * body can be taken once, as either a stream or a reader, and POST form parameters are read from
 * it only if neither was taken first. After _wrapup clears the state, the same object can take the
 * next getRequest; close ends input.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import stec.lang.DString;
import stec.lang.QuickSort;

/**
 * Per-request fields are filled by getRequest and reset by _wrapup, so their values are only
 * meaningful between those two calls.
 */
public final class Request implements HttpServletRequest { protected String auth_type;
    protected String auth_user;
    protected String auth_password;
    protected String location;
    protected String server_software;
    protected String remote_host;
    protected String remote_addr;
    protected String server_name;
    protected int server_port;
    protected String request_method;
    protected String raw_request_uri;
    protected String request_uri;
    protected String query_string;
    protected String script_name;
    protected String server_protocol;
    protected String local_addr;
    protected String path_info;
    /**
     * Taken from the protocol text of the request line, unless iws.server_protocol_version holds a
     * fixed value other than -1.
     */
    protected int server_protocol_version;
    /**
     * Lazy cache of preferred locales. The flag below it stops a second parse, and _wrapup empties
     * the Vector and clears the flag.
     */
    Vector locales = new Vector();
    boolean locales_parsed;
    Vector charsets = new Vector();
    boolean charsets_parsed;
    /**
     * Both arrays stay null until first parsed. They become empty arrays, not null, when the
     * matching header is absent.
     */
    String[] accept_content_types;
    boolean accept_content_types_parsed;
    String[] accept_content_encodings;
    boolean accept_content_encodings_parsed;
    /**
     * Request-scoped values that servlets store. They live only until _wrapup clears them.
     */
    protected Hashtable attributes = new Hashtable();
    /**
     * Keys are header names passed through normalizeName. Each value is a String[] whose element 0
     * is what getHeader returns.
     */
    protected Hashtable headers = new Hashtable();
    /**
     * Parameter name to String[] of values. Null means not yet parsed, and parseParams treats that
     * as a reason to parse.
     */
    protected Hashtable params;
    /**
     * True until the first parse or a setParameters call, so parsing happens at most once per
     * request.
     */
    private boolean parse_params = true;
    /**
     * Set once the body has been handed to the servlet or consumed for POST parameters, so it is
     * never read twice.
     */
    private boolean inputRead = false;
    protected Cookie[] cookies = null;
    /**
     * Created once in the constructor and rebound by init, so it outlives individual requests.
     */
    protected RequestInputStream requestInputStream;
    protected BufferedReader servletReader = null;
    protected int session_source = Constants.SESSION_SOURCE_UNKNOWN;
    protected Session session = null;
    /**
     * Records which body view the servlet took, so getInputStream and getReader can refuse the
     * other one.
     */
    protected int whichInputStream = NONE;
    protected static final int NONE = 0;
    protected static final int SERVLET_READER = 1;
    protected static final int SERVLET_INPUT_STREAM = 2;
    protected RequestHandler handler;
    /**
     * Returns the live cached Vector, not a copy, so changes a caller makes show up in getLocale
     * until _wrapup.
     */
    protected final Vector _getLocales() {
      parseAcceptLanguage();
      return locales;
    }
    /**
     * Splits Accept-Language on commas, reads each entry's q value and groups locales under their
     * q, then emits the groups from highest q to lowest. For example, "en-US;q=0.8, fr, de;q=0.8"
     * gives fr, then en-US, then de, since both entries at 0.8 keep header order inside their
     * group. The result is never empty, because iws.default_locale is added when nothing usable
     * remains.
     */
    private final void parseAcceptLanguage() {
      if(locales_parsed) return;
      locales_parsed = true;
      String accept_language = getHeader("Accept-Language");
      if(accept_language == null) {
        locales.addElement(iws.default_locale);
        return;
      }
      Hashtable ht = new Hashtable();
      Vector v = new Vector();
      int count = DString.dcount(accept_language, ',');
      for(int i=0; i<count; i++) {
        String entry = DString.extract(accept_language, ',', i).trim();
        double quality_value = 1.0;
        int offset = entry.indexOf(";q=");
        if(offset != -1) {
          try {
            // The q value is the text after ";q=" to the end of the entry. Unparseable text such
            // as "q=x" becomes 0.0, so the entry is dropped below.
            quality_value = (new Double(entry.substring(offset+3))).doubleValue();
          }
          catch(NumberFormatException ex) {
            quality_value = 0.0;
          }
          entry = entry.substring(0, offset);
        }
        // Drops q=0 entries, and any q under 0.00005, as well as the bare wildcard, which names no
        // locale.
        if(quality_value < 0.00005) continue;
        if(entry.equals("*")) continue;
        String language = null;
        String country = null;
        // Everything after the first hyphen becomes the country, so "en-GB" gives Locale("en",
        // "GB") and a plain "fr" gets an empty country.
        offset = entry.indexOf('-');
        if(offset == -1) {
          language = entry;
          country = "";
        }
        else {
          language = entry.substring(0, offset);
          country = entry.substring(offset+1);
        }
        Locale locale = new Locale(language, country);
        // ht maps each distinct q to its entries, while v keeps each q once, in first-seen order,
        // so the sort reorders groups only.
        Double key = new Double(quality_value);
        Vector values = (Vector) ht.get(key);
        if(values == null) {
          values = new Vector();
          ht.put(key, values);
          v.addElement(key);
        }
        values.addElement(locale);
      }
      // Sorting is needed only when there are two or more distinct q values. QuickSortDoubleVector
      // sorts them in descending order.
      if(v.size() > 1) {
        QuickSortDoubleVector qs = new QuickSortDoubleVector();
        v = qs.sort(v);
      }
      Enumeration e = v.elements();
      while(e.hasMoreElements()) {
        Double key = (Double) e.nextElement();
        Vector values = (Vector) ht.get(key);
        Enumeration te = values.elements();
        while(te.hasMoreElements()) {
          Locale locale = (Locale) te.nextElement();
          locales.addElement(locale);
        }
      }
      // This is reached when every entry was dropped, for example a header of "*" or "da;q=0".
      if(locales.size() == 0) {
        locales.addElement(iws.default_locale);
      }
    }
    /**
     * Orders Accept-Charset entries by q, like parseAcceptLanguage, but keeps charset names as
     * text. When the header is absent, or every entry is dropped, the list holds
     * iws.default_charset, or ISO-8859-1 if that is null, so element 0 always exists.
     */
    private final void parseAcceptCharset() {
      if(charsets_parsed) return;
      charsets_parsed = true;
      String accept_charset = getHeader("Accept-Charset");
      if(accept_charset == null) {
        if(iws.default_charset == null) {
          charsets.addElement("ISO-8859-1");
        }
        else {
          charsets.addElement(iws.default_charset);        }
        return;
      }
      Hashtable ht = new Hashtable();
      Vector v = new Vector();
      int count = DString.dcount(accept_charset, ',');
      for(int i=0; i<count; i++) {
        String entry = DString.extract(accept_charset, ',', i).trim();
        double quality_value = 1.0;
        int offset = entry.indexOf(";q=");
        if(offset != -1) {
          try {
            quality_value = (new Double(entry.substring(offset+3))).doubleValue();
          }
          catch(NumberFormatException ex) {
            quality_value = 0.0;
          }
          entry = entry.substring(0, offset);
        }
        if(quality_value < 0.00005) continue;
        if(entry.equals("*")) continue;
        String charset = entry;
        Double key = new Double(quality_value);
        Vector values = (Vector) ht.get(key);
        if(values == null) {
          values = new Vector();
          ht.put(key, values);
          v.addElement(key);
        }
        values.addElement(charset);
      }
      if(v.size() > 1) {
        QuickSortDoubleVector qs = new QuickSortDoubleVector();
        v = qs.sort(v);
      }
      Enumeration e = v.elements();
      while(e.hasMoreElements()) {
        Double key = (Double) e.nextElement();
        Vector values = (Vector) ht.get(key);
        Enumeration te = values.elements();
        while(te.hasMoreElements()) {
          String charset = (String) te.nextElement();
          charsets.addElement(charset);
        }
      }
      if(charsets.size() == 0) {
        if(iws.default_charset == null) {
          charsets.addElement("ISO-8859-1");
        }
        else {
          charsets.addElement(iws.default_charset);        }
      }
    }
    private final void parseAcceptContentTypes() {
      if(accept_content_types_parsed) return;
      accept_content_types_parsed = true;
      Vector content_types = new Vector();
      String value = getHeader("Accept");
      if(value == null) {
        accept_content_types = new String[0];
        return;
      }
      Hashtable ht = new Hashtable();
      Vector v = new Vector();
      int count = DString.dcount(value, ',');
      for(int i=0; i<count; i++) {
        String entry = DString.extract(value, ',', i).trim();
        double quality_value = 1.0;
        int offset = entry.indexOf(";q=");
        if(offset != -1) {
          try {
            quality_value = (new Double(entry.substring(offset+3))).doubleValue();
          }
          catch(NumberFormatException ex) {
            quality_value = 0.0;
          }
          // Only the ";q=" part and what follows it are cut, so "text/html;level=1;q=0.5" is kept
          // as "text/html;level=1".
          entry = entry.substring(0, offset);
        }
        if(quality_value < 0.00005) continue;
        if(entry.equals("*")) continue;
        if(entry.equals("*/*")) continue;
        String content_type = entry;
        Double key = new Double(quality_value);
        Vector values = (Vector) ht.get(key);
        if(values == null) {
          values = new Vector();
          ht.put(key, values);
          v.addElement(key);
        }
        values.addElement(content_type);
      }
      if(v.size() > 1) {
        QuickSortDoubleVector qs = new QuickSortDoubleVector();
        v = qs.sort(v);
      }
      Enumeration e = v.elements();
      while(e.hasMoreElements()) {
        Double key = (Double) e.nextElement();
        Vector values = (Vector) ht.get(key);
        Enumeration te = values.elements();
        while(te.hasMoreElements()) {
          String content_type = (String) te.nextElement();
          content_types.addElement(content_type);
        }
      }
      accept_content_types = toStringArray(content_types);
    }
    /**
     * Orders Accept-Encoding entries by descending q. For example, "gzip, deflate;q=0.5,
     * identity;q=0" gives {"gzip", "deflate"}. A missing header gives an empty array.
     */
    private final void parseAcceptContentEncodings() {
      if(accept_content_encodings_parsed) return;
      accept_content_encodings_parsed = true;
      Vector content_encodings = new Vector();
      String value = getHeader("Accept-Encoding");
      if(value == null) {
        accept_content_encodings = new String[0];
        return;
      }
      Hashtable ht = new Hashtable();
      Vector v = new Vector();
      int count = DString.dcount(value, ',');
      for(int i=0; i<count; i++) {
        String entry = DString.extract(value, ',', i).trim();
        double quality_value = 1.0;
        int offset = entry.indexOf(";q=");
        if(offset != -1) {
          try {
            quality_value = (new Double(entry.substring(offset+3))).doubleValue();
          }
          catch(NumberFormatException ex) {
            quality_value = 0.0;
          }
          entry = entry.substring(0, offset);
        }
        if(quality_value < 0.00005) continue;
        if(entry.equals("*")) continue;
        String content_encoding = entry;
        Double key = new Double(quality_value);
        Vector values = (Vector) ht.get(key);
        if(values == null) {
          values = new Vector();
          ht.put(key, values);
          v.addElement(key);
        }
        values.addElement(content_encoding);
      }
      if(v.size() > 1) {
        QuickSortDoubleVector qs = new QuickSortDoubleVector();
        v = qs.sort(v);
      }
      Enumeration e = v.elements();
      while(e.hasMoreElements()) {
        Double key = (Double) e.nextElement();
        Vector values = (Vector) ht.get(key);
        Enumeration te = values.elements();
        while(te.hasMoreElements()) {
          String content_encoding = (String) te.nextElement();
          content_encodings.addElement(content_encoding);
        }
      }
      accept_content_encodings = toStringArray(content_encodings);
    }
    /**
     * Copies the Vector in index order and casts each element, so every element must be a String.
     */
    private static final String[] toStringArray(Vector v) {
      int size = v.size();
      String[] array = new String[size];
      for(int i=0; i<size; i++) {
        array[i] = (String) v.elementAt(i);
      }
      return array;
    }
    /**
     * The handler is kept for its socket, response, servlet instance and authentication state,
     * which later methods read.
     */
    protected Request(RequestHandler _handler) {
      handler = _handler;
      requestInputStream = new RequestInputStream(this);
    }
    /**
     * A negative iws.input_buffer_size means a BufferedInputStream with its default size, zero
     * means the raw socket stream, and a positive value is used as the buffer size. This must run
     * before getRequest reads anything.
     */
    protected final void init(Socket _socket) throws Exception {
      if(iws.input_buffer_size < 0) {
        requestInputStream._init(new BufferedInputStream(_socket.getInputStream()));
      }
      else if(iws.input_buffer_size == 0) {
        requestInputStream._init(_socket.getInputStream());
      }
      else {
        requestInputStream._init(new BufferedInputStream(_socket.getInputStream(), iws.input_buffer_size));
      }
    }
    /**
     * Returns 0 when no request line arrives (end of input or a blank line) and -1 when shutdown
     * stops the header loop early. It returns 1 when a full request head was read. It throws on a
     * malformed request line, and after setting status 413 when the header count or Content-Length
     * exceeds its limit.
     */
    protected final int getRequest() throws Exception {
      server_protocol_version = 0;
      String header = requestInputStream._readHeader(true);
      if(header == null) {
        // The response is marked as having sent its headers.
        handler.response.headersSent = true;
        return (0);
      }
      if(header.length() == 0) {
        handler.response.headersSent = true;
        return (0);
      }
      // The method ends at the first space and the protocol starts after the last one. For "GET
      // /a/b?x=1 HTTP/1.1" this gives GET, "/a/b?x=1" and "HTTP/1.1".
      int offset = header.indexOf(' ');
      if(offset == -1) {
        throw new Exception(iws.local_strings.getLocalString("err.invalid_request", header));
      }
      request_method = header.substring(0, offset);
      int offset2 = header.lastIndexOf(' ');
      if(offset2 == -1) {
        throw new Exception(iws.local_strings.getLocalString("err.invalid_request", header));
      }
      // With only one space, as in "GET /", the first and last spaces coincide and there is no
      // protocol, so the line is rejected.
      if(offset == offset2) {
        throw new Exception(iws.local_strings.getLocalString("err.invalid_request", header));
      }
      raw_request_uri = header.substring(offset+1, offset2);
      // Continuing the example, request_uri becomes "/a/b" and query_string becomes "x=1". Without
      // '?', query_string keeps whatever value it had, which is null after _wrapup.
      offset = raw_request_uri.indexOf('?');
      if(offset == -1) {
        request_uri = raw_request_uri;
      }
      else {
        query_string = raw_request_uri.substring(offset+1);
        request_uri = raw_request_uri.substring(0, offset);
      }
      server_protocol = header.substring(offset2+1);
      if(iws.server_protocol_version == -1) {
        server_protocol_version = Utils.parseServerProtocolVersion(server_protocol);
      }
      else {
        server_protocol_version = iws.server_protocol_version;
      }
      if(!request_uri.startsWith("/")) {
        offset = request_uri.indexOf("://");
        if(offset == -1) {
          // nothing to do
        }
        else {
          offset2 = request_uri.indexOf('/', offset + 3);
          if(offset2 == -1) {
            request_uri = "/";
          }
          else {
            request_uri = request_uri.substring(offset2);
          }
        }
      }
      // The count starts at 1 for the request line, so with a maximum of 3 the third header line
      // raises it to 4 and triggers the 413.
      int request_header_count = 1;
      while(!iws.shutdown) {
        header = requestInputStream._readHeader(false);
        if(header == null) break;
        if(header.length() == 0) break;
        if(iws.max_request_header_count != -1) {
          request_header_count++;
          if(request_header_count > iws.max_request_header_count) {
            handler.response.setStatus(413);
            throw new IOException(iws.local_strings.getLocalString("err.request_header_count_exceeds_maximum_request_header_count", String.valueOf(request_header_count), String.valueOf(iws.max_request_header_count)));
          }
        }
        // A line without a colon is ignored. The value is trimmed, and the name is normalized
        // inside setHeader.
        offset = header.indexOf(':');
        if(offset != -1) {
          String key = header.substring(0, offset);
          String value = header.substring(offset+1).trim();
          // A Remote-User header sent by the client is never stored, so the value getRemoteUser
          // reads can only come from a setHeader call made after parsing.
          if(normalizeName(key.trim()).equals("Remote-User")) continue;
          setHeader(key, value);
        }
      }
      // shutdown before the blank line that ends the headers
      if(header != null && header.length() != 0) return (-1);
      InetAddress inet_address = handler.socket.getLocalAddress();
      local_addr = inet_address.getHostAddress();
      // Without a Host header, the server name is the local socket address, either resolved by DNS
      // with any trailing dot removed or in numeric form, and the port is iws.port.
      String hostname = this.getHeader("Host");
      if(hostname == null) {
        if(iws.dns_lookup) {
          hostname = inet_address.getHostName();
          if(hostname.endsWith(".")) {
            hostname = hostname.substring(0, hostname.length()-1);
          }
        }
        else {
          hostname = local_addr;
        }
        server_port = iws.port;
      }
      else {
        // The port colon is searched for only after a closing bracket, so colons inside an IPv6
        // literal are skipped. For example, "[::1]:8080" gives port 8080 and host "[::1]", which
        // the bracket stripping below turns into "::1".
        offset = hostname.indexOf(']');
        if(offset == -1) {
          offset = 0;
        }
        else {
          offset++;
        }
        offset = hostname.indexOf(':', offset);
        if(offset == -1) {
          server_port = iws.port;
        }
        else {
          String value = hostname.substring(offset + 1);
          try {
            server_port = Integer.parseInt(value);
          }
          catch(NumberFormatException ex) {
            // A port that is not a number, as in "host:abc", is stored as -1. getRequestURL then
            // falls back to iws.port.
            server_port = -1;
          }
          hostname = hostname.substring(0, offset);
        }
      }
      if(hostname.startsWith("[")) {
        hostname = hostname.substring(1);
      }
      if(hostname.endsWith("]")) {
        hostname = hostname.substring(0, hostname.length() - 1);
      }
      server_name = hostname;
      inet_address = handler.socket.getInetAddress();
      String value = inet_address.getHostAddress();
      remote_addr = value;
      // Without DNS lookup, remote_host repeats the numeric remote address.
      if(iws.dns_lookup) {
        value = inet_address.getHostName();
      }
      remote_host = value;
      server_software = iws.SERVER_SOFTWARE;
      cookies = Utils.parseCookieHeader(getHeader("Cookie"));
      requestInputStream.setBytesAvailable(getContentLength());
      // The limit applies only when Content-Length is present and numeric. A missing or malformed
      // length reads as -1 and skips the check.
      if(iws.max_request_content_length != -1) {
        int content_length = getContentLength();
        if(content_length != -1) {
          if(content_length > iws.max_request_content_length) {
            handler.response.setStatus(413);
            throw new IOException(iws.local_strings.getLocalString("err.request_content_length_exceeds_maximum_request_content_length", String.valueOf(content_length), String.valueOf(iws.max_request_content_length)));
          }
        }
      }
      return (1);
    }
    /**
     * Closes any reader the servlet opened and resets the per-request state, including the lazy
     * caches and their flags, parameters, attributes, headers and session, so the next getRequest
     * starts from scratch. Close errors are ignored so the reset always finishes.
     */
    protected final void _wrapup() {
      if(servletReader != null) {
        try {
          servletReader.close();
        }
        catch(Exception ex) {
        }
      }
      servletReader = null;
      whichInputStream = NONE;
      auth_type = null;
      auth_user = null;
      auth_password = null;
      location = null;
      server_software = null;
      remote_host = null;
      remote_addr = null;
      server_name = null;
      server_port = -1;
      request_method = null;
      raw_request_uri = null;
      request_uri = null;
      query_string = null;
      script_name = null;
      server_protocol = null;
      local_addr = null;
      locales.removeAllElements();
      locales_parsed = false;
      charsets.removeAllElements();
      charsets_parsed = false;
      accept_content_types = null;
      accept_content_types_parsed = false;
      accept_content_encodings = null;
      accept_content_encodings_parsed = false;
      cookies = null;
      attributes.clear();
      headers.clear();
      params = null;
      parse_params = true;
      inputRead = false;
      session_source = Constants.SESSION_SOURCE_UNKNOWN;
      session = null;
    }
    public final String getAuthType() {
      return auth_type;
    }
    public final Cookie[] getCookies() {
      return cookies;
    }
    /**
     * Header lookup ignores case, because the name is normalized the same way as at storage time.
     * Only the first stored value is returned.
     */
    public final String getHeader(final String name) {
      final Object obj = headers.get(normalizeName(name));
      if(obj == null) return null;
      return(((String[]) obj)[0]);
    }
    /**
     * Returns -1 when the header is absent, but lets NumberFormatException through when the value
     * is not an integer.
     */
    public final int getIntHeader(String name) throws NumberFormatException {
      String value = getHeader(name);
      if(value == null) return -1;
      return Integer.parseInt(value);
    }
    /**
     * Returns -1 when the header is absent. Otherwise the text is converted by Utils.parseDate.
     */
    public final long getDateHeader(String name) {
      String value = getHeader(name);
      if(value == null) return -1;
      return Utils.parseDate(value);
    }
    /**
     * Returns null rather than an empty Enumeration when the header is absent. The values are
     * copied into a new Vector, so the Enumeration does not see later changes.
     */
    public final Enumeration getHeaders(String name) {
      Object obj = headers.get(normalizeName(name));
      if(obj == null) return null;
      String[] values = (String[]) obj;
      int length = values.length;
      Vector v = new Vector(length);
      for(int i=0; i<length; i++) {
        v.addElement(values[i]);
      }
      return v.elements();
    }
    /**
     * The names come back in normalized form, such as "Content-Type", not as the client spelled
     * them.
     */
    public final Enumeration getHeaderNames() {
      return headers.keys();
    }
    /**
     * Normalizes the name, then passes the table, name and value to Utils.setHeader.
     */
    protected final void setHeader(String key, String value) {
      Utils.setHeader(headers, normalizeName(key), value);
    }
    public final String getMethod() {
      return (request_method);
    }
    public final String getPathInfo() {
      return (path_info);
    }
    /**
     * Returns null when there is no path info or when Utils.translatePath throws.
     */
    public final String getPathTranslated() {
      if(path_info == null) return (null);
      try {
        return (Utils.translatePath(server_name, path_info));
      }
      catch(Exception ex) {
        return (null);
      }
    }
    /**
     * Removes one trailing slash from the context URI, so the root context "/" gives "" and
     * "/app/" gives "/app".
     */
    public final String getContextPath() {
      String uri = handler.servlet_instance.config.context.uri;
      if(uri.endsWith("/")) {
        return(uri.substring(0, uri.length() - 1));
      }
      else {
        return(uri);
      }
    }
    public final String getQueryString() {
      return query_string;
    }
    /**
     * The name is returned only when the handler marks the request as authenticated. Otherwise the
     * result is null even if a Remote-User header was stored.
     */
    public final String getRemoteUser() {
      if(handler.isAuthenticated) {
        return(getHeader("Remote-User"));
      }
      else {
        return(null);
      }
    }
    /**
     * Any exception from the realm check counts as "not in role", and so does an unauthenticated
     * request.
     */
    public final boolean isUserInRole(String groupname) {
      if(handler.isAuthenticated) {
        try {
          return (handler.realm_instance.checkGroup(groupname, getRemoteUser()));
        }
        catch(Exception ex) {
          return(false);
        }
      }
      else {
        return(false);
      }
    }
    /**
     * Unlike isUserInRole, this checks that realm_instance is present and does not catch
     * exceptions from getPrincipal.
     */
    public final Principal getUserPrincipal() {
      if( (! handler.isAuthenticated) || (handler.realm_instance == null) ) return(null);
      return(handler.realm_instance.getPrincipal(getRemoteUser()));
    }
    /**
     * The id is read from whatever session is attached, whether it was found for the request or
     * created by getSession.
     */
    public final String getRequestedSessionId() {
      return((session == null) ? null : session.id);
    }
    public final String getRequestURI() {
      return (request_uri);
    }
    public final StringBuffer getRequestURL() {
      StringBuffer url = new StringBuffer();
      String scheme = getScheme();
      int port = getServerPort();
      if(port < 0) port = iws.port;
      url.append(scheme);
      url.append("://");
      String server_name = getServerName();
      if(server_name.indexOf(':') == -1) {
        url.append(server_name);
      }
      else {
        url.append('[');
        url.append(server_name);
        url.append(']');
      }
      if(scheme.equals("http")) {
        if(port == 80) {
          // nothing to do
        }
        else {
          url.append(':');
          url.append(port);
        }
      }
      else if(scheme.equals("https")) {
        if(port == 443) {
          // nothing to do
        }
        else {
          url.append(':');
          url.append(port);
        }
      }
      url.append(getRequestURI());
      return(url);
    }
    public final String getServletPath() {
      return script_name;
    }
    public final HttpSession getSession() {
      return(getSession(true));
    }
    /**
     * A cached session that is no longer valid is dropped first. With create set, a new session
     * comes from iws.sessionStore. A failure there is logged and gives null instead of an
     * exception.
     */
    public final HttpSession getSession(boolean create) {
      if(session != null) {
        if(session.isValid()) {
          return(session);
        }
        else {
          session = null;        }
      }
      if(create) {
        try {
          session = iws.sessionStore.createSession(handler);
          return(session);
        }
        catch(Exception ex) {
          iws.logger.log(iws.local_strings.getLocalString("err.unable_to_create_session", ex.getMessage()));
          return(null);
        }
      }
      else {
        return(null);
      }
    }
    /**
     * Returns false when no session is attached. A session that has become invalid is also
     * detached here.
     */
    public final boolean isRequestedSessionIdValid() {
      if(session == null) {
        return(false);
      }
      else {
        if(session.isValid()) {
          return(true);
        }
        else {
          session = null;
          return(false);
        }
      }
    }
    public final boolean isRequestedSessionIdFromCookie() {
      return(session_source == Constants.SESSION_SOURCE_COOKIE);
    }
    public final boolean isRequestedSessionIdFromUrl() {
      return(isRequestedSessionIdFromURL());
    }
    public final boolean isRequestedSessionIdFromURL() {
      return(session_source == Constants.SESSION_SOURCE_URL);
    }
    public final Object getAttribute(String name) {
      return attributes.get(name);
    }
    public final Enumeration getAttributeNames() {
      return attributes.keys();
    }
    public final void setAttribute(String name, Object obj) {
      attributes.put(name, obj);
    }
    public final void removeAttribute(String name){
      attributes.remove(name);
    }
    /**
     * Element 0 always exists, because parseAcceptLanguage adds a default when the list would be
     * empty.
     */
    public final Locale getLocale() {
      parseAcceptLanguage();
      return (Locale) locales.elementAt(0);
    }
    public final Enumeration getLocales() {
      parseAcceptLanguage();
      return locales.elements();
    }
    public final String getCharset() {
      parseAcceptCharset();
      return (String) charsets.elementAt(0);
    }
    public final Enumeration getCharsets() {
      parseAcceptCharset();
      return charsets.elements();
    }
    /**
     * Like _getLocales, this returns the live cached Vector.
     */
    protected final Vector _getCharsets() {
      parseAcceptCharset();
      return charsets;
    }
    /**
     * Utils.parseCharacterEncoding receives the Content-Type header together with
     * iws.default_charset as a fallback, or ISO-8859-1 if that is null. This does not look at
     * Accept-Charset.
     */
    public final String getCharacterEncoding() {
      String charset;
      if(iws.default_charset == null) {
        charset = "ISO-8859-1";
      }
      else {
        charset = iws.default_charset;
      }
      return(Utils.parseCharacterEncoding(getContentType(), charset));
    }
    /**
     * Returns the cached array itself, so callers share it with later calls in the same request.
     */
    protected final String[] _getAcceptContentTypes() {
      parseAcceptContentTypes();
      return accept_content_types;
    }
    protected final String[] _getAcceptContentEncodings() {
      parseAcceptContentEncodings();
      return accept_content_encodings;
    }
    /**
     * A missing or non-numeric Content-Length both give -1, so callers cannot tell the two apart.
     */
    public final int getContentLength() {
      String value = getHeader("Content-Length");
      if(value == null) return -1;
      try {
        return(Integer.parseInt(value));
      }
      catch(NumberFormatException ex) {
        return(-1);
      }
    }
    public final String getContentType() {
      return(getHeader("Content-Type"));
    }
    public final String getLocalAddr() {
      return(local_addr);
    }
    /**
     * The stream can be fetched any number of times, but never after getReader. Setting inputRead
     * stops parseParams from reading a POST body the servlet now owns.
     */
    public final ServletInputStream getInputStream() throws IOException {
      if(whichInputStream == SERVLET_READER) {
        throw new IllegalStateException(iws.local_strings.getLocalString("err.has_already_been_called", "getReader()"));
      }
      whichInputStream = SERVLET_INPUT_STREAM;
      inputRead = true;
      return (requestInputStream);
    }
    /**
     * Without a query string, params becomes an empty table, so later lookups return null instead
     * of failing. Otherwise Utils.getParameters extracts the raw pairs from this request and
     * Utils.decodeParameters decodes them with the given charset.
     */
    private final void parseQueryString(String charset) {
      if(query_string == null) {
        params = new Hashtable(1);
      } else {
        params = Utils.decodeParameters(Utils.getParameters(this), charset);
      }
    }
    /**
     * parse_params is cleared first so parsing happens at most once per request, and again when
     * params was set to null (a RequestDispatcher's target parses its own query). For POST, the
     * body is read only if the servlet has not already taken the stream or reader. Otherwise only
     * query parameters are kept.
     */
    private final void parseParams() {
      if(parse_params || params == null) {
        parse_params = false;
        // The decoding charset is the first Accept-Charset preference. It falls back to
        // iws.default_charset only if that entry is null.
        String charset = getCharset();
        if(charset == null) charset = iws.default_charset;
        String method = getMethod();
        if(method.equals("GET")) {
          parseQueryString(charset);
        }
        else if(method.equals("POST")) {
          parseQueryString(charset);
          // The body is already owned by the servlet, so only the query parameters are kept.
          if(inputRead) return;
          inputRead = true;
          ServletInputStream is;
          try {
            is = getInputStream();
          }
          catch(Exception ex) {
            // getInputStream throws when getReader was called first, which leaves the query-only
            // table in place.
            return;
          }
          // Body parameters are decoded from at most Content-Length bytes and merged by
          // Utils.mergeParameters with the query parameters already in params.
          params = Utils.mergeParameters(Utils.decodeParameters(is, getContentLength(), charset), params);
        }
        else {
          parseQueryString(charset);
        }
      }
    }
    /**
     * Replaces the parameter table and stops any further parse. Passing null makes the next lookup
     * parse again, because parseParams also runs when params is null.
     */
    public final void setParameters(Hashtable ht) {
      parse_params = false;
      params = ht;
    }
    /**
     * Only the first value of a repeated parameter is returned.
     */
    public final String getParameter(String name) {
      parseParams();
      Object obj = params.get(name);
      if(obj == null) return null;
      return(((String[]) obj)[0]);
    }
    public final Enumeration getParameterNames() {
      parseParams();
      return params.keys();
    }
    /**
     * Returns the stored array itself, not a copy.
     */
    public final String[] getParameterValues(String name) {
      parseParams();
      Object obj = params.get(name);
      if(obj == null) return(null);
      return(((String[]) obj));
    }
    public final String getProtocol() {
      return (server_protocol);
    }
    public int getServerProtocolVersion() {
      return (server_protocol_version);
    }
    /**
     * Despite its name, this sets server_protocol_version and replaces the value getRequest
     * derived.
     */
    public void getServerProtocolVersion(int _server_protocol_version) {
      server_protocol_version = _server_protocol_version;
    }
    /**
     * The reader is built once and reused. Its charset comes from Content-Type through
     * getCharacterEncoding, with the same default chain as a fallback. It is refused after
     * getInputStream, and like that method it sets inputRead so POST parameters are not read from
     * the body.
     */
    public final BufferedReader getReader() throws IOException {
      if(whichInputStream == SERVLET_INPUT_STREAM) {
        throw new IllegalStateException(iws.local_strings.getLocalString("err.has_already_been_called", "getInputStream()"));
      }
      if(servletReader == null) {
        String charset = getCharacterEncoding();
        if(charset == null) {
          if(iws.default_charset == null) {
            charset = "ISO-8859-1";
          }
          else {
            charset = iws.default_charset;          }
        }
        servletReader = new BufferedReader(new InputStreamReader(requestInputStream, Utils.parseCharacterEncoding(getContentType(), charset)));
        whichInputStream = SERVLET_READER;
        inputRead = true;
      }
      return (servletReader);
    }
    /**
     * Resolves the path against the virtual host in server_name. An IOException gives null.
     */
    public final String getRealPath(String path) {
      try {
        return(Utils.translatePath(server_name, path));
      }
      catch(IOException ex) {
        return(null);
      }
    }
    public final String getRemoteAddr() {
      return remote_addr;
    }
    public final String getRemoteHost() {
      return remote_host;
    }
    /**
     * The scheme comes from the server-wide iws.ssl flag, not from anything in this request.
     */
    public final String getScheme() {
      if(isSecure()) {
        return "https";
      }
      else {
        return "http";
      }
    }
    public final boolean isSecure() {
      return iws.ssl;
    }
    public final RequestDispatcher getRequestDispatcher(String path) {
      ServletContextImpl servlet_context = handler.servlet_instance.config.context;
      // Absolute paths are only normalized. Relative ones go through the joining below before
      // normalization.
      if(Utils.isAbsolute(path)) {
        path = Utils.normalizeURI(path);
      }
      else {
        // A relative path is resolved against the directory of the servlet path, relative to the
        // context. For example, with context "/app" and script_name "/app/sub/s", "/sub" is joined
        // with the given path; with the root context "/" and script_name "/s", nothing is.
        int offset = script_name.lastIndexOf('/');
        // A servlet path without any slash resolves the relative path from the root.
        if(offset == -1) {
          path = Utils.concatURIs("/", path);
        }
        else {
          path = Utils.concatURIs(script_name.substring(Math.min(servlet_context.uri.length(), offset), offset), path);
        }
        path = Utils.normalizeURI(path);
      }
      // The dispatcher is looked up for this request's virtual host, so the same path can resolve
      // differently per host.
      return servlet_context.getRequestDispatcher(server_name, path);
    }
    public final String getServerName() {
      return (server_name);
    }
    public final int getServerPort() {
      return(server_port);
    }
    /**
     * Puts the first letter and each letter after a '-' in upper case and all others in lower
     * case. For example, "content-TYPE" gives "Content-Type" and "x-forwarded-for" gives
     * "X-Forwarded-For". This is why header lookups ignore case.
     */
    protected static final String normalizeName(String _name) {
      StringBuffer sb = new StringBuffer();
      boolean change = true;
      int length = _name.length();
      for(int i=0; i<length; i++) {
        char chr = _name.charAt(i);
        if(change) {
          chr = Character.toUpperCase(chr);
          change = false;
        }
        else {
          chr = Character.toLowerCase(chr);
        }
        sb.append(chr);
        if(chr == '-') {
          change = true;
        }
      }
      return(sb.toString());
    }
    public final Socket getSocket() {
      return(handler.socket);
    }
    /**
     * Closes the request input stream and ignores any error from closing it.
     */
    protected final void close() {
      if(requestInputStream != null) {
        try {
          requestInputStream._close();
        }
        catch(Exception ex) {
        }
      }
    }
    /**
     * Adapts QuickSort to a Vector of Double q values so that they sort from highest to lowest.
     */
    final class QuickSortDoubleVector extends QuickSort {
      public final Vector sort(Vector items) {
        return((Vector) super.sort(items));
      }
      /**
       * Returns 1 when the first value is smaller, which places larger q values first.
       */
      public final int compare(Object object1, Object object2) {
        double d1 = ((Double) object1).doubleValue();
        double d2 = ((Double) object2).doubleValue();
        if(d1 < d2) {
          return(1);
        }
        else if(d1 > d2) {
          return(-1);
        }
        else {
          // Values equal or unordered under < and >, such as 0.0 and -0.0 or NaN, are ordered by
          // their bit patterns. This keeps the ordering consistent with Double.equals, which the
          // Hashtable used to group the keys.
          long d1bits = Double.doubleToLongBits(d1);
          long d2bits = Double.doubleToLongBits(d2);
          return((d1bits == d2bits) ? 0 : (d1bits < d2bits) ? 1 : -1);
        }
      }
      /**
       * count, extract and replace give QuickSort index access to the Vector it sorts.
       */
      public final int count(Object objects) {
        return(((Vector) objects).size());
      }
      public final Object extract(Object objects, int index) {
        return(((Vector) objects).elementAt(index));
      }
      public final void replace(Object objects, int index, Object object) {
        ((Vector) objects).setElementAt(object, index);
      }
    }
  }
