/*
 * Shows an account's details as a list of four row kinds: the account header, section titles,
 * label/value data rows and show-more toggles. getItemViewType turns each item's type into a view
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the item to
 * the subclass that holder expects. The header does not read its item: it takes the current
 * account from Control and, while allocation data is not loaded, lets the user pick another
 * account from a bottom sheet. Show-more rows flip the expanded flag on their item in place and
 * ask the fragment to show or hide that group's hidden rows.
 */
package impact.accountdetails

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import atws.impact.account.details.AccountDetailsFragment
import atws.impact.account.details.AccountDetailsItem
import atws.shared.account.AllocationListener
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.ui.ComplianceAnnotationBinder
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.ui.table.AdjustableTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import account.AllocationAccount
import account.sheet.AccountSelectorButton
import app.alerts.DialogActions
import app.alerts.SsoAuthenticator
import app.ia.IAPortfolioUtils
import app.platform.ClientController
import app.resources.AndroidResources
import utils.CommonUtils2
import control.AllowedFeatures
import control.Control
import ssoserver.SsoAction

/**
 * The fragment supplies the inflation context, the theme colours and the parent fragment manager,
 * and it receives the show-more callbacks. Whoever replaces or edits items must also notify the
 * adapter.
 */
class AccountDetailsAdapter(
    private val fragment: AccountDetailsFragment,
    var items: MutableList<AccountDetailsItem>
) : RecyclerView.Adapter<AccountDetailsAdapter.BaseViewHolder<*>>() {

    companion object

    /**
     * Rebinds the first HEADER item, so the header reads Control's current account and allocation
     * state again.
     */
    fun notifyFirstHeaderChanged() {
        val first = items.indexOfFirst {
            it.type == AccountDetailsItem.Type.HEADER
        }
        notifyItemChanged(first)
    }

    /**
     * Each cast works only because getItemViewType and onCreateViewHolder pair each item type with
     * its own holder class. An item whose type value does not match its class fails the cast here.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind(items[position] as AccountDetailsItem.HeaderItem)
            is SectionHeaderViewHolder -> holder.bind(items[position] as AccountDetailsItem.SectionHeaderItem)
            is DataRowViewHolder -> holder.bind(items[position] as AccountDetailsItem.DataRowItem)
            is ShowMoreViewHolder -> holder.bind(items[position] as AccountDetailsItem.ShowMoreItem)
            else -> throw IllegalArgumentException("onBindViewHolder() called with unknown holder type")
        }
    }

    /**
     * The view type is matched against each Type's value. A value with no branch throws instead of
     * falling back to some layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when {
            viewType == AccountDetailsItem.Type.HEADER.value -> {
                val view = LayoutInflater.from(fragment.context)
                    .inflate(R.layout.impact_account_details_header, parent, false)
                HeaderViewHolder(view)
            }
            viewType == AccountDetailsItem.Type.SECTION_HEADER.value -> {
                val view = LayoutInflater.from(fragment.context)
                    .inflate(R.layout.impact_account_details_section_header, parent, false)
                SectionHeaderViewHolder(view)
            }
            viewType == AccountDetailsItem.Type.DATA_ROW.value -> {
                val view = LayoutInflater.from(fragment.context)
                    .inflate(R.layout.impact_account_details_data_row, parent, false)
                DataRowViewHolder(view)
            }
            viewType == AccountDetailsItem.Type.SHOW_MORE.value -> {
                val view = LayoutInflater.from(fragment.context)
                    .inflate(R.layout.impact_account_details_section_show_more, parent, false)
                ShowMoreViewHolder(view)
            }
            else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The view type comes from the item itself, so this method and the two when blocks above must
     * list the same Type values.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.value

    /**
     * The type parameter only records which item class a holder binds. Each subclass declares its
     * own bind method.
     */
    abstract class BaseViewHolder<T : Any>(view: View) : RecyclerView.ViewHolder(view)

    inner class HeaderViewHolder(view: View) : BaseViewHolder<AccountDetailsItem.HeaderItem>(view) {
        private val accountIcon: ImageView = view.findViewById(R.id.accountIcon)
        private val primaryText: AdjustableTextView = view.findViewById(R.id.accountTextPrimary)
        private val secondaryText: TextView = view.findViewById(R.id.accountTextSecondary)
        private val manageButton: Button = view.findViewById(R.id.manageAccountButton)
        private val iaButton: Button = view.findViewById(R.id.iaButton)
        private val brandIcon: ImageView = view.findViewById(R.id.ibkrIcon)
        private val spinnerAccount: ImageView? = view.findViewById(R.id.SpinnerAccount)
        private val accountInfoContainer: View? = view.findViewById(R.id.accountInfoContainer)

        /**
         * These visibility choices are made once, when the holder is created, not on every bind. A
         * recycled header keeps the state it had at creation.
         */
        init {
            // The manage button shows only when isRestrictedAccountAlt holds and the partner
            // restriction does not.
            manageButton.visibility = if (QuoteFormatUtil.isRestrictedAccountAlt() &&
                !AllowedFeatures.isPartnerRestricted()
            ) View.VISIBLE else View.GONE
            // The binding is created and dispatched at once. Its overrides below set the manage
            // button's click listener.
            HeaderButtonBinding(fragment.parentFragmentManager).dispatch()
            // The IA button shows only once the allowed-features data reports ready. Otherwise it
            // is hidden.
            if (Control.getInstance().allowedFeatures.isReady) {
                iaButton.visibility = View.VISIBLE
                iaButton.setOnClickListener { IAPortfolioUtils.openInvestActivity(it.context) }
            } else {
                iaButton.visibility = View.GONE
            }

            // The brand icon needs the persistent setting that allows it and must not be in
            // restricted mode. Both conditions are read only at creation.
            if (TwsPersistentSettings.instance.isLiteProIconAllowed && !AllowedFeatures.isRestrictedMode()) {
                BaseUIUtil.setVisible(brandIcon, true)
                brandIcon.setImageResource(BaseUIUtil.getIconRes(view.context))
            } else {
                BaseUIUtil.setVisible(brandIcon, false)
            }
        }

        fun getManageButton(): Button = manageButton

        fun refreshManageButton() {
            setManageButtonListener()
        }

        /**
         * The item carries nothing used here. The container is rebound on every bind because
         * allocation loading can change between binds.
         */
        fun bind(data: AccountDetailsItem.HeaderItem) {
            bindInfoContainer()
            bindAccount(Control.getInstance().account)
        }

        /**
         * Replaces any earlier click listener, including the one onAlternate installs, with an SSO
         * launch for the account-settings action.
         */
        fun setManageButtonListener() {
            manageButton.setOnClickListener {
                SsoAuthenticator.launchSsoDefault(it.context, SsoAction.accountSettings)
            }
        }

        private fun bindInfoContainer() {
            // The chooser is offered only while allocation data is not loaded; otherwise the
            // container's click listener is cleared and the spinner is hidden.
            val canChooseAccount = !Control.getInstance().allocationDataHolder.isLoaded
            if (canChooseAccount) {
                // The chooser reports back to listener. Picking an account there only re-renders
                // this header's texts.
                accountInfoContainer?.setOnClickListener {
                    Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(
                        fragment.parentFragmentManager, false, listener
                    )
                }
            } else {
                // Setting a null listener still leaves the view clickable in Android, so
                // clickability is switched off separately.
                accountInfoContainer?.setOnClickListener(null)
                accountInfoContainer?.isClickable = false
            }
            spinnerAccount?.visibility = if (canChooseAccount) View.VISIBLE else View.GONE
        }

        /**
         * The icon reflects the client's read-only state, not the account. The privacy adjustment
         * runs after the texts are set, so it applies to the new primary text.
         */
        private fun bindAccount(account: AllocationAccount?) {
            accountIcon.setImageResource(
                if (ClientController.getInstance().isReadOnly) R.drawable.ic_impact_readonly
                else R.drawable.ic_impact_account_2
            )
            AccountSelectorButton.applyAccountTexts(
                secondaryText,
                primaryText,
                account
            )
            PrivacyModeTextView.adjustPrivacyModeForAccount(primaryText, account)
        }

        /**
         * Handed to the system account chooser. It passes an empty filter and, on a choice,
         * redraws only this holder.
         */
        private val listener = object : AllocationListener {
            override fun getAccountFilter(): List<String> = emptyList()
            override fun onAccountChosen(account: AllocationAccount?) {
                bindAccount(account)
            }

            override fun onClose() {

            }
        }

        /**
         * Routes DialogActions outcomes to the manage button. The logged-in and unverified cases
         * install the SSO listener, and the alternate case wires the button to the base alternate
         * action.
         */
        inner class HeaderButtonBinding(fragmentManager: FragmentManager) :
            DialogActions(fragmentManager) {

            override fun onAlternate() {
                // super.onAlternate runs only when the button is clicked, not when this callback
                // arrives.
                getManageButton().setOnClickListener { super.onAlternate() }
            }

            override fun onLoggedIn() {
                refreshManageButton()
            }

            override fun onUnverified() {
                refreshManageButton()
            }
        }
    }

    inner class SectionHeaderViewHolder(view: View) : BaseViewHolder<AccountDetailsItem.SectionHeaderItem>(view) {
        private val sectionTitle: TextView = view.findViewById(R.id.sectionTitle)

        fun bind(data: AccountDetailsItem.SectionHeaderItem) {
            sectionTitle.text = data.title
        }
    }

    /**
     * The highlight and accent colours are resolved from the view's theme once per holder and
     * reused on every bind.
     */
    inner class DataRowViewHolder(private val view: View) : BaseViewHolder<AccountDetailsItem.DataRowItem>(view) {
        private val nameText: TextView = view.findViewById(R.id.dataRowName)
        private val valueText: AdjustableTextView = view.findViewById(R.id.dataRowValue)
        private val warningIcon: ImageView = view.findViewById(R.id.exLiqWarning)
        private val highlightColor = BaseUIUtil.getThemeColorForView(view, R.attr.highlight_color_10)
        private val accentColor = BaseUIUtil.getThemeColorForView(view, android.R.attr.colorAccent)
        private val divider: View = view.findViewById(R.id.account_details_divider)

        init {
            // Enlarges the warning icon's touch area within its parent
            warningIcon.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                val rect = Rect()
                // The hit rect is rebuilt on each layout change because it depends on where the
                // icon was laid out. For example, a 24×24 rect inset by −8 on both axes becomes
                // 40×40. Each change replaces the parent's single touch delegate.
                v.getHitRect(rect)
                (v.parent as View).touchDelegate = TouchDelegate(
                    rect.apply { inset(-1 * v.resources.getDimensionPixelSize(R.dimen.impact_logo_touch_extension), -1 * v.resources.getDimensionPixelSize(R.dimen.impact_logo_touch_extension)) },
                    v
                )
            }
        }

        fun bind(data: AccountDetailsItem.DataRowItem) {
            // A blank value is shown as "0", which also keeps the sign check below parseable.
            val value2 = if (CommonUtils2.hasText(data.value)) data.value else "0"
            // The values list acts as a set of flags: "GREEN_RED_FG" colours the value by its
            // sign, and "AMOUNT" turns on grouped number formatting.
            val highlighted = data.values?.contains("GREEN_RED_FG") == true
            val formatted = data.values?.contains("AMOUNT") == true
            // Only the key "USD" gets the "$" symbol. Any other key, for example "EUR", is used as
            // the symbol itself and marks the currency as custom for the formatter.
            val customBaseCurrency = data.accountKey != "USD"
            val currencySymbol: String = if (customBaseCurrency) CommonUtils2.nullToEmpty(data.accountKey) else "$"
            nameText.text = data.name
            valueText.text = if (formatted) {
                BaseUIUtil.formatGroupedNumber(value2, currencySymbol, ",", highlighted, customBaseCurrency)
            } else {
                value2
            }
            utils.CommonUtils2.logMessageWithFlag("Bind ${data.name}, highlighted=${highlighted}", true)

            if (highlighted) {
                // Zero counts as positive. For example, "0" takes the positive colour and "-12.5"
                // the negative one.
                val attr = if (value2.toDouble() >= 0.0) R.attr.positive else R.attr.negative
                valueText.setTextColor(BaseUIUtil.getThemeColor(fragment.context, attr))
            } else {
                // The colour is always set, because a recycled holder may still carry a sign
                // colour from an earlier row.
                valueText.setTextColor(BaseUIUtil.getThemeColor(fragment.context, R.attr.impact_fg_strong))
            }
            val account = data.account
            // A matching account title highlights the row and tints the icon. Otherwise both are
            // reset, again because holders are recycled.
            if (account != null && account.getTitle() == "af.foh") {
                view.setBackgroundColor(highlightColor)
                warningIcon.imageTintList = ColorStateList.valueOf(accentColor)
            } else {
                view.setBackgroundColor(Color.TRANSPARENT)
                warningIcon.imageTintList = null
            }

            // The divider is hidden under the last row of a group, where the bottom margin
            // separates groups instead.
            divider.visibility = if (data.lastInGroup) View.GONE else View.VISIBLE

            // The last row of a group gets a larger bottom margin; other rows reset it to zero,
            // since holders are recycled.
            if (data.lastInGroup) {
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.bottomMargin = if (data.lastInGroup) {
                    AndroidResources.getDimensionPixels(R.dimen.impact_xxxl)
                } else {
                    0
                }
                view.layoutParams = layoutParams
            } else {
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.bottomMargin = 0
                view.layoutParams = layoutParams
            }
            // The warning icon serves as both views the binder takes, and the row name together
            // with the "AccountPage" tag identifies the annotation.
            ComplianceAnnotationBinder.bindAnnotationText(
                account,
                warningIcon,
                warningIcon,
                "AccountPage",
                data.name
            )
        }
    }

    inner class ShowMoreViewHolder(view: View) : BaseViewHolder<AccountDetailsItem.ShowMoreItem>(view) {
        private val showMoreText: TextView = view.findViewById(R.id.sectionShowMore)

        fun bind(data: AccountDetailsItem.ShowMoreItem) {
            updateText(data.expanded)
            // The listener is reinstalled on every bind, so it always captures the item currently
            // shown.
            showMoreText.setOnClickListener {
                val pos = adapterPosition
                // A click can arrive after the row was removed or while positions are pending;
                // such clicks are ignored.
                if (pos != RecyclerView.NO_POSITION) {
                    // Flipping the flag on the item itself means a later rebind shows the same
                    // label. The fragment gets the new state, the group index and this row's
                    // position.
                    data.expanded = !data.expanded
                    updateText(data.expanded)
                    fragment?.toggleHiddenEntries(data.expanded, data.groupIndex, pos)
                }
            }
        }

        /**
         * Shows "show less" when the group is expanded and "show more" when it is not.
         */
        fun updateText(expanded: Boolean) {
            showMoreText.text = AndroidResources.getString(
                if (expanded) {
                    R.string.SHOW_LESS
                } else {
                    R.string.SHOW_MORE
                }
            )
        }
    }
}
