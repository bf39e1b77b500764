/*
 * Immutable second-factor token whose display name is resolved once, in the constructor. parse
 * turns text such as "5.2a" into token, subtype and suffix, and toTokenString rebuilds that text.
 * equals and hashCode use only those three parts and ignore the display name. A token of 0 or an
 * empty map leaves the display name as an empty string.
 */
package auth;

import android.util.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import utils.StringUtils;

/**
 * Second-factor authentication token: a token id, a subtype and an optional suffix.
 * The display name is looked up in a map keyed by "token.subtype" followed by the suffix.
 */
public class AuthToken implements Serializable {
  public final int token;
  public final int subtype;
  public final String suffix;
  public final String displayName;

  /**
   * These constants are built with an empty map, so each has an empty display name.
   */
  public static final AuthToken EMPTY = new AuthToken(0, 0, "", Collections.<String, String>emptyMap());
  public static final AuthToken SUFFIX_A = new AuthToken(5, 2, "a", Collections.<String, String>emptyMap());
  public static final AuthToken SUFFIX_I = new AuthToken(5, 2, "i", Collections.<String, String>emptyMap());
  public static final AuthToken NO_SUFFIX = new AuthToken(4, 2, null, Collections.<String, String>emptyMap());
  /**
   * The SWCR second factor (mode 5) of the DSA subtype (2, as ADsaManager.isDsaTokenSubType reads
   * the platinum version), without suffix: "5.2" as AuthToken.parse reads it. Placeholder until
   * the server's is known.
   */
  public static final AuthToken SDSA = new AuthToken(5, 2, null, Collections.<String, String>emptyMap());

  public AuthToken(int token, int subtype, String suffix, Map<String, String> tokenIdToNameMap) {
    this.token = token;
    this.subtype = subtype;
    this.suffix = suffix;
    this.displayName = (token != 0 && !StringUtils.isEmptyMap(tokenIdToNameMap))
                       ? lookUpDisplayName(token, subtype, suffix, tokenIdToNameMap)
                       : "";
  }

  /**
   * A missing key logs a warning and yields "Unknown". A present key returns its mapped value, so
   * a key stored with a null value yields null rather than "Unknown".
   */
  public static String lookUpDisplayName(int token, int subtype, String suffix, Map<String, String> tokenIdToNameMap) {
    String authId = createId(token, subtype, suffix);

    String displayName;
    if (tokenIdToNameMap.keySet().contains(authId)) {
      displayName = tokenIdToNameMap.get(authId);
    } else {
      Log.w("atws", String.format("AuthToken: failed to find display name for 2nd factor auth with id '%s'", authId));
      displayName = "Unknown";
    }
    return displayName;
  }

  /**
   * Builds the lookup key: (5, 2, "a") gives "5.2a" and (4, 2, null) gives "4.2". The subtype is
   * left out when isZero holds for it, and the suffix follows with no separator.
   */
  private static String createId(int token, int subtype, String suffix) {
    StringBuilder authIdStringBuilder = new StringBuilder();
    authIdStringBuilder.append(token);
    if (!StringUtils.isZero(subtype)) {
      authIdStringBuilder.append(".").append(subtype);
    }

    if (StringUtils.isNotEmpty(suffix)) {
      authIdStringBuilder.append(suffix);
    }
    return authIdStringBuilder.toString();
  }

  /**
   * Parses an integer part of the token string; empty text gives 0.
   */
  public static int parseToken(String parameter) {
    // Non-numeric text makes Integer.parseInt throw NumberFormatException.
    return StringUtils.isEmptyText(parameter) ?  0 : Integer.parseInt(parameter);
  }

  /**
   * Parses a token string of the form "tokenId.subtype" followed by an optional non-digit suffix.
   */
  public static AuthToken parse(String text, Map<String, String> tokenIdToNameMap) {
    // text must be non-null, because indexOf on null throws NullPointerException.
    int tokensIdx = text.indexOf(".");

    String tokenIdPart = tokensIdx > -1 ? text.substring(0, tokensIdx) : text;
    String subtypePlusSuffix = tokensIdx > -1 ? text.substring(tokensIdx + 1) : "";
    // Splits at each digit-to-non-digit boundary: "2a" gives ["2", "a"], "2" gives ["2"] and ""
    // gives [""]; only the first two pieces are used.
    String[] split = subtypePlusSuffix.split("(?<=\\d)(?=\\D)");
    String subtypePart = split.length > 1 ? split[0] : subtypePlusSuffix;
    String suffixPart = split.length > 1 ? split[1] : null;

    int token = parseToken(tokenIdPart);
    // With no token id, as in ".2", the subtype is forced to 0.
    int subtype = StringUtils.isNotEmpty(tokenIdPart) ? parseToken(subtypePart) : 0;
    // A zero subtype gives suffix "", while a positive subtype with no suffix keeps null: "7"
    // yields (7, 0, "") and "4.2" yields (4, 2, null).
    String suffix = subtype > 0 ? suffixPart : "";
    return new AuthToken(token, subtype, suffix, tokenIdToNameMap);
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Uses the same layout as the lookup key, so parsing "5.2a" and calling this returns "5.2a".
   */
  public String toTokenString() {
    StringBuilder authIdStringBuilder = new StringBuilder();
    authIdStringBuilder.append(token);
    if (subtype != 0) {
      authIdStringBuilder.append(".").append(subtype);
    }

    if (!StringUtils.isEmptyText(suffix)) {
      authIdStringBuilder.append(suffix);
    }
    return authIdStringBuilder.toString();
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof AuthToken)) {
      return false;
    }
    AuthToken oo = (AuthToken) o;
    return !(token != oo.token ||
             subtype != oo.subtype ||
             !StringUtils.equalStrings(suffix, oo.suffix));
  }

  public int getToken() {
    return token;
  }

  public int getSubtype() {
    return subtype;
  }

  public String getSuffix() {
    return suffix;
  }

  /**
   * The result is a plain sum of the parts' hashes: token 5 and subtype 2 with no suffix give 7.
   * Integer 0 hashes to 0, so skipping a zero subtype leaves the sum unchanged.
   */
  @Override public int hashCode() {
    int result = ((Integer) token).hashCode();
    if (subtype != 0) {
      result += ((Integer) subtype).hashCode();
    }

    if (!StringUtils.isEmptyText(suffix)) {
      result += suffix.hashCode();
    }
    return result;
  }

  @Override public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("token=")
      .append(token);
    if (subtype != 0) {
      result.append(", tokenSubtype=")
        .append(subtype);
    }
    if (StringUtils.isNotEmpty(suffix)) {
      result.append(", suffix=")
        .append(suffix);
    }
    return result.toString();
  }
}
