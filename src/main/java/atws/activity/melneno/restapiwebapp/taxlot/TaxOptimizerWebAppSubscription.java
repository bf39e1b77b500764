package atws.activity.melneno.restapiwebapp.taxlot;

import account.AllocationAccount;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import melneno.RestWebAppType;

/**
 * Tax optimizer web app subscription: it keeps the account the page works on and the state of the
 * web app's close-session dialog, which decides what a back press does.
 */
public class TaxOptimizerWebAppSubscription extends RestWebAppSubscription {

    /**
     * INITIAL: back asks the web app to close its session; REQUESTED: that dialog is pending;
     * EXIT_ALLOWED: back leaves the screen.
     */
    public enum CloseSessionDialogState {
        INITIAL,
        REQUESTED,
        EXIT_ALLOWED
    }

    private final boolean m_accountChangeable;
    private CloseSessionDialogState m_closeSessionDialogState = CloseSessionDialogState.INITIAL;

    public TaxOptimizerWebAppSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams params, AllocationAccount account, boolean accountChangeable) {
        super(key, params);
        m_accountChangeable = accountChangeable;
        super.setAccount(account);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new TypedRestWebAppUrlLogic(this, RestWebAppType.TAX_OPTIMIZER);
    }

    /**
     * Without the dropdown the account given at construction stays; later changes are ignored.
     */
    @Override
    public void setAccount(AllocationAccount account) {
        if (m_accountChangeable) {
            super.setAccount(account);
        } else {
            getLogger().warning(".setAccount ignored: the account of this page is fixed");
        }
    }

    public CloseSessionDialogState getCloseSessionDialogState() {
        return m_closeSessionDialogState;
    }

    public void setCloseSessionDialogState(CloseSessionDialogState state) {
        m_closeSessionDialogState = state;
    }

    /**
     * The user kept pressing back while the close-session dialog was pending: the next back leaves
     * the screen.
     */
    public void onBackPressesSuppressed() {
        getLogger().log(".onBackPressesSuppressed close-session dialog did not answer, exit allowed", true);
        m_closeSessionDialogState = CloseSessionDialogState.EXIT_ALLOWED;
    }
}
