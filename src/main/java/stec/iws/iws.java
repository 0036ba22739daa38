package stec.iws;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import stec.util.LocalStrings;

/**
 * The web server: its start ({@link #main(String[])}), its configuration, read
 * from the config directory of the base directory, and its runtime state.
 * <p>
 * <code>java stec.iws.iws [basedir]</code> serves the base directory (default
 * "./", a directory or a .jar or .zip archive) until a
 * {@link stec.iws.CommandServlet CommandServlet} stops or restarts it.
 */
public final class iws {
  /**
   * This is the name that goes into log messages and error output.
   */
  protected static final String SERVER_SOFTWARE = "iWS/" + Constants.MAJOR_VERSION + "." + Constants.MINOR_VERSION;
  protected static LocalStrings local_strings;

  // directories (absolute)
  protected static String basedir;
  /**
   * True when the base is a .jar or .zip file rather than a directory.
   */
  protected static boolean inArchive;
  protected static String configdir;
  protected static String contextdir;
  protected static String templatesdir;
  /**
   * The directory written to. It is the base, or the parent of the archive, because an archive
   * cannot be written.
   */
  private static String workdir;

  // iws.ini
  protected static int port;
  protected static String bind_address;
  protected static int socket_source;
  protected static int connections;
  protected static int maxConnections;
  protected static int socket_timeout;
  protected static int wait_on_close;
  protected static int linger;
  protected static int nodelay;
  protected static int socket_send_buffer_size;
  protected static int socket_receive_buffer_size;
  protected static int input_buffer_size;
  protected static int output_buffer_size;
  protected static int keepAliveTimeout;
  /**
   * -1 means keep-alive connections have no time limit.
   */
  protected static long keepAliveTimeoutMillis;
  protected static int keepAliveRequests;
  protected static int server_protocol_version;
  protected static int max_request_header_length;
  protected static int max_request_header_count;
  protected static int max_request_content_length;
  protected static boolean ssl;
  protected static boolean wait_on_full;
  protected static boolean keepAlive;
  protected static boolean multiline_request_headers;
  protected static boolean dns_lookup;
  protected static boolean obscure_server;
  protected static boolean security;
  protected static boolean servlet_chaining;
  protected static boolean content_negotiation;
  protected static boolean send_vary;
  protected static boolean shell;
  protected static boolean remote_admin;
  protected static boolean service;
  protected static boolean debug;
  protected static boolean logAccess;
  protected static boolean logEvents;
  protected static boolean logErrors;
  protected static String adminID;
  protected static String adminPW;
  protected static String default_charset;
  protected static String default_language;
  protected static Locale default_locale;
  protected static String file_encoding;
  protected static String error_message_template;
  protected static String[] default_content_type;
  protected static String[] default_content_encoding;
  protected static String[] envs;

  // the other config files
  protected static Hashtable aliases;
  protected static Hashtable servlets;
  protected static Hashtable servlet_contexts;
  protected static Hashtable hosts;
  protected static Hashtable messages;
  protected static Hashtable locales;
  protected static Hashtable content_types;
  protected static Hashtable content_encodings;
  private static Hashtable mimetypes;

  // session.ini
  protected static String sessionName;
  protected static String sessionPath;
  protected static String sessionDomain;
  protected static String sessionComment;
  protected static boolean sessionSecure;
  protected static boolean bSession_http_only;
  protected static boolean bMulti_tab_support;
  protected static boolean sessionCheckIpAddress;
  protected static boolean sessionCheckSessionSource;
  protected static int sessionMaxAge;
  protected static int sessionSource;
  protected static long sessionTimeout;
  protected static long sessionStoreInterval;

  // parts
  protected static Logger logger;
  protected static SessionStore sessionStore;
  private static SocketHandler socket_handler;
  private static ServerSocket server_socket;
  private static Thread logger_thread;
  private static Thread session_store_thread;
  private static ThreadGroup handlers;

