/*
 * Looks up messages in the stec.iws.LocalStrings bundle from the class path: a plain key, a key
 * whose message takes three arguments, and a missing key, which must throw
 * MissingResourceException naming that key.
 */
package stec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.MissingResourceException;

import org.junit.Test;

/**
 * LocalStrings on the bundle stec.iws uses.
 */
public class LocalStringsTest {

  @Test
  public void looksUpMessagesWithAndWithoutArguments() {
    LocalStrings strings = new LocalStrings("stec.iws.LocalStrings");
    assertEquals("Servlet context", strings.getLocalString("Servlet_Context"));
    // The three arguments fill the message in the order given.
    assertEquals("iws started on port 8080, serving /base",
      strings.getLocalString("msg.server_started", "iws", "8080", "/base"));
  }

  @Test
  public void throwsOnAMissingKey() {
    LocalStrings strings = new LocalStrings("stec.iws.LocalStrings");
    try {
      // A missing key throws even when arguments are given, and the exception's getKey names it.
      strings.getLocalString("no.such.key", "x");
      fail("missing key");
    } catch (MissingResourceException e) {
      assertEquals("no.such.key", e.getKey());
    }
  }
}
