/*
 * Shows a bottom sheet for one contract, titled with a date range or a strategy name, that offers
 * two actions: opening the contract's quote details or adding its quote to watchlists.
 * createInstance packs a Contract and a prebuilt title into the fragment arguments, and
 * onViewCreated reads them back under the same keys. Both actions dismiss the sheet after running.
 * The dialog window is stretched to full width, pinned to the bottom and left undimmed, so the
 * screen behind stays visible.
 */
package atws.activity.caltelor

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import app.navigation.AppPlatformHolder
import app.orders.Contract
import app.clicks.ContractItem
import app.text.CommonUtils2
import atws.app.R
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import atws.shared.activity.login.LoginState
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtils
import contract.item.QuotePersistentItem
import java.text.SimpleDateFormat

class CalteLorBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * Root view inflated in onCreateViewGuarded; every view lookup in onViewCreated goes through
     * it, so inflation must happen first.
     */
    private lateinit var m_content: View
    /**
     * Filled from arguments in onViewCreated; the click handlers read it, so they only work after
     * that.
     */
    private lateinit var m_contract: Contract
    private lateinit var m_contractDate: String

    /**
     * Chosen each time the dialog theme is requested, so the sheet follows the current dark or
     * light mode.
     */
    override fun getTheme(): Int {
        return if (ThemeUtils.isDarkMode(requireContext())) {
            R.style.TwsBottomSheetDialogTheme_Dark
        } else {
            R.style.TwsBottomSheetDialogTheme_Light
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        m_content = inflater.inflate(R.layout.futures_spread_submit_dlg, container, false)
        return m_content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The contract is required: createInstance always stores it, and a fragment built without
        // it fails here with a NullPointerException.
        m_contract = requireArguments().getParcelable(
            "atws.contractdetails.data"
        )!!
        // A missing date falls back to an empty title rather than failing.
        m_contractDate = requireArguments().getString("atws.activity.futures.contract_date", "")
        val title = m_content.findViewById<TextView>(R.id.title)
        title.text = BaseUIUtil.applyBidi(m_contractDate)

        // Left side opens the quote details for the stored contract, then closes the sheet.
        m_content.findViewById<View>(R.id.left_side_container).setOnClickListener {
            openQuoteDetails(m_contract)
            dismiss()
        }
        m_content.findViewById<View>(R.id.right_side_container).setOnClickListener {
            // When the fragment has no manager, the watchlist sheet is not shown, but this sheet
            // is still dismissed.
            fragmentManager?.also {
                val quote = m_contract.quoteItem
                AddToWatchlistsBottomSheetDialogFragment.showForQuote(quote, it)
            }
            dismiss()
        }

        // FLAG_NOT_TOUCH_MODAL lets touches outside the sheet reach the windows behind it, and
        // clearing FLAG_DIM_BEHIND keeps them undimmed.
        dialog?.window?.also {
            with(it) {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                attributes.gravity = Gravity.BOTTOM
            }
        }
    }

    /**
     * Starts the activity class reported by the router as current, passing the contract and a
     * transparent flag; if the fragment is detached, it only logs an error.
     */
    private fun openQuoteDetails(contract: Contract) {
        val activity = activity
        if (activity != null) {
            val intent = Intent(activity, AppPlatformHolder.getActivityRouter().currentActivity)
            intent.putExtra("atws.contractdetails.data", contract)
            intent.putExtra("atws.activity.transparent", true)
            startActivity(intent)
        } else {
            logger().err("Activity is null for CalteLorFragment")
        }
    }

    companion object {

        const val TAG: String = "CalteLorBottomSheetDialogFragment"

        /**
         * Static for Java callers; it only delegates to createInstance.
         */
        @JvmStatic
        fun newInstance(
            contractItem: ContractItem,
            contractDetails: QuotePersistentItem?
        ): CalteLorBottomSheetDialogFragment {
            return createInstance(contractItem, contractDetails)
        }

        /**
         * A null contractDetails throws IllegalArgumentException; otherwise the details are
         * wrapped in a Contract and stored with the title under the keys onViewCreated reads.
         */
        fun createInstance(
            contractItem: ContractItem,
            contractDetails: QuotePersistentItem?
        ): CalteLorBottomSheetDialogFragment {
            if (contractDetails == null) {
                throw IllegalArgumentException("Missed required contractDetails argument for CalteLorBottomSheetDialogFragment")
            }

            val dialog = CalteLorBottomSheetDialogFragment()
            val args = Bundle()
            args.putParcelable("atws.contractdetails.data", Contract(contractDetails))
            args.putString("atws.activity.futures.contract_date", buildTitle(contractItem))
            dialog.arguments = args
            return dialog
        }

        /**
         * Without a strategy, the title is "start leg1 - end leg2", where each leg is the first
         * three characters of lDesc or rDesc, or empty; for example lDesc "ABCDEF" gives "ABC".
         */
        fun buildTitle(cInfo: ContractItem): String {
            val title: String
            if (CommonUtils2.isEmptyText(cInfo.data.strategy)) {
                val locale = LoginState.getLocale()
                // Abbreviated month, two-digit day and four-digit year, in the login locale.
                val monthFormat = SimpleDateFormat("MMM dd yyyy", locale)
                val leg1Exp = if (CommonUtils2.isEmptyText(cInfo.data.lDesc)) "" else cInfo.data.lDesc.substring(0, 3)
                val leg2Exp =
                    if (CommonUtils2.isEmptyText(cInfo.data.rDesc)) "" else cInfo.data.rDesc.substring(0, 3)

                title = monthFormat.format(cInfo.getStartDate()) + " " + leg1Exp + " - " + monthFormat.format(cInfo.endDate) + " " + leg2Exp
            } else {
                // A non-empty strategy is used as the whole title, unchanged.
                title = cInfo.data.strategy
            }
            return title
        }
    }
}
