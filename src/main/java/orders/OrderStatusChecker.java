package orders;

/**
 * Classifies the order status symbols that the server sends (Submitted, Filled, ...).
 */
public final class OrderStatusChecker {
  public static final String PENDING_SUBMIT = "PendingSubmit";
  public static final String PENDING_CANCEL = "PendingCancel";
  public static final String PRE_SUBMITTED = "PreSubmitted";
  public static final String SUBMITTED = "Submitted";
  public static final String API_PENDING = "ApiPending";
  public static final String API_CANCELLED = "ApiCancelled";
  public static final String CANCELLED = "Cancelled";
  public static final String FILLED = "Filled";
  public static final String INACTIVE = "Inactive";
  public static final String REJECTED = "Rejected";
  public static final String EXPIRED = "Expired";
  /** Statuses of crypto orders that the crypto venue holds until it fills them. */
  public static final String CRYPTO_PENDING = "CryptoPending";
  public static final String CRYPTO_SETTLED = "CryptoSettled";

  private OrderStatusChecker() {
  }

  private static String text(Object status) {
    return status != null ? status.toString() : null;
  }

  private static boolean isOneOf(String status, String... values) {
    if (status == null) {
      return false;
    }
    for (String value : values) {
      if (value.equalsIgnoreCase(status)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isKnownStatus(String status) {
    return isOneOf(status, PENDING_SUBMIT, PENDING_CANCEL, PRE_SUBMITTED, SUBMITTED, API_PENDING, API_CANCELLED,
        CANCELLED, FILLED, INACTIVE, REJECTED, EXPIRED, CRYPTO_PENDING, CRYPTO_SETTLED);
  }

  /** A working order: the server holds it and it may still fill. */
  public static boolean isActive(Object status) {
    return isOneOf(text(status), PENDING_SUBMIT, PRE_SUBMITTED, SUBMITTED, API_PENDING, CRYPTO_PENDING);
  }

  public static boolean isOpenStatus(String status) {
    return isActive(status) || isPendingStatus(status);
  }

  public static boolean isPendingStatus(String status) {
    return isOneOf(status, PENDING_SUBMIT, PENDING_CANCEL, API_PENDING, CRYPTO_PENDING);
  }

  public static boolean isSubmitStatus(String status) {
    return isOneOf(status, PRE_SUBMITTED, SUBMITTED);
  }

  public static boolean isCancelledStatus(String status) {
    return isOneOf(status, CANCELLED, API_CANCELLED, "Canceled");
  }

  public static boolean isRejectedStatus(String status) {
    return isOneOf(status, REJECTED);
  }

  public static boolean isCryptoStatus(String status) {
    return isOneOf(status, CRYPTO_PENDING, CRYPTO_SETTLED);
  }

  /** A status after which the order does not change any more. */
  public static boolean isFinalStatus(String status) {
    return isCancelledStatus(status) || isOneOf(status, FILLED, INACTIVE, REJECTED, EXPIRED, CRYPTO_SETTLED);
  }

  public static boolean isTerminalStatus(String status) {
    return isFinalStatus(status);
  }

  /** A working order that is not already being cancelled. */
  public static boolean isCancellable(String status) {
    return isActive(status) && !isOneOf(status, PENDING_CANCEL);
  }

  /** An order can be previewed until the server has finished with it. */
  public static boolean isPreviewable(String status) {
    return status == null || status.isEmpty() || !isFinalStatus(status);
  }

  /** Executions are shown at their average price once the order has (partly) filled. */
  public static boolean usesAveragePrice(String status) {
    return isOneOf(status, FILLED, CRYPTO_SETTLED) || isCancelledStatus(status);
  }

  /** A submit reply with an error code failed; no code means success. */
  public static boolean isFailure(String errorCode) {
    return errorCode != null && !errorCode.isEmpty() && !"0".equals(errorCode);
  }
}
