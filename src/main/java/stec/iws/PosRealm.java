package stec.iws;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Principal;
import java.util.Hashtable;

import stec.lang.DString;
import stec.pos.ObjectStoreEnumeration;
import stec.xpos.ObjectStore;
import stec.xpos.ObjectStoreReference;

/**
 * This is an implementation of Realm based on object stores,
 * including host based access control.
 * <br>Init parameters:
 * <ul>
 * <li><b>acls_store</b>: <i>optional</i> name of the ACL store; default ./databases/acls.store</li>
 * <li><b>acls_capacity</b>: <i>optional</i> capacity of the ACL store; default 1024</li>
 * <li><b>groups_store</b>: <i>optional</i> name of the groups store; default ./databases/groups.store</li>
 * <li><b>groups_capacity</b>: <i>optional</i> capacity of the groups store; default 1024</li>
 * <li><b>computers_store</b>: <i>optional</i> name of the computers store; default ./databases/computers.store</li>
 * <li><b>computers_capacity</b>: <i>optional</i> capacity of the computers store; default 1024</li>
 * <li><b>rights_store</b>: <i>optional</i> name of the rights store; default ./databases/rights.store</li>
 * <li><b>rights_capacity</b>: <i>optional</i> capacity of the rights store; default 16</li>
 * <li><b>users_store</b>: <i>optional</i> name of the users store; default ./databases/users.store</li>
 * <li><b>users_capacity</b>: <i>optional</i> capacity of the users store; default 1024</li>
 * </ul>
 * <br>Missing stores are created empty; their content must be maintained
 * by a separate administration application.
 * <br>The ACL store keys are of the form "type.name", where type is one of
 * "user", "group", "hostname", "ip_address" or "ip_range". The associated
 * value is a comma separated string of methods, i.e. "GET, HEAD", or star
 * (all methods).
 * <br>The groups store keys are group names, the values are comma separated
 * strings containing usernames.
 * <br>The users store keys are usernames, the values are the passwords.
 * <br>A user is granted access if the username and password match the
 * users store, and the first ACL that applies to the user (either a user
 * ACL with the same username or a group ACL of a group containing the user)
 * lists the requested method. A computer is granted access if the first
 * ACL matching its host name, IP address or IP range lists the requested
 * method.
 */
