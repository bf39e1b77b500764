/*
 * Builds the account menu's help and feedback sub-screen as preference items: link-derived entries
 * go under a Help category, and feature-gated feedback actions go under a Feedback category.
 * addPreferencesImpl only fills a SettingItem list, which the base class renders before it calls
 * setClickListeners. setClickListeners finds each item by the same string key it was created with,
 * so the keys in both methods must match. onViewCreated separately shows or hides a rating banner,
 * using the same canAskForFeedback check that gates the beta tester item.
 */
package atws.activity.navmenu.accountmenu

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import atws.activity.base.BaseActivity
import atws.activity.navmenu.NavMenuLinksLogic
import atws.activity.rating.RatingActivity
import atws.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.config.SettingsBuilder.SettingItem
import atws.shared.activity.config.SettingsBuilder.SettingType
import atws.shared.app.BaseClient
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import control.Control
import app.fyi.FyiIntroActions
import app.platform.ClientController
import app.resources.AndroidResources
import utils.FeaturesHelper

class AccountMenuHelpFeedbackFragment : AccountMenuSubFragment() {
    override fun layoutResId(): Int = R.layout.account_menu_help_feedback_fragment

    /**
     * Chooses which link set the subscription loads; private label builds get a different set from
     * the default.
     */
    override fun linksType(): String =
        if (Control.isPrivateLabel()) "private_label" else "about_new"

    override fun helper() = NavMenuLinksLogic()

    override fun addPreferencesImpl(prefList: ArrayList<SettingItem>) {
        // Links are gathered into a scratch list first, so the Help category is added only when at
        // least one titled link exists; with no links, no empty Help header is shown.
        ArrayList<SettingItem>().apply {
            addItemsFromLinks(this)
            if (isNotEmpty()) {
                prefList.add(
                    SettingItem(
                        "", AndroidResources.getString(R.string.HELP), null, null, R.layout.settings_category,
                        SettingType.CATEGORY
                    ).also { it.setChildren(this) }
                )
            }
        }
        // Each flag is read once, so the category test and the per-item tests agree; when both are
        // false, no Feedback category is added.
        val ratings = AllowedFeatures.isNotWhiteLabelOrCesRating()
        val canAskFeedback = FyiIntroActions.canAskForFeedback()
        if (ratings || canAskFeedback) {
            prefList.add(
                SettingItem(
                    "", AndroidResources.getString(R.string.FEEDBACK), null, null, R.layout.settings_category,
                    SettingType.CATEGORY
                ).also { category ->
                    category.setChildren(ArrayList<SettingItem>().apply {
                        if (ratings) {
                            add(
                                SettingItem(
                                    "SEND_FEEDBACK", AndroidResources.getString(R.string.SEND_FEEDBACK),
                                    R.drawable.ic_feedback, SettingType.TINTED
                                )
                            )
                        }
                        // The beta tester entry needs feedback permission and is also left out
                        // whenever BaseUIUtil.isAmazonBuild returns true.
                        if (canAskFeedback && !BaseUIUtil.isAmazonBuild()) {
                            add(
                                SettingItem(
                                    "BETA_TESTER", AndroidResources.getString(R.string.BETA_TESTER),
                                    R.drawable.ic_beta, SettingType.TINTED
                                )
                            )
                        }
                        // Feature requests need the rating flag, the UserVoice feature flag and a
                        // user for whom isFaUser is false.
                        if (ratings && FeaturesHelper.getInstance().isShowUservoice && !Control.getInstance().allowedFeatures.isFaUser) {
                            add(
                                SettingItem(
                                    "REQUEST_A_FEATURE",
                                    AndroidResources.getString(R.string.REQUEST_A_FEATURE), R.drawable.ic_feature_request,
                                    SettingType.TINTED
                                )
                            )
                        }
                    })
                }
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The banner must exist in the layout from layoutResId, because its visibility is set
        // without a null check.
        val enjoyingTheApp = view.findViewById<View>(R.id.enjoying_the_app_component)
        if (FyiIntroActions.canAskForFeedback()) {
            enjoyingTheApp.visibility = View.VISIBLE
            enjoyingTheApp.setOnClickListener {
                // Opens the rating screen; when the fragment has no activity, the click does
                // nothing.
                activity?.startActivity(BaseUIUtil.createIntent(context, RatingActivity::class.java))
            }
        } else {
            enjoyingTheApp.visibility = View.GONE
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun setClickListeners() {
        // The keys below match those set in addPreferencesImpl; findPreference gives null for
        // items that were not added, so the ?. calls skip them.
        setClicksFromLinks()
        findPreference<Preference>("SEND_FEEDBACK")?.setOnPreferenceClickListener {
            // The feedback-prompted flag is set before the flow starts; the !! requires the
            // storage instance to exist when this is clicked.
            UserPersistentStorage.getInstance()!!.isFeedbackPrompted = true
            // The cast requires the host to be a BaseActivity; the string records where feedback
            // was started from.
            activity?.run {
                (this as BaseActivity<BaseSubscription<*>>).orCreateFeedbackLogic.startFeedback(null, "Navigation Menu")
            }
            // Returning true marks the click as handled.
            true
        }
        findPreference<Preference>("BETA_TESTER")?.setOnPreferenceClickListener {
            // Opens a fixed testing URL, then logs a BETA feedback event.
            ClientController.getInstance().openUrl("https://play.google.com/apps/testing/atws.app", false)
            FyiIntroActions.logUserFeedback("BETA")
            true
        }
        findPreference<Preference>("REQUEST_A_FEATURE")?.setOnPreferenceClickListener {
            activity?.run { startActivity(UserVoiceActivity.prepareStartIntent(this)) }
            true
        }
    }
}
