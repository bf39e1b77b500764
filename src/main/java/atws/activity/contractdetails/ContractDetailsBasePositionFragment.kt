/*
 * Shows the position part of a contract details screen and keeps it current from live market data.
 * PositionSubscription registers a listener on the Record, and each update goes to the UI thread
 * and into updateFromRecordUi. That method rebuilds the wrapper views when the layout mode
 * changes, binds the record into every PositionWrapper, and publishes summary data to a header
 * view model shared through the parent fragment. There is either one wrapper per account
 * partition, keyed by account id, or a single wrapper keyed by NO_PARTITION_ID.
 * onCreateGuardedImpl must fill the ContractDetailsModel before createSubscription runs, and the
 * expanded state of each allocation lives in the subscription.
 */
package atws.activity.contractdetails

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.BaseFragment
import atws.activity.contractdetails2.ContractDetailsActivity2
import atws.activity.contractdetails2.GuardedClickListener
import atws.activity.contractdetails2.PnLComputationBottomSheetFragment
import atws.activity.futuredelivery.DeliveryIntentActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.activity.base.StateDialogSubscription
import atws.shared.orders.swap.SwapBottomSheetDialogFragment
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.ui.component.PrivacyDisplayMode
import atws.shared.util.BaseUIUtil
import atws.shared.util.PortfolioUtils
import atws.shared.util.TooltipUtil
import app.snapshot.IconTextCell
import app.platform.ClientController
import app.colors.ArgbColor
import app.orders.Contract
import control.AllowedFeatures
import control.Control
import control.MktDataChangeSet
import control.PortfolioRecordSource
import control.Record
import contract.ContractDescription
import app.columnids.FlagSet
import app.columnids.MarketField
import org.json.JSONException
import org.json.JSONObject
import app.navigation.AppPlatformHolder
import portfolio.AccountValues
import portfolio.PositionList
import portfolio.PositionUtils
import portfolio.TagSet
import app.contract3.ComboContract
import app.contract3.SecType
import utils.CommonUtils2
import java.util.HashMap

/**
 * Subclasses supply the partition header, partition holder and plain position layouts, the wrapper
 * factories, an optional button decoration and the class of the header view model, which is looked
 * up in the parent fragment's scope.
 */
abstract class ContractDetailsBasePositionFragment<SubsT : ContractDetailsBasePositionFragment.PositionSubscription, HVM : BottomSheetToHeaderViewModel> : BaseFragment<SubsT>(), ChildNavigationHost {

	/**
	 * Non-null while a close-side sheet is showing; the dismiss result listener sets it back to
	 * null, so a second tap cannot open a second sheet.
	 */
	private var closeSideBottomSheet: TwsBottomSheetDialogFragment? = null
	private lateinit var contentView: View
	/**
	 * Must be set before createSubscription runs, or that method throws IllegalStateException.
	 */
	private var contractDetailsData: ContractDetailsModel? = null
	private var contractSelectedParcelable: Contract? = null
	private var headerViewModel: HVM? = null
	private var positionContainer: ViewGroup? = null
	private var record: Record? = null
	/**
	 * Keys are partition account ids or NO_PARTITION_ID; updateFromRecordUi reads these keys to
	 * decide whether the current layout mode still matches the record.
	 */
	private val positionWrappers = HashMap<String, PositionWrapper>()

	/**
	 * Rebuilds the section from scratch. Partitioned records get one header followed by one holder
	 * per visible partition. Otherwise a single holder is added when the display name is non-zero,
	 * or, outside Impact, when realized or unrealized PnL is non-zero. For example, a closed
	 * position with a realized PnL still shows one holder. If neither case applies, the container
	 * stays empty and no wrappers exist.
	 */
	private fun addDetailedPositions(record: Record) {
		positionWrappers.clear()
		positionContainer?.removeAllViews()
		val portfolio = record.portfolio
		val portfolios = partitionsToShow(portfolio)
		if (ContractDetailsActivity2.supportPartitionedPortfolio(record) && PositionList.isSupportedPositions(portfolios)) {
			// The header is inflated with the container as parent, so it is attached at once;
			// holders are inflated detached and added only after their wrapper has been stored.
			layoutInflater.inflate(partitionHeaderLayoutId(), positionContainer)
			for (accountValues in portfolios) {
				val inflate = layoutInflater.inflate(partitionHolderLayoutId(), positionContainer, false)
				positionWrappers[accountValues.accountId] = createPartitionWrapper(inflate, layoutInflater, accountValues.accountId)
				positionContainer?.addView(inflate)
			}
		} else if (PositionUtils.isNonZero(ContractPnlHolder.getDisplayName(record)) ||
				(!AllowedFeatures.isImpact() && pnlIsNotZero(record))
		) {
			val inflate = layoutInflater.inflate(positionHolderLayoutId(), positionContainer, false)
			positionWrappers[NO_PARTITION_ID] = createPositionWrapper(inflate, layoutInflater)
			positionContainer?.addView(inflate)
		}
	}

	/**
	 * Called with true just before requestCombo starts the order screen; the base implementation
	 * does nothing.
	 */
	override fun childNavigation(addOrRemove: Boolean) {

	}

	abstract fun createPartitionWrapper(view: View, layoutInflater: LayoutInflater,
	                                    allocationId: String): PositionWrapper

	abstract fun createPositionWrapper(view: View, layoutInflater: LayoutInflater): PositionWrapper

	@LayoutRes
	abstract fun partitionHeaderLayoutId(): Int

	@LayoutRes
	abstract fun partitionHolderLayoutId(): Int

	@LayoutRes
	abstract fun positionHolderLayoutId(): Int

