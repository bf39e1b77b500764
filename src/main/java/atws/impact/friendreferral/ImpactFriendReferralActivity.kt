/*
 * Opens the Impact friend referral screen: `createStartIntent` builds the intent with the share
 * subject and message, and the base activity shows the fragment from
 * `createFriendReferralFragment`. Overrides turn off the navigation menu, turn on wide-screen
 * support and use a back-only title bar whose navigation view goes back.
 */
package atws.impact.friendreferral

import android.content.Context
import android.content.Intent
import android.os.Bundle
import atws.activity.rating.FriendReferralActivity
import atws.app.R

class ImpactFriendReferralActivity : FriendReferralActivity<ImpactFriendReferralFragment>() {
    companion object {
        @JvmStatic
        fun createStartIntent(packageContext: Context): Intent {
            return Intent(packageContext, ImpactFriendReferralActivity::class.java).also {
                // The same content string resource is passed in both content positions, and both
                // boolean flags are false.
                putIntentExtras(
                    it,
                    false,
                    R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_SUBJECT,
                    R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT,
                    R.string.IMPACT_FRIEND_REFERRAL_SHARE_MESSAGE_CONTENT,
                    false
                )
            }
        }
    }

    override fun supportsWideScreen(): Boolean = true

    public override fun createFriendReferralFragment(fragmentTitleResId: Int): ImpactFriendReferralFragment =
        ImpactFriendReferralFragment.createFragment(fragmentTitleResId)

    override fun allowShowNavMenu(): Boolean = false

    override fun customTitleLayoutId(): Int = R.layout.window_title_notitle_nofyi_back

    public override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        // This runs after the base setup so the toolbar exists; the `!!` throws if `twsToolbar` is
        // still null.
        twsToolbar!!.getNavigationView()?.setOnClickListener { onBackPressed() }
    }
}
