/*
 * Callback that TorviTecManager fires after a reload stores freshly loaded recurring investments.
 */
package atws.shared.torvitec;

public interface RecurringInvListener {
    void onInvestmentsLoaded();
}
