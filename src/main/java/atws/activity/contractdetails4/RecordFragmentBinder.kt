/*
 * Binds a market-data record to a fragment. A listener draws portfolio and market flags from a
 * FlagProvider and posts each record update to the fragment on the UI thread. attachFragment fills
 * the fragment at once, subscribe and unsubscribe start and stop updates, and clearFragment
 * detaches the fragment so later updates do nothing.
 */
package atws.activity.contractdetails4

import control.Control
import control.MktDataChangeSet
import control.PortfolioRecordSource
import control.Record
import app.columnids.FlagSet
import portfolio.TagSet

open class RecordFragmentBinder(val record: Record, val flagProvider: FlagProvider) {
    var fragment: RecordFragment? = null
        private set

    interface FlagProvider {
        fun getPortfolioFlags(): TagSet
        fun getMarketFlags(): FlagSet
    }

    val listener = object : PortfolioRecordSource {
        // Portfolio flags are only supplied when the portfolio feature is allowed. Otherwise an
        // empty TagSet is returned.
        override fun getPortfolio() = if (Control.getInstance().getAllowedFeatures().isPortfolioAllowed()) flagProvider.getPortfolioFlags() else TagSet()
        override fun getContract() = flagProvider.getMarketFlags()

        override fun onUpdate(record: Record, data: MktDataChangeSet?) {
            fragment?.activityIfSafe?.runOnUiThread {
                // The fragment is read again on the UI thread, so a fragment cleared after posting
                // is skipped.
                fragment?.let { fragment ->
                    updateFragment(fragment, record, data)
                }
            }
        }
    }

    @JvmOverloads
    constructor(record: Record, mktFlags: FlagSet, tags: TagSet? = null): this(record, object : FlagProvider {
            override fun getPortfolioFlags() = tags ?: TagSet()

            override fun getMarketFlags() = mktFlags
        })

    fun attachFragment(frag: RecordFragment) {
        fragment = frag
        updateFragment(frag, record, null)
    }

    open fun subscribe() {
        // Market data is requested again only when subscribeWithFlag reports true.
        if (record.subscribeWithFlag(listener, true)) {
            Control.getInstance().requestMarketData(record)
        }
    }

    open fun updateFragment(fragment: RecordFragment, record: Record, data: MktDataChangeSet?) {
        fragment.updateFromRecordUi(record, data)
    }

    fun clearFragment() {
        fragment = null
    }

    open fun unsubscribe() {
        if (record.unsubscribeWithFlag(listener, true)) {
            Control.getInstance().requestMarketData(record)
        }
    }
}
