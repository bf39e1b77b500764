/*
 * Shows a bottom sheet of account service shortcuts from the navigation menu's services button and
 * hands the chosen one to the navigation drawer. The companion wires the button and shows or hides
 * it, based on a persisted flag and on whether the client enables the services. Each button in the
 * sheet records an Action and dismisses the sheet. onDismiss then sets the flag, closes the drawer
 * and runs the recorded Action, if any, on it.
 */
package atws.activity.navmenu

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import atws.activity.base.BaseActivity
import atws.app.R
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.platform.ClientController
import control.Control
import lorvavia.model.LorvaViaModel
import app.melneto.LorvaViaPlatformAccessor
import app.navigation.AppPlatformHolder
import AlvoVik.AlvoVikClient

class LorvaViaServicesFragment : TwsBottomSheetDialogFragment() {
    private var action: Action? = null

    companion object {
        /**
         * Wires the button only while the flag is unset and the services are enabled. When the app
         * is not activated, the flag is set instead of wiring a click, so updateVisibility then
         * hides the button.
         */
        fun attachToButton(servicesBtn: View, fragmentManager: FragmentManager) {
            if (!TwsPersistentSettings.instance.isAuthKeyInNavmenu()) {
                if (ClientController.getInstance().lorvaViaServicesEnabled()) {
                    if (AlvoVikClient.isAppActivatedLite2(LorvaViaModel.isDebugLogging(), LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().application))) {
                        servicesBtn.setOnClickListener { createInstance().show(fragmentManager, null) }
                    } else {
                        TwsPersistentSettings.instance.setAuthKeyInNavmenu(true)
                    }
                }
            }
        }

        /**
         * The button is visible only while the flag is unset and the services are enabled;
         * otherwise it is GONE.
         */
        fun updateVisibility(servicesBtn: View) {
            val visibility = if (!TwsPersistentSettings.instance.isAuthKeyInNavmenu() && ClientController.getInstance().lorvaViaServicesEnabled()) View.VISIBLE else View.GONE
            servicesBtn.visibility = visibility
        }

        fun createInstance(): LorvaViaServicesFragment {
            return LorvaViaServicesFragment()
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.nav_menu_services_dialog, container, false).apply {
            if (Control.isCompactLayout()) {
                findViewById<View>(R.id.servicesImageView)?.visibility = View.GONE
            }
        }

        // The two-factor button is always wired; the others are shown only when the
        // allowed-features check passes.
        root.findViewById<View>(R.id.twoFactorButton)
                .setOnClickListener { view -> onAuthenticateClicked(view) }

        val debugLogging = LorvaViaModel.isDebugLogging()
        val platformSpecific = LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().application)
        val status = Control.getInstance().getAllowedFeatures()

        // Only VISIBLE is ever set here; when the feature is not allowed, the button keeps
        // whatever visibility the layout gives it.
        val debitCardBtn = root.findViewById<View>(R.id.debitCardsButton)
        if (status.isDebitCardAllowed(debugLogging, platformSpecific)) {
            debitCardBtn.setOnClickListener { view -> onDebitCardsClicked(view) }
            debitCardBtn.visibility = View.VISIBLE
        }
        val ddAllowed = status.isDirectDebitAllowed(debugLogging, platformSpecific)
        val dcAllowed = status.isDepositCheckAllowed(debugLogging, platformSpecific)
        val ddDcBtn = root.findViewById<TextView>(R.id.directDebitDepositCheckButton)
        // One button covers both services: its title names whichever one is allowed, or uses the
        // combined title when both are.
        if (ddAllowed || dcAllowed) {
            ddDcBtn.setOnClickListener { view -> onDdDcClicked(view) }
            if (!ddAllowed) {
                ddDcBtn.setText(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE)
            } else if (!dcAllowed) {
                ddDcBtn.setText(R.string.LORVAVIA_DIRECTDEBIT_TITLE)
            } else {
                ddDcBtn.setText(R.string.NAVMENU_SERVICES_TOOLS_DD_DC)
            }
            ddDcBtn.visibility = View.VISIBLE
        }
        return root
    }

    /**
     * Clicks only record the action and dismiss the sheet; the action runs in onDismiss once the
     * sheet is gone.
     */
    private fun onAuthenticateClicked(view: View) {
        action = Action.AUTHENTICATE
        dismiss()
    }

    private fun onDebitCardsClicked(view: View) {
        action = Action.DEBITCARDS
        dismiss()
    }

    private fun onDdDcClicked(view: View) {
        action = Action.DIRECTDEBIT_DEPOSITCHECK
        dismiss()
    }

    /**
     * Runs on every dismissal, including one with no button pressed, so the flag is set after the
     * sheet closes once and updateVisibility hides the button afterwards. The action runs only
     * when the host is a BaseActivity with a navigation drawer.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        TwsPersistentSettings.instance.setAuthKeyInNavmenu(true)
        val activity = activity
        if (activity is BaseActivity<*>) {
            val drawer = activity.navigationDrawer()
            if (drawer != null) {
                drawer.closeDrawer()
                action?.execute(drawer)
            }
        }
    }

    /**
     * Maps each sheet button to the drawer method that opens its screen.
     */
    enum class Action {
        AUTHENTICATE {
            override fun execute(navigationDrawer: NavMenuBase) {
                navigationDrawer.openAuthenticate()
            }
        },
        DEBITCARDS {
            override fun execute(navigationDrawer: NavMenuBase) {
                navigationDrawer.openDebitCards()
            }
        },
        DIRECTDEBIT_DEPOSITCHECK {
            override fun execute(navigationDrawer: NavMenuBase) {
                navigationDrawer.openDirectDebitDepositCheck()
            }
        };

        abstract fun execute(navigationDrawer: NavMenuBase)
    }
}
