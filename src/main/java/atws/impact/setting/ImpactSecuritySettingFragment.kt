/*
 * Shows security preferences together with a two-factor section that is rebuilt each time the
 * screen resumes. onCreatePreferences loads the preference XML, lets m_logic initialise and sync
 * it, and removes SAVE_USERNAME when it cannot apply. onViewCreated either hides the two-factor
 * views in restricted mode or binds them and attaches click listeners. onResume builds a fresh
 * TwoFactorViewData, fills the bound views, and stores it in data. The click handlers read their
 * actions and link from data, and onDestroyView drops the view references. syncRequiredPreference
 * lets the hosting activity ask for the preferences to be re-synced.
 */
package atws.impact.setting

import AlvoVik.AlvoVikClient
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
import atws.app.R
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils
import app.melneto.LorvaViaAppFactory
import app.melneto.LorvaViaPlatformAccessor
import app.navigation.AppPlatformHolder
import app.alerts.SsoAuthenticator
import app.resources.AndroidResources
import lorvavia.model.LorvaViaModel
import settings.TwoFactorViewData
import control.AllowedFeatures
import app.platform.ClientController
import utils.CommonUtils2

class ImpactSecuritySettingFragment : BaseImpactSettingFragment() {
    /**
     * View references are non-null only between initTwoFactorView and clearTwoFactorView; in
     * restricted mode they stay null, so the updates below skip the views.
     */
    private var iconIV: ImageView? = null
    private var contentTV: LinkTextView? = null
    private var primaryBtn: TextView? = null
    private var secondaryBtn: TextView? = null
    /**
     * The view data from the latest onResume, read by the click handlers; it is null before the
     * first resume.
     */
    private var data: TwoFactorViewData? = null

    override fun layoutResId(): Int {
        return R.layout.impact_security_setting_fragment
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        addPreferencesFromResource(R.xml.impact_setting_security)

        m_logic.initPreferences()
        m_logic.syncPreferences(this)

        // SAVE_USERNAME is removed in restricted mode, or when the client supports neither
        // username save nor credential save; for example, unrestricted with username save
        // supported keeps it.
        if (AllowedFeatures.isRestrictedMode()
            || !(ClientController.getInstance().supportsUsernameSave() || ClientController.getInstance().supportsCredentialSave())
        ) {
            removePreference("SAVE_USERNAME")
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the section reflects two-factor state that changed while
        // another screen was shown.
        updateTwoFactorView(requireContext())
        syncRequiredPreference()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases references to the destroyed views; the next onViewCreated binds new ones.
        clearTwoFactorView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restricted mode hides the header and the container and skips binding, so no two-factor
        // click handlers exist.
        if (AllowedFeatures.isRestrictedMode()) {
            BaseUIUtil.setVisible(view.findViewById(R.id.twoFactorHeader), false)
            BaseUIUtil.setVisible(view.findViewById(R.id.ib_key_two_factor), false)
        } else {
            initTwoFactorView(view)
        }
    }

    private fun initTwoFactorView(v: View) {
        // Applies the constraints defined in a separate layout to the two-factor container.
        ConstraintSet().apply {
            load(v.context, R.layout.nav_menu_item_twofactor_constraints)
            applyTo(v.findViewById<ConstraintLayout>(R.id.ib_key_two_factor))
        }
        iconIV = v.findViewById<ImageView>(R.id.iconImageView)
        contentTV = v.findViewById<LinkTextView>(R.id.contentTextView).apply {
            linkClickCallback({ onTwoFactorUrlClick() }, true)
        }
        primaryBtn = v.findViewById<TextView>(R.id.primaryActionButton).apply {
            setOnClickListener { onTwoFactorActionClick(true) }
        }
        secondaryBtn = v.findViewById<TextView>(R.id.secondaryActionButton).apply {
            setOnClickListener { onTwoFactorActionClick(false) }
        }
    }

    private fun clearTwoFactorView() {
        iconIV = null
        contentTV = null
        primaryBtn = null
        secondaryBtn = null
    }

    /**
     * Builds a holder from the platform accessor, the activation state and the titles, and
     * TwoFactorViewData derives the icon, text and captions from it. This runs even when no views
     * are bound, so data is still set.
     */
    private fun updateTwoFactorView(context: Context) {
        val isImpactColoring = LorvaViaModel.isDebugLogging()
        val lorvaViaPlatformAccessor = LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().application)
        val isActivated = AlvoVikClient.isAppActivatedLite2(isImpactColoring, lorvaViaPlatformAccessor)
        val title = AndroidResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE)
        val shortTitle = AndroidResources.getString(R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE_SHORT)
        val twoFactorHolder = MenuItemTwoFactorHolder(lorvaViaPlatformAccessor, isImpactColoring, isActivated, title, null, shortCaption = shortTitle)

