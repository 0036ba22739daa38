package stec.pos;

import java.util.Enumeration;

/**
 * Stand-in (stubs/) for the key enumeration of a persistent object store
 * product that no registry serves: what ObjectStoreReference.keys() gives.
 */
public interface ObjectStoreEnumeration
  extends Enumeration
{
}
