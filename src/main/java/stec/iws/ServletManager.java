/*
 * Loads, caches and destroys servlet objects by name, and resolves URIs to servlets, extension
 * filters and MIME types through the iws.aliases table. loadServlet checks the unavailable list,
 * then the instance cache, and only then instantiates the class configured in iws.servlets,
 * calling init before caching it. The find and get pairs walk a URI toward the root the same way:
 * the find form returns the matched key and the get form returns the mapped name. All servlet
 * state lives in two static tables shared by every context.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.UnavailableException;

public final class ServletManager
{
	/**
	 * Maps a servlet name to a Delay for servlets whose init threw UnavailableException; the entry
	 * is cleared once the delay reads zero.
	 */
	protected static Hashtable unavailable_servlets = new Hashtable();

	protected static Hashtable servlet_instances = new Hashtable();

	protected static final ServletImpl loadServlet(ServletContextImpl servlet_context,
			String name, Hashtable ht) throws Exception
	{
		String tServlet;
		int offset;
		Object obj;
		Hashtable args;
		Class cls;
		Delay delay;
		int seconds;

		// Locking servlet_instances serializes loads, so two concurrent loads cannot both
		// instantiate the same name.
		synchronized(servlet_instances)
		{
			obj = unavailable_servlets.get(name);
			if(obj != null)
			{
				delay = (Delay)obj;
				seconds = delay.getSecondsRemaining();
				// A value of -1 means permanently unavailable and any other nonzero value is the
				// seconds left; zero drops the entry and lets loading proceed.
				if(seconds != 0)
				{
					if(seconds == -1)
					{
						throw new UnavailableException(iws.local_strings.getLocalString(
														   "err.is_permanently_unavailable",
														   iws.local_strings.getLocalString("Servlet"),
														   name), seconds);
					}
					else
					{
						throw new UnavailableException(iws.local_strings.getLocalString(
														   "err.is_unavailable",
														   iws.local_strings.getLocalString("Servlet"),
														   String.valueOf(seconds), name), seconds);
					}
				}

				unavailable_servlets.remove(name);
			}


			obj = servlet_instances.get(name);
			// A cached servlet gets a fresh wrapper bound to the caller's context, but init ran
			// only once, with the config from the first load.
			if(obj != null)
				return new ServletImpl((ServletInstance)obj, servlet_context);
			obj = iws.servlets.get(name);
			if(obj == null)
				return null;
			tServlet = (String)obj;
			// The configured value has the form "class?params": for "pkg.Foo?a=1" the class is
			// "pkg.Foo", and the parameters are parsed from "a=1" and merged with ht when it is
			// given.
			offset = tServlet.indexOf('?');
			if(offset == -1)
				args = new Hashtable();
			else
			{
				args = Utils.parseParameters(tServlet.substring(offset + 1));
				tServlet = tServlet.substring(0, offset);
			}
			if(ht != null)
				args = Utils.mergeParameters(args, ht);
			tServlet = tServlet.trim();
			cls = Class.forName(tServlet);
			obj = cls.newInstance();
			ServletInstance servlet_instance = new ServletInstance(name,
					(Servlet)obj, args);
			ServletImpl servlet = new ServletImpl(servlet_instance, servlet_context);

			try
			{
				// Only a successful init caches the instance. An UnavailableException records its
				// delay and is rethrown; any other init failure propagates with nothing cached.
				servlet.servlet.init(servlet.config);
			}
			catch(UnavailableException ex)
			{
				unavailable_servlets.put(name, new Delay(
											 ex.getUnavailableSeconds()));
				throw ex;
			}

			servlet_instances.put(name, servlet_instance);
			return servlet;
		}
	}

	public static final ServletImpl loadServlet(ServletContextImpl servlet_context,
			String name) throws Exception
	{
		return loadServlet(servlet_context, name, null);
	}

	public static final void unloadServlet(ServletContextImpl servlet_context,
										   String name)
	{
		Object obj;
		ServletInstance servlet_instance;
		ServletImpl servlet;

		// Removing the entry before destroy means a later loadServlet creates and initializes a
		// new instance.
		obj = servlet_instances.remove(name);
		if(obj == null)
			return;
		servlet_instance = (ServletInstance)obj;
		servlet = new ServletImpl(servlet_instance, servlet_context);
		servlet.servlet.destroy();
	}

	public static final boolean isServletLoaded(String name)
	{
		return servlet_instances.containsKey(name);
	}

	protected static final void destroyServlets(ServletContextImpl servlet_context)
	{
		Enumeration e;
		ServletInstance servlet_instance;
		ServletImpl servlet;

		if(servlet_instances == null)
			return;

		synchronized(servlet_instances)
		{
			// Every cached servlet is destroyed regardless of the context passed in; each failure
			// is logged and the loop moves on, and the entries stay in the table.
			e = servlet_instances.elements();
			while(e.hasMoreElements())
			{
				try
				{
					servlet_instance = (ServletInstance)e.nextElement();
					servlet = new ServletImpl(servlet_instance, servlet_context);
					servlet.servlet.destroy();
				}
				catch(Exception ex)
				{
					iws.logger.log(ex);
				}
			}
		}
	}

