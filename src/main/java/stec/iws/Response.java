/*
 * Assembles one HTTP response for the request owned by a RequestHandler: status, headers (each
 * name mapped to a String array) and cookies are collected here, then written as the status line,
 * header lines and Set-Cookie lines by sendHeaders, which ResponseOutputStream calls before its
 * first write, flush or close. A servlet gets either a PrintWriter or the raw stream, chosen by
 * whichever getter runs first, and the writer encodes onto the same ResponseOutputStream.
 * Redirects and errors go through sendMessage, which drops uncommitted output and fills the
 * configured HTML template with status messages and request variables. init attaches the socket
 * stream, and _wrapup restores per-request fields to the configured defaults.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;

/**
 * This class represents a response going to the user. An instance of this class
 * is passed as the second argument to the 
 * {@link javax.servlet.http.HttpServlet#service(HttpServletRequest,HttpServletResponse)} 
 * service method. It implements the {@link javax.servlet.http.HttpServletResponse }
 * interface, providing servlets a way of responding to a request.
 *
 *
 * @see stec.iws.ResponseOutputStream 
 */
public final  class Response implements HttpServletResponse {

	/**
	 * Wraps the socket stream, or a ByteArrayOutputStream while the handler is in a servlet chain
	 * (as _reset and getBufferSize cast it); sendHeaders writes through its underscore methods so
	 * header bytes skip the header check in its public write methods.
	 */
	protected ResponseOutputStream responseOutputStream;
	protected PrintWriter responseWriter=null;
	/**
	 * Values of whichOutputStream: NONE until getWriter or getOutputStream is first called, then
	 * the mode that call chose.
	 */
	protected static final int NONE=0;
	protected static final int SERVLET_WRITER=1;
	protected static final int SERVLET_OUTPUT_STREAM=2;
	protected int whichOutputStream = NONE;
	/**
	 * Neither the constructor nor _wrapup sets this, so it keeps the last value given through
	 * setStatus.
	 */
	protected int iStatus;
	protected boolean headersSent = false;
	/**
	 * Keys are header names and values are String arrays, so one name can carry several lines;
	 * Hashtable enumeration order, not insertion order, decides the order headers are written.
	 */
	protected Hashtable headers = new Hashtable();
	protected Vector cookies = new Vector();
	protected String item = null;
	/**
	 * Negative means a BufferedOutputStream of default size, zero means the raw socket stream,
	 * positive means a buffer of exactly that many bytes.
	 */
	protected int bufsize;
	protected RequestHandler handler;
	protected Locale locale = iws.default_locale;
	protected boolean send_session_id = true;
	/**
	 * Per-instance formatter for setDateHeader, which sets its zone to GMT before each use.
	 */
	private SimpleDateFormat dtFmt;
	/**
	 * Session attribute key whose value is appended as "_" plus value to the session cookie name
	 * when multi-tab support is on.
	 */
	private static String vidString = "vidVal";	
	
	/**
	 * The output stream has no underlying OutputStream yet, so init must run before anything is
	 * written.
	 */
	protected Response(RequestHandler _handler) {
            handler = _handler;
            responseOutputStream = new ResponseOutputStream(this);
            dtFmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            bufsize = iws.output_buffer_size;
	}
	
	/**
	 * Example: with an output buffer size of 8192 the socket stream is wrapped in an 8192-byte
	 * BufferedOutputStream; with 0 it is used unbuffered.
	 */
	protected final void init(Socket socket) throws IOException {
            if ( bufsize < 0 ) {
                responseOutputStream._init(new BufferedOutputStream(socket.getOutputStream()));	
            } else if ( bufsize == 0 ) {
                responseOutputStream._init(socket.getOutputStream());	
            } else {
                responseOutputStream._init(new BufferedOutputStream(socket.getOutputStream(), bufsize));
            }
	}
	
