/*
 * Supports a quotes fragment by finding or building its QuoteItem subscription from the fragment
 * arguments, gating row actions on selection restrictions, and closing the activity unless told to
 * keep it. While logos are enabled, it also refreshes the list when company logos load. startLogos
 * reads the show-logos flag and registers the listener; stopLogos unregisters it.
 */
package app.quotes2

import androidx.recyclerview.widget.RecyclerView
import atws.activity.quotes.BaseQuotesFragment
import atws.shared.logos.CompanyLogoLoader
import control.Control
import ixrivik.IxriVik

class QuotesLogoHelper(private val m_fragment: BaseQuotesFragment<QuoteItem>) {

    private val logoListener = IxriVik.FileLoadListener { _s, _url -> onLogoLoaded(_s, _url) }
    private var showLogos: Boolean = false

    /**
     * An existing subscription is reused; either way the current arguments are applied to it.
     */
    fun getOrCreateSubscription(): QuoteItem {
        val sub : QuoteItem? = m_fragment.locateSubscription()
        sub?.let {
            it.applyArguments(m_fragment.arguments)
            return it
        }

        val item = QuoteItem(m_fragment.createSubscriptionKey(), m_fragment.arguments?.getString("atws.layout_id"))
        item.applyArguments(m_fragment.arguments)
        return item
    }

    fun isShowLogos() : Boolean {
        return showLogos;
    }

    /**
     * Without the keep flag the host activity finishes. requireArguments throws when the fragment
     * has no arguments.
     */
    fun finishIfNotKeepActivity() {
        val keepActivity = m_fragment.requireArguments().getBoolean("atws.quotes.KEEP_ACTIVITY", false)
        if (!keepActivity) {
            val activity = m_fragment.activity
            activity?.finish()
        }
    }

    private fun onLogoLoaded(@Suppress("UNUSED_PARAMETER") _s: String?, @Suppress("UNUSED_PARAMETER") _url: String?) {
        m_fragment.currentAdapter?.notifyDataSetChanged()
    }

    /**
     * Runs the action unless selection is restricted and the row is selected; a missing row skips
     * it.
     */
    fun invokeUnlessHidden(position: Int, adapter: RecyclerView.Adapter<*>, function: (Int, RecyclerView.Adapter<*>) -> Unit) {
        val item = (adapter as QuotesAdapter).getRowAt(position) ?: return
        if ((!Control.getInstance().allowedFeatures.isSelectionRestricted() || !item.isSelected()) ) {
            function(position, adapter)
        }
    }

    fun startLogos() {
        showLogos = m_fragment.requireArguments().getBoolean(KEY_SHOW_LOGOS)
        if (showLogos) CompanyLogoLoader.getInstance().addListener(logoListener)
    }

    fun stopLogos() {
        CompanyLogoLoader.getInstance().removeListener(logoListener)
    }

    companion object {
        @JvmField
        val KEY_SHOW_LOGOS: String = "atws.show_logos"
    }
}
