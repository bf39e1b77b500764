package app.text.tags;

import app.message.FixFieldMap;

/**
 * Represents a real number in FIX message exchange format.
 */
public class DoubleTag extends FixTag<Double> {

  public DoubleTag(FixTags.FixTagDescription definition, Double value) {
    super(definition, value);
  }

  /**
   * Absence handling depends on getDouble of the field map.
   */
  public static Double readDouble(FixFieldMap message, int tagNo) {
    return message.getDouble(tagNo);
  }

  @Override
  public void appendValue(StringBuffer body) {
    // A null value writes nothing to the body.
    appendDouble(body, value);
  }
}
