/*
 * Keeps servlet sessions in the in-memory store it extends and mirrors them into three JDBC
 * tables: Contexts (one row per context name), Sessions (one row per cookie ID and context) and
 * SessionData (one serialized key/value per row). init reads the parameters, load makes sure the
 * context row exists, getSession falls back to the database when memory has no session, and
 * checkSession, saveSession and unload write sessions out. Every method that touches one session
 * goes through the LockTable entry for its ID. Each database operation borrows a pooled
 * connection, turns off auto-commit, and either commits or rolls back before closing it.
 */
package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

import stec.sql.Connection;
import stec.sql.ConnectionPoolManager;

/**
 * <b><code>DatabaseSessionStore</code></b>
 * stores sessions in a JDBC accessible database. The session store has the following parameters:<br>
 * connection_pool - Defines which connection pool to use to get connections to the database in which the session
 * information is stored. Defaults to <b>iserver</b>; the connection pool must exist.<br>
 * master - If set to <b>y</b>, expired sessions are removed from the database even when the store is distributed.<br>
 * distributed - If set to <b>y</b>, sessions are persistent and saved immediately.<br>
 * persistent - If set to <b>y</b>, then the session information is saved in the database when the web container is
 * shutdown, and sessions are read back from the database when requested.<br>
 * save_interval - This parameter has a value in minutes. The session information is saved into the database at this
 * interval. Defaults to 5 minutes.<br>
 */
public final class DatabaseSessionStore extends MemorySessionStore
{
  /**
   * Name of the pool passed to ConnectionPoolManager for every database call; init checks that the
   * pool exists.
   */
  private String      connection_pool;
  /**
   * When true, unload writes resident sessions to the database; when false, load and unload delete
   * the context's stored sessions instead.
   */
  private boolean     persistent    = true;
  /**
   * Milliseconds between timed saves after init. 0 means a session is written whenever saveSession
   * is called, which is forced when the store is distributed.
   */
  private long        save_interval;

  /**
   * Hands out the per-session-ID objects that the methods synchronize on and then release in a
   * finally block.
   */
  private LockTable   locks         = new LockTable();

  // FLAG indicating whether I am checking the session store
  private boolean     checking      = false;

  /**
   * Set from the "distributed" parameter; it forces persistent to true and save_interval to 0.
   */
  private boolean     distributed;
  /**
   * Only consulted when distributed is true: it lets this node purge expired rows from the shared
   * tables.
   */
  private boolean     master;

  /**
   * Each parameter value is a String[] and only its first element is read. A missing pool name
   * falls back to "iserver", and init throws if the pool manager does not know that pool.
   */
  public final void init(Hashtable _parameters) throws Exception
  {
    super.init(_parameters);

    // The superclass init runs first, so its own parameters are handled before this store's checks
    // can throw.
    Object obj = _parameters.get("connection_pool");
    if (obj == null)
      connection_pool = "iserver";
    else
      connection_pool = ((String[])obj)[0];

    // Check connection pool
    if (!ConnectionPoolManager.containsConnectionPool(connection_pool))
      throw new Exception(iws.local_strings.getLocalString("err.connection_pool_does_not_exist",
          connection_pool));

    // Check master
    String value;
    // Any value other than "y" or "Y" (case is ignored), including a missing one, leaves master
    // false; "distributed" and "persistent" follow the same rule.
    obj = _parameters.get("master");
    if (obj == null)
      value = "n";
    else
      value = ((String[])obj)[0];

    if (value.equalsIgnoreCase("y"))
      master = true;
    else
      master = false;

    // Check if distributed
    obj = _parameters.get("distributed");
    if (obj == null)
      value = "n";
    else
      value = ((String[])obj)[0];

    if (value.equalsIgnoreCase("y"))
      distributed = true;
    else
      distributed = false;

    // In distributed mode the "persistent" and "save_interval" parameters are ignored: sessions
    // are always kept, and the 0 interval makes saveSession write right away.
    if (distributed)
    {
      persistent = true;
      save_interval = 0;
    }
    else
    {
      // persistent is if the sessions will be saved when the web container
      // is shutdown.
      obj = _parameters.get("persistent");
      if (obj == null)
        value = "n";
      else
        value = ((String[])obj)[0];

      if (value.equalsIgnoreCase("y"))
        persistent = true;
      else
        persistent = false;

      // Check save interval
      obj = _parameters.get("save_interval");
      if (obj == null)
        save_interval = Constants.DEFAULT_SESSION_SAVE_INTERVAL * Constants.MINUTE; // Default = 5 minutes
      else
      {
        // Try to derive the save interval
        try
        {
          // The parameter is in minutes. "10" becomes 10 * Constants.MINUTE. "abc" fails to parse
          // and becomes -1, which, like "-3", falls back to the default below. "0" stays 0, which
          // turns off the timed save in checkSession and makes saveSession write right away.
          save_interval = Integer.parseInt(((String[])obj)[0]);
        }
        catch (NumberFormatException nfe)
        {
          save_interval = -1;
        }

        if (save_interval < 0)
          save_interval = (Constants.DEFAULT_SESSION_SAVE_INTERVAL * Constants.MINUTE); // Default = 5 minutes
        else
          save_interval *= Constants.MINUTE;
      }
    }
  }