// servlet mappings

	protected static final String findServlet(String uri)
	{
		Object obj;
		String value;
		int offset;

		// Uses the same walk toward the root as context lookup, returning the first key whose
		// alias starts with "servlet:", or null once no '/' remains.
		while(true)
		{
			obj = iws.aliases.get(uri);
			if(obj != null)
			{
				value = (String)obj;
				if(value.startsWith("servlet:"))
					return uri;
			}
			if(uri.endsWith("/"))
			{
				uri = uri.substring(0, uri.length() - 1);
				continue;
			}
			offset = uri.lastIndexOf('/');
			if(offset == -1)
				return null;
			uri = uri.substring(0, offset + 1);
		}
	}

	/**
	 * Returns what follows "servlet:" in that alias, which is the name loadServlet looks up in
	 * iws.servlets.
	 */
	protected static final String getServlet(String uri)
	{
		Object obj;
		String value;
		int offset;

		while(true)
		{
			obj = iws.aliases.get(uri);
			if(obj != null)
			{
				value = (String)obj;
				if(value.startsWith("servlet:"))
					return value.substring("servlet:".length());
			}
			if(uri.endsWith("/"))
			{
				uri = uri.substring(0, uri.length() - 1);
				continue;
			}
			offset = uri.lastIndexOf('/');
			if(offset == -1)
				return null;
			uri = uri.substring(0, offset + 1);
		}
	}

	private static final String _getFilter(String uri)
	{
		Object obj;
		int offset;
		String extension;

		// The key is the text from the last '.' in the whole uri, lower-cased, so "/a/Page.SHTML"
		// gives ".shtml"; with no '.' the key is ".".
		offset = uri.lastIndexOf('.');
		if(offset == -1)
			extension = ".";
		else
			extension = uri.substring(offset).toLowerCase();
		obj = iws.aliases.get(extension);
		if(obj == null)
			return null;
		return (String)obj;
	}

	protected static final String findFilter(String uri)
	{
		String filter;
		int offset;

		// Each shortened uri is checked by its extension, and the matched uri, not the filter, is
		// returned.
		while(true)
		{
			filter = _getFilter(uri);
			if(filter != null)
			{
				if(filter.startsWith("filter:"))
				{
					return uri;
				}
			}
			if(uri.endsWith("/"))
			{
				uri = uri.substring(0, uri.length() - 1);
				continue;
			}
			offset = uri.lastIndexOf('/');
			if(offset == -1)
			{
				return null;
			}
			uri = uri.substring(0, offset + 1);
		}
	}

	/**
	 * Mirrors findFilter but returns the servlet name that follows "filter:".
	 */
	protected static final String getFilter(String uri)
	{
		String filter;
		int offset;

		while(true)
		{
			filter = _getFilter(uri);
			if(filter != null)
			{
				if(filter.startsWith("filter:"))
					return filter.substring("filter:".length());
			}
			if(uri.endsWith("/"))
			{
				uri = uri.substring(0, uri.length() - 1);
				continue;
			}
			offset = uri.lastIndexOf('/');
			if(offset == -1)
				return null;
			uri = uri.substring(0, offset + 1);
		}
	}

	/**
	 * Takes a key into iws.aliases and returns the type after "mime:", or null if the alias is
	 * absent or of another kind.
	 */
	protected static final String getMime(String mimetype)
	{
		Object obj;

		obj = iws.aliases.get(mimetype);
		if(obj == null)
			return null;
		mimetype = (String)obj;
		if(mimetype.startsWith("mime:"))
			return mimetype.substring("mime:".length());
		return null;
	}
}