  // runtime state
  protected static volatile boolean shutdown;
  protected static long start_time;
  protected static Vector threads;
  /**
   * With socket source 2 this guards usedConnections and actualConnections.
   */
  protected static Object lock = new Object();
  protected static RequestQueue request_queue;
  protected static int actualConnections;
  protected static int usedConnections;
  protected static long debug_log_request_counter;
  protected static Object debug_log_request_counter_lock = new Object();
  /**
   * Guarded by the class monitor, through the three synchronized methods below.
   */
  private static int inuse;
  /**
   * Every accepted socket that is still open, so that stop can close it. It is guarded by its own
   * monitor.
   */
  private static Vector sockets = new Vector();
  private static int exit_code;
  private static Object stop_lock = new Object();

  private iws() {
  }

  /**
   * Serves the base directory given as the only argument (default "./").
   * A restart reads the configuration again; a start that fails ends the
   * process with {@link Constants#ERROR}.
   */
  public static void main(String[] args) {
    String base = (args.length > 0) ? args[0] : Constants.DEFAULT_BASE_DIR;
    int code;
    do {
      try {
        // A failed start ends the process, on a restart as well as on the first start.
        start(base);
      } catch (Throwable ex) {
        System.err.println(SERVER_SOFTWARE + ": " + ex);
        System.exit(Constants.ERROR);
      }
      code = serve();
    } while (code == Constants.RESTART);
    System.exit(code);
  }

  /**
   * Reads the configuration, starts the logger and the session store, opens
   * the server socket and starts the request handlers.
   */
  private static void start(String base)
  throws Exception {
    // Configuration comes first, because the logger, the session store and the socket handler
    // depend on its settings.
    configure(base);
    // Reset, because a restart runs after a shutdown that left this true.
    shutdown = false;
    exit_code = Constants.OK;
    start_time = System.currentTimeMillis();

    // The logger starts before everything else, so later steps and failures can be logged.
    Hashtable ht = loadConfig(Constants.LOGGER_CONFIG_FILE);
    logger = (Logger)Class.forName(getString(ht, "logger", Constants.DEFAULT_LOGGER)).newInstance();
    logger.init(toParameters(ht));
    logger_thread = startThread(null, logger);

    ht = loadConfig(Constants.SESSION_CONFIG_FILE);
    sessionStore = (SessionStore)Class.forName(getString(ht, "sessionStore", Constants.DEFAULT_SESSION_STORE_SERVICE)).newInstance();
    sessionStore.init(toParameters(ht));
    session_store_thread = startThread(null, sessionStore);

    socket_handler = (SocketHandler)Class.forName(ssl ? "stec.iws.JsseSecureSocketHandler" : Constants.DEFAULT_PLAIN_SOCKET_HANDLER).newInstance();
    socket_handler.init(new Hashtable());
    // A port already in use fails here, after the logger and the session store threads have
    // started.
    server_socket = socket_handler.getServerSocket(port, Constants.DEFAULT_BACKLOG, bind_address);

    threads = new Vector();
    request_queue = new RequestQueue();
    handlers = new ThreadGroup("RequestHandlers");
    actualConnections = 0;
    usedConnections = 0;
    inuse = 0;
    // These handlers are started up front. With source 0 each one accepts on the server socket
    // itself. With source 1 the idle ones wait in threads. With source 2 they take sockets from
    // request_queue.
    for (int i = 0; i < connections; i++) {
      RequestHandler handler = (socket_source == 0) ? new RequestHandler(server_socket) : new RequestHandler();
      if (socket_source == 1) threads.addElement(handler);
      actualConnections++;
      startThread(handlers, handler);
    }
    logger.log(local_strings.getLocalString("msg.server_started", SERVER_SOFTWARE, String.valueOf(port), basedir));
  }

