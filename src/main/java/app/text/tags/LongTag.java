/*
 * Long FIX field: readLong and readLongValue delegate to the map's boxed and primitive accessors,
 * and a null value is not written.
 */
package app.text.tags;

import app.message.FixFieldMap;

public class LongTag extends FixTag<Long> {
  public LongTag(FixTags.FixTagDescription definition, Long value) {
    super(definition, value);
  }

  public static Long readLong(FixFieldMap message, int tagNo) {
    return message.getLongObject(tagNo);
  }

  public static long readLongValue(FixFieldMap message, int tagNo) {
    return message.getLong(tagNo);
  }

  @Override
  public void appendValue(StringBuffer body) {
    appendLong(body, value);
  }
}
