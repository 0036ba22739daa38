/*
 * Creates and caches one ServletContextImpl per context name and finds the context that owns a
 * URI. getServletContext walks the URI toward the root looking for a "context:" alias, then falls
 * back to a "*" alias and finally to a context named "Default". The parameters come from
 * iws.servlet_contexts and go to loadServletContext, which builds a context only the first time
 * its name is seen. Both methods are synchronized on the class, so concurrent lookups cannot
 * create two contexts with the same name.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServletContextManager
{
	protected static Hashtable servlet_contexts = new Hashtable();

	private static final synchronized ServletContextImpl loadServletContext(
		String name, String uri, String parameters) throws Exception
	{
		Object obj;
		ServletContextImpl servlet_context;

		// The cache is keyed by name only, so a later call with a different uri or different
		// parameters still returns the first context.
		obj = servlet_contexts.get(name);
		if(obj != null)
			return (ServletContextImpl)obj;
		servlet_context = new ServletContextImpl(name, uri, Utils.parseParameters(parameters));
		servlet_contexts.put(name, servlet_context);
		return servlet_context;
	}

	public static final synchronized ServletContextImpl getServletContext(
		String uri) throws Exception
	{
		Object obj;
		String name;
		String value;
		int offset;

		// Each pass tries the alias for the current uri, then drops a trailing '/' or cuts after
		// the last '/'. For example, "/a/b" is tried as "/a/b", "/a/", "/a", "/" and "", after
		// which the fallback applies.
		while(true)
		{
			obj = iws.aliases.get(uri);
			if(obj != null)
			{
				value = (String)obj;
				// An alias of any other kind is ignored, and the walk continues.
				if(value.startsWith("context:"))
				{
					name = value.substring("context:".length());
					obj = iws.servlet_contexts.get(name);
					if(obj == null)
					{
						throw new Exception(iws.local_strings.getLocalString(
												"err.was_not_found",
												iws.local_strings.getLocalString("Servlet_Context"),
												name));
					}
					return loadServletContext(name, uri, (String)obj);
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
				obj = iws.aliases.get("*");
				if(obj == null || !((String)obj).startsWith("context:"))
				{
					// With no "*" context alias, a "Default" context rooted at "/" is used, with
					// empty parameters if none are configured.
					name = "Default";
					obj = iws.servlet_contexts.get(name);
					if(obj == null)
						return loadServletContext(name, "/", "");
					else
						return loadServletContext(name, "/", (String)obj);
				}
				else
				{
					value = (String)obj;
					if(value.startsWith("context:"))
					{
						name = value.substring("context:".length());
						obj = iws.servlet_contexts.get(name);
						if(obj == null)
						{
							throw new Exception(iws.local_strings.getLocalString(
													"err.was_not_found",
													iws.local_strings.getLocalString("Servlet_Context"),
													name));
						}
						return loadServletContext(name, "/", (String)obj);
					}
				}
			}
			uri = uri.substring(0, offset + 1);
		}
	}

	protected static final synchronized void destroyAllServletContexts()
	{
		Enumeration e;
		ServletContextImpl context;

		e = servlet_contexts.elements();
		while(e.hasMoreElements())
		{
			context = (ServletContextImpl)e.nextElement();
			servlet_contexts.remove(context.name);
			context.destroy();
		}
	}

	public static final Enumeration getServletContexts()
	{
		return servlet_contexts.elements();
	}
}