	/**
	 * A null result means the button list gets no item decoration.
	 */
	abstract fun buttonsDecoration(): RecyclerView.ItemDecoration?

	private fun closeSideBottomSheetNewInstance(): TwsBottomSheetDialogFragment {
		return CloseSideBottomSheet()
	}

	/**
	 * Shows the sheet only when none is tracked; a repeated call is logged and ignored until the
	 * dismiss listener clears the field.
	 */
	private fun closeSideImpl() {
		if (closeSideBottomSheet == null) {
			closeSideBottomSheet = closeSideBottomSheetNewInstance()
			closeSideBottomSheet!!.show(childFragmentManager, "close_side")
		} else {
			logger().warning("CloseSideBottomSheet show is skipped because it is already shown. Possible FastClicks.")
		}
	}

	/**
	 * Reads conidEx as JSON, takes CLSP when closing puts and CLSC when closing calls, and opens
	 * an order for that leg. An empty conidEx or one that fails to parse as JSON leaves no leg to
	 * use, so nothing is opened.
	 */
	open fun closeComboSide(isPuts: Boolean) {
		var conidEx: String? = null
		if (record == null) return
		var pairOfConids: Pair<String, String>? = null
		val conidEx2 = record!!.conidEx
		if (!CommonUtils2.isNotEmpty(conidEx2)) {
			return
		}
		try {
			val ex = JSONObject(conidEx2)
			pairOfConids = Pair<String, String>(ex.optString("CLSC"), ex.optString("CLSP"))
		} catch (e: JSONException) {
			logger().err(".closeComboSide: cannot parse conidEx $e")
		}

		if (isPuts) {
			conidEx = pairOfConids?.second
		} else {
			conidEx = pairOfConids?.first
		}

		if (CommonUtils2.isNotEmpty(conidEx)) {
			requestCombo(conidEx!!)
		}
	}

	// Opens the order screen for closing one side of the combo position
	private fun requestCombo(conidEx: String) {
		val record = this.record ?: return
		// The order goes opposite to the holding: a long record sells ('S') and anything else buys
		// ('B').
		val side = if (record.isLong()) 'S' else 'B'
		// Builds a BAG contract from the single-leg conidEx, using the record's exchange.
		val contract = Contract(
			ContractDescription.Builder(ComboContract(conidEx))
				.exchange(record.exchange)
				.secType(SecType.BAG.getCode())
				.build()
		)
		val intent = Intent(context, AppPlatformHolder.getActivityRouter().getOrderActivityClass())
		intent.putExtra("atws.contractdetails.data", contract)
		// The order size is the record's current position text parsed as a number, so the close
		// order matches the held quantity.
		intent.putExtra("atws.act.contractdetails.orderSize", BaseUIUtil.parsePosition(record.position).toDouble())
		intent.putExtra("atws.act.contractdetails.orderSide", side)
		intent.putExtra("atws.activity.orders.sameRecord", true)
		intent.putExtra("atws.activity.order.open.combo.conid", record.conidEx)
		intent.putExtra("atws.act.contractdetails.orderCloseSide", true)
		childNavigation(true)
		startActivity(intent)
	}

	/**
	 * Either the realized or the unrealized PnL being non-zero counts as PnL worth showing; the
	 * overload below applies the same test to one partition.
	 */
	private fun pnlIsNotZero(record: Record): Boolean {
		return PositionUtils.isNonZero(record.unrealizedPnl) || PositionUtils.isNonZero(record.realizedPnl)
	}

	private fun pnlIsNotZero(allocation: AccountValues): Boolean {
		return PositionUtils.isNonZero(allocation.unrealizedPnl) || PositionUtils.isNonZero(allocation.realizedPnl)
	}

