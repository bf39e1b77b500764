/*
 * Numeric FIX field that keeps the received text in rawValue alongside the parsed Number. The text
 * is parsed as an Integer when it fits and as a Double otherwise, and appendValue writes the
 * number through BigDecimal in plain notation.
 */
package app.text.tags;

import app.message.FixFieldMap;

import java.math.BigDecimal;

import utils.CommonUtils2;

/**
 * Represents a decimal in FIX message exchange format.
 * Unlike double tag, this one tracks whether value is an integer (number with empty decimal part).
 */
public class FractionTag extends FixTag<Number> {
  public final String rawValue;

  public FractionTag(FixTags.FixTagDescription definition, String rawValue) {
    this(definition, parseNumber(rawValue), rawValue);
  }

  public FractionTag(FixTags.FixTagDescription definition, Number value, String rawValue) {
    super(definition, value);
    this.rawValue = rawValue;
  }

  public static Number readNumber(FixFieldMap message, int tagNo) {
    return parseNumber(message.getString(tagNo));
  }

  public static boolean isInteger(Number value) {
    return value.doubleValue() == value.intValue();
  }

  /**
   * The Integer parse is tried first, so "42" yields Integer 42, while "42.5" or "3000000000"
   * (beyond int range) fall through to Double; text that neither parser accepts is logged and
   * gives null.
   */
  public static Number parseNumber(String value) {
    if (CommonUtils2.isEmpty(value)) {
      return null;
    } else {
      Number result = null;
      try {
        result = Integer.parseInt(value);
      } catch (NumberFormatException ignore) {
      }
      if (result == null) {
        try {
          result = Double.parseDouble(value);
        } catch (NumberFormatException ignore) {
        }
      }
      if (result == null) {
        CommonUtils2.logErrorMessage("FractionTag.parseValue: failed to parse " + value);
      }
      return result;
    }
  }

  @Override
  public void appendValue(StringBuffer body) {
    Number original = getValue();
    if (original != null) {
      // A whole Double such as 42.0 is written as "42"; 3.0E9 fails isInteger because intValue
      // saturates at 2147483647, yet toPlainString still writes "3000000000".
      BigDecimal value = isInteger(original) ?
        BigDecimal.valueOf(original.intValue()) :
        BigDecimal.valueOf(original.doubleValue());
      appendString(body, value.toPlainString()); // avoiding scientific notation
    }
  }

  public String getRawValue() {
    return rawValue;
  }
}
