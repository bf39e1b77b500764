/*
 * String FIX field written in encoded form: the value is sanitized, passed through Encoding.encode
 * and prefixed with "$".
 */
package app.text.tags;

import com.connection.fix.FixUtils;

import utils.Encoding;

public class EncodedStringTag extends FixTag<String> {

  public EncodedStringTag(FixTags.FixTagDescription definition, String value) {
    super(definition, value);
  }

  public static String toEncodedValue(String value) {
    return "$" + Encoding.encode(FixUtils.sanitize(value));
  }

  @Override
  public void appendValue(StringBuffer body) {
    // The "$" prefix keeps the text non-empty, so appendString never skips this field.
    final String adjValue = toEncodedValue(value);
    appendString(body, adjValue);
  }
}
