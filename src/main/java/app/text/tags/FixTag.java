/*
 * Base for typed FIX fields: each holds its tag definition and a final value, and subclasses
 * implement appendValue by calling one of the typed append helpers. Each helper writes "id=value"
 * followed by FixUtils.SOH_STRING into the shared StringBuffer and writes nothing for a null
 * value; appendString also skips empty text and hands the field to appendField. writeBody is not
 * supported, so a tag is serialized only through appendValue.
 */
package app.text.tags;

import app.message.ErrorReportingBase;
import utils.CommonUtils2;

import com.connection.fix.FixUtils;

/**
 * Represents a key-value pair in FIX message exchange format.
 */
public abstract class FixTag<T> extends ErrorReportingBase {
  public final FixTags.FixTagDescription definition;
  public final T value;

  public FixTag(FixTags.FixTagDescription definition, T value) {
    this.definition = definition;
    this.value = value;
  }

  /**
   * Only the exact text "1" gives TRUE; null, "0" or any other text gives FALSE.
   */
  public static Boolean parseBoolean(String value) {
    return "1".equals(value) ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Auto-unboxing throws NullPointerException on null, so callers must pass a non-null value, as
   * appendBoolean does after its check.
   */
  public static String formatBoolean(Boolean value) {
    return value ? "1" : "0";
  }

  public int getTagNumber() {
    return definition.getId();
  }

  public String getValueString() {
    return value != null ? value.toString() : null;
  }

  @Override
  public void writeBody(StringBuffer body) {
    throw new UnsupportedOperationException();
  }

  public abstract void appendValue(StringBuffer body);

  public FixTags.FixTagDescription getDefinition() {
    return definition;
  }

  public T getValue() {
    return value;
  }

  public void appendBoolean(StringBuffer body, Boolean value) {
    if (value == null) {
      return;
    }
    // For id 43 and TRUE this appends "43=1" followed by the SOH separator.
    body
      .append(definition.getId())
      .append('=')
      .append(formatBoolean(value))
      .append(FixUtils.SOH_STRING);
  }

  public void appendChar(StringBuffer body, Character value) {
    if (value == null) {
      return;
    }
    body
      .append(definition.getId())
      .append('=')
      .append(value)
      .append(FixUtils.SOH_STRING);
  }

  public void appendDouble(StringBuffer body, Double value) {
    if (value == null) {
      return;
    }
    body
      .append(definition.getId())
      .append('=')
      .append(value)
      .append(FixUtils.SOH_STRING);
  }

  public void appendInteger(StringBuffer body, Integer value) {
    if (value == null) {
      return;
    }
    body
      .append(definition.getId())
      .append('=')
      .append(value)
      .append(FixUtils.SOH_STRING);
  }

  public void appendLong(StringBuffer body, Long value) {
    if (value == null) {
      return;
    }
    body
      .append(definition.getId())
      .append('=')
      .append(value)
      .append(FixUtils.SOH_STRING);
  }

  public void appendString(StringBuffer body, String value) {
    if (CommonUtils2.isEmpty(value)) {
      return;
    }
    appendField(body, definition.getId(), value);
  }

  @Override
  public String toString() {
    return "FixTag[" + definition.getName() + "(" + definition.getId() + ")=" +
           (value != null ? value.toString() : "null") + "]";
  }
}
