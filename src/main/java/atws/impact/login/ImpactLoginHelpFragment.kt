/*
 * Provides an abstract login help screen whose text and body layout come entirely from the
 * arguments bundle built by createArguments. View creation inflates a shared frame and fills its
 * ViewStub with the body layout. The title and up to three buttons are then filled in, and a zero
 * resource id hides its view. Button clicks are forwarded to the listener, which the host sets
 * after creating the fragment; clicks with no listener do nothing.
 */
package atws.impact.login

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import app.resources.AndroidResources

abstract class ImpactLoginHelpFragment : BaseFragment<BaseSubscription<Activity?>>() {
    interface Listener {
        fun onOpenDeeplink()
        fun onOpenMainApp()
        fun onDemoLogin()
    }

    /**
     * No data subscription is needed, so the shared null subscription is returned.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): BaseSubscription<Activity?> = BaseSubscription.NULL_SUBSCRIPTION

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, args: Bundle?): View {
        val root = inflater.inflate(R.layout.impact_login_help_fragment, container, false)
        val stub = root.findViewById<ViewStub>(R.id.contentViewStub)
        // requireArguments throws if the arguments are missing, and the layout must be set before
        // inflate replaces the stub.
        stub.setLayoutResource(requireArguments().getInt(CONTENT))
        stub.inflate()
        return root
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()

        view.findViewById<TextView>(R.id.titleTextView).also { view ->
            val titleId = args.getInt(TITLE)
            // Zero means no title was given, and getInt also returns zero for a missing key, so
            // the title is hidden.
            if (titleId != 0) {
                // The backslash keeps ${mobileTws} as literal text instead of a Kotlin string
                // template, so it is passed unchanged to getJoinedString.
                view.text = AndroidResources.getJoinedString(titleId, "\${mobileTws}")
            } else {
                view.visibility = View.GONE
            }
        }
        view.findViewById<TextView>(R.id.primaryActionButton).apply {
            // The primary button has no zero check, so callers of createArguments must always pass
            // a real string id.
            setText(args.getInt(PRIMARY_ACTION_BUTTON))
            setOnClickListener { listener?.onOpenMainApp() }
        }
        view.findViewById<TextView>(R.id.secondaryActionButton).also { view ->
            val textId = args.getInt(SECONDARY_ACTION_BUTTON)
            // Zero hides the button, so it never gets a click handler.
            if (textId != 0) {
                view.text = AndroidResources.getJoinedString(textId, "\${mobileTws}")
                view.setOnClickListener { listener?.onOpenDeeplink() }
            } else {
                view.visibility = View.GONE
            }
        }
        view.findViewById<TextView>(R.id.tertiaryActionButton).also { view ->
            val textId = args.getInt(TERTIARY_ACTION_BUTTON)
            if (textId != 0) {
                view.text = AndroidResources.getJoinedString(textId, "\${mobileTws}")
                view.setOnClickListener { listener?.onDemoLogin() }
            } else {
                view.visibility = View.GONE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Stays null until the host assigns it; the safe calls above drop clicks made before that.
     */
    var listener: Listener? = null

    companion object {
        private const val TITLE = "ImpactLoginHelpFragment.title"
        private const val PRIMARY_ACTION_BUTTON = "ImpactLoginHelpFragment.primaryActionButton"
        private const val SECONDARY_ACTION_BUTTON = "ImpactLoginHelpFragment.secondaryActionButton"
        private const val TERTIARY_ACTION_BUTTON = "ImpactLoginHelpFragment.tertiaryActionButton"
        private const val CONTENT = "ImpactLoginHelpFragment.content"

        /**
         * The secondary and tertiary buttons default to zero, which means hidden; for example
         * createArguments(t, p, content = c) stores 0 for both, so only the title and primary
         * button appear.
         */
        fun createArguments(
            @StringRes title: Int, @StringRes primaryActionButton: Int,
            @StringRes secondaryActionButton: Int = 0, @StringRes tertiaryActionButton: Int = 0,
            @LayoutRes content: Int
        ) = Bundle()
            .apply {
                putInt(TITLE, title)
                putInt(PRIMARY_ACTION_BUTTON, primaryActionButton)
                putInt(SECONDARY_ACTION_BUTTON, secondaryActionButton)
                putInt(TERTIARY_ACTION_BUTTON, tertiaryActionButton)
                putInt(CONTENT, content)
            }
    }
}