  /**
   * Accepts the connections (socket sources 1 and 2) or waits (source 0)
   * until {@link #shutdown(int)}, then stops the server and returns its code.
   */
  private static int serve() {
    if (socket_source == 0) {
      synchronized (stop_lock) {
        // Loops on the flag, so an interrupt or a spurious wakeup does not end serving.
        while (!shutdown) {
          try {
            stop_lock.wait();
          } catch (InterruptedException ex) {
          }
        }
      }
    } else {
      while (!shutdown) {
        Socket socket;
        try {
          // shutdown closes the server socket, so this call throws. The loop then sees the flag
          // and ends, logging nothing.
          socket = server_socket.accept();
        } catch (Exception ex) {
          if (!shutdown) logger.log(ex);
          continue;
        }
        // True means shutdown is under way and the socket is already closed.
        if (addSocket(socket)) continue;
        // A refused socket is unregistered and closed here, since no handler owns it.
        if (!dispatch(socket)) {
          removeSocket(socket);
          try {
            socket.close();
          } catch (IOException ex) {
          }
        }
      }
    }
    // Stop runs on the main thread, never on the request thread that called shutdown.
    stop();
    return exit_code;
  }

  /**
   * Hands an accepted socket to an idle handler (source 1) or to the request
   * queue (source 2), starting another handler while there are fewer than
   * maxConnections (-1: no limit). When all are busy it waits with
   * wait_on_full, else it returns false and the socket is refused.
   */
  private static boolean dispatch(Socket socket) {
    if (socket_source == 1) {
      RequestHandler handler = null;
      synchronized (threads) {
        // An empty list means no idle handler. A newly started handler gets this socket directly
        // and is not added to threads.
        while (threads.size() == 0) {
          if (maxConnections == -1 || actualConnections < maxConnections) {
            handler = new RequestHandler();
            actualConnections++;
            startThread(handlers, handler);
            break;
          }
          // The waits are bounded by MONITOR_MIN_INTERVAL, so a shutdown is noticed even when no
          // handler frees up.
          if (!wait_on_full || shutdown) return false;
          try {
            threads.wait(Constants.MONITOR_MIN_INTERVAL);
          } catch (InterruptedException ex) {
          }
        }
        if (handler == null) {
          handler = (RequestHandler)threads.elementAt(0);
          threads.removeElementAt(0);
        }
        // With source 1 this counter changes under the threads monitor, not under lock.
        usedConnections++;
      }
      // The socket is handed over outside the lock, so the accept loop does not hold it while the
      // handler wakes.
      handler.setSocket(socket);
    } else {
      synchronized (lock) {
        while (maxConnections != -1 && usedConnections >= maxConnections) {
          if (!wait_on_full || shutdown) return false;
          try {
            lock.wait(Constants.MONITOR_MIN_INTERVAL);
          } catch (InterruptedException ex) {
          }
        }
        usedConnections++;
        // Handlers grow only when all are busy. With connections=5 and 5 sockets in use, a sixth
        // socket starts a sixth handler.
        if (usedConnections > actualConnections) {
          actualConnections++;
          startThread(handlers, new RequestHandler());
        }
      }
      try {
        request_queue.add(socket);
      } catch (IOException ex) {
        return false;
      }
    }
    return true;
  }

  /**
   * Ends the server: 0 ({@link Constants#STOP}) ends the process,
   * {@link Constants#RESTART} starts it again. It is called on a request
   * thread, so it only marks the shutdown and closes the server socket; the
   * main thread does the rest.
   */
  protected static final void shutdown(int code) {
    synchronized (stop_lock) {
      // Only the first call counts; the codes of later calls are ignored.
      if (shutdown) return;
      exit_code = code;
      shutdown = true;
      // Wakes the main thread, which waits here when socket_source is 0.
      stop_lock.notifyAll();
    }
    try {
      // Closing the socket ends a blocked accept, either in serve or, with source 0, in the
      // handlers.
      server_socket.close();
    } catch (Exception ex) {
    }
  }

