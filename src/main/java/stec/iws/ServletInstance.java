/*
 * Holds a servlet object together with the name it was loaded under and its merged init
 * parameters; ServletManager caches these by name.
 */
package stec.iws;

import java.util.Hashtable;

import javax.servlet.Servlet;

public final class ServletInstance
{
	protected String name;

	protected Servlet servlet;

	protected Hashtable parameters;

	public ServletInstance(String _name, Servlet _servlet, Hashtable _parameters)
	{
		name = _name;
		servlet = _servlet;
		parameters = _parameters;
	}
}
