package stec.iws;

import java.security.Principal;

/**
 * The signed-in user of a request, as a realm gives it.
 */
public final class PrincipalImpl implements Principal {
  private String name;

  public PrincipalImpl(String _name) {
    // The name is kept as given, null included.
    name = _name;
  }

  public final String getName() {
    return name;
  }

}
