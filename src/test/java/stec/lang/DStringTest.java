/*
 * Checks DString's list helpers, which count items from 0 and keep the spaces around them, and its
 * two replacement calls: replace changes every match, while change changes only the first unless
 * it is given a range.
 */
package stec.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The DString calls the server makes: dcount and extract over delimited lists
 * (acls, cookies, credentials), replace of template variables and change.
 */
public class DStringTest {

  @Test
  public void delimitedListsAndReplacements() {
    assertEquals(3, DString.dcount("admin, users,guests", ','));
    assertEquals(" users", DString.extract("admin, users,guests", ',', 1));
    assertEquals(3, DString.dcount("a=1; b=2; c=3", "; "));
    assertEquals("b=2", DString.extract("a=1; b=2; c=3", "; ", 1));
    assertEquals("c=3", DString.extract("a=1; b=2; c=3", "; ", 2));
    assertEquals(0, DString.dcount("", ','));
    assertEquals("pw", DString.extract("user:pw", ':', 1));

    assertEquals("404 - 404", DString.replace("%error% - %error%", "%error%", "404"));
    assertEquals("&lt;a>&lt;b>", DString.replace("<a><b>", "<", "&lt;"));
    assertEquals("/srv/x/$basedir", DString.change("$basedir/x/$basedir", "$basedir", "/srv"));
    assertEquals("/var/www/index", DString.change("$wwwroot/index", "$wwwroot", "/var/www"));
    // With the range 1 to 2, only the second and third of the four a's, counted from 0, are
    // changed.
    assertEquals("a-b-b-a", DString.change("a-a-a-a", "a", "b", 1, 2));
  }

  @Test
  public void missingItemsAndBadRange() {
    // Index 2 is past the last item of a two-item list, so extract gives null rather than
    // throwing.
    assertNull(DString.extract("a,b", ',', 2));
    assertNull(DString.extract("a; b", "; ", 2));
    try {
      DString.change("a-a-a-a", "a", "b", 2, 0);
      fail("a start index past the end index is refused");
    }
    catch (IllegalArgumentException e) {
    }
  }
}
