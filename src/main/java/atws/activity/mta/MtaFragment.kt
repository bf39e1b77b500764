/*
 * Fragment for the trading assistant screen that hands its alert behaviour to a
 * BaseAlertController built in onViewCreatedGuarded. Resume, pause, save, destroy, activity
 * results, key presses and dialog creation are all forwarded through the nullable m_logic, so a
 * call that arrives before the view exists either does nothing or falls back to a default. The
 * controller shares the fragment's BaseDialogController subscription, and dismissing it opens
 * drawer menu item 4.
 */
package atws.activity.mta

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.alert.AlertHost
import app.alert.BaseAlertController
import app.alert.Subscription
import app.activity.dialogs.BaseDialogController
import alert.AlertInfo

import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.activity.main.RootContainerActivity
import atws.activity.navmenu.NavigationDrawerHelper
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.ui.TwsToolbar
import atws.shared.util.BaseUIUtil

import control.AllowedFeatures

import app.resources.AndroidResources

class MtaFragment : BaseFragment<BaseDialogController>(), AlertHost, RootContainerActivity.RootFragment, ConfigMenuHost {

    /**
     * Casts the subscription that createSubscription produced to the Subscription type that
     * AlertHost requires.
     */
    override fun subscription(): Subscription = super.getOrCreateSubscription() as Subscription
    private var m_logic: BaseAlertController? = null

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?) = BaseDialogController(key)

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses a root view the base class already holds instead of inflating a new one.
        val rootView: View = rootView() ?: inflater.inflate(R.layout.mta, container, false)
        return rootView
    }

    override fun onDestroyGuarded() {
        super.onDestroyGuarded()
        m_logic?.onDestroy()
        activity?.let { BaseUIUtil.hideKeyboard(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPauseGuarded() {
        m_logic?.onPause()
        super.onPauseGuarded()
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        m_logic?.onShow()
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        m_logic?.onSaveState(outState)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // m_logic is rebuilt on each view creation; onDismissed opens drawer item 4 only while
        // activityIfSafe returns an activity, which is then cast to BaseActivity.
        m_logic = object : BaseAlertController(this, subscription()) {
            override fun onDismissed() {
                this@MtaFragment.activityIfSafe?.let {
                    NavigationDrawerHelper.openMenuItem(4, it, (it as BaseActivity<*>).navigationDrawer())
                }
            }
        }
        accessor()?.run {
            // A root screen shows the default drawer icon; otherwise the toolbar shows a back
            // arrow.
            setNavigationType(if (this@MtaFragment.isNavigationRoot()) TwsToolbar.defaultNavigationDrawable() else TwsToolbar.NavDefaultDrawable.BACK)
            setTitle(this@MtaFragment.title, this@MtaFragment.titleView)
        }
    }

    /**
     * Falls back to the base dialog when there is no controller or it returns null for this id.
     */
    override fun onCreateDialog(id: Int, args: Bundle?, dlg: Activity): Dialog? = m_logic?.onCreateAlertDialog(id, dlg) ?: super.onCreateDialog(id, args, dlg)

    override fun getTitle(): String = AndroidResources.getString(R.string.TRADING_ASSISTANT)

    override fun updateFromAlertInfo(info: AlertInfo?) {
        m_logic?.setAlert(info)
    }

    override fun supportsWideScreen() = false

    /**
     * Reports the key as unhandled while no controller exists.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) = m_logic?.onKeyDown(keyCode) ?: false

    override fun alertSubmited() {
        m_logic?.showCurrentAlert()
    }

    override fun addContract() {
        m_logic?.openSelector()
    }

    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        m_logic?.onActivityResult(requestCode, resultCode, data)
    }

    override fun configItemsPresent() = AllowedFeatures.isNotWhiteLabelOrCesRating()

    /**
     * Missing arguments give true, but arguments without the open_in_root key give false, because
     * Bundle.getBoolean defaults to false.
     */
    override fun isNavigationRoot(): Boolean = arguments?.getBoolean("open_in_root") ?: true

    override fun navigateAway(action: Runnable?): Boolean {
        // Runs the pending action at once only when showAlert returns true; navigation is always
        // reported as handled.
        if (m_logic?.showAlert(false, action) == true) {
            action?.run()
        }
        return true
    }

    override fun allowNotificationsOnToolbar() = false

    override fun isPrivacyModeToggleEnabled() = false
}
