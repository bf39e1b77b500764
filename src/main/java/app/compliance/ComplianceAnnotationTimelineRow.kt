/*
 * Holds one row of a compliance annotation timeline. Gson fills start and end from JSON, and the
 * row is Parcelable so it can be passed between Android components.
 */
package app.compliance

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ComplianceAnnotationTimelineRow(
    var id: Int,

    @SerializedName("start")
    val start: String,
    @SerializedName("end")
    val end: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Field order must match createFromParcel: id, then start, then end.
        out.writeInt(id)
        out.writeString(start)
        out.writeString(end)
    }

    private class ComplianceAnnotationTimelineRowCreator : Parcelable.Creator<ComplianceAnnotationTimelineRow> {
        override fun createFromParcel(parcel: Parcel): ComplianceAnnotationTimelineRow {
            return ComplianceAnnotationTimelineRow(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ComplianceAnnotationTimelineRow?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ComplianceAnnotationTimelineRow> =
            ComplianceAnnotationTimelineRowCreator()
    }
}
