/*
 * Builds the text of access log lines from a template picked once in init, which must run before
 * any entry is logged or converted. convertToString fills an entry's fields into the template one
 * variable at a time, and convertHeaderToString fills only the date into the optional header. Both
 * formats are kept in fields that the print-stream subclasses share.
 */
package stec.iws;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import stec.lang.DString;

/**
 * A logger that writes its entries as lines of text to print streams.
 * The access lines follow a template chosen by the "access_log_template"
 * parameter: "default" (the common log format), "none" (no access lines) or
 * the name of a template in templates.ini, where <code>NAME=line</code>
 * gives the line and <code>NAME.header=text</code> an optional header.
 * A line holds variables such as %remote_host%, %date% or %status%.
 *
 * @see stec.iws.ConsoleLogger
 * @see stec.iws.FileLogger
 */
public abstract class OutputStreamLogger extends Logger {
  private static final String DEFAULT_TEMPLATE =
    "%remote_host% - %remote_user% [%date%] \"%method% %request_uri% %protocol%\" %status% %content_length%";

  protected PrintStream accesslog;
  protected PrintStream eventslog;
  protected PrintStream errorslog;
  protected String accessLogHeaderTemplate;
  protected String accessLogTemplate;

  public OutputStreamLogger() {
    super();
  }

  public void init(Hashtable _parameters)
  throws Exception {
    super.init(_parameters);
    Object obj = _parameters.get("access_log_template");
    // Each parameter value is a String array, and only its first element is used, trimmed. A
    // missing parameter selects the default template.
    String name = (obj == null) ? Constants.DEFAULT_ACCESS_LOG_TEMPLATE : ((String[])obj)[0].trim();
    // The header stays null for "default" and "none"; only a templates.ini template with a
    // NAME.header key sets it.
    accessLogHeaderTemplate = null;
    if (name.equalsIgnoreCase(Constants.DEFAULT_ACCESS_LOG_TEMPLATE)) {
      accessLogTemplate = DEFAULT_TEMPLATE;
    } else if (name.equalsIgnoreCase(Constants.NO_ACCESS_LOG_TEMPLATE)) {
      // A null template is the marker that log(AccessLogEntry) checks to drop every access entry.
      accessLogTemplate = null;
    } else {
      Hashtable templates = Utils.getConfig(Constants.TEMPLATES_CONFIG_FILE);
      accessLogTemplate = (String)templates.get(name);
      // An unknown template name makes init fail instead of falling back to the default.
      if (accessLogTemplate == null) {
        throw new Exception(iws.local_strings.getLocalString("err.was_not_found", "access_log_template", name));
      }
      accessLogHeaderTemplate = (String)templates.get(name + ".header");
    }
  }

  /**
   * With the "none" template no access entry is logged.
   */
  public void log(AccessLogEntry entry) {
    if (accessLogTemplate != null) {
      super.log(entry);
    }
  }

  protected String convertHeaderToString() {
    // The header's %date% is the current time, not the time of any entry.
    return DString.replace(accessLogHeaderTemplate, "%date%", formatDate(System.currentTimeMillis()));
  }

  protected String convertToString(AccessLogEntry entry) {
    String line = accessLogTemplate;
    line = replace(line, "%date%", formatDate(entry.timestamp));
    line = replace(line, "%timestamp%", String.valueOf(entry.timestamp));
    line = replace(line, "%remote_address%", entry.remoteAddress);
    line = replace(line, "%remote_host%", entry.remoteHost);
    line = replace(line, "%remote_user%", entry.remoteUser);
    line = replace(line, "%host%", entry.host);
    line = replace(line, "%port%", String.valueOf(entry.port));
    line = replace(line, "%local_address%", entry.localAddress);
    line = replace(line, "%content_length%", String.valueOf(entry.contentLength));
    line = replace(line, "%request_length%", String.valueOf(entry.requestLength));
    line = replace(line, "%response_time%", String.valueOf(entry.responseTime));
    line = replace(line, "%status%", String.valueOf(entry.statusCode));
    line = replace(line, "%error%", String.valueOf(entry.errorCode));
    line = replace(line, "%method%", entry.requestMethod);
    line = replace(line, "%base_uri%", entry.baseURI);
    line = replace(line, "%request_uri%", entry.requestURI);
    line = replace(line, "%query_string%", entry.queryString);
    line = replace(line, "%user_agent%", entry.userAgent);
    line = replace(line, "%referer%", entry.referer);
    line = replace(line, "%protocol%", entry.protocol);
    line = replace(line, "%service%", entry.serverService);
    return line;
  }

  private static final String replace(String line, String variable, String value) {
    // Variables missing from the template are skipped without building a new string. A null field
    // prints "-", as the common log format does for unknown values.
    if (line.indexOf(variable) == -1) return line;
    return DString.replace(line, variable, (value == null) ? "-" : value);
  }

  private static final String formatDate(long timestamp) {
    // A new formatter is made on each call because SimpleDateFormat keeps mutable state. Locale.US
    // keeps month names in English. For example, timestamp 0 in a UTC default zone gives
    // "01/Jan/1970:00:00:00 +0000".
    SimpleDateFormat dtFmt = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);
    return dtFmt.format(new Date(timestamp));
  }
}
