/*
 * Shows the security settings screen: express login, SSL and email preferences set up through
 * m_logic, plus a two-factor panel with an icon, a description link and up to two action buttons.
 * When the view is created, the panel is either hidden by a feature flag or re-laid out and given
 * click listeners. On every resume, a TwoFactorViewData is rebuilt from the current activation
 * state, the panel is filled from it, and it is kept in `data`. The click handlers read `data` to
 * choose an action or link. The view references are nulled in onDestroyView.
 */
package atws.activity.config

import AlvoVik.AlvoVikClient
import app.alerts.SsoAuthenticator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity
import atws.activity.navmenu.MenuItemTwoFactorHolder
import atws.activity.navmenu.TwoFactorMenuItem
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import atws.shared.ui.component.LinkTextView
import atws.shared.util.LinksUtils
import control.AllowedFeatures
import app.melneto.LorvaViaAppFactory
import app.melneto.LorvaViaPlatformAccessor
import lorvavia.model.LorvaViaModel
import app.navigation.AppPlatformHolder
import app.resources.AndroidResources
import settings.TwoFactorViewData
import utils.CommonUtils2

class SecuritySettingFragment : BaseSettingFragment() {

    override fun screenType(): SettingsBuilder.SettingScreen = SettingsBuilder.SettingScreen.SECURITY

    override fun layoutResId(): Int = R.layout.security_setting_fragment

