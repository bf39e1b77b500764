/*
 * Base activity for contract selection screens. It owns a per-instance logger and a lazily
 * resolved QueryContractSubscription. The subscription key is the class name plus an optional
 * counter taken from the launching intent, so launches with different counters get separate
 * subscriptions and launches without one share a single key. getSubscription first reuses an
 * existing subscription of the right type and creates one only otherwise, caching the result.
 * Subclasses supply snackbar, type-ahead loading and quick-add behavior.
 */
package atws.activity.selectcontract;

import android.widget.Toast;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;

import app.alerts.SsoAuthenticator;
import app.lifecycle.LoggerNameProvider;
import app.text.Logger;

import contract.ContractSelector;
import contract.item.QuotePersistentItem;

import java.util.List;


abstract public class AbstractContractSelectActivity extends BaseActivity implements LoggerNameProvider {

    /**
     * The hash code tells instances apart in the log. loggerName() runs in a field initializer,
     * before any subclass fields are initialized.
     */
    private final Logger m_logger = new utils.Logger(loggerName() + "@" + hashCode());

    public Logger logger() {
        return m_logger;
    }

    public abstract void makeSnackbar(String msg);

    public abstract void setTypeAheadLoading(boolean isLoading);


    void showMessage(final String msg) {
        // Posted to the UI thread, so this may be called from any thread.
        runOnUiThread(() -> Toast.makeText(AbstractContractSelectActivity.this, msg, Toast.LENGTH_LONG).show());
    }

    public void showTradingPermissionSettings(final String url) {
        SsoAuthenticator.openSsoLinkWithAction(this, url, null);
    }

    public abstract void quickAddToWatchlist(List<QuotePersistentItem> contractItems, ContractSelector.QuickAddToWatchlist quickAddMode);

    private QueryContractSubscription<?> m_subscription;

    public static BaseSubscription.SubscriptionKey createSubsKey(int counter) {
        final String key = AbstractContractSelectActivity.class.getName();
        // A value of -1 means no counter and gives the bare class-name key; for example, counter 3
        // gives a key of the class name and 3.
        return counter == -1
                ? new BaseSubscription.SubscriptionKey(key)
                : new BaseSubscription.SubscriptionKey(key, counter);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // Defaults to -1 when the intent has no counter extra.
        final int counter = getIntent().getIntExtra("atws.intent.counter", -1);
        return createSubsKey(counter);
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public QueryContractSubscription<?> getSubscription() {
        if (m_subscription == null) {
            BaseSubscription subscription = locateSubscription();
            // A located subscription of another type is ignored and replaced by a new one.
            if (subscription instanceof QueryContractSubscription) {
                m_subscription = (QueryContractSubscription<?>) subscription;
            } else {
                m_subscription = createSubscription();
            }
        }
        return m_subscription;
    }

    public QueryContractSubscription createSubscription() {
        return new QueryContractSubscription<>(createSubscriptionKey());
    }
}
