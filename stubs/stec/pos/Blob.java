package stec.pos;

import java.io.Serializable;

/**
 * Stand-in (stubs/) for the binary value of a persistent object store
 * product that no registry serves: a byte array the store keeps as it is.
 */
public final class Blob
  implements Serializable
{
  private final byte[] bytes;

  public Blob(byte[] _bytes) {
    bytes = _bytes;
  }
}
