/*
 * Shows an account summary card. It inflates a layout, keeps references to its value views, and
 * collects metrics states from the portfolio totals subscription while the view lifecycle is at
 * least STARTED, passing each state to render. The subscription is obtained through
 * getOrCreateSubscription, which is backed by createSubscription here. Tapping the card opens the
 * account details screen, and screen readers visit the views in the fixed id order held by the
 * companion object.
 */
package atws.impact.account

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import atws.activity.base.BaseFragment
import atws.app.R
import atws.impact.account.details.AccountDetailsActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.ComplianceAnnotationBinder
import atws.shared.util.AccessibilityUtils
import atws.shared.util.BaseUIUtil
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONException
import app.impact2.ImpactAccountMetricsViewState
import app.impact2.PortfolioTotalsSubscription

/**
 * Displays the account's net liquidation value together with its daily and unrealized P&L.
 */
class ImpactAccountMetricsFragment : BaseFragment<PortfolioTotalsSubscription<*>>() {

    /**
     * These views are bound in onViewCreatedGuarded and written by render, so render must not run
     * before that binding; the collection started at the end of onViewCreatedGuarded guarantees
     * this order.
     */
    private lateinit var ivNetLiqAnnotation: ImageView
    private lateinit var netLiqValue: TextView
    private lateinit var dailyPnLValue: TextView
    private lateinit var dailyPnLPercent: TextView
    private lateinit var unrealizedPnLValue: TextView
    private lateinit var unrealizedPnLPercent: TextView

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_portfolio_account_data, container, false)
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        ivNetLiqAnnotation = view.findViewById(R.id.annotationIcon)
        netLiqValue = view.findViewById(R.id.netLiqValue)
        dailyPnLValue = view.findViewById(R.id.dailyPnLValue)
        dailyPnLPercent = view.findViewById(R.id.dailyPnLPercent)
        unrealizedPnLValue = view.findViewById(R.id.unrealizedPnLValue)
        unrealizedPnLPercent = view.findViewById(R.id.unrealizedPnLPercent)

        // activity is null once the fragment is detached, so a late click does nothing instead of
        // building an Intent without a Context.
        view.setOnClickListener { activity?.let { startActivity(Intent(it, AccountDetailsActivity::class.java)) } }

        AccessibilityUtils.setOrderedDelegate(view, IDS_ORDER_FOR_SCREEN_READER)

        // repeatOnLifecycle cancels the collection when the view falls below STARTED and restarts
        // it on return, so states are not drawn while the fragment is stopped. Scoping it to
        // viewLifecycleOwner ends the collection when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription()
                    .getMetricsState()
                    .collectLatest { render(it) }
            }
        }
    }

    /**
     * Wraps a percent string in parentheses, adding a trailing % only if it is missing: " 1.5 "
     * becomes "(1.5%)" and "-2%" becomes "(-2%)". Blank input gives "" so that no empty "()" is
     * shown.
     */
    private fun formatValueWithPercentAndParenthesis(value: String): String {
        val trimmed = value.trim()
        return when {
            trimmed.isEmpty() -> ""
            trimmed.last() == '%' -> "($trimmed)"
            else -> "($trimmed%)"
        }
    }

    fun render(viewState: ImpactAccountMetricsViewState) {
        // Skips drawing when the fragment is detached, because the sign colors below need a
        // Context.
        val context = context ?: return

        netLiqValue.text = viewState.netLiqValue
        // The icon is GONE rather than INVISIBLE when there is no annotation, so it takes up no
        // space.
        ivNetLiqAnnotation.visibility = if (viewState.netLiqAnnotateData != null) View.VISIBLE else View.GONE
        viewState.netLiqAnnotateData?.let {
            ComplianceAnnotationBinder.bindAnnotationText(
                it,
                ivNetLiqAnnotation,
                ivNetLiqAnnotation,
                "Portfolio",
                null
            )
        }

        dailyPnLValue.text = viewState.dailyPnlValue
        // The color comes from the sign of the same formatted string that is displayed, so text
        // and color always agree.
        dailyPnLValue.setTextColor(BaseUIUtil.getSignColor(viewState.dailyPnlValue, context))

        dailyPnLPercent.text = formatValueWithPercentAndParenthesis(viewState.dailyPnlPercentValue)
        dailyPnLPercent.setTextColor(BaseUIUtil.getSignColor(viewState.dailyPnlPercentValue, context))

        unrealizedPnLValue.text = viewState.unrealizedPnlValue
        unrealizedPnLValue.setTextColor(BaseUIUtil.getSignColor(viewState.unrealizedPnlValue, context))

        unrealizedPnLPercent.text = formatValueWithPercentAndParenthesis(viewState.unrealizedPnlPercent)
        unrealizedPnLPercent.setTextColor(BaseUIUtil.getSignColor(viewState.unrealizedPnlPercent, context))
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): PortfolioTotalsSubscription<*> {
        return PortfolioTotalsSubscription<Nothing>(key)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Screen readers read the title first, then net liquidation, then each P&L label before
         * its value and percent.
         */
        private val IDS_ORDER_FOR_SCREEN_READER = listOf(
            R.id.title,

            R.id.netLiqValue,

            R.id.dailyPnLLabel,
            R.id.dailyPnLValue,
            R.id.dailyPnLPercent,

            R.id.totalPnLLabel,
            R.id.unrealizedPnLValue,
            R.id.unrealizedPnLPercent,
        )
    }
}
