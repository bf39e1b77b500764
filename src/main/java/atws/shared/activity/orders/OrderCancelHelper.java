package atws.shared.activity.orders;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import account.AllocationAccount;
import app.ids.StringIds;
import control.Control;
import orders.OrderErrorResponse;
import orders.OrderStatusListener;
import utils.CommonUtils2;

/**
 * Sends the cancel request of an order once the user has confirmed it; the host screen says which
 * order, whether it may be cancelled now and who receives the server's answer.
 */
public class OrderCancelHelper {

    public interface CancelOrderListener {
        Long orderId();

        FragmentActivity activity();

        /**
         * @return what runs when the cancel is not sent, or null
         */
        Runnable negativeCalBack();

        OrderStatusListener cancelOrderProcessor();

        boolean cancelIsAllowed();

        void cancelStarted();

        DialogInterface.OnDismissListener dialogDismissListener();
    }

    public static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTimeTag";

    public final CancelOrderListener m_listener;

    public OrderCancelHelper(CancelOrderListener listener) {
        m_listener = listener;
    }

    /**
     * Cancels the host's order in the given account (null: the account the order was placed in).
     * An account that allows a manual order time is first asked for the cancel time.
     */
    public void cancelOrder(AllocationAccount account) {
        Long orderId = m_listener.orderId();
        if (orderId == null || !m_listener.cancelIsAllowed()) {
            CommonUtils2.logMessage("OrderCancelHelper.cancelOrder skipped for order " + orderId);
            Runnable negative = m_listener.negativeCalBack();
            if (negative != null) {
                negative.run();
            }
            return;
        }
        String accountId = account != null ? account.getDisplayId() : null;
        FragmentActivity activity = m_listener.activity();
        if (activity != null && AllocationAccount.supportsManualOrderTime(account)) {
            ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
            Bundle args = new Bundle();
            args.putString(ManualCancelTimeDialog.ALLOC_ID, accountId);
            dialog.setInitialArguments(args, StringIds.manual_cancel_time_title, StringIds.manual_cancel_time_positive);
            restoreDialogListener(dialog);
            dialog.show(activity.getSupportFragmentManager(), MANUAL_CANCEL_TIME_TAG);
        } else {
            sendCancel(accountId, null);
        }
    }

    /**
     * A cancel time dialog restored after recreation has lost its listener: its buttons are routed
     * to this helper again.
     */
    public void restoreDialogListener(final ManualCancelTimeDialog dialog) {
        Bundle args = dialog.getArguments();
        final String accountId = args != null ? args.getString(ManualCancelTimeDialog.ALLOC_ID) : null;
        dialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(
                () -> sendCancel(accountId, dialog.getValuesInMilliSeconds()), m_listener.negativeCalBack(), m_listener.dialogDismissListener()));
    }

    /**
     * @param cancelTime the chosen manual cancel time in milliseconds, null for none
     */
    private void sendCancel(String accountId, Long cancelTime) {
        m_listener.cancelStarted();
        Control.getInstance().cancelOrder(OrderErrorResponse.create(accountId, m_listener.orderId(), null, cancelTime), m_listener.cancelOrderProcessor());
    }
}
