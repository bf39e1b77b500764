/*
 * Fills the close-currencies screen. It wires the activity's converter button as the continue
 * button. When asked, it joins the subscription's selected cash balances into a comma-separated
 * list of names and opens the close-currency bottom sheet with the order origin taken from its
 * arguments.
 */
package atws.impact.converter

import account.AllocationAccount
import android.os.Bundle
import android.view.View
import android.widget.Button
import atws.activity.converter.BaseCloseCurrenciesFragment
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import atws.app.R
import app.currency.CashBalance
import utils.CommonUtils2

class ImpactCloseCurrenciesFragment : BaseCloseCurrenciesFragment<ImpactCloseCurrenciesActivity>() {

    override fun contentResId() = R.layout.impact_close_currencies

    override fun initSpecialUi(view: View, bundle: Bundle?) {
        // The button lives in the activity's layout, not in this fragment's view, so it is found
        // through activity().
        continueButton(activity().findViewById<View>(R.id.converter_btn) as Button?)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun openCloseCurrencyBottomSheet() {
        val currenciesToClose = StringBuilder()
        val c: List<CashBalance>? = subscription?.currencies
        // A null or empty list only logs and returns, so the list is known to be non-null past
        // this point.
        if (CommonUtils2.isEmptyCollection(c)) {
            CommonUtils2.logErrorMessage("Trying to open Close Currency bottom sheet w/o selection...")
            return
        }
        // Every name is followed by a comma, so balances named A and B give "A,B," with a trailing
        // comma.
        for (cb in c!!) {
            currenciesToClose.append(cb.name).append(",")
        }
        // The order origin is the extra put in by ImpactCloseCurrenciesActivity.start and copied
        // into the arguments by createFragment.
        BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity(), childFragmentManager, currenciesToClose.toString(), arguments?.getString("atws.act.contractdetails.orderOrigin"),
                null, null)
    }

    /**
     * Account changes leave this screen unchanged.
     */
    override fun callbackAccountChanged(account: AllocationAccount?) {

    }
}
