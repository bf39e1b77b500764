/*
 * Boolean FIX field: readBoolean yields null when the tag has no string value, and appendValue
 * writes nothing for a null value.
 */
package app.text.tags;

import app.message.FixFieldMap;

public class BooleanTag extends FixTag<Boolean> {
  public BooleanTag(FixTags.FixTagDescription definition, Boolean value) {
    super(definition, value);
  }

  public static Boolean readBoolean(FixFieldMap message, int tagNo) {
    return message.getString(tagNo) == null ? null : message.getBooleanObject(tagNo);
  }

  @Override
  public void appendValue(StringBuffer body) {
    appendBoolean(body, value);
  }
}
