/*
 * Lists the sort orders offered for trades. Each has a stable id used for persistence and a
 * localized label for display. The companion object maps a stored id back to a constant, falling
 * back to MOST_RECENT. It also reads and writes the last choice through UserPersistentStorage.
 */
package trades

import app.ids.StringIds
import app.resources.AndroidResources
import atws.shared.persistent.UserPersistentStorage
import utils.CommonUtils2

enum class TradeSortMethod(
  val id: String,
  val sortName: String
) {
  /**
   * Each label is fetched once, when the enum class is initialized, and the stored string then
   * stays fixed.
   */
  MOST_RECENT(
      "MOST_RECENT",
      AndroidResources.getString(StringIds.ORDERS_SORT_MOST_RECENT)
  ),
  ALPHABETICAL_SYMBOL(
      "ALPHABETICAL_SYMBOL",
      AndroidResources.getString(StringIds.ALPHABETICAL_A_Z)
  ),
  ALPHABETICAL_SYMBOL_REVERSED(
      "ALPHABETICAL_SYMBOL_REVERSED",
      AndroidResources.getString(StringIds.ALPHABETICAL_Z_A)
  ),
  BUYS_AND_SELLS(
      "BUYS_AND_SELLS",
      AndroidResources.getString(StringIds.BUYS_AND_SELLS)
  ),
  SELLS_AND_BUYS(
      "SELLS_AND_BUYS",
      AndroidResources.getString(StringIds.SELLS_AND_BUYS)
  );

  companion object {
    val default = MOST_RECENT

    fun fromId(id: String): TradeSortMethod {
      // An unknown or stale id falls back to the default; for example, a saved "FOO" yields
      // MOST_RECENT.
      return values().firstOrNull { CommonUtils2.equalStrings(it.id, id) }
          ?: default
    }

    fun loadSaved(): TradeSortMethod {
      // If there is no storage instance or no saved id, the default id is used.
      val savedTradeSortMethodId = UserPersistentStorage.getInstance()?.lastTradeSortId
      return fromId(savedTradeSortMethodId ?: default.id)
    }

    fun saveSelected(tradeSortMethodId: String) {
      // The raw id is stored without validation, and nothing is stored when there is no storage
      // instance; fromId absorbs bad values on the next load.
      UserPersistentStorage.getInstance()?.lastTradeSortId = tradeSortMethodId
    }
  }
}