  /**
   * Lets the requests under way end, closes the open connections, waits for
   * the handlers and for the threads of the session store and of the logger,
   * then destroys the servlets, the contexts, the realms, the session store,
   * the socket handler and last the logger, which writes what is still queued.
   */
  private static void stop() {
    logger.log(local_strings.getLocalString("msg.server_stopping", SERVER_SOFTWARE));
    // The interrupt wakes the idle handlers so that they can end.
    handlers.interrupt();
    // activeCount is only an estimate; enumerate returns how many threads were really copied.
    Thread[] list = new Thread[handlers.activeCount()];
    int count = handlers.enumerate(list);
    // the requests under way get a second to send their answers
    join(list, count, Constants.SECOND);
    // Closing the connections that are still open makes the handlers blocked on them fail and end.
    synchronized (sockets) {
      Enumeration e = sockets.elements();
      while (e.hasMoreElements()) {
        try {
          ((Socket)e.nextElement()).close();
        } catch (IOException ex) {
        }
      }
      sockets.removeAllElements();
    }
    // A second wait with a new deadline, for handlers that are ending after their sockets were
    // closed.
    join(list, count, Constants.DEFAULT_SHUTDOWN_DELAY);
    // These two stop after the handlers, so that the last sessions and log entries of the handlers
    // still reach them.
    list = new Thread[] { session_store_thread, logger_thread };
    for (int i = 0; i < list.length; i++) list[i].interrupt();
    join(list, list.length, Constants.DEFAULT_SHUTDOWN_DELAY);

    // Servlets are destroyed before their contexts, and the logger last, so every destroy step can
    // still log.
    ServletManager.destroyServlets(null);
    ServletManager.servlet_instances.clear();
    ServletManager.unavailable_servlets.clear();
    ServletContextManager.destroyAllServletContexts();
    RealmManager.destroyRealms();
    sessionStore.destroy();
    socket_handler.destroy();
    // Logged before destroy, so that this message is still written.
    logger.log(local_strings.getLocalString("msg.server_stopped", SERVER_SOFTWARE));
    logger.destroy();
  }

  private static void join(Thread[] list, int count, long delay) {
    // All threads share one deadline, so the total wait is at most delay. With a delay of 1000 ms
    // and a first thread that takes 800 ms, the others share the last 200 ms.
    long deadline = System.currentTimeMillis() + delay;
    for (int i = 0; i < count; i++) {
      long wait = deadline - System.currentTimeMillis();
      // Once the deadline has passed, the remaining threads are not waited for.
      if (wait <= 0) return;
      try {
        list[i].join(wait);
      } catch (InterruptedException ex) {
      }
    }
  }

  private static Thread startThread(ThreadGroup group, Runnable runnable) {
    // A null group puts the thread in the group of the current thread.
    Thread thread = new Thread(group, runnable);
    thread.start();
    return thread;
  }

  /**
   * Registers an accepted socket so that the stop can close it. During the
   * shutdown the socket is closed at once and true is returned: the caller
   * then neither serves nor closes it.
   */
  protected static final boolean addSocket(Socket socket) {
    synchronized (sockets) {
      // This test and stop's closing loop both hold the sockets monitor. A socket is therefore
      // either in the list that stop closes, or closed here.
      if (!shutdown) {
        sockets.addElement(socket);
        return false;
      }
    }
    try {
      socket.close();
    } catch (IOException ex) {
    }
    return true;
  }

  protected static final void removeSocket(Socket socket) {
    synchronized (sockets) {
      sockets.removeElement(socket);
    }
  }

  protected static final synchronized void inc_inuse() {
    inuse++;
  }

  protected static final synchronized void dec_inuse() {
    inuse--;
  }

  protected static final synchronized int get_inuse() {
    return inuse;
  }

  /**
   * Opens the file that gets the raw copy of a request or a response when
   * debug is on: &lt;debug directory&gt;/&lt;counter&gt;.&lt;kind&gt;.
   */
  protected static final BufferedOutputStream openDebugLog(String kind, long counter)
  throws IOException {
    // Counter 42 and kind "in" give the file 42.in. An existing file of that name is overwritten.
    File file = new File(getWorkDirectory(Constants.DEBUG_LOG_BASEDIR), counter + "." + kind);
    return new BufferedOutputStream(new FileOutputStream(file));
  }

  /**
   * True for the errors that get no error page: those of the shutdown, of a
   * connection the client closed, and of a time-out.
   */
  protected static final boolean ignoreException(Throwable ex) {
    // During a shutdown every error is ignored, whatever its kind.
    return shutdown || ex instanceof SocketException || ex instanceof InterruptedIOException;
  }

