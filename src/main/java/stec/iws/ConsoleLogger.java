package stec.iws;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;

/**
  * <P>This class is responsible for logging the contents of the logging
  * queues to the console (stdout and stderr).</P>
  */

public final class ConsoleLogger extends OutputStreamLogger {

    // the constructor

    public ConsoleLogger() {
        super();
    }


    // this method is invoked to initialize this logger

    public final void init(Hashtable _parameters) throws Exception {

        // let our older brother initialize the majority of the
        // parameters

        super.init(_parameters);

        // the access and events logs go to System.out, the errors log
        // goes to System.err

        accesslog = System.out;
        // Events and access entries share stdout, so their lines can interleave.
        eventslog = System.out;
        errorslog = System.err;

        // if access logging was enabled then output an access log
        // header line

        if (accessLogHeaderTemplate != null) {
            // log header for new access log
            accesslog.println(convertHeaderToString());
            // The header line is written once, when the logger starts.
            accesslog.flush();
        }
    }


    // this method is invoked to output an access log entry

    public final void output(AccessLogEntry _entry) throws Exception {
        // Each entry is flushed at once so console output is not held in a buffer.
        accesslog.println(convertToString(_entry));
        accesslog.flush();
    }


    // this method is invoked to output an events log entry

    public final void output(EventLogEntry _entry) throws Exception {
        eventslog.print("[");
        eventslog.print(new Date(_entry.timestamp).toString());
        eventslog.print("] ");
        eventslog.println(_entry.message);
        eventslog.flush();
    }


    // this method is invoked to output an error log entry

    public final void output(ErrorLogEntry _entry) throws Exception {
        errorslog.print("[");
        errorslog.print(new Date(_entry.timestamp).toString());
        errorslog.print("] ");
        errorslog.println(_entry.message);
        // The stack trace is rendered to a string first so it reaches the errors log in a single
        // println.
        CharArrayWriter buf = new CharArrayWriter();
        PrintWriter writer = new PrintWriter(buf);
        Utils.printStackTrace(writer, _entry.error);
        errorslog.println(buf.toString());
        errorslog.flush();
    }
}
