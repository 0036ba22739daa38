package stec.iws;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test servlet: sets the locale of the request before any content type, reads
 * the body with RequestInputStream.readLine until null and answers each line
 * in brackets, with a Content-Length.
 */
public class LineServlet extends HttpServlet {
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Set before setContentType, so the locale can still choose the response's charset.
    response.setLocale(request.getLocale());
    // The cast relies on the server's own input stream class.
    RequestInputStream is = (RequestInputStream)request.getInputStream();
    StringBuilder sb = new StringBuilder();
    // readLine returns null at the end of the body.
    for (String line; (line = is.readLine()) != null; ) sb.append('[').append(line).append(']');
    byte[] bytes = sb.toString().getBytes("ISO-8859-1");
    response.setContentType("text/plain");
    response.setContentLength(bytes.length);
    response.getOutputStream().write(bytes);
  }
}
