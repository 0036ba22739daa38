/*
 * Runs the shared realm checks of RealmTests against a DatabaseRealm backed by PostgreSQL. Before
 * the server process starts, start() rewrites the user, group and ACL rows through JDBC so each
 * run begins from the same fixture. Deleting a row by name before inserting it lets the class run
 * again on the same database. update binds its values, in order, as string parameters.
 */
package stec.iws;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;

/**
 * DatabaseRealm: the users, the group and the ACLs in the tables of
 * config/realm.sql in PostgreSQL (database iws, see .ci/postgres).
 */
public class DatabaseRealmTest extends RealmTests {
  private static final String URL = "jdbc:postgresql://127.0.0.1:5432/iws";

  @BeforeClass
  public static void start() throws Exception {
    // The driver, URL and credentials reach the realm as query parameters after the class name in
    // realms.ini; newServer only writes the configuration, and the process is started at the end.
    server = newServer("stec.iws.DatabaseRealm?driver=org.postgresql.Driver&url=" + URL + "&user=iws&password=iws");
    try (Connection connection = DriverManager.getConnection(URL, "iws", "iws")) {
      for (String[] user : USERS) {
        update(connection, "DELETE FROM Users WHERE Username = ?", user[0]);
        update(connection, "INSERT INTO Users (Username, Password) VALUES (?, ?)", user[0], user[1]);
      }
      update(connection, "DELETE FROM Groups WHERE Groupname = ?", "staff");
      update(connection, "INSERT INTO Groups (Groupname) VALUES (?)", "staff");
      for (String member : STAFF) {
        // Links the group and the member by name through a join, so both rows must already exist;
        // a name that matches no row inserts nothing.
        update(connection, "INSERT INTO GroupMembers SELECT g.ID, u.ID FROM Groups g, Users u"
               + " WHERE g.Groupname = ? AND u.Username = ?", "staff", member);
      }
      for (String[] acl : ACLS) {
        update(connection, "DELETE FROM Select_ACL WHERE ACL = ?", acl[0]);
        update(connection, "INSERT INTO Select_ACL (ACL) VALUES (?)", acl[0]);
        // The rights row takes the ID of the ACL row just inserted, so this insert must follow the
        // one above.
        update(connection, "INSERT INTO Select_ACLRights SELECT ID, ? FROM Select_ACL WHERE ACL = ?", acl[1], acl[0]);
      }
    }
    // Started only after every row is in place, so the realm sees the complete fixture.
    server.start();
  }

  private static void update(Connection connection, String sql, String... values) throws Exception {
    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) stmt.setString(i + 1, values[i]);
      stmt.executeUpdate();
    }
  }
}
