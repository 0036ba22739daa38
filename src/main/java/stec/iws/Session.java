/*
 * Holds one client's session state in memory: attribute values in a Hashtable, timing fields and a
 * validity flag. Most accessors run checkSession first, which goes through isValid and lazily
 * invalidates a session whose inactivity timeout has passed, so using an expired session raises
 * IllegalStateException. Values that are not Serializable are counted in resident, and
 * canSerialize is false while that count is above zero. Invalidation clears every value, firing
 * unbind events, then removes the session from iws.sessionStore.
 */
package stec.iws;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 *
 * @api Applications should not need to access this class directly.
 *
*/

public final class Session implements HttpSession
{
 protected ServletContextImpl context;
 protected String     id;
 protected long       creationTime;
 protected long       lastAccessedTime;
 /**
  * The timeout is held in milliseconds; a negative value means the session never expires.
  */
 protected long       sessionTimeout;
 /**
  * lastUpdate is refreshed by every change to values, timeout or access time.
  */
 protected long       lastUpdate;
 protected InetAddress remote_address;
 protected boolean    isValid;
 protected boolean    isNew;
 protected Hashtable  sessionData = new Hashtable();

 /**
  * resident counts the stored values that are not Serializable.
  */
 private int resident = 0;
 /**
  * The default source comes from the global setting and can be overridden per session by useURL or
  * useCookie.
  */
 int         session_source = iws.sessionSource;

 protected Session()
 {
  sessionTimeout = iws.sessionTimeout;
  creationTime = System.currentTimeMillis();
  lastAccessedTime = creationTime;
  isValid = true;
  isNew = true;
  lastUpdate = creationTime;
 }

 public Session(String _id, ServletContextImpl _context, InetAddress _remote_address)
 {
  this();
  id = _id;
  context = _context;
  remote_address = _remote_address;
 }

 public final synchronized long getCreationTime()
 {
  checkSession();
  return creationTime;
 }

 public final synchronized String getId()
 {
  // getId and getLastAccessedTime skip checkSession, so they still answer after invalidation.
  return id;
 }

 public final synchronized long getLastAccessedTime()
 {
  return lastAccessedTime;
 }

 /**
  * get timeout in seconds
  */
 public final synchronized int getMaxInactiveInterval()
 {
  // Any negative timeout is reported as -1.
  if (sessionTimeout < 0) return -1;
  return (int) (sessionTimeout/Constants.SECOND);
 }

 /**
  * set timeout in seconds
  */
 public final synchronized void setMaxInactiveInterval(int timeout)
 {
  // All negative inputs are stored as -1. The cast to long happens before multiplying, so large
  // second counts do not overflow int.
  if (timeout < 0)sessionTimeout = -1;
  else            sessionTimeout = (long) timeout*Constants.SECOND;
  lastUpdate = System.currentTimeMillis();
 }

 public final Object getAttribute(String name)
 {
  return this.getValue(name);
 }

 public final synchronized Object getValue(String name)
 {
  checkSession();
  return sessionData.get(name);
 }

 public final void setAttribute(String name, Object attribute)
 {
  this.putValue(name, attribute);
 }

 public final synchronized void putValue(String name, Object value)
 {
  checkSession();
  _putValue(name, value);
 }

 protected final synchronized void _putValue(String name, Object value)
 {
  // Removing first fires valueUnbound on the old value before valueBound on the new one and keeps
  // the resident count balanced; a null value only removes.
  _removeValue(name);
  // A null value only removes the old binding.
  if (value == null) return;
  if (value instanceof HttpSessionBindingListener)
  {
   HttpSessionBindingListener listener = (HttpSessionBindingListener) value;
   listener.valueBound(new HttpSessionBindingEvent(this, name));
  }
  sessionData.put(name, value);
  if (!(value instanceof Serializable))
   this.resident();
  lastUpdate = System.currentTimeMillis();
 }

 public final void removeAttribute(String name)
 {
  this.removeValue(name);
 }

 public final synchronized void removeValue(String name)
 {
  checkSession();
  _removeValue(name);
 }

 private final void _removeValue(String name)
 {
  Object value = sessionData.remove(name);
  if (value == null) return;
  // The counter is decremented directly, without calling the store, to balance resident().
  if (!(value instanceof Serializable))
   this.resident--;
  if (value instanceof HttpSessionBindingListener)
  {
   HttpSessionBindingListener listener = (HttpSessionBindingListener) value;
   listener.valueUnbound(new HttpSessionBindingEvent(this, name));
  }
  lastUpdate = System.currentTimeMillis();
 }

