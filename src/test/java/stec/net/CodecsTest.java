package stec.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.Test;

/**
 * Base64 and MD5 text against the JDK's own, and UU round trips, on a short input that needs
 * padding and one longer than a UU line of 45 bytes.
 */
public class CodecsTest {

  @Test
  public void encodesAndDecodesLikeTheJdk() throws Exception {
    // i * 37 + 5 passes 127 from i = 4 on, so negative bytes occur, and 100 bytes span three UU
    // lines of 45.
    byte[] longer = new byte[100];
    for (int i = 0; i < longer.length; i++) {
      longer[i] = (byte) (i * 37 + 5);
    }

    // "ab" is two bytes, so its Base64 text ends in one '=' of padding.
    for (byte[] bytes : new byte[][] { "ab".getBytes(), longer }) {
      String base64 = Base64.getEncoder().encodeToString(bytes);
      assertEquals(base64, new String(Codecs.base64Encode(bytes)));
      assertArrayEquals(bytes, Codecs.base64Decode(base64.getBytes()));

      byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
      // MD5Encode must give lower-case hex, as HexFormat.of() does.
      assertEquals(HexFormat.of().formatHex(digest), Codecs.MD5Encode(digest));

      // UUDecode used to step two bytes over each line end and threw on UUEncode's output
      assertArrayEquals(bytes, Codecs.UUDecode(Codecs.UUEncode(bytes)));
    }
    // A fixed expected value, so this check does not rest on HexFormat alone.
    assertEquals("187ef4436122d1cc2f40dc2b92f0eba0",
        Codecs.MD5Encode(MessageDigest.getInstance("MD5").digest("ab".getBytes())));
  }

  @Test
  public void md5EncodeGivesNullForADigestNotOf16Bytes() {
    assertNull(Codecs.MD5Encode(new byte[15]));
  }
}
