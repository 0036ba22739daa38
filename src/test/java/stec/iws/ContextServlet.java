/*
 * Writes facts from its ServletContext as text lines, then pulls in further content through
 * dispatchers, in the order BuiltInServletsTest checks.
 */
package stec.iws;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test servlet: writes what its ServletContext gives (an init parameter, a
 * counter kept as an attribute, getRealPath, getMimeType, getResource), then
 * includes ?include=URI (getRequestDispatcher) or ?named=NAME
 * (getNamedDispatcher), or ?relative=PATH by the request's dispatcher;
 * ?forward=URI forwards instead.
 */
public class ContextServlet extends HttpServlet {
  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    ServletContext context = getServletContext();
    String forward = request.getParameter("forward");
    // A forward returns at once, before the counter moves or anything is written, since a forward
    // needs a response that is not yet committed.
    if (forward != null) {
      context.getRequestDispatcher(forward).forward(request, response);
      return;
    }
    Integer count = (Integer)context.getAttribute("count");
    // The counter lives in the context, so it grows across requests and nested includes: 1, then
    // 2, then 3.
    count = (count == null) ? 1 : count + 1;
    context.setAttribute("count", count);
    response.setContentType("text/plain");
    PrintWriter writer = response.getWriter();
    writer.println("greeting=" + context.getInitParameter("greeting"));
    writer.println("count=" + count);
    writer.println("realPath=" + context.getRealPath("/page.shtml"));
    writer.println("mimeType=" + context.getMimeType("notes.txt"));
    writer.println("resource=" + context.getResource("/page.shtml"));
    String include = request.getParameter("include");
    // The include, named and relative steps can all run in one request, in that order, each
    // appending to the same writer.
    if (include != null) context.getRequestDispatcher(include).include(request, response);
    String named = request.getParameter("named");
    if (named != null) context.getNamedDispatcher(named).include(request, response);
    String relative = request.getParameter("relative");
    // Unlike the context's dispatcher, the request's dispatcher takes a path relative to the
    // current request.
    if (relative != null) request.getRequestDispatcher(relative).include(request, response);
  }
}
