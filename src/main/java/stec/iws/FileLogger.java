/*
 * Writes access, error and event entries to three append-mode files under a base directory, each
 * optionally prefixed with a date so the files roll over daily, weekly or monthly. init reads the
 * rollover interval and the base directory from string-array parameters, then opens whichever logs
 * the iws flags enable. Each output call computes the start of the current period with getCalendar
 * and compares it with the calendar stored when that log was opened. When the dates differ, the
 * log is reopened under a new name. _destroy closes every stream and runs both from destroy and
 * when init fails.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Class <b>FileLogger</b> inherits <b>OutputStreamLogger</b>
 * and writes log messages to log files.
 *
 * @see stec.iws.ErrorLogEntry
 * @see stec.iws.EventLogEntry
 * @see stec.iws.AccessLogEntry
 * @see stec.iws.iws
 */
public final class FileLogger extends OutputStreamLogger
{
  /**
   * Relative default, resolved through iws.getWorkDirectory in init.
   */
  private static final String DEFAULT_LOGGER_DIR = "./logs";

  // 0 = none, 1 = daily, 2 = weekly, 3 = monthly
  private int rolloverInterval;
  private String basedir;
  /**
   * Start of the period covered by the open access log; each access output compares the current
   * period against it.
   */
  private Calendar accessLogCalendar;
  private Calendar errorLogCalendar;
  private Calendar eventLogCalendar;

  @Override
  public final void init(Hashtable _parameters) throws Exception {
    try {
      super.init(_parameters);

      // Parameter values are String arrays and only the first element is read; an unrecognized
      // interval name aborts init with a localized error.
      Object obj = _parameters.get("log_rollover_interval");
      if (obj == null) {
        rolloverInterval = Constants.DEFAULT_LOG_ROLLOVER_INTERVAL;
      } else {
        String value = ((String[])obj)[0];
        if (value.equalsIgnoreCase("daily") || value.equalsIgnoreCase("d")){
          rolloverInterval = Constants.DAILY_LOG_ROLLOVER_INTERVAL;
        } else if (value.equalsIgnoreCase("weekly") || value.equalsIgnoreCase("w")) {
          rolloverInterval = Constants.WEEKLY_LOG_ROLLOVER_INTERVAL;
        } else if (value.equalsIgnoreCase("monthly") || value.equalsIgnoreCase("m")){
          rolloverInterval = Constants.MONTHLY_LOG_ROLLOVER_INTERVAL;
        } else if (value.equalsIgnoreCase("none")   || value.equalsIgnoreCase("n")){
          rolloverInterval = Constants.NO_LOG_ROLLOVER_INTERVAL; // no rollover
        } else {
          throw(new Exception(iws.local_strings.getLocalString("err.invalid", "log_rollover_interval", value)));
        }
      }

      obj = _parameters.get("basedir");
      if (obj == null) {
        basedir = DEFAULT_LOGGER_DIR;
      } else {
        basedir = ((String[])obj)[0];
      }

      basedir = iws.getWorkDirectory(basedir);

      // now open the files
      Calendar cal = getCalendar();
      openAccessLog(cal);
      openErrorsLog(cal);
      openEventsLog(cal);
    } catch (Exception ex) {
      // Closes any log already opened before the failure, so a logger that failed to initialize
      // holds no open files, then rethrows.
      _destroy();
      throw(ex);
    }
  }

  /**
   * With no rollover this returns an empty prefix, giving plain names such as access.log;
   * otherwise it returns the period start as yyyyMMdd followed by an underscore, so each period
   * gets its own file.
   */
  private final String getBaseFileName(Calendar cal) {
    String value;
    if (rolloverInterval == Constants.NO_LOG_ROLLOVER_INTERVAL){
      value = "";
    } else {
      SimpleDateFormat dtFmt =
        new SimpleDateFormat("yyyyMMdd", Locale.US);
      value = dtFmt.format(cal.getTime()) + "_";
    }
    return value;
  }

  private final void openAccessLog(Calendar cal) throws Exception {
    if (iws.logAccess) {
      accessLogCalendar = cal;
      String baseFilename = getBaseFileName(accessLogCalendar);
      // The finally clears the field even if close throws, so a failure in the reopen below leaves
      // null instead of a closed stream.
      if (accesslog != null) {
        try {
          accesslog.close();
        } finally {
          accesslog = null;
        }
      }
      accesslog = openLogFile(Utils.getCanonicalPath(Utils.concatPaths(basedir, baseFilename + "access.log")));
      // The header is written once at the top of each newly opened file, so every rolled-over
      // access log also starts with it.
      if (accessLogHeaderTemplate != null) {
        accesslog.println(convertHeaderToString());
        accesslog.flush();
      }
    }
  }

  private final void openErrorsLog(Calendar cal) throws Exception {
    if (iws.logErrors) {
      errorLogCalendar = cal;
      String baseFilename = getBaseFileName(errorLogCalendar);
      if (errorslog != null) {
        try {
          errorslog.close();
        } finally {
          errorslog = null;
        }
      }
      errorslog = openLogFile(Utils.getCanonicalPath(Utils.concatPaths(basedir, baseFilename + "errors.log")));
    }
  }