  /**
   * The checking flag is set for the whole pass and cleared in finally, even when the memory check
   * or the database purge throws.
   */
  public final void checkSessionStore() throws Exception
  {
    checking = true;
    try
    {
      super.checkSessionStore();

      // In a distributed setup only the master purges the shared tables. A stand-alone store
      // always purges its own.
      if (!distributed || master)
        checkDatabaseSessionStore();
    }
    finally
    {
      checking = false;
    }
  }

  /**
   * Deletes every Sessions row whose Expires has passed, together with its SessionData rows, in
   * one transaction. Rows with a NULL Expires (sessions that never time out) are never picked.
   */
  private final void checkDatabaseSessionStore() throws Exception
  {
    //
    // Update the session store by removing expired sessions.
    //
    Connection connection = null;
    Statement statement = null;
    ResultSet resultset = null;

    try
    {
      connection = ConnectionPoolManager.getConnection(connection_pool);
      connection.setAutoCommit(false);
      connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

      statement = connection.createStatement();
      // Expiry is judged by the database clock through NOW(), while Expires was written from the
      // container's clock in _saveSession.
      resultset = statement.executeQuery("SELECT ID, Cookie_ID FROM Sessions " +
          "WHERE Expires is not NULL " + "AND NOW() > Expires");

      while (resultset.next())
      {
        int id = resultset.getInt(1);
        String session_id = resultset.getString(2);

        // Lock this session and remove it
        Object lock = locks.lock(session_id);

        // Each row's cookie ID is locked while its rows are deleted, so a getSession or save
        // running for the same ID waits for the delete to finish.
        synchronized (lock)
        {
          try
          {
            removeSession(connection, id);
          }
          finally
          {
            locks.unlock(lock);
          }
        }
      }

      // A single commit covers all deletions, so a failure on any row rolls back the whole purge.
      connection.commit();
    }
    catch (Exception ex)
    {
      // The exception is rethrown after the rollback, so checkSessionStore's caller still sees the
      // failure.
      if (connection != null)
        connection.rollback();
      throw ex;
    }
    finally
    {
      if (resultset != null)
        try
        {
          resultset.close();
        }
        catch (Exception ex)
        {}
      if (statement != null)
        try
        {
          statement.close();
        }
        catch (Exception ex)
        {}
      if (connection != null)
        try
        {
          connection.close();
        }
        catch (Exception ex)
        {}
    }
  }

  /**
   * After the superclass check, a session that is still valid and was last updated more than
   * save_interval ago is written out. Example: lastUpdate 1000, save_interval 300000, current time
   * 301001 gives a save. A lastUpdate of -1 marks a session that is already saved or was loaded
   * unchanged, and it is skipped.
   */
  public final void checkSession(Session _session) throws Exception
  {
    Object lock = locks.lock(_session.id);
    synchronized (lock)
    {
      try
      {
        super.checkSession(_session);

        // Need to save session
        if (_session.isValid && (save_interval > 0) &&
            (System.currentTimeMillis() > (_session.lastUpdate + save_interval)) &&
            (_session.lastUpdate != -1))
        {
          // lastUpdate is cleared before the write, so a save that throws is not retried on every
          // later check.
          _session.lastUpdate = -1; // If save fails, do not include again.
          _saveSession(_session);
        }
      }
      finally
      {
        locks.unlock(lock);
      }
    }
  }

