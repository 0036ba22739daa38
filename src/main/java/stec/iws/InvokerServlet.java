/*
 * Runs servlets named by class in the request path. service moves the first path-info segment into
 * the script name, loadServlet reuses or creates and initialises the servlet stored under that
 * script name, and the servlet then handles the request. Unavailability is kept in
 * ServletManager's shared tables, so later requests get 503 while a delay lasts.
 */
package stec.iws;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class InvokerServlet extends HttpServlet {
  public final void service(HttpServletRequest _request,
  HttpServletResponse _response)
  throws ServletException, IOException {
    Request request = (Request)_request;
    String o_path_info = request.path_info;
    // A missing or empty path info names no class, so the request gets 403.
    if (o_path_info == null) {
      _response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    if (o_path_info.length() == 0) {
      _response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    String o_script_name = request.script_name;
    try {
      // Searching from index 1 skips the leading slash. Script name /servlet with path info
      // /com.x.Hello/a/b becomes /servlet/com.x.Hello with path info /a/b, and /com.x.Hello alone
      // leaves path info null.
      int offset = o_path_info.indexOf('/', 1);
      if (offset == -1) {
        request.script_name = o_script_name + o_path_info;
        request.path_info = null;
      } else {
        request.script_name = o_script_name + o_path_info.substring(0, offset);
        request.path_info = o_path_info.substring(offset);
      }

      ServletContextImpl servlet_context =
      (ServletContextImpl)getServletConfig().getServletContext();
      ServletImpl servlet_instance = null;
      try {
        servlet_instance =
        loadServlet(_response, request.script_name, servlet_context);
      } catch (ClassNotFoundException ex) {
        // A class that can't be found or isn't a Servlet gives 404; other load failures go to
        // Response.sendError(Exception).
        _response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      } catch (Exception ex) {
        ((Response)_response).sendError(ex);
        return;
      }

      if (servlet_instance == null) {
        _response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      try {
        // Locking on the servlet instance lets only one request at a time into a SingleThreadModel
        // servlet.
        if (servlet_instance.servlet instanceof SingleThreadModel) {
          synchronized (servlet_instance.servlet) {
            servlet_instance.servlet.service(_request, _response);
          }
        } else {
          servlet_instance.servlet.service(_request, _response);
        }
      } catch (UnavailableException ex) {
        String name = servlet_instance.config.name;
        int delay = ex.getUnavailableSeconds();
        // The delay is stored under the servlet's config name. A permanent failure also unloads
        // the servlet, and a non-negative delay is sent as Retry-After.
        ServletManager.unavailable_servlets.put(name, new Delay(delay));
        _response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        if (ex.isPermanent()) {
          ServletManager.unloadServlet(servlet_context, name);
        }
        if (delay >= 0) {
          _response.setIntHeader("Retry-After", delay);
        }
        throw new ServletException(ex.getMessage());
      }
    } finally {
      // Restoring in finally keeps the request unchanged for the caller even when loading or
      // servicing throws.
      request.script_name = o_script_name;
      request.path_info = o_path_info;
    }
  }

  /**
  * Loads the servlet named by the last segment of the script name,
  * reusing an already loaded instance if there is one
  */
  private final ServletImpl loadServlet(
    HttpServletResponse  response,
    String script_name,
    ServletContextImpl servlet_context)
  throws Exception {
    // The class name is the last script-name segment, e.g. /servlet/com.x.Hello gives com.x.Hello.
    int offset = script_name.lastIndexOf('/');
    String tservlet;
    if (offset == -1) {
      tservlet = script_name.substring(1);
    } else {
      tservlet = script_name.substring(offset + 1);
    }

    // The table lock covers the unavailable check, lookup, creation, init and registration, so
    // concurrent calls here create at most one instance per script name.
    synchronized (ServletManager.servlet_instances) {
      Object obj = ServletManager.unavailable_servlets.get(script_name);
      if (obj != null) {
        Delay delay = (Delay)obj;
        int seconds = delay.getSecondsRemaining();
        // Zero seconds left means the delay is over, so the entry is dropped and loading goes on.
        // -1 counts as permanent, and a positive count is sent as Retry-After.
        if (seconds != 0) {
          response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
          if (seconds > 0) {
            response.setIntHeader("Retry-After", seconds);
          }
          if (seconds == -1) {
            throw new ServletException(new UnavailableException(iws.local_strings.getLocalString(
                                         "err.is_permanently_unavailable", iws.local_strings.getLocalString(
                                           "Servlet"), script_name), seconds));
          } else {
            throw new ServletException(new UnavailableException(iws.local_strings.getLocalString(
                                         "err.is_unavailable", iws.local_strings.getLocalString(
                                           "Servlet"),
                                         String.valueOf(seconds),
                                         script_name), seconds));
          }
        }
        ServletManager.unavailable_servlets.remove(script_name);
      }

      obj = ServletManager.servlet_instances.get(script_name);
      if (obj != null) {
        return new ServletImpl((ServletInstance)obj, servlet_context);
      }

      Hashtable args = new Hashtable();
      // Loading without initialising lets the Servlet type check run before any static
      // initialiser. A non-servlet is reported as ClassNotFoundException, which service turns into
      // 404.
      Class cls = Class.forName(tservlet, false,
                                InvokerServlet.class.getClassLoader());
      if (!Servlet.class.isAssignableFrom(cls)) {
        throw new ClassNotFoundException(tservlet);
      }
      obj = cls.newInstance();
      ServletInstance servlet_instance =
      new ServletInstance(script_name, (Servlet)obj, args);
      ServletImpl servlet =
      new ServletImpl(servlet_instance, servlet_context);
      try {
        servlet.servlet.init(servlet.config);
      } catch (javax.servlet.UnavailableException ex) {
        // A servlet whose init fails is not stored, so after the delay the next request creates a
        // fresh instance.
        ServletManager.unavailable_servlets.put(script_name,
                                                new Delay(ex.getUnavailableSeconds()));
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        int delay = ex.getUnavailableSeconds();
        if (delay >= 0) {
          response.setIntHeader("Retry-After", delay);
        }
        throw new ServletException(ex.getMessage());
      }
      ServletManager.servlet_instances.put(script_name, servlet_instance);
      return servlet;
    }
  }
}
