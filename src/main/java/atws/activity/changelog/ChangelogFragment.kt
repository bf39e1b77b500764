/*
 * Shows the changelog screen. After onCreateViewGuarded inflates the layout, onViewCreatedGuarded
 * fills in a description, a RecyclerView of entries from ChangelogBuilder and two header views
 * that get the same joined string. It also hooks the toolbar's navigation view to the activity's
 * back handling. The fragment keeps no live data, so createSubscription hands back the shared null
 * subscription.
 */
package atws.activity.changelog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.TwsToolbar
import app.resources.AndroidResources
import app.ids.ViewIds
import app.settings.ChangelogAdapter
import app.settings.ChangelogBuilder

class ChangelogFragment : BaseFragment<BaseSubscription<*>>() {

    companion object {
        /**
         * Copies the given bundle into a new Bundle, so later puts or removals on the caller's
         * bundle are not seen in the fragment's arguments; with the default the arguments are an
         * empty bundle.
         */
        fun newInstance(bundle: Bundle = Bundle()): ChangelogFragment {
            return ChangelogFragment().apply {
                arguments = Bundle().apply {
                    putAll(bundle)
                }
            }
        }
    }

    override fun loggerName() = "ChangelogFragment"

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription<*> {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {

    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.changelog_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.rvChangelog)
        val descChangeLog = view.findViewById<TextView>(R.id.descChangeLog)
        descChangeLog.text = AndroidResources.getString(R.string.CHANGELOG_DESC_V4)

        // The entry list is built again each time the view is created.
        val newChangelogItems = ChangelogBuilder.buildChangelog()
        val adapter = ChangelogAdapter(newChangelogItems)
        recyclerView.adapter = adapter

        // When the fragment has no activity, an error is logged and only the back-navigation
        // wiring is skipped; the header and list setup still run.
        val fragmentActivity = activity ?: run {
            logger().err("FragmentActivity was null inside ${loggerName()}")
            null
        }
        if (fragmentActivity != null) {
            // The navigation view may be null, in which case no click listener is set.
            val navigationView = requireView().findViewById<TwsToolbar>(ViewIds.twsToolbar).navigationView
            navigationView?.setOnClickListener {
                fragmentActivity.onBackPressed()
            }
        }

        // The backslash escapes the dollar sign, so the argument is the literal text ${mobileTws},
        // not a Kotlin string template.
        val whatIsNew = AndroidResources.getJoinedString(R.string.WHAT_IS_NEW_IN_V2, "\${mobileTws}")
        requireView().findViewById<TextView>(ViewIds.whatIsNew_header).text = whatIsNew

        requireView().findViewById<TextView>(ViewIds.whatIsNew_header_alt).text = whatIsNew
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