  /**
   * The memory lookup and the database fallback run under the same lock, so two requests for the
   * same ID cannot both load it from the database.
   */
  public final Session getSession(ServletContextImpl _context,
      String _session_id) throws Exception
  {
    Session session = null;
    Object lock = locks.lock(_session_id);

    synchronized (lock)
    {
      try
      {
        // _getSession puts a session it loads into the context map, so later calls find it in
        // memory through the superclass.
        session = super.getSession(_context, _session_id);

        // SESSION_STORE: Session not in memory so look in PERSISTENT
        // STORAGE
        if (session == null)
          session = _getSession(_context, _session_id);
      }
      finally
      {
        locks.unlock(lock);
      }
    }

    return session;
  }

  /**
   * Loads one session by cookie ID and context ID. Returns null when no row matches, or when the
   * stored session is no longer valid; in that case its rows are deleted and committed.
   */
  private final Session _getSession(ServletContextImpl _context,
      String _session_id) throws Exception
  {
    Session session = null;

    Connection connection = null;
    PreparedStatement pstatement = null;
    Statement statement = null;
    ResultSet resultset = null;

    try
    {
      connection = ConnectionPoolManager.getConnection(connection_pool);
      connection.setAutoCommit(false);
      connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

      statement = connection.createStatement();
      StringBuffer sb = new StringBuffer();
      // getContext yields -1 for an unknown context name, and no Sessions row carries that ID, so
      // such a lookup returns null.
      pstatement = connection.prepareStatement(
          "SELECT ID, Cookie_ID, Creation_Time, Last_Accessed_Time, " +
          "Session_Timeout, Remote_Address, isNew FROM Sessions " +
          "WHERE Cookie_ID = ? AND " + "Context_ID = ?");
      pstatement.setString(1, _session_id);
      pstatement.setInt(2, getContext(connection, _context));

      resultset = pstatement.executeQuery();

      if (resultset.next())
      {
        // The session exists
        int id = resultset.getInt(1);
        session = new Session();
        session.context = _context;
        // -1 marks the loaded copy as matching the database, so checkSession and saveSession skip
        // it until lastUpdate is set again.
        session.lastUpdate = -1;
        session.isValid = true;

        session.id = resultset.getString(2);
        session.creationTime = resultset.getTimestamp(3).getTime();
        session.lastAccessedTime = resultset.getTimestamp(4).getTime();
        // The timeout is kept as a Timestamp column and read back as its millisecond value. A
        // stored 0 is turned into -1, the value the save path writes as a NULL Expires.
        session.sessionTimeout = resultset.getTimestamp(5).getTime();
        if (session.sessionTimeout == 0)
          session.sessionTimeout = -1;

        // The remote address, isNew and the data rows are read only for a valid session. An
        // invalid one goes to the delete branch instead.
        if (session._isValid()) // Check if session is valid
        {
          // Get remote address
          InputStream is = resultset.getBinaryStream(6);
          // The remote address column holds one Java-serialized InetAddress, written by
          // _saveSession with its own ObjectOutputStream.
          ObjectInputStream ois = new ObjectInputStream(is);
          session.remote_address = (InetAddress)ois.readObject();

          session.isNew = resultset.getBoolean(7);

          try
          {
            resultset.close();
            resultset = null;
          }
          catch (Exception ex)
          {}

          sb.setLength(0);
          sb.append("SELECT Data FROM SessionData WHERE Session_ID = ");
          sb.append(id);

          resultset = statement.executeQuery(sb.toString());

          // Each SessionData blob is a separate object stream: a UTF key followed by the
          // serialized value. A new ObjectInputStream per row matches the new ObjectOutputStream
          // per entry in _saveSession.
          while (resultset.next())
          {
            is = resultset.getBinaryStream(1);
            ois = new ObjectInputStream(is);
            String key = ois.readUTF();
            Object value = ois.readObject();
            session._putValue(key, value);
          }

          // Add session
          _context.sessions.put(session.id, session);
        }
        else
        // Session is invalid
        {
          // Deleting and committing here cleans up a stale row found during a lookup. session is
          // nulled in finally so the method returns null whether or not the delete succeeds.
          try
          {
            removeSession(connection, id);
            connection.commit();
            session = null;
          }
          catch (Exception ex)
          {
            connection.rollback();
            throw ex;
          }
          finally
          {
            session = null;
          }
        }
      }
    }
    finally
    {
      if (resultset != null)
        try
        {
          resultset.close();
        }
        catch (Exception ex)
        {}
      if (pstatement != null)
        try
        {
          pstatement.close();
        }
        catch (Exception ex)
        {}
      if (statement != null)
        try
        {
          statement.close();
        }
        catch (Exception ex)
        {}
      if (connection != null)
        try
        {
          connection.close();
        }
        catch (Exception ex)
        {}
    }

    return session;
  }

