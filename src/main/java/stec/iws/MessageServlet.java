/*
 * Serves one fixed text, set at init from the message parameter or else read from the file
 * parameter. It writes that text unchanged on every request, with a content type from .txt or from
 * the file's name.
 */
package stec.iws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Serves a fixed message, given as the "message" init parameter or read
* from the file named by the "file" init parameter
*/
public final class MessageServlet extends HttpServlet {
  private String message;
  private String content_type;

  public MessageServlet() {
    super();
  }

  public final void init(ServletConfig config)
  throws ServletException {
    try {
      super.init(config);

      this.content_type = iws.getMimeType(".txt");
      this.message = config.getInitParameter("message");
      if (this.message == null) {
        String filename = config.getInitParameter("file");
        if (filename != null) {
          // A relative name is taken under the base directory.
          IOHandler handler = IOManager.getHandler(Utils.getAbsolutePath(iws.basedir, filename));
          // The file is decoded with the server's file encoding, and the MIME type is taken from
          // its name, replacing the .txt default.
          BufferedReader reader =
          new BufferedReader(new InputStreamReader(handler.getInputStream(), iws.file_encoding));
          StringBuffer sb = new StringBuffer();
          char[] buffer = new char[4096];
          int bytes_read;
          while ((bytes_read = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, bytes_read);
          }
          reader.close();
          this.message = sb.toString();
          this.content_type = iws.getMimeType(filename);
        }
      }
    } catch (Exception ex) {
      // Any load failure, including a missing file, surfaces as a ServletException carrying only
      // the original message.
      throw new ServletException(ex.getMessage());
    }
    if (this.message == null) {
      throw new ServletException(iws.local_strings.getLocalString("err.must_be_specified", "message"));
    }
    // The text is trimmed, so a message or file containing only whitespace fails init just like a
    // missing one.
    this.message = this.message.trim();
    if (this.message.length() == 0) {
      throw new ServletException(iws.local_strings.getLocalString("err.must_be_specified", "message"));
    }
  }

  public final void service(HttpServletRequest request,
      HttpServletResponse response)
  throws ServletException, IOException {
    response.setContentType(this.content_type);
    PrintWriter writer = response.getWriter();
    writer.print(this.message);
  }
}
