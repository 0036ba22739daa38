/*
 * Streams XML text to a Writer as calls arrive, keeping no document tree. A start tag is written
 * without its closing '>' and a flag marks it as open, so attributes can follow. The next comment,
 * content or element call first closes that tag through completeStartElementProcessing. A stack of
 * encoded element names lets writeEndElement emit the matching close tag. An indent counter,
 * raised by each start and lowered by each end, sets how many copies of indent_string come before
 * most output.
 */
package stec.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

public class XmlWriter {

	private static final String VERSION = "1.0";

	private static final String ENCODING = "utf-8";

	private Writer writer;

	/**
	 * Current nesting depth, used as the repeat count in indent().
	 */
	private int indent = 0;

	/**
	 * True from writeStartElement until the next call that runs completeStartElementProcessing;
	 * only in that window does writeAttribute output land inside a start tag.
	 */
	private boolean start_element;

	/**
	 * Encoded names of the open elements, innermost on top; its size decides whether a header or
	 * doctype may still be written.
	 */
	Stack elements = new Stack();

	/**
	 * The string that is used for one indentation, can be a tab for example. If
	 * it is the empty String, no indentation takes place.
	 */
	public String indent_string = null;

	public XmlWriter(String path) throws IOException {
		this(new FileOutputStream(path));
	}

	public XmlWriter(File file) throws IOException {
		this(new FileOutputStream(file));
	}

	public XmlWriter(OutputStream os) {
		// Writes UTF-8, the encoding the header names by default.
		this(new OutputStreamWriter(os, StandardCharsets.UTF_8));
	}

	public XmlWriter(Writer writer) {
		this.writer = writer;
	}

	public void flush() throws IOException {
		writer.flush();
	}

	/**
	 * Writes the xml header with version set to 1.0, encoding set to utf-8
	 * and stand alone set to true
	 * @throws IOException
	 */
	public void writeHeader() throws IOException {
		this.writeHeader(null, null, true);
	}


	/**
	 * Writes the xml header with version set to 1.0, encoding set to utf-8
	 * and stand alone set to standalone_document
	 * @param standalone_document
	 * @throws IOException
	 */
	public void writeHeader(boolean standalone_document) throws IOException {
		this.writeHeader(null, null, standalone_document);
	}
	/**
	 * Writes the xml header
	 *
	 * @param version
	 * @param encoding
	 * @param standalone_document
	 * @throws IOException
	 */
	public void writeHeader(String version, String encoding,
		boolean standalone_document) throws IOException {
		// Once any element is open the header is refused with IllegalStateException.
		if (elements.size() > 0) {
			throw new IllegalStateException();
		}
		// Null or blank values fall back to the defaults, so writeHeader(" ", null, false) writes
		// version "1.0" and encoding "utf-8"; the encoding is only text and does not change how
		// the Writer encodes bytes.
		if (version == null) {
			version = VERSION;
		} else if (version.trim().length() == 0) {
			version = VERSION;
		}
		if (encoding == null) {
			encoding = ENCODING;
		} else if (encoding.trim().length() == 0) {
			encoding = ENCODING;
		}
		writer.write("<?xml version=\"");
		writer.write(encode(version));
		writer.write("\" encoding=\"");
		writer.write(encode(encoding));
		writer.write("\" standalone=\"");
		writer.write(standalone_document ? "yes" : "no");
		writer.write("\"?>\n");
	}

	public void writeDoctype(String name, String public_id, String system_id)
		throws IOException {
		if (elements.size() > 0) {
			throw new IllegalStateException();
		}
		writer.write("<!DOCTYPE ");
		writer.write(encode(name));
		writer.write(" PUBLIC \"");
		writer.write(encode(public_id));
		writer.write("\" \"");
		writer.write(encode(system_id));
		writer.write("\">\n");
	}

