/*
 * Concrete referral screen: createStartIntent turns on telemetry and request-on-start and supplies
 * the share strings. The fragment comes from TwsFriendReferralFragment for the bitmask the base
 * class computes, and the toolbar gets a back arrow and a help button.
 */
package atws.activity.rating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

public class TwsFriendReferralActivity extends FriendReferralActivity<TwsFriendReferralFragment> {

    public static Intent createStartIntent(Context context) {
        Intent startingIntent = new Intent(context, TwsFriendReferralActivity.class);
        // Both flags are true, so the code is fetched and shown as soon as the screen starts, then
        // cached for later shares.
        return putIntentExtras(startingIntent,
                true,
                R.string.FRIEND_REFERRAL_SHARE_MESSAGE_SUBJECT_3,
                R.string.FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT_2,
                R.string.FRIEND_REFERRAL_2_EMAIL_CONTENT,
                true);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());
        BaseUIUtil.setupHelpButton(getTwsToolbar().findViewById(R.id.help), "refer_a_friend", R.string.FRIEND_REFERRAL_WINDOW_TITLE);
    }

    @Override
    public TwsFriendReferralFragment createFriendReferralFragment(int actions) {
        return TwsFriendReferralFragment.createFragment(actions, getResources());
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back_help;
    }
}
