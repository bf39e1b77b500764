/*
 * Hosts the scanner filter fragment in a themed, wide-screen-capable screen without a nav menu,
 * and decides at launch whether the user sees filters or goes straight to scanner results. The
 * scanner type travels as an int ordinal extra under the instruments screen's type key, and
 * createFragment turns it back into a ScannerType, falling back to STOCKS when it is absent. The
 * subscription belongs to the fragment, so getSubscription only works once the fragment exists.
 * startScannerFilters reads the persisted stock filters to pick which screen to open.
 */
package atws.activity.scanners

import android.content.Context
import android.content.Intent
import android.os.Bundle
import atws.activity.base.BaseSingleFragmentActivity
import atws.app.R
import atws.impact.search.scanner.ScannerFiltersFragment
import atws.impact.search.scanner.ScannerInstrumentsActivity
import atws.impact.search.scanner.ScannerType
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import utils.CommonUtils2

/**
 * Screen with filters for the stock scanner.
 */

class ScannerFiltersActivity : BaseSingleFragmentActivity<ScannerFiltersFragment>() {

    override fun allowShowNavMenu(): Boolean = false
    override fun supportsTheming(): Boolean = true
    override fun supportsWideScreen(): Boolean = true
    override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_back
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The toolbar's back arrow closes this screen; if there is no toolbar or navigation view,
        // no listener is set.
        twsToolbar?.navigationView?.setOnClickListener { finish() }
    }

    override fun getSubscription(): BaseSubscription<*> {
        // The !! throws if this is called before the fragment has been created.
        return fragment()!!.getOrCreateSubscription()
    }

    override fun createFragment(): ScannerFiltersFragment {
        // Must match the key that startScannerFilters writes, so the two must change together.
        val typeKey = "atws.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY"
        // -1 marks the extra as missing, because real ordinals start at 0.
        val scannerInstrumentsActivityTypeValue = intent.getIntExtra(typeKey, -1)
        return ScannerFiltersFragment.newInstance(
            if (scannerInstrumentsActivityTypeValue == -1) {
                CommonUtils2.logErrorMessage("No Type is provided in ScannerFiltersActivity's Intent. That is wrong. It must have this value. Fall back to Type.STOCKS.")
                ScannerType.STOCKS
            } else {
                // The ordinal maps back through values(), so the STOCKS ordinal written in
                // startScannerFilters yields STOCKS again; an ordinal outside the enum's range
                // would throw here.
                ScannerType.values()[scannerInstrumentsActivityTypeValue]
            },
            isModal = false,
            showBackArrow = true
        )
    }

    companion object {
        fun startScannerFilters(context: Context) {
            // When there is no storage instance, the condition below is true and the filters
            // screen opens.
            val userPersistentStorage = UserPersistentStorage.getInstance()
            // Saved stock filters with a non-empty first entry open the scanner results directly
            val intent: Intent = if (userPersistentStorage == null ||
                userPersistentStorage.getScannerFilters(ScannerType.STOCKS.m_name)?.split("\ufffc")?.firstOrNull()?.isNotEmpty() != true
            ) {
                // The branch is taken when storage is null, nothing is saved, or the first segment
                // is empty; for example, a saved string that begins with the separator splits into
                // an empty first entry. "!= true" also treats a null anywhere in the call chain as
                // "no filters".
                Intent(context, ScannerFiltersActivity::class.java).apply {
                    putExtra(
                        "atws.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY",
                        ScannerType.STOCKS.ordinal
                    )
                }
            } else {
                // Opens results non-modal with a back arrow, the same flags createFragment passes
                // to the filters fragment.
                ScannerInstrumentsActivity.createIntent(
                    context,
                    type = ScannerType.STOCKS,
                    isModal = false,
                    showBackArrow = true
                )
            }
            context.startActivity(intent)
        }

        /**
         * Lets Java callers reach this as a static method on the class.
         */
        @JvmStatic
        fun startStockScanner(context: Context) = startScannerFilters(context)
    }
}
