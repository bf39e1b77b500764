/*
 * A Parcelable holder of the instrument details that the order confirmation needs, plus the logic
 * that builds its one-line order description. Crypto types are built by direct string
 * concatenation. Other types fill a string resource that holds a placeholder, then split around it
 * so the possibly colored symbol text can be inserted as a CharSequence. writeToParcel writes six
 * strings in the exact order createFromParcel reads them. create fills size and the fixed-size
 * flag from the order data's quantity and in-cash flag.
 */
package orders.parcel

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import app.contract3.SecType
import app.ids.StringIds
import app.resources.AndroidResources
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import control.OrderSide
import control.Record
import orders.OrderRulesResponse

/**
 * This class is dedicated to keep an instrument details important for Order confirmation dialog data.
 */
class OrderInstrument(val m_secType: SecType, val symbol: String?, val exchange: String?, val m_side: OrderSide, val size: String?, val isFixedSize: Boolean?) : Parcelable {

    /**
     * @param context to show colored text with current record's bid/ask
     */
    fun buildDisplayText(orderRulesResponse: OrderRulesResponse?, record: Record?, context: Context?): CharSequence {
        // The symbol stays plain unless a context and a record are both given and the record is
        // eligible. In that case it becomes "symbol@" followed by the record's colored text.
        val symbolExchange = if (context == null || record == null || !QuoteFormatUtil.isRecordEligible(record)) symbol else TextUtils.concat(symbol + "@", BaseUIUtil.getRecordTextWithColor(context, record))
        return if (SecType.isCrypto(m_secType)) {
            // For fixed-size crypto, the symbol is left out. For example, side BUY, size "100" and
            // exchange "X" give "BUY 100 X".
            if (isFixedSize == true) {
                "${m_side.name} $size $exchange"
            } else {
                TextUtils.concat("${m_side.name} $size", symbolExchange)
            }
        } else {
            var sizeWithExchange: String? = size
            // Fund buys use the order rules' size label, when one is present, as a format pattern
            // for the size, and pick the extended description. Fund sells use the plain
            // description.
            val resLabelCode = if (SecType.isFund(m_secType)) {
                if (m_side.isBuy) {
                    val sizeLabel = orderRulesResponse?.getSizeLabel()
                    sizeWithExchange = if (sizeLabel == null) "$size" else sizeLabel.format(size)
                    StringIds.ORDER_DESCRIPTION_EXTENDED
                } else {
                    StringIds.ORDER_DESCRIPTION
                }
            } else if (isFixedSize == true) {
                // A non-crypto fixed-size order puts the exchange after the size. For example, "5"
                // and "X" give "5 X".
                sizeWithExchange = "$size $exchange"
                StringIds.ORDER_DESCRIPTION_EXTENDED
            } else if (SecType.isOption(m_secType) || SecType.isBag(m_secType)) {
                StringIds.ORDER_DESCRIPTION_EXTENDED
            } else {
                StringIds.ORDER_DESCRIPTION
            }
            // The placeholder marks where the (possibly styled) symbol text is inserted
            val str = AndroidResources.getFormattedString(resLabelCode, m_side.name, sizeWithExchange, "symbolexchange")
            // The text before and after the placeholder surrounds symbolExchange. This keeps any
            // spans that plain string formatting would drop.
            val strParts = str.split("symbolexchange")
            TextUtils.concat(strParts[0], symbolExchange, strParts[1])
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            // The write order here must match the read order in createFromParcel, field for field.
            writeString(m_secType.code)
            writeString(symbol)
            writeString(exchange)
            writeString(m_side.code.toString())
            writeString(size)
            // A null flag is written as "null", which is read back as false.
            writeString(isFixedSize.toString())
        }
    }

    companion object {
        @JvmStatic
        fun create(secType: SecType, symbol: String?, exchange: String?, side: OrderSide, orderData: OrderDataParcelable): OrderInstrument =
            OrderInstrument(secType, symbol, exchange, side, orderData.quantity(), orderData.isInCash())

        @JvmField
        val CREATOR: Parcelable.Creator<OrderInstrument> = object : Parcelable.Creator<OrderInstrument> {
            override fun createFromParcel(source: Parcel) = OrderInstrument(
                m_secType = SecType.fromCode(source.readString()),
                symbol = source.readString(),
                exchange = source.readString(),
                m_side = OrderSide.fromCode(source.readString()),
                size = source.readString(),
                isFixedSize = source.readString()?.toBoolean() ?: false
            )

            override fun newArray(size: Int): Array<OrderInstrument?> = arrayOfNulls(size)
        }
    }
}
