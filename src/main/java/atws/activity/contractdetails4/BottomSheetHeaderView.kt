/*
 * Binds the live data of a view model shared through the parent fragment to a bottom sheet header:
 * the title, position text, related-positions count, account label and a single order row. The
 * view model observers are registered at construction. Each reacts to its own data by showing or
 * hiding views according to the current title mode and whether allocation is enabled. Summary and
 * order text are left to subclasses through abstract hooks. Each change posts the action stored by
 * setPostLayoutAction on the root view, so the sheet can measure the header again. The companion
 * object builds a colored price label for a display item.
 */
package atws.activity.contractdetails4

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import account.AllocationAccount
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.jaltavio.LiveOrderRow
import app.model.BaseRow
import app.resources.AndroidResources
import app.text.CommonUtils2
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.ChangedDataType
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.OrderCounts
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.OrderDisplayData
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import atws.app.R
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.ui.component.PrivacyModeTextView
import atws.shared.ui.table.ColumnHolder
import atws.shared.util.BaseUIUtil
import atws.shared.util.OptionExerciseUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import control.Control
import portfoliodata.Descriptor
import utils.LinkUtils

/**
 * A base class for header view that shows position, account and order table.
 * The class is responsible for binding the data from [BottomSheetToHeaderViewModel] to the header view layout using [bindSummary].
 * Implements [ExpandableBottomSheet.HeaderView] for header view to be used in [ExpandableBottomSheet].
 */