  /**
   * Inserts the context's Contexts row when getContext reports -1, so later getContext calls
   * return a real ID. A commit is needed only when a row was inserted.
   */
  public final void load(ServletContextImpl _context) throws Exception
  {
    Connection connection = null;

    try
    {
      // Ensure the context exists
      connection = ConnectionPoolManager.getConnection(connection_pool);
      connection.setAutoCommit(false);
      connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

      // The lookup and the insert share one transaction on the same connection, which is rolled
      // back if either throws.
      int context_id = getContext(connection, _context);

      if (context_id == -1) // Context was not added
      {
        PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO Contexts (Name) VALUES (?)");
        try
        {
          insert.setString(1, _context.name);
          insert.executeUpdate();
        }
        finally
        {
          try
          {
            insert.close();
          }
          catch (Exception ex)
          {}
        }
        connection.commit();
      }
    }
    catch (Exception ex)
    {
      if (connection != null)
        connection.rollback();
      throw ex;
    }
    finally
    {
      // Close the connection
      if (connection != null)
        try
        {
          connection.close();
        }
        catch (Exception ex)
        {}
    }

    // A non-persistent store starts each load with no stored sessions for the context. This runs
    // after the connection above is closed, because removeAllSessions borrows its own.
    if (!persistent)
      removeAllSessions(_context);
  }

  /**
   * A persistent store writes every resident session out. A non-persistent one deletes the
   * context's rows instead.
   */
  public final void unload(ServletContextImpl _context) throws Exception
  {
    try
    {
      if (persistent)
        saveAllSessions(_context);
      else
        removeAllSessions(_context);
    }
    finally
    {
      // The superclass unload runs in finally, so in-memory cleanup happens even when the database
      // step throws.
      super.unload(_context);
    }
  }

  /**
   * When save_interval is 0 (always so in distributed mode) or the caller asks for it, the session
   * is written now. Otherwise it waits for the timed save in checkSession.
   */
  public final void saveSession(Session _session, boolean _immediately) throws Exception
  {
    if ((save_interval == 0) || _immediately)
      saveSession(_session);
  }

  /**
   * Takes the session's lock and writes it out only if it is valid and has changed since its last
   * load or save, which lastUpdate != -1 shows.
   */
  private final void saveSession(Session _session) throws Exception
  {
    Object lock = locks.lock(_session.id);
    synchronized (lock)
    {
      try
      {
        // Clearing lastUpdate before the write means a failed save is not repeated until the
        // session is updated again.
        if (_session.isValid() && (_session.lastUpdate != -1))
        {
          _session.lastUpdate = -1; // If save fails, do not include again.
          _saveSession(_session);
        }
      }
      finally
      {
        locks.unlock(lock);
      }
    }
  }

