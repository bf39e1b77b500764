/*
 * Bottom sheet for one event-trader contract. newInstance packs a Record's fields into a Contract
 * parcel in the arguments. onViewCreated reads it back to build the description used as the title,
 * the security type used as the subtitle, and a formatted message. The sign-on request carries the
 * contract's conid with a buy side.
 */
package atws.impact.app.eventtrader

import android.os.Bundle
import android.view.View
import atws.app.R
import app.contract3.ComboContract
import app.contract3.ContractDescription2
import app.contract3.SecType
import app.orders.Contract
import control.Record
import app.columnids.FlagSet
import app.columnids.MarketField
import contract.item.QuotePersistentItem
import app.resources.AndroidResources
import utils.FeaturesHelper

class EventTraderContractBottomSheetDialog() : EventTraderBottomSheetDialog<Contract>() {

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        val persistentItem = subscriptionData().contractDescription
        val desc = ContractDescription2.buildDescriptionSimple(persistentItem.contract, persistentItem.secType, persistentItem.symbol, persistentItem.descriptionPart2,
                persistentItem.descriptionPart3, persistentItem.descriptionPart5, persistentItem.isEventTrader).toString()
        // Combo (BAG) contracts show a localized combo label, and every other type shows its
        // alternative name.
        val type = when (val secType = SecType.fromCode(persistentItem.secType)) {
            SecType.BAG -> AndroidResources.getString(R.string.IMPACT_COMBO_CONTRACT)
            else -> secType.getAltName()
        }
        setTitle(desc)
        setSubtitle(type)
        setMessage(AndroidResources.getFormattedString(R.string.IMPACT_FORECAST_TRADER_CONTRACT_MESSAGE_AB, desc, FeaturesHelper.ForecastTraderText.getForecastTraderText()))
    }

    override fun ssoParams(): Map<String, String> {
        val params = HashMap<String, String>()
        // The conid comes from the parcelled contract's combo contract, and the side is always
        // buy.
        params["conid"] = subscriptionData().quoteItem.comboContract.conId.toString()
        params["side"] = "buy"
        return params
    }

    override fun subscriptionData(): Contract {
        // Reads the same key that newInstance writes. Without it, the non-null assertion throws on
        // every call.
        return requireArguments().getParcelable<Contract>("atws.contractdetails.data")!!
    }

    override fun tag(): String {
        return TAG
    }

    companion object {
        private const val TAG = "EventTraderContractBottomSheetDialog"

        @JvmStatic
        fun newInstance(record: Record): EventTraderContractBottomSheetDialog {
            val dialog = EventTraderContractBottomSheetDialog()
            Bundle().apply {
                // Copies only the listed Record fields into the quote item, so nothing else on the
                // Record reaches the sheet.
                putParcelable("atws.contractdetails.data",
                        Contract(QuotePersistentItem
                                .Builder(ComboContract(record.conidEx))
                                .setUnderlying(record.underlyingSymbol)
                                .setCompanyName(record.companyName)
                                .setSecType(record.secType)
                                .setTradingClass(record.tradingClass)
                                .setDescriptions(record.description1, record.description2, record.description3, record.description4)
                                .setExpiryText(record.expiryText)
                                .setTag(record.getPaxosLabel())
                                .setCached(record.isCached())
                                .build()))
                dialog.arguments = this
            }
            return dialog
        }

        @JvmStatic
        fun requiredMktData(): FlagSet {
            return FlagSet(MarketField.EVENT_TRADER)
        }
    }
}
