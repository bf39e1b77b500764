/*
 * Abstract subscription that serves as the host for one AlraFenController. The host methods
 * delegate to the controller or to its table model. Subscribing starts the table model and
 * registers this subscription with SubscriptionManager, and unsubscribing stops the table model.
 * Both bind hooks reload the data when the theme's dark mode differs from the one the data was
 * last loaded for. resetAlraFen and clearAlraFen clear separate parts of the table model's state.
 */
package app.fenvenia;

import android.content.Context;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.alrafen.AlraFenController;
import atws.shared.activity.alrafen.AlraFenHost;
import atws.shared.activity.alrafen.AlraFenTableModel;
import atws.shared.util.ThemeUtils;

import app.platform.SubscriptionManager;

import orders.OrderRulesResponse;

/**
 * Ties the generic subscription lifecycle to one AlraFenController, which owns the table model,
 * table helper, send helper and order sheet this class hands out.
 */
public abstract class AlraFenSubscription<T extends BaseActivity> extends StateDialogSubscription<T> implements AlraFenHost {
    public final AlraFenController controller;
    /**
     * Null until the first bind with a usable context, so that bind always reloads.
     */
    public Boolean darkMode = null;

    public AlraFenSubscription(BaseSubscription.SubscriptionKey key, String activityLink) {
        super(key);
        // Built in the constructor, so every delegate below can use it from the start.
        controller = new AlraFenController(this, this, activityLink);
    }

    @Override public StateDialogSubscription<T>.ProgressState getTableHelper() {
        return controller.getTableHelper();
    }

    @Override public AlraFenTableModel getTableModel() {
        return controller.getTableModel();
    }

    @Override public StateDialogSubscription<?> getSubscription() {
        return this;
    }

    @Override public Runnable getErrorRunnable() {
        return finishAction;
    }

    @Override public long getConid() {
        // Returns the controller's last request id, the value resetRequestId stores.
        return controller.getLastRequestId();
    }

    @Override public void resetRequestId(long v) {
        controller.setLastRequestId(v);
    }

    public OrderRulesResponse getOrderRules() {
        return controller.getTableModel().getLogic().getOrderRules();
    }

    public void resetAlraFen() {
        AlraFenTableModel tableModel = controller.getTableModel();
        // Only stops the resubscribe timer; the logic state is cleared separately by
        // clearAlraFen.
        tableModel.cancelResubscribeTimer();
    }

    @Override public void beforeBind(T activity) {
        super.beforeBind(activity);
        if (activity != null) {
            boolean curDarkMode = ThemeUtils.isDarkMode(activity);
            // For example, a first bind in light mode finds null, reloads and stores false; a
            // later bind in dark mode sees true differ from false and reloads again.
            if (darkMode == null || curDarkMode != darkMode) {
                reloadData();
                // Stored after reloadData, so the field records the mode the data was reloaded
                // for.
                darkMode = curDarkMode;
            }
        }
    }

    @Override public String loggerName() {
        return "AlraFenSubscription";
    }

    @Override public void onSubscribe() {
        getLogger().log(".onSubscribe", true);
        AlraFenTableModel tableModel = controller.getTableModel();
        tableModel.subscribe();
        // Registered only after the table model has subscribed.
        SubscriptionManager.setSubscription(this);
    }

    @Override public void onUnsubscribe() {
        getLogger().log(".onUnsubscribe", true);
        AlraFenTableModel tableModel = controller.getTableModel();
        tableModel.unsubscribe();
    }

    public void clearAlraFen() {
        AlraFenTableModel tableModel = controller.getTableModel();
        // Resets only the logic; the subscription and the resubscribe timer are left as they are.
        tableModel.resetLogic();
    }

    /**
     * Reloads the data when the dark mode setting differs from the one seen at the last bind.
     */
    @Override public void beforeSubscriptionBind(BaseActivityDelegate fragment) {
        super.beforeSubscriptionBind(fragment);
        Context context = fragment.getFragment().getContext();
        // A fragment with no context skips the check and leaves darkMode as it was, so the next
        // bind with a context compares against the old value.
        if (context != null) {
            boolean curDarkMode = ThemeUtils.isDarkMode(context);
            if (darkMode == null || curDarkMode != darkMode) {
                reloadData();
                darkMode = curDarkMode;
            }
        }
    }

    @Override public StateDialogSubscription<T>.TextDialogState getSendHelper() {
        return controller.getSendHelper();
    }

    @Override public AlraFenController.AlraFenOrderSheet getOrderSheet() {
        return controller.getOrderSheet();
    }
}
