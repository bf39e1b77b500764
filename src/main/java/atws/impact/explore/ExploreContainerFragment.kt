/*
 * Hosts the explore web app in an account-selector container and switches to a searchable layout
 * when the arguments point at the root explore URL. onCreateGuarded sets m_searchEnabled from the
 * relUrl. That flag then picks the layout, the fragment holder id and the toolbar behavior, so it
 * must be set before the view is built. In search mode the view gets a symbol-search click
 * handler. The toolbar expanded state is saved under toolbar_expanded and restored from it.
 */
package atws.impact.explore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.text.CommonUtils2
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector
import atws.shared.util.ContractIntents
import atws.shared.util.WebHtmlUtil
import impact.ImpactFeature

class ExploreContainerFragment : ImpactContainerForWebAppWithAccountSelector<ExploreWebAppFragment>() {
    /**
     * False until onCreateGuarded runs, so overrides queried earlier fall back to the superclass
     * values.
     */
    var m_searchEnabled: Boolean = false
    var m_toolbarExpanded: Boolean = true
    override fun fragmentHolderId(): Int {
        return if (m_searchEnabled) {
            R.id.explore_webapp_container
        } else {
            super.fragmentHolderId()
        }
    }

    override fun layout(): Int =
        if (m_searchEnabled) {
            R.layout.impact_explore_container_fragment
        } else {
            super.layout()
        }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        m_searchEnabled = isExploreRoot(arguments)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateViewGuarded(inflater, container, savedInstanceState).also {
            if (m_searchEnabled) {
                it.findViewById<View>(R.id.search_symbols_click)?.setOnClickListener {
                    startActivity(ContractIntents.baseIntent(requireActivity()))
                }
                if (savedInstanceState != null) {
                    // Restored only in search mode; otherwise m_toolbarExpanded keeps its default
                    // of true.
                    m_toolbarExpanded = savedInstanceState.getBoolean("toolbar_expanded", true)
                }
            }
        }
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        // Saved whenever the activity has a collapser with a known state, even outside search
        // mode; otherwise nothing is written.
        baseActivity?.twsToolbarCollapser?.isExpanded?.let {
            outState.putBoolean("toolbar_expanded", it)
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        ImpactFeature.showAccountChooser(accessor())
    }

    public override fun createChildWebAppFragment(): ExploreWebAppFragment = ExploreWebAppFragment.create(arguments)

    override fun toolbarExpanded(): Boolean? = m_toolbarExpanded

    companion object {
        const val ROOT_RELURL = "explore"
        fun getRelUrl(args: Bundle?): String? {
            return WebHtmlUtil.getWebAppUrlData(args)?.relUrl
        }

        fun isExploreRoot(args: Bundle?): Boolean {
            // Matches only the exact root: explore/energy is not the root.
            return CommonUtils2.equalStrings(ROOT_RELURL, getRelUrl(args))
        }

        fun getScreenName(args: Bundle?): String? {
            val relUrl = getRelUrl(args)
            return when {
                // For example explore/energy yields "Explore Industry - energy"; substringAfter
                // cuts at the first slash, so explore/a/b yields "a/b".
                relUrl != null && relUrl.startsWith("explore/") -> "Explore Industry - " + relUrl.substringAfter("/")
                // For example impact_goal/water yields "Explore Impact - water"; any other prefix,
                // or no relUrl, gives null.
                relUrl != null && relUrl.startsWith("impact_goal/") -> "Explore Impact - " + relUrl.substringAfter("/")
                else -> null
            }
        }
    }

    override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior {
        return if (m_searchEnabled) {
            BaseFragmentActivity.ToolbarBehavior.SHRINK
        } else {
            super.toolbarBehavior()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun screenNameForFeedback(): String {
        return "Explore Main"
    }
}