  /**
   * Sessions that cannot be serialized are left untouched in memory. Otherwise the session leaves
   * the context map and is cleared once saved, so the next getSession reloads it from the database;
   * a failed save puts it back in the map with its values.
   */
  private final void _saveSession(Session session) throws Exception
  {
    // Synchronizing on the session itself, as well as on the lock object held by the caller, keeps
    // its values from changing during the serialization below.
    synchronized (session)
    {
      // Check if the session can be serialized
      if (!session.canSerialize())
        return;

      // Remove session from context
      session.context.sessions.remove(session.id);

      Connection connection = null;
      PreparedStatement pstatement = null;
      Statement statement = null;
      ResultSet resultset = null;
      // Set only after the commit, so the finally block clears the session's in-memory values only
      // on a successful save.
      boolean saved = false;

      try
      {
        connection = ConnectionPoolManager.getConnection(connection_pool);
        connection.setAutoCommit(false);
        connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

        int context_id = getContext(connection, session.context);
        int id;

        StringBuffer sb = new StringBuffer();

        pstatement = connection.prepareStatement("SELECT ID FROM Sessions " +
            "WHERE Cookie_ID = ? AND Context_ID = ?");
        pstatement.setString(1, session.id);
        pstatement.setInt(2, context_id);

        statement = connection.createStatement();
        resultset = pstatement.executeQuery();

        // Determine the next step
        // 1. If a record matching the session was retrieved, then its
        // data is replaced and the record is updated.
        // 2. If no record was retrieved, then it should be created from
        // scratch
        if (resultset.next())
        {
          // An existing row keeps its ID and Creation_Time. Its old data rows are deleted and the
          // rest of its columns are overwritten.
          id = resultset.getInt("ID");

          try
          {
            resultset.close();
            resultset = null;
          }
          catch (Exception ex)
          {}

          try
          {
            pstatement.close();
            pstatement = null;
          }
          catch (Exception ex)
          {}

          // Remove old session data
          sb.setLength(0);
          // All old SessionData rows go first, so after the insert loop below the stored keys are
          // exactly the current ones, and a removed attribute does not survive.
          sb.append("DELETE FROM SessionData WHERE Session_ID = ");
          sb.append(id);

          //
          // Remove the session data and update the session record
          //
          statement.executeUpdate(sb.toString());

          // Update the session record
          pstatement = connection.prepareStatement(
              "UPDATE Sessions SET Last_Accessed_Time = ?, " +
              "Session_Timeout = ?, isNew = ?, Remote_Address = ?, " +
              "Expires = ? WHERE ID = ?");

          // Last accessed time
          pstatement.setTimestamp(1, new Timestamp(session.lastAccessedTime));

          // Session timeout
          pstatement.setTimestamp(2, new Timestamp(session.sessionTimeout));

          // isNew
          pstatement.setBoolean(3, session.isNew);

          // Remote Address
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          ObjectOutputStream oos = new ObjectOutputStream(bos);
          oos.writeObject(session.remote_address);
          byte[] array = bos.toByteArray();
          // The address is written through its own ObjectOutputStream, the same format _getSession
          // reads back with a fresh ObjectInputStream.
          pstatement.setBinaryStream(4, new ByteArrayInputStream(array), array.length);

          // Expires
          if (session.sessionTimeout == -1)
            pstatement.setNull(5, Types.TIMESTAMP);
          else
            pstatement.setTimestamp(5, new Timestamp(session.lastAccessedTime +
                session.sessionTimeout));

          // ID
          pstatement.setInt(6, id);

          // Expires, set just above, is NULL for a timeout of -1. Otherwise it is lastAccessedTime
          // + sessionTimeout; for example, a lastAccessedTime of 1000000 and a timeout of 1800000
          // store an expiry of 2800000.
          pstatement.executeUpdate();

          try
          {
            pstatement.close();
            pstatement = null;
          }
          catch (Exception ex)
          {}
        }
        else
        {
          try
          {
            resultset.close();
            resultset = null;
          }
          catch (Exception ex)
          {}

          try
          {
            pstatement.close();
            pstatement = null;
          }
          catch (Exception ex)
          {}

          // Create a brand new session
          pstatement = connection.prepareStatement(
              "INSERT INTO Sessions " +
              "(Context_ID, Cookie_ID, Creation_Time, Last_Accessed_Time, " +
              "Session_Timeout, isNew, Remote_Address, Expires) " +
              "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

          // Context_ID
          pstatement.setInt(1, context_id);

          // Cookie_ID
          pstatement.setString(2, session.id);

          // Creation_Time
          pstatement.setTimestamp(3, new Timestamp(session.creationTime));

          // Last_Accessed_Time
          pstatement.setTimestamp(4, new Timestamp(session.lastAccessedTime));

          // Session_Timeout
          pstatement.setTimestamp(5, new Timestamp(session.sessionTimeout));

          // isNew
          pstatement.setBoolean(6, session.isNew);

          // Remote Address
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          ObjectOutputStream oos = new ObjectOutputStream(bos);
          oos.writeObject(session.remote_address);
          byte[] array = bos.toByteArray();
          pstatement.setBinaryStream(7, new ByteArrayInputStream(array), array.length);

          // Expires
          if (session.sessionTimeout == -1)
            pstatement.setNull(8, Types.TIMESTAMP);
          else
            pstatement.setTimestamp(8, new Timestamp(session.lastAccessedTime +
                session.sessionTimeout));

          pstatement.executeUpdate();

          try
          {
            pstatement.close();
            pstatement = null;
          }
          catch (Exception ex)
          {}

          // Find out what the ID for this entry is
          pstatement = connection.prepareStatement("SELECT ID FROM Sessions " +
              "WHERE Cookie_ID = ? AND Context_ID = ?");
          // The new row's ID is read back by cookie ID and context instead of through generated
          // keys. If the row is not found, the method throws and the whole transaction rolls back.
          pstatement.setString(1, session.id);
          pstatement.setInt(2, context_id);

          resultset = pstatement.executeQuery();

          if (resultset.next())
            id = resultset.getInt("ID");
          else
            throw new Exception(iws.local_strings.getLocalString("err.unable_to_insert_into_table",
                "Sessions", session.context.name, session.id));

          try
          {
            resultset.close();
            resultset = null;
          }
          catch (Exception ex)
          {}

          try
          {
            pstatement.close();
            pstatement = null;
          }
          catch (Exception ex)
          {}
        }

        // Insert session data
        pstatement = connection.prepareStatement(
            "INSERT INTO SessionData " + "(Session_ID, Data) VALUES (?, ?)");

        // One buffer is reused for all entries. bos.reset() empties it, and a new
        // ObjectOutputStream per entry gives each blob its own stream header, one key and one
        // value.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Enumeration e = session.sessionData.keys();

        while (e.hasMoreElements())
        {
          String key = (String)e.nextElement();
          Object value = session.sessionData.get(key);

          pstatement.setInt(1, id);
          bos.reset();
          ObjectOutputStream oos = new ObjectOutputStream(bos);
          oos.writeUTF(key);
          oos.writeObject(value);
          byte[] array = bos.toByteArray();
          pstatement.setBinaryStream(2, new ByteArrayInputStream(array), array.length);
          pstatement.executeUpdate();
        }

        // The session row, its deleted data and the new data rows all commit together, or none of
        // them do.
        connection.commit();
        saved = true;
      }
      catch (Exception ex)
      {
        // On failure the session goes back into the context map with its values, so it is still
        // served from memory; the rollback leaves the database as it was before the save.
        session.context.sessions.put(session.id, session);
        if (connection != null)
          connection.rollback();
        throw ex;
      }
      finally
      {
        try
        {
          if (resultset != null)
            try
            {
              resultset.close();
            }
            catch (Exception ex)
            {}

          if (pstatement != null)
            try
            {
              pstatement.close();
            }
            catch (Exception ex)
            {}

          if (statement != null)
            try
            {
              statement.close();
            }
            catch (Exception ex)
            {}

          if (connection != null)
            try
            {
              connection.close();
            }
            catch (Exception ex)
            {}
        }
        finally
        {
          // Runs after the connection is released, once the session is saved.
          if (saved)
            session._clear();
        }
      }
    }
  }

  /**
   * Removes the session from memory through the superclass and then from the database, both under
   * the session's lock.
   */
  public final void removeSession(Session _session) throws Exception
  {
    Object lock = locks.lock(_session.id);
    synchronized (lock)
    {
      try
      {
        // Remove session from memory
        super.removeSession(_session);

        // Remove session from database
        _removeSession(_session);
      }
      finally
      {
        locks.unlock(lock);
      }
    }
  }

  /**
   * Deletes only the stored rows and leaves the in-memory session in place.
   */
  public final void removeResidentSession(Session _session) throws Exception
  {
    Object lock = locks.lock(_session.id);
    synchronized (lock)
    {
      try
      {
        _removeSession(_session);
      }
      finally
      {
        locks.unlock(lock);
      }
    }
  }

  /**
   * Finds the session's row by cookie ID and context ID and deletes it with its data. When no row
   * matches, the commit just ends an empty transaction.
   */
  protected final void _removeSession(Session _session) throws Exception
  {
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet resultset = null;

    try
    {
      connection = ConnectionPoolManager.getConnection(connection_pool);
      connection.setAutoCommit(false);
      connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

      int context_id = getContext(connection, _session.context);
      statement = connection.prepareStatement("SELECT ID FROM Sessions " +
          "WHERE Cookie_ID = ? AND Context_ID = ?");
      statement.setString(1, _session.id);
      statement.setInt(2, context_id);

      resultset = statement.executeQuery();

      if (resultset.next())
      {
        int id = resultset.getInt("ID");

        // Remove the session
        removeSession(connection, id);
      }

      connection.commit();
    }
    catch (Exception ex)
    {
      if (connection != null)
        connection.rollback();
      throw ex;
    }
    finally
    {
      if (resultset != null)
        try
        {
          resultset.close();
        }
        catch (Exception ex)
        {}

      if (statement != null)
        try
        {
          statement.close();
        }
        catch (Exception ex)
        {}

      if (connection != null)
        try
        {
          connection.close();
        }
        catch (Exception ex)
        {}
    }
  }

  /**
   * Deletes by numeric row ID and does not commit. Every caller commits or rolls back on the
   * connection it passes in.
   */
  private final void removeSession(Connection connection,
      int session_id) throws Exception
  {
    StringBuffer sb = new StringBuffer();
    sb.append("DELETE FROM SessionData WHERE Session_ID = ");
    sb.append(session_id);

    // SessionData rows go first, so no data row is left pointing at a Sessions ID that has already
    // been removed.
    executeUpdate(connection, sb.toString());

    sb.setLength(0);
    sb.append("DELETE FROM Sessions WHERE ID = ");
    sb.append(session_id);

    executeUpdate(connection, sb.toString());
  }

  /*
   * Saves all the session currently resident in memory
   */
  private final void saveAllSessions(ServletContextImpl _context) throws Exception
  {
    // Save sessions
    Enumeration e = _context.sessions.elements();
    // saveSession takes each session's own lock, and sessions that are invalid or unchanged are
    // skipped.
    while (e.hasMoreElements())
    {
      Session session = (Session)e.nextElement();
      saveSession(session);
    }
  }

  /*
   * Removes all the sessions of the context from the database
   */
  private final void removeAllSessions(ServletContextImpl _context) throws Exception
  {
    // All of the context's rows, expired or not, are deleted in one transaction that is committed
    // only after every row is gone.
    Connection connection = null;
    Statement statement = null;
    ResultSet resultset = null;

    try
    {
      connection = ConnectionPoolManager.getConnection(connection_pool);
      connection.setAutoCommit(false);
      connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

      // Get context ID
      int context_id = getContext(connection, _context);

      statement = connection.createStatement();
      StringBuffer sb = new StringBuffer("SELECT ID, Cookie_ID FROM Sessions " +
          "WHERE Context_ID = ");
      sb.append(context_id);

      resultset = statement.executeQuery(sb.toString());

      // Remove sessions
      while (resultset.next())
      {
        int id = resultset.getInt(1);
        String session_id = resultset.getString(2);

        // Lock this session and remove it
        Object lock = locks.lock(session_id);
        synchronized (lock)
        {
          try
          {
            removeSession(connection, id);
          }
          finally
          {
            locks.unlock(lock);
          }
        }
      }

      connection.commit();
    }
    catch (Exception ex)
    {
      if (connection != null)
        connection.rollback();
      throw ex;
    }
    finally
    {
      if (resultset != null)
        try
        {
          resultset.close();
        }
        catch (Exception ex)
        {}
      if (statement != null)
        try
        {
          statement.close();
        }
        catch (Exception ex)
        {}
      if (connection != null)
        try
        {
          connection.close();
        }
        catch (Exception ex)
        {}
    }
  }

  /**
   * Returns the JDBC update count. The statement is closed in finally whether or not the update
   * throws.
   */
  private final int executeUpdate(Connection _connection, String _query) throws Exception
  {
    Statement stmt = null;

    try
    {
      stmt = _connection.createStatement();
      return stmt.executeUpdate(_query);
    }
    finally
    {
      if (stmt != null)
        try
        {
          stmt.close();
        }
        catch (Exception ex)
        {}
    }
  }

  /**
   * Returns the ID of the context or -1 if it is not available.
   */
  private final int getContext(Connection _connection,
      ServletContextImpl _context) throws Exception
  {
    // Looks up the context by name on the caller's connection, which keeps it inside that caller's
    // transaction.
    PreparedStatement statement = null;
    ResultSet resultset = null;

    try
    {
      statement = _connection.prepareStatement("SELECT ID FROM Contexts " + "WHERE Name = ?");
      statement.setString(1, _context.name);

      resultset = statement.executeQuery();

      if (resultset.next())
        return resultset.getInt(1);

      return -1;
    }
    finally
    {
      if (resultset != null)
        try
        {
          resultset.close();
        }
        catch (Exception ex)
        {}
      if (statement != null)
        try
        {
          statement.close();
        }
        catch (Exception ex)
        {}
    }
  }

  /**
   * Reports the "distributed" setting read by init.
   */
  public final boolean isDistributed()
  {
    return distributed;
  }
}
