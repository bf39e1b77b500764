/*
 * Shows recent-launchpad rows by inflating one item layout per holder and binding each portfolio
 * record into it. bindRecord lets the base holder bind first, then fills the symbol text and
 * starts the company logo load. bindExtraFields sets the market-data status icon. Logo loading is
 * asynchronous: CompanyLogoLoader calls back with a bitmap, and a null bitmap or a record without
 * a logo id shows the empty-company placeholder.
 */
package app.launchpad

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.activity.portfolio.PortfolioDataSubscription
import atws.activity.portfolio.PortfolioRecordAdapter
import atws.app.R
import atws.shared.logos.CompanyLogoLoader
import atws.shared.util.AccessibilityUtils
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import utils.StringUtils
import control.Record
import utils.inflate2

class RecentLaunchpadAdapter(sub: PortfolioDataSubscription, context: Context) : PortfolioRecordAdapter<RecentLaunchpadAdapter.RecentViewHolder>(sub, context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        // The adapter is passed to the holder so the base RecordViewHolder can work with it.
        return RecentViewHolder(parent.inflate2(R.layout.impact_trade_launchpad_recent_item), this)
    }

    class RecentViewHolder(itemView: View, adapter: RecentLaunchpadAdapter) : PortfolioRecordAdapter.RecordViewHolder(itemView, adapter) {
        init {
            // Kotlin runs init blocks and property initializers in declaration order, so this runs
            // before companyLogo and m_mktDataIndicator are assigned; it uses only itemView.
            AccessibilityUtils.postButtonDelegate(itemView)
        }

        val companyLogo = itemView.findViewById<ImageView>(R.id.company_logo)
        private val m_mktDataIndicator = itemView.findViewById<ImageView>(R.id.mkt_data_indicator)

        override fun bindRecord(record: Record) {
            // The base binding runs first, so the symbol text set below replaces whatever the
            // parent wrote into symbolView.
            super.bindRecord(record)

            val ld = record.contractDetails
            // A null contract-details object or a null underlying2 both fall back to an empty
            // string, so the symbol text is never null.
            val underlying = (ld?.underlying2 ?: "")
            // Eligible records show the underlying combined with the record's display text through
            // buildChangeText; all others show the bare underlying.
            if (QuoteFormatUtil.isRecordEligible(record)) {
                symbolView.text = QuoteFormatUtil.buildChangeText(symbolView.context, underlying, BaseUIUtil.getRecordDisplayText(symbolView.context, record))
            } else {
                symbolView.text = underlying
            }
            loadCompanyLogo(record)
        }

        override fun bindExtraFields(record: Record) {
            val statusColor = BaseUIUtil.getStatusColor(record, record.exchange, false)
            val mktDataIconResId = BaseUIUtil.getIconResForType(statusColor)
            // A zero resource id means the status colour has no icon, so the indicator is set to
            // GONE and takes no layout space.
            if (mktDataIconResId == 0) {
                m_mktDataIndicator.visibility = View.GONE
            } else {
                m_mktDataIndicator.visibility = View.VISIBLE
                m_mktDataIndicator.setImageResource(mktDataIconResId)
                // The accessibility label comes from the same icon id, so the icon and its spoken
                // description stay in step.
                m_mktDataIndicator.contentDescription = BaseUIUtil.getStatusLabel(mktDataIconResId, false)
            }
        }

        private fun loadCompanyLogo(record: Record) {
            // A logo is requested only when companyLogoId() is not empty; otherwise the empty-company placeholder
            // is set.
            if (StringUtils.isNotEmpty(record.companyLogoId())) {
                // The record, the recent-logo type and this ImageView's hash code go to the
                // loader, and the callback applies the result to this holder.
                CompanyLogoLoader.getInstance().requestLogo(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE, companyLogo.hashCode()) {
                    applyLogoBitmap(this, it)
                }
            } else {
                companyLogo.setImageResource(R.drawable.logo_empty_company)
            }
        }

        companion object {
            /**
             * A null bitmap falls back to the placeholder, so a failed load never leaves the
             * previous row's logo on a reused view.
             */
            private fun applyLogoBitmap(holder: RecentViewHolder, bitmap: Bitmap?) {
                if (bitmap != null) {
                    holder.companyLogo.setImageBitmap(bitmap)
                } else {
                    holder.companyLogo.setImageResource(R.drawable.logo_empty_company)
                }
            }
        }
    }
}
