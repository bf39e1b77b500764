package atws.shared.activity.orders;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import account.AllocationAccount;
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

    public final CancelOrderListener m_listener;

    public OrderCancelHelper(CancelOrderListener listener) {
        m_listener = listener;
    }

    /**
     * Cancels the host's order in the given account (null: the account the order was placed in).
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
        m_listener.cancelStarted();
        String accountId = account != null ? account.getDisplayId() : null;
        Control.getInstance().cancelOrder(OrderErrorResponse.create(accountId, orderId, null, null), m_listener.cancelOrderProcessor());
    }
}
