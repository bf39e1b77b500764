/*
 * Contract for screens that show asynchronously arriving toasts (as snackbars), wizards and
 * dialogs, each gated by an allow method that defaults to true. It also supplies a context, a
 * subscription key and collapse state.
 */
package atws.activity.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import atws.shared.activity.base.BaseSubscription;

import java.util.concurrent.atomic.AtomicInteger;

import app.requests.KeyValue;
import app.requests.Notification2;

/**
 * Callbacks for activities that receive async toasts, wizards and dialogs.
 */
public interface AsyncActivityHost extends FeedbackHost {

    Context getContext();

    BaseSubscription.SubscriptionKey createSubscriptionKey();

    void showAsyncToastSnackbar(Notification2 msg);

    void showAsyncWizard(KeyValue p);

    boolean isCollapsing();

    void onPageConfigMenuClick(View anchor);

    default boolean allowAsyncWizard() {
        return true;
    }

    default boolean allowAsyncToast() {
        return true;
    }

    default boolean allowAsyncDialogRecreate() {
        return true;
    }

    default void onReconfigure(final Intent intent) {
    }

    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * counter.
     */
    AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Returns 1 on the first call, then 2, 3 and so on; addAndGet is atomic, so concurrent callers
     * get distinct ids.
     */
    static int nextRequestId() {
        return requestCounter.addAndGet(1);
    }

}
