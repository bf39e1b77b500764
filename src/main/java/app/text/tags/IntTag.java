/*
 * Integer FIX field: readInteger and readIntValue delegate to the map's boxed and primitive
 * accessors, and appendValue writes nothing for a null value.
 */
package app.text.tags;

import app.message.FixFieldMap;

public class IntTag extends FixTag<Integer> {
  public IntTag(FixTags.FixTagDescription definition, Integer value) {
    super(definition, value);
  }

  public static Integer readInteger(FixFieldMap message, int tagNo) {
    return message.getInteger(tagNo);
  }

  public static int readIntValue(FixFieldMap message, int tagNo) {
    return message.getInt(tagNo);
  }

  @Override
  public void appendValue(StringBuffer body) {
    appendInteger(body, value);
  }
}
