/*
 * Shows a text field and a screenshot switch for one feedback type. Its hint depends on the emoji
 * passed in the arguments and on whether the IS_NEW_UI flag is set. Text typed earlier is restored
 * from the arguments when the view is built. The two send methods read the current text and switch
 * state and pass them to the host activity's feedback logic. The bottom sheet uses the plain send,
 * and the activity uses the one that finishes the screen.
 */
package atws.activity.feedback

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.resources.AndroidResources
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragment
import atws.app.R
import atws.impact.feedback.EmojIcon
import atws.shared.activity.base.BaseSubscription
import org.json.JSONException

/**
 * Feedback fragment that is shown both in TwsFeedbackActivity
 * and in TwsFeedbackBottomSheetDialogFragment
 */
open class TwsFeedbackFragment : BaseFragment<BaseSubscription<Activity>>() {

    private var m_feedbackInput: EditText? = null
    private var m_includeScreenShot: SwitchCompat? = null

    /**
     * Overrides the base setup with an empty body.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): BaseSubscription<Activity> {
        // The fragment subscribes to nothing, so it returns the shared empty subscription.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.feedback_fragment, container, false)
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        m_feedbackInput = view.findViewById(R.id.feedback_input)
        m_includeScreenShot = view.findViewById(R.id.includeScreenShot)

        // Requires arguments that contain an emoji. A missing bundle or a missing key throws here.
        val emoji = requireArguments().getSerializable("impact.feedback.emojicon") as EmojIcon
        val hintType: String
        // A when expression over the enum must cover every value, so adding an EmojIcon fails to
        // compile until the new value is handled here.
        hintType = when (emoji) {
            EmojIcon.SUGGESSTION, EmojIcon.GENERAL -> AndroidResources.getString(R.string.FEEDBACK_HINT_SUGGESTION)
            EmojIcon.LIKE -> AndroidResources.getString(R.string.FEEDBACK_HINT_LIKE)
            EmojIcon.DISLIKE -> AndroidResources.getString(R.string.FEEDBACK_HINT_DISLIKE)
            EmojIcon.BUG -> AndroidResources.getString(R.string.FEEDBACK_HINT_BUG)
        }

        // The bottom sheet sets this flag and the activity does not. When it is set, the type
        // label shows the specific hint and the input shows the universal one. Otherwise the label
        // is hidden and the input hint is formatted with the type text.
        val isNewUi = arguments?.getBoolean(IS_NEW_UI) == true
        val feedbackType = view.findViewById<TextView>(R.id.feedback_type)
        feedbackType?.let {
            if (isNewUi) {
                it.visibility = View.VISIBLE
                feedbackType.text = hintType
            } else {
                it.visibility = View.GONE
            }
        }

        m_feedbackInput?.apply {
            hint = if (isNewUi) {
                AndroidResources.getString(R.string.FEEDBACK_INPUT_UNIVERSAL_HINT)
            } else {
                AndroidResources.getFormattedString(R.string.FEEDBACK_INPUT_HINT, hintType)
            }
            setText(arguments?.getString("atws.activity.text"))
        }
    }

    /**
     * Returns an empty string before the view exists, never null.
     */
    fun feedbackText() = m_feedbackInput?.text?.toString() ?: ""

    fun includeScreenShot() = m_includeScreenShot?.isChecked == true

    /**
     * The host must be a BaseActivity. Any other host makes the cast throw.
     */
    fun sendUserFeedback() {
        (activity as BaseActivity<*>).getOrCreateFeedbackLogic().onFeedbackTextEntered(feedbackText(), includeScreenShot())
    }

    fun sendUserFeedbackAndCloseScreen() {
        (activity as BaseActivity<*>).getOrCreateFeedbackLogic().finishWithResult(feedbackText(), includeScreenShot())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val IS_NEW_UI = "IS_NEW_UI"
    }
}
