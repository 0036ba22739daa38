package stec.iws;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

import stec.lang.DString;

/**
 * Class <b>FileRealm</b> extends the class <b>Realm</b>
 * implementing an authentication subsystem.<br>
 * It is initialized by three files. The file locations
 * are common to all File Realm instances. Users and
 * groups depicted in these files are the same and available
 * to all servlet contexts using realm.
 *
 * @see stec.iws.Realm
 * @see stec.iws.iws
 */
public final class FileRealm extends Realm
{
   /**
    * Class used to store an access control
    * list entry
    */
  final class ACL
  {
    String key;
    String rights;
  }

  /** hashtable of all currently
    * registered users
    */
  private Hashtable users;

  /** hashtable of all currently
    * registered usergroups
    */
  private Hashtable groups;

  /** Array holding all defined ACL entries
    * used by this realm
    */
   private ACL[] acls;

  /** Initializes this object
   *
   */
  @SuppressWarnings("unchecked")
  @Override
  public final void init(Hashtable init_parameters) throws Exception {
    super.init(init_parameters);
    // All three files are read from the working directory and shared by every instance. users maps
    // name to password, and groups maps a group to a comma-separated list of user names.
    users = Utils.getConfig("./users.ini");
    groups = Utils.getConfig("./groups.ini");
    Hashtable ht = Utils.getConfig("./acl.ini");

    // acl.ini keys have the form type.name, such as group.x or user.y, and each value is a
    // comma-separated list of methods or "*".
    acls = new ACL[ht.size()];

    int index = 0;
    ACL acl;
    for (Enumeration e = ht.keys(); e.hasMoreElements();) {
      acl = new ACL();
      acl.key = (String)e.nextElement();
      acl.rights = (String)ht.get(acl.key);
      acls[index++] = acl;
    }
  }

  /** checks whether the user with the given username
    * should have permission to access this realm
    */
  @Override
  public final boolean authenticateUser(String _acls, String _username, String _password, String _method) throws Exception {
    if (!isValid(_username, _password)) {
      return false;
    } else {
      // ACL names are trimmed around the commas.
      int count = DString.dcount(_acls, ',');
      String acl, rights;
      for (int i = 0; i < count; ++i) {
        acl = DString.extract(_acls, ',', i).trim();
        rights = checkACL(acl, _username);
        if (rights != null) {
          return canAccess(rights, _method);
        }
      }
      return false;
    }
  }

  private final boolean isValid(String _username, String _password) {
    Object obj = users.get(_username);
    if (obj == null) {
      return false;
    }
    if (!_password.equals(obj)) {
      return false;
    }
    return true;
  }

  /**
   * "*" allows any method. Other entries match the method ignoring case.
   */
  private final boolean canAccess(String _rights, String _method) {
    int count = DString.dcount(_rights,',');
    String right;
    for (int i = 0; i < count; ++i){
      right = DString.extract(_rights, ',', i).trim();
      if (right.equals("*") || right.equalsIgnoreCase(_method)) {
        return true;
      }
    }

    return false;
  }

  /**
   * _acl must contain a '.', or substring throws. The key must match an acl.ini entry exactly.
   * Here "group" and "user" are case-sensitive, unlike the computer check.
   */
  private final String checkACL(String _acl, String _username) throws Exception {
    ACL acl;
    int offset = _acl.indexOf('.');
    String type = _acl.substring(0, offset), name = _acl.substring(offset+1);
    for (int i = 0, count = acls.length; i < count; i++) {
      acl = acls[i];
      if (acl.key.equals(_acl)) {
        if (type.equals("group")) {
          if(checkGroup(name, _username)) {
            return acl.rights;
          } else {
            return null;
          }
        } else if (type.equals("user")){
          if (name.equals(_username)) {
            return acl.rights;
          } else {
            return null;
          }
        } else {
           return null;
        }
      }
    }
    return null;
  }

  /** checks whether the user with the specified username
    * is a member of the specified group
    */
  @Override
  public final boolean checkGroup(String _groupname, String _username) throws Exception {
    Object obj = groups.get(_groupname);
    if (obj == null) {
      return false;
    }

    String usernames;
    usernames = (String)obj;
    int count = DString.dcount(usernames,',');
    String username;
    for (int i = 0; i < count; ++i){
      username = DString.extract(usernames, ',', i).trim();
      if (username.equals(_username)){
        return true;
      }
    }

    return false;
  }

  @Override
  public final boolean authenticateComputer(String _acls, String _hostname, String _ip_address, String _method) throws Exception {
    String acl, rights;
    int count = DString.dcount(_acls, ',');
    for (int i = 0; i < count; ++i) {
      acl = DString.extract(_acls, ',', i).trim();
      rights = checkACL(acl, _hostname, _ip_address);
      if (rights != null) {
        if (canAccess(rights, _method)) {
          return true;
        } else {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * The type is matched ignoring case, and hostname and address values ignoring case too. Even
   * when the caller matches, the ACL still needs an exact entry in acl.ini to grant anything.
   */
  private final String checkACL(String _acl, String _hostname, String _ip_address) throws Exception{
    int offset = _acl.indexOf('.');
    String type = _acl.substring(0, offset), value = _acl.substring(offset+1);
    if (type.equalsIgnoreCase("hostname")) {
      if (!value.equalsIgnoreCase(_hostname)) {
        return null;
      }
    } else if (type.equalsIgnoreCase("ip_address")) {
      if (!value.equalsIgnoreCase(_ip_address)) {
        return null;
      }
    } else if (type.equalsIgnoreCase("ip_range")) {
      if (!checkRange(value, _ip_address)) {
        return null;
      }
    } else {
      return null;
    }

    ACL acl;
    for (int i = 0, count = acls.length; i < count; i++) {
      acl = acls[i];
      if (acl.key.equals(_acl)) {
        return acl.rights;
      }
    }

    return null;
  }

  @Override
  public final Principal getPrincipal(String username) {
    return new PrincipalImpl(username);
  }
}
