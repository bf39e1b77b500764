/*
 * Shows a bottom sheet for one order, built from an OrderRecord. createInstance copies the
 * record's fields into an ImpactTradeRecord and stores it in the fragment arguments under one key.
 * subscriptionData reads that record back for both onViewCreated and ssoParams. The arguments must
 * be set before the view is created, because subscriptionData fails when they are missing.
 */
package atws.impact.app.eventtrader

import android.os.Bundle
import android.view.View
import atws.app.R
import app.bottomsheet.OrderRowHolder
import app.contract3.ComboContract
import app.contract3.ContractDescription2
import app.impact.ImpactTradeRecord
import orders.OrderRecord
import app.resources.AndroidResources
import utils.FeaturesHelper

class EventTraderOrderBottomSheetDialog : EventTraderBottomSheetDialog<ImpactTradeRecord>() {

    override fun tag() = TAG

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        subscriptionData().apply {
            setTitle(impactPrimaryDescription)
            setSubtitle(formatTradeDateTime())
            // Fills the formatted message with two arguments. The first is a simple contract
            // description built from the record's fields, with conidEx wrapped in a ComboContract.
            // The second is the forecast-trader text from FeaturesHelper.
            setMessage(AndroidResources.getFormattedString(
                R.string.IMPACT_FORECAST_TRADER_ORDER_MESSAGE_AB,
                ContractDescription2.buildDescriptionSimple(
                    ComboContract(conidEx),
                    secType,
                    symbol,
                    exchange,
                    currency,
                    orderType,
                    isPending
                ),
                FeaturesHelper.ForecastTraderText.getForecastTraderText()
            ))
        }
    }

    /**
     * The SSO parameters carry only the record's conid, as a string under "order".
     */
    override fun ssoParams() = hashMapOf("order" to subscriptionData().conid.toString())

    /**
     * The key must match the one used in createInstance. A missing argument or parcel throws here.
     */
    override fun subscriptionData() = requireArguments().getParcelable<ImpactTradeRecord>("impact.unsupported.order.data")!!

    companion object {
        const val TAG = "EventTraderOrderBottomSheetDialog"

        @JvmStatic
        fun newInstance(orderDataRecord: OrderRecord) = createInstance(orderDataRecord)

        fun createInstance(orderDataRecord: OrderRecord): EventTraderOrderBottomSheetDialog {
            val dialog = EventTraderOrderBottomSheetDialog()
            val bundle = Bundle()
            // The order time is parsed with OrderRowHolder.orderTimeFormat, and its time value is
            // stored. A null parse result fails at the !!, so orderTime must match that format.
            bundle.putParcelable(
                "impact.unsupported.order.data",
                ImpactTradeRecord.create(
                    orderDataRecord.key,
                    orderDataRecord.conidex,
                    orderDataRecord.securityType,
                    orderDataRecord.symbol,
                    orderDataRecord.description1Text,
                    orderDataRecord.description2Text,
                    orderDataRecord.description4Text,
                    orderDataRecord.account,
                    orderDataRecord.impactPrimaryDescription(),
                    OrderRowHolder.orderTimeFormat.parse(orderDataRecord.orderTime)!!.time,
                    orderDataRecord.status,
                    orderDataRecord.isMfundBuyLeg
                )
            )
            dialog.arguments = bundle
            return dialog
        }
    }
}
