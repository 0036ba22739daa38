package stec.iws;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;

/**
 * PosRealm: the users, the group and the ACLs in the object stores
 * databases/users.store, groups.store and acls.store, written before the
 * start; the realm creates the other stores.
 */
public class PosRealmTest extends RealmTests {
  @BeforeClass
  public static void start() throws Exception {
    server = newServer("stec.iws.PosRealm");
    // The shipped base may have no databases directory.
    Path databases = Files.createDirectories(server.basedir.resolve("databases"));
    StringBuilder users = new StringBuilder(), acls = new StringBuilder();
    // One name=value line for each user.
    for (String[] user : USERS) users.append(user[0]).append('=').append(user[1]).append('\n');
    for (String[] acl : ACLS) acls.append(acl[0]).append('=').append(acl[1]).append('\n');
    Files.writeString(databases.resolve("users.store"), users, StandardCharsets.UTF_8);
    // writeString writes UTF-8 even without a charset.
    Files.writeString(databases.resolve("groups.store"), "staff=" + String.join(", ", STAFF) + "\n");
    Files.writeString(databases.resolve("acls.store"), acls, StandardCharsets.UTF_8);
    // The stores must exist before the realm reads them.
    server.start();
  }
}
