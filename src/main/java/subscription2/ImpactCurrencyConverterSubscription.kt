/*
 * Converter subscription for the Impact currency converter that pushes preview results and account
 * changes to the bound activity. An account listener, added in onSubscribe and removed in
 * onUnsubscribe, clears the preview, resets state and reloads data when the selected account
 * changes. Binding wires the activity's done and data listeners and replays done callbacks for
 * data already present. Unbinding drops the done listeners. Order submission marks the workflow as
 * loaded and asks the activity to show the workflow fragment.
 */
package subscription2

import account.AccountSelectionListener
import atws.activity.converter.ConverterSubscription
import atws.impact.converter.ImpactCurrencyConverterActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import control.Control
import feedback.state.OrderPreview

class ImpactCurrencyConverterSubscription(key: BaseSubscription.SubscriptionKey?) :
    ConverterSubscription<ImpactCurrencyConverterActivity>(key) {
    private var workflowLoaded = false

    var amountFrom: Double? = null
    var amountTo: Double? = null
    private val accountListener = AccountSelectionListener {
        clearOrderPreview()
        resetAll(true)
        clearPreviewKey()
        reloadData()
        activity()?.accountChanged()
    }

    override fun onPreviewLoaded(previewResponse: OrderPreview.OrderPreviewResponse) {
        // The activity is checked now and again inside the posted block, since it may be unbound
        // before the post runs.
        activity()?.let {
            BaseTwsPlatform.post {
                activity()?.showPreviewBottomSheet(previewResponse)
            }
        }
    }

    override fun onPreviewFailed(error: String?) {
        activity()?.let {
            BaseTwsPlatform.post {
                activity()?.showPreviewBottomSheetError(error)
            }
        }
    }


    override fun onTransmitFailed() {
        // Intentionally empty.
    }

    override fun onSubscribe() {
        Control.getInstance().addAccountListener(accountListener)
        super.onSubscribe()
    }

    override fun onUnsubscribe() {
        Control.getInstance().removeAccountListener(accountListener)
        super.onUnsubscribe()
    }

    fun isWorkflowLoaded(): Boolean {
        return workflowLoaded
    }

    override fun onOrderSubmitted(workflowKey: Long?, newWorkflowKey: Long?) {
        workflowLoaded = true
        refreshState()
        activity()?.loadWorkflowElementFragment()
    }

    override fun onUnbindActivity(activity: ImpactCurrencyConverterActivity) {
        super.onUnbindActivity(activity)
        m_fromDoneListener = null
        m_toDoneListener = null
    }

    override fun beforeBind(activity: ImpactCurrencyConverterActivity) {
        super.beforeBind(activity)
        // The slots cross over: m_fromDoneListener gets the activity's to-side listener and
        // m_toDoneListener gets the from-side one.
        m_fromDoneListener = activity.currencyPairListenerForTo()
        m_toDoneListener = activity.currencyPairListenerForFrom()
        m_updateListener = activity.currencyPairDataListener()

        // If base or counter data arrived before this bind, the matching done callback fires now
        // so the new activity is brought up to date.
        if ((!baseLongs.isEmpty() || !baseRelated.isEmpty()) && m_toDoneListener != null)
            m_toDoneListener!!.onDone()
        if ((!counterLongs.isEmpty() || !counterRelated.isEmpty()) && m_fromDoneListener != null)
            m_fromDoneListener!!.onDone()
        refreshState()
    }

    override fun requestCurrencyRate(force: Boolean) {
        //impact doesn't have any currency request to do.
    }

    override fun loggerName(): String {
        return "ImpactConverterSubscription"
    }

}
