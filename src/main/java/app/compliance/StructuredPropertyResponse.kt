/*
 * Models the compliance annotation content that the server sends as JSON inside a message: titles,
 * descriptions, a FAQ tag, a table and a timeline. parse reads the JSON from the
 * STRUCTURED_PROPERTY_DATA tag, maps it with Gson, and numbers the timeline rows. The class is
 * also Parcelable, and writeToParcel and the creator must agree on the order of every field.
 */
package app.compliance

import android.os.Parcel
import android.os.Parcelable
import app.message.MessageProxy
import app.text.tags.FixTags
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/**
 * Each field defaults to null, so a key missing from the JSON leaves that field null instead of
 * failing the parse.
 */
data class StructuredPropertyResponse(
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("table_title")
    val tableTitle: String? = null,
    @SerializedName("table")
    val table: ArrayList<StructuredTableRow>? = null,
    @SerializedName("bottom_desc_title")
    val bottomDescTitle: String? = null,
    @SerializedName("bottom_desc")
    val bottomDesc: String? = null,
    @SerializedName("faq_tag")
    val faqTag: String? = null,
    @SerializedName("top_desc")
    val topDesc: String? = null,
    @SerializedName("timeline_title")
    val timelineTitle: String? = null,
    @SerializedName("timeline")
    val timeline: ArrayList<ComplianceAnnotationTimelineRow>? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(tableTitle)
        // A list is written as a presence flag (0 for null, 1 otherwise), followed by its size and
        // each row. An empty list writes 1 and then 0, so it reads back as an empty list, not
        // null.
        if (table == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(table.size)
            // Each row writes its own fields inline into the same parcel, in order.
            table.forEach {
                it.writeToParcel(out, flags)
            }
        }
        out.writeString(bottomDescTitle)
        out.writeString(bottomDesc)
        out.writeString(faqTag)
        out.writeString(topDesc)
        out.writeString(timelineTitle)
        if (timeline == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(timeline.size)
            timeline.forEach {
                it.writeToParcel(out, flags)
            }
        }
    }

    private class StructuredPropertyResponseCreator : Parcelable.Creator<StructuredPropertyResponse> {
        override fun createFromParcel(parcel: Parcel): StructuredPropertyResponse {
            val title = parcel.readString()
            val tableTitle = parcel.readString()
            // The first readInt is the presence flag. Only when it is non-zero is a second readInt
            // taken as the row count. For example, the ints 1 and 2 followed by two rows produce a
            // two-element list.
            val table =
                if (parcel.readInt() == 0) null
                else (0 until parcel.readInt()).mapTo(ArrayList()) {
                    // Each call reads one row's fields from the current parcel position, so the
                    // rows must be read in the order they were written.
                    StructuredTableRow.CREATOR.createFromParcel(parcel)
                }
            val bottomDescTitle = parcel.readString()
            val bottomDesc = parcel.readString()
            val faqTag = parcel.readString()
            val topDesc = parcel.readString()
            val timelineTitle = parcel.readString()
            val timeline =
                if (parcel.readInt() == 0) null
                else (0 until parcel.readInt()).mapTo(ArrayList()) {
                    ComplianceAnnotationTimelineRow.CREATOR.createFromParcel(parcel)
                }
            // The arguments follow the constructor order, not the read order, which differs around
            // the table and timeline.
            return StructuredPropertyResponse(
                title,
                tableTitle,
                table,
                bottomDescTitle,
                bottomDesc,
                faqTag,
                topDesc,
                timelineTitle,
                timeline
            )
        }

        override fun newArray(size: Int): Array<StructuredPropertyResponse?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StructuredPropertyResponse> =
            StructuredPropertyResponseCreator()

        fun parse(message: MessageProxy): StructuredPropertyResponse {
            // The payload is a JSON string carried in a single tag of the parsed message.
            val json = FixTags.STRUCTURED_PROPERTY_DATA.readFrom2(message.parsedMessage)
            val gson = GsonBuilder().create()
            // Gson throws on malformed JSON. ComplianceAnnotationListener catches that exception
            // and reports onError.
            val response = gson.fromJson(json, StructuredPropertyResponse::class.java)

            // Need to set row ids for the timeline
            response.timeline?.forEachIndexed { index, complianceTimelineRow ->
                complianceTimelineRow.id = index
            }
            // Timeline ids now run 0, 1, 2 and so on in list order. Table rows are not renumbered.
            return response
        }
    }

}
