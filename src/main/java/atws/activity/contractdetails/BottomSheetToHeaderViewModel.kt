/*
 * A ViewModel whose LiveData fields carry position, order and account data from producers to
 * observers. Three of them, positionData, relatedPositionsCount and orderCounts, feed the mediator
 * titleMode: each handler updates its own slots in a four-entry flag array, and updateTitleMode
 * turns all four flags into one mode. selectedAccount feeds changedDataType instead, while
 * orderDisplayData, orderRow and titleText are plain holders with no logic here.
 */
package atws.activity.contractdetails

import account.AllocationAccount
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import logic.BaseOrderRow
import portfolio.PositionUtils

class BottomSheetToHeaderViewModel : ViewModel() {

    val positionData = MutableLiveData<PositionInfo>()
    val orderDisplayData = MutableLiveData<OrderDisplayData>()
    val relatedPositionsCount = MutableLiveData<Int>()
    val orderCounts = MutableLiveData<OrderCounts>()
    val selectedAccount = MutableLiveData<AllocationAccount>()
    val orderRow = MutableLiveData<BaseOrderRow>()
    val titleText = MutableLiveData<String>()
    val titleMode = MediatorLiveData<TitleMode>()
    val changedDataType = MediatorLiveData<ChangedDataType>()

    enum class TitleMode {
        POSITION,
        PARTITIONED_POSITION,
        RELATED_POSITIONS,
        ORDERS,
        NONE
    }

    enum class ChangedDataType {
        SELECTED_ACCOUNT,
        NONE
    }

    /**
     * The flags outlive single updates, so a change from one source is combined with the last
     * values seen from the others.
     */
    private val visibilityFlags = BooleanArray(4)            // 0: position, 1: partitioned position, 2: related positions, 3: orders

    init {
        // MediatorLiveData observes these sources only while titleMode or changedDataType has an
        // active observer.
        titleMode.addSource(positionData) { onPositionChanged(it)              }
        titleMode.addSource(relatedPositionsCount) { onRelatedPositionsCountChanged(it) }
        titleMode.addSource(orderCounts) { onOrderCountsChanged(it)           }
        changedDataType.addSource(selectedAccount) { onSelectedAccountChanged(it) }
    }

    class PositionInfo(val key: String?, val partitioned: Boolean)

    class OrderDisplayData(
        val symbol: String,
        val exchange: String,
        val currency: String,
        val secType: String,
        val orderSide: String,
        val orderStatus: String,
        val orderQuantity: Int,
        val limitPrice: String,
        val readOnly: Boolean,
        val requestCode: Int
    )

    class OrderCounts(val openCount: Int, val pendingCount: Int, val filledCount: Int)

    private fun onPositionChanged(position: PositionInfo) {
        visibilityFlags[0] = PositionUtils.isNonZero(position.key)
        visibilityFlags[1] = position.partitioned
        updateTitleMode()
    }

    private fun onRelatedPositionsCountChanged(count: Int) {
        visibilityFlags[2] = count > 0
        updateTitleMode()
    }

    private fun onOrderCountsChanged(orderCounts: OrderCounts) {
        // Only openCount matters here, so OrderCounts(0, 3, 5) clears the orders flag.
        val hasOrders = orderCounts.openCount > 0
        visibilityFlags[3] = hasOrders
        updateTitleMode()
    }

    private fun onSelectedAccountChanged(account: AllocationAccount) {
        // The account itself is ignored; since setValue notifies even for an equal value, every
        // new account reaches observers as SELECTED_ACCOUNT.
        changedDataType.value = ChangedDataType.SELECTED_ACCOUNT
    }

    fun isOrdersMode(): Boolean = titleMode.value == TitleMode.ORDERS
    fun isRelatedPositionsMode(): Boolean = titleMode.value == TitleMode.RELATED_POSITIONS

    /**
     * Priority runs partitioned, position, related positions, orders: flags [true, false, true,
     * true] give POSITION, and [false, true, false, false] give PARTITIONED_POSITION even when the
     * key is zero.
     */
    fun updateTitleMode() {
        val newMode = when {
            visibilityFlags[1] -> TitleMode.PARTITIONED_POSITION
            visibilityFlags[0] -> TitleMode.POSITION
            visibilityFlags[2] -> TitleMode.RELATED_POSITIONS
            visibilityFlags[3] -> TitleMode.ORDERS
            else -> TitleMode.NONE
        }
        if (newMode != titleMode.value) {
            titleMode.value = newMode
        }
    }

    companion object
}