abstract class BottomSheetHeaderView(private val m_parentFragment: Fragment, listener: SelectionListener) :
  ExpandableBottomSheet.HeaderView {

  /**
   * Receives the current order row when the user taps the single order row container.
   */
  interface SelectionListener {
    fun onRowSelected(row: LiveOrderRow)
  }

  protected val viewModel: BottomSheetToHeaderViewModel =
    ViewModelProvider(m_parentFragment)[BottomSheetToHeaderViewModel::class.java]

  /**
   * Does nothing while the view model holds no order row; otherwise the row is cast to
   * LiveOrderRow before being handed to the listener.
   */
  private val headerClickListener = View.OnClickListener {
    viewModel.orderRow.value?.let {
      listener.onRowSelected(it as LiveOrderRow)
    }
  }

  /**
   * View references are filled only in createView, so updates that arrive earlier reach null views
   * and only change stored state such as titleMode.
   */
  private var rootView: View? = null
  private var expanderButton: ImageView? = null
  private var titleView: TextView? = null
  private var positionView: TextView? = null
  private var relatedPositionsView: TextView? = null
  private var zigzagIcon: View? = null
  private var orderRowContainer: View? = null
  private var bottomHeaderContainer: View? = null
  /**
   * Built by the subclass over the inflated order row container and rebound whenever orderRow
   * changes.
   */
  private var orderTable: ColumnHolder<BaseRow<Descriptor, out Any>, Descriptor>? = null
  /**
   * Supplied by the host sheet and run again, via a post, after every content change that can
   * alter the header height.
   */
  private var postLayoutAction: Runnable? = null
  /**
   * accountLabel and posPnlPanel are looked up only when allocation is disabled, so with
   * allocation on they stay null and their updates are skipped.
   */
  private var accountLabel: PrivacyModeTextView? = null
  private var posPnlPanel: View? = null
  protected var table: ContractDetailsHighlighter? = null
  /**
   * Last mode delivered by the observer; updateOrdersVisibility reads it to decide whether it
   * applies at all.
   */
  private var titleMode: TitleMode? = null

  /**
   * Read from Control on every access, so it reflects the current setting rather than the value at
   * construction.
   */
  private val isAllocationEnabled: Boolean
    get() = Control.getInstance().allocationDataHolder.isEnabled()

  protected abstract val layoutRes: Int
  protected abstract fun bindSummary(titleMode: TitleMode?, item: OrderDisplayData?)
  protected abstract val ordersTitle: String
  protected abstract val orderRowLayoutRes: Int

  protected abstract fun createOrderTable(containerView: View): ColumnHolder<BaseRow<Descriptor, out Any>, Descriptor>

  protected abstract fun bindOrders(titleMode: TitleMode?, orderCounts: OrderCounts?)

  /**
   * viewLifecycleOwner is read here, so the parent fragment must already have its view when this
   * object is constructed.
   */
  init {
    with(viewModel) {
      titleMode.observe(m_parentFragment.viewLifecycleOwner) { item ->
        this@BottomSheetHeaderView.titleMode = item

        // The root view is hidden only when the mode is NONE and allocation is enabled; without
        // allocation it always shows.
        BaseUIUtil.setVisible(rootView, item != TitleMode.NONE || !isAllocationEnabled)
        var needToExpand = true
        var shouldShowBodyViews = !isAllocationEnabled

        // All optional rows are reset to GONE first, so only the view chosen by the branch below
        // ends up visible.
        positionView?.visibility = View.GONE
        relatedPositionsView?.visibility = View.GONE
        orderRowContainer?.visibility = View.GONE
        bindTitle(item, titleView)

        when (item) {
          TitleMode.POSITION, TitleMode.PARTITIONED_POSITION -> {
            positionView?.apply { visibility = View.VISIBLE }
            shouldShowBodyViews = true
          }
          TitleMode.RELATED_POSITIONS -> {
            relatedPositionsView?.apply { visibility = View.VISIBLE }
            shouldShowBodyViews = true
          }

          // With allocation on and exactly one open order, the order row shows instead of the
          // body. For example, openCount 1 shows the row and hides the body; openCount 2 hides the
          // row and shows the body.
          TitleMode.ORDERS -> {
            BaseUIUtil.setVisible(
              orderRowContainer,
              orderCounts.value?.openCount == 1 && isAllocationEnabled
            )
            if (!isAllocationEnabled || orderCounts.value?.openCount != 1) {
              shouldShowBodyViews = true
            }
          }

          // Without allocation, NONE also hides the expander and the position P&L panel; with
          // allocation the expander stays visible.
          TitleMode.NONE -> {
            if (!isAllocationEnabled) {
              needToExpand = false
            }
          }

          else -> {}
        }
        bindOrders(item, orderCounts.value)
        BaseUIUtil.setVisible(bottomHeaderContainer, shouldShowBodyViews)
        expanderButton?.visibility = if (needToExpand) View.VISIBLE else View.GONE
        posPnlPanel?.visibility = if (!needToExpand) View.GONE else View.VISIBLE
        // Posted so the action runs after this layout pass; runPostLayoutAction posts once more
        // before calling the sheet.
        rootView?.post {
          runPostLayoutAction()
        }
      }

      changedDataType.observe(m_parentFragment.viewLifecycleOwner) {
        when (it) {
          ChangedDataType.SELECTED_ACCOUNT -> {
            accountLabel?.apply {
              // A missing account, or one with no alias, falls back to the SELECT_ACCOUNT string.
              val selectedAccount: AllocationAccount? = viewModel.selectedAccount.value as AllocationAccount?
              val labelText = selectedAccount?.displayAlias ?: AndroidResources.getString(R.string.SELECT_ACCOUNT)
              text = labelText
              // Group or all accounts show in NORMAL mode; any other selection, including none, is
              // masked.
              initPrivacyDisplayMode(if (selectedAccount?.isGroupOrAll() == true) PrivacyDisplayMode.NORMAL else PrivacyDisplayMode.MASK)
            }
          }

          else -> {}
        }
      }

      positionData.observe(m_parentFragment.viewLifecycleOwner) {
        positionView?.apply {
          text = it.key
          post {
            runPostLayoutAction()
          }
        }
      }

      orderDisplayData.observe(m_parentFragment.viewLifecycleOwner) {
        // Null data is skipped; the summary is bound with whatever title mode is current at that
        // moment.
        if (it != null) {
          bindSummary(viewModel.titleMode.value, it)
        }
      }

      relatedPositionsCount.observe(m_parentFragment.viewLifecycleOwner) {
        relatedPositionsView?.apply {
          text = it.toString()
          post {
            runPostLayoutAction()
          }
        }
      }

      // Counts can change while the mode stays ORDERS, so the ORDERS visibility rule is applied
      // again here.
      orderCounts.observe(m_parentFragment.viewLifecycleOwner) {
        updateOrdersVisibility()
        bindOrders(viewModel.titleMode.value, it)
        orderRowContainer?.apply {
          post {
            runPostLayoutAction()
          }
        }
      }

      orderRow.observe(m_parentFragment.viewLifecycleOwner) {
        orderTable?.bindRow(it)
        orderRowContainer?.apply {
          this.post {
            runPostLayoutAction()
          }
        }
      }

      titleText.observe(m_parentFragment.viewLifecycleOwner) { value ->
        OptionExerciseUtil.showIfEnabled(zigzagIcon, value)
      }
    }
  }

  /**
   * Repeats the rule of the ORDERS branch in the title observer; the two must stay in step or
   * visibility will depend on which data arrived last.
   */
  private fun updateOrdersVisibility() {
    if (titleMode == TitleMode.ORDERS) {
      val showOrderRow = viewModel.orderCounts.value?.openCount == 1 && isAllocationEnabled
      val showHeader = !isAllocationEnabled || viewModel.orderCounts.value?.openCount != 1
      BaseUIUtil.setVisible(orderRowContainer, showOrderRow)
      BaseUIUtil.setVisible(bottomHeaderContainer, showHeader)
    }
  }

  /**
   * Position modes get a trailing ": " after their string, ORDERS uses the subclass title, and
   * NONE clears the text.
   */
  protected fun bindTitle(item: TitleMode, titleView: TextView?) {
    when (item) {
      TitleMode.POSITION -> titleView?.text = AndroidResources.getString(R.string.POSITION) + ": "
      TitleMode.RELATED_POSITIONS -> {
        titleView?.text = AndroidResources.getString(R.string.RELATED_POSITIONS) + ": "
      }

      TitleMode.ORDERS -> {
        titleView?.text = ordersTitle
      }

      TitleMode.NONE -> titleView?.text = ""
      TitleMode.PARTITIONED_POSITION -> {
        titleView?.text = AndroidResources.getString(R.string.ALL_POSITIONS) + ": "
      }

      else -> {}
    }
  }

  /**
   * The expander sits at 0 degrees only when expanded; every other state, including dragging and
   * settling, rotates it to 180.
   */
  override fun onStateChanged2(state: Int) {
    val isExpanded = state == BottomSheetBehavior.STATE_EXPANDED
    expanderButton?.rotation = if (isExpanded) 0f else 180f
  }

  /**
   * The stub gets the subclass row layout before inflation. The container is then looked up by its
   * own id, starts hidden and is shown later by the title mode rules.
   */
  override fun createView(parent: ViewGroup): View {
    return m_parentFragment.layoutInflater.inflate(layoutRes, parent, false).also {
      rootView = it
      expanderButton = it.findViewById(R.id.bottom_sheet_expander_btn)
      titleView = it.findViewById(R.id.title)
      positionView = it.findViewById(R.id.position)
      relatedPositionsView = it.findViewById(R.id.relatedPos)
      zigzagIcon = it.findViewById(R.id.zigzagIcon)
      bottomHeaderContainer = it.findViewById(R.id.bottom_header_container)

      // add order table to the header
      it.findViewById<ViewStub>(R.id.order_row_container_stub).apply {
        layoutResource = orderRowLayoutRes
      }.run {
        inflate()
      }
      it.findViewById<View>(R.id.order_row_container).apply {
        this.visibility = View.GONE
        orderTable = createOrderTable(this)
        setOnClickListener(this@BottomSheetHeaderView.headerClickListener)
        orderRowContainer = this
      }
      // With allocation on, the account chooser panel is hidden.
      if (isAllocationEnabled) {
        it.findViewById<View>(R.id.acc_chooser_panel)?.visibility = View.GONE
      } else {
        accountLabel = it.findViewById(R.id.account_label)
        posPnlPanel = it.findViewById(R.id.pos_pnl_panel)
      }
    }
  }

  /**
   * Stored for later reruns and also run once right away.
   */
  override fun setPostLayoutAction(listener: Runnable) {
    postLayoutAction = listener
    listener.run()
  }

  override fun isTitleVisible(): Boolean = viewModel.titleMode.value != TitleMode.NONE
  /**
   * Does nothing when either the action or the root view is still null.
   */
  private fun runPostLayoutAction() = postLayoutAction?.let { rootView?.post(it) }

  companion object ColorResolver {
    fun resolveColor(action: Int, symbol: String?, context: Context, profitLossColoring: Boolean): Int {
      // Only the base color depends on the symbol; with profitLossColoring the action value,
      // converted to a Char, selects the trade color from that base.
      val baseColor = BaseUIUtil.getColorForValue(symbol, action == 6, context)
      return if (profitLossColoring) BaseUIUtil.getTradeColor(action.toChar(), baseColor, context) else baseColor
    }

    /**
     * Returns an empty label when the symbol is empty. Otherwise the whole text gets the
     * foreground color, and only the price part gets the background and italic or normal style.
     */
    fun buildTodayLabel(item: OrderDisplayData, context: Context, profitLossColoring: Boolean): CharSequence {
      val symbol = item.symbol
      val action = item.orderQuantity
      // An empty or null symbol yields an empty label, with no spans.
      if (!CommonUtils2.isNotEmpty(symbol)) {
        return ""
      }
      val priceStr = LinkUtils.formatCurrency(item.limitPrice, symbol)
      // The text is the formatted price, a space and the lowercase today word. For example, a
      // price string of length 5 gets its background and style spans over indices 0 to 4, while
      // the foreground color spans the whole text.
      return SpannableString("$priceStr ${AndroidResources.getString(R.string.TODAY_LOWERCASE)}").apply {
        setSpan(
          ForegroundColorSpan(resolveColor(action, symbol, context, profitLossColoring)), 0, this.length,
          Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        if (profitLossColoring) {
          setSpan(
            BackgroundColorSpan(
              BaseUIUtil.getDebitColor(
                action, AndroidResources.getColor(R.color.transparent_black),
                true, context
              )
            ),
            0, priceStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
          )
        }
        // Read-only items show their price in italics.
        setSpan(StyleSpan(if (item.readOnly) Typeface.ITALIC else Typeface.NORMAL), 0, priceStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
      }
    }
  }
}
