/*
 * Implements the servlet context for one named web application. It holds the context attributes,
 * the init parameters (stored as string arrays) and the sessions table, and it turns request URIs
 * or servlet names into dispatchers. Construction creates the context's temp directory, publishes
 * it as an attribute and then hands this context to the global session store to load; destroy
 * hands it back to the same store to unload. Dispatcher lookup joins the path to the context URI,
 * consults ServletManager's extension filters before its path-prefix servlet mappings, and loads
 * the matching servlet through ServletManager. Logging, MIME types and server info come from the
 * static iws members.
 */
package stec.iws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public final class ServletContextImpl implements ServletContext
{
	/**
	 * Relative to the context's own directory, so each context name gets its own temp folder under
	 * iws.contextdir.
	 */
	private static final String DEFAULT_TEMP_DIR = "./temp";

	/**
	 * Starts empty here; this class never adds to it and only enumerates it in getSessions.
	 */
	protected Hashtable sessions;

	protected String name;

	protected String uri;

	/**
	 * Init parameters keyed by name, each value a String array so one name can carry several
	 * values.
	 */
	protected Hashtable args;

	protected Hashtable attributes;

	ServletContextImpl(String _name, String _uri,
					   Hashtable _args) throws Exception
	{
		name = _name;
		uri = _uri;
		args = _args;
		sessions = new Hashtable();
		attributes = new Hashtable();

		// For a context named "shop", the directory is the normalized "./temp" joined under
		// iws.contextdir and "shop".
		String unnormalized_temp_dir =
			Utils.concatPaths(
				Utils.concatPaths(iws.contextdir, _name), Utils.normalizeURI(DEFAULT_TEMP_DIR));
		File temp_dir = new File(unnormalized_temp_dir);
		if(!temp_dir.exists())
		{
			temp_dir.mkdirs();
		}
		attributes.put("javax.servlet.context.tempdir", temp_dir);

		// Runs last, after sessions and attributes exist, so the store receives a fully built
		// context.
		iws.sessionStore.load(this);
	}

	public final Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public final Enumeration getAttributeNames()
	{
		return attributes.keys();
	}

	public final void removeAttribute(String name)
	{
		attributes.remove(name);
	}

	public final void setAttribute(String name, Object obj)
	{
		attributes.put(name, obj);
	}

	public final String getInitParameter(String name)
	{
		Object obj;

		// A missing name yields null; otherwise only the first of the stored values is returned.
		obj = args.get(name);
		if(obj == null)
			return null;
		return ((String [])obj)[0];
	}

	public final String [] getInitParameterValues(String name)
	{
		Object obj;

		obj = args.get(name);
		if(obj == null)
			return null;
		return (String [])obj;
	}

	public final Enumeration getInitParameterNames()
	{
		return args.keys();
	}

	/**
	 * Any failure resolving the other context, including an alias that names an unconfigured
	 * context, is reported as null.
	 */
	public final ServletContext getContext(String uri)
	{
		try
		{
			return ServletContextManager.getServletContext(uri);
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	/**
	 * Together with getMinorVersion this reports Servlet API level 2.2.
	 */
	public final int getMajorVersion()
	{
		return 2;
	}

	public final int getMinorVersion()
	{
		return 2;
	}

	public final String getMimeType(String filename)
	{
		return iws.getMimeType(filename);
	}

	/**
	 * Resolves the path relative to this context's URI and maps it using the "*" server name; an
	 * IOException from the mapping gives null.
	 */
	public final String getRealPath(String path)
	{
		try
		{
			return Utils.translatePath("*",
									   Utils.concatURIs(uri, Utils.normalizeURI(path)));
		}
		catch(IOException ex)
		{
			return null;
		}
	}

	/**
	 * Delegates with "*" as the server name.
	 */
	public final RequestDispatcher getRequestDispatcher(String request_uri)
	{
		return getRequestDispatcher("*", request_uri);
	}

	public final RequestDispatcher getRequestDispatcher(String server_name,
			String request_uri)
	{
		RequestDispatcherImpl dispatcher;
		int offset;
		String servlet_uri;
		String servlet;
		String filter_uri;
		String filter;

		try
		{
			dispatcher = new RequestDispatcherImpl();
			// The context URI is prefixed first, and anything after the first '?' is split off
			// unchanged as the query string.
			dispatcher.raw_request_uri = Utils.concatURIs(uri, request_uri);

			offset = dispatcher.raw_request_uri.indexOf('?');
			if(offset == -1)
			{
				dispatcher.request_uri = dispatcher.raw_request_uri;
				dispatcher.query_string = null;
			}
			else
			{
				dispatcher.request_uri = dispatcher.raw_request_uri.substring(0, offset);
				dispatcher.query_string = dispatcher.raw_request_uri.substring(offset + 1);
			}
			// Mapping uses the decoded, normalized path, not the raw one.
			dispatcher.script_name = Utils.decodeURL(
										 Utils.normalizeURI(dispatcher.request_uri));
			// Extension filters take precedence: once a filter matches, the servlet mapping step
			// below is never reached.
			filter_uri = ServletManager.findFilter(dispatcher.script_name);
			if(filter_uri != null)
			{
				// An exact match leaves no path_info.
				if(dispatcher.script_name.length() == filter_uri.length())
				{
					dispatcher.path_info = null;
				}
				else
				{
					dispatcher.path_info = dispatcher.script_name.substring(filter_uri.length());
					if(dispatcher.path_info.charAt(0) != '/')
						dispatcher.path_info = '/' + dispatcher.path_info;
				}
				// When the match lies inside this context's URI, script_name becomes the match
				// minus that prefix, rooted at "/".
				if(filter_uri.startsWith(uri))
					dispatcher.script_name = Utils.concatURIs("/",
											 filter_uri.substring(uri.length()));
				// A missing filter target or a servlet that could not be loaded ends the lookup
				// with null.
				filter = ServletManager.getFilter(filter_uri);
				if(filter == null)
				{
					return null;
				}

				dispatcher.servlet_instance = ServletManager.loadServlet(this,
											  filter);
				if(dispatcher.servlet_instance == null)
				{
					return null;
				}


				return dispatcher;
			}


			// findServlet returns the matched alias key, and getServlet returns the servlet name
			// that alias maps to.
			servlet_uri = ServletManager.findServlet(dispatcher.script_name);
			if(servlet_uri == null)
				return null;
			// path_info is whatever follows the matched prefix and is forced to start with '/'.
			// For script "/servlet/foo/bar", a match of "/servlet/foo" gives "/bar", and a match
			// of "/servlet/foo/" gives "bar", which is corrected to "/bar".
			if(dispatcher.script_name.length() == servlet_uri.length())
			{
				dispatcher.path_info = null;
			}
			else
			{
				dispatcher.path_info = dispatcher.script_name.substring(servlet_uri.length());
				if(dispatcher.path_info.charAt(0) != '/')
					dispatcher.path_info = '/' + dispatcher.path_info;
			}
			if(servlet_uri.startsWith(uri))
				dispatcher.script_name = Utils.concatURIs("/",
										 servlet_uri.substring(uri.length()));
			servlet = ServletManager.getServlet(servlet_uri);
			if(servlet == null)
			{
				return null;
			}
			dispatcher.servlet_instance = ServletManager.loadServlet(this, servlet);

			if(dispatcher.servlet_instance != null)
				return dispatcher;
			return null;
		}
		catch(Exception ex)
		{
			// Any exception, including an UnavailableException from loading, becomes a null
			// dispatcher.
			return null;
		}
	}

	public final RequestDispatcher getNamedDispatcher(String servlet_name)
	{
		return getNamedDispatcher("*", servlet_name);
	}

	public final RequestDispatcher getNamedDispatcher(String server_name,
			String servlet_name)
	{
		RequestDispatcherImpl dispatcher;

		try
		{
			// No mapping is done: the servlet name serves as both the URI tail and script_name,
			// and path_info is always null.
			dispatcher = new RequestDispatcherImpl();
			dispatcher.raw_request_uri = Utils.concatURIs(uri, servlet_name);
			dispatcher.request_uri = dispatcher.raw_request_uri;

			dispatcher.path_info = null;
			dispatcher.script_name = Utils.concatURIs("/", servlet_name);
			dispatcher.servlet_instance = ServletManager.loadServlet(this,
										  servlet_name);

			if(dispatcher.servlet_instance != null)
				return dispatcher;
			return null;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	/**
	 * Builds a file: URL from the real path of the resource.
	 */
	public final URL getResource(String uri) throws MalformedURLException
	{
		return new URL("file", null, -1, getRealPath(uri));
	}

	public final InputStream getResourceAsStream(String uri)
	{
		try
		{
			// Any failure, such as a missing file or an unresolvable path, returns null instead of
			// throwing.
			return new FileInputStream(getRealPath(uri));
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	public final String getServerInfo()
	{
		return iws.SERVER_SOFTWARE;
	}

    /**
     * @deprecated This method always returns <code>null</code>.
     */
	public final Servlet getServlet(String name) throws ServletException
	{
		return null;
	}


    /**
     * @deprecated This method always returns an <b>empty Enumeration</b>.
     */
	public final Enumeration getServletNames()
	{
		return (new Vector(0)).elements();
	}

    /**
     * @deprecated This method always returns an <b>empty enumeration</b>.
     */
	public final Enumeration getServlets()
	{
		return (new Vector(0)).elements();
	}

	public final void log(Exception ex, String msg)
	{
		iws.logger.log(ex, msg);
	}

	public final void log(String msg, Throwable ex)
	{
		iws.logger.log(ex, msg);
	}

	public final void log(String msg)
	{
		iws.logger.log(msg);
	}

	/**
	 * Called when contexts are torn down; a failure is logged with this context's name and not
	 * rethrown.
	 */
	protected final void destroy()
	{
		try
		{
			if(iws.sessionStore != null)
			{
				iws.sessionStore.unload(this);
			}
		}
		catch(Exception ex)
		{
			iws.logger.log(iws.local_strings.getLocalString(
							   "err.error_while_unloading_context",
							   name, ex.getMessage()));
		}
	}

	public final Enumeration getSessions()
	{
		return sessions.elements();
	}

	public final String getName()
	{
		return name;
	}

	public final String getURI()
	{
		return uri;
	}
}
