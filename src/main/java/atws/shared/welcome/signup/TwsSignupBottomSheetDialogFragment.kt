/*
 * Shows a bottom sheet where the user picks an individual or non-individual sign-up, continues an
 * application, or cancels, and reports the choice to an optional SignupListener. show() creates
 * the fragment, attaches the listener and displays it under TAG. The non-individual card opens a
 * confirmation alert instead of reporting at once. m_nonIndividualWarningShowing tracks that
 * alert; it is saved in onSaveInstanceState and read back in onViewCreated, which calls the alert
 * again after a 200 ms delay when the view is recreated. The listener is kept only in a field and
 * is not written to the saved bundle.
 */
package atws.shared.welcome.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentActivity
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.ChevronView
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils
import control.Control
import app.ids.AttrIds
import app.ids.DrawableIds
import app.ids.LayoutIds2
import app.ids.StringIds
import app.ids.ViewIds
import app.resources.AndroidResources
import app.signup.SignupListener

class TwsSignupBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    /**
     * Every use is null-safe; when it is null, choices still dismiss the sheet but are reported to
     * no one.
     */
    private var m_signupListener: SignupListener? = null
    /**
     * True from the non-individual card tap until the alert's Continue, Cancel or cancel-by-back;
     * it decides whether showNonIndividualAccountWarningIfNeeded builds the alert.
     */
    private var m_nonIndividualWarningShowing: Boolean = false

    companion object {
        const val TAG: String = "TwsSignupBottomSheetDialogFragment"
        const val NON_INDIVIDUAL_ACCOUNT_WARNING_SHOWING: String = "NON_INDIVIDUAL_ACCOUNT_WARNING_SHOWING"

        @JvmStatic
        fun show(activity: FragmentActivity, signupListener: SignupListener?) {
            TwsSignupBottomSheetDialogFragment().apply {
                signupListener(signupListener)
            }.show(activity.supportFragmentManager, TAG)
        }
    }

    fun signupListener(listener: SignupListener?) {
        m_signupListener = listener
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(LayoutIds2.signup_bottom_sheet_dialog, container, false)

    /**
     * Used after Continue: the flag is cleared and the whole sheet is closed.
     */
    private fun resetWarningState() {
        m_nonIndividualWarningShowing = false
        dismiss()
    }

    private fun showNonIndividualAccountWarningIfNeeded() {
        // Does nothing unless the flag is set, so the delayed restore call shows no alert when
        // none was open.
        if (m_nonIndividualWarningShowing) {
            // Continue reports NonIndividual and closes the sheet, while Cancel and back-cancel
            // only clear the flag and leave the sheet open for another choice.
            BaseUIUtil.createAlertBuilder(activity)
                    .setTitle(StringIds.non_individual_warning_title)
                    .setMessage(AndroidResources.getFormattedString(StringIds.non_individual_warning_message, Control.getAccountType()))
                    .setPositiveButton(AndroidResources.getString(StringIds.continue_label)) { _, _ ->
                        m_signupListener?.onSignupTypeSelected(LinksUtils.TwsSignupType.NonIndividual)
                        resetWarningState()
                    }
                    .setNegativeButton(AndroidResources.getString(StringIds.cancel_label)) { _, _ ->
                        m_nonIndividualWarningShowing = false
                    }
                    .setOnCancelListener {
                        // A back press or outside tap on the alert counts as a cancel, so the
                        // saved flag does not bring the alert back after recreation.
                        m_nonIndividualWarningShowing = false
                    }
                    .show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the flag is saved; nothing about the chosen card or the listener is stored.
        outState.putBoolean(NON_INDIVIDUAL_ACCOUNT_WARNING_SHOWING, m_nonIndividualWarningShowing)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val closeInfoView = view.findViewById<ImageView>(ViewIds.close_button)
        val cancelLink = view.findViewById<LinkTextView>(ViewIds.cancel_link)
        val continueLink = view.findViewById<LinkTextView>(ViewIds.continue_link)
        val individualCard = view.findViewById<View>(ViewIds.individual_card)
        val nonIndividualCard = view.findViewById<View>(ViewIds.non_individual_card)
        // The close icon dismisses without calling the listener, unlike the cancel link, which
        // reports onSignupCancelled first.
        closeInfoView?.setOnClickListener { dismiss() }
        cancelLink?.apply {
            setText(BaseUIUtil.fromHtml(AndroidResources.getFormattedString(StringIds.signup_cancel_link_text, "Acme Trading")), TextView.BufferType.SPANNABLE)
            linkClickCallback({
                m_signupListener?.onSignupCancelled()
                dismiss()
            }, true)
        }
        continueLink?.apply {
            setText(BaseUIUtil.fromHtml(AndroidResources.getString(StringIds.signup_continue_link_text)), TextView.BufferType.SPANNABLE)
            linkClickCallback({
                m_signupListener?.onSignupTypeSelected(LinksUtils.TwsSignupType.ContinueApplication)
                dismiss()
            }, true)
        }
        // The individual card reports its type at once; only the non-individual card goes through
        // the alert.
        individualCard.apply {
            background = AppCompatResources.getDrawable(context, DrawableIds.individual_card_background)
            findViewById<TextView>(ViewIds.card_title).setText(AndroidResources.getString(StringIds.individual_account))
            findViewById<TextView>(ViewIds.card_title).setTextColor(BaseUIUtil.getThemeColor(context, AttrIds.individual_card_text_color))
            findViewById<ImageView>(ViewIds.card_icon).setImageDrawable(AppCompatResources.getDrawable(context, DrawableIds.individual_card_icon))
            setOnClickListener { m_signupListener?.onSignupTypeSelected(LinksUtils.TwsSignupType.Individual); dismiss() }
        }

        nonIndividualCard.apply {
            background = AppCompatResources.getDrawable(context, DrawableIds.non_individual_card_background)
            findViewById<TextView>(ViewIds.card_title).setText(AndroidResources.getString(StringIds.non_individual_account))
            findViewById<TextView>(ViewIds.card_title).setTextColor(BaseUIUtil.getColorStateListFromTheme(context, AttrIds.non_individual_card_text_color))
            findViewById<ImageView>(ViewIds.card_icon).setImageDrawable(AppCompatResources.getDrawable(context, DrawableIds.non_individual_card_icon))
            findViewById<ChevronView>(ViewIds.card_chevron)
                    .setColor(BaseUIUtil.getThemeColor(context, AttrIds.non_individual_card_text_color))
            BaseUIUtil.setVisible(findViewById<View>(ViewIds.card_secondary_view), false)
            // The flag is set before the call because showNonIndividualAccountWarningIfNeeded
            // checks it and builds nothing otherwise.
            setOnClickListener {
                m_nonIndividualWarningShowing = true
                showNonIndividualAccountWarningIfNeeded()
            }
        }

        //restore state
        savedInstanceState?.let { state ->
            m_nonIndividualWarningShowing = state.getBoolean(NON_INDIVIDUAL_ACCOUNT_WARNING_SHOWING)

            // Show the restored warning after a short delay
            view.postDelayed({ showNonIndividualAccountWarningIfNeeded() }, 200)
        }
    }
}
