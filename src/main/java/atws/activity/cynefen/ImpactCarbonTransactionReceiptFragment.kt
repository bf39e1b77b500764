/*
 * Builds a receipt view for one carbon offset transaction. Two argument strings are parsed into a
 * CarbonTransaction and a CarbonLibrary, and the library's types map supplies the category for the
 * transaction's type. With a known category and a type other than "OTHER", the receipt shows a
 * category icon, a unit count and the amount. Otherwise those views are hidden and only the status
 * title stays. Both paths then set the status icon and append label/value rows through addRow, in
 * the order they are called.
 */
package atws.activity.cynefen

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import atws.activity.base.BaseActivity
import atws.activity.base.SharedBaseFragment
import atws.app.R
import atws.shared.activity.base.ActivityStateMask
import atws.shared.activity.base.BaseSubscription
import atws.shared.columnchooser.ColorRuleRegistry
import atws.shared.orderstrades.TransactionStatus
import atws.shared.util.BaseUIUtil
import app.resources.AndroidResources
import app.text.CommonUtils2
import app.ui.StatusFormatterHelper
import carbon.CarbonOffsetModels
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Fragment to show transaction receipt for the carbon offset transaction.
 */
class ImpactCarbonTransactionReceiptFragment : SharedBaseFragment<BaseSubscription<Activity>>() {
    override fun loggerName() = "ImpactCarbonTransactionReceiptFragment"

    override fun activityStateMask(): ActivityStateMask? = (activity as? BaseActivity<*>)?.states()

    override fun activitySupportsWideScreen() = false

    override fun onCreateGuarded(savedInstanceState: Bundle?) { }

    override fun notifyRootContainerIfNeeded() {
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.impact_carbon_transaction_receipt, container, false)
        // Both argument keys are required; a missing value throws at the !! operator.
        val transactionData = requireArguments().getString("impact.carbon.transaction.receipt.data")!!
        val libraryData = requireArguments().getString("impact.carbon.transaction.receipt.library")!!
        val txn = CarbonOffsetModels.CarbonTransaction(transactionData)
        val library = CarbonOffsetModels.CarbonLibrary(libraryData)
        // Null when the library has no entry for the transaction's type, which selects the reduced
        // layout below.
        val cType = library.types[txn.type]
        // The status code must be one TransactionStatus recognises; otherwise the !! operator
        // throws.
        val transactionStatus = TransactionStatus.fromCode(txn.status)!!
        // The lowercased status word is inserted into the title and passed on unchanged to
        // formatStatusText, so the two strings match.
        val transactionStatusStr = transactionStatus.displayName.lowercase(Locale.getDefault())
        val title = AndroidResources.getFormattedString(
            R.string.CARBON_OFFSET_TRANSACTION_RECEIPT_OTHER_CATEGORY_TITLE,
            txn.amountTons,
            transactionStatusStr
        )
        val titleSpannable = StatusFormatterHelper.formatStatusText(
            requireContext(),
            title, transactionStatusStr,
            transactionStatus.iconColor
        )
        // Provide two different views/rendering for the Receipt layout
        //   if we know the category-type ("cType")  of the Carbon Offsets Purchase
        if (txn.type != "OTHER" && cType != null ) {
            // A category that is found must carry a string resource id, or the !! operator throws.
            val label = AndroidResources.getString(cType.stringResId!!)
            // The unit count is tons divided by tons per unit, kept to 3 decimals and then cut to
            // a whole number by toBigInteger. For example, 1.2 tons at 0.5 per unit gives 2.400,
            // shown as 2. Building each BigDecimal from toString uses the printed decimal form
            // rather than the exact binary value.
            val decimals = BigDecimal(txn.amountTons.toString())
                .divide(BigDecimal(cType.tonsPerUnit.toString()), 3, RoundingMode.HALF_DOWN)
            view.findViewById<TextView>(R.id.ct_title).text = titleSpannable
            val categoryIcon = view.findViewById<ImageView>(R.id.ct_category_icon)
            // The icon is looked up by the type code; when none resolves, the icon view is hidden
            // rather than left empty.
            val drawable = ColorRuleRegistry.resolveDrawable(categoryIcon.context,txn.type)
            if (drawable != null) {
                categoryIcon.setImageDrawable(drawable)
            } else {
                categoryIcon.visibility = View.GONE
            }
            // In right-to-left layouts the count goes before the label and is written as "(5x)"
            // instead of "x5".
            view.findViewById<TextView>(R.id.ct_description_1).text = if (BaseUIUtil.isRtl())
                "(${decimals.toBigInteger()}x) $label"
            else
                "$label (x${decimals.toBigInteger()})"

            val amountStr = AndroidResources.getFormattedString(
                R.string.AMOUNT_WITH_CURRENCY_AND_TONS,
                txn.currency,
                txn.amountTons
            )
            view.findViewById<TextView>(R.id.ct_description_2).text = amountStr
        } else {
            view.findViewById<TextView>(R.id.ct_title).text = titleSpannable
            view.findViewById<ImageView>(R.id.ct_category_icon).visibility = View.GONE
            view.findViewById<TextView>(R.id.ct_description_1).visibility = View.GONE
            view.findViewById<TextView>(R.id.ct_description_2).visibility = View.GONE
        }

