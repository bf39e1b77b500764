/*
 * Settings web-app fragment for a lens that follows account changes. Its account listener forwards
 * a selection to accountSelected only when the account is valid and its allocation id differs from
 * the last one forwarded. The listener is added to Control on resume and removed on destroy. The
 * subscription depends on the current lens: FIN gets the SolvaLix logic, and any other lens gets
 * an ImpLensSubscription bound to Control's current account.
 */
package atws.impact.lens;

import account.AllocationAccount;
import account.AccountSelectionListener;

import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.Lens;
import atws.shared.web.WebRequestParams;

import control.Control;

import app.text.CommonUtils2;

import atws.activity.melneno.restapiwebapp.lens.LensWebAppSubscription;

import app.solvalix.SolvaLixWebAppLogic;

import r2.ImpLensSubscription;

public class ImpactLensSettingsWebAppFragment extends BaseLensSettingsWebAppFragment<LensWebAppSubscription> {
    /**
     * Last allocation id passed to accountSelected; repeated notifications carrying that same id
     * are dropped by the listener.
     */
    public String m_currentAccountAllocationId;
    private final AccountSelectionListener m_accountListener = acc -> {
        if (AllocationAccount.isValidAccount(acc) && !CommonUtils2.equalStrings(m_currentAccountAllocationId, acc.getAllocationId())) {
            m_currentAccountAllocationId = acc.getAllocationId();
            accountSelected(acc);
        }
    };

    /**
     * Used by ImpactLensSettingsWebAppActivity with its intent extras, so the WebRequestParams
     * extra reaches this fragment as an argument.
     */
    public static ImpactLensSettingsWebAppFragment getInstance(Bundle params) {
        ImpactLensSettingsWebAppFragment f = new ImpactLensSettingsWebAppFragment();
        f.setArguments(params);
        return f;
    }

    @Override
    public void onDestroy() {
        if (supportsAccountChange()) {
            Control.getInstance().removeAccountListener(m_accountListener);
        }
        super.onDestroy();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (supportsAccountChange()) {
            Control.getInstance().addAccountListener(m_accountListener);
        }
    }

    @Override
    public final boolean supportsAccountChange() {
        return true;
    }

    @Override
    public LensWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        if (getCurrentLens() == Lens.FIN) {
            return new SolvaLixWebAppLogic(key, params);
        }
        return new ImpLensSubscription(key, params, Control.getInstance().getAccount());
    }

    @Override
    public String loggerName() {
        return "ImpactLensSettingsWebAppFragment";
    }
}
