/*
 * Keeps recently searched symbols in a RecordStore, with one store for all searches and one extra
 * store for each scan code. saveRecentSearch writes a valid contract to the shared store and, when
 * a scan code is given, also to that code's own store.
 */
package app.contract2

import android.content.Context
import app.contract3.ComboContract
import app.db.RecordStore
import app.db.RecentSymbol

class RecentSearchHelper(context: Context, name: String, version: Int): RecordStore(context, name, version) {
    override fun createEntry(symbol: String, conidEx: String, date: Long) = RecentSymbol(symbol, conidEx, date)
    override fun getLogTag(): String = "RecentSearchHelper"
    override fun getMaxSize(): Int = 10
    override fun getTrimSize(): Int = 10
    override fun getTableName(): String = "recentSearch"
    override fun getStoreName(): String = tableName

    companion object {
        /**
         * A null scan code gives the store name "impactRecentSearch", and scan code "X" gives
         * "impactRecentSearch_X". Both use schema version 4.
         */
        fun getInstance(context: Context, scanCode: String?): RecentSearchHelper = (
                scanCode?.let { "impactRecentSearch_$it" } ?: "impactRecentSearch").let {
            RecentSearchHelper(context, it, 4)
        }

        fun saveRecentSearch(context: Context, symbol: String, conidEx: ComboContract, scanCode: String?) {
            // A conId of -1 is never recorded.
            if (conidEx.conId == -1) {
                return
            }

            // Each helper is opened on the application context, takes the new entry, saves it and
            // is closed in turn. The conId is kept as text together with the current time.
            mutableListOf(getInstance(context.applicationContext, null))
                .apply { scanCode?.let { add(getInstance(context.applicationContext, it)) } }
                .forEach {
                    it.run {
                        add(RecentSymbol(symbol, conidEx.conId.toString(), System.currentTimeMillis()))
                        save()
                        close()
                    }
                }

        }
    }
}
