/*
 * Holds a servlet's name, its context and a table of init parameters in which each name maps to a
 * String array of values; getInitParameter gives the first value and getInitParameterValues the
 * whole array.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public final class ServletConfigImpl implements ServletConfig {

// ------------------------------------------------------------ Data Members

  protected String              name;
  protected ServletContextImpl  context;
  /**
   * Every value must be a String[], since both lookups cast to that type.
   */
  protected Hashtable           args;

// ------------------------------------------------------------- Constructors

  public ServletConfigImpl( String _name, ServletContextImpl _context, Hashtable _args ) {
    this.name = _name;
    this.context = _context;
    this.args = _args;
  }

// ------------------------------------------------------ Interface 

  // --- ServletConfig ---

  public final String getInitParameter( String name ) {
    Object obj = args.get( name );
    return obj == null ? null : ((String[])obj)[0];
  }
	
  public final String[] getInitParameterValues( String name ) {
    Object obj = args.get( name );
    return obj == null ? null : (String[])obj;
  }
	
  public final Enumeration getInitParameterNames() {
    return args.keys();
  }

  // --- ServletConfigImpl ---

  public final Hashtable getInitParameters() {
    // Returns the same table the lookups read, not a copy.
    return args;
  }

// -------------------------------------------------------- ServletConfig

  public final ServletContext getServletContext() {
    return context;
  }
	
  public final String getServletName() {
    return name;
  }

}
