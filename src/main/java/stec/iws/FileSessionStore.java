/*
 * Extends the in-memory session store by writing sessions as ".ser" files into per-context
 * directories and reading them back when a lookup misses memory. A file holds the id, creation
 * time, last-accessed time, timeout, remote address, isNew flag, an attribute count and then
 * key/value pairs; the expiry scan reads only the first four fields. Every operation on a session
 * file runs under a per-id lock from LockTable, taken with lock() and released with unlock() in a
 * finally. Distributed mode forces persistence with immediate saving, and master mode makes the
 * periodic check scan every context directory on disk instead of only the loaded contexts.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

public final class FileSessionStore extends MemorySessionStore
{
  /**
   * Equals 4; it is used to strip ".ser" from file names to recover the session id used as the
   * lock key.
   */
  private static final int FILE_EXT_LENGTH = (".ser").length();
  private String subdir;
  /**
   * When true, unload writes the sessions to disk; when false, both load and unload delete the
   * context's stored files.
   */
  private boolean persistent = true;
  /**
   * In milliseconds. Zero makes every saveSession call write at once; a positive value lets
   * checkSession write sessions whose last update is older than this.
   */
  private long save_interval;
  private LockTable locks = new LockTable();
  private boolean checking = false;
  private boolean distributed;
  private boolean master;

  @SuppressWarnings("unchecked")
  public final void init(Hashtable _parameters) throws Exception {
    super.init(_parameters);

    Object obj = _parameters.get("basedir");
    if (obj == null) {
      subdir = "./session_store";
    } else {
      subdir = ((String[])obj)[0];
    }

    obj = _parameters.get("master");
    String value;
    if ( obj ==  null) {
      value = "n";
    } else {
      value = ((String[])obj)[0];
    }

    // Only "y", in either case, enables the flag; any other text, including "yes", leaves it
    // false.
    if ( value.equalsIgnoreCase("y") ) {
      master = true;
    } else {
      master = false;
    }

    obj = _parameters.get("distributed");
    if ( obj == null) {
      value = "n";
    }else{
      value = ((String[])obj)[0];
    }

    if ( value.equalsIgnoreCase("y") ) {
       distributed = true;
    } else {
       distributed = false;
    }

    // Distributed stores skip the persistent and save_interval parameters, so every saveSession
    // writes immediately.
    if ( distributed ){
      persistent = true;
      save_interval = 0L;
    } else {
      // other parameters : persistent and save_interval
      obj = _parameters.get("persistent");
      if ( obj == null ) {
        value = "n";
      } else {
        value = ((String[])obj)[0];
      }

      if (value.equalsIgnoreCase("y")) {
        persistent = true;
      } else {
        persistent = false;
      }

      obj = _parameters.get("save_interval");
      if (obj == null) {
        save_interval = Constants.DEFAULT_SESSION_SAVE_INTERVAL * Constants.MINUTE; // default to 5 minutes
      } else {
        try {
          // The value is in minutes. Text that is not a number becomes -1 so it falls into the
          // default branch. "10" gives 10 * Constants.MINUTE, and "0" stays 0, which selects
          // immediate saving.
          save_interval = Integer.parseInt(((String[])obj)[0]);
        } catch(NumberFormatException ex) {
          save_interval = -1L;
        }

        if (save_interval < 0L) {
          save_interval = Constants.DEFAULT_SESSION_SAVE_INTERVAL * Constants.MINUTE; // default to 5 minutes
        } else {
          save_interval = save_interval * Constants.MINUTE; // convert minutes to milliseconds
        }
      }
    }
  }

  public final void checkSessionStore() throws Exception {
    checking = true;
    try {
      // The superclass checks the in-memory sessions first, then the files are scanned; a
      // distributed node that is not master skips the file scan.
      super.checkSessionStore();
      if ( master ) {
        masterCheckFileSessionStore();
      } else {
        if ( !distributed ) {
          checkFileSessionStore();
        }
      }
    } finally {
       checking = false;
    }
  }

  /**
   * An absolute subdir holds one store directory per context name, so each of its entries is
   * scanned. With a relative subdir, each entry of iws.contextdir is joined with the normalized
   * subdir, matching the layout built by getFileStore.
   */
  private final void masterCheckFileSessionStore() throws Exception {
    File basedir;
    File file;
    int length;
    String[] contexts;
    if (Utils.isAbsolute(subdir)) {  // absolute path
      basedir = new File(subdir);
      contexts = basedir.list();
      length = contexts.length;
      for (int i = 0; i < length; ++i) {
        file = new File(basedir, contexts[i]);
        checkFileSessionStore(file);
      }
    } else {
      basedir = new File(iws.contextdir);
      contexts = basedir.list();
      String dir = Utils.normalizeURI(subdir);
      length = contexts.length;
      for (int i = 0; i < length; ++i) {
        file = new File(basedir, Utils.concatURIs(contexts[i], dir));
        checkFileSessionStore(file);
      }
    }
  }

  /**
   * Scans only the contexts currently registered with ServletContextManager.
   */
  private final void checkFileSessionStore() throws Exception {
    ServletContextImpl context;
    for (Enumeration e = ServletContextManager.servlet_contexts.elements(); e.hasMoreElements();) {
      context = (ServletContextImpl)e.nextElement();
      checkFileSessionStore(getFileStore(context));
    }
  }

  /**
   * For each file, the id is derived by stripping the extension and locked, and the first four
   * stored fields are read. The file is deleted when the timeout is not -1 and the current time is
   * past last access plus timeout: last access t with a timeout of 1800000 is deleted once now
   * exceeds t + 1800000.
   */
  private final void checkFileSessionStore(File basedir) throws Exception {
    if (basedir.exists() && basedir.isDirectory()) {
      String[] files = basedir.list();
      for (int i = 0, length = files.length; i < length; ++i) {
        String filename = files[i];
        String lockid = filename.substring(0, filename.length() - FILE_EXT_LENGTH);
        Object lock = locks.lock(lockid);
        synchronized (lock) {
          // The continue below still runs this finally, so the lock is released on that path too.
          try {
            File file = new File(basedir, filename);
            if (!file.exists()) {
              // file may have been removed while waiting for the lock
              continue;
            }
            ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            boolean remove = false;
            try {
              is.readObject(); // skip the id
              is.readLong(); // skip the creation time
              long lastAccessedTime = is.readLong();
              long sessionTimeout = is.readLong();
              if ((sessionTimeout != -1L) && (System.currentTimeMillis() > (lastAccessedTime + sessionTimeout))){
                remove = true;
              }
            } finally {
              is.close();
            }
            if (remove) {
              file.delete();
            }
          } finally {
            locks.unlock(lock);
          }
        }
      }
    }
  }

  /**
   * A lastUpdate of -1 marks a session with no unsaved change. With a 5-minute interval and
   * lastUpdate t, the first check after t + 300000 rewrites the file, and later checks skip it
   * until the session is updated again.
   */
  public final void checkSession(Session _session) throws Exception {
    Object lock = locks.lock(_session.id);
    synchronized (lock) {
      try {
        super.checkSession(_session);
        if (_session.isValid && (save_interval > 0L)) {
          long current_time = System.currentTimeMillis();
          if ((current_time > (_session.lastUpdate + save_interval)) &&
              (_session.lastUpdate != -1L)) {
            _session.lastUpdate = -1L; // prevent constant rewriting
            File basedir = getFileStore(_session.context);
            File file = new File(basedir, _session.id + ".ser");
            // The old file is deleted before a fresh one is written in its place.
            file.delete();
            _saveSession(_session, file);
          }
        }
      } finally {
        locks.unlock(lock);
      }
    }
  }

  public final Session getSession(ServletContextImpl _context, String _session_id) throws Exception
  {
    Session session = null;

    Object lock = locks.lock(_session_id);
    synchronized (lock) {
      try {
        // Memory is consulted first; the file is read only on a miss.
        session = super.getSession(_context, _session_id);
        if (session == null) {
          // try to get it from file store
          File basedir = getFileStore(_context);
          File file = new File(basedir, _session_id + ".ser");
          // A child name containing a path separator yields a different file name ("a/b" gives
          // "b.ser"), so such ids are never read from disk.
          if (file.getName().equals(_session_id + ".ser")) {
            session = _getSession(_context, file);
          }
        }
      } finally {
        locks.unlock(lock);
      }
    }
    return session;
  }

  /**
   * The new Session gets lastUpdate -1 because its state matches the file. A valid session is
   * added to the context's table so later lookups find it in memory. An expired one is returned as
   * null, and its file is deleted only after the stream is closed.
   */
  private final Session _getSession(ServletContextImpl _context, File file) throws Exception{
    Session session = null;
    if (file.exists() && !file.isDirectory()) {
      boolean remove = false;
      ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
      try {
        session = new Session();
        session.context = _context;
        session.lastUpdate = -1L;
        // read the stored times, then see if the session is still valid
        session.isValid = true;
        session.id = (String)is.readObject();
        session.creationTime = is.readLong();
        session.lastAccessedTime = is.readLong();
        session.sessionTimeout = is.readLong();
        if (session._isValid()) {
          session.remote_address = (InetAddress)is.readObject();
          session.isNew = is.readBoolean();

          // The attribute count precedes the pairs; this read order must match the write order in
          // _saveSession.
          int count = is.readInt();
          String key;
          Object value;

          for (int i = 0; i < count; ++i) {
            key = (String)is.readObject();
            value = is.readObject();
            session._putValue(key, value);
          }

          _context.sessions.put(session.id, session);
        } else {
          // invalid session - remove
          remove = true;
          session = null;
        }
      } finally {
        try {
          is.close();
        } catch (Exception ex) {
        }
      }
      if (remove) {
        file.delete();
      }
    }
    return session;
  }

  public final void load(ServletContextImpl _context) throws Exception
  {
    // if we are not persistent, then remove all stored
    // sessions for these contexts
    File basedir = getFileStore(_context);
    // Creates the store directory; a non-persistent store then discards files left over from an
    // earlier run.
    basedir.mkdirs();
    if (!persistent) {
      removeAllSessions(_context, basedir);
    }
  }

  /** unloads the specfied context
   *
   * @param _context context to be unloaded
   */
  public final void unload(ServletContextImpl _context) throws Exception {
    try {
      File basedir = getFileStore(_context);
      if (persistent) {
        saveAllSessions(_context, basedir);
      } else {
        removeAllSessions(_context, basedir);
      }
    } finally {
      // The superclass unload runs even if saving or removing the files throws.
      super.unload(_context);
    }
  }

  /** saves the session
   *
   */
  public final void saveSession(Session _session, boolean _immediately) throws Exception {
    // With a nonzero interval only immediate requests write here; other sessions are written later
    // by checkSession.
    if ((save_interval == 0L) || _immediately) {
      File basedir = getFileStore(_session.context);
      saveSession(_session, basedir);
    }
  }

  private final void saveSession(Session _session, File _basedir) throws Exception {
    Object lock = locks.lock(_session.id);
    synchronized(lock) {
      try {
        // Skips invalidated sessions and sessions already written since their last update.
        if (_session.isValid() && (_session.lastUpdate != -1L)) {
          _session.lastUpdate = -1L; // prevent constant rewriting
          File file = new File(_basedir, _session.id + ".ser");
          file.delete();
          _saveSession(_session, file);
        }
      } finally {
        locks.unlock(lock);
      }
    }
  }

  /**
   * Holds the session's monitor while writing. Sessions that cannot be serialized are left
   * untouched. The session is removed from the context's table before writing. On success its
   * in-memory values are cleared, so a later getSession that misses memory reads it back through
   * _getSession.
   */
  private final void _saveSession(Session session, File file) throws Exception {
    synchronized (session) {
      if (!session.canSerialize()) {
        return;
      }
      session.context.sessions.remove(session.id);
      ObjectOutputStream os = null;
      boolean saved = false;
      try {
        os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        os.writeObject(session.id);
        os.writeLong(session.creationTime);
        os.writeLong(session.lastAccessedTime);
        os.writeLong(session.sessionTimeout);
        os.writeObject(session.remote_address);
        os.writeBoolean(session.isNew);

        os.writeInt(session.sessionData.size());
        Object key;
        Object value;
        for (Enumeration e = session.sessionData.keys(); e.hasMoreElements();) {
          key = e.nextElement();
          value = session.sessionData.get(key);
          os.writeObject(key);
          os.writeObject(value);
        }
        os.flush();
        saved = true;
      } catch (Exception ex) {
        // a failed save puts the session back with its values
        session.context.sessions.put(session.id, session);
        throw ex;
      } finally {
        try {
          if (os != null) {
            try {
              os.close();
            } catch (Exception ex) {
            }
          }
        } finally {
          if (saved) session._clear();
        }
      }
    }
  }

  /** invalidates the specified session and removes it from
   * this store
   *
   */
   public final void removeSession(Session _session) throws Exception {
    // Under the same per-id lock, the superclass removal runs first, then the stored file is
    // deleted.
    Object lock = locks.lock(_session.id);
    synchronized (lock) {
      try {
        super.removeSession(_session);
        File basedir = getFileStore(_session.context);
        File file = new File(basedir, _session.id + ".ser");
        file.delete();
      } finally {
        locks.unlock(lock);
      }
    }
  }

  /** the stored file of the resident session is removed
  * @param _session points to the resident session to be removed.
  */
  public final void removeResidentSession(Session _session) throws Exception {
    // Deletes only the stored file and leaves the in-memory session in place.
    Object lock = locks.lock(_session.id);
    synchronized (lock) {
      try {
        File basedir = getFileStore(_session.context);
        File file = new File(basedir, _session.id + ".ser");
        file.delete();
      } finally {
        locks.unlock(lock);
      }
    }
  }

  /** saves all sessions of the specified context
   *
   */
  private final void saveAllSessions(ServletContextImpl _context, File basedir) throws Exception {
    Session session;
    // Each session is saved through the locked saveSession, so sessions already written or invalid
    // are skipped.
    for(Enumeration e = _context.sessions.elements(); e.hasMoreElements();) {
      session = (Session)e.nextElement();
      saveSession(session, basedir);
    }
  }

  /** removes all the sessions stored in the context
   *
   */
  private final void removeAllSessions(ServletContextImpl _context, File basedir) throws Exception {
    // Deletes every file in the directory, each under the lock for its stripped name; in-memory
    // sessions are not touched.
    if (basedir.exists() && basedir.isDirectory()) {
      String[] files = basedir.list();
      for (int i = 0, length = files.length; i < length; ++i) {
        String filename = files[i];
        String lockid = filename.substring(0, filename.length() - FILE_EXT_LENGTH);
        Object lock = locks.lock(lockid);
        synchronized (lock) {
          try {
            File file = new File(basedir, filename);
            file.delete();
          } finally {
            locks.unlock(lock);
          }
        }
      }
    }
  }

  /**
   * An absolute subdir gives subdir/<context name>. A relative one gives iws.contextdir/<context
   * name>/<normalized subdir>, so each context keeps its files under its own directory.
   */
  private final File getFileStore(ServletContextImpl _context) {
    String dir;
    if (Utils.isAbsolute(subdir)) // absolute path
    {
      dir = Utils.concatPaths(subdir, _context.name);
    } else {
      dir = Utils.concatPaths(Utils.concatPaths(iws.contextdir, _context.name), Utils.normalizeURI(subdir));
    }
    return new File(dir);
  }

  public final boolean isDistributed()
  {
    return distributed;
  }
}
