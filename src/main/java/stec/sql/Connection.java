package stec.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A database connection lent by a pool of {@link ConnectionPoolManager}.
 * close() gives it back to its pool instead of closing it.
 */
public final class Connection
{
  /**
   * The wrapped JDBC connection; Pool.release and Pool.close work on it directly, past this
   * wrapper.
   */
  protected java.sql.Connection connection;
  private ConnectionPoolManager.Pool pool;

  Connection(java.sql.Connection _connection, ConnectionPoolManager.Pool _pool)
  {
    connection = _connection;
    pool = _pool;
  }

  public final void setAutoCommit(boolean autoCommit) throws SQLException
  {
    connection.setAutoCommit(autoCommit);
  }

  public final void setTransactionIsolation(int level) throws SQLException
  {
    connection.setTransactionIsolation(level);
  }

  public final Statement createStatement() throws SQLException
  {
    return connection.createStatement();
  }

  public final PreparedStatement prepareStatement(String sql) throws SQLException
  {
    return connection.prepareStatement(sql);
  }

  public final void commit() throws SQLException
  {
    connection.commit();
  }

  public final void rollback() throws SQLException
  {
    connection.rollback();
  }

  /**
   * Gives the connection back to its pool.
   */
  public final void close()
  {
    // The JDBC connection stays open and waits for the next caller, unless the pool has been
    // closed or the connection broke.
    pool.release(this);
  }
}