  /**
   * Returns the MIME type of a file name from its extension, as
   * mimetypes.ini maps it, or the default content type.
   */
  protected static final String getMimeType(String filename) {
    // The extension keeps its dot and is lower-cased, so "Photo.JPG" looks up ".jpg".
    int offset = filename.lastIndexOf('.');
    if (offset != -1) {
      Object obj = mimetypes.get(filename.substring(offset).toLowerCase());
      if (obj != null) return (String)obj;
    }
    return Constants.DEFAULT_CONTENT_TYPE;
  }

  /**
   * Returns the real directory the server writes to: the base directory, or
   * the directory of the archive when the base is one.
   */
  protected static final String getBaseDirectory() {
    return workdir;
  }

  /**
   * Returns the absolute path of a directory given relative to the base
   * directory, and makes it when it is missing.
   */
  protected static final String getWorkDirectory(String dir)
  throws IOException {
    File file = new File(getRealPath(dir));
    // The result of mkdirs is not used. The isDirectory check covers both an existing directory
    // and a failed creation.
    file.mkdirs();
    if (!file.isDirectory()) {
      throw new IOException(local_strings.getLocalString("err.unable_to_create_directory", file.getPath()));
    }
    return file.getPath();
  }

  /**
   * Returns the absolute path of a directory given relative to the base
   * directory.
   */
  protected static final String getRealPath(String path)
  throws IOException {
    return Utils.getCanonicalPath(Utils.getAbsolutePath(path));
  }