        val twoFactorViewData = TwoFactorViewData(context, twoFactorHolder)
        iconIV?.let {
            it.setImageResource(twoFactorViewData.iconId)
            it.imageTintList = twoFactorViewData.iconColorFilter
        }
        contentTV?.let {
            it.text = twoFactorViewData.description
            it.stripUnderLines()
        }
        primaryBtn?.let {
            it.setText(twoFactorViewData.buttonCaption)
        }
        secondaryBtn?.let {
            val res = twoFactorViewData.buttonIconId
            // A buttonIconId of 0 hides the secondary button; any other value is used as its text
            // resource.
            if (res != 0) {
                it.setText(res)
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
        // Stored only after the views are filled, so clicks act on the same data that is shown.
        data = twoFactorViewData
    }

    /**
     * first selects the primary action and false selects the secondary; a missing holder or action
     * is logged instead of acted on.
     */
    private fun onTwoFactorActionClick(first: Boolean) {
        val holder = data?.menuItemTwoFactorHolder
        val action = if (first) {
            holder?.primaryAction
        } else {
            holder?.secondaryAction
        }
        if (action != null) {
            onTwoFactorClick(action)
        } else {
            CommonUtils2.logErrorMessage("${if (first) "PrimaryAction" else "SecondaryAction"} in TwoFactor item has been clicked in SecuritySetting screen, but related Action is null")
        }
    }

    private fun onTwoFactorClick(action: MenuItemTwoFactorHolder.Action) {
        // Nothing happens without an attached activity. ACTIVATE_VIA_SID starts SSO itself and
        // returns before any intent is built, and GENERATE_CODE throws if the factory returns
        // null.
        activity?.let { activity ->
            val intent = when (action) {
                MenuItemTwoFactorHolder.Action.ACTIVATE_VIA_SID -> {
                    SsoAuthenticator.startSocketSso()
                    return
                }
                MenuItemTwoFactorHolder.Action.ADD_USER -> Intent(activity, LorvaViaEnableUserActivity::class.java)
                MenuItemTwoFactorHolder.Action.GENERATE_CODE -> LorvaViaAppFactory.createGenerateCodeIntent(activity)!!
                MenuItemTwoFactorHolder.Action.RECOVER_UUID -> LorvaViaUuidRecoveryActivity.createStartIntent(activity, true)
                MenuItemTwoFactorHolder.Action.RECOVER_COMMON -> LorvaViaRecoveryActivity.createStartIntent(activity, true)
                else -> {
                    CommonUtils2.logErrorMessage("Unsupported action is clicked in TwoFactor section in NavMenu. action.ordinal() = " + action.ordinal)
                    return
                }
            }
            // Every intent started from here carries the "no_collapse" extra with the string
            // "true".
            intent.putExtra("no_collapse", "true")
            activity.startActivity(intent)
        }
    }

    private fun onTwoFactorUrlClick() {
        // Opens the link from the latest view data; if there is no link, an error is logged.
        data?.link?.also { url ->
            LinksUtils.openFaqPageWithIcon(url, 0)
        } ?: CommonUtils2.logErrorMessage("URL should be opened at TwoFactor item in SecuritySetting, but URL is null")
    }

    /**
     * Public so that ImpactSettingsActivity can re-sync the preferences of the visible screen.
     */
    fun syncRequiredPreference() {
        if (m_logic != null) {
            m_logic.syncPreferences(this)
        }
    }

    companion object
}
