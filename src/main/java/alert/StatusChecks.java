/*
 * Status text tests: "Inactive" in any letter case; "Cancelled" or "Canceled" only with exact
 * case.
 */
package alert;

public class StatusChecks {

    public static boolean isInactive(String status) {
        return "Inactive".equalsIgnoreCase(status);
    }

    public static boolean isCancelled(String status) {
        return "Cancelled".equals(status) || "Canceled".equals(status);
    }
}
