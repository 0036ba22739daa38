/*
 * Pairs a loaded servlet object with a new ServletConfigImpl built from its instance's name, its
 * parameters and the given context.
 */
package stec.iws;

import javax.servlet.Servlet;

public final class ServletImpl
{
	protected Servlet servlet;

	protected ServletConfigImpl config;

	public ServletImpl(ServletInstance servlet_instance, ServletContextImpl _context)
	{
		servlet = servlet_instance.servlet;
		config = new ServletConfigImpl(servlet_instance.name,
									   _context, servlet_instance.parameters);
	}
}