        getOrCreateSubscription()
        view.findViewById<ImageView>(R.id.ct_status_icon).let {
            it.setImageResource(transactionStatus.iconResource)
            // Tints the status icon with the theme color for the status, resolved against the icon
            // view.
            it.setColorFilter(BaseUIUtil.getThemeColorForView(it, transactionStatus.iconColor))
        }
        val dataTable = view.findViewById<LinearLayout>(R.id.ct_data_table)
        // A null account alias leaves the value text empty.
        addRow(AndroidResources.getString(R.string.ACCOUNT), control.Control.getInstance().account?.displayAlias, dataTable, inflater)
        // The same transaction date feeds both the date row and the time row.
        addRow(AndroidResources.getString(R.string.DATE), DATE_FORMAT.format(txn.date), dataTable, inflater)
        addRow(AndroidResources.getString(R.string.TIME), TIME_FORMAT.format(txn.date), dataTable, inflater)
        addRow(AndroidResources.getString(R.string.PRICE_PER_TON), CommonUtils2.nullToEmpty(txn.pricePerTon), dataTable, inflater)
        // The tons value is wrapped in the X_TONS format string before it is shown.
        addRow(AndroidResources.getString(R.string.AMOUNT), AndroidResources.getFormattedString(
            R.string.X_TONS, CommonUtils2.nullToEmpty(txn.amountTons.toString())
            ),
            dataTable, inflater)
        addRow(AndroidResources.getString(R.string.FEE), CommonUtils2.nullToEmpty(txn.fee), dataTable, inflater)
        addRow(AndroidResources.getString(R.string.TOTAL_COST), CommonUtils2.nullToEmpty(txn.totalCost), dataTable, inflater)
        return view
    }

    /**
     * Returns the shared null subscription for every key, so getOrCreateSubscription above sets up
     * no live data.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): BaseSubscription<Activity> = BaseSubscription.NULL_SUBSCRIPTION

    /**
     * Each row is inflated without being attached and then appended, so rows appear in the order
     * addRow is called.
     */
    private fun addRow(label: String?, value: String?, container: LinearLayout, inflater: LayoutInflater) {
        val row = inflater.inflate(R.layout.impact_carbon_transaction_data_row, container, false)
        row.findViewById<TextView>(R.id.ct_label).text = label
        row.findViewById<TextView>(R.id.ct_value).text = value
        container.addView(row)
    }

    companion object {
        /**
         * "yyyy" is the calendar year, so dates in the last days of December keep their own year;
         * both formats use the default locale captured when the class loads.
         */
        private val DATE_FORMAT = SimpleDateFormat("MMM dd, yyyy")
        /**
         * A 12-hour clock with an AM/PM marker; for example, 14:05 prints as "2:05 PM" in an
         * English locale.
         */
        private val TIME_FORMAT = SimpleDateFormat("h:mm a")
    }
}
