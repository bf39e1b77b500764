/*
 * Builds the friend referral content for Impact. `createFragment` packs the layouts, image, title,
 * details text and allowed share actions into the arguments, `initShareButtons` wires the four
 * share buttons, and the disclaimer text is hidden.
 */
package atws.impact.friendreferral

import android.view.View
import android.widget.TextView
import app.resources.AndroidResources
import atws.activity.rating.FriendReferralFragment
import atws.app.R

class ImpactFriendReferralFragment : FriendReferralFragment() {

    companion object {
        @JvmStatic
        fun createFragment(titleResId: Int): ImpactFriendReferralFragment {
            return ImpactFriendReferralFragment().apply {
                // The allowed share actions are the bitwise OR of four flags. The details text is
                // resolved to a String here, while the title is still passed as a resource id.
                arguments = createBundle(
                    SMS or EMAIL or CLIPBOARD or SHARE,
                    R.layout.friend_referral_description,
                    R.layout.friend_referral_actions,
                    R.drawable.impact_friend_referral,
                    R.string.IMPACT_FRIEND_REFERRAL_CONTENT_TITLE,
                    AndroidResources.getString(R.string.IMPACT_FRIEND_REFERRAL_CONTENT_DETAILS),
                    false
                )
            }
        }
    }

    // Share action types: 1 = SMS, 2 = e-mail, 4 = copy URL, 8 = system share
    override fun initShareButtons(contentView: View, fragmentContainerId: Int, isImageSvgFormat: Boolean) {
        // Each call ties an image button and its text button to one action type from the comment
        // above.
        initShareAction(contentView, R.id.smsImageButton, R.id.smsButton, 1, fragmentContainerId, isImageSvgFormat)
        initShareAction(contentView, R.id.emailImageButton, R.id.emailButton, 2, fragmentContainerId, isImageSvgFormat)
        initShareAction(contentView, R.id.urlImageButton, R.id.urlButton, 4, fragmentContainerId, isImageSvgFormat)
        initShareAction(contentView, R.id.shareImageButton, R.id.shareButton, 8, fragmentContainerId, isImageSvgFormat)
    }

    override fun setupDisclaimerTextView(disclaimerTV: TextView) {
        // GONE hides the disclaimer and also removes the space it would take in the layout.
        disclaimerTV.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
