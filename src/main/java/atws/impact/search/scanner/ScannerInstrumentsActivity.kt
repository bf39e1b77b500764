package atws.impact.search.scanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import atws.activity.base.BaseSingleFragmentActivity
import atws.impact.search.scanner.ScannerFiltersSubscription.ScannerFilterOption
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.TwsToolbar
import org.json.JSONObject

/**
 * Lists the scanner results of a type for the filter options of the intent; without options the
 * options last saved for the type are used.
 */
class ScannerInstrumentsActivity : BaseSingleFragmentActivity<ScannerInstrumentsFragment>() {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        if (intent.getBooleanExtra(SHOW_BACK_ARROW_KEY, false)) {
            setNavigationType(TwsToolbar.NavDefaultDrawable.BACK)
            twsToolbar?.navigationView?.setOnClickListener { finish() }
        }
    }

    override fun createFragment(): ScannerInstrumentsFragment {
        val type = ScannerType.values()[intent.getIntExtra(TYPE_KEY, ScannerType.STOCKS.ordinal)]
        val options = intent.getParcelableArrayListExtra<ScannerFilterOption>(OPTIONS_KEY) ?: savedOptions(type)
        return ScannerInstrumentsFragment().apply {
            arguments = ScannerInstrumentsFragment.createFragmentBundle(type, options, intent.getBooleanExtra(MODAL_KEY, false))
        }
    }

    override fun allowShowNavMenu() = !intent.getBooleanExtra(SHOW_BACK_ARROW_KEY, false)

    override fun supportsTheming() = true

    override fun supportsWideScreen() = true

    companion object {
        private const val TYPE_KEY = "atws.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY"
        private const val OPTIONS_KEY = "atws.impact.search.scanner.ScannerInstrumentsActivity.OPTIONS_KEY"
        private const val MODAL_KEY = "atws.impact.search.scanner.ScannerInstrumentsActivity.MODAL_KEY"
        private const val SHOW_BACK_ARROW_KEY = "atws.impact.search.scanner.ScannerInstrumentsActivity.SHOW_BACK_ARROW_KEY"

        /** The options saved for the type: JSON objects each ended by U+FFFC. */
        private fun savedOptions(type: ScannerType): ArrayList<ScannerFilterOption> = ArrayList<ScannerFilterOption>().apply {
            UserPersistentStorage.getInstance()?.getScannerFilters(type.m_name)?.split("\ufffc")?.forEach { json ->
                if (json.isNotEmpty()) add(ScannerFilterOption(JSONObject(json)))
            }
        }

        @JvmStatic
        fun createIntent(context: Context, type: ScannerType, options: ArrayList<ScannerFilterOption>? = null,
                         isModal: Boolean = false, showBackArrow: Boolean = false): Intent =
            Intent(context, ScannerInstrumentsActivity::class.java).apply {
                putExtra(TYPE_KEY, type.ordinal)
                options?.let { putParcelableArrayListExtra(OPTIONS_KEY, it) }
                putExtra(MODAL_KEY, isModal)
                putExtra(SHOW_BACK_ARROW_KEY, showBackArrow)
            }
    }
}