  /**
   * Reads every setting from the config directory of the base directory.
   */
  private static void configure(String base)
  throws Exception {
    local_strings = new LocalStrings("stec.iws.LocalStrings");
    // Canonical, so that the suffix test and all derived paths use one resolved form.
    File file = new File(base).getCanonicalFile();
    basedir = file.getPath();
    String value = basedir.toLowerCase();
    // Whether the base is an archive is decided by the suffix alone, in any case.
    inArchive = value.endsWith(".jar") || value.endsWith(".zip");
    if (inArchive && !file.isFile()) throw new FileNotFoundException(basedir);
    if (!inArchive && !file.isDirectory()) throw new FileNotFoundException(basedir);
    // Writes go next to the archive, never into it.
    workdir = inArchive ? file.getParent() : basedir;
    configdir = Utils.getCanonicalPath(Utils.concatPaths(basedir, Constants.DEFAULT_CONFIG_DIR));
    templatesdir = Utils.getCanonicalPath(Utils.concatPaths(basedir, Constants.DEFAULT_TEMPLATES_DIR));
    contextdir = getRealPath(Constants.DEFAULT_CONTEXT_DIR);
    file_encoding = System.getProperty("file.encoding");

    String ini = Constants.SERVER_CONFIG_FILE;
    Hashtable ht = loadConfig(ini);
    // An entry in iws.ini overrides the file.encoding system property.
    file_encoding = getString(ht, "file_encoding", file_encoding);
    port = getInt(ini, ht, "port", Constants.DEFAULT_PORT);
    bind_address = getString(ht, "bind_address", null);
    socket_source = getInt(ini, ht, "socket_source", 0);
    connections = getInt(ini, ht, "connections", Constants.DEFAULT_CONNECTIONS);
    // -1 means no limit on handlers or on connections in use.
    maxConnections = getInt(ini, ht, "maxConnections", -1);
    socket_timeout = getInt(ini, ht, "socket_timeout", Constants.DEFAULT_SOCKET_TIMEOUT);
    wait_on_close = getInt(ini, ht, "wait_on_close", -1);
    linger = getInt(ini, ht, "linger", 0);
    nodelay = getInt(ini, ht, "nodelay", -1);
    socket_send_buffer_size = getInt(ini, ht, "socket_send_buffer_size", -1);
    socket_receive_buffer_size = getInt(ini, ht, "socket_receive_buffer_size", -1);
    input_buffer_size = getInt(ini, ht, "input_buffer_size", Constants.DEFAULT_INPUT_BUFFER_SIZE);
    output_buffer_size = getInt(ini, ht, "output_buffer_size", Constants.DEFAULT_OUTPUT_BUFFER_SIZE);
    keepAliveTimeout = getInt(ini, ht, "keepAliveTimeout", Constants.MIN_KEEP_ALIVE_TIMEOUT);
    // Seconds become milliseconds. The long cast keeps large values from overflowing int, for
    // example 3 000 000 s gives 3 000 000 000 ms. -1 stays -1.
    keepAliveTimeoutMillis = (keepAliveTimeout == -1) ? -1 : keepAliveTimeout * (long)Constants.SECOND;
    keepAliveRequests = getInt(ini, ht, "keepAliveRequests", -1);
    server_protocol_version = getInt(ini, ht, "server_protocol_version", -1);
    max_request_header_length = getInt(ini, ht, "max_request_header_length", Constants.DEFAULT_REQUEST_HEADER_LENGTH);
    max_request_header_count = getInt(ini, ht, "max_request_header_count", Constants.DEFAULT_REQUEST_HEADER_COUNT);
    max_request_content_length = getInt(ini, ht, "max_request_content_length", Constants.DEFAULT_REQUEST_CONTENT_LENGTH);
    ssl = getBoolean(ht, "ssl", false);
    wait_on_full = getBoolean(ht, "wait_on_full", false);
    keepAlive = getBoolean(ht, "keepAlive", true);
    multiline_request_headers = getBoolean(ht, "multiline_request_headers", false);
    dns_lookup = getBoolean(ht, "dns_lookup", false);
    obscure_server = getBoolean(ht, "obscure_server", false);
    security = getBoolean(ht, "security", false);
    servlet_chaining = getBoolean(ht, "servlet_chaining", false);
    content_negotiation = getBoolean(ht, "content_negotiation", false);
    send_vary = getBoolean(ht, "send_vary", false);
    shell = getBoolean(ht, "shell", false);
    remote_admin = getBoolean(ht, "remote_admin", false);
    service = getBoolean(ht, "service", false);
    debug = getBoolean(ht, "debug", false);
    logAccess = getBoolean(ht, "logAccess", true);
    logEvents = getBoolean(ht, "logEvents", true);
    logErrors = getBoolean(ht, "logErrors", true);
    adminID = getString(ht, "adminID", null);
    adminPW = getString(ht, "adminPW", null);
    default_charset = getString(ht, "default_charset", Constants.DEFAULT_CHARSET);
    default_language = getString(ht, "default_language", Constants.DEFAULT_LANGUAGE);
    // An empty default_language gives null, and then the JVM default locale is used.
    default_locale = (default_language == null) ? Locale.getDefault() : new Locale(default_language);
    // A value without a comma counts as unset and gives null.
    default_content_type = getPair(ht, "default_content_type");
    default_content_encoding = getPair(ht, "default_content_encoding");
    content_encodings = Utils.parseParameters(getString(ht, "content_encodings", null));
    envs = Utils.loadEnv();
    error_message_template = Utils.getTemplate(Constants.MESSAGES_TEMPLATE);

    aliases = loadConfig(Constants.ALIASES_CONFIG_FILE);
    servlets = loadConfig(Constants.SERVLETS_CONFIG_FILE);
    servlet_contexts = loadConfig(Constants.SERVLET_CONTEXTS_CONFIG_FILE);
    hosts = loadConfig(Constants.HOSTS_CONFIG_FILE);
    messages = loadConfig(Constants.MESSAGES_CONFIG_FILE);
    locales = loadConfig(Constants.LOCALES_CONFIG_FILE);
    mimetypes = loadConfig(Constants.MIMETYPES_CONFIG_FILE);
    // This is the inverse of mimetypes. Each content type maps to all of its extensions, in
    // hashtable order; for example text/html may get both ".htm" and ".html".
    content_types = new Hashtable();
    Enumeration e = mimetypes.keys();
    while (e.hasMoreElements()) {
      String extension = (String)e.nextElement();
      String content_type = (String)mimetypes.get(extension);
      String[] extensions = (String[])content_types.get(content_type);
      if (extensions == null) {
        extensions = new String[] { extension };
      } else {
        String[] textensions = new String[extensions.length + 1];
        System.arraycopy(extensions, 0, textensions, 0, extensions.length);
        textensions[extensions.length] = extension;
        extensions = textensions;
      }
      content_types.put(content_type, extensions);
    }
    // Realms and mappings are reset on every configure, so a restart reads the new files.
    RealmManager.init(loadConfig(Constants.REALMS_CONFIG_FILE), loadConfig(Constants.RESOURCES_CONFIG_FILE));

    ini = Constants.SESSION_CONFIG_FILE;
    ht = loadConfig(ini);
    sessionName = getString(ht, "sessionName", Constants.DEFAULT_SESSION_ID);
    sessionPath = getString(ht, "sessionPath", null);
    sessionDomain = getString(ht, "sessionDomain", null);
    sessionComment = getString(ht, "sessionComment", null);
    sessionSecure = getBoolean(ht, "sessionSecure", false);
    bSession_http_only = getBoolean(ht, "bSession_http_only", false);
    bMulti_tab_support = getBoolean(ht, "bMulti_tab_support", false);
    sessionCheckIpAddress = getBoolean(ht, "sessionCheckIpAddress", false);
    sessionCheckSessionSource = getBoolean(ht, "sessionCheckSessionSource", false);
    sessionMaxAge = getInt(ini, ht, "sessionMaxAge", Constants.DEFAULT_SESSION_MAX_AGE);
    value = getString(ht, "sessionSource", Constants.DEFAULT_SESSION_SOURCE);
    // Any value other than "url", in any case, means cookie.
    sessionSource = value.equalsIgnoreCase("url") ? Constants.SESSION_SOURCE_URL : Constants.SESSION_SOURCE_COOKIE;
    sessionTimeout = getInt(ini, ht, "sessionTimeout", Constants.DEFAULT_SESSION_TIMEOUT);
    sessionStoreInterval = getInt(ini, ht, "sessionStoreInterval", Constants.DEFAULT_SESSION_STORE_INTERVAL);
  }

