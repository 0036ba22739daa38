/*
 * Copies an input stream to an output stream on its own thread until end of stream, then sets done
 * and notifies, so waitFor can block until the copy ends. IO errors are logged, and neither stream
 * is closed here.
 */
package stec.iws;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class InputReader extends Thread {
  InputStream is;
  OutputStream os;
  boolean done;

  protected InputReader(InputStream _is, OutputStream _os) {
    super();
    this.done = false;
    this.is = _is;
    this.os = _os;
  }

  protected final synchronized void waitFor() {
    try {
      // An interrupt ends the wait silently, so a caller may return before the copy has finished.
      while (!done) {
        this.wait();
      }
    } catch (InterruptedException ex) {
    }
  }

  public final synchronized void run() {
    try {
      byte[] buffer = new byte[Constants.BUF_SIZE];
      int bytes_read;
      while ((bytes_read = is.read(buffer, 0, buffer.length)) != -1) {
        os.write(buffer, 0, bytes_read);
      }
    } catch (IOException ex) {
      iws.logger.log(ex);
    } finally {
      done = true;
      this.notify();
    }
  }
}