  private final void openEventsLog(Calendar cal) throws Exception {
    if (iws.logEvents) {
      eventLogCalendar = cal;
      String baseFilename = getBaseFileName(eventLogCalendar);
      if (eventslog != null) {
        try {
          eventslog.close();
        } finally {
          eventslog = null;
        }
      }
      eventslog = openLogFile(Utils.getCanonicalPath(Utils.concatPaths(basedir, baseFilename + "events.log")));
    }
  }

  /**
   * createNewFile creates the file only when it is absent. Read permission is granted to everyone,
   * write is removed for everyone and then given back to the owner, and execute is removed. The
   * boolean results of these calls are ignored. The stream appends, so existing content survives
   * restarts.
   */
  private PrintStream openLogFile(String fileName) throws Exception{
    File file = new File(fileName);
    file.createNewFile();
    file.setReadable(true, false);
    file.setWritable(false, false);
    file.setExecutable(false, false);
    file.setWritable(true);
    return new PrintStream(new BufferedOutputStream(new FileOutputStream(file,true)));
  }

  /**
   * Returns midnight at the start of the current period. Daily uses today. Monthly uses the 1st.
   * Any other interval uses the Sunday of this week: day 10 on a Wednesday (DAY_OF_WEEK 4) gives
   * 10 - 4 + 1 = 7, and a result below 1 is normalized into the previous month by the lenient
   * Calendar.
   */
  private final Calendar getCalendar() {
    Calendar cal = Calendar.getInstance();
    if (rolloverInterval == Constants.DAILY_LOG_ROLLOVER_INTERVAL) {
      cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
              cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    } else if (rolloverInterval == Constants.MONTHLY_LOG_ROLLOVER_INTERVAL) {
      cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
    } else {
      cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
              cal.get(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_WEEK) + 1, 0, 0, 0);
    }

    return cal;
  }

  /**
   * Only year, month and day are compared; both calendars come from getCalendar, so they differ
   * only once a new period has begun.
   */
  private final boolean rollover(Calendar ocal, Calendar ncal)
  {
    if (ncal.get(Calendar.YEAR) != ocal.get(Calendar.YEAR)) {
      return true;
    }

    if (ncal.get(Calendar.MONTH) != ocal.get(Calendar.MONTH)) {
      return true;
    }

    if (ncal.get(Calendar.DAY_OF_MONTH) != ocal.get(Calendar.DAY_OF_MONTH)) {
      return true;
    }

    return false;
  }

  /** processes and outputs an access request
   *
   */
  @Override
  public final void output(AccessLogEntry entry) throws Exception {
    // check if we need to roll over the logs
    Calendar cal = getCalendar();
    if (rollover(accessLogCalendar, cal)) {
      openAccessLog(cal);
    }
    // Flushed after every entry so that nothing waits in the BufferedOutputStream.
    accesslog.println(convertToString(entry));
    accesslog.flush();
  }

  /** outputs an event
   *
   */
  @Override
  public final void output(EventLogEntry entry) throws Exception {
    // check if we need to roll over the logs
    Calendar cal = getCalendar();
    if (rollover(eventLogCalendar, cal)) {
      openEventsLog(cal);
    }

    // Each event line has the form "[" + Date.toString() of the entry timestamp + "] " + message.
    eventslog.print("[");
    eventslog.print(new Date(entry.timestamp).toString());
    eventslog.print("] ");
    eventslog.println(entry.message);
    eventslog.flush();
  }

  /** outputs an error
   *
   */
  @Override
  public final void output(ErrorLogEntry entry) throws Exception {
    // The error goes to stderr first, before any rollover or file write is attempted.
    System.err.println(entry.message);
    Utils.printStackTrace(System.err, entry.error);

    // check if we need to roll over the logs
    Calendar cal = getCalendar();
    if (rollover(errorLogCalendar, cal)) {
      openErrorsLog(cal);
    }

    errorslog.print("[");
    errorslog.print(new Date(entry.timestamp).toString());
    errorslog.print("] ");
    errorslog.println(entry.message);
    // The stack trace is rendered into a char buffer so it can be written to the PrintStream as
    // one string.
    CharArrayWriter buf = new CharArrayWriter();
    PrintWriter writer = new PrintWriter(buf);
    Utils.printStackTrace(writer, entry.error);
    errorslog.println(buf.toString());
    errorslog.flush();
  }

  /** destroys this logger
   *
   */
  @Override
  public final synchronized void destroy()
  {
    try {
      super.destroy();
    } finally {
      // The finally closes the streams even when the superclass destroy throws.
      _destroy();
    }
  }

  /**
   * Each close failure is swallowed so the remaining streams are still closed, and each field is
   * nulled after its close.
   */
  public final void _destroy()
  {
    if (accesslog != null) {
      try {
        accesslog.close();
      } catch(Exception ex) {
      }
      accesslog = null;
    }

    if (errorslog != null) {
      try {
        errorslog.close();
      } catch(Exception ex) {
      }
      errorslog = null;
    }

    if (eventslog != null) {
      try {
        eventslog.close();
      } catch(Exception ex) {
      }
      eventslog = null;
    }
  }
}
