/*
 * Serves HTTP connections on a worker thread, reading and answering requests on each socket until
 * keep-alive ends. A handler gets its socket in one of three ways, chosen by iws.socket_source:
 * accepting on its own server socket, being handed one through setSocket, or taking one from a
 * shared queue. It then applies the configured socket options and runs processRequest. Each
 * request resolves a servlet context, attaches a cookie or URL session, and checks realm access
 * when security is on. It then dispatches to one servlet, or to a chain whose buffered output
 * feeds the next servlet, optionally followed by servlets picked by content type. The single
 * request and response objects are reused across requests; after each request it saves the
 * session, flushes, writes an access log entry and resets per-request state.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;

import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;

public final
class RequestHandler
    implements Runnable
{
    /**
     * Interim reply written by processExpect when a client sends "Expect: 100-continue", so the
     * client goes on to send its body.
     */
    private static final byte[] ACK = "HTTP/1.1 100 Continue\r\n\r\n".getBytes();

    protected Socket socket;
    /**
     * Set when each request starts reading; log() subtracts it from the log timestamp to get the
     * response time in milliseconds.
     */
    protected long startTime;
    /**
     * Created once per handler and reused for every request and connection; init binds it to each
     * new socket and _wrapup clears it after each request.
     */
    protected Request request = new Request(this);
    protected Response response = new Response(this);
    /**
     * The servlet loaded for the current step; in a chain or MIME chain it is replaced at every
     * step, so after a step it names the servlet that just ran.
     */
    protected ServletImpl servlet_instance;
    /**
     * True while a servlet chain runs; both chain loops stop early if it becomes false during a
     * servlet's service call, and _wrapup clears it after each request.
     */
    protected boolean in_servlet_chain;
    /**
     * Position in the current chain; at 0 the servlet reads the real request body, and at later
     * positions it reads the previous servlet's output.
     */
    protected int servlet_chain_index;
    protected boolean isAuthenticated;
    protected Realm realm_instance;
    protected ServletContextImpl servlet_context;
    /**
     * Whether the connection stays open after the current request; it starts at canKeepAlive() and
     * a request's Connection header can change it.
     */
    protected boolean keepAlive;
    /**
     * Absolute deadline in milliseconds for the connection, or -1 for no deadline; set once per
     * connection by processRequest.
     */
    protected long keepAliveTimeout;
    /**
     * Copied from the configured per-connection request limit when a connection starts.
     */
    protected int keepAliveRequests;

    /**
     * Per-request debug logs, opened only when iws.debug is set and closed and nulled at the end
     * of each request in nextRequest.
     */
    BufferedOutputStream debug_log_request_os;
    BufferedOutputStream debug_log_response_os;

    /**
     * Used only when iws.socket_source is 0, where run() accepts its own connections on it.
     */
    ServerSocket server_socket;

    /**
     * Sets keepAlive from the server-wide setting so it has its default before the first
     * connection.
     */
    protected
    RequestHandler()
    {
        reset_keep_alive();
    }
    /**
     * Used for socket source 0, where the handler accepts its own connections.
     */
    protected
    RequestHandler(ServerSocket _server_socket)
    {
        this();
        server_socket = _server_socket;
    }

    /**
     * Synchronized on this handler, the same monitor run() waits on; notify wakes that wait so
     * run() picks up the new socket. Used with socket source 1.
     */
    protected final synchronized void
    setSocket(Socket _socket)
    {
        socket = _socket;
        notify();
    }
    /**
     * Holds this handler's monitor for the whole loop; wait() releases it so setSocket can deliver
     * a socket. Each pass serves one connection. The thread ends on shutdown, when the shared
     * queue returns null, or when more handlers are running than the configured connection count.
     */
    public final synchronized void
    run()
    {
        for (;;) {
            if (iws.shutdown) return;

            // Socket sources: 0 = own server socket, 1 = handed over by setSocket(), 2 = shared request queue
            if (iws.socket_source == 1) {
                // With no socket delivered yet, the thread waits; an interrupt sends it back to
                // the top, so the shutdown flag is checked again.
                if (socket == null) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        continue;
                    }
                    // A wakeup without a socket waits again
                    if (socket == null) continue;

                }
            } else if (iws.socket_source == 0) {
                try {
                    // accept blocks here; an InterruptedIOException, such as an accept timeout,
                    // just retries so the shutdown flag is checked again.
                    socket = server_socket.accept();
                } catch (InterruptedIOException ex) {
                    continue;
                } catch (Throwable ex) {
                    try {
                        log(ex);
                    } catch (Throwable e) {
                    }
                    continue;
                }
                // A true result from addSocket sends the loop back to accept without serving this
                // socket here.
                if (iws.addSocket(socket)) {
                    continue;
                }
            } else if (iws.socket_source == 2) {
                // A null socket from the queue ends this handler's thread.
                socket = iws.request_queue.next();
                if (socket == null) {
                    return;
                }
            }

            // Checked again because getting a socket may have blocked for a long time.
            if (iws.shutdown) return;

            try {
                try {
                    // Only source 0 counts in-use handlers here; the matching dec_inuse is in the
                    // finally block below.
                    if (iws.socket_source == 0)
                        iws.inc_inuse();

                    // Each option set to -1 leaves the platform default untouched.
                    if (iws.socket_timeout != -1)
                        socket.setSoTimeout(iws.socket_timeout);

                    if (iws.wait_on_close != -1)
                        socket.setSoLinger(iws.wait_on_close != 0, iws.linger);

                    if (iws.nodelay != -1)
                        socket.setTcpNoDelay(iws.nodelay == 1);

                    if (iws.socket_send_buffer_size != -1)
                        socket.setSendBufferSize(iws.socket_send_buffer_size);

                    if (iws.socket_receive_buffer_size != -1)
                        socket.setReceiveBufferSize(iws.socket_receive_buffer_size);

                    processRequest();
                } catch (Throwable ex) {
                    // Process top level exception
                    log(ex);
                }
            } finally {
                // Runs even after a failure: keepAlive goes back to its default for the next
                // connection, the streams are closed, and the socket is unregistered, closed and
                // nulled, so source 1 waits for a fresh socket next pass.
                try {
                    reset_keep_alive();
                    request.close();
                    response.close();
                    if (socket != null) {
                        try {
                            iws.removeSocket(socket);
                        } finally {
                            try {
                                socket.close();
                            } catch (Exception ex) {
                            } finally {
                                socket = null;
                            }
                        }
                    }
                } finally {
                    // Release the connection and stop this handler if there are more than configured
                    if (iws.socket_source == 1) {
                        // The shared threads list is the lock for the connection counts. While
                        // actualConnections is within the configured connections, this handler
                        // puts itself back on the list to be handed its next socket; otherwise it
                        // lowers actualConnections and its thread ends. Example: connections 10
                        // and actualConnections 11 gives 10 and this thread stops.
                        synchronized (iws.threads) {
                            iws.usedConnections--;
                            if (iws.actualConnections <= iws.connections) {
                                iws.threads.addElement(this);
                                if (iws.wait_on_full) {
                                    // notify() signals on this handler's own monitor, which run()
                                    // already holds.
                                    notify();
                                }
                            } else {
                                iws.actualConnections--;
                                if (iws.wait_on_full) {
                                    notify();
                                }
                                break;
                            }
                        }
                    } else if (iws.socket_source == 2) {
                        // Same limit check as source 1, but queue handlers take their next socket
                        // from the queue, so nothing is put back on a list.
                        synchronized (iws.lock) {
                            iws.usedConnections--;
                            if (iws.actualConnections <= iws.connections) {
                            } else {
                                iws.actualConnections--;
                                break;
                            }
                        }
                    } else if (iws.socket_source == 0)
                        iws.dec_inuse();
                }
            }
        }
    }
    /**
     * Runs one connection. It sets the keep-alive deadline and request count, binds request and
     * response to the socket, then calls nextRequest until that returns false, shutdown starts, or
     * keepAlive turns false. Example: keepAliveTimeoutMillis 15000 gives a deadline 15000 ms after
     * the connection starts.
     */
    private final void
    processRequest()
        throws Exception
    {
        if (canKeepAlive()) {
            if (iws.keepAliveTimeoutMillis == -1) {
                keepAliveTimeout = -1;
            } else {
                keepAliveTimeout = System.currentTimeMillis() + iws.keepAliveTimeoutMillis;
            }
            keepAliveRequests = iws.keepAliveRequests;
        }

        init();

        // The body is empty because all the work happens in nextRequest inside the condition.
        while (!iws.shutdown && nextRequest() && canKeepAlive() && keepAlive) {
        }
    }
    /**
     * Reads and answers one request, returning true when the connection may carry another. A
     * getRequest result other than 1 means no request was read, so the connection ends and nothing
     * is flushed or logged. Any throwable is turned into an error response and also ends the
     * connection. Session save, flush, logging, _wrapup and closing the debug logs always run in
     * the finally block.
     */
    private final boolean
    nextRequest()
    {
        boolean log = false;
        int result = -1;
        try {
            // Cleared so the access log records this request's status; log(Throwable) may set it
            // to 206.
            response.iStatus = 0;
            // What the last request left of its body is skipped, so it is not read as this request.
            while (request.requestInputStream.skip(request.requestInputStream.getBytesAvailable()) > 0) {
            }
            // The byte counts start again, so the access log holds this request's sizes alone.
            request.requestInputStream._init(request.requestInputStream.getInputStream());
            response.responseOutputStream._init(response.responseOutputStream.getOutputStream());
            // The counter is read and incremented under a lock, so each request gets its own
            // number, shared by its request and response debug logs.
            if (iws.debug) {
                long counter;
                synchronized (iws.debug_log_request_counter_lock) {
                    counter = iws.debug_log_request_counter++;
                }
                debug_log_request_os = iws.openDebugLog("request", counter);
                debug_log_response_os = iws.openDebugLog("response", counter);
            }
            startTime = System.currentTimeMillis();
            result = request.getRequest();
            // Returns before any response is produced; result stays non-1, so the finally block
            // skips the flush and the access log.
            if (result != 1) return false;

            // SENDING responses from this point
            log = true;
            // The context is picked from the URI decoded with the default charset, because the
            // context's charset is not known until the context is found.
            servlet_context = ServletContextManager.getServletContext(Utils.decodeURL(Utils.normalizeURI(request.request_uri)));
            // Runs before script_name is recomputed below, because getUrlSession may strip a
            // ";name=id" suffix from request_uri.
            setSession();

            // We now have the context so we can decode the url to its original form using the servlet context charset
            // and override the default charset
            String charset = request.getCharset();
            if (charset == null) {
                // Falls back to the server default when the request names no charset.
                charset = iws.default_charset;
            }
            // The next statment needs to be part of getRequest()
            // but the charset is not known yet.
            request.script_name = Utils.decodeURL(Utils.normalizeURI(request.request_uri), charset);

            // Only requests newer than HTTP/1.0 may change keepAlive, and only when keep-alive is
            // allowed. A Connection header other than Keep-Alive or Close leaves it unchanged, and
            // once Close sets it false the processRequest loop stops.
            if (canKeepAlive() && request.getServerProtocolVersion() > 0) {
                String value = request.getHeader("Connection");
                if (value != null) {
                    if (value.equalsIgnoreCase("Keep-Alive")) {
                        keepAlive = true;
                    } else if (value.equalsIgnoreCase("Close")) {
                        keepAlive = false;
                    }
                }
            }

            String uri = request.getServletPath();
            if (iws.security) {
                isAuthenticated = canAccess(uri);
                // canAccess has already sent the 401; returning true keeps the connection open so
                // the client can retry with credentials.
                if (!isAuthenticated) {
                    return true;
                }
            }
            if (iws.servlet_chaining)
                return process_servlet_chain(uri);
            else
                return process_servlet(uri);

        } catch (Throwable ex) {
            // Process low level exception
            log(ex);
            // Ends the connection after the error response from log(ex), since the stream state is
            // no longer known.
            return false;
        } finally {
            // The session is saved after every request, failed ones included; a failed save
            // becomes an error response.
            if (request.session != null) {
                try {
                    iws.sessionStore.saveSession(request.session, false);
                } catch (Exception ex) {
                    try {
                        response.sendError(ex);
                    } catch (Exception _ex) {
                        iws.logger.log(_ex);
                    }
                }
            }
            if (result == 1) {
                try {
                    // Flush the response before the next request on this socket
                    response.flush();
                } catch (Exception ex) {
                }
                try {
                    if (log)
                        log();
                } catch (Exception ex) {
                    iws.logger.log(ex);
                }
            }
            // Clears per-request state, so the next request on this connection starts clean even
            // after a failure.
            _wrapup();
            // Closed and nulled so the next request opens fresh debug logs, or none when debugging
            // is off.
            if (debug_log_request_os != null) {
                try {
                    debug_log_request_os.close();
                } catch (Exception ex) {
                }
                debug_log_request_os = null;
            }
            if (debug_log_response_os != null) {
                try {
                    debug_log_response_os.close();
                } catch (Exception ex) {
                }
                debug_log_response_os = null;
            }
        }
    }
    /**
     * Exceptions that iws.ignoreException accepts only set status 206 for the access log and send
     * no error page. All others are sent as an error response, and a failure while sending is
     * dropped.
     */
    protected final void
    log(Throwable ex)
    {
        if (iws.ignoreException(ex)) {
            response.iStatus = 206;
        } else {
            try {
                response.sendError(ex);
            } catch (Exception _ex) {
            }
        }
    }
    /**
     * Stores the split path, loads the named servlet in the current context, answers Expect and
     * runs the servlet. A null name, a missing class or a null instance sends 404 and returns
     * false, which closes the connection. An UnavailableException, at load or in service, sets 503
     * with Retry-After when the delay is known and is rethrown so nextRequest's catch handles it.
     */
    private final boolean
    process_servlet(String path_info, String script_name, String servlet)
        throws Exception
    {
        request.path_info = path_info;
        request.script_name = script_name;
        if (servlet == null) {
            response.sendError(404);
            return false;
        }

        try {
            servlet_instance = ServletManager.loadServlet(servlet_context, servlet);
        } catch (ClassNotFoundException ex) {
            response.sendError(404,
                               iws.local_strings.getLocalString("err.was_not_found",
                                                                iws.local_strings.getLocalString("Servlet"),
                                                                servlet));
            return false;
        } catch (UnavailableException ex) {
            response.iStatus = 503;
            int delay = ex.getUnavailableSeconds();
            if (delay >= 0) {
                response.setIntHeader("Retry-After", delay);
            }
            throw ex;
        }

        if (servlet_instance == null) {
            response.sendError(404,
                               iws.local_strings.getLocalString("err.was_not_found",
                                                                iws.local_strings.getLocalString("Servlet"),
                                                                servlet));
            return false;
        }
        // Expect is answered only once the servlet has loaded, so a request that ends in 404 never
        // gets a 100 Continue.
        processExpect();
        // Preset to 200 so a servlet that sets no status answers with success.
        response.setStatus(200);
        try {
            // A SingleThreadModel servlet is serialized on its instance, so only one request runs
            // in it at a time.
            if (servlet_instance.servlet instanceof SingleThreadModel) {
                synchronized (servlet_instance.servlet) {
                    servlet_instance.servlet.service(request, response);
                }
            } else {
                servlet_instance.servlet.service(request, response);
            }
        } catch (UnavailableException ex) {
            String name = servlet_instance.config.name;
            int delay = ex.getUnavailableSeconds();
            ServletManager.unavailable_servlets.put(name, new Delay(delay));
            response.iStatus = 503;
            if (ex.isPermanent()) {
                ServletManager.unloadServlet(servlet_context, name);
            }
            if (delay >= 0) {
                response.setIntHeader("Retry-After", delay);
            }
            throw ex;
        }

        // Send the headers in case the servlet produced no output,
        // for example, in the case of application redirects.
        response.sendHeaders();
        return true;
    }
    /**
     * Filter mappings are tried before servlet mappings. The matched mapping becomes the script
     * name, relative to the context, and the rest of the URI becomes the path info with a leading
     * slash. An exact match gives null path info. Example: a servlet mapping "/app/run" and the
     * URI "/app/run/x/y" give path info "/x/y". With no mapping at all, the reply is 501.
     */
    private final boolean
    process_servlet(String uri)
        throws Exception
    {
        String filter_uri;

        filter_uri = ServletManager.findFilter(uri);
        if (filter_uri != null) {
            String filter = ServletManager.getFilter(filter_uri);
            if (uri.length() == filter_uri.length()) {
                uri = null;
            } else {
                uri = uri.substring(filter_uri.length());
                // A mapping ending in '/' leaves the rest without its slash, so one is added back.
                if (uri.charAt(0) != '/') {
                    uri = '/' + uri;
                }
            }
            // The context prefix is removed so the script name is relative to the context.
            if (filter_uri.startsWith(servlet_context.uri)) {
                filter_uri = Utils.concatURIs("/", filter_uri.substring(servlet_context.uri.length()));
            }
            return process_servlet(uri, filter_uri, filter);
        }

        String servlet_uri = ServletManager.findServlet(uri);
        if (servlet_uri != null) {
            if (uri.length() == servlet_uri.length()) {
                uri = null;
            } else {
                uri = uri.substring(servlet_uri.length());
                if (uri.charAt(0) != '/') {
                    uri = '/' + uri;
                }
            }
            String servlet = ServletManager.getServlet(servlet_uri);
            if (servlet_uri.startsWith(servlet_context.uri)) {
                servlet_uri = Utils.concatURIs("/", servlet_uri.substring(servlet_context.uri.length()));
            }
            return process_servlet(uri, servlet_uri, servlet);
        }
        response.sendError(501);
        return false;
    }
    /**
     * Runs a comma-separated list of servlets as a pipeline. Each servlet writes into an in-memory
     * buffer, and from the second one on, the previous output becomes the request body and the
     * previous response headers are merged into the request headers. After the chain and any MIME
     * chain, the buffer goes to the socket with an exact Content-Length. The finally block puts
     * back the real streams and body count even when a servlet throws.
     */
    private final boolean
    process_servlet_chain(String path_info, String script_name, String servlets)
        throws Exception
    {
        // Sent before the list is checked, so even a request that ends in 404 here has had its 100
        // Continue.
        processExpect();
        java.io.InputStream is = request.requestInputStream.getInputStream();
        java.io.OutputStream os = response.responseOutputStream.getOutputStream();
        // Saved so the real body count can be restored once the chain has swapped in buffered
        // input.
        long available = request.requestInputStream.getBytesAvailable();
        try {
            request.path_info = path_info;
            request.script_name = script_name;
            if (servlets == null) {
                response.sendError(404);
                return false;
            }

            servlets = servlets.trim();
            if (servlets.length() == 0) {
                response.sendError(404);
                return false;
            }

            int count = stec.lang.DString.dcount(servlets, ',');
            in_servlet_chain = true;
            // Output goes to this buffer, not the socket, so the next servlet can read it and the
            // final length is known.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            response.responseOutputStream._init(bos);
            for (servlet_chain_index = 0; servlet_chain_index < count; servlet_chain_index++) {
                String servlet = stec.lang.DString.extract(servlets, ',', servlet_chain_index).trim();
                try {
                    servlet_instance = ServletManager.loadServlet(servlet_context, servlet);
                } catch (ClassNotFoundException ex) {
                    response.sendError(404,
                                       iws.local_strings.getLocalString("err.was_not_found",
                                                                        iws.local_strings.getLocalString("Servlet"),
                                                                        servlet));
                    return false;
                } catch (UnavailableException ex) {
                    response.iStatus = 503;
                    int delay = ex.getUnavailableSeconds();
                    if (delay >= 0) {
                        response.setIntHeader("Retry-After", delay);
                    }
                    throw ex;
                }

                if (servlet_instance == null) {
                    response.sendError(404,
                                       iws.local_strings.getLocalString("err.was_not_found",
                                                                        iws.local_strings.getLocalString("Servlet"),
                                                                        servlet));
                    return false;
                }
                response.setStatus(200);
                // The first servlet keeps the real request body; later ones read the previous
                // servlet's output.
                if (servlet_chain_index != 0) {
                    byte[] barray = bos.toByteArray();
                    request.requestInputStream._init(new java.io.ByteArrayInputStream(barray));
                    request.requestInputStream.setBytesAvailable(barray.length);

                    // Previous response headers overwrite same-named request headers, but other
                    // original request headers stay, unlike the MIME chain, which clears them
                    // first.
                    Enumeration e = response.headers.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        request.headers.put(Request.normalizeName(key), response.headers.get(key));
                    }
                }
                // Emptied after its bytes were copied into the new input, so the next servlet
                // writes into a fresh buffer.
                bos.reset();
                response.responseOutputStream._init(bos);
                // Clears the record of which input and output form the last servlet took, so the
                // next servlet may take either again.
                request.whichInputStream = Request.NONE;
                response.whichOutputStream = Response.NONE;
                try {
                    if (servlet_instance.servlet instanceof SingleThreadModel) {
                        synchronized (servlet_instance.servlet) {
                            servlet_instance.servlet.service(request, response);
                        }
                    } else {
                        servlet_instance.servlet.service(request, response);
                    }
                } catch (UnavailableException ex) {
                    String name = servlet_instance.config.name;
                    int delay = ex.getUnavailableSeconds();
                    ServletManager.unavailable_servlets.put(name, new Delay(delay));
                    response.iStatus = 503;
                    if (ex.isPermanent()) {
                        ServletManager.unloadServlet(servlet_context, name);
                    }
                    if (delay >= 0) {
                        response.setIntHeader("Retry-After", delay);
                    }
                    throw ex;
                }
                // Pushes buffered writer output into the byte buffer, then drops the writer so the
                // next servlet does not reuse it.
                response.flush();
                response.responseWriter = null;
                // Taken after the first servlet, so the restore in the finally block reflects what
                // it read, and nextRequest later skips only the unread rest of the body.
                if (servlet_chain_index == 0) {
                    available = request.requestInputStream.getBytesAvailable();
                }
                // Stops the chain early if the flag was cleared while the servlet ran.
                if (!in_servlet_chain) {
                    break;
                }
            }
            if (in_servlet_chain) {
                process_mime_chain(bos);
            }
            response.responseOutputStream._init(os);
            in_servlet_chain = false;

            // The length is the buffered size: 1200 buffered bytes send Content-Length: 1200.
            response.setContentLength(bos.size());

            // Send the headers in case the servlet produced no output,
            // for example, in the case of application redirects.
            response.sendHeaders();

            response.responseOutputStream.write(bos.toByteArray());
            return true;
        } finally {
            // Restores the socket output and the original body stream and count, so an error
            // response and the next request's body skip use the real connection.
            response.responseWriter = null;

            if (in_servlet_chain) {
                in_servlet_chain = false;
                response.responseOutputStream._init(os);
            }
            request.whichInputStream = Request.NONE;
            response.whichOutputStream = Response.NONE;
            request.requestInputStream._init(is);
            request.requestInputStream.setBytesAvailable(available);
        }
    }
    /**
     * Same URI split as process_servlet(String), except the mapped value is a comma-separated list
     * of servlets handed to the chain runner.
     */
    private final boolean
    process_servlet_chain(String uri)
        throws Exception
    {
        String filter_uri;

        filter_uri = ServletManager.findFilter(uri);
        if (filter_uri != null) {
            String filters = ServletManager.getFilter(filter_uri);
            if (uri.length() == filter_uri.length()) {
                uri = null;
            } else {
                uri = uri.substring(filter_uri.length());
                if (uri.charAt(0) != '/') {
                    uri = '/' + uri;
                }
            }
            if (filter_uri.startsWith(servlet_context.uri)) {
                filter_uri = Utils.concatURIs("/", filter_uri.substring(servlet_context.uri.length()));
            }
            return process_servlet_chain(uri, filter_uri, filters);
        }

        String servlet_uri = ServletManager.findServlet(uri);
        if (servlet_uri != null) {
            if (uri.length() == servlet_uri.length()) {
                uri = null;
            } else {
                uri = uri.substring(servlet_uri.length());
                if (uri.charAt(0) != '/') {
                    uri = '/' + uri;
                }
            }
            String servlets = ServletManager.getServlet(servlet_uri);
            if (servlet_uri.startsWith(servlet_context.uri)) {
                servlet_uri = Utils.concatURIs("/", servlet_uri.substring(servlet_context.uri.length()));
            }
            return process_servlet_chain(uri, servlet_uri, servlets);
        }
        response.sendError(501);
        return false;
    }
    /**
     * Passes the chain's buffered output through servlets mapped to its content type. Each step's
     * request headers are replaced by the current response headers and its input is the buffer.
     * The loop ends when a pass leaves the content type unchanged, which includes a type with no
     * mapped servlet. Example: output typed "text/x-a" mapped to a servlet that emits "text/html"
     * takes another pass; if "text/html" has no mapping, that pass stops.
     */
    private final void
    process_mime_chain(ByteArrayOutputStream bos)
        throws Exception
    {
        String mimetype = response.getContentType();
        // Output with no content type is sent as it is.
        if (mimetype == null) return;

        do {
            String servlet = ServletManager.getMime(mimetype);
            if (servlet != null) {
                try {
                    servlet_instance = ServletManager.loadServlet(servlet_context, servlet);
                } catch (ClassNotFoundException ex) {
                    response.sendError(404,
                                       iws.local_strings.getLocalString("err.was_not_found",
                                                                        iws.local_strings.getLocalString("Servlet"),
                                                                        servlet));
                    return;
                } catch (UnavailableException ex) {
                    response.iStatus = 503;
                    int delay = ex.getUnavailableSeconds();
                    if (delay >= 0) {
                        response.setIntHeader("Retry-After", delay);
                    }
                    throw ex;
                }

                if (servlet_instance == null) {
                    response.sendError(404,
                                       iws.local_strings.getLocalString("err.was_not_found",
                                                                        iws.local_strings.getLocalString("Servlet"),
                                                                        servlet));
                    return;
                }
                response.setStatus(200);

                byte[] barray = bos.toByteArray();
                request.requestInputStream._init(new java.io.ByteArrayInputStream(barray));
                request.requestInputStream.setBytesAvailable(barray.length);

                // Cleared first, so each MIME step sees only the previous step's response headers.
                request.headers.clear();
                Enumeration e = response.headers.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    request.headers.put(Request.normalizeName(key), response.headers.get(key));
                }
                bos.reset();
                response.responseOutputStream._init(bos);
                request.whichInputStream = Request.NONE;
                response.whichOutputStream = Response.NONE;

                try {
                    if (servlet_instance.servlet instanceof SingleThreadModel) {
                        synchronized (servlet_instance.servlet) {
                            servlet_instance.servlet.service(request, response);
                        }
                    } else {
                        servlet_instance.servlet.service(request, response);
                    }
                } catch (UnavailableException ex) {
                    String name = servlet_instance.config.name;
                    int delay = ex.getUnavailableSeconds();
                    ServletManager.unavailable_servlets.put(name, new Delay(delay));
                    response.iStatus = 503;
                    if (ex.isPermanent()) {
                        ServletManager.unloadServlet(servlet_context, name);
                    }
                    if (delay >= 0) {
                        response.setIntHeader("Retry-After", delay);
                    }
                    throw ex;
                }
                response.flush();
                response.responseWriter = null;
                // Returns early if the chain flag was cleared while the servlet ran.
                if (!in_servlet_chain) {
                    return;
                }
            }
            String tmimetype = response.getContentType();
            if (mimetype.equalsIgnoreCase(tmimetype)) {
                return;
            }
            mimetype = tmimetype;
        } while (true);
    }
    /**
     * Checks the realm definition for the URI, written "realm&acls", for example
     * "Staff&group.admins,hostname.build". A URI with no definition is open. An empty definition,
     * one with no '&', an ACL list with neither computer nor user entries, or a realm that cannot
     * be loaded all give 401. When both kinds of entries appear, the computer check must pass
     * first and then the user check.
     */
    private final boolean
    canAccess(String uri)
        throws Exception
    {
        String definition = RealmManager.getRealm(uri);
        if (definition == null) return true;

        definition = definition.trim();
        if (definition.length() == 0) {
            response.sendError(401);
            return false;
        }
        int offset = definition.indexOf('&');
        String realm;
        String acls;
        if (offset == -1) {
            response.sendError(401,
                               iws.local_strings.getLocalString("err.was_not_found",
                                                                iws.local_strings.getLocalString("Realm"),
                                                                definition));
            return false;
        } else {
            realm = definition.substring(0, offset);
            acls = definition.substring(offset + 1);
        }
        boolean contains_computers = containsComputers(acls);
        boolean contains_users = containsUsers(acls);
        if (!contains_computers && !contains_users) {
            response.sendError(401);
            return false;
        }

        try {
            realm_instance = RealmManager.loadRealm(realm);
        } catch (ClassNotFoundException ex) {
            response.sendError(401,
                               iws.local_strings.getLocalString("err.was_not_found",
                                                                iws.local_strings.getLocalString("Realm"),
                                                                realm));
            return false;
        }
        if (realm_instance == null) {
            response.sendError(401,
                               iws.local_strings.getLocalString("err.was_not_found",
                                                                iws.local_strings.getLocalString("Realm"),
                                                                realm));
            return false;
        }
        String method = request.getMethod();
        if (contains_computers) {
            String hostname;
            // With DNS lookups on, the request's remote host is used; otherwise the name comes
            // from the socket's address.
            if (iws.dns_lookup) {
                hostname = request.getRemoteHost();
            } else {
                hostname = socket.getInetAddress().getHostName();
            }
            String ip_address = request.getRemoteAddr();
            boolean authenticates;
            // A SingleThreadModel realm is serialized on its instance, like servlets.
            if (realm_instance instanceof SingleThreadModel) {
                synchronized (realm_instance) {
                    authenticates = realm_instance.authenticateComputer(acls, hostname, ip_address, method);
                }
            } else {
                authenticates = realm_instance.authenticateComputer(acls, hostname, ip_address, method);
            }
            if (!authenticates) {
                response.sendError(401);
                return false;
            }

        }
        if (contains_users) {
            boolean authenticates = false;
            String authorization = request.getHeader("Authorization");

            if (authorization != null) {
                // Only the Basic scheme is decoded; any other scheme leaves authenticates false,
                // so the client gets a challenge.
                String scheme = stec.lang.DString.extract(authorization, ' ', 0);
                if (scheme.equalsIgnoreCase("Basic")) {
                    offset = authorization.indexOf(' ');
                    String sValue = authorization.substring(offset + 1);
                    // The credential after the first space is Base64-decoded and read in the
                    // request charset, then the server default, then the platform default.
                    byte[] bytes = stec.net.Codecs.base64Decode(sValue.getBytes());
                    String charset = request.getCharset();
                    if (charset == null) {
                        charset = iws.default_charset;
                    }
                    if (charset == null) {
                        sValue = new String(bytes);
                    } else {
                        sValue = new String(bytes, charset);
                    }
                    // The username is the part before the first ':' and the password the next
                    // field; a missing part becomes an empty string.
                    String username = stec.lang.DString.extract(sValue, ':', 0);
                    if (username == null) {
                        username = "";
                    }
                    String password = stec.lang.DString.extract(sValue, ':', 1);
                    if (password == null) {
                        password = "";
                    }

                    // The user details are stored on the request before the realm decides, so they
                    // are set even when the check then fails.
                    request.setHeader("Remote-User", username);
                    request.auth_user = username;
                    request.auth_password = password;
                    request.auth_type = scheme;
                    if (realm_instance instanceof SingleThreadModel) {
                        synchronized (realm_instance) {
                            authenticates = realm_instance.authenticateUser(acls, username, password, method);
                        }
                    } else {
                        authenticates = realm_instance.authenticateUser(acls, username, password, method);
                    }
                }
            }
            if (!authenticates) {
                // Builds the challenge, for example Basic realm="Staff", so the client asks for
                // credentials for that realm.
                StringBuffer sb = new StringBuffer("Basic");
                sb.append(" realm=\"");
                sb.append(realm);
                sb.append("\"");
                response.setHeader("WWW-Authenticate", sb.toString());
                response.sendError(401);
                return false;
            }
        }
        return true;
    }

    /**
     * Binds the reused request and response to the connection's socket, once per connection.
     */
    private final void
    init()
        throws Exception
    {
        request.init(socket);
        response.init(socket);
    }
    /**
     * Clears per-request state, including the chain flag, realm and context, so nothing carries
     * over to the next request.
     */
    private final void
    _wrapup()
    {
        in_servlet_chain = false;
        isAuthenticated = false;
        realm_instance = null;
        servlet_context = null;
        request._wrapup();
        response._wrapup();
    }

    /**
     * Builds one access log entry when access logging is on. The sizes are the byte counts since
     * nextRequest reset the streams, and the response time is the log timestamp minus startTime: a
     * start of 1000 and a timestamp of 1250 give 250 ms.
     */
    private final void
    log()
    {
        if (!iws.logAccess) return;

        if (request == null) return;

        AccessLogEntry entry = new AccessLogEntry();
        entry.remoteAddress = request.getRemoteAddr();
        entry.remoteHost = request.getRemoteHost();
        entry.timestamp = System.currentTimeMillis();
        entry.remoteUser = request.getRemoteUser();
        entry.host = request.getServerName();
        entry.port = request.getServerPort();
        entry.localAddress = request.getLocalAddr();
        entry.contentLength = response.responseOutputStream.getBytesWritten();
        entry.requestLength = request.requestInputStream.getBytesRead();
        entry.responseTime = (entry.timestamp - startTime);
        entry.statusCode = response.iStatus;
        entry.errorCode = 0;
        entry.requestMethod = request.getMethod();
        entry.baseURI = request.getRequestURI();
        entry.requestURI = request.raw_request_uri;
        entry.queryString = request.getQueryString();
        entry.userAgent = request.getHeader("User-Agent");
        entry.referer = request.getHeader("Referer");
        entry.protocol = request.getProtocol();
        entry.serverService = "W3SVC";

        iws.logger.log(entry);
    }
    /**
     * A session is rejected if its id differs from the one presented. When the store is not
     * distributed and the check is on, it is rejected if the client address differs from the one
     * stored. With source checking on, a cookie id cannot be reused through the URL or the
     * reverse. Otherwise the session's own isValid decides.
     */
    private final boolean
    isSessionValid(String session_id, Session session, int session_source)
    {
        // If the session_id has changed, it more than likely means the session has been destroyed and a new session takes its place
        if (!session_id.equals(session.id)) return false;

        // Do not check the ip address if the sessions is distributed as they can be moved from one server to another.
        if (!iws.sessionStore.isDistributed()) {
            if (iws.sessionCheckIpAddress && !session.remote_address.equals(socket.getInetAddress())) return false;
        }

        // We need to make sure that there is no problem with mixing identifiers of different sources
        if (iws.sessionCheckSessionSource && session_source != session.session_source) return false;

        // There are additional checks for a valid session such as the time of inactivity
        return session.isValid();
    }

    /**
     * Returns the first cookie session that passes isSessionValid, or null. The cookie name is
     * iws.sessionName, compared without case; with multi-tab support a "vid" query parameter is
     * appended, so "SID" with vid=3 looks for "SID_3". A session that is found but invalid is
     * invalidated and the search goes on.
     */
    private final Session
    getCookieSession()
        throws Exception
    {
        Cookie[] cookies = request.cookies;
        if (cookies == null || cookies.length == 0) return null;

        String session_name = iws.sessionName;

        if (true == iws.bMulti_tab_support)
		{
			String strvidVal = null;
		
			if(null != request.query_string && false == request.query_string.isEmpty() )
			{
				strvidVal = Utils.getParameter(request.query_string,"vid");
			}
			
			if( null != strvidVal)
			{
				session_name += "_" + strvidVal;
			}
		}
        int length = cookies.length;
        for (int i = 0; i < length; i++) {
            Cookie cookie = cookies[i];
            if (session_name.equalsIgnoreCase(cookie.getName())) {
                String session_id = cookie.getValue();
                Session session = iws.sessionStore.getSession(servlet_context, session_id);
                if (session != null) {
                    if (isSessionValid(session_id, session, Constants.SESSION_SOURCE_COOKIE)) {
                        return session;
                    } else {
                        session._invalidate();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks for ";name=id" after the first ';' of the request URI, with name being
     * iws.sessionName. Example: "/app/page;SID=abc" becomes request_uri "/app/page" with id "abc".
     * The URI is trimmed before the lookup, so the suffix is gone even when no valid session is
     * found; an IllegalArgumentException just means no session.
     */
    private final Session
    getUrlSession()
        throws Exception
    {
        try {
            int offset = request.request_uri.indexOf(';');
            if (offset == -1) return null;

            String turl_sessionid = request.request_uri.substring(offset + 1);

            String url_key = iws.sessionName + '=';
            if (!turl_sessionid.startsWith(url_key)) return null;

            request.request_uri = request.request_uri.substring(0, offset);
            String session_id = turl_sessionid.substring(url_key.length());
            Session session = iws.sessionStore.getSession(servlet_context, session_id);
            if (session == null) return null;

            if (isSessionValid(session_id, session, Constants.SESSION_SOURCE_URL)) {
                return session;
            } else {
                session._invalidate();
            }
        } catch (IllegalArgumentException ex) {
        }
        return null;
    }

    /**
     * The cookie is tried before the URL; a found session is marked accessed, and the source is
     * recorded for later validity checks.
     */
    private final void
    setSession()
        throws Exception
    {
        // Session sources: 0 = none, 1 = URL, 2 = cookie
        request.session = getCookieSession();
        if (request.session == null) {
            request.session = getUrlSession();
            if (request.session == null) {
                request.session_source = Constants.SESSION_SOURCE_UNKNOWN;
            } else {
                request.session_source = Constants.SESSION_SOURCE_URL;
                request.session.access();
            }
        } else {
            request.session_source = Constants.SESSION_SOURCE_COOKIE;
            request.session.access();
        }
    }

    /**
     * Does the same end-of-request work as nextRequest and run: flush, log, close the streams and
     * unregister and close the socket. It is not synchronized, so it can run while run() holds
     * this handler's monitor.
     */
    protected final void
    shutdown()
    {
        try {
            response.flush();
        } catch (Exception ex) {
        }
        try {
            log();
        } catch (Exception ex) {
            iws.logger.log(ex);
        }
        request.close();
        response.close();
        if (socket != null) {
            try {
                iws.removeSocket(socket);
            } finally {
                try {
                    socket.close();
                } catch (Exception ex) {
                    // Ignore
                } finally {
                    socket = null;
                }
            }
        }
    }

    private final void
    reset_keep_alive()
    {
        // Sets keepAlive to the canKeepAlive() default; a request's Connection header can then
        // change it.
        if (canKeepAlive()) {
            keepAlive = true;
        } else {
            keepAlive = false;
        }
    }
    /**
     * Keep-alive needs both the server setting and a nonzero server protocol version; version 0
     * rules it out.
     */
    protected final boolean
    canKeepAlive()
    {
        return iws.keepAlive && iws.server_protocol_version != 0;
    }
    private final void
    processExpect()
        throws IOException
    {
        // A server protocol version of 0 never sends a 100 Continue.
        if (iws.server_protocol_version == 0) return;

        // Reply to "Expect: 100-continue" if the request was not HTTP/1.0
        if (request.server_protocol_version > 0) {
            String header = request.getHeader("Expect");
            if (header != null && header.equalsIgnoreCase("100-continue")) {
                // Written raw: the public write would send the response headers first.
                response.responseOutputStream._write(ACK);
                response.responseOutputStream._flush();
            }
        }
    }
    /**
     * True if any comma-separated entry, trimmed and lowercased, starts with "hostname.",
     * "ip_address." or "ip_range."; " IP_Range.x" counts.
     */
    private static final boolean
    containsComputers(String acls)
    {
        int count = stec.lang.DString.dcount(acls, ',');
        for (int i = 0; i < count; i++) {
            String acl = stec.lang.DString.extract(acls, ',', i).trim().toLowerCase();
            if (acl.startsWith("hostname.") ||
                acl.startsWith("ip_address.") ||
                acl.startsWith("ip_range.")) {
                return true;
            }
        }
        return false;
    }
    /**
     * True if any comma-separated entry, trimmed and lowercased, starts with "user." or "group.",
     * so "Group.admins" counts.
     */
    private static final boolean
    containsUsers(String acls)
    {
        int count = stec.lang.DString.dcount(acls, ',');
        for (int i = 0; i < count; i++) {
            String acl = stec.lang.DString.extract(acls, ',', i).trim().toLowerCase();
            if (acl.startsWith("user.") ||
                acl.startsWith("group.")) {
                return true;
            }
        }
        return false;
    }
}
