/*
 * Fetches the active account's carbon offset transaction history, and a carbon library once, and
 * keeps the results in concurrent maps that the list adapter reads. onSubscribe starts requests
 * only for data it does not already hold. Each callback stores its result and then asks the
 * fragment to refresh. loadedAccounts records that an account's request has finished, whether it
 * succeeded or failed, and the adapter uses it to choose between loading text and empty text.
 * reloadData clears both maps, so a later onSubscribe requests the history again.
 */
package app.contracts

import android.app.Activity
import atws.activity.cynefen.ImpactCarbonTransactionHistoryFragment
import atws.shared.activity.base.BaseSubscription
import app.jaltavio.columns.FilterableOrdersActivity
import carbon.CarbonOffsetModels
import carbon.CarbonOffsetModels.CarbonLibrary
import carbon.CarbonOffsetModels.CarbonTransactionList
import control.Control
import utils.StringUtils
import utils.Callback
import utils.CommonUtils2
import java.util.concurrent.ConcurrentHashMap

class CarbonTransactionHistorySubscription(key: BaseSubscription.SubscriptionKey)
    : FilterableOrdersActivity<Activity>(key) {
    /**
     * Stays null until the library request succeeds, and is set back to null on error so the next
     * onSubscribe tries again.
     */
    var carbonLibrary: CarbonLibrary? = null
    /**
     * Keyed by account number, so switching accounts does not discard history already fetched for
     * another account.
     */
    val transactionsByAccount = ConcurrentHashMap<String?, CarbonTransactionList>()
    val loadedAccounts = ConcurrentHashMap<String?, Boolean>()

    override fun getFragment(): ImpactCarbonTransactionHistoryFragment? {
        return super.getFragment() as? ImpactCarbonTransactionHistoryFragment
    }

    override fun onSubscribe() {
        super.onSubscribe()
        val activeAccountNumber = Control.getInstance().getAccount()?.accountNumber
        val fragment: ImpactCarbonTransactionHistoryFragment? = this.getFragment()
        // Skips the request when the account's history has already finished loading, or when there
        // is no fragment to supply a context.
        if (activeAccountNumber != null && loadedAccounts[activeAccountNumber] != true && fragment != null) {
            CarbonOffsetModels.requestTransactionHistory(fragment.requireContext(), activeAccountNumber, object : Callback<CarbonTransactionList> {
                override fun onSuccess(transactions: CarbonTransactionList) {
                    transactionsByAccount[activeAccountNumber] = transactions
                    loadedAccounts[activeAccountNumber]=true
                    // Reads the fragment again when the response arrives, so the refresh goes to
                    // whichever fragment the subscription holds at that moment, or to none.
                    getFragment()?.onDataSetChanged()
                    CommonUtils2.logMessage("CarbonTransactionHistorySubscription: received list of transactions.")
                }

                override fun onError(errorMessage: String?) {
                    // Mark the account as loaded so the list stops showing the loading state
                    loadedAccounts.remove(activeAccountNumber)
                    loadedAccounts[activeAccountNumber] = true
                    getFragment()?.onDataSetChanged()
                    CommonUtils2.logErrorMessage("CarbonTransactionHistorySubscription: failed getting Donations Transaction History: $errorMessage")
                }
            })
        }

        if (fragment != null && carbonLibrary == null) {
            // Unlike the history, the library is requested even when there is no active account.
            CarbonOffsetModels.requestCarbonLibrary(fragment.requireContext(), StringUtils.nullToEmpty(activeAccountNumber),object : Callback<CarbonLibrary> {
                override fun onSuccess(serviceResult: CarbonLibrary?) {
                    carbonLibrary = serviceResult
                    getFragment()?.onDataSetChanged()
                }

                override fun onError(errorMessage: String?) {
                    carbonLibrary = null
                    CommonUtils2.logErrorMessage("CarbonTransactionHistorySubscription: failed getting Carbon Library: $errorMessage")
                }
            })
        }
    }

    override fun reloadData() {
        // Clearing the maps before the refresh makes the adapter show loading text and no rows
        // until new data arrives.
        loadedAccounts.clear()
        transactionsByAccount.clear()
        getFragment()?.onDataSetChanged()
        super.reloadData()
    }
}
