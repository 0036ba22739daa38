/*
 * Base for pluggable session stores. Subclasses implement the abstract storage calls. run is a
 * background loop that calls checkSessionStore every iws.sessionStoreInterval until shutdown. The
 * class also supplies session identifiers and creates sessions bound to the requesting socket's
 * address.
 */
package stec.iws;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

/*
 * @api
 */

public abstract class SessionStore implements Runnable
{
 private Random random = new SecureRandom();
 private Hashtable parameters;

 /**
  * @api
  */
 public void init(Hashtable _parameters) throws Exception
 {
  parameters = _parameters;
 }

 /**
  * @api
  */
 public void destroy()
 {
 }

 /**
  * @api
  */
 public void run()
 {
  while (!iws.shutdown)
  {
   try
   {
    // An interruption only cuts the sleep short; the loop then rechecks the shutdown flag.
    Thread.sleep(iws.sessionStoreInterval);
   }
   catch (InterruptedException ex)
   {
   }
   if (iws.shutdown) return;
   try
   {
    checkSessionStore();
   }
   catch (Exception ex)
   {
    // Errors are logged so that one failed check does not end the thread.
    iws.logger.log(ex, iws.local_strings.getLocalString("err.error_checking_session_store", ex.getMessage()));
   }
  }
 }

 /**
  * @api
  */
 public abstract void checkSessionStore() throws Exception;

 /**
  * @api
  */
 public abstract void checkServletContext(ServletContextImpl servlet_context) throws Exception;

 /**
  * @api
  */
 public abstract void checkSession(Session session) throws Exception;

 /**
  * @api
  */
 public abstract Session getSession(ServletContextImpl servlet_context, String id) throws Exception;

 /**
  * @api
  */
 public abstract void removeSession(Session session) throws Exception;

 /**
  * @api
  */
 public abstract void removeResidentSession(Session session) throws Exception;

 /**
  * @api
  */
 public abstract void load(ServletContextImpl servlet_context) throws Exception;

 /**
  * @api
  */
 public abstract void unload(ServletContextImpl servlet_context) throws Exception;

 /**
  * @api
  */
 public abstract void saveSession(Session session, boolean sync) throws Exception;

 /**
  * @api
  */
 public abstract boolean isDistributed();

 /**
  * Builds an identifier by interleaving random hex digits with the
  * current time in hex.
  *
  * @api
  */
 public String getIdentifier()
 {
  // Create alt string

  String id = Long.toHexString(System.currentTimeMillis());
  StringBuffer sb = new StringBuffer();
  int id_length = id.length();
  // Random hex is appended until it is at least as long as the time string; toHexString drops
  // leading zeros, so one long may not be enough.
  while (sb.length() < id_length)
   sb.append(Long.toHexString(random.nextLong()));
  String rnd = sb.toString();

  // Intersperse

  sb.setLength(0);
  // Characters alternate random then time. Time "abc" with random "5f1…" gives "5afb1c", twice the
  // time string's length.
  for (int i=0; i < id_length; i++)
  {
   sb.append(rnd.charAt(i));
   sb.append(id.charAt(i));
  }

  return sb.toString();
 }

 /**
  * Create a session.
  *
  * @api
  */
 public Session createSession(RequestHandler _handler) throws Exception
 {
  // The new session keeps the client's socket address.
  InetAddress remote_address = _handler.socket.getInetAddress();
  return new Session(getIdentifier(), _handler.servlet_context, remote_address);
 }
}