  /**
   * Reads a config file; a missing one is empty.
   */
  private static Hashtable loadConfig(String filename)
  throws IOException {
    try {
      return Utils.getConfig(filename);
    } catch (FileNotFoundException ex) {
      return new Hashtable();
    }
  }

  /**
   * Returns a config value; an empty one gives null.
   */
  private static String getString(Hashtable ht, String key, String defaultValue) {
    Object obj = ht.get(key);
    if (obj == null) return defaultValue;
    // An empty value overrides the default with null. So "bind_address=" listens on all addresses,
    // while "port=" gets the default port through getInt.
    if (((String)obj).length() == 0) return null;
    return (String)obj;
  }

  private static int getInt(String filename, Hashtable ht, String key, int defaultValue)
  throws Exception {
    String svalue = getString(ht, key, null);
    if (svalue == null) return defaultValue;
    try {
      return Integer.parseInt(svalue);
    } catch (NumberFormatException ex) {
      throw new Exception(local_strings.getLocalString("err.config_must_be_numeric", filename, key, svalue));
    }
  }

  /**
   * y, yes and true (any case) are true.
   */
  private static boolean getBoolean(Hashtable ht, String key, boolean defaultValue) {
    String svalue = getString(ht, key, null);
    if (svalue == null) return defaultValue;
    // Any other value, such as "1" or "on", is false.
    return svalue.equalsIgnoreCase("y") || svalue.equalsIgnoreCase("yes") || svalue.equalsIgnoreCase("true");
  }

  /**
   * Returns a value of two comma-separated parts, or null.
   */
  private static String[] getPair(Hashtable ht, String key) {
    String value = getString(ht, key, null);
    if (value == null) return null;
    int offset = value.indexOf(',');
    if (offset == -1) return null;
    // Splits at the first comma, so a comma in the second part is kept.
    return new String[] { value.substring(0, offset).trim(), value.substring(offset + 1).trim() };
  }

  /**
   * Gives each value of a config table as a String array, the form of the
   * init parameters of the logger and of the session store.
   */
  private static Hashtable toParameters(Hashtable ht) {
    Hashtable parameters = new Hashtable();
    Enumeration e = ht.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      // A one-element array, because the logger and the session store read element 0 of each
      // parameter.
      parameters.put(key, new String[] { (String)ht.get(key) });
    }
    return parameters;
  }
}
