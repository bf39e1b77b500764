package alerts;

import atws.shared.activity.base.StateDialogSubscription;

/**
 * An alert form model that a dialog screen hosts.
 */
public abstract class TifItem extends BaseAlertFormActivity {

    public TifItem(StateDialogSubscription<?> host) {
        super(host);
    }
}
