/*
 * Holds one signing result read from a field map: either an error text or a digest with its
 * expiration time.
 */
package sign;

import app.message.FixFieldMap;
import app.text.tags.FixTags;

public class SignResponse {
  public String digest;
  public long expirationTime;
  public String error;

  public SignResponse(FixFieldMap fieldMap) {
    FixTags.StringTag errorTag = FixTags.ERROR;

    // An ERROR field takes precedence, leaving digest null and expirationTime 0, so callers should
    // check getError first.
    if (errorTag.hasIn(fieldMap)) {
      error = errorTag.readFrom2(fieldMap);
    } else {
      digest = FixTags.TEXT.readFrom2(fieldMap);
      expirationTime = FixTags.EXPIRATION_TIME.readValue(fieldMap);
    }
  }

  public String getDigest() {
    return digest;
  }

  public String getError() {
    return error;
  }

  public long getExpirationTime() {
    return expirationTime;
  }

  @Override
  public String toString() {
    String sb = "SignResponse{digest='" +
        digest + '\'' +
        ", expirationTime=" + expirationTime +
        ", error='" + error + '\'' +
        '}';
    return sb;
  }
}