	public void writeComment(String comment) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write("<!--");
		writer.write(encode(comment));
		writer.write("-->\n");
	}

	public void writeStartElement(String name) throws IOException {
		completeStartElementProcessing();
		indent();
		// Raised after indenting the tag itself, so the element sits at the parent's depth and its
		// children one level deeper.
		indent++;
		name = encode(name);
		writer.write("<");
		writer.write(name);
		start_element = true;
		elements.push(name);
	}

	public void writeEndElement() throws IOException {
		completeStartElementProcessing();
		// Runs after any pending start tag is closed; with no open element it throws
		// IllegalStateException.
		if (elements.size() == 0) {
			throw new IllegalStateException();
		}
		// Lowered before indenting so the end tag lines up with its start tag: a start at depth 0
		// sets 1, and this end returns to 0 with no indent.
		indent--;
		indent();
		writer.write("</");
		// The stored name was encoded when pushed, so it is written as is.
		writer.write((String)elements.pop());
		writer.write(">\n");
	}

	/**
	 * Does not close a pending start tag; the text belongs inside a tag only while start_element
	 * is true, and each attribute ends with a newline.
	 */
	public void writeAttribute(String name, String value) throws IOException {
		writer.write(" ");
		writer.write(encode(name));
		writer.write("=\"");
		writer.write(encode(value));
		writer.write("\"\n");
	}

	public void writeProperty(String name, String value) throws IOException {
		completeStartElementProcessing();
		indent();
		name = encode(name);
		writer.write("<");
		writer.write(name);
		writer.write(">");
		writer.write(encode(value));
		writer.write("</");
		writer.write(name);
		writer.write(">\n");
	}

	public void writeCData(String string) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write("<![CDATA[");
		// CDATA content is written unescaped and without a trailing newline.
		writer.write(string);
		writer.write("]]>");
	}

	public void writeString(String string) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write(encode(string));
	}

	public void writeChars(char[] chars, int offset, int length)
		throws IOException {
		writeString(new String(chars, offset, length));
	}

	public void writeBytes(byte[] bytes, int offset, int length)
		throws IOException {
		// The bytes are decoded with the platform default charset.
		writeString(new String(bytes, offset, length));
	}

	public void writeByte(byte byt) throws IOException {
		writeString(String.valueOf((char)byt));
	}

	public void writeChar(char chr) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write(encode(String.valueOf(chr)));
	}

	/**
	 * Raw variants skip encode(), so the caller must supply well-formed markup.
	 */
	public void writeRawString(String string) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write(string);
	}

	public void writeRawChars(char[] chars, int offset, int length)
		throws IOException {
		writeRawString(new String(chars, offset, length));
	}

	public void writeRawBytes(byte[] bytes, int offset, int length)
		throws IOException {
		writeRawString(new String(bytes, offset, length));
	}

	public void writeRawByte(byte byt) throws IOException {
		writeRawString(String.valueOf((char)byt));
	}

	public void writeRawChar(char chr) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write(String.valueOf(chr));
	}

	/**
	 * Numeric output needs no escaping, since String.valueOf yields no special characters.
	 */
	public void writeShort(short s) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write(String.valueOf(s));
	}

	public void writeInt(int i) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write(String.valueOf(i));
	}

	public void writeLong(long l) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write(String.valueOf(l));
	}

	public void writeFloat(float f) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write(String.valueOf(f));
	}

	public void writeDouble(double d) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write(String.valueOf(d));
	}

	public void writeLine(String line) throws IOException {
		writeString(line);
		writer.write('\n');
	}

	public void writeRawLine(String line) throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write(line);
		writer.write('\n');
	}

	/**
	 * Writes the current indentation and then an empty line.
	 */
	public void writeLine() throws IOException {
		completeStartElementProcessing();
		indent();
		writer.write('\n');
	}

	private final void indent() throws IOException {
		// A null or empty indent_string disables indentation; the field starts as null, so output
		// is unindented unless it is set.
		if (indent_string != null && indent_string.length() > 0) {
			for (int i = 0; i < indent; i++) {
				writer.write(indent_string);
			}
		}
	}

	public void close() throws IOException {
		writer.close();
	}

	/**
	 * Escapes the five XML special characters, so "a<b" becomes "a&lt;b"; a null argument throws
	 * NullPointerException.
	 */
	private String encode(String string) {
		StringBuffer sb = new StringBuffer();
		int length = string.length();
		char chr;
		for (int i = 0; i < length; i++) {
			chr = string.charAt(i);
			// Any other character, including control and non-ASCII characters, passes through
			// unchanged.
			switch (chr) {
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(chr);
					break;
			}
		}
		return sb.toString();
	}

	private final void completeStartElementProcessing() throws IOException {
		if (start_element) {
			// Closes the pending start tag with a newline, so an element with no content comes out
			// as "<a>\n</a>" rather than a self-closing tag.
			writer.write(">\n");
			start_element = false;
		}
	}

}
