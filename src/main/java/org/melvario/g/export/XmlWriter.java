/*
 * Writes XML tags and text elements, each on its own line, to a shared BufferedWriter, escaping
 * text and attribute values.
 */
package org.melvario.g.export;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public class XmlWriter {
  final BufferedWriter writer;

  protected XmlWriter(BufferedWriter writer) {
    this.writer = writer;
  }

  protected void writeStartTag(String tag, boolean immediateClose, String... attributes) throws IOException {
    Writer out = writer.append('<').append(tag);
    // attributes holds alternating name and value pairs, so its length must be even; an odd count
    // makes attributes[i + 1] throw.
    for (int i = 0; i < attributes.length; i += 2) {
      String key = attributes[i];
      String value = attributes[i + 1];
      out.append(' ').append(key).append('=').append('"').append(escape(value)).append('"');
    }
    if (immediateClose) {
      out.append('/');
    }
    out.append('>');
    writer.newLine();
  }

  protected void writeEndTag(String tag) throws IOException {
    writer.append("</").append(tag).append('>');
    writer.newLine();
  }

  protected void writeElement(String tag, String value) throws IOException {
    writer.append("<").append(tag).append('>');
    writer.append(escape(value));
    writer.append("</").append(tag).append('>');
    writer.newLine();
  }

  /// escapes XML special characters of text and attribute values; null stays null.
  private static String escape(String value) {
    if (value == null) {
      return null;
    }
    // & is replaced first because, done later, it would turn the &lt; made from a < into &amp;lt;.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
