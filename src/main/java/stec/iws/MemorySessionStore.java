package stec.iws;

import java.util.Enumeration;

/**
* Session store that keeps the sessions in each servlet context's
* in-memory table
*/

public class MemorySessionStore extends SessionStore {
  public MemorySessionStore() {
    super();
  }

  /* 
  * Task run by SCRUBBER, checks the sessions of every servlet context
  *
  */
  public void checkSessionStore()
    throws Exception {
      Enumeration e = ServletContextManager.servlet_contexts.elements();
      while (e.hasMoreElements()) {
          // Stops between contexts once shutdown begins.
          if (iws.shutdown) {
              return;
          }
          ServletContextImpl context = (ServletContextImpl)e.nextElement();
          checkServletContext(context);
      }
  }
  
  /* 
  * Task run by SCRUBBER, checks each session in the context's own table
  *
  */
  public void checkServletContext(ServletContextImpl context) throws Exception {
    /* Check each session */
      Enumeration e = context.sessions.elements();
      while (e.hasMoreElements()) {
          if (iws.shutdown) {
              return;
          }
          Session session = (Session)e.nextElement();
          checkSession(session);
      }
  }
  
  /* 
  * Task run by SCRUBBER, check whether or not a session should be removed
  *
  */
  public void checkSession(Session session) throws Exception {
      // Only the call matters here; its return value is not used.
      session.isValid();
  }

  public Session getSession(ServletContextImpl _context, String _session_id)
    throws Exception {
      // Returns null for an unknown id.
      return (Session)_context.sessions.get(_session_id);
    }
 
  /**
  * creates a Session object and adds it to the context's table
  */
  public Session createSession(RequestHandler _handler)
    throws Exception {
      Session session = super.createSession(_handler);
      
      // add session to context's in-memory table
      _handler.servlet_context.sessions.put(session.id, session);

      return(session);
  }
  
   /**
  * Removes a session object from ServletContextImpl's in memory table
  *
  */
  public void removeSession(Session _session)
    throws Exception {
      _session.context.sessions.remove(_session.id);
    }
  
  /**
  * does nothing for an in-memory store
  */
  public void removeResidentSession(Session _session)
    throws Exception {
    }

  /* 
  * Does nothing, the sessions are only held in memory
  *
  */
  public void load(ServletContextImpl _context)
    throws Exception {
    }

  /* 
  * Clears all sessions of the unloaded context
  *
  */
  public void unload(ServletContextImpl _context)
    throws Exception {
      Enumeration e = _context.sessions.elements();
      
      while (e.hasMoreElements()) {
        Session session = (Session)e.nextElement();
        // Each session is cleared but stays in the context's table.
        session._clear();
      }
    }

  /**
   * Sessions exist only in memory, so there is nothing to save.
   */
  public void saveSession(Session _session, boolean _immediately) 
  throws Exception {
  }
  
  /**
   * Sessions live only in this JVM's memory, so they are never shared across servers.
   */
  public boolean isDistributed() {
    return false;
  }
}