    /**
     * These view references are bound only in initTwoFactorView and nulled in clearTwoFactorView.
     * They stay null when the two-factor section is hidden, so the safe calls in
     * updateTwoFactorView skip the UI work.
     */
    private var iconIV: ImageView? = null
    private var contentTV: LinkTextView? = null
    private var primaryBtn: TextView? = null
    private var secondaryBtn: TextView? = null
    /**
     * Holds the last data built by updateTwoFactorView. It is null until the first onResume, and
     * clicks made before then only log an error.
     */
    private var data: TwoFactorViewData? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the feature hides the section, the whole component is set to GONE and no views or
        // listeners are bound.
        if (AllowedFeatures.isTwoFactorSectionHidden()) {
            view.findViewById<View>(R.id.ib_key_two_factor_component).setVisibility(View.GONE)
        }
        else {
            initTwoFactorView(view)
        }
    }

    override fun onResume() {
        super.onResume()
        val context = requireContext()
        // The panel is rebuilt on each resume so it reflects activation changes made in activities
        // launched from it.
        updateTwoFactorView(context)
        syncRequiredPreference()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        m_logic.setupExpressLoginPrefs()
        m_logic.refreshExpressLoginPref()
        m_logic.setupSslPref()
        m_logic.setupEmailPref()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearTwoFactorView()
    }

    private fun clearTwoFactorView() {
        iconIV = null
        contentTV = null
        primaryBtn = null
        secondaryBtn = null
    }

    /**
     * This is public so SettingsActivity.syncAutoReconnectPreference can refresh the express login
     * preference on the visible security screen.
     */
    fun syncRequiredPreference() = m_logic.refreshExpressLoginPref()

    private fun initTwoFactorView(view: View) {
        // Constraints are loaded from a separate layout resource and applied onto the
        // ib_key_two_factor container, which re-lays out its children before they are looked up.
        val tempConstraintSet = ConstraintSet()
        tempConstraintSet.load(
            view.context,
            R.layout.nav_menu_item_twofactor_constraints
        )
        val resultConstraintSet = view.findViewById<ConstraintLayout>(R.id.ib_key_two_factor)
        tempConstraintSet.applyTo(resultConstraintSet)
        iconIV = view.findViewById(R.id.iconImageView)
        contentTV = view.findViewById(R.id.contentTextView) as LinkTextView
        // Link taps inside the description go to onTwoFactorUrlClick, which opens the link from
        // the current `data`.
        contentTV?.linkClickCallback({ onTwoFactorUrlClick() }, true)
        primaryBtn = view.findViewById(R.id.primaryActionButton)
        primaryBtn!!.setOnClickListener {
            onTwoFactorActionClick(true)
        }
        secondaryBtn = view.findViewById(R.id.secondaryActionButton)
        secondaryBtn!!.setOnClickListener {
            onTwoFactorActionClick(false)
        }
    }

    /**
     * The button pressed selects either the primary or the secondary action of the stored holder.
     * A null action, from missing data or from no action for that button, is logged instead of
     * acted on.
     */
    private fun onTwoFactorActionClick(isPrimary: Boolean) {
        val item: TwoFactorMenuItem? = this.data

        val action: MenuItemTwoFactorHolder.Action? = if (isPrimary) {
            item?.menuItemTwoFactorHolder?.primaryAction
        } else {
            item?.menuItemTwoFactorHolder?.secondaryAction
        }
        if (action != null) {
            onTwoFactorClick(action)
        } else {
            val actionType = if (isPrimary) "PrimaryAction" else "SecondaryAction"
            val message =
                "$actionType in TwoFactor item has been clicked in SecuritySetting screen, but related Action is null"
            CommonUtils2.logErrorMessage(message)
        }
    }

    private fun onTwoFactorClick(action: MenuItemTwoFactorHolder.Action) {
        // If the fragment has no activity, nothing happens.
        val context = activity
        if (context != null) {
            val intent: Intent
            // ACTIVATE_VIA_SID starts socket SSO and returns without launching an activity. The
            // four other listed actions each build an intent, and any remaining action is logged
            // and ignored.
            when (action) {
                MenuItemTwoFactorHolder.Action.ACTIVATE_VIA_SID -> {
                    SsoAuthenticator.startSocketSso()
                    return
                }
                MenuItemTwoFactorHolder.Action.ADD_USER -> {
                    intent = Intent(context, LorvaViaEnableUserActivity::class.java)
                }
                MenuItemTwoFactorHolder.Action.GENERATE_CODE -> {
                    intent = LorvaViaAppFactory.createDefaultIntent(context)!!
                }
                MenuItemTwoFactorHolder.Action.RECOVER_COMMON -> {
                    intent = LorvaViaRecoveryActivity.createStartIntent(context, true)
                }
                MenuItemTwoFactorHolder.Action.RECOVER_UUID -> {
                    intent = LorvaViaUuidRecoveryActivity.createStartIntent(context, true)
                }
                else -> {
                    val message = "Unsupported action is clicked in TwoFactor section in NavMenu. action.ordinal() = ${action.ordinal}"
                    CommonUtils2.logErrorMessage(message)
                    return
                }
            }
            // Every intent launched from here carries the string extra no_collapse set to "true".
            intent.putExtra("no_collapse", "true")
            context.startActivity(intent)
        }
    }

    private fun updateTwoFactorView(context: Context) {
        // The holder is built from the debug logging flag, a platform accessor over the
        // application, a lightweight activation check and two title strings. TwoFactorViewData
        // then derives the icon, tint, text and captions from it.
        val isLoggingEnabled = LorvaViaModel.isDebugLogging()
        val platformAccessor = LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().application)
        val isActivationPreSynced = AlvoVikClient.isAppActivatedLite2(isLoggingEnabled, platformAccessor)
        val labelTitle = AndroidResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE)
        val titleShort = AndroidResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE_SHORT)
        val holder = MenuItemTwoFactorHolder(
            platformAccessor,
                isLoggingEnabled,
                isActivationPreSynced,
                labelTitle,
                shortCaption = titleShort
        )
        val data = TwoFactorViewData(context, holder)
        iconIV?.apply {
            setImageResource(data.iconId)
            imageTintList = data.iconColorFilter
        }
        contentTV?.apply {
            setText(data.description)
            stripUnderLines()
        }
        primaryBtn?.setText(data.buttonCaption)
        secondaryBtn?.apply {
            // A buttonIconId of 0 means there is no secondary button, so it is hidden; any other
            // value is used as the button's text resource.
            if (data.buttonIconId != 0) {
                setText(data.buttonIconId)
                setVisibility(View.VISIBLE)
            } else {
                setVisibility(View.GONE)
            }
        }
        // The data is stored only after the views are filled, so the click handlers act on the
        // same data the user sees.
        this.data = data
    }

    private fun onTwoFactorUrlClick() {
        val item: TwoFactorMenuItem? = this.data
        val url = item?.link
        // A null link is logged rather than opened.
        if (url != null) {
            LinksUtils.openFaqPageWithIcon(url, 0)
        } else {
            val message = "URL should be opened at TwoFactor item in SecuritySetting, but URL is null"
            CommonUtils2.logErrorMessage(message)
        }
    }
}
