/*
 * Subscribes to live orders for one contract on a contract details screen and returns a table
 * model whose rows carry the contract details data. When constructed, the subscription registers
 * itself with the fragment logic's subscription manager under the carousel index. If there is no
 * manager, it only logs an error. The base subscription calls createOrdersSubscription, which
 * builds a JaltaVioTableModel. That model builds its row a second time in its own init, because
 * the first build, run from the base constructor, falls back to the base row.
 */
package app.table.cells

import atws.activity.contractdetails.ContractDetailsModel
import atws.activity.contractdetails.TorviTecRows
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import atws.app.R
import atws.impact.contractdetails3.sections.ContractDetailsOrderSubscription
import atws.shared.activity.base.BaseSubscription
import app.contract3.ComboContract
import control.Record
import app.jaltavio.ContractJaltaVioModel
import app.jaltavio.LiveOrderRow
import logic.ExtendedOrdersLogic
import logic.OrdersLogic
import app.resources.AndroidResources

class ContractDetails4OrderSubscription(
    key: BaseSubscription.SubscriptionKey,
    fragLogic: ContractDetails4SectionFragLogic,
    cdData: ContractDetailsModel
) : ContractDetailsOrderSubscription(key, cdData.record, cdData) {

    init {
        val sm = fragLogic.subscriptionManager
        if (sm != null) {
            sm.registerSubscription(this, fragLogic.carouselIdx)
        } else {
            // Without a manager, the subscription still exists but nobody has registered it.
            logger.err(".constructor can't register subscription. CD subscription manager was not found")
        }
    }

    /**
     * The base class asks for the orders model here, so every live-orders table for this screen is
     * a JaltaVioTableModel carrying the contract details data.
     */
    override fun createOrdersSubscription(record: Record, orderIds: List<Int>?, cdData: ContractDetailsModel): ContractJaltaVioModel {
        val contract = record.contract
        return JaltaVioTableModel(orderIds, cdData, contract)
    }

    var row: LiveOrderRow? = null

    override fun loggerName(): String {
        return "ContractDetails4OrderSubscription"
    }

    class JaltaVioTableModel(
        orderIds: List<Int>?,
        private val cdData: ContractDetailsModel,
        contract: ComboContract?
    ) : ContractJaltaVioModel(contract, orderIds) {
        // The base constructor builds its row before cdData is set, so the row is built again here
        init {
            // A null id list becomes an empty one, because createRow takes a non-null list.
            setModel(createRow(contract, orderIds ?: emptyList(), OrdersLogic.MODE_FILTERED))
        }

        override fun getTag(): String {
            return "ContractDetails4OrderSubscription.ContractJaltaVioTableModel"
        }


        override fun getEmptyText(): String {
            return AndroidResources.getString(R.string.NO_ORDERS)
        }

        // Adds this model's own flags to the base seed id
        override fun getSeedId(): Long {
            // The bitwise or keeps every bit of the base seed and also sets these bits, so a base
            // seed that already has them is returned unchanged.
            return super.getSeedId() or 0x1800000L
        }

        override fun createRow(contract: ComboContract?, orderIds: List<Int>, idx: Int): ExtendedOrdersLogic {
            // The compiler treats cdData as non-null, but it is still unassigned while the base
            // constructor calls createRow, so that call gets the base row.
            @Suppress("SENSELESS_COMPARISON")
            if (cdData == null) return super.createRow(contract, orderIds, idx)
            // The model is passed twice, along with the "cd" footer text and the contract details
            // data, so each row can reach them.
            return TorviTecRows(
                this,
                this,
                contract,
                getSeedId(),
                orderIds,
                idx,
                tableKey,
                footerText,
                cdData
            )
        }

        override fun getFooterText(): String {
            return "cd"
        }
    }
}
