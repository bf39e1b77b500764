/*
 * Handles a user's request for options trading permissions and ends by running one of three
 * caller-supplied runnables on the UI thread. requestOptionsTradingPermissions reads the
 * contract-details account. An allocation-type account goes straight to a capabilities request;
 * otherwise an account chooser is shown, and the chosen account feeds the same request. A flag on
 * a private singleton stops a second request from starting until the response callback clears it.
 * The response is checked for a pending "OPT" capability to choose between the pending and
 * capability-request runnables, and failures run the fallback.
 */
package app.bottomsheet

import account.AllocationAccount
import account.AllocationDataHolder
import android.app.Activity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import atws.activity.base.FragmentLogic
import atws.impact.contractdetails3.ContractDetailsFragment
import atws.impact.options.OptionsTradingPermissionAdBottomSheetDialogFragment
import atws.impact.promo.ImpactPromoBottomSheetDialogFragment
import atws.impact.promo.ImpactPromoWebAppType
import atws.shared.account.AllocationListener
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.ui.component.AllocationDialogController
import atws.shared.web.WebRequests
import control.AllowedFeatures
import app.text.CommonUtils2
import utils.Callback
import utils.ErrorReporter
import utils.Logger
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OptionsUserCapabilitiesHelper {
    // Set while a capabilities request is running so that only one is sent at a time
    private val requestInFlight = AtomicBoolean(false)

    /**
     * Only one of these runs per request. capabilityRequestCallback runs when no pending OPT
     * capability is found. pendingCallback runs when one is found or PENDING_LOG is enabled.
     * fallback runs when the feature is off, the request fails, parsing fails, or the allocation
     * dialog reports back.
     */
    data class Callbacks(
        val capabilityRequestCallback: Runnable,
        val pendingCallback: Runnable,
        val fallback: Runnable,
    )

    companion object {
        private val PENDING_LOG: ErrorReporter = ErrorReporter("Pending Options Trading Permissions")
        private val log: Logger = Logger("OptionsUserCapabilitiesHelper->")
        // Exists only to hold requestInFlight, so that every static entry point shares one flag.
        private val instance: OptionsUserCapabilitiesHelper = OptionsUserCapabilitiesHelper()
        private const val TAG = "promo"

        @JvmStatic
        fun showPromoDialog(fragmentManager: FragmentManager, type: ImpactPromoWebAppType) {
            if (FragmentLogic.isManagerUsable(fragmentManager)) {
                // Flushes queued transactions so that a sheet from an earlier, not-yet-executed
                // show() is found by its tag and is not added twice.
                fragmentManager.executePendingTransactions()
                val existing = fragmentManager.findFragmentByTag(TAG)
                if (existing == null) {
                    val frag = ImpactPromoBottomSheetDialogFragment.create(type)
                    frag.show(fragmentManager, TAG)
                }
            } else {
                log.log("OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsDialog: fragment mgr already destroyed")
            }
        }

        @JvmStatic
        fun showOptionsAdDialog(fragmentManager: FragmentManager) {
            if (FragmentLogic.isManagerUsable(fragmentManager)) {
                fragmentManager.executePendingTransactions()
                val existing = fragmentManager.findFragmentByTag("OptionsTradingPermissionAdBottomSheetDialogFragment")
                if (existing == null) {
                    val frag = OptionsTradingPermissionAdBottomSheetDialogFragment.newInstance()
                    frag.show(fragmentManager, "OptionsTradingPermissionAdBottomSheetDialogFragment")
                }
            } else {
                log.log("OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsLegacyDialog: fragment mgr already destroyed")
            }
        }

        @JvmStatic
        fun getPendingLog(): ErrorReporter {
            return PENDING_LOG
        }

        fun requestOptionsTradingPermissions(
            activity: AppCompatActivity,
            callbacks: Callbacks
        ) {
            val fragmentManager = activity.supportFragmentManager
            // With the promo web-app feature off, there is no server round trip and the caller
            // goes straight to the fallback.
            if (AllowedFeatures.isOptionsPromoWebapp()) {
                val target = ContractDetailsFragment.control().account
                if (target != null) {
                    if (target.isAccountAllocationType()) {
                        val accountCode = target.accountNumber
                        requestAccountCapabilities(activity, accountCode, callbacks)
                    } else {
                        showPermissionsDialog(activity, fragmentManager, callbacks)
                    }
                } else {
                    // No callback runs here, so the caller gets no answer for a null account.
                    log.err("requestOptionsTradingPermissions account is null")
                }
            } else {
                activity.runOnUiThread(callbacks.fallback)
            }
        }

        private fun requestAccountCapabilities(
            activity: Activity,
            accountCode: String,
            callbacks: Callbacks
        ) {
            // A call made while a request is outstanding returns silently, and its callbacks are
            // dropped.
            if (instance.requestInFlight.get()) {
                return
            }
            // The flag is cleared again in CapabilityResponseCallback, in the finally block on
            // success or in onError.
            instance.requestInFlight.compareAndSet(false, true)
            val callback = CapabilityResponseCallback(activity, callbacks)
            WebRequests.fetchAccountCapabilities(activity, accountCode, callback)
        }

        private class CapabilityResponseCallback(
            private val activity: Activity,
            private val callbacks: Callbacks
        ) : Callback<JSONObject?> {
            /**
             * A JSONException, such as one from a missing key in hasPendingOptionsCapability, is
             * turned into the fallback. The finally block clears the flag even when dispatch
             * throws.
             */
            override fun onSuccess(jsonObject: JSONObject?) {
                try {
                    if (log.extLogEnabled()) {
                        log.log("requestUserAccountCapabilities response: $jsonObject")
                    }
                    dispatchResult(activity, jsonObject, callbacks)
                } catch (e: JSONException) {
                    log.err("Failed to parse client capabilities response", e)
                    activity.runOnUiThread(callbacks.fallback)
                } finally {
                    instance.requestInFlight.compareAndSet(true, false)
                }
            }

            /**
             * Clears the flag after queuing the fallback, so a new request can start.
             */
            override fun onError(errorDescription: String) {
                activity.runOnUiThread(callbacks.fallback)
                instance.requestInFlight.compareAndSet(true, false)
            }
        }

        private fun showPermissionsDialog(
            activity: Activity,
            fragmentManager: FragmentManager,
            callbacks: Callbacks
        ) {
            // Impact builds use the system account chooser, and a selection leads to a
            // capabilities request. The other branch shows a read-only allocation dialog whose
            // listener only runs the fallback and never requests capabilities.
            if (AllowedFeatures.isImpact()) {
                Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(
                    fragmentManager,
                    false,
                    AccountSelectionCallback(activity, callbacks)
                )
            } else {
                val contentView = activity.findViewById<ViewGroup?>(android.R.id.content)
                // A missing content view or root child ends the call with no callback run.
                if (contentView == null) {
                    return
                }
                val rootView = contentView.getChildAt(0)
                if (rootView == null) {
                    return
                }
                val dialogController = AllocationDialogController(rootView)
                dialogController.setShowAllocMode(2.toLong())
                dialogController.isReadOnly = true
                dialogController.addListener { callbacks.fallback.run() }
                dialogController.showDialog()
            }
        }

        private class AccountSelectionCallback(private val activity: Activity, private val callbacks: Callbacks) : AllocationListener {
            /**
             * A null selection does nothing and leaves the caller without a callback.
             */
            override fun onAccountChosen(allocation: AllocationAccount?) {
                if (allocation != null) {
                    requestAccountCapabilities(activity, allocation.accountCode, callbacks)
                }
            }

            /**
             * Restricts the chooser to the display ids of accounts that AllocationDataHolder
             * returns for flag 2L.
             */
            override fun getAccountFilter(): MutableList<String> {
                val accountFilter = mutableListOf<String>()
                val accounts = AllocationDataHolder.getAccountsByFlags(2L)
                for (account in accounts) {
                    accountFilter.add(account.displayId)
                }
                return accountFilter
            }

            override fun onClose() {
            }
        }

        private fun dispatchResult(activity: Activity, jsonObject: JSONObject?, callbacks: Callbacks) {
            // An enabled PENDING_LOG forces the pending path whatever the response holds. Example:
            // pendingCapabilities [{"capability":"OPT"}] leads to pendingCallback, and [] leads to
            // capabilityRequestCallback.
            if (PENDING_LOG.isEnabled(false) || hasPendingOptionsCapability(jsonObject)) {
                activity.runOnUiThread(callbacks.pendingCallback)
            } else {
                activity.runOnUiThread(callbacks.capabilityRequestCallback)
            }
        }

        // A null response counts as not pending. A missing payload, account or pendingCapabilities
        // key throws a JSONException, which onSuccess turns into the fallback.
        fun hasPendingOptionsCapability(jsonObject: JSONObject?): Boolean {
            if (jsonObject == null) {
                return false
            }
            val payload = jsonObject.getJSONObject("payload")
            val capabilities = payload.getJSONObject("account").getJSONArray("pendingCapabilities")
            return hasOptionsCapability(capabilities)
        }

        fun hasOptionsCapability(capabilities: JSONArray): Boolean {
            // Each element must be an object with a string "capability", or getJSONObject or
            // getString throws. The scan stops at the first "OPT".
            for (i in 0..<capabilities.length()) {
                val capability = capabilities.getJSONObject(i)
                val capabilityName = capability.getString("capability")
                if (CommonUtils2.equalStrings(capabilityName, "OPT")) {
                    return true
                }
            }
            return false
        }
    }
}
