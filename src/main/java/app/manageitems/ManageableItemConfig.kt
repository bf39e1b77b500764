package app.manageitems

import com.google.gson.annotations.SerializedName

/**
 * Represents the configuration for a manageable list of items.
 *
 * @property visibleItemIdList List of IDs for items intended to be visible.
 * @property availableItemIdList List of IDs for items categorized as available but not visible.
 */
class ManageableItemConfig(
        @SerializedName("visibleItemIdList") val visibleItemIdList: List<String>,
        @SerializedName("availableItemIdList") val availableItemIdList: List<String>
) {
    /**
     * Equality between lists is order-sensitive, so two configs with the same ids in a different
     * order are not equal.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is ManageableItemConfig) return false

        if (visibleItemIdList != o.visibleItemIdList) return false
        if (availableItemIdList != o.availableItemIdList) return false
        return true
    }

    override fun hashCode(): Int {
        var result = visibleItemIdList.hashCode()
        result = 31 * result + availableItemIdList.hashCode()
        return result
    }

    override fun toString(): String {
        return "ManageableItemConfig(visibleItemIdList=$visibleItemIdList, availableItemIdList=$availableItemIdList)"
    }
}
