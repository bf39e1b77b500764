package app.compliance

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Parcelable label and value pair of a structured property table.
 */
data class StructuredTableRow(
    @SerializedName("label")
    val label: String?,
    @SerializedName("value")
    val value: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Written as label, value; createFromParcel reads them back in this order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(label)
        out.writeString(value)
    }

    private class StructuredTableRowCreator : Parcelable.Creator<StructuredTableRow> {
        override fun createFromParcel(parcel: Parcel): StructuredTableRow {
            return StructuredTableRow(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<StructuredTableRow?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StructuredTableRow> = StructuredTableRowCreator()
    }
}
