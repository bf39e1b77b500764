/*
 * Settings home screen that shows a searchable list of settings and opens their sub-screens
 * through the Navigation component. Every change to the search field runs executeSearch. It asks
 * the controller's settings searcher to filter, then either passes the results to the adapter,
 * clears the search, or swaps the list for a "no results" layout. An activity intent extra holding
 * a SettingScreen name opens that sub-screen once the view exists, and screens needing
 * authentication pass through RoRwSwitchLogic while the client is synced. The lateinit view fields
 * are assigned in onCreateViewGuarded and must be set before searching or navigating.
 */
package atws.activity.config

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.config.SettingsBuilder.SettingScreen
import atws.shared.app.BaseClient
import atws.shared.util.BaseUIUtil
import atws.ui.AsciiEditText
import app.resources.AndroidResources
import app.settings.SettingsAdapter
import app.settings.SettingsAdapter2
import utils.CommonUtils2
import control.Control

class MainSettingsFragment : BaseFragment<BaseSubscription<*>>(), SettingsAdapter2.SettingsNavigator {
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription<*> =
        BaseSubscription.NULL_SUBSCRIPTION

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val settingsFragment = inflater.inflate(R.layout.main_settings_fragment, container, false)
        m_recyclerView = settingsFragment.findViewById(R.id.settings)
        m_layoutNoResultsFound = settingsFragment.findViewById(R.id.layoutNoResultsFound)
        // The same adapter instance is kept in m_adapter so executeSearch can push results into
        // the list that is displayed.
        m_recyclerView.adapter = SettingsAdapter(this).also { m_adapter = it }
        m_editor = settingsFragment.findViewById<AsciiEditText>(R.id.search).apply {
            setInvalidCharacterListener {
                Toast.makeText(this@MainSettingsFragment.context, AndroidResources.getString(R.string.INVALID_CHARACTER_WARNING), Toast.LENGTH_LONG)
                    .show()
            }
            // Search runs on every edit, including deleting back to an empty field, which restores
            // the full list through clearSearch.
            addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = executeSearch()
                override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
            })
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // hide virtual keyboard
                    BaseUIUtil.hideKeyboardFromBinder(this@MainSettingsFragment.context, m_editor.windowToken)
                }
                // Returning false leaves the editor action to the default handling after the
                // keyboard has been hidden.
                false
            }
        }
        return settingsFragment
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val activity: FragmentActivity = requireActivity()
        // When launched with this extra, for example "SECURITY", the named screen opens and is
        // marked to finish the activity on back.
        activity.intent?.extras?.getString("atws.configuration.settings_sub_screen")
            ?.let { openSpecificSettingScreen(activity, it, shouldFinishActivityOnBack = true) }

        // Removing the extra after use stops a recreated view from navigating to the same screen
        // again.
        activity.intent?.removeExtra("atws.configuration.settings_sub_screen")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun openSpecificSettingScreen(context: Context?, settingType: String?, shouldFinishActivityOnBack: Boolean) {
        val navController = NavHostFragment.findNavController(this)
        // The navigate actions used below all start from main_settings, so a call made while
        // another destination is showing is ignored.
        if (navController.currentDestination?.id != R.id.main_settings) return

        // A null name fails at the non-null assertion, and a name that is not a SettingScreen
        // constant makes valueOf throw IllegalArgumentException.
        val screen = SettingScreen.valueOf(settingType!!)
        // If the client is not synced, or the screen needs no authentication, navigation happens
        // directly in the else branch.
        if (BaseClient.getInstance().isSynced() && screen.needAuthentication()) {
            activity?.let {
                // Navigation is deferred to the callback, so it happens only if launchIfAuthorized
                // invokes it.
                RoRwSwitchLogic.launchIfAuthorized(
                    it,
                    null,
                    { _ -> navigateToScreen(navController, screen, shouldFinishActivityOnBack) },
                    null,
                    null,
                )
            } ?: run {
                logger().err(".openSpecificSettingScreen can't navigate to screen $settingType activity is null")
            }
        } else {
            navigateToScreen(navController, screen, shouldFinishActivityOnBack)
        }
    }

    private fun navigateToScreen(navController: NavController, screen: SettingScreen, shouldFinishActivityOnBack: Boolean) {
        when (screen) {
            // Only SECURITY and NOTIFICATION receive arguments. The other screens are opened
            // without a bundle.
            SettingScreen.SECURITY -> navController.navigate(
                R.id.action_main_settings_to_security_settings,
                if (shouldFinishActivityOnBack) bundleOf("SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED" to true)
                else bundleOf(),
            )

            SettingScreen.LOCALIZATION -> navController.navigate(R.id.action_main_settings_to_localization_settings)
            SettingScreen.NOTIFICATION -> {
                val bundle = Bundle()
                if (shouldFinishActivityOnBack) {
                    // This key matches
                    // NotificationSettingFragment.SHOULD_DEEP_LINK_TO_FYI_NOTIFICATIONS, which
                    // makes that screen scroll to its FYI section.
                    bundle.putBoolean("shouldDeepLinkToFyiNotifications", true)
                    bundle.putBoolean("SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED", true)
                }
                navController.navigate(R.id.action_main_settings_to_notification_settings, bundle)
            }

            SettingScreen.DISPLAY -> navController.navigate(R.id.action_main_settings_to_display_settings)
            SettingScreen.ACCOUNT -> navController.navigate(R.id.action_main_settings_to_account_settings)
            SettingScreen.TRADING -> navController.navigate(R.id.action_main_settings_to_trading_settings)
            SettingScreen.ADVANCED -> navController.navigate(R.id.action_main_settings_to_advanced_settings)
            else -> throw IllegalArgumentException("${screen.name} does not exist.")
        }
    }

    private fun executeSearch() {
        val query = m_editor.text.toString()
        // Empty text skips the searcher and leaves searchResult null.
        val searchResult = if (CommonUtils2.isEmptyText(query)) null else Control.getInstance().settingsSearcher().filterSettings(query)

        // Empty query: the search is cleared and the list is shown. Query such as "xyz" with a
        // null or empty result: the no-results layout replaces the list. Otherwise the results are
        // shown.
        when {
            searchResult.isNullOrEmpty() -> {
                if (CommonUtils2.isEmptyText(query)) m_adapter.clearSearch().also { setShowNoResultsFound(false) }
                else setShowNoResultsFound(true)
            }

            else -> {
                setShowNoResultsFound(false)
                m_adapter.showSearchResults(searchResult)
            }
        }
    }

    /**
     * The two views are toggled together, so only one of the list and the no-results layout is
     * visible at a time.
     */
    private fun setShowNoResultsFound(isVisible: Boolean) {
        if (isVisible) {
            m_layoutNoResultsFound.visibility = View.VISIBLE
            m_recyclerView.visibility = View.GONE
        } else {
            m_layoutNoResultsFound.visibility = View.GONE
            m_recyclerView.visibility = View.VISIBLE
        }
    }

    lateinit var m_layoutNoResultsFound: View
    lateinit var m_recyclerView: RecyclerView
    lateinit var m_adapter: SettingsAdapter
    lateinit var m_editor: AsciiEditText
}
