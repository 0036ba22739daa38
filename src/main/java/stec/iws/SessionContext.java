package stec.iws;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/*
 * @api private
 * These classes support the session store mechanism and should not be used directly
 * by applications.
 */

public final class SessionContext implements HttpSessionContext
{
 /**
  * Session enumeration is not supported: there are never any ids, and getSession always returns
  * null.
  */
 public final Enumeration getIds()
 {
  return new Vector(0).elements();
 }

 public final HttpSession getSession(String _session_id)
 {
  return null;
 }
}
