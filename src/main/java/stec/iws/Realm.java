package stec.iws;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.Principal;
import java.util.Hashtable;

/**
 * A realm decides who may reach the URIs that resources.ini maps to it.
 * {@link stec.iws.RealmManager RealmManager} makes one instance per realm
 * named in realms.ini and hands it its init parameters.
 *
 * @see stec.iws.FileRealm
 * @see stec.iws.DatabaseRealm
 */
public abstract class Realm {
  protected Hashtable parameters;

  /**
   * Stores the init parameters; each value is a String array.
   */
  public void init(Hashtable _parameters)
  throws Exception {
    // Subclasses read their settings from this table, so init must run before any authenticate
    // call.
    parameters = _parameters;
  }

  public void destroy() {
  }

  public abstract boolean authenticateComputer(String acls, String hostname, String ip_address, String method)
  throws Exception;

  public abstract boolean authenticateUser(String acls, String username, String password, String method)
  throws Exception;

  public abstract boolean checkGroup(String groupname, String username)
  throws Exception;

  public abstract Principal getPrincipal(String username);

  /**
   * Checks an address against the text of an "ip_range." entry: "first-last"
   * (both ends included), or a single address.
   */
  protected boolean checkRange(String range, String ip_address) {
    // Only the first '-' splits the text. Without one, both ends are the same address, so the
    // range matches that address only.
    int offset = range.indexOf('-');
    String first = (offset == -1) ? range : range.substring(0, offset);
    String last = (offset == -1) ? range : range.substring(offset + 1);
    try {
      BigInteger address = toNumber(ip_address);
      return toNumber(first).compareTo(address) <= 0 && address.compareTo(toNumber(last)) <= 0;
    } catch (Exception ex) {
      return false;
    }
  }

  private static final BigInteger toNumber(String ip_address)
  throws Exception {
    // Signum 1 reads the bytes as unsigned, so a first byte of 128 or more does not make the
    // number negative.
    return new BigInteger(1, InetAddress.getByName(ip_address.trim()).getAddress());
  }
}
