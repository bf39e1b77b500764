/*
 * Shows the user application state in a bottom sheet with three fixed rows: a header, a button for
 * the state's own action, and a footer button. The fragment copies the manager's state and data
 * when it is constructed, and every later decision reads that copy. onViewCreated sets
 * cancelability from the state, rejects states that forbid UI, then attaches the adapter. The
 * adapter picks the header layout by state and fills both button rows. A click runs the state's
 * action, or a homepage switch or flag change, and then may dismiss the sheet.
 */
package atws.impact.userapplstatus

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import atws.impact.userapplstatus.UserApplicationStateManager.UserApplicationState
import atws.shared.activity.login.LoginState
import atws.shared.app.BaseClient
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.ChevronView
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtils
import control.AllowedFeatures
import control.Control
import app.ids.AttrIds
import app.ids.DrawableIds
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.resources.AndroidResources
import utils.AppConfig
import utils.inflate2

/**
 * Bottom sheet that shows the current user application state together with its action buttons.
 */
class UserApplicationStateBottomSheet: TwsBottomSheetDialogFragment() {

    /**
     * Looked up in onCreateViewGuarded and given its adapter in onViewCreated, so that order must
     * hold.
     */
    private var buttonsHolder: RecyclerView? = null

    /**
     * Read once at construction; it selects the footer caption and hint and how the primary
     * (footer) click behaves.
     */
    private val allowOpenPendPlus = Control.getInstance().allowedFeatures.isOpenPlusPending
    /**
     * Counts accounts that are not pending; for example, accounts [pending, active, active] give
     * 2, and any value above 0 selects the "with accounts" caption and the homepage switch on
     * footer click.
     */
    val amountOfNonPendingAccounts: Long =
        Control.getInstance().allocationDataHolder.accounts.stream().filter { !it.isPending }.count()
    // work on a copy of the manager's current state and data
    val stateAndData: UserApplicationStateAndData = UserApplicationStateManager.getInstance().stateAndData.copy()

