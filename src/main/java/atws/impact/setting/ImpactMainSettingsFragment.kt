/*
 * Shows the main settings list and routes each tapped setting type to the screen that handles it.
 * The view is a RecyclerView with a SettingsAdapter that receives this fragment, and the fragment
 * implements the navigator callback, openSpecificSettingScreen. Some setting types launch SSO or
 * start another activity directly. The rest navigate along actions in the navigation graph. The
 * toolbar's expanded state is kept in m_toolbarExpanded: it is read from the collapser on pause,
 * applied again on resume, and carried across recreation in the saved-state bundle under
 * "toolbar_expanded".
 */
package atws.impact.setting

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity
import atws.app.R
import atws.impact.fyi.ImpactFyiSettingsActivity
import atws.shared.activity.base.BaseSubscription
import app.alerts.SsoAuthenticator
import app.navigation.AppPlatformHolder
import app.settings.SettingsAdapter
import app.settings.SettingsAdapter2
import ssoserver.SsoAction
import ssoserver.SsoActionBrowserType

class ImpactMainSettingsFragment : BaseFragment<BaseSubscription<*>>(), SettingsAdapter2.SettingsNavigator {
    /**
     * Assigned in onCreateViewGuarded; reading it before the view is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_recyclerView: RecyclerView
    /**
     * Defaults to true, so a toolbar whose state was never captured is shown expanded.
     */
    var m_toolbarExpanded = true
    /**
     * The screen uses no data subscription and returns the shared NULL_SUBSCRIPTION for every key.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): BaseSubscription<*> = BaseSubscription.NULL_SUBSCRIPTION
    @SuppressLint("MissingInflatedId")
    override fun onCreateViewGuarded(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.impact_main_settings_fragment, parent, false)
        m_recyclerView = root.findViewById(R.id.settings)
        // The adapter is given this fragment, which implements the navigator callback.
        m_recyclerView.adapter = SettingsAdapter(this)
        val dividerItemDecoration = DividerItemDecoration(
            m_recyclerView.context,
            DividerItemDecoration.VERTICAL
        )

        // If the divider drawable cannot be loaded, the !! throws NullPointerException instead of
        // keeping the default divider.
        AppCompatResources.getDrawable(
            m_recyclerView.context,
            R.drawable.impact_preference_list_divider
        )!!.let(dividerItemDecoration::setDrawable)

        m_recyclerView.addItemDecoration(dividerItemDecoration)
        // Restores the value written by onSaveInstanceGuarded; if the key is missing, it falls
        // back to expanded.
        if (savedInstanceState != null) {
            m_toolbarExpanded = savedInstanceState.getBoolean("toolbar_expanded", true)
        }
        return root
    }
    /**
     * Acts only while the main settings destination is current, so a call that arrives after
     * navigation has already left it does nothing.
     */
    override fun openSpecificSettingScreen(context: Context?, settingType: String?, orientationSupport: Boolean) {
        val navController = NavHostFragment.findNavController(this)
        // Setting screens are opened only from the main settings destination
        if (navController.currentDestination?.id == R.id.impact_main_settings) {
            // Types handled outside the navigation graph return early; any unmatched type falls
            // through to the action mapping below.
            when (settingType) {
                "USER_SETTINGS" -> {
                    SsoAuthenticator.launchSso(context, SsoAction.settings, SsoActionBrowserType.INTERNAL)
                    return
                }
                "NEWS_LANGUAGE_SETTINGS" -> {
                    // With no attached activity nothing is started, but the method still returns
                    // without error.
                    activity?.let { impactactivity ->
                        val intent = NewsLanguageSettingsActivity.getStartIntent(impactactivity)
                        impactactivity.startActivity(intent)
                    }
                    return
                }
                "SOLVALIX_SETTINGS" -> {
                    activity?.let {
                        it.startActivity(AppPlatformHolder.getIntentFactories().createExportIntent(it))
                    }
                    return
                }
                "IMPACT_LENS_SETTINGS" -> {
                    activity?.let {
                        it.startActivity(AppPlatformHolder.getIntentFactories().createDetailIntent(it))
                    }
                    return
                }
                "ACCOUNT_SETTINGS" -> {
                    SsoAuthenticator.launchSsoDefault(context, SsoAction.accountSettings)
                    return
                }
                "NOTIFICATION" -> {
                    val intent = Intent(context, ImpactFyiSettingsActivity::class.java)
                    // A session that has synced before starts the screen through roRwSwitchLogic;
                    // otherwise it is started directly, and requireContext throws
                    // IllegalStateException if the fragment is detached.
                    val hasSyncedBefore = AppPlatformHolder.getSessionController().isSynced()
                    if (hasSyncedBefore) {
                        roRwSwitchLogic().startRoRwSwitch(intent)
                    } else {
                        requireContext().startActivity(intent)
                    }
                    return
                }
            }
            // Maps the remaining types to navigation actions; any other value, null included,
            // throws IllegalArgumentException, for example "FOO" gives "FOO does not exist.".
            val resId = when (settingType) {
                "DISPLAY" -> R.id.action_impact_main_settings_to_impact_setting_display
                "LOCALIZATION" -> R.id.action_impact_main_settings_to_impact_setting_localization
                "SECURITY" -> R.id.action_impact_main_settings_to_impact_setting_security
                "ADVANCED" -> R.id.action_impact_main_settings_to_advanced_settings
                else -> throw IllegalArgumentException("$settingType does not exist.")
            }
            navController.navigate(resId)
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun onPauseGuarded() {
        super.onPauseGuarded()
        // Captures the state so onResume can restore it; with no activity or collapser, it is
        // recorded as expanded.
        m_toolbarExpanded = baseActivity?.twsToolbarCollapser?.isExpanded ?: true
    }
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        baseActivity?.twsToolbarCollapser?.setExpanded(m_toolbarExpanded, true)
    }
    override fun onSaveInstanceGuarded(savedInstanceState: Bundle) {
        super.onSaveInstanceGuarded(savedInstanceState)
        // The key is written only when a collapser exists; otherwise onCreateViewGuarded reads the
        // default of true.
        baseActivity?.twsToolbarCollapser?.let {
            savedInstanceState.putBoolean("toolbar_expanded", it.isExpanded)
        }
    }
    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    companion object
}
