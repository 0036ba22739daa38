package stec.iws;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import stec.pos.Blob;
import stec.pos.ByteArray;
import stec.xpos.ObjectStore;
import stec.xpos.ObjectStoreReference;

/**
 * This is an implementation of Logger, which
 * logs requests, responses, events and exceptions
 * into object store files.
 * <br>Parameters:
 * <ul>
 * <li><b>errors_store</b>: name of the errors log store; default "./databases/errors.store"</li>
 * <li><b>errors_capacity</b>: capacity of the errors log store when it is created; default 65536</li>
 * <li><b>events_store</b>: name of the event log store; default "./databases/events.store"</li>
 * <li><b>events_capacity</b>: capacity of the event log store when it is created; default 65536</li>
 * <li><b>access_store</b>: name of the request/response log store; default "./databases/access.store"</li>
 * <li><b>access_capacity</b>: capacity of the request/response log store when it is created; default 65536</li>
 * <li><b>server_store</b>: name of the store holding the log counters; default "./databases/iws.store"</li>
 * </ul>
 *
 */
public final class PosLogger
  extends Logger
{
  /**
   * Length of timestamp, 8 bytes = 64 bits.
   */
  private static final int TIMESTAMP_LENGTH = 8;

  /**
   * Length of port, 4 bytes = 32 bits.
   */
  private static final int PORT_LENGTH = 4;

  /**
   * Length of content length, 8 bytes = 64 bits.
   */
  private static final int CONTENT_LENGTH_LENGTH = 8;

  /**
   * Length of request length, 8 bytes = 64 bits.
   */
  private static final int REQUEST_LENGTH_LENGTH = 8;

  /**
   * Length of response time, 8 bytes = 64 bits.
   */
  private static final int RESPONSE_TIME_LENGTH = 8;

  /**
   * Length of response status code, 4 bytes = 32 bits.
   */
  private static final int STATUS_CODE_LENGTH = 4;

  /**
   * Length of error code, 4 bytes = 32 bits.
   */
  private static final int ERROR_CODE_LENGTH = 4;

  /**
   * The base directory where object store files are found.
   */
  private static final String BASEDIR = "./databases";

  /**
   * The server object store reference.
   */
  private ObjectStoreReference server_reference;

  /**
   * The errors object store reference.
   */
  private ObjectStoreReference errors_reference;

  /**
   * The events object store reference.
   */
  private ObjectStoreReference events_reference;

  /**
   * The access object store reference.
   */
  private ObjectStoreReference access_reference;

  /**
   * The next errors log operation number.
   */
  private long errors_counter;

  /**
   * The next events log operation number.
   */
  private long events_counter;

  /**
   * The next access log operation number.
   */
  private long access_counter;

  /**
   * Initializes the object. All parameters are optional; missing
   * stores are created.
   * @param _parameters the init parameters.
   * @exception Exception if an error occurred
   */
  @Override
  public final void init(Hashtable _parameters)
                  throws Exception {
    // The base class is initialised first, so a failure there leaves no store open and needs no
    // cleanup.
    super.init(_parameters);
    // Any exception from here on closes every store already opened before it is rethrown, so a
    // failed init holds no file open.
    try {
      // Each parameter value is a String array; only its first element is used.
      Object value = _parameters.get("errors_store");
      String object_store;
      if (value == null) object_store = Utils.concatPaths(BASEDIR, "/errors.store");
      else object_store = ((String [])value)[0];
      // The path is made absolute before the existence check so that the check, the creation and
      // the open all use the same file.
      object_store = Utils.getAbsolutePath(object_store);
      // The capacity is read only when the store is created. For an existing store,
      // errors_capacity is ignored even when it is given.
      if (ObjectStore.exists(object_store) == false) {
        value = _parameters.get("errors_capacity");
        long capacity;
        if (value == null) capacity = 65536;
        else {
          // A value that is not a number throws NumberFormatException here, and init fails through
          // the catch block below.
          capacity = Long.parseLong(((String [])value)[0]);
          if (capacity < 1) throw new IllegalArgumentException("errors_capacity must be at least 1: " + capacity);
        }
        ObjectStore.create(
          object_store,
          capacity,
          -1,
          -1,
          -1,
          9,
          1024,
          false
        );
      }
      // Each store is opened right after it is ensured, so the catch block only has to close
      // references that are not null.
      errors_reference = ObjectStore.open(object_store, false);
      value = _parameters.get("events_store");
      if (value == null) object_store = Utils.concatPaths(BASEDIR, "/events.store");
      else object_store = ((String [])value)[0];
      object_store = Utils.getAbsolutePath(object_store);
      if (ObjectStore.exists(object_store) == false) {
        value = _parameters.get("events_capacity");
        long capacity;
        if (value == null) capacity = 65536;
        else {
          capacity = Long.parseLong(((String [])value)[0]);
          if (capacity < 1) throw new IllegalArgumentException("events_capacity must be at least 1: " + capacity);
        }
        ObjectStore.create(
          object_store,
          capacity,
          -1,
          -1,
          -1,
          9,
          128,
          false
        );
      }
      events_reference = ObjectStore.open(object_store, false);
      value = _parameters.get("access_store");
      if (value == null) object_store = Utils.concatPaths(BASEDIR, "/access.store");
      else object_store = ((String [])value)[0];
      object_store = Utils.getAbsolutePath(object_store);
      if (ObjectStore.exists(object_store) == false) {
        value = _parameters.get("access_capacity");
        long capacity;
        if (value == null) capacity = 65536;
        else {
          capacity = Long.parseLong(((String [])value)[0]);
          if (capacity < 1) throw new IllegalArgumentException("access_capacity must be at least 1: " + capacity);
        }
        ObjectStore.create(
          object_store,
          capacity,
          -1,
          -1,
          -1,
          9,
          512,
          false
        );
      }
      access_reference = ObjectStore.open(object_store, false);
      value = _parameters.get("server_store");
      if (value == null) object_store = Utils.concatPaths(BASEDIR, "/iws.store");
      else object_store = ((String [])value)[0];
      object_store = Utils.getAbsolutePath(object_store);
      if (ObjectStore.exists(object_store) == false) {
        ObjectStore.create(
          object_store,
          15,
          -1,
          -1,
          -1,
          10,
          9,
          false
        );
      }
      // The server store holds the three counters, so it must be open before they are read.
      server_reference = ObjectStore.open(object_store, false);
      // These keys must match the ones written by the output methods. A missing key means a fresh
      // store, and numbering starts at 0.
      value = server_reference.get("errors");
      if (value == null) errors_counter = 0;
      else errors_counter = ((Long)value).longValue();
      value = server_reference.get("events");
      if (value == null) events_counter = 0;
      else events_counter = ((Long)value).longValue();
      value = server_reference.get("access");
      if (value == null) access_counter = 0;
      else access_counter = ((Long)value).longValue();
    }
    catch (Exception ex) {
      // This releases whatever was opened before the failure without calling super.destroy(),
      // because the base class may not have finished initialising.
      _destroy();
      throw ex;
    }
  }

  /**
   * Logs a request/response. Null string fields are logged as empty strings.
   * @param _request_response the request/response to log
   * @exception Exception if an error occurred
   */
  @Override
  public final void output(AccessLogEntry _request_response)
                  throws Exception {
    //  First we create a blob data structure containing all data from
    // the request/response.
    if (_request_response.remoteAddress == null) _request_response.remoteAddress = "";
    // Every string is made non-null before its length is measured, so the measure and write calls
    // below never see null. The fields of the passed entry are changed in place.
    if (_request_response.remoteHost == null) _request_response.remoteHost = "";
    if (_request_response.remoteUser == null) _request_response.remoteUser = "";
    if (_request_response.host == null) _request_response.host = "";
    if (_request_response.localAddress == null) _request_response.localAddress = "";
    if (_request_response.requestMethod == null) _request_response.requestMethod = "";
    if (_request_response.requestURI == null) _request_response.requestURI = "";
    if (_request_response.queryString == null) _request_response.queryString = "";
    if (_request_response.userAgent == null) _request_response.userAgent = "";
    if (_request_response.referer == null) _request_response.referer = "";
    if (_request_response.protocol == null) _request_response.protocol = "";
    if (_request_response.serverService == null) _request_response.serverService = "";
    // Each field length is measured once and reused for the total size and for advancing the
    // offset. The two must match, or the next field lands at the wrong position or the array is
    // overrun.
    int remote_address_length = ByteArray.getUtf8StringLength(_request_response.remoteAddress);
    int remote_host_length = ByteArray.getUtf8StringLength(_request_response.remoteHost);
    int remote_user_length = ByteArray.getUtf8StringLength(_request_response.remoteUser != null ? _request_response.remoteUser : "");
    int host_length = ByteArray.getUtf8StringLength(_request_response.host);
    int local_address_length = ByteArray.getUtf8StringLength(_request_response.localAddress);
    int request_method_length = ByteArray.getUtf8StringLength(_request_response.requestMethod);
    int request_uri_length = ByteArray.getUtf8StringLength(_request_response.requestURI);
    int query_string_length = ByteArray.getUtf8StringLength(_request_response.queryString);
    int user_agent_length = ByteArray.getUtf8StringLength(_request_response.userAgent);
    int referer_length = ByteArray.getUtf8StringLength(_request_response.referer);
    int protocol_length = ByteArray.getUtf8StringLength(_request_response.protocol);
    int server_service_length = ByteArray.getUtf8StringLength(_request_response.serverService);
    // The fixed-width fields add up to 8+4+8+8+8+4+4 = 44 bytes. The encoded strings follow in the
    // same order in which they are written below.
    int length =
      TIMESTAMP_LENGTH
      + remote_address_length
      + remote_host_length
      + remote_user_length
      + host_length
      + PORT_LENGTH
      + local_address_length
      + CONTENT_LENGTH_LENGTH
      + REQUEST_LENGTH_LENGTH
      + RESPONSE_TIME_LENGTH
      + STATUS_CODE_LENGTH
      + ERROR_CODE_LENGTH
      + request_method_length
      + request_uri_length
      + query_string_length
      + user_agent_length
      + referer_length
      + protocol_length
      + server_service_length;
    // The array is sized exactly, so the final offset must equal length.
    byte [] bytes = new byte[length];
    int offset = 0;
    //  Timestamp = 8 bytes = 64 bits.
    ByteArray.setLong(bytes, offset, _request_response.timestamp);
    offset += TIMESTAMP_LENGTH;
    //  Remote address, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.remoteAddress);
    offset += remote_address_length;
    //  Remote host, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.remoteHost);
    offset += remote_host_length;
    //  Remote user, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.remoteUser);
    offset += remote_user_length;
    //  Host, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.host);
    offset += host_length;
    //  Port = 4 bytes = 32 bits.
    ByteArray.setInt(bytes, offset, _request_response.port == -1 ? 80 : _request_response.port);
    // A port of -1 was written as 80 just above, so a stored record never holds -1 for the port.
    offset += PORT_LENGTH;
    //  Local address, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.localAddress);
    offset += local_address_length;
    //  Content length = 8 bytes = 64 bits.
    ByteArray.setLong(bytes, offset, _request_response.contentLength == -1 ? 0 : _request_response.contentLength);
    // A content length of -1 was written as 0 just above.
    offset += CONTENT_LENGTH_LENGTH;
    //  Request length = 8 bytes = 64 bits.
    ByteArray.setLong(bytes, offset, _request_response.requestLength);
    offset += REQUEST_LENGTH_LENGTH;
    //  Response time = 8 bytes = 64 bits.
    ByteArray.setLong(bytes, offset, _request_response.responseTime);
    offset += RESPONSE_TIME_LENGTH;
    //  Status code = 4 bytes = 32 bits.
    ByteArray.setInt(bytes, offset, _request_response.statusCode);
    offset += STATUS_CODE_LENGTH;
    //  Error code = 4 bytes = 32 bits.
    ByteArray.setInt(bytes, offset, _request_response.errorCode);
    offset += ERROR_CODE_LENGTH;
    //  Request method, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.requestMethod);
    offset += request_method_length;
    //  Request URI, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.requestURI);
    offset += request_uri_length;
    //  Query string, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.queryString);
    offset += query_string_length;
    //  User agent, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.userAgent);
    offset += user_agent_length;
    //  Referer, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.referer);
    offset += referer_length;
    //  Protocol, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.protocol);
    offset += protocol_length;
    //  Server service, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _request_response.serverService);
    // The last field needs no offset step because it fills the array to its end.
    Blob blob = new Blob(bytes);
    //  Now write the new blob data structure.
    access_reference.put(new Long(access_counter), blob);
    //  Increment request/response operation number.
    access_counter++;
    // The record was stored under the old counter value, and the stored counter is always the next
    // unused key. After a restart, init resumes numbering from it.
    server_reference.put("access", new Long(access_counter));
  }
  
  /**
   * Logs an event.
   * @param _event the event to log
   * @exception Exception if an error occurred
   */
  @Override
  public final void output(EventLogEntry _event)
                  throws Exception {
    //  First we create a blob data structure containing all data from
    // the event.
    if (_event.message == null) _event.message = "";
    // For example, the message "hello" gives 5 bytes, so the record is 8 + 5 = 13 bytes long.
    int message_length = ByteArray.getUtf8StringLength(_event.message);
    int length =
      TIMESTAMP_LENGTH
      + message_length;
    byte [] bytes = new byte[length];
    int offset = 0;
    //  Timestamp = 8 bytes = 64 bits.
    ByteArray.setLong(bytes, offset, _event.timestamp);
    offset += TIMESTAMP_LENGTH;
    //  Message, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _event.message);
    // The message is the last field, so no offset step follows it.
    Blob blob = new Blob(bytes);
    //  Now write the new blob data structure.
    events_reference.put(new Long(events_counter), blob);
    //  Increment event operation number.
    events_counter++;
    // The same rule as the access log applies: the persisted value is the key the next event will
    // use.
    server_reference.put("events", new Long(events_counter));
  }

  /**
   * Logs an exception, also printing it to the standard error stream.
   * @param _entry the exception to log.
   * @exception Exception if an error occurred
   */
  @Override
  public final void output(ErrorLogEntry _entry)
                  throws Exception {
    //  First we create a blob data structure containing all data from
    // the error.
    if (_entry.message == null) _entry.message = "";
    // The entry goes to standard error before it is stored, so it is still printed even if the
    // store write below fails.
    System.err.println(_entry.message);
    Utils.printStackTrace(System.err, _entry.error);
    // The stack trace is printed a second time into memory so that it can be stored as text next
    // to the message.
    CharArrayWriter buf = new CharArrayWriter();
    PrintWriter print_writer = new PrintWriter(buf);
    Utils.printStackTrace(print_writer, _entry.error);
    String exception = String.valueOf(buf);
    int message_length = ByteArray.getUtf8StringLength(_entry.message);
    int exception_length = ByteArray.getUtf8StringLength(exception);
    // The record layout is timestamp, then message, then stack trace, with no separator between
    // the two strings as written here.
    int length = TIMESTAMP_LENGTH + message_length + exception_length;
    byte [] bytes = new byte[length];
    int offset = 0;
    //  Timestamp = 8 bytes = 64 bits.
    ByteArray.setLong(bytes, offset, _entry.timestamp);
    offset += TIMESTAMP_LENGTH;
    //  Message, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, _entry.message);
    offset += message_length;
    //  Stack trace, UTF-8 encoded.
    ByteArray.setUtf8String(bytes, offset, exception);
    Blob blob = new Blob(bytes);
    //  Now write the new blob data structure.
    errors_reference.put(new Long(errors_counter), blob);
    //  Increment operation number.
    errors_counter++;
    // The persisted value is the key the next error entry will use.
    server_reference.put("errors", new Long(errors_counter));
  }
  
  /**
   * Closes the object. All resources associated with
   * this object are released and this object is unusable
   * after this method returns.
   */
  @Override
  public final synchronized void destroy() {
    try {
      // The stores are released in the finally block even when the base class fails to destroy.
      super.destroy();
    }
    finally {
      _destroy();
    }
  }
  
  /**
   * Releases the PosLogger's resources without super class cooperation.
   */
  public final void _destroy() {
    // Each close failure is swallowed so that the remaining stores are still closed. Each
    // reference is set to null so that a second call does nothing.
    if (access_reference != null) {
      try {
        access_reference.close();
      }
      catch (Exception e) {}
      access_reference = null;
    }
    if (errors_reference != null) {
      try {
        errors_reference.close();
      }
      catch (Exception e) {}
      errors_reference = null;
    }
    if (events_reference != null) {
      try {
        events_reference.close();
      }
      catch (Exception e) {}
      events_reference = null;
    }
    if (server_reference != null) {
      try {
        server_reference.close();
      }
      catch (Exception e) {}
      server_reference = null;
    }
  }
}