	/**
	 * Final so every subclass goes through the null check; the model is filled by
	 * onCreateGuardedImpl, which onCreateGuarded calls before getOrCreateSubscription.
	 */
	final override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): SubsT {
		if (contractDetailsData != null) {
			return createSubscriptionImpl(key, contractDetailsData!!)
		} else {
			throw IllegalStateException("Fragment was not properly initialized. CD data is null")
		}
	}

	/**
	 * The unchecked cast only holds when SubsT is PositionSubscription itself; a subclass using a
	 * subscription subtype has to override this.
	 */
	open fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, contractDetailsData: ContractDetailsModel): SubsT {
		return PositionSubscription(key, contractDetailsData) as SubsT
	}

	fun getContractDetailsData(): ContractDetailsModel? {
		return contractDetailsData
	}

	fun getContractSelectedParcelable(): Contract? {
		return contractSelectedParcelable
	}

	fun getRecord(): Record? {
		return record
	}

	/**
	 * The order matters: the model must exist before getOrCreateSubscription reaches
	 * createSubscription.
	 */
	override fun onCreateGuarded(bundle: Bundle?) {
		onCreateGuardedImpl(bundle)
		getOrCreateSubscription()
	}

	open fun onCreateGuardedImpl(bundle: Bundle?) {
		// requireArguments throws if the fragment was created without arguments; the model
		// supplies the contract, the record and itself.
		val model = ContractDetailsModel(requireArguments())
		contractSelectedParcelable = model.dataSource
		record = model.record
		contractDetailsData = model
	}

	override fun onCreateViewGuarded(
		inflater: LayoutInflater, container: ViewGroup?,
		bundle: Bundle?
	): View? {
		val inflate = inflater.inflate(
			R.layout.contract_details_4_position_section, container, false
		)
		contentView = inflate
		positionContainer = inflate.findViewById(R.id.position_container)

		// The view model is scoped to the parent fragment, so the values published in
		// updateFromRecordUi reach the parent's header. requireParentFragment throws if this
		// fragment is not nested.
		val orderViewModel = ViewModelProvider(requireParentFragment()).get(headerViewModelClass())
		headerViewModel = orderViewModel
		// Without a record the whole section is hidden, and no wrappers are built until an update
		// arrives.
		if (record != null) {
			updateFromRecordUi(record!!, null)
		} else {
			contentView.visibility = View.GONE
		}
		// The close-side sheet reports its choice through the child fragment manager: a
		// place-order result carries whether puts were chosen, and a dismiss result frees the
		// guard field.
		childFragmentManager.setFragmentResultListener(
			"CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID",
			this
		) { _, result ->
			closeComboSide(result.getBoolean("CloseSideBottomSheet.IS_PUTS"))
		}
		childFragmentManager.setFragmentResultListener(
			"CloseSideBottomSheet.DISMISS_REQUEST_ID",
			this
		) { _, _ ->
			closeSideBottomSheet = null
		}
		return contentView
	}

	/**
	 * Totals rows are always dropped. A partition is kept when its default code is non-zero, or,
	 * outside Impact, when it has realized or unrealized PnL.
	 */
	fun partitionsToShow(data: PositionList): List<AccountValues> {
		return data.filter { accountValues: AccountValues ->
			!accountValues.isTotals() && (PositionUtils.isNonZero(
				accountValues.defaultCode
			) || (!AllowedFeatures.isImpact() && pnlIsNotZero(accountValues)))
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	fun setContractDetailsData(contractDetailsData: ContractDetailsModel?) {
		this.contractDetailsData = contractDetailsData
	}

	fun setContractSelectedParcelable(contractSelectedParcelable: Contract?) {
		this.contractSelectedParcelable = contractSelectedParcelable
	}

	fun setRecord(record: Record?) {
		this.record = record
	}

	abstract fun headerViewModelClass(): Class<HVM>

	/**
	 * Entry point for every update. rootPosition is true when the record supports partitions and
	 * the filtered partitions are supported. The views are rebuilt when there are no wrappers,
	 * when there is no change set (the first bind), when the position column changed and the
	 * position is now zero, or when the mode no longer matches the wrappers. For example, if a
	 * NO_PARTITION_ID wrapper exists but rootPosition is now true, addDetailedPositions runs again
	 * before binding.
	 */
	open fun updateFromRecordUi(record: Record, changeSet: MktDataChangeSet?) {
		this.record = record
		val portfolio: PositionList = record.portfolio
		val portfolios = partitionsToShow(portfolio)
		val rootPosition = ContractDetailsActivity2.supportPartitionedPortfolio(record) && PositionList.isSupportedPositions(
			portfolios
		)
		if (positionWrappers.isEmpty() ||
			changeSet == null ||
			(changeSet.columnIds?.contains(MarketField.POSITION) == true
					&& !PositionUtils.isNonZero(record.position)
					|| (rootPosition && positionWrappers.containsKey(NO_PARTITION_ID)) ||
					(!rootPosition && !positionWrappers.containsKey(NO_PARTITION_ID)))
		) {
			addDetailedPositions(record)
		}
		// Partitions without a wrapper are skipped by the safe call; each wrapper gets the whole
		// record and filters its own allocation out of it.
		if (rootPosition) {
			for (accountValues in portfolios) {
				val wrapper = positionWrappers[accountValues.accountId]
				wrapper?.bindRecord(
					record, BaseUIUtil.getStatusColor(
						record, record.change, false
					)
				)
			}
		} else {
			val wrapper = positionWrappers[NO_PARTITION_ID]
			wrapper?.bindRecord(
				record,
				BaseUIUtil.getStatusColor(record, record.change, false)
			)
		}
		// Order display data is null when daily PnL is disabled, and the currency is blank when
		// position values are shown in base currency.
		headerViewModel?.let {
			it.positionData.value = BottomSheetToHeaderViewModel.PositionInfo(
				ContractPnlHolder.getDisplayName(record),
				rootPosition
			)
			it.orderDisplayData.value = if (ClientController.getInstance().isDailyPnlEnabled()) BottomSheetToHeaderViewModel.OrderDisplayData(
					record.dailyPnl,
					record.unrealizedPnl,
					record.dailyPnlPercent(),
					record.unrealizedPnlPercent,
					record.marketValue,
					record.averagePrice,
					BaseUIUtil.getStatusColor(record, record.change, false),
					if (TwsPersistentSettings.instance
							.isShowPositionValueInBaseCurrency()
					) "" else record.currency,
					record.isFrozen(),
					record.priceRenderingHint()
				) else null

			it.titleText.value = record.warningText()
		}
	}

	/**
	 * One position block: the value rows come from PositionDetailsSection, and below them is a
	 * horizontal list of action buttons whose visibility is recomputed on each bindPnlAmount.
	 */
	open inner class PositionWrapper(
		private val m_container: View,
		private val m_layoutInflater: LayoutInflater
	) : PositionDetailsSection(m_container) {
		/**
		 * The adapter shows only the buttons that updateButton currently passes to it; the map
		 * holds every button created, keyed by slot number.
		 */
		private val buttonAdapter = ButtonAdapter()
		private val buttonHolder: RecyclerView? = m_container.findViewById(R.id.button_holder)
		private val buttons = HashMap<Int, Button?>()
		private val secondaryTextColor = BaseUIUtil.getThemeColor(
			m_container.context, R.attr.secondary_text
		)
		private val accentColor = BaseUIUtil.getThemeColor(
			m_container.context, R.attr.colorAccent
		)
		private val buyColor = BaseUIUtil.getThemeColor(m_container.context, R.attr.buy_blue_100)
		private val lossColor = BaseUIUtil.getThemeColor(m_container.context, R.attr.common_red_100)

		protected var pnlRow2: IconTextCell? = null
		protected var tooltipText: TextView? = null
		private var tooltipView: View? = null

		init {
			buttonHolder?.layoutManager =
				LinearLayoutManager(m_container.context, RecyclerView.HORIZONTAL, false)
			buttonHolder?.adapter = buttonAdapter
			val decoration = buttonsDecoration()
			if (decoration != null) {
				buttonHolder?.addItemDecoration(decoration)
			}

			// The total-return row exists only when the layout contains pnl_perc.
			pnlRow2 = if (m_container.findViewById<View>(R.id.pnl_perc) != null) createPnlRow(m_container) else null
			BaseUIUtil.setLinkTextWithIcon(
				m_container.findViewById(R.id.position_faq), "mobile_pnl", R.string.PNL_FAQ_WEB_VIEW_CAPTION
			)
			setupButtons()
			initTooltip()
			// Average price, unrealized PnL and daily PnL rows open a computation sheet for field
			// code A, U or D; a click from any other view id throws. The listener is attached only
			// when PnL details are allowed and the build is not Impact.
			if (isPnlEnabled()) {
				val clickListener = View.OnClickListener { v ->
					val fieldId = when (v.id) {
						R.id.avg_px -> "A"
						R.id.daily_pnl -> "D"
						R.id.unrl_pnl -> "U"
						else -> throw IllegalArgumentException("No field id exist to this view.")
					}
					record?.let {
						val dialog = createPnlDialog(fieldId, it.conidEx)
						/**
						 * The sheet is shown through the activity's fragment manager rather than
						 * this fragment's.
						 */
						dialog.show(
							this@ContractDetailsBasePositionFragment.requireActivity().supportFragmentManager, ""
						)
					}
				}
				avgPxRow?.rootView?.setOnClickListener(clickListener)
				unrlPnlRow?.rootView?.setOnClickListener(clickListener)
				dailyPnlRow?.rootView?.setOnClickListener(clickListener)
			}
		}

		open fun createPnlRow(container: View): IconTextCell {
			return IconTextCell(
				this.m_container, R.id.pnl_perc, R.string.TOTAL_RETURN, PrivacyDisplayMode.HIDE
			)
		}

		open fun createPnlDialog(
			fieldId: String,
			conidExch: String?
		): PnLComputationBottomSheetFragment {
			return PnLComputationBottomSheetFragment.newInstance(fieldId, conidExch, null)
		}

		fun getContainer(): View {
			return m_container
		}

		open fun partitionAllocation(): AccountValues? {
			return null
		}

		open fun showAccountRow(): Boolean {
			return true
		}

		/**
		 * Every action button uses this layout; the Pair methods combine it with a label resource
		 * for createButton.
		 */
		open val layoutId: Int
			get() = R.layout.contract_details_section_position_button

		override fun getPositionLabelId(): Int {
			return Integer.MIN_VALUE
		}

		open fun isExpandable(): Boolean {
			// The default test only asks whether the record can be closed; AllocationWrapper
			// replaces it with a per-partition read-only check.
			return record != null && record!!.canClose()
		}

		fun isPnlEnabled(): Boolean {
			return !AllowedFeatures.isImpact() && Control.getInstance().getAllowedFeatures().allowsPnlDetails()
		}

		fun initTooltip() {
			tooltipView = m_container.findViewById(R.id.zigzagTooltip)
			if (tooltipView != null) {
				tooltipText = tooltipView!!.findViewById(R.id.tooltip)
				setTooltipClick()
			}
		}

		/**
		 * Tapping the tooltip switches the text between one line and unlimited lines, but only
		 * while the record has warning text.
		 */
		open fun setTooltipClick() {
			if (tooltipView != null) {
				tooltipView!!.setOnClickListener {
					if (CommonUtils2.isNotEmpty(record?.warningText())) {
						val singleLine = tooltipText?.maxLines == 1
						tooltipText?.maxLines = if (singleLine) Int.MAX_VALUE else 1
					}
				}
			}
		}

		fun updateTooltip() {
			val record = this.record
			if (record != null) {
				val text = record.warningText()
				// The text is set only when showIfNotEmpty returns true for the warning.
				if (TooltipUtil.showIfNotEmpty(tooltipView, text)) {
					tooltipText?.text = text
				}
			}
		}

		open fun closePosition(allocation: AccountValues?) {
			// Opens the order screen for the record and the given allocation; a null allocation is
			// what unpartitioned wrappers pass.
			ContractDetailsActUtils.openOrderActivity(
				this@ContractDetailsBasePositionFragment,
				record,
				allocation,
				this@ContractDetailsBasePositionFragment.getContractSelectedParcelable(),
				'B',
				true
			)
		}

		open fun rollPosition() {
			ContractDetailsActUtils.openOptionRoll(
				this@ContractDetailsBasePositionFragment, record, true
			)
		}

		open fun rollPair(): Pair<Int, Int> {
			return Pair(layoutId, R.string.ROLL_POSITION)
		}

		open fun closePositionPair(): Pair<Int, Int> {
			return Pair(layoutId, R.string.CLOSE_POSITION)
		}

		open fun closeSidePair(): Pair<Int, Int> {
			return Pair(layoutId, R.string.CLOSE_SIDE)
		}

		fun createButton(pair: Pair<Int, Int>, listener: View.OnClickListener): Button {
			// Inflated without a parent; the adapter decides where the button is placed.
			val button = m_layoutInflater.inflate(pair.first, null) as Button
			button.setText(pair.second)
			button.setOnClickListener(listener)
			return button
		}

		fun lorreVik(allocation: AccountValues?) {
			ContractDetailsActUtils.openLorreVik(
				this@ContractDetailsBasePositionFragment, record, this@ContractDetailsBasePositionFragment
					.getContractSelectedParcelable(), allocation?.accountId
			)
		}

		fun closeSide() {
			// Delegates to the fragment, so every wrapper shares the single close-side sheet
			// guard.
			closeSideImpl()
		}

		fun openDelivery() {
			ContractDetailsActUtils.startActivityForRecord(
					this@ContractDetailsBasePositionFragment,
					record,
					this@ContractDetailsBasePositionFragment.getContractSelectedParcelable(),
					DeliveryIntentActivity::class.java,
					null
			)
		}

		open fun deliveryPair(): Pair<Int, Int> {
			return Pair(layoutId, R.string.DELIVERY)
		}

		fun openExchange() {
			// The swap dialog opens only once launchIfAuthorized invokes the callback. If the
			// fragment is no longer added by then, the activity's fragment manager is used
			// instead, provided the context is a FragmentActivity.
			this@ContractDetailsBasePositionFragment.getRecord()?.let { record ->
				val fragment = this@ContractDetailsBasePositionFragment
				RoRwSwitchLogic.launchIfAuthorized(
						fragment.requireContext(), null,
						{ context ->
							if (fragment.isAdded) {
								SwapBottomSheetDialogFragment.showContractDialog(record, fragment.parentFragmentManager)
							} else if (context is FragmentActivity) {
								SwapBottomSheetDialogFragment.showContractDialog(record, context.supportFragmentManager)
							}
						},
						null,
						null
				)
			}
		}

		open fun exchangePair(): Pair<Int, Int> {
			return Pair(layoutId, R.string.EXCHANGE_POSITION)
		}

		fun openTaxLots() {
			if (record == null) return
			// Builds a report intent from the record's conId, symbol and listing exchange, then
			// starts it through the read-only/read-write switch logic.
			val intent = AppPlatformHolder.getReportIntents().createIntentWithParams(
					requireActivity(),
					record!!.conId,
					record!!.symbol,
					record!!.listingExchange,
					null as String?,
					null as String?
			)
			roRwSwitchLogic().startRoRwSwitch(intent)
		}

		open fun taxLotsPair(): Pair<Int, Int> {
			return Pair(layoutId, R.string.TAX_LOTS)
		}

		fun openConidPage() {
			val act = activity
			// Opens the record's conidEx through the URL opener, or null when there is no record.
			if (act != null) AppPlatformHolder.getUrlOpener().openUrl(
				act, if (record != null) record!!.conidEx else null
			)
		}

		/**
		 * Slot numbers tie these buttons to bindPnlAmount: 1 close side, 2 roll, 3 exercise/roll,
		 * 4 close position, 5 exit strategy, 6 delivery, 7 tax lots, 8 exchange. Most handlers
		 * disable the button, run the action synchronously and re-enable it. Slot 5 is wrapped in
		 * GuardedClickListener, and its lambda leaves the button disabled.
		 */
		fun setupButtons() {
			buttons[Integer.valueOf(5)] = createButton(
					lorreVikPair(),
					GuardedClickListener(View.OnClickListener { view ->
						view.isEnabled = false
						lorreVik(partitionAllocation())
					})
			)
			buttons[Integer.valueOf(4)] = createButton(
					closePositionPair()
			) { view ->
				view.isEnabled = false
				closePosition(partitionAllocation())
				view.isEnabled = true
			}
			buttons[Integer.valueOf(1)] = createButton(
					closeSidePair()
			) { view ->
				view.isEnabled = false
				closeSide()
				view.isEnabled = true
			}
			buttons[Integer.valueOf(2)] = createButton(
					rollPair()
			) { view ->
				view.isEnabled = false
				rollPosition()
				view.isEnabled = true
			}
			buttons[Integer.valueOf(3)] = createButton(
					exercisePair()
			) { view ->
				view.isEnabled = false
				openConidPage()
				view.isEnabled = true
			}
			buttons[Integer.valueOf(6)] = createButton(
					deliveryPair()
			) { view ->
				view.isEnabled = false
				openDelivery()
				view.isEnabled = true
			}
			buttons[Integer.valueOf(7)] = createButton(
					taxLotsPair()
			) { view ->
				view.isEnabled = false
				openTaxLots()
				view.isEnabled = true
			}
			buttons[Integer.valueOf(8)] = createButton(
					exchangePair()
			) { view ->
				view.isEnabled = false
				openExchange()
				view.isEnabled = true
			}
		}

		open fun exercisePair(): Pair<Int, Int> {
			return Pair(layoutId, R.string.EXERCISE_ROLL)
		}

		open fun lorreVikPair(): Pair<Int, Int> {
			return Pair(layoutId, R.string.EXIT_STRATEGY)
		}

		override fun bindPosition(
			record: Record, color: Int, position: String?, avgPrice: String?, marketValue: String?,
			dailyPnl: String?, unrealizedPnl: String?, costBasis: String?, realizedPnl: String?
		) {
			// The percentage shown is the record's unrealized PnL percent, whatever values are
			// passed for the other rows.
			bindPositionAndPnl(
				record, color, position, avgPrice, marketValue, dailyPnl, unrealizedPnl,
				record.unrealizedPnlPercent, costBasis, realizedPnl
			)
		}

		fun bindPositionAndPnl(
			record: Record, color: Int, position: String?, avgPrice: String?, marketValue: String?,
			dailyPnl: String?, unrealizedPnl: String?, pnlPercent: String?, costBasis: String?,
			realizedPnl: String?
		) {
			// Stores the record here and also on the holder before the base binding reads it.
			setRecord(record)
			// the holder's record, which this wrapper's buttons read (ContractPnlHolder.bindRecord sets it)
			setRecord2(record)
			super.bindPosition(record, color, position, avgPrice, marketValue, dailyPnl, unrealizedPnl, costBasis, realizedPnl)
			// Color 6 is treated as negative and 1 as positive. The background is the highlight
			// when the last trade is highlighted and highlighting is not suppressed, neutral when
			// positive, and the default label otherwise. It becomes transparent when PnL is
			// hidden. For example, with color 1 and no highlight the percentage gets the neutral
			// background.
			if (CommonUtils2.isNotEmpty(pnlPercent)) {
				val lastTradePositive = record.isHighlighted() && !Control.getInstance().getAllowedFeatures().suppressHighlight()
				val negative = color == 6
				val positive = color == 1
				val bgColor = if (isPnlVisible()) {
					if (lastTradePositive) highlightBackground
					else if (positive) neutralBackground
					else defaultLabel
				} else ArgbColor.TRANSPARENT
				pnlRow2?.setText(pnlPercent)
				val textColor = if (lastTradePositive) highlightColor else pickTextColor(negative, pnlPercent)
				pnlRow2?.setColors(textColor, bgColor)
			}
			// The three PnL rows become clickable only when they have a value, matching the
			// listeners set up in init.
			if (isPnlEnabled()) {
				avgPxRow?.let { updatePnlCell(it, avgPrice) }
				unrlPnlRow?.let { updatePnlCell(it, unrealizedPnl) }
				dailyPnlRow?.let { updatePnlCell(it, dailyPnl) }
			}
			// Frozen data gets a different text style on all value rows.
			if (record.isFrozen()) {
				pnlRow?.setTextStyle(2)
				unrlPnlRow.setTextStyle(2)
				mktValRow.setTextStyle(2)
				rrlPnlRow?.setTextStyle(2)
				dailyPnlRow?.setTextStyle(2)
			}
			updateTooltip()
		}

		// A cell with a value is clickable and shows its icon
		fun updatePnlCell(cell: IconTextCell, value: String?) {
			if (CommonUtils2.isNotEmpty(value)) {
				cell.applyDrawables()
				cell.rootView.isClickable = true
			} else {
				cell.clearDrawables()
				cell.rootView.isClickable = false
			}
		}

		/**
		 * Recomputes every button slot after the PnL is bound. Closing (4 and 1) depends on
		 * isExpandable, and slot 1 also needs a conidEx. Roll (2) follows canCancelOrder, exit (3)
		 * isExitAvailable, delivery (6) three feature checks, chart/exchange (8) isChartable.
		 * Disabled-looking colors use lossColor or secondary text.
		 */
		override fun bindPnlAmount(pnl: String, lastTradePositive: Boolean) {
			super.bindPnlAmount(pnl, lastTradePositive)
			val expandable = isExpandable()
			val colorOff: Int = if (expandable) lossColor else secondaryTextColor
			val colorOn: Int = if (expandable) accentColor else secondaryTextColor
			val features: AllowedFeatures = Control.getInstance().getAllowedFeatures()
			setButtonState(4, expandable, colorOff)
			val closePositionBtn = buttons[Integer.valueOf(4)]
			if (closePositionBtn != null) {
				val myRecord = this@ContractDetailsBasePositionFragment.getRecord()
				// Event contracts get the close label drawn with an icon.
				if (myRecord != null && myRecord.isEventContract()) {
					PortfolioUtils.setTextWithIcon(closePositionBtn, R.string.CLOSE_POSITION)
				}
			}
			setButtonState(1, expandable && CommonUtils2.isNotEmpty(record?.conidEx), colorOff)
				setButtonState(
					2,
					if (record != null) PortfolioUtils.canCancelOrder(record!!) else false,
					colorOn
				)
			updateButton(3, PositionUtils.isExitAvailable(record))
			updateButton(
					6,
					(record?.isDeliverable() ?: false) && Control.getInstance().getAllowedFeatures().allowsDelivery() && !ClientController
						.getInstance().isDeliveryBlocked()
			)
			// While an account change is pending, slot 5 keeps whatever state it had before.
			if (!Control.getInstance().isAccountChangePending()) {
				val lorreVikAvailable = record?.let { PositionUtils.isLorreVikAvailable(it) } ?: false
				updateButton(
					5,
					expandable && lorreVikAvailable
				)
			} else {
				this@ContractDetailsBasePositionFragment.logger().warning("onRecordChanged ignored - AccountChangePending")
			}
			// Tax lots need the feature, lots on the record, and either no partition or a
			// partition that reports the capability.
			val allocation: AccountValues? = partitionAllocation()
			val hasTaxLots = record?.hasTaxLots() ?: false
			updateButton(
					7,
					features.allowTaxOptimizer() && hasTaxLots
							&& (allocation == null || allocation.isHasCapability)
			)
			setButtonState(
				8,
				record?.let { PositionUtils.isChartable(it) } ?: false,
				colorOff
			)
		}

		/**
		 * Passes the slot's button to the adapter when shown and null otherwise.
		 */
		fun updateButton(pattern: Int, show: Boolean) {
			buttonAdapter.setButton(pattern, if (show) buttons.get(Integer.valueOf(pattern)) else null)
		}

		/**
		 * The color is applied only outside the simplified trading UI; the enabled flag actually
		 * controls whether the button is passed to the adapter.
		 */
		fun setButtonState(patter: Int, enabled: Boolean, color: Int) {
			if (!AllowedFeatures.isSimplifiedTradingUi()) {
				buttons[Integer.valueOf(patter)]?.setTextColor(color)
			}
			updateButton(patter, enabled)
		}
	}

	/**
	 * A wrapper for one account partition. Its summary row always shows, and tapping the container
	 * toggles the detail rows. The expanded flag is stored in the subscription, so a wrapper
	 * rebuilt by addDetailedPositions comes back in the same state.
	 */
	open inner class AllocationWrapper : PositionWrapper {
		private val allocationId: String
		private var expansionContainer: View? = null
		private var expansionIndicator: ImageView? = null
		private var dailyPnlView: TextView? = null
		private var expanded: Boolean = false

		private var positionView: TextView? = null
		private var titleView: TextView? = null

		constructor(
			container: View, layoutInflater: LayoutInflater,
			allocationId: String
		) :
				super(container, layoutInflater) {
			this.allocationId = allocationId
			titleView = getContainer().findViewById(R.id.title)
			BaseUIUtil.setVisible(titleView, showAccountRow())
			positionView = getContainer().findViewById(R.id.position)
			dailyPnlView = getContainer().findViewById(R.id.dailyPnl)
			expansionContainer = getContainer().findViewById(R.id.expansion_container)
			expansionIndicator = getContainer().findViewById(R.id.expansion_indicator)
			getContainer().setOnClickListener(View.OnClickListener {
				toggleExpanded()
			})

			// When there is no subscription, the partition starts collapsed.
			expanded = subscription?.isAllocationExpanded(allocationId) ?: false
			BaseUIUtil.setVisible(expansionContainer, expanded)
			updateExpandIcon()
		}

		override fun partitionAllocation(): AccountValues? {
			// Looks the allocation up by id in the current record's portfolio, so it returns null
			// until a record is bound or after the account disappears.
			record?.let { record ->
				record.portfolio?.let { portfolio ->
					return portfolio.findById(allocationId)
				}
			}
			return null
		}

		/**
		 * Saves the new state before changing visibility, animates bounds on the nearest
		 * NestedScrollView ancestor, and then rebinds so expanded rows are filled straight away.
		 */
		fun toggleExpanded() {
			expanded = !expanded
			subscription?.putAllocationExpanded(allocationId, expanded)

			if (!expanded) {
				BaseUIUtil.findAncestorOfClass(contentView, NestedScrollView::class.java)?.let {
					TransitionManager.beginDelayedTransition(
                        it as ViewGroup, ChangeBounds()
                    )
				}
				expansionContainer?.visibility = View.GONE
			} else {
				BaseUIUtil.findAncestorOfClass(contentView, NestedScrollView::class.java)?.let {
					TransitionManager.beginDelayedTransition(
                        it as ViewGroup, ChangeBounds()
                    )
				}
				expansionContainer?.visibility = View.VISIBLE
			}

			updateExpandIcon()
			bindRecord(record, BaseUIUtil.getStatusColor(record, record?.change, false))
		}

		fun updateExpandIcon() {
			expansionIndicator?.setImageResource(
				if (expanded) expandedIconRes() else collapsedIconRes()
			)
		}

		@DrawableRes
		open fun collapsedIconRes(): Int {
			return R.drawable.circle_outlined_plus
		}

		@DrawableRes
		open fun expandedIconRes(): Int {
			return R.drawable.circle_outlined_minus
		}

		override fun createPnlDialog(
			fieldId: String,
			conidExch: String?
		): PnLComputationBottomSheetFragment {
			return PnLComputationBottomSheetFragment.newInstance(fieldId, conidExch, partitionAllocation()?.accountId)
		}

		override fun isExpandable(): Boolean {
			val record = this.record
			val allocation = record?.portfolio?.findById(allocationId)
			// An allocation is closable only when it exists and does not carry the read-only flag.
			return allocation != null && !allocation.isReadOnlyFlag()
		}

		/**
		 * Binds the summary row: the title is the allocation's market code and the position is its
		 * default code for cash-like types, its sma otherwise. The full value rows are bound only
		 * while expanded. Nothing happens when the record is null or the allocation is missing.
		 */
		override fun bindRecord(record: Record?, color: Int) {
			setRecord(record)
			val allocations = record?.portfolio?.findById(allocationId)
			if (record != null && allocations != null) {
				val pos = if (SecType.isCashLike(
						SecType.fromCode(
										record.secType
								)
						)
				) allocations.defaultCode else allocations.sma
				// Daily PnL is left blank when the feature is off, which also skips the daily PnL
				// label below.
				val dailyPnL = if (ClientController.getInstance().isDailyPnlEnabled()) allocations.dailyPnl else ""
				titleView?.text = allocations.marketCode
				positionView?.text = pos

				if (CommonUtils2.isNotEmpty(dailyPnL)) {
					dailyPnlView?.let { view ->
						val lastTradePositive = record.isHighlighted() && !Control.getInstance().getAllowedFeatures().suppressHighlight()
						val negative = color == 6
						val positive = color == 1
						val bgColor = if (isPnlVisible()) {
								if (lastTradePositive) highlightBackground
								else if (positive) neutralBackground
								else defaultLabel
						} else ArgbColor.TRANSPARENT

						// A value starting with a digit gets a plus sign, for example 12.50
						// becomes +12.50, while -3.10 stays as it is; the isNotEmpty check
						// guarantees index 0 exists.
						val textP = if (Character.isDigit(dailyPnL[0])) "+$dailyPnL" else dailyPnL
						val spannable = SpannableString(textP)
						// The background span covers the whole string, including any added plus
						// sign.
						spannable.setSpan(
							BackgroundColorSpan(bgColor), 0, spannable.length,
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE
						)
						view.text = spannable
						if (lastTradePositive) {
							view.setTextColor(highlightColor)
						} else {
							view.setTextColor(pickTextColor(negative, dailyPnL))
						}
						if (record.isFrozen()) {
							view.setTypeface(null, Typeface.ITALIC)
						}
					}
				}

				if (expanded) {
					bindPositionAndPnl(
						record, color, pos, allocations.capabilityValue, allocations.marketValue, dailyPnL,
						allocations.unrealizedPnl, allocations.unrealizedPnlPct, allocations.cashValueRaw,
						allocations.realizedPnl
					)
				}
			}
		}
	}

	/**
	 * Owns the record subscription and the expanded state of each allocation, and outlives the
	 * bound fragment. parentFragment is set on bind and cleared on unbind. Updates are posted to
	 * the UI thread and dropped when there is no fragment or activityIfSafe returns null.
	 */
	open class PositionSubscription(key: BaseSubscription.SubscriptionKey, cdData: ContractDetailsModel) : StateDialogSubscription<Activity>(key, true) {
		private var parentFragment: ContractDetailsBasePositionFragment<*, *>? = null
		private val contractData: ContractDetailsModel = cdData
		/**
		 * Keyed by allocation account id; a missing key reads as collapsed.
		 */
		private val expandedAllocations = HashMap<String, Boolean>()
		private val record: Record = cdData.record

		/**
		 * Gives the record its portfolio tags and column set, and forwards each update to the
		 * bound fragment.
		 */
		private val recordListener = object :
				PortfolioRecordSource {

			override fun getPortfolio(): TagSet {
				return this@PositionSubscription.portfolio
			}

			override fun getContract(): FlagSet {
				return this@PositionSubscription.buildColumns()
			}

			override fun onUpdate(record: Record, changeSet: MktDataChangeSet?) {
				this@PositionSubscription.getParentFragment()?.activityIfSafe?.runOnUiThread {
					getParentFragment()?.updateFromRecordUi(record, changeSet)
				}
			}
		}

		fun getContractData(): ContractDetailsModel {
			return contractData
		}

		fun getParentFragment(): ContractDetailsBasePositionFragment<*, *>? {
			return parentFragment
		}

		fun setParentFragment(parentFragment: ContractDetailsBasePositionFragment<*, *>?) {
			this.parentFragment = parentFragment
		}

		/**
		 * Cash-like types request ALTERNATE_POSITION instead of POSITION; daily PnL, margin, cost
		 * and delivery columns are added only when their feature checks pass.
		 */
		open fun buildColumns(): FlagSet {
			val columns = FlagSet(
				MarketField.SYMBOL, MarketField.DESCRIPTION, MarketField.LAST_PRICE, MarketField.CHANGE,
				MarketField.CHANGE_PERCENT, MarketField.MARKET_VALUE, MarketField.AVG_PRICE,
				MarketField.UNREALIZED_PNL, MarketField.REALIZED_PNL, MarketField.COST_BASIS,
				MarketField.CURRENCY, MarketField.CONID_EXCHANGE, MarketField.UNREALIZED_PNL_PERCENT
			)
			if (SecType.isCashLike(contractData.secType)) {
				columns.add(MarketField.ALTERNATE_POSITION)
			} else {
				columns.add(MarketField.POSITION)
			}
            if (ClientController.getInstance().isDailyPnlEnabled()) {
                columns.add(MarketField.DAILY_PNL)
            }
            if (Control.getInstance().getAllowedFeatures().allowsMarginData()) {
                columns.add(MarketField.MARGIN_DATA)
            }
            if (Control.getInstance().getAllowedFeatures().allowsCostData()) {
                columns.add(MarketField.COST_DATA)
            }
			if (Control.getInstance().getAllowedFeatures().allowsDelivery()) {
				columns.add(MarketField.DELIVERY_INFO)
			}
            return columns
        }

        open val portfolio: TagSet
            get() {
                // The daily PnL tag is added under the same condition as the DAILY_PNL column.
                val tagSet = TagSet("c", "cs", "fp", "p", "ap", "fupl", "uplp", "rpl", "mv", "a", "cb")
                if (ClientController.getInstance().isDailyPnlEnabled()) {
                    tagSet.add("dpl")
                }
                return tagSet
            }

		override fun onSubscribe() {
			// Market data is requested only when subscribeWithFlag returns true.
			if (record.subscribeWithFlag(recordListener, true)) {
				Control.getInstance().requestMarketData(record)
			}
		}

        override fun beforeSubscriptionBind(fragment: BaseActivityDelegate<*>) {
            super.beforeSubscriptionBind(fragment)
            // The cast throws if the delegate is not a ContractDetailsBasePositionFragment. The
            // initial bind passes a null change set, which makes updateFromRecordUi rebuild the
            // wrappers.
            parentFragment = fragment as ContractDetailsBasePositionFragment<*, *>
            parentFragment?.activityIfSafe?.runOnUiThread {
                parentFragment?.updateFromRecordUi(record, null)
            }
        }

        override fun onUnbindSubscription(frag: BaseActivityDelegate<*>) {
            // Cleared before the superclass unbinds, so UI-thread updates still queued find no
            // fragment and do nothing.
            parentFragment = null
            super.onUnbindSubscription(frag)
        }

		override fun onUnsubscribe() {
			record.unsubscribeWithFlag(recordListener, true)
		}

		override fun loggerName(): String {
			return "PositionFragmentSubscription"
		}

		/**
		 * Returns the previous flag for that id, or null on the first put.
		 */
		fun putAllocationExpanded(allocationId: String, expanded: Boolean): Boolean? {
			return expandedAllocations.put(allocationId, expanded)
		}

		fun isAllocationExpanded(allocationId: String): Boolean {
            return expandedAllocations.get(allocationId) ?: false
        }
    }

    companion object {
        /**
         * Key of the single wrapper used when positions are not split by partition.
         */
        const val NO_PARTITION_ID: String = "no_partition"
    }
}
