/*
 * Single-character FIX field: readChar yields null when the tag has no string value and otherwise
 * boxes getChar, and a null value is not written.
 */
package app.text.tags;

import app.message.FixFieldMap;

public class CharTag extends FixTag<Character> {
  public CharTag(FixTags.FixTagDescription definition, Character value) {
    super(definition, value);
  }

  public static Character readChar(FixFieldMap message, int tagNo) {
    return message.getString(tagNo) == null ? null : new Character(message.getChar(tagNo));
  }

  @Override
  public void appendValue(StringBuffer body) {
    appendChar(body, value);
  }
}
