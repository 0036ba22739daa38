package stec.sql;

import java.io.FileNotFoundException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import stec.iws.Constants;
import stec.iws.Utils;

/**
 * The named pools of database connections, read from dbpools.ini
 * ({@link Constants#CONNECTION_POOLS_CONFIG_FILE}) in the config directory, one a line:
 * <code>NAME=driver=CLASS&amp;url=JDBC-URL&amp;user=USER&amp;password=PASSWORD&amp;size=N</code>.
 * A pool opens at most size connections (default {@link Constants#DEFAULT_CONNECTION_POOL_SIZE})
 * and keeps those given back for the next caller.
 */
public final class ConnectionPoolManager
{
  private static Hashtable pools = new Hashtable();

  /**
   * Reads dbpools.ini again and tells whether it names the pool. The session store asks at each
   * start of the server, so a restart takes the file as it is then; the former pools are closed.
   */
  public static final synchronized boolean containsConnectionPool(String name) throws Exception
  {
    Hashtable ht;
    try
    {
      ht = Utils.getConfig(Constants.CONNECTION_POOLS_CONFIG_FILE);
    }
    catch (FileNotFoundException ex)
    {
      ht = new Hashtable();
    }
    // The new pools are built before any old one is closed. A bad driver class or a size that is
    // not a number throws here and leaves the former pools open and in use.
    Hashtable tpools = new Hashtable();
    Enumeration e = ht.keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      tpools.put(key, new Pool(Utils.parseParameters((String)ht.get(key))));
    }
    // Closing an old pool closes only its idle connections. Lent ones are closed as they come
    // back, because the pool is then marked closed.
    e = pools.elements();
    while (e.hasMoreElements())
      ((Pool)e.nextElement()).close();
    pools = tpools;
    return pools.containsKey(name);
  }

  /**
   * Lends a connection of the pool, waiting while all its connections are lent.
   */
  public static final Connection getConnection(String name) throws Exception
  {
    Pool pool = (Pool)pools.get(name);
    if (pool == null)
      throw new SQLException("Connection pool " + name + " does not exist.");
    return pool.getConnection();
  }

  static final class Pool
  {
    private String url;
    private Properties info = new Properties();
    private int size = Constants.DEFAULT_CONNECTION_POOL_SIZE;
    private Vector idle = new Vector();
    private int open = 0;
    private boolean closed = false;

    Pool(Hashtable _parameters) throws Exception
    {
      String driver = getParameter(_parameters, "driver");
      if (driver != null)
        Class.forName(driver);
      url = getParameter(_parameters, "url");
      String value = getParameter(_parameters, "user");
      if (value != null)
        info.put("user", value);
      value = getParameter(_parameters, "password");
      if (value != null)
        info.put("password", value);
      value = getParameter(_parameters, "size");
      if (value != null)
        size = Integer.parseInt(value);
    }

    private static String getParameter(Hashtable _parameters, String name)
    {
      Object obj = _parameters.get(name);
      // Each parameter maps to an array of values; a name given twice counts with its first value
      // only.
      return (obj == null) ? null : ((String[])obj)[0];
    }

    final synchronized Connection getConnection() throws Exception
    {
      // This is a loop, not an if: a woken thread must check again, since a wait can end without a
      // notify.
      while (idle.isEmpty() && open >= size)
        wait();
      if (!idle.isEmpty())
      {
        // The connection given back last is lent first.
        Connection connection = (Connection)idle.lastElement();
        idle.removeElementAt(idle.size() - 1);
        return connection;
      }
      // If the driver throws, open is not raised, so a failed attempt uses no slot of size.
      Connection connection = new Connection(DriverManager.getConnection(url, info), this);
      open++;
      return connection;
    }

    /**
     * Keeps a connection given back, its open transaction (if any) rolled back, or closes it when
     * the pool is closed or the connection broke.
     */
    final synchronized void release(Connection connection)
    {
      // broken starts true, so a SQLException from getAutoCommit, rollback or isClosed drops the
      // connection instead of keeping it.
      boolean broken = true;
      try
      {
        if (!connection.connection.getAutoCommit())
          connection.connection.rollback();
        broken = connection.connection.isClosed();
      }
      catch (SQLException ex)
      {}
      if (closed || broken)
      {
        open--;
        try
        {
          connection.connection.close();
        }
        catch (SQLException ex)
        {}
      }
      else
        idle.addElement(connection);
      // Either an idle connection or a free slot now exists, so one waiting thread may go on.
      notify();
    }

    final synchronized void close()
    {
      closed = true;
      Enumeration e = idle.elements();
      while (e.hasMoreElements())
        try
        {
          ((Connection)e.nextElement()).connection.close();
        }
        catch (SQLException ex)
        {}
      // open counts lent and idle connections together. Only the idle ones are taken off here;
      // each lent one is taken off when released.
      open -= idle.size();
      idle.removeAllElements();
    }
  }
}