 public final synchronized Enumeration getAttributeNames()
 {
  checkSession();
  return sessionData.keys();
 }

 public final synchronized String[] getValueNames()
 {
  checkSession();
  int i = 0;
  // The array is sized to the current map and filled in the Hashtable's key order.
  String[] names = new String[sessionData.size()];
  Enumeration e = sessionData.keys();
  while (e.hasMoreElements())
   names[i++] = e.nextElement().toString();
  return names;
 }

 public final synchronized void clear()
 {
  checkSession();
  _clear();
 }

 protected final void _clear()
 {
  try
  {
   Enumeration e = sessionData.keys();
   while (e.hasMoreElements())
    _removeValue((String) e.nextElement());
  }
  finally
  {
   // The count and the map are reset even if an unbind listener throws partway through.
   resident = 0;
   sessionData.clear();
  }
 }

 public final HttpSessionContext getSessionContext()
 {
  return new SessionContext();
 }

 public final synchronized void invalidate()
 {
  checkSession();
  _invalidate();
 }

 public final synchronized boolean isNew()
 {
  checkSession();
  return isNew;
 }

 public final synchronized boolean isValid()
 {
  // A session that has expired is invalidated on the spot, so this both checks and enforces the
  // timeout.
  if (!_isValid()) _invalidate();
  return isValid;
 }

 public final synchronized void sync() throws Exception
 {
  // Passes true as the sync flag to the store's saveSession.
  iws.sessionStore.saveSession(this, true);
 }

 protected final synchronized void _invalidate()
 {
  // Repeated calls do nothing once the session is invalid.
  if (!isValid) return;
  try
  {
   _clear();
  }
  finally
  {
   try
   {
    iws.sessionStore.removeSession(this);
   }
   catch (Exception ex)
   {
    iws.logger.log(iws.local_strings.getLocalString("err.unable_to_remove_session", id, ex.getMessage()));
   }
   finally
   {
    // The session ends up invalid even if clearing or store removal fails; store failures are
    // logged, not thrown.
    isValid = false;
   }
  }
 }

 protected final synchronized boolean _isValid()
 {
  // Expiry is strict: with lastAccessedTime 1000 and a timeout of 500, the session stays valid at
  // 1500 and expires at 1501.
  if (!isValid) return false;
  else
  if (sessionTimeout >= 0 &&
      System.currentTimeMillis() > lastAccessedTime+sessionTimeout) return false;
  else
  return true;
 }

 protected final synchronized void access()
 {
  lastAccessedTime = System.currentTimeMillis();
  // Any access ends the session's new state.
  isNew = false;
  lastUpdate = lastAccessedTime;
 }

 private final void checkSession()
 {
  if (!isValid())
   throw new IllegalStateException(iws.local_strings.getLocalString("err.session_id_is_not_valid", id));
 }

 public final boolean canSerialize()
 {
  return (this.resident == 0);
 }

 public final void resident()
 {
  // Only the first non-Serializable value, taking the count from 0 to 1, calls
  // removeResidentSession. Failures are logged and the count still rises.
  if (this.resident == 0)
  {
   try
   {
    iws.sessionStore.removeResidentSession(this);
   }
   catch (Exception ex)
   {
    iws.logger.log(iws.local_strings.getLocalString("err.unable_to_remove_session", id, ex.getMessage()));
   }
  }
  this.resident++;
 }

 //////////////////////////////////////////////////////////////
 // api extension to allow mixed cookies and url encoded sessions
 // (session source 1 = URL, 2 = cookie)

 /**
  * @api
  */
 public synchronized void useURL()
 {
  session_source = Constants.SESSION_SOURCE_URL;
 }

 /**
  * @api
  */
 public synchronized void useCookie()
 {
  session_source = Constants.SESSION_SOURCE_COOKIE;
 }

 /**
  * @api
  */
 public synchronized boolean isSessionSourceCookie()
 {
  return session_source == Constants.SESSION_SOURCE_COOKIE;
 }

 /**
  * @api
  */
 public synchronized boolean isSessionSourceURL()
 {
  return session_source == Constants.SESSION_SOURCE_URL;
 }
}
