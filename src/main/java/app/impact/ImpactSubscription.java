/*
 * A state-dialog subscription that only carries an ImpactTradeRecord for its key; subscribe and
 * unsubscribe do nothing, so the record is whatever the last setImpactModel call stored.
 */
package app.impact;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

public final class ImpactSubscription extends StateDialogSubscription<Activity> {
    public ImpactTradeRecord impactModel;

    public final ImpactTradeRecord getImpactModel() {
        return this.impactModel;
    }

    @Override
    public void onSubscribe() {
    }

    @Override
    public void onUnsubscribe() {
    }

    public final void setImpactModel(ImpactTradeRecord impactTradeRecord) {
        this.impactModel = impactTradeRecord;
    }

    public ImpactSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }
}
