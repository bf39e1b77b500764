/*
 * Shows a bottom sheet where the user picks the sort order of the portfolio orders list and
 * toggles whether filled and cancelled orders are shown. The constructor uses the dark style only
 * when the device is in dark mode and the caller allows it. It then inflates the sheet layout and
 * builds the rows into it. Sort rows write the chosen type straight into persistent settings and
 * close the sheet. Switch rows flip their own switch and forward the toggle to the optional
 * listener; the dialog itself never writes the show-filled or show-cancelled values.
 */
package atws.activity.portfolio

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.resources.AndroidResources
import atws.app.R
import atws.shared.orders.PortfolioOrdersSortType
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.ThemeUtils
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Sort dialog for Portfolio orders list.
 */
class PortfolioOrdersSortDialog(private val listener: SortDialogListener?, activity: Activity, supportsDarkTheme: Boolean) : BottomSheetDialog(activity, if (ThemeUtils.isDarkMode(activity) && supportsDarkTheme) R.style.TwsBottomSheetConfigDialogDark else R.style.TwsBottomSheetConfigDialog) {
    /**
     * Set once in init before buildSortItems runs. The row builders look up their containers
     * through it.
     */
    private var contentView: ViewGroup? = null

    /**
     * jumpDrawablesToCurrentState skips the check animation, so the initial selection appears
     * already drawn rather than animating in.
     */
    private fun updateSortRadio(radio: RadioButton, current: PortfolioOrdersSortType, sortType: PortfolioOrdersSortType) {
        radio.isChecked = current == sortType
        radio.jumpDrawablesToCurrentState()
    }

    /**
     * Only sortType and radio are used. The new type is saved before dismissal, so anything
     * reading the setting after the sheet closes sees it. The previously checked radio is not
     * cleared, because the sheet closes right away.
     */
    private fun onSortItemClicked(sortType: PortfolioOrdersSortType, radio: RadioButton?, current: PortfolioOrdersSortType, clicked: View) {
        TwsPersistentSettings.instance.portfolioOrdersSortType = sortType
        radio?.isChecked = true
        dismiss()
    }

    private fun notifyFilledToggled() {
        listener?.onShowFilledToggled()
    }

    private fun notifyCancelledToggled() {
        listener?.onShowCancelledToggled()
    }

    /**
     * Adds one row per PortfolioOrdersSortType value in declaration order, then the two switch
     * rows. For example, with three sort types the container gets three rows, and only the one
     * matching the stored type is checked.
     */
    private fun buildSortItems() {
        val selected = TwsPersistentSettings.instance.portfolioOrdersSortType
        val container = contentView?.findViewById<ViewGroup>(R.id.page_items_container)
        for (sortType in PortfolioOrdersSortType.values()) {
            val item = layoutInflater.inflate(R.layout.portfolio_orders_sort_item, container, false)
            val title = item?.findViewById<TextView>(R.id.item_title)
            val radio = item?.findViewById<RadioButton>(R.id.item_radio_button)
            title?.text = sortType.displayName()
            // Checking is posted to the radio's queue so that it runs after the view is attached.
            // Each row compares its type against the selection captured before the loop.
            radio?.post { updateSortRadio(radio, selected, sortType) }
            item?.setOnClickListener { clicked -> onSortItemClicked(sortType, radio, selected, clicked) }
            container?.addView(item)
        }
        // Without user storage the switch rows are never added, while the sort rows are already in
        // place.
        val storage = UserPersistentStorage.getInstance() ?: return
        val additional = contentView?.findViewById<ViewGroup>(R.id.container_additional_settings)
        addSwitchRow(R.string.SHOW_FILLED_ORDERS, storage.isShowFilledOrders, additional, Runnable { notifyFilledToggled() })
        addSwitchRow(R.string.SHOW_CANCELLED_ORDERS, storage.isShowCancelledOrders, additional, Runnable { notifyCancelledToggled() })
    }

    private fun addSwitchRow(titleRes: Int, isChecked: Boolean, parent: ViewGroup?, onClicked: Runnable) {
        val row = layoutInflater.inflate(R.layout.page_config_item, parent, false)
        val switchCompat = row?.findViewById<SwitchCompat>(R.id.item_switch)
        switchCompat?.visibility = View.VISIBLE
        row?.findViewById<TextView>(R.id.item_title)?.text = AndroidResources.getString(titleRes)
        switchCompat?.isChecked = isChecked
        // The whole row handles the click, not just the switch, and the switch state is flipped
        // before the listener is told.
        row.setOnClickListener { clicked -> onSwitchRowClicked(switchCompat, onClicked, clicked) }
        parent?.addView(row)
    }

    /**
     * Flips the switch locally, then runs the toggle callback. The callback fires even when the
     * switch view is missing.
     */
    private fun onSwitchRowClicked(switchCompat: SwitchCompat?, onClicked: Runnable, clicked: View) {
        if (switchCompat != null) {
            switchCompat.isChecked = !switchCompat.isChecked
        }
        onClicked.run()
    }

    /**
     * Callbacks carry no value, so implementers must work out the new state themselves.
     */
    interface SortDialogListener {
        /** Toggle handler for filled orders visibility. */
        fun onShowFilledToggled()

        /** Toggle handler for cancelled orders visibility. */
        fun onShowCancelledToggled()
    }

    /**
     * Runs after the property initializers, so contentView is assigned before buildSortItems looks
     * up its containers. The inflated root is cast to ViewGroup.
     */
    init {
        setOwnerActivity(activity)
        contentView = layoutInflater.inflate(R.layout.portfolio_orders_sort_bottom_sheet, null) as ViewGroup
        setContentView(contentView!!)
        buildSortItems()
    }
}
