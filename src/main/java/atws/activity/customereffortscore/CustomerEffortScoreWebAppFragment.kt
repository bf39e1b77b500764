/*
 * Hosts the customer effort score REST web app inside the bottom sheet and routes every close back
 * to the parent sheet. The trigger is read from the arguments in onCreateGuarded and passed into
 * each CesRestWebApp subscription. Both close paths, the sheet's dismiss button and the web app's
 * own request, refetch the CES configs and call the parent's onFinishWebApp.
 */
package atws.activity.customereffortscore

import android.os.Bundle
import atws.activity.base.BaseActivity
import atws.activity.base.FragmentLogic
import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet.Companion.BUNDLE_KEY_TRIGGER_ID
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import app.ui.AppUiUtil
import app.ces.CesConfigManager
import app.ces.CesRestWebApp
import app.resources.AndroidResources
import melneno.WebAppType

class CustomerEffortScoreWebAppFragment : RestWebAppFragment<CesRestWebApp>(), WebDrivenFragment.WebAppBottomSheetHost {

    /**
     * Set in onCreateGuarded; newSubscriptionInstance reads it, so that method throws if it runs
     * before onCreateGuarded.
     */
    private lateinit var m_cesTrigger: String

    override fun createFragmentLogic(): FragmentLogic = object : FragmentLogic(this) {

        override fun shouldSaveState(): Boolean {
            // Don't save the state for CustomerEffortScore.
            return false
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Keeps this instance across configuration changes.
        retainInstance = true
        // Throws if the arguments lack the trigger; the parent sheet always copies it in.
        m_cesTrigger = requireArguments().getString(BUNDLE_KEY_TRIGGER_ID)!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun loggerName(): String = "CustomerEffortScoreWebAppFragment"

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, webRequestParams: WebRequestParams?): CesRestWebApp {
        return CesRestWebApp(key, m_cesTrigger)
    }

    fun onDismissClicked() {
        // When the web app declines the press, the configs are refetched only if a context is
        // still attached, and then the sheet closes.
        if (!sendBackPressToWebApp()) {
            // the web app did not take the back press, so close the sheet here
            context?.let { CesConfigManager.fetchConfigs(it) }
            dismiss()
        }
    }

    /**
     * Closes through the parent listener; showSubmittedMessage adds a snack or toast on a hosting
     * BaseActivity. A null parent only logs an error and nothing closes. The shown callers all use
     * the default false.
     */
    fun dismiss(showSubmittedMessage: Boolean = false) {
        (parentFragment as WebAppFinishListener?)?.let {
            it.onFinishWebApp()
            if (showSubmittedMessage) {
                (activity as? BaseActivity<*>)?.let { activity ->
                    AppUiUtil.showSnackOrToast(activity.snackBarView(), AndroidResources.getString(R.string.RESPONSE_SUBMITTED))
                }
            }
        } ?: run {
            logger().err("CES webapp fragment's parent fragment is not available.")
        }
    }

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun getWebDrivenLayout(): Int {
        return R.layout.scrolling_web_driven_layout
    }

    override fun webAppContainerType(): WebDrivenFragment.WebAppContainerType {
        return WebDrivenFragment.WebAppContainerType.BOTTOM_SHEET
    }

    /**
     * Same close path as onDismissClicked, but without offering the press to the web app first.
     */
    override fun dismissWebAppBottomSheet() {
        context?.let { CesConfigManager.fetchConfigs(it) }
        dismiss()
    }

    /**
     * Implemented by BaseCustomerEffortScoreBottomSheet, which dismisses itself in response.
     */
    interface WebAppFinishListener {

        fun onFinishWebApp()
    }
}
