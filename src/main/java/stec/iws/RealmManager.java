package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps URIs to realms and loads each realm once. resources.ini maps a URI
 * prefix to "realm&amp;acls", for example
 * <code>/private=Users&amp;user.bob,group.admins</code>; realms.ini names the
 * class of each realm and its init parameters, for example
 * <code>Users=stec.iws.FileRealm</code> or
 * <code>Staff=stec.iws.DatabaseRealm?driver=org.postgresql.Driver&amp;url=...</code>.
 */
public final class RealmManager {
  /**
   * These tables are replaced by init on every start, so a restart uses the new config files.
   */
  private static Hashtable resources = new Hashtable();
  private static Hashtable realms = new Hashtable();
  private static Hashtable realm_instances = new Hashtable();

  /**
   * Sets the realm definitions and the URI mappings, as the start reads them
   * from realms.ini and resources.ini.
   */
  protected static final void init(Hashtable _realms, Hashtable _resources) {
    realms = _realms;
    resources = _resources;
  }

  /**
   * Returns "realm&amp;acls" for the longest mapped prefix of the URI, walking
   * it upwards as the aliases are, or null for an open URI.
   */
  public static final String getRealm(String uri) {
    // The URI gets shorter at each step, so the loop ends. "/a/b/c.html" tries "/a/b/c.html",
    // "/a/b/", "/a/b", "/a/", "/a", "/" and last "". Matches fall only on whole path segments, so
    // "/ab" never matches "/a".
    while (true) {
      Object obj = resources.get(uri);
      if (obj != null) return (String)obj;
      if (uri.endsWith("/")) {
        uri = uri.substring(0, uri.length() - 1);
        continue;
      }
      int offset = uri.lastIndexOf('/');
      if (offset == -1) return null;
      uri = uri.substring(0, offset + 1);
    }
  }

  /**
   * Returns the realm of that name, made and initialised on its first use,
   * or null when realms.ini does not name it.
   */
  public static final synchronized Realm loadRealm(String name)
  throws Exception {
    // Synchronized, so that concurrent requests make and initialise a realm only once.
    Object obj = realm_instances.get(name);
    if (obj != null) return (Realm)obj;
    obj = realms.get(name);
    if (obj == null) return null;
    String definition = (String)obj;
    Hashtable parameters;
    // A definition without '?' gives an empty parameter table, never null.
    int offset = definition.indexOf('?');
    if (offset == -1) {
      parameters = new Hashtable();
    } else {
      parameters = Utils.parseParameters(definition.substring(offset + 1));
      definition = definition.substring(0, offset);
    }
    // A failing class load or init throws to the caller and nothing is cached, so the next use
    // tries again.
    Realm realm = (Realm)Class.forName(definition.trim()).newInstance();
    realm.init(parameters);
    // The realm is cached only after init succeeds.
    realm_instances.put(name, realm);
    return realm;
  }

  /**
   * Destroys every loaded realm.
   */
  protected static final synchronized void destroyRealms() {
    Enumeration e = realm_instances.elements();
    while (e.hasMoreElements()) {
      // One failing destroy is logged and does not stop the others.
      try {
        ((Realm)e.nextElement()).destroy();
      } catch (Exception ex) {
        iws.logger.log(ex);
      }
    }
    // Cleared, so that a restart makes new instances from the new realms.ini.
    realm_instances.clear();
  }
}
