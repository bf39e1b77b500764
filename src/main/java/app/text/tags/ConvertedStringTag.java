/*
 * String FIX field written after sanitizing and Encoding.convert; if the converted text is null or
 * empty, appendString writes no field.
 */
package app.text.tags;

import com.connection.fix.FixUtils;

import utils.Encoding;

public class ConvertedStringTag extends FixTag<String> {

  public ConvertedStringTag(FixTags.FixTagDescription definition, String value) {
    super(definition, value);
  }

  @Override
  public void appendValue(StringBuffer body) {
    appendString(body, Encoding.convert(FixUtils.sanitize(value)));
  }
}