public final class PosRealm
  extends Realm
{
  /**
   * The base directory where object store files are found.
   */
  private static final String BASEDIR = "./databases";
  
  /**
   * The ACLs object store name.
   */
  private String acls_object_store;

  /**
   * The users object store name.
   */
  private String users_object_store;

  /**
   * The groups object store name.
   */
  private String groups_object_store;

  /**
   * The computers object store name.
   */
  private String computers_object_store;

  /**
   * The users rights object store name.
   */
  private String rights_object_store;

  /**
   * Initializes the object. All parameters are optional. If a parameter
   * is missing a default value is used.
   * @param _parameters the init parameters
   * @exception Exception on error
   */
  @Override
  public final void init(Hashtable _parameters)
                  throws Exception {
    // This method only makes sure the stores exist and records their absolute paths. Every check
    // below opens and closes the store it needs.
    super.init(_parameters);
    Object value = _parameters.get("acls_store");
    if (value == null) acls_object_store = Utils.concatPaths(BASEDIR, "/acls.store");
    else acls_object_store = ((String [])value)[0];
    acls_object_store = Utils.getAbsolutePath(acls_object_store);
    // The capacity parameter only takes effect when the store is first created.
    if (ObjectStore.exists(acls_object_store) == false) {
      value = _parameters.get("acls_capacity");
      long capacity;
      if (value == null) capacity = 1024;
      else {
        // A value that is not a number throws NumberFormatException, and init fails.
        capacity = Long.parseLong(((String [])value)[0]);
        if (capacity < 1) throw new IllegalArgumentException("acls_capacity must be at least 1: " + capacity);
      }
      ObjectStore.create(
          acls_object_store,
          capacity,
          -1,
          -1,
          -1,
          16,
          16,
          false
        );
    }
    value = _parameters.get("groups_store");
    if (value == null) groups_object_store = Utils.concatPaths(BASEDIR, "/groups.store");
    else groups_object_store = ((String [])value)[0];
    groups_object_store = Utils.getAbsolutePath(groups_object_store);
    if (ObjectStore.exists(groups_object_store) == false) {
      value = _parameters.get("groups_capacity");
      long capacity;
      if (value == null) capacity = 1024;
      else {
        capacity = Long.parseLong(((String [])value)[0]);
        if (capacity < 1) throw new IllegalArgumentException("groups_capacity must be at least 1: " + capacity);
      }
      ObjectStore.create(
          groups_object_store,
          capacity,
          -1,
          -1,
          -1,
          16,
          16,
          false
        );
    }
    value = _parameters.get("computers_store");
    if (value == null) computers_object_store = Utils.concatPaths(BASEDIR, "/computers.store");
    else computers_object_store = ((String [])value)[0];
    computers_object_store = Utils.getAbsolutePath(computers_object_store);
    if (ObjectStore.exists(computers_object_store) == false) {
      value = _parameters.get("computers_capacity");
      long capacity;
      if (value == null) capacity = 1024;
      else {
        capacity = Long.parseLong(((String [])value)[0]);
        if (capacity < 1) throw new IllegalArgumentException("computers_capacity must be at least 1: " + capacity);
      }
      ObjectStore.create(
          computers_object_store,
          capacity,
          -1,
          -1,
          -1,
          32,
          16,
          false
        );
    }
    value = _parameters.get("rights_store");
    if (value == null) rights_object_store = Utils.concatPaths(BASEDIR, "/rights.store");
    else rights_object_store = ((String [])value)[0];
    rights_object_store = Utils.getAbsolutePath(rights_object_store);
    if (ObjectStore.exists(rights_object_store) == false) {
      value = _parameters.get("rights_capacity");
      long capacity;
      // The rights store has a smaller default capacity than the other stores.
      if (value == null) capacity = 16;
      else {
        capacity = Long.parseLong(((String [])value)[0]);
        if (capacity < 1) throw new IllegalArgumentException("rights_capacity must be at least 1: " + capacity);
      }
      ObjectStore.create(
          rights_object_store,
          capacity,
          -1,
          -1,
          -1,
          8,
          1,
          false
        );
    }
    value = _parameters.get("users_store");
    if (value == null) users_object_store = Utils.concatPaths(BASEDIR, "/users.store");
    else users_object_store = ((String [])value)[0];
    users_object_store = Utils.getAbsolutePath(users_object_store);
    if (ObjectStore.exists(users_object_store) == false) {
      value = _parameters.get("users_capacity");
      long capacity;
      if (value == null) capacity = 1024;
      else {
        capacity = Long.parseLong(((String [])value)[0]);
        if (capacity < 1) throw new IllegalArgumentException("users_capacity must be at least 1: " + capacity);
      }
      ObjectStore.create(
          users_object_store,
          capacity,
          -1,
          -1,
          -1,
          16,
          16,
          false
        );
    }
  }

  /**
   * Authenticates the ACL and the user by checking the username and password
   * together with the groups in which the user must be included and the
   * rights of the ACL, which must match the method of the requested
   * object.
   * @param _acls the ACLs, comma separated
   * @param _username the username
   * @param _password the password
   * @param _method the HTTP method name, i.e. GET
   * @return true if authenticated, false otherwise
   * @exception Exception if an error occurred
   */
  @Override
  public final boolean authenticateUser(
    String _acls,
    String _username,
    String _password,
    String _method
  )
  throws Exception {
    //  Check if we have a valid user first.
    if (isValid(_username, _password) == false) return false;
    //  If current user is valid we must continue checking the ACL rights.
    int dcount = DString.dcount(_acls, ",");
    // The ACLs are tried in the order given. The first one that applies decides, so a later ACL
    // cannot turn a denial into access.
    for (int i = 0; i < dcount; i++) {
      String acl = DString.extract(_acls, ",", i).trim();
      // A null result means this ACL does not apply to the user, and the next one is tried.
      String rights = checkACL(acl, _username);
      //  Now we have actual rights.
      if (rights != null) return canAccess(rights, _method);
    }
    //  No ACL applies to the user.
    return false;
  }
  
  /**
   * Checks if the specified username and password is valid.
   */
  private final boolean isValid(String _username, String _password)
                 throws FileNotFoundException, IOException {
    // The password comparison is exact and case-sensitive. A null password throws
    // NullPointerException when the user exists.
    ObjectStoreReference reference = ObjectStore.open(users_object_store, false);
    try {
      //  Read the password for this user.
      Object value = reference.get(_username);
      //  User does exist if value != null.
      if (value == null) return false;
      //  Now compare password with actual password supplied for this user.
      if (_password.equals((String)value)) return true;
      else return false;
    }
    finally {
      // The store is closed on every path, including the early returns inside the try block.
      reference.close();
    }
  }
  
  /**
   * Checks the method against the supplied rights.
   */
  private final boolean canAccess(String _rights, String _method) {
    //  First get number of rights.
    int dcount = DString.dcount(_rights, ",");
    // For example, the rights "GET, HEAD" with the method "head" give true, because entries are
    // trimmed and compared ignoring case. "*" grants every method.
    for (int i = 0; i < dcount; i++) {
      String right = DString.extract(_rights, ",", i).trim();
      if (right.equals("*") || right.equalsIgnoreCase(_method)) return true;
    }
    return false;
  }
  
  /**
   * Checks the specified ACL against the supplied username and
   * returns the rights of the ACL, or null if it does not apply.
   */
  private final String checkACL(String _acl, String _username)
                 throws FileNotFoundException, IOException {
    //  Extract the type and the name from the ACL.
    int loc = _acl.indexOf('.');
    // Each ACL must contain a '.'. Without one, indexOf returns -1 and substring throws. Only the
    // first '.' splits the type from the name.
    String type = _acl.substring(0, loc);
    String name = _acl.substring(loc + 1);
    // The key comparison below is exact, so the type prefix and the name must match the stored key
    // case for case.
    ObjectStoreReference reference = ObjectStore.open(acls_object_store, false);
    try {
      //  Now scan all tuples in the ACLs database and compare tuple
      // keys with supplied ACL.
      ObjectStoreEnumeration items = reference.keys();
      // This is a linear scan over all keys, so its cost grows with the size of the ACL store on
      // every check.
      while (items.hasMoreElements() == true) {
        String key = (String)items.nextElement();
        //  The key MUST match, note that the key also contains the ACL type!
        if (key.equals(_acl) == true) {
          //  Behavior depends on the type of ACL.
          if (type.equals("group") == true) {
            //  Now check if we have the actual user in the specified group.
            if (checkGroup(name, _username) == true) return (String)reference.get(key);
          }
          //  If user acl, this must match the actual username.
          else if (type.equals("user") && name.equals(_username) == true) return (String)reference.get(key);
          // Keys are unique, so after the matching key the scan stops. A group ACL without the
          // user, a user ACL for another name, or any other type all give null.
          break;
        }
      }
    }
    finally {
      reference.close();
    }
    //  User did not match ACL!
    return null;
  }
  
  /**
   * Checks if the username is mentioned in the comma separated
   * inner content of the group.
   */
  @Override
  public final boolean checkGroup(String _groupname, String _username)
          throws FileNotFoundException, IOException {
    //  Now scan groups database and use the group name as key.
    ObjectStoreReference reference = ObjectStore.open(groups_object_store, false);
    try {
      // A missing group gives false. Members are trimmed and compared case-sensitively against the
      // username.
      Object value = reference.get(_groupname);
      //  Key must exist.
      if (value != null) {
        //  Get number of usernames in group.
        int dcount = DString.dcount((String)value, ",");
        //  Scan all users.
        for (int j = 0; j < dcount; j++) {
          //  Get one username.
          String username = DString.extract((String)value, ",", j).trim();
          //  If the same:
          if (username.equals(_username) == true) return true;
        }
      }
    }
    finally {
      reference.close();
    }
    //  Not found, return false.
    return false;
  }
  
  
  /**
   * Authenticates the ACL and the computer by checking the host name,
   * IP address or IP range of the ACL and the rights of the ACL, which
   * must match the method of the requested object.
   * @param _acls the ACLs, comma separated
   * @param _hostname the computer host name
   * @param _ip_address the computer IP address
   * @param _method the HTTP method name, i.e. GET
   * @return true if authenticated, false otherwise
   * @exception Exception if an error occurred
   */
  @Override
  public final boolean authenticateComputer(
    String _acls,
    String _hostname,
    String _ip_address,
    String _method
  )
  throws Exception {
    //  Find the first ACL that applies to the computer.
    int dcount = DString.dcount(_acls, ",");
    // The first ACL that matches the host name, the address or the range decides, whether it
    // allows the method or not.
    for (int i = 0; i < dcount; i++) {
      String acl = DString.extract(_acls, ",", i).trim();
      // ACLs of other types, such as user or group, return null here and are skipped.
      String rights = checkACL(acl, _hostname, _ip_address);
      //  Now we have actual rights.
      if (rights != null) {
        //  Check if we can access the resource using the specified method.
        if (canAccess(rights, _method)) return true;
        else return false;
      }
    }
    // Computer does not have access!
    return false;
  }
  
  /**
   * Checks the specified ACL against the supplied hostname and IP address.
   */
  private final String checkACL(String _acl, String _hostname, String _ip_address)
                 throws Exception
  {
    //  Extract the type and the value from the ACL.
    int loc = _acl.indexOf('.');
    // As with user ACLs, an ACL without a '.' makes substring throw.
    String type = _acl.substring(0, loc);
    String value = _acl.substring(loc + 1);
    // The type and the value are tested before the store is opened, so non-matching ACLs cost no
    // store access. These comparisons ignore case, but the key lookup below does not.
    if (type.equalsIgnoreCase("hostname") == true) {
      if (value.equalsIgnoreCase(_hostname) == false) return null;
    }
    else if (type.equalsIgnoreCase("ip_address") == true) {
      if (value.equalsIgnoreCase(_ip_address) == false) return null;
    }
    else if (type.equalsIgnoreCase("ip_range") == true) {
      if (checkRange(value, _ip_address) == false) return null;
    }
    else return null;
    // The ACL matched this computer, but it grants nothing unless its exact text is also a key in
    // the store.
    ObjectStoreReference reference = ObjectStore.open(acls_object_store, false);
    try {
      //  Now scan all tuples in the ACLs store and compare tuple
      // keys with supplied ACL.
      ObjectStoreEnumeration items = reference.keys();
      while (items.hasMoreElements() == true) {
        String key = (String)items.nextElement();
        //  The key MUST match, note that the key also contains the ACL type!
        if (key.equals(_acl) == true) {
          //  We have a matching key, return the associated value.
          return (String)reference.get(key);
        }
      }
    }
    finally {
      reference.close();
    }
    //  Computer did not match ACL!
    return null;
  }

  /**
   * Returns the principal associated with the specified
   * username.
   * @param _username the username
   * @return the user principal
   */
  @Override
  public final Principal getPrincipal(String _username) {
    // A new principal is built for any name, without looking it up in the users store.
    return new PrincipalImpl(_username);
  }
}
