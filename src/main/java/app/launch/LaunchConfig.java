package app.launch;

import android.content.Context;
import android.content.Intent;

import account.AllocationAccount;
import account.AllocationDataHolder;

import atws.activity.rating.TwsFriendReferralActivity;
import atws.app.R;
import atws.impact.friendreferral.ImpactFriendReferralActivity;

import control.AllowedFeatures;

/**
 * How the friend referral screen is offered: whether it is, for which master account, and the
 * caption, icon and intent of its menu item.
 */
public class LaunchConfig {

    private final Context m_context;
    private Intent m_startIntent;

    public LaunchConfig(Context context) {
        m_context = context;
    }

    public AllocationAccount masterAccount() {
        return AllocationDataHolder.getFirstAccount();
    }

    /**
     * Referrals are offered where the build allows them and the user has a master account.
     */
    public boolean isFeatureAllowed() {
        return AllowedFeatures.isGlobalReferral() && masterAccount() != null;
    }

    public boolean hasLaunchIntent() {
        return isFeatureAllowed();
    }

    /**
     * The same intent on every call, so extras put on it are kept.
     */
    public Intent getStartIntent() {
        if (m_startIntent == null) {
            m_startIntent = AllowedFeatures.isImpact() ? ImpactFriendReferralActivity.createStartIntent(m_context) : TwsFriendReferralActivity.createStartIntent(m_context);
        }
        return m_startIntent;
    }

    public int getCaptionResId() {
        return AllowedFeatures.isImpact() ? R.string.IMPACT_FRIEND_REFERRAL_CONTENT_TITLE : R.string.FRIEND_REFERRAL_WINDOW_TITLE;
    }

    /**
     * The icon of the menu item.
     */
    public int getResultCode() {
        return AllowedFeatures.isImpact() ? R.drawable.impact_friend_referral : R.drawable.friend_referral;
    }
}
