/*
 * Byte-array FIX field with a Base64 wire form: toBytes decodes incoming text and appendValue
 * encodes on write, while getValueString and toString show the raw bytes as text.
 */
package app.text.tags;

import utils.CommonUtils2;

import utils.Base64Codec;

public class BytesTag extends FixTag<byte[]> {
  public BytesTag(FixTags.FixTagDescription definition, byte[] value) {
    super(definition, value);
  }

  /**
   * Null or empty text gives null; otherwise the string's bytes are Base64-decoded.
   */
  public static byte[] toBytes(String value) {
    return CommonUtils2.isNotEmpty(value) ? Base64Codec.decode(value.getBytes()) : null;
  }

  @Override
  public String getValueString() {
    byte[] value = getValue();
    // Unlike the written form, this returns the raw bytes as text, not Base64.
    return value != null ? new String(value) : null;
  }

  @Override
  public void appendValue(StringBuffer body) {
    // The value is Base64-encoded on write; a null value is passed on as null.
    byte[] value = getValue();
    appendString(body, value != null ? new String(Base64Codec.encode(value)) : null);
  }

  @Override public String toString() {
    byte[] value = getValue();
    return "FixTag[" + getDefinition().getName() + "(" + getDefinition().getId() + ")=" + (value != null
           ? new String(value)
           : "null") + "]";
  }
}