	/**
	 * Runs on the first getWriter or getOutputStream call and re-wraps the socket only when
	 * setBufferSize changed bufsize from the configured size; in a servlet chain the stream is a
	 * byte buffer and is left alone. _init also resets the byte count to zero.
	 */
	private final void resetOutputStream() throws IOException {
		if ( bufsize == iws.output_buffer_size ) return;
		
		if ( handler.in_servlet_chain ) return;

		if ( bufsize < 0 ) {
                    responseOutputStream._init(new BufferedOutputStream(handler.socket.getOutputStream()));	
		} else if ( bufsize == 0 ) {
                    responseOutputStream._init(handler.socket.getOutputStream());	
		} else {
                    responseOutputStream._init(new BufferedOutputStream(handler.socket.getOutputStream(), bufsize));
		}
                return;
	}
	
	/**
	 * The writer is flushed first so its encoded characters reach the stream, and the stream flush
	 * then sends headers if they are still pending.
	 */
	public final void flush() throws IOException {
		if ( responseWriter != null ) responseWriter.flush();
		if ( responseOutputStream != null ) responseOutputStream.flush();
	}
	
	/**
	 * Closing the writer closes the ResponseOutputStream beneath it, which sends any pending
	 * headers and flushes without closing the socket stream.
	 */
	protected final void _wrapup() {
		if ( responseWriter != null )
			try { responseWriter.close(); } catch (Exception ignore) {}
		responseWriter = null;
		whichOutputStream = NONE;
				
                bufsize = iws.output_buffer_size;

		cookies.removeAllElements();
		headers.clear();
		headersSent = false;
				
		locale = iws.default_locale;
				
		send_session_id = true;		
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#addCookie(javax.servlet.http.Cookie)
	 */
	public final void addCookie(Cookie cookie) {
		// Duplicates are kept and every element becomes its own Set-Cookie line in sendHeaders.
		cookies.addElement(cookie);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#containsHeader(java.lang.String)
	 */
	public final boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#encodeRedirectUrl(java.lang.String)
	 */
	public final String encodeRedirectUrl(String url) {
            return encodeRedirectURL(url);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#encodeRedirectURL(java.lang.String)
	 */
	public final String encodeRedirectURL(String _url) {
            if (  _url.charAt(0) == '#' ) return _url;
            if ( handler.request.session == null ) return _url;
            if ( handler.request.session.session_source != Constants.SESSION_SOURCE_URL ) return _url;
            if ( ! handler.request.session.isValid() ) return _url;
            try {
                URL url = new URL(_url);
                if ( ! url.getProtocol().equalsIgnoreCase(handler.request.getScheme()) ) return _url;
                if ( ! url.getHost().equalsIgnoreCase(handler.request.getServerName()) ) return _url;
                if ( (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()) != iws.port ) return _url;
            } catch (MalformedURLException ime) {
            }
            // Reached both by matching absolute URLs and by relative ones, because new URL throws
            // MalformedURLException for a relative URL and the catch lets it fall through.
            return _encodeURL(_url);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#encodeUrl(java.lang.String)
	 */
	public final String encodeUrl(String url) {
            return encodeURL(url);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#encodeURL(java.lang.String)
	 */
	public final String encodeURL(String url) {
            // Unlike encodeURL's redirect variant, no host or scheme check is made here.
            if ( handler.request.session == null ) return url;
            if ( handler.request.session.session_source != Constants.SESSION_SOURCE_URL ) return url;
            if ( ! handler.request.session.isValid() ) return url;
            return _encodeURL(url);
	}
	
	/**
	 * The query is split off first, so '#' is looked for only before '?'. Example: "/a/b#top?x=1"
	 * becomes path "/a/b", anchor "#top", query "?x=1", giving "/a/b;" + sessionName + "=" + id +
	 * "#top?x=1". An empty path such as "?x=1" gets no id.
	 */
	private final String _encodeURL(String url) {
		String path = url;
		String query = "";
		String anchor = "";
		int offset = url.indexOf('?');
		if ( offset != -1 ) {
            path = url.substring(0, offset);
			query = url.substring(offset);
		}
		offset = path.indexOf('#');
		if ( offset != -1 ) {
            anchor = path.substring(offset);
            path = path.substring(0, offset);
		}
		if ( path.length() > 0 ) {
			// If the session name appears after the first ';', everything from that ';' on is
			// dropped so an older id is replaced instead of repeated.
			offset = path.indexOf(';');
			if ( offset != -1 ) {
				int toffset = path.indexOf(iws.sessionName, offset);
				if ( toffset != -1 )
					path = path.substring(0, offset);
			}
		}
		StringBuffer sb = new StringBuffer(path);
		if ( sb.length() > 0 ) {
			sb.append(';');
			sb.append(iws.sessionName);
			sb.append('=');
			sb.append(handler.request.session.id);
		}
		sb.append(anchor);
		sb.append(query);
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#sendRedirect(java.lang.String)
	 */
	public final void sendRedirect(String location) throws IOException {
		// The location is stored on the request so a %location% placeholder in the message
		// template resolves; sendMessage throws IllegalStateException if headers were already
		// sent.
		setHeader("Location", location);
		handler.request.location = location;
		sendMessage(HttpServletResponse.SC_MOVED_TEMPORARILY, null);
	}
	
        /**
         * This version of sendRedirect is just like 
         * {@link javax.servlet.http.HttpServletResponse#sendRedirect(java.lang.String)}
         * but take a boolean indicating whether the resource has moved permanently or 
         * temporarily.
         * @param location the URL to redirect to
         * @param permanent <b>true</b> if the resource has moved permanently; <b>false</b>
         * if the resource has moved temporarily.
         * @exception IOException if an input or output exception occurs
         */
        public final void sendRedirect(String location,boolean permanent) throws IOException {
                setHeader("Location", location);
                handler.request.location = location;
                // Starts at 301 and drops to 302 only when permanent is false.
                int status_code=HttpServletResponse.SC_MOVED_PERMANENTLY;
                if (!permanent) {
                  status_code=HttpServletResponse.SC_MOVED_TEMPORARILY;
                }
                sendMessage(status_code, null);
        }

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#sendError(int)
	 */
	public final void sendError(int errorcode) throws IOException {
		_sendError(errorcode, null);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#sendError(int, java.lang.String)
	 */
	public final void sendError(int sc, String msg) throws IOException {
		_sendError(sc, msg);
	}

	/**
	 * The exception is logged and the status forced to 500 unless it is already 400 or above, so
	 * 200 becomes 500 while 404 stays 404.
	 */
	protected final void sendError(Throwable _ex) throws IOException {
		try { iws.logger.log(_ex); } catch (Exception ignore) {}
		if ( iStatus < HttpServletResponse.SC_BAD_REQUEST )
			iStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		_sendError(iStatus, _ex.toString());
	}

	protected final void _sendError(int sc, String msg) throws IOException {
		sendMessage(sc, msg);
	}

	/**
	 * Returns at once when there is no '%'; otherwise each %name% placeholder is replaced, with
	 * null values written as empty text and most request values passed through Utils.filter first.
	 */
	private final String replaceServerVariables(int status_code, String str) {
		if ( str.indexOf('%') == -1 ) return str;
		str = DString.replace(str, "%error%", String.valueOf(status_code));
		str = replaceServerVariable(str, "%auth_type%", Utils.filter(handler.request.auth_type));
		str = replaceServerVariable(str, "%auth_user%", Utils.filter(handler.request.auth_user));
		str = replaceServerVariable(str, "%auth_password%", Utils.filter(handler.request.auth_password));
		str = replaceServerVariable(str, "%https%", handler.request.isSecure() ? "on" : "off");
		str = replaceServerVariable(str, "%location%", Utils.filter(handler.request.location));
		str = replaceServerVariable(str, "%instance_id%", handler.request.session == null ? null : handler.request.session.id);
		str = replaceServerVariable(str, "%server_software%", handler.request.server_software);
		str = replaceServerVariable(str, "%remote_host%", Utils.filter(handler.request.remote_host));
		str = replaceServerVariable(str, "%remote_addr%", handler.request.remote_addr);
		str = replaceServerVariable(str, "%server_name%", Utils.filter(handler.request.server_name));
		str = replaceServerVariable(str, "%server_port%", String.valueOf(handler.request.server_port));
		str = replaceServerVariable(str, "%request_method%", Utils.filter(handler.request.request_method));
		str = replaceServerVariable(str, "%request_uri%", Utils.filter(handler.request.request_uri));
		str = replaceServerVariable(str, "%query_string%", Utils.filter(handler.request.query_string));
		str = replaceServerVariable(str, "%script_name%", Utils.filter(handler.request.script_name));
		str = replaceServerVariable(str, "%server_protocol%", Utils.filter(handler.request.server_protocol));
		str = replaceServerVariable(str, "%path_translated%", Utils.filter(handler.request.getPathTranslated()));
		str = replaceServerVariable(str, "%local_addr%", handler.request.local_addr);
		return str;
	}
	
	private static final String replaceServerVariable(String str, String key, String value) {
		if ( value == null ) value = "";
		return DString.replace(str,key,value);
	}
	
	/**
	 * Looks up the status code as a string key, then the 500 entry, then a localized server error
	 * string built from the code.
	 */
	private final String getMessage(int status_code) {
		Object obj = iws.messages.get(String.valueOf(status_code));
		if ( obj == null ) {
			obj = iws.messages.get(String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));	// try 500
			if ( obj == null ) {
				return iws.local_strings.getLocalString("err.server_error", String.valueOf(status_code));
			}
		}
		return (String) obj;
	}
	
	/**
	 * Stored messages have the form "header;body"; the part after the first ';' is the page body.
	 * Example: "Not Found;No %request_uri%" yields "No " plus the filtered URI. Without ';' the
	 * whole text serves as both parts.
	 */
	private final String getErrorMessage(int status_code) {
		String message = getMessage(status_code);
		int offset = message.indexOf(';');
		if ( offset != -1 )
			message = message.substring(offset + 1);
		return replaceServerVariables(status_code, message);
	}
	
	private final String getHeaderMessage(int status_code) {
		String message = getMessage(status_code);
		int offset = message.indexOf(';');
		if ( offset != -1 )
			message = message.substring(0, offset);
		return replaceServerVariables(status_code, message);
	}

	/**
	 * _reset runs first so chain-buffered output is discarded, or an IllegalStateException is
	 * thrown if headers went out. Entity headers from earlier content are removed so they do not
	 * describe the new page, while Location and cookies stay. Resetting whichOutputStream lets
	 * getWriter succeed even after the servlet used getOutputStream.
	 */
	private final void sendMessage(int status, String message) throws IOException {
		_reset();
		whichOutputStream = NONE;
		headers.remove("Vary");
		headers.remove("Date");
		headers.remove("Content-Type");
		headers.remove("Content-Language");
		headers.remove("Content-Length");
		headers.remove("Content-Encoding");
		headers.remove("Last-Modified");
		headers.remove("Accept-Ranges");
		headers.remove("ETag");
		headers.remove("Content-Range");

		// An error page ends the connection after this response.
		if ( status >= HttpServletResponse.SC_BAD_REQUEST )
                    handler.keepAlive = false;
		StringBuffer sb = new StringBuffer("text/html");
		if ( iws.default_charset != null ) {
			sb.append("; charset=");
			sb.append(iws.default_charset);
		}
		setContentType(sb.toString());
		if ( iws.default_language != null ) {
			setHeader("Content-Language", iws.default_language);
		}
		// %error% gets the header part of the status message and %message% gets the caller's text,
		// filtered, or the configured body part.
		String item = new String(iws.error_message_template);
		item = DString.replace(item, "%error%", getHeaderMessage(status));
		if ( message == null ) message = getErrorMessage(status);
		else message = Utils.filter(message);
		item = DString.replace(item, "%message%", message);
		setStatus(status);
		// The length is counted in bytes of the charset parsed from the Content-Type just set, the
		// same charset getWriter uses, so it matches the encoded body.
		setContentLength(item.getBytes(getCharacterEncoding()).length);
		getWriter().write(item);
	}

	/**
	 * Runs at most once per response because of the headersSent guard, and not at all in a servlet
	 * chain. A protocol version above 0 gives "HTTP/1.1 ", followed by the header part of the
	 * configured status message.
	 */
	protected final void sendHeaders() throws IOException {
		if ( handler.in_servlet_chain ) return;
		if ( headersSent ) return;
		headersSent = true;
		if ( handler.request.getServerProtocolVersion() > 0 )
                    responseOutputStream._print("HTTP/1.1 ");
		else
                    responseOutputStream._print("HTTP/1.0 ");
		responseOutputStream._println(getHeaderMessage(iStatus));
		if ( ! iws.obscure_server ) {
			responseOutputStream._print("Server: ");
			responseOutputStream._println(iws.SERVER_SOFTWARE);
		}
		// Keep-alive needs handler permission, the flag still set and HTTP/1.1. It is then dropped
		// when the deadline has passed, the request quota runs out, the servlet set Connection:
		// close, or no valid Content-Length exists. A value of -1 turns off the timeout or quota
		// check. Example: a quota of 0 becomes -1 and ends keep-alive.
		if ( handler.canKeepAlive() && handler.keepAlive && handler.request.getServerProtocolVersion() > 0 ) {
			if ( iws.keepAliveTimeout != -1 && handler.keepAliveTimeout < System.currentTimeMillis() )
				handler.keepAlive = false;	// timeout error
			if ( handler.keepAliveRequests != -1 ) {
				handler.keepAliveRequests--;
				if ( handler.keepAliveRequests < 0 ) handler.keepAlive = false;
			}
			String value = getHeader("Connection");
			if ( value != null && value.equalsIgnoreCase("close") ) handler.keepAlive = false;
			if ( handler.keepAlive ) {	// still alive?
				if ( getContentLength() < 0 ) handler.keepAlive = false;
			}
		} else
			handler.keepAlive = false;
		// Set before the header loop so the Connection line is written with the rest.
		if ( handler.keepAlive )
                    setHeader("Connection", "Keep-Alive");
                else
                    setHeader("Connection", "Close");
                
		// Each value of a multi-valued header is written on its own "name: value" line.
		Enumeration e = headers.keys();
		String key,values[];
		int length,i;
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			values = (String[]) headers.get(key);
			length = values.length;
			for ( i=0; i<length; i++ ) {
				responseOutputStream._print(key);
				responseOutputStream._print(": ");
				responseOutputStream._println(values[i]);
			}
		}
		// Without a session, expired session and server-id cookies are sent if the client had
		// them. A valid session not carried in the URL gets its id cookie, named with the "_"
		// suffix in multi-tab mode. An invalid session has its cookies expired.
		if ( send_session_id ) {
			if ( handler.request.session == null ) {
				clearCookie(iws.sessionName);
				clearCookie("iwsServerID");
			} else if ( handler.request.session.isValid() ) {
				if ( handler.request.session.session_source != Constants.SESSION_SOURCE_URL ){
                                    if ( true == iws.bMulti_tab_support ){
                                        String strCookieName = iws.sessionName;
                                        if( null != handler.request.session ){
                                            Object obj = handler.request.session.getAttribute (vidString );
                                            if ( null != obj ){
                                                strCookieName += ( "_" + obj.toString());
                                                              
                                            }
                                        }
                                        Utils.addCookie(handler, cookies, strCookieName, handler.request.session.id);
                                    }else{//Old Functionality
					Utils.addCookie(handler, cookies, iws.sessionName, handler.request.session.id);
                                    }
                                }
				// A distributed store that can serialize the session needs no server-id cookie;
				// otherwise the client's iwsClusterID value is echoed back as iwsServerID.
				if ( iws.sessionStore.isDistributed() == true && handler.request.session.canSerialize() == true )
					clearCookie("iwsServerID");
				else {
					Cookie tcookie = Utils.extractCookie(handler.request.cookies, "iwsClusterID");
					if ( tcookie != null )
						Utils.addCookie(handler, cookies, "iwsServerID", tcookie.getValue());
				}
			} else {
				clearCookie(iws.sessionName);
                    if ( true == iws.bMulti_tab_support ){
                        String strCookieName = iws.sessionName;
                        if( null != handler.request.session ){
                            Object obj = handler.request.session.sessionData.get (vidString );
                            if ( null != obj ){
                                strCookieName += ( "_" + obj.toString());
                                clearCookie(strCookieName);            
                            }
                        }
                    }
				clearCookie("iwsServerID");
			}
		}
		// Cookies are written after the session cookies above are added, and the empty line ends
		// the header block.
		e = cookies.elements();
		Cookie cookie;
		while(e.hasMoreElements()) {
			cookie = (Cookie) e.nextElement();
			responseOutputStream._print("Set-Cookie: ");
			responseOutputStream._println(Utils.encodeCookie(cookie));
		}
		responseOutputStream._println();
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#setDateHeader(java.lang.String, long)
	 */
	public final void setDateHeader(String name, long date) {
            // Output looks like "Sun, 06 Nov 1994 08:49:37 GMT" because the pattern, Locale.US and
            // GMT zone are fixed.
            dtFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            setHeader(name, dtFmt.format(new Date(date)));
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#setHeader(java.lang.String, java.lang.String)
	 */
	public final void setHeader(String name, String value) {
		Utils.setHeader(headers, name, value);
	}

	/* extended */
	public final void addHeader(String name, String value) {
		// A new array one longer is built each time, e.g. ["a"] plus "b" gives ["a","b"], and it
		// replaces the stored array.
		Object obj = headers.get(name);
		String avalue[];
		if ( obj == null ) {
			avalue = new String[1];
			avalue[0] = value;
		} else {
			String tarray[] = (String[]) obj;
			avalue = new String[tarray.length + 1];
			System.arraycopy(tarray, 0, avalue, 0, tarray.length);
			avalue[tarray.length] = value;
		}
		headers.put(name, avalue);
	}

	/* extended */
	public final void addDateHeader(String name, long date) {
		// A local formatter is used, so dtFmt is not touched.
		SimpleDateFormat dtFmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		dtFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		addHeader(name, dtFmt.format(new java.util.Date(date)));
	}

	/* extended */
	public final void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	/* extended */
	public final String getHeader(String name) {
		// Returns only the first value of a multi-valued header.
		Object obj = headers.get(name);
		if ( obj == null ) return null;
		return ((String[]) obj)[0];
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#setIntHeader(java.lang.String, int)
	 */
	public final void setIntHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServletResponse#setStatus(int)
	 */
	public final void setStatus(int status) {
		setStatus(status, null);
	}
	
	/**
	 * Sets the status code of this response, like
	 * {@link javax.servlet.http.HttpServletResponse#setStatus(int)}.
	 * The status message is accepted but not used.
	 * @param status the status code
	 * @param msg the status message (ignored)
	 */
	public final void setStatus(int status, String msg) {
		// Only stored; the status line is written later by sendHeaders.
		iStatus = status;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#getCharacterEncoding()
	 */
	public final String getCharacterEncoding() {
		// Order of charset choice: the charset parameter of Content-Type, the locales table keyed
		// by the full locale string (e.g. "fr_CA"), then by language ("fr"), then the default
		// charset, then ISO-8859-1.
		String charset = Utils.parseCharacterEncoding(getContentType(), null);
		if ( charset == null ) {
			Object obj = iws.locales.get(locale.toString());
			if ( obj == null ) {
				String language = locale.getLanguage();
				obj = iws.locales.get(language);
				if ( obj == null ) {
					if ( iws.default_charset == null ) {
						obj = "ISO-8859-1";
					} else obj = iws.default_charset;
				}
			}
			charset = (String) obj;
		}
		return charset;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#getOutputStream()
	 */
	public final ServletOutputStream getOutputStream() throws IOException {
		// The first call picks the mode; later calls in the same mode return the same stream.
		if ( whichOutputStream == SERVLET_WRITER )
			throw new IllegalStateException(iws.local_strings.getLocalString("err.has_already_been_called", "getWriter()"));
		if ( whichOutputStream == NONE ) {
			whichOutputStream = SERVLET_OUTPUT_STREAM;
			resetOutputStream();
		}
		return responseOutputStream;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#getWriter()
	 */
	public final PrintWriter getWriter() throws IOException {
		if ( whichOutputStream == SERVLET_OUTPUT_STREAM )
			throw new IllegalStateException(iws.local_strings.getLocalString("err.has_already_been_called", "getOutputStream()"));
		if ( whichOutputStream == NONE ) {
			whichOutputStream = SERVLET_WRITER;
			resetOutputStream();
			// The encoding is fixed when the writer is created, so Content-Type or locale changes
			// afterward do not alter it.
			responseWriter = new PrintWriter(new OutputStreamWriter(responseOutputStream, getCharacterEncoding()));
		}
		return responseWriter;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#setContentLength(int)
	 */
	public final void setContentLength(int len) {
		setHeader("Content-Length", String.valueOf(len));
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#setContentType(java.lang.String)
	 */
	public final void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	protected final String getContentType() {
		return getHeader("Content-Type");
	}

	protected final int getContentLength() {
		// A missing or non-numeric value gives -1, which sendHeaders treats as an unknown length
		// and which ends keep-alive.
		String value = getHeader("Content-Length");
		if ( value == null ) return -1;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#setBufferSize(int)
	 */
	public final void setBufferSize(int size) {
		// Allowed only before any byte is written, headers are sent or an output mode is chosen;
		// in a servlet chain the size is accepted but ignored.
		if ( responseOutputStream.getBytesWritten() > 0 || headersSent || whichOutputStream != NONE )
			throw new IllegalStateException(iws.local_strings.getLocalString("err.output_stream_has_already_been_used"));
		if ( ! handler.in_servlet_chain )
                    bufsize = size;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#getBufferSize()
	 */
	public final int getBufferSize() {
		// In a servlet chain this reports the bytes buffered so far rather than a configured size.
		if ( handler.in_servlet_chain ) {
			ByteArrayOutputStream bos = (ByteArrayOutputStream) responseOutputStream.getOutputStream();
			return bos.size();
		}
		return bufsize;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#reset()
	 */
	public final void reset() throws IllegalStateException {
		// Unlike _reset, headers and cookies are also discarded.
		_reset();
		headers.clear();
		cookies.removeAllElements();
	}

	/**
	 * In a servlet chain the buffered bytes are flushed, discarded, the buffer reattached with a
	 * zero byte count and the chain flag cleared. Otherwise committed headers cause
	 * IllegalStateException and uncommitted output is left as it is.
	 */
	private final void _reset() throws IllegalStateException {
		if ( handler.in_servlet_chain ) {
			try { responseOutputStream.flush(); } catch(Exception ignore) {}
			headers.remove("Content-Length");
			handler.in_servlet_chain = false;
			headersSent = false;
			ByteArrayOutputStream bos = (ByteArrayOutputStream) responseOutputStream.getOutputStream();
			bos.reset();
			responseOutputStream._init(bos);
		} else if ( headersSent ) throw new IllegalStateException(iws.local_strings.getLocalString("err.headers_have_already_been_sent"));
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#isCommitted()
	 */
	public final boolean isCommitted() {
		// True once sendHeaders has run or setHeadersSent set it.
		return headersSent;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#flushBuffer()
	 */
	public final void flushBuffer() throws IOException {
		flush();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#setLocale(java.util.Locale)
	 */
	public final void setLocale(Locale _locale) {
		// Without a Content-Type only the locale is stored. Example: "text/html" with a locale
		// mapped to UTF-8 becomes "text/html; charset=UTF-8".
		locale = _locale;
		String content_type = getContentType();
		if ( content_type == null ) return;
		int offset = content_type.indexOf("charset=");
		if ( offset == -1 )
			content_type = content_type + "; charset=" + getCharacterEncoding();
		else
			content_type = content_type.substring(0, offset + "charset=".length()) + getCharacterEncoding();
		setContentType(content_type);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletResponse#getLocale()
	 */
	public final Locale getLocale() {
		return locale;
	}
	
	/**
	 * The index o advances only past kept cookies, so every cookie with the name is removed.
	 * Example: [A,B,A] removing A gives [B,A], then o moves past B, then [B].
	 */
	protected final void removeCookie(String id) {
		int count = cookies.size();
		int o = 0;
		Cookie cookie;
		for ( int i=0; i<count; i++ ) {
			cookie = (Cookie) cookies.elementAt(o);
			if ( cookie.getName().equals(id) )
				cookies.removeElementAt(o);
			else o++;
		}
	}
	
	/**
	 * Only cookies the client sent are expired; the replacement has Max-Age 0 and the configured
	 * session domain, path and secure flag, with their placeholders filled from the request.
	 */
	private final void clearCookie(String id) {
		removeCookie(id);
		Cookie cookie = Utils.extractCookie(handler.request.cookies,id);
		if ( cookie == null ) return;
		cookie = new Cookie(id,cookie.getValue());
		if ( iws.sessionDomain != null ) {
			String domain = DString.replace(iws.sessionDomain, "%host%", handler.request.getServerName());
			domain = DString.replace(domain, "%local_address%", handler.request.getLocalAddr());
			cookie.setDomain(domain);
		}
		if ( iws.sessionPath != null ) {
			String path = DString.replace(iws.sessionPath, "%base_uri%", handler.request.getRequestURI());
			path = DString.replace(path, "%request_uri%", handler.request.getRequestURI());
			path = DString.replace(path, "%script_name%", handler.request.getServletPath());
			path = DString.replace(path, "%servlet_context_path%", handler.request.getContextPath());
			cookie.setPath(path);
		}
		cookie.setSecure(iws.sessionSecure);
		cookie.setMaxAge(0);
		cookies.addElement(cookie);
	}
	
	/**
	 * Closes the underlying stream itself, unlike ResponseOutputStream.close; failures are
	 * ignored.
	 */
	protected final void close() {
		if ( responseOutputStream != null )
			try { responseOutputStream._close(); } catch (Exception ignore) {}
	}

	/**
	 * If set to false, this response will not send a session id cookie
	 * back to the user. This function should be used only in very 
	 * specific circumstances and if not treated with respect can be dangerous.
	 * <p>
	 * By default the value is set to true (iWS can send session ids back
	 * to the browser). If this function is set to false, it will only last
	 * for the current request and the default value of true will be reset 
	 * for the next request.
	 * 
	 * @param send_session_id controls whether the next response will send
	 * the session id back to the client.
	 */
	public final void sendSessionID(boolean send_session_id) {
		// Lasts only for this request, since _wrapup sets it back to true.
		this.send_session_id = send_session_id;
	}

	/**
	 * Returns whether or not this response will send a session id back to 
	 * the client.
	 * <p>
	 * By default the value is set to true (iWS can send session ids back
	 * to the browser). 
	 * @return <b>true</b> if a session id cookie will be sent; <b>false</b>
	 * if it won't be sent.
	 */
	public final boolean sendSessionID() {
		return send_session_id;
	}
	
	/**
	 * Shuts down the connection associated with this response.
	 */ 
	public final void shutdown() {
		// Passes the shutdown straight to the owning handler.
		handler.shutdown();
	}
	
	public final boolean getHeadersSent() {
		return headersSent;
	}
	
	/**
	 * Changes what sendHeaders and _reset see: true suppresses header output, and false lets
	 * headers be written again.
	 */
	public final void setHeadersSent(boolean headers_sent) {
		headersSent = headers_sent;
	}
	
	/**
	 * Turns off Keep-Alive for the connection of this response. The
	 * argument is ignored, so Keep-Alive cannot be switched back on
	 * through this method.
	 *
	 * @param keep_alive ignored
	 */
	public final void setKeepAlive(boolean keep_alive) {
		// If headers are not yet sent, sendHeaders will then write "Connection: Close".
		handler.keepAlive = false;
	}
	
	public boolean getKeepAlive() {
		// Reflects the handler flag, which sendHeaders and sendMessage may clear.
		return handler.keepAlive;
	}
}