    companion object {
        private const val BOTTOM_SHEET_TAG = "UserApplStatusBottomSheetDlg"

        // Any one of three conditions makes the sheet cancellable: no non-dismissible flow, a
        // state that allows UI cancel, or the config override.
        @JvmStatic
        private fun allowCancel(state: UserApplicationStateManager.UserApplicationState): Boolean =
            !AllowedFeatures.isNonDismissibleFlow() || state.isUIcancellable() || AppConfig.getInstance().isCancelOverridden()

        @JvmStatic
        fun show(childFragmentManager: FragmentManager) {
            // getAndSet returns the previous value, so only the call that first flips the flag
            // from false to true shows the sheet; later calls skip it while the flag stays true.
            if (!UserApplicationStateManager.getInstance().featureIntroShown.getAndSet(true)) {
                UserApplicationStateBottomSheet().show(childFragmentManager, BOTTOM_SHEET_TAG)
            }
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The container is passed only for layout params; the fragment attaches the view itself.
        val view: View = inflater.inflate(LayoutIds.userApplStateBottomSheet, container, false)
        buttonsHolder = view.findViewById(ViewIds.buttonsHolder)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // handle cancellable state
        isCancelable = allowCancel(stateAndData.userAppState)

        // Throws IllegalArgumentException for states that must not show UI; this happens after
        // isCancelable is set and before any rows are bound.
        require(stateAndData.userAppState.allowToShowUI()) { "Current user state doesn't allow to show UI" }

        val adapter = StateAdapter(stateAndData)
        buttonsHolder?.adapter = adapter
    }

    /**
     * Rows are fixed: position 0 is the header, 1 is the state action, and 2 is the footer.
     */
    inner class StateAdapter(private val stateAndData: UserApplicationStateAndData): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val headerViewType = 2
        private val actionViewType = 1
        private val footerViewType = 0

        /**
         * Because itemCount is 3, itemCount - 1 is 2, so the mapping is 0 to header, 1 to action
         * and 2 to footer.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0               -> headerViewType
                itemCount - 1   -> footerViewType
                else            -> actionViewType
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (position) {
                // The header's content is filled in TaskCounterHolder's init, so binding has
                // nothing to do.
                0    -> Unit // set in standard holder
                else -> {
                    // The defaults describe the footer row; position 1 overwrites all three with
                    // the state's action values.
                    var icon: Int = DrawableIds.footerButtonIcon // default
                    var caption: String = AndroidResources.getString(
                        if (allowOpenPendPlus) {
                            if (amountOfNonPendingAccounts > 0L) StringIds.pendingPlusCaptionWithAccounts else StringIds.pendingPlusCaptionNoAccounts
                        } else {
                            StringIds.footerCaption
                        }
                    )
                    // A null hint makes bind hide the hint view, so the footer shows no hint when
                    // pending-plus opening is allowed.
                    var hint: String? = if (allowOpenPendPlus) null else AndroidResources.getString(StringIds.footerHint)

                    // for action button ...
                    if (position == 1) {
                        icon = DrawableIds.actionButtonIcon
                        caption = stateAndData.userAppState.captionOfAction()
                        hint = stateAndData.userAppState.hintOfAction()
                    }

                    // bind to view
                    activity?.let {
                        (holder as ActionHolder).bind(it, icon, caption, hint)
                    } ?: logger().err(".onBindViewHolder Can't setup ViewHolder. Activity is null")
                }
            }
        }

        /**
         * Footer and action rows share the button layout; isPrimary is true only for the footer,
         * and the header takes the remaining view type.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            footerViewType,
            actionViewType  -> ActionHolder(
                parent.inflate2(LayoutIds.userApplStateActionButton, false),
                stateAndData.userAppState,
                viewType == footerViewType
            )

            else            -> TaskCounterHolder(
                parent.inflate2(when(stateAndData.userAppState) {
                    // Only PENDING_TASKS gets its own header, in a normal or alternative variant
                    // depending on the login state.
                    UserApplicationState.PENDING_TASKS -> {
                        if (LoginState.useAlternativeLayout())
                            LayoutIds.userApplStatePendingTasksHeaderAlt
                        else
                            LayoutIds.userApplStatePendingTasksHeader
                    }
                    else -> LayoutIds.userApplStateHeader
                }, false),
                stateAndData
            )
        }

        override fun getItemCount() = 3
    }

    /**
     * The views are filled once, when the holder is created, from the state and data the adapter
     * received.
     */
    inner class TaskCounterHolder(itemView: View, stateAndData: UserApplicationStateAndData): RecyclerView.ViewHolder(itemView) {
        val counterView: TextView? = itemView.findViewById<TextView>(ViewIds.tasksCounter)
        val messageView: TextView? = itemView.findViewById<TextView>(ViewIds.stateMessage)

        init {
            // ... message, when exist
            stateAndData.userAppState.message()?.let {
                // The message view is made visible only when a message exists; otherwise its
                // layout visibility is left unchanged.
                BaseUIUtil.setVisible(messageView, true)
                messageView?.text = it
            }
            // ... value, when exist
            stateAndData.userAppState.tasksCounter(stateAndData.data)?.let {
                // The counter is shown as an integer string via toInt().
                counterView?.text = it.toInt().toString()
            }
        }
    }

    inner class ActionHolder(itemView: View, val userAppState: UserApplicationStateManager.UserApplicationState, val isPrimary: Boolean): RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView?       = itemView.findViewById<ImageView>(ViewIds.actionIcon)
        val captionView: TextView?     = itemView.findViewById<TextView>(ViewIds.actionCaption)
        val hintView: TextView?        = itemView.findViewById<TextView>(ViewIds.actionHint)
        val chevronView: ChevronView?  = itemView.findViewById<ChevronView>(ViewIds.actionChevron)

        fun bind(activity: Activity, @DrawableRes iconRes: Int, caption: String, hint: String?) {
            iconView?.setImageResource(iconRes)
            captionView?.text = caption
            when (hint) {
                null -> hintView?.visibility = View.GONE
                else -> hintView?.text = hint
            }

            // The background comes from a theme attribute, resolved through the current context's
            // theme.
            val attrRes = if (isPrimary) {
                AttrIds.primaryButtonBackground
            } else {
                AttrIds.secondaryButtonBackground
            }
            val typedValue = TypedValue()
            context?.theme?.resolveAttribute(attrRes, typedValue, true)
            itemView.setBackgroundResource(typedValue.resourceId)

            val textColor =
                when {
                    // In Impact, the text uses textColorPrimary in dark mode or on the primary
                    // button; only a secondary button in light mode gets the inverse color.
                    AllowedFeatures.isImpact() -> BaseUIUtil.getThemeColor(
                        context,
                        when {
                            ThemeUtils.isDarkMode(requireContext()) || isPrimary -> android.R.attr.textColorPrimary
                            else -> android.R.attr.textColorPrimaryInverse
                        }
                    )
                    else -> {
                        BaseUIUtil.getThemeColor(context, if (isPrimary) AttrIds.primaryButtonTextColor else AttrIds.secondaryButtonTextColor)
                    }
                }

            captionView?.setTextColor(textColor)
            hintView?.setTextColor(textColor)

            val chevronColor =
                when {
                    // In Impact, the chevron color ignores isPrimary and depends only on dark
                    // mode.
                    AllowedFeatures.isImpact() -> {
                        BaseUIUtil.getThemeColor(context,
                            when {
                                ThemeUtils.isDarkMode(requireContext()) -> android.R.attr.textColorPrimary
                                else -> AttrIds.impactChevronColor
                            }
                        )
                    }
                    else -> BaseUIUtil.getThemeColor(context, if (isPrimary) AttrIds.primaryButtonChevronColor else AttrIds.secondaryButtonChevronColor)
                }

            chevronView?.setColor(chevronColor)

            // bind click
            itemView.setOnClickListener { onButtonClick(this, this@UserApplicationStateBottomSheet, activity, it) }
        }

        /**
         * The primary (footer) button either switches the homepage or clears a settings flag; the
         * secondary button runs the state's action.
         */
        private fun onButtonClick(holder: ActionHolder, sheet: UserApplicationStateBottomSheet, activity: Activity, view: View) {
            var allowDismiss = true

            if (holder.isPrimary) {
                // Both conditions must hold; for example, pending-plus allowed with 0 non-pending
                // accounts falls through to clearing the flag.
                if (sheet.allowOpenPendPlus && sheet.amountOfNonPendingAccounts > 0L) {
                    BaseUIUtil.sendHomepageSwitch()
                } else {
                    BaseClient.getInstance().settings.setFlag(false)
                }
            } else {
                // The action still runs in a non-dismissible flow; only the dismiss is suppressed
                // there.
                allowDismiss = !AllowedFeatures.isNonDismissibleFlow()

                // execute user's action
                holder.userAppState.executeAction(activity)
            }

            // The sheet dismisses after the click is handled, so any action above has already
            // started.
            if (allowDismiss) dismiss()
        }
    }
}
