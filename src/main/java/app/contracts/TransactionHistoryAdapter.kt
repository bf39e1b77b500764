/*
 * Lists the active account's carbon offset transactions, reading them from the fragment's
 * CarbonTransactionHistorySubscription. rebuild refills the rows with one ContractRow per
 * transaction, each paired with the subscription's carbon library. getEmptyText picks the message
 * shown when there are no rows.
 */
package app.contracts

import android.widget.ListView
import app.model.BaseRow
import atws.activity.cynefen.ImpactCarbonTransactionHistoryFragment
import atws.app.R
import atws.shared.ui.table.BaseListAdapter
import atws.shared.ui.table.Layout2
import account.AllocationAccount
import control.Control
import app.resources.AndroidResources

class TransactionHistoryAdapter(
    val fragment: ImpactCarbonTransactionHistoryFragment, rowLayoutId: Int,
    layout: Layout2<BaseRow<*, *>>
): BaseListAdapter<ContractRow?>(fragment, rowLayoutId, layout) {

    val listView: ListView

    init {
        // Because the adapter attaches itself in init, constructing it is enough to connect it to
        // the list.
        listView = findViewById2(R.id.transactions_list) as ListView
        listView.setAdapter(this)
    }

    override fun getEmptyText(): String {
        val ctrl: Control = Control.getInstance()
        val currentAccount: AllocationAccount? = ctrl.getAccount()
        val selectedAccount: String? = currentAccount?.accountNumber
        // Throws unless the fragment's subscription is a CarbonTransactionHistorySubscription.
        val sub = fragment.getSubscription()!! as CarbonTransactionHistorySubscription
        // Once the request for the account has finished, an empty list means there is nothing to show
        return AndroidResources.getString(
            if (selectedAccount != null && sub.loadedAccounts[selectedAccount] == true) R.string.NO_ITEMS_TO_DISPLAY
            else R.string.LOADING)
    }

    fun rebuild() {
        val rows = getRows()
        // The rows are cleared first so that only the current account's transactions remain, even
        // after an account switch.
        rows.clear()
        val sub = fragment.getSubscription()!! as CarbonTransactionHistorySubscription
        val ctrl: Control = Control.getInstance()
        val currentAccount: AllocationAccount? = ctrl.getAccount()
        val selectedAccount: String? = currentAccount?.accountNumber
        // Null when there is no active account or when its history has not arrived, which leaves
        // the list empty.
        val transactions = selectedAccount?.let { sub.transactionsByAccount[it] }?.transactions

        transactions?.takeIf { it.isNotEmpty() }?.forEach {
            rows.add(ContractRow(it, sub.carbonLibrary))
        }

        notifyChange()
    }

    override fun isSelectable(): Boolean {
        return false
    }
}
