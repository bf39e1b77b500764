/*
 * Plain string FIX field: readString reads the tag's text, readSubString reads the entry at an
 * index through getStringAt, and null or empty values are not written.
 */
package app.text.tags;

import app.message.FixFieldMap;

public class StringTag extends FixTag<String> {
  public StringTag(FixTags.FixTagDescription definition, String value) {
    super(definition, value);
  }

  public static String readString(FixFieldMap message, int tagNo) {
    return message.getString(tagNo);
  }

  public static String readSubString(FixFieldMap message, int tagNo, int index) {
    return message.getStringAt(tagNo, index);
  }

  @Override
  public void appendValue(StringBuffer body) {
    appendString(body, value);
  }
}
