/*
 * Base for loggers that queue access, event and error entries and write them through the
 * subclass's output methods. With an interval of 0, each entry is written at once on the calling
 * thread. Otherwise entries go to a FIFO queue that run, on its own thread, drains after sleeping
 * interval milliseconds while the queue is empty, and destroy flushes what is left. init must run
 * before logging, since it sets the interval.
 */
package stec.iws;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Logger implements Runnable {
  private Log log;
  private Hashtable parameters;
  protected int interval;

  public Logger() {
    super();
    this.log = new Log();
  }

  public void init(Hashtable _parameters)
  throws Exception {
    this.parameters = _parameters;
    Object obj = this.parameters.get("interval");
    if (obj == null) {
      this.interval = Constants.DEFAULT_LOGGER_INTERVAL;
    } else {
      // The parameter arrives as a String array and only its first element is used; a blank value
      // falls back to the default.
      String value = ((String[])obj)[0].trim();
      if (value.length() == 0) {
        this.interval = Constants.DEFAULT_LOGGER_INTERVAL;
      } else {
        try {
          this.interval = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
          throw new Exception(iws.local_strings.getLocalString("err.config_must_be_numeric", "logger.ini", "interval", value));
        }
        // Nonzero values below the minimum are raised to it, while 0 stays and selects synchronous
        // output.
        if (this.interval < Constants.MINIMUM_LOGGER_INTERVAL && this.interval != 0) {
          this.interval = Constants.MINIMUM_LOGGER_INTERVAL;
        }
      }
    }
  }

  public void run() {
    if (this.interval == 0) {
      return;
    }

    // Once shutdown is seen the loop returns without flushing, leaving queued entries to destroy.
    while (!iws.shutdown) {
      while (this.log.size() == 0) {
        try {
          Thread.sleep(this.interval);
        } catch (InterruptedException ex) {
        }
        if (iws.shutdown) {
          return;
        }
      }
      outputAll();
    }
  }

  /**
   * Synchronised so that a flush from run and one from destroy don't interleave their writes.
   */
  private final synchronized void outputAll() {
    try {
      Object obj;
      while ((obj = this.log.next()) != null) {
        _output(obj);
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }

  private final synchronized void _output(Object obj) {
    try {
      if (obj instanceof AccessLogEntry) {
        output((AccessLogEntry)obj);
      } else if (obj instanceof EventLogEntry) {
        output((EventLogEntry)obj);
      } else {
        // Anything that is neither an access nor an event entry is cast as an error entry. A
        // failure there or in output is printed to stderr and doesn't stop the flush.
        output((ErrorLogEntry)obj);
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }

  abstract public void output(AccessLogEntry entry)
  throws Exception;

  abstract public void output(EventLogEntry entry)
  throws Exception;

  abstract public void output(ErrorLogEntry entry)
  throws Exception;

  public void destroy() {
    outputAll();
  }

  public void log(AccessLogEntry entry) {
    if (!iws.logAccess) {
      return;
    }
    if (this.interval == 0) {
      _output(entry);
    } else {
      this.log.add(entry);
    }
  }

  public void log(String msg) {
    if (!iws.logEvents) {
      return;
    }

    EventLogEntry entry = new EventLogEntry();
    entry.timestamp = System.currentTimeMillis();
    entry.message = msg;
    if (this.interval == 0) {
      _output(entry);
    } else {
      this.log.add(entry);
    }
  }

  public void log(Throwable ex, String msg) {
    if (!iws.logErrors) {
      return;
    }
    // Unwraps reflection wrappers, however deeply nested, so the logged error is the one the
    // invoked code threw.
    while (ex instanceof InvocationTargetException) {
      ex = ((InvocationTargetException)ex).getTargetException();
    }
    ErrorLogEntry entry = new ErrorLogEntry();
    entry.timestamp = System.currentTimeMillis();
    entry.error = ex;
    entry.message = msg;
    if (this.interval == 0) {
      _output(entry);
    } else {
      this.log.add(entry);
    }
  }

  public void log(Throwable ex) {
    log(ex, "");
  }

  final class Log {
    private Vector items;

    Log() {
      this.items = new Vector();
    }

    final synchronized void add(Object obj) {
      this.items.addElement(obj);
    }

    final synchronized Object next() {
      if (items.size() > 0) {
        Object obj = items.elementAt(0);
        items.removeElementAt(0);
        return obj;
      }
      return null;
    }

    final synchronized int size() {
      return this.items.size();
    }
  }
}
