/*
 * A trade record that can be passed between Android components as a Parcelable. writeToParcel
 * writes the fields in constructor order, and CREATOR reads them back in exactly that order.
 * Exchange, currency and order type may be null; the other strings are forced non-null when read.
 * formatTradeDateTime turns the stored epoch millis into a date and a time using two shared
 * English formatters, then inserts both into a localized resource string.
 */
package app.impact

import android.os.Parcel
import android.os.Parcelable
import app.resources.AndroidResources
import atws.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ImpactTradeRecord(val conid: Long, val conidEx: String, val secType: String, val symbol: String, val exchange: String?, val currency: String?, val orderType: String?, val orderAccount: String, val impactPrimaryDescription: String, val tradeTimeMillis: Long, val status: String, val isPending: Boolean) : Parcelable {
  /**
   * Both parts come from the same instant, formatted in the device's default time zone, as
   * month-day-year and 24-hour time.
   */
  fun formatTradeDateTime(): String = AndroidResources.getFormattedString(R.string.IMPACT_DATE_AT_TIME, DATE_FORMATTER.format(Date(tradeTimeMillis)), TIME_FORMATTER.format(Date(tradeTimeMillis)))
  companion object {
    // The English locale keeps month abbreviations in English whatever the device language is.
    private val DATE_FORMATTER: SimpleDateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
    private val TIME_FORMATTER: SimpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
    @JvmField
    val CREATOR: Parcelable.Creator<ImpactTradeRecord> = object : Parcelable.Creator<ImpactTradeRecord> {
      override fun createFromParcel(source: Parcel): ImpactTradeRecord {
        // This read order must match writeToParcel field for field. If a string read here as null
        // belongs to a non-null field, the !! throws a NullPointerException.
        return ImpactTradeRecord(source.readLong(), source.readString()!!, source.readString()!!, source.readString()!!, source.readString(), source.readString(), source.readString(), source.readString()!!, source.readString()!!, source.readLong(), source.readString()!!, source.readByte() == 1.toByte())
      }

      override fun newArray(size: Int): Array<ImpactTradeRecord?> {
        return arrayOfNulls(size)
      }
    }

    // Only forwards its arguments to the constructor in the same order.
    public fun create(conid: Long, conidEx: String, secType: String, symbol: String, exchange: String?, currency: String?, orderType: String?, orderAccount: String, impactPrimaryDescription: String, tradeTimeMillis: Long, status: String, isPending: Boolean): ImpactTradeRecord {
      return ImpactTradeRecord(conid, conidEx, secType, symbol, exchange, currency, orderType, orderAccount, impactPrimaryDescription, tradeTimeMillis, status, isPending)
    }
  }

  override fun describeContents(): Int {
    // Zero means the parcel carries no special objects such as file descriptors.
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeLong(conid)
    dest.writeString(conidEx)
    dest.writeString(secType)
    dest.writeString(symbol)
    dest.writeString(exchange)
    dest.writeString(currency)
    dest.writeString(orderType)
    dest.writeString(orderAccount)
    dest.writeString(impactPrimaryDescription)
    dest.writeLong(tradeTimeMillis)
    dest.writeString(status)
    // The flag is written as a single byte, and the reader treats only 1 as true.
    dest.writeByte((if (this.isPending) 1 else 0).toByte())
  }

}
