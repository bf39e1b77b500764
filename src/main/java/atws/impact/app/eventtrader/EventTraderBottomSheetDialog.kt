/*
 * Base for bottom sheets that describe an item and offer to open an event-trading flow through
 * single sign-on. The sheet lazily creates a GenericValueSubscription keyed by its tag and the
 * host's key, and stores the subclass's subscriptionData in it once the view exists. Lifecycle
 * calls are forwarded to a FragmentLogic, so the subscription follows the fragment. Subclasses
 * supply the tag, the data and the sign-on parameters, and may call setTitle, setSubtitle and
 * setMessage only after onViewCreated has bound those views. Without forecast-trader support, the
 * open button is hidden and the message is replaced.
 */
package atws.impact.app.eventtrader

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import atws.activity.base.AsyncActivityHost
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.FragmentLogic
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.TwsBottomSheetDialogFragment
import control.Control
import app.holder.GenericValueSubscription
import app.resources.AndroidResources
import app.alerts.SsoAuthenticator
import ssoserver.SsoAction
import utils.FeaturesHelper

abstract class EventTraderBottomSheetDialog<T : Parcelable>() : TwsBottomSheetDialogFragment(), BaseActivityDelegate<FragmentActivity?> {

    private lateinit var m_subtitle: TextView
    private var m_subscription: GenericValueSubscription<T>? = null
    private var m_subscriptionKey: BaseSubscription.SubscriptionKey? = null
    private lateinit var m_content: View
    private lateinit var m_title: TextView
    private lateinit var m_message: TextView
    /**
     * Receives every lifecycle callback below and attaches to the parent subscription in onAttach.
     */
    private val m_logic = FragmentLogic(this)

    override fun getFragment(): Fragment? = this

    /**
     * Built once and cached until onDestroy. With an attached activity the key also carries that
     * activity's key, so the activity must implement AsyncActivityHost or the cast fails.
     */
    private fun subscriptionKey(): BaseSubscription.SubscriptionKey {
        if (m_subscriptionKey == null) {
            m_subscriptionKey = if (activity != null) {
                BaseSubscription.SubscriptionKey(tag(), (activity as AsyncActivityHost).createSubscriptionKey())
            } else {
                BaseSubscription.SubscriptionKey(tag())
            }
        }
        return m_subscriptionKey as BaseSubscription.SubscriptionKey
    }

    /**
     * Works only after onCreateViewGuarded has set m_content. Before that the lateinit field is
     * unset and access throws.
     */
    override fun findViewById(id: Int): View? {
        return m_content.findViewById(id)
    }

    override fun getSubscription(): BaseSubscription<*>? {
        if (m_subscription == null) {
            m_subscription = GenericValueSubscription<T>(subscriptionKey())
        }
        return m_subscription
    }

    /**
     * Unlike getSubscription, this never creates a subscription. It returns null until
     * getSubscription has run, and again after onDestroy.
     */
    override fun locateSubscription(): BaseSubscription<*>? {
        return m_subscription
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        m_logic.attachToParentSubscription()
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        // Makes sure the subscription exists before onViewCreated stores the data in it.
        getSubscription()
        m_content = inflater.inflate(R.layout.impact_event_trader_bottom_sheet, container, false)
        m_content.findViewById<TextView>(R.id.et_open)?.text = FeaturesHelper.ForecastTraderText.getForecastTraderText()
        return m_content
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so that a recreated fragment builds a fresh key and subscription.
        m_subscription = null
        m_subscriptionKey = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        m_logic.onFragmentDestroy()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onFragmentPause()
    }

    override fun onPrepareDialog(i: Int, dialog: Dialog?, bundle: Bundle?): Boolean {
        return false
    }

    override fun onResultCancel() {}

    override fun onResume() {
        super.onResume()
        m_logic.onFragmentResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveState()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onFragmentStop()
    }

    abstract fun ssoParams(): Map<String, String>

    abstract fun subscriptionData(): T

    abstract fun tag(): String

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Stores the subclass data each time the view is created, overwriting any earlier value.
        m_subscription?.setValue(subscriptionData())
        m_title = m_content.findViewById(R.id.et_title)
        m_subtitle = m_content.findViewById(R.id.et_subtitle)
        m_message = m_content.findViewById(R.id.et_message)
        val openButton = findViewById(R.id.et_open)
        openButton?.setOnClickListener { v: View ->
            SsoAuthenticator.launchSsoDefault(v.context, SsoAction.getEventTraderAction().addParams(ssoParams()))
        }
        openButton?.visibility = if (Control.getInstance().getAllowedFeatures().forecastTraderSupported()) View.VISIBLE else View.GONE
    }

    fun setMessage(message: String) {
        // Without forecast-trader support, the given message is ignored and a fixed notice that
        // names the feature text is shown instead.
        m_message.text = if (!Control.getInstance().getAllowedFeatures().forecastTraderSupported())
            AndroidResources.getFormattedString(R.string.FORECAST_TRADER_IS_NOT_SUPPORTED_AB, FeaturesHelper.ForecastTraderText.getForecastTraderText())
        else
            message
    }

    fun setSubtitle(subtitle: String) {
        m_subtitle.text = subtitle
    }

    fun setTitle(title: String) {
        m_title.text = title
    }

    fun show(fragmentManager: FragmentManager) {
        // Uses tag() as the fragment transaction tag.
        show(fragmentManager, tag())
    }
}
