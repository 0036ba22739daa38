/*
 * Pins XmlWriter's exact text for two documents. The first uses the default header, attributes,
 * escaped text and a property; the second uses an indent string, a custom header, a doctype and a
 * comment. It checks that a writer built on a byte stream encodes as UTF-8, and that ending an
 * element with none open or writing a header inside one throws IllegalStateException.
 */
package stec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.junit.Test;

/**
 * XmlWriter's exact output for two documents, a stream written in UTF-8, and the calls it refuses.
 */
public class XmlWriterTest {

  @Test
  public void writesNestedElementsAttributesAndEscapedText() throws Exception {
    StringWriter out = new StringWriter();
    XmlWriter xml = new XmlWriter(out);
    // With no arguments the header gives version 1.0, utf-8 and standalone yes.
    xml.writeHeader();
    xml.writeStartElement("doc");
    // Each attribute goes on its own line after "\n ", with the quote and ampersand written as
    // &quot; and &amp;; the start tag's ">" only follows once a child starts.
    xml.writeAttribute("id", "a\"b&c");
    xml.writeAttribute("n", "1");
    xml.writeStartElement("item");
    // All four characters <, &, ' and > are escaped; the text follows "<item>\n" and meets
    // "</item>" with no line break in between.
    xml.writeString("1 < 2 & 'x' > 0");
    xml.writeEndElement();
    // writeProperty writes a whole element, with escaped text, on one line.
    xml.writeProperty("p", "a&b");
    xml.writeEndElement();
    xml.flush();
    assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n"
      + "<doc id=\"a&quot;b&amp;c\"\n n=\"1\"\n>\n"
      + "<item>\n1 &lt; 2 &amp; &apos;x&apos; &gt; 0</item>\n"
      + "<p>a&amp;b</p>\n"
      + "</doc>\n", out.toString());

    out = new StringWriter();
    xml = new XmlWriter(out);
    // indent_string is set before any output; each level of nesting adds one copy, so c at depth 2
    // gets four spaces, while the default in the first document indents nothing.
    xml.indent_string = "  ";
    // false gives standalone="no".
    xml.writeHeader("1.1", "iso-8859-1", false);
    xml.writeDoctype("html", "-//X//Y", "http://e/x.dtd");
    xml.writeStartElement("a");
    xml.writeStartElement("b");
    xml.writeLine("t");
    xml.writeStartElement("c");
    xml.writeEndElement();
    xml.writeEndElement();
    // The comment is indented to its depth, like an element.
    xml.writeComment("c");
    xml.writeEndElement();
    xml.flush();
    assertEquals("<?xml version=\"1.1\" encoding=\"iso-8859-1\" standalone=\"no\"?>\n"
      + "<!DOCTYPE html PUBLIC \"-//X//Y\" \"http://e/x.dtd\">\n"
      + "<a>\n  <b>\n    t\n    <c>\n    </c>\n  </b>\n  <!--c-->\n</a>\n", out.toString());
  }

  @Test
  public void writesAStreamInTheHeadersUtf8() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XmlWriter xml = new XmlWriter(out);
    xml.writeHeader();
    // In UTF-8, ü is two bytes, so the check reading the bytes back as UTF-8 only passes if the
    // writer encoded them that way.
    xml.writeProperty("city", "Z\u00fcrich");
    xml.flush();
    assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n<city>Z\u00fcrich</city>\n",
      out.toString("UTF-8"));
  }

  @Test
  public void refusesAnEndWithNoOpenElementAndAHeaderInsideOne() throws Exception {
    XmlWriter xml = new XmlWriter(new StringWriter());
    try {
      // No element is open yet.
      xml.writeEndElement();
      fail("end element with none open");
    } catch (IllegalStateException e) {
    }
    xml.writeStartElement("a");
    try {
      // Once an element is open, a header is refused.
      xml.writeHeader();
      fail("header inside an element");
    } catch (IllegalStateException e) {
    }
  }
}
