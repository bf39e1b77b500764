/*
 * Adds a retry flag and a detail string to the code-and-message result. Every constructor ends in
 * the four-argument one, which passes the code and message to the parent.
 */
package app.text;

public class AuthError extends StatusResult {
  public final boolean retryable;

  public final String detail;

  /**
   * Without a code the status is 100, and, as with the three-argument form, the error is marked
   * retryable.
   */
  public AuthError(String message, String detail2) {
    this(100, message, detail2);
  }

  public AuthError(int statusCode, String message, String detail2) {
    this(statusCode, message, detail2, true);
  }

  public static AuthError unauthorized(String message, String detail2) {
    return new AuthError(401, message, detail2);
  }

  public boolean isRetryable() { return this.retryable; }

  public String getDetail() { return this.detail; }

  /**
   * Convenience accessors for common HTTP status checks.
   */
  public boolean isBadRequest() { return getCode() == 400; }

  public boolean isUnauthorized() { return getCode() == 401; }

  public AuthError(int statusCode, String message, String detail2, boolean retryable) {
    super(statusCode, message);
    this.retryable = retryable;
    this.detail = detail2;
  }

  public String getExtra() { return null; }

  /** An error with no message (a silent one) is not shown. */
  public boolean isDisplayable() { return getMessage() != null && !getMessage().isEmpty(); }
}
