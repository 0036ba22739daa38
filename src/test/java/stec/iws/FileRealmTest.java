/*
 * Runs the shared realm checks against FileRealm by writing the fixture of RealmTests into
 * users.ini, groups.ini and acl.ini in the server's copy of config before it starts.
 */
package stec.iws;

import java.nio.file.Files;

import org.junit.BeforeClass;

/**
 * FileRealm: the users, the group and the ACLs in users.ini, groups.ini and
 * acl.ini.
 */
public class FileRealmTest extends RealmTests {
  @BeforeClass
  public static void start() throws Exception {
    server = newServer("stec.iws.FileRealm");
    for (String file : new String[] { "users.ini", "groups.ini", "acl.ini" }) {
      // Removes the shipped files so that only the fixture's entries remain, since set keeps all
      // lines except the one of its key.
      Files.deleteIfExists(server.basedir.resolve("config").resolve(file));
    }
    for (String[] user : USERS) server.set("users.ini", user[0], user[1]);
    // The member names are joined with ", ", e.g. "staff=carol".
    server.set("groups.ini", "staff", String.join(", ", STAFF));
    for (String[] acl : ACLS) server.set("acl.ini", acl[0], acl[1]);
    server.start();
  }
}
