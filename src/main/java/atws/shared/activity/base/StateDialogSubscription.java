package atws.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;

/**
 * Subscription whose screen work runs through the {@link BaseActivityLogic.State} machine: progress,
 * message and button dialogs, and actions run on the bound activity.
 */
public abstract class StateDialogSubscription<T extends Activity> extends BaseActivityLogic<T> {

    public StateDialogSubscription(Activity activity) {
        super(activity);
    }

    public StateDialogSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public StateDialogSubscription(BaseSubscription.SubscriptionKey key, boolean register) {
        super(key, register);
    }

    /** The data model of the subscription's screen, as the subscription's controller builds it. */
    public class DataModel {
    }

    /** A second subscribe step for subclasses; nothing by default. */
    public void onSubscribe2() {
    }

    /**
     * Error message dialog; a non-cancelable one can only be closed by its button.
     */
    public class ErrorDialogState extends TextDialogState {
        public final boolean cancelable;

        public ErrorDialogState(boolean cancelable) {
            this.cancelable = cancelable;
        }

        @Override
        public Dialog createDialog() {
            Dialog dialog = super.createDialog();
            if (dialog != null) {
                dialog.setCancelable(cancelable);
            }
            return dialog;
        }
    }
}
