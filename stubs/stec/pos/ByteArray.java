package stec.pos;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in (stubs/) for the byte packing helpers of a persistent object
 * store product that no registry serves. Numbers are written big-endian; a
 * string is written as its UTF-8 length in 4 bytes, then its UTF-8 bytes,
 * so strings packed back to back can be read again.
 */
public final class ByteArray {
  private ByteArray() {
  }

  /**
   * Returns the number of bytes setUtf8String writes for the string.
   */
  public static int getUtf8StringLength(String _value) {
    return 4 + _value.getBytes(StandardCharsets.UTF_8).length;
  }

  public static void setUtf8String(byte[] _bytes, int _offset, String _value) {
    byte[] utf8 = _value.getBytes(StandardCharsets.UTF_8);
    setInt(_bytes, _offset, utf8.length);
    System.arraycopy(utf8, 0, _bytes, _offset + 4, utf8.length);
  }

  public static void setLong(byte[] _bytes, int _offset, long _value) {
    for (int i = 0; i < 8; i++) _bytes[_offset + i] = (byte)(_value >>> (56 - 8 * i));
  }

  public static void setInt(byte[] _bytes, int _offset, int _value) {
    for (int i = 0; i < 4; i++) _bytes[_offset + i] = (byte)(_value >>> (24 - 8 * i));
  }
}
