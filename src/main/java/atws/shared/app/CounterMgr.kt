/*
 * Keeps per-user counters in one JSON object that is stored as a single string in the user
 * persistent storage, with an in-memory copy cached after the first load. Each public call loads
 * that object, lets a CounterType read or change its own entry, and on writes saves the whole
 * object back. When no user storage instance is available, reads return defaults (count 0,
 * processed true) and writes do nothing. The cache stays until clearCache is called, so changes
 * made to the stored string by other code are not seen before then.
 */
package atws.shared.app

import atws.shared.persistent.AppSettings
import atws.shared.persistent.UserPersistentStorage
import common.BaseUtils
import control.Control
import org.json.JSONException
import org.json.JSONObject
import utils.CommonUtils2

object CounterMgr {

    @JvmStatic
    fun getCount(counterType: CounterType): Int = userStorage?.let { counterType.count(loadCounters(it)) } ?: 0

    @JvmStatic
    fun increase(counterType: CounterType) {
        userStorage?.let {
            val json = loadCounters(it)
            counterType.increase(json)
            it.setCounters(json.toString())
        }
    }

    @JvmStatic
    fun markProcessed(counterType: CounterType, processed: Boolean) {
        userStorage?.let {
            val json = loadCounters(it)
            counterType.processed(json, processed)
            it.setCounters(json.toString())
        }
    }

    @JvmStatic
    fun isProcessed(counterType: CounterType): Boolean = userStorage?.let { counterType.processed(loadCounters(it)) } ?: true

    /**
     * The same instance is changed in place by the CounterType methods and then serialized, so the
     * cache and the stored string stay in step after each write.
     */
    private var cachedCounters: JSONObject? = null

    @JvmStatic
    fun clearCache() {
        cachedCounters = null
    }

    @JvmStatic
    fun reset(counterType: CounterType) {
        userStorage?.let {
            val json = loadCounters(it)
            counterType.reset(json, it)
            it.setCounters(json.toString())
        }
    }

    private val userStorage get() = UserPersistentStorage.getInstance()

    /**
     * Returns the cache when set; otherwise parses the stored string. An empty or unparsable value
     * yields an empty object, which is cached too, so a parse error is logged once and the bad
     * value is replaced on the next write.
     */
    private fun loadCounters(appSettings: AppSettings): JSONObject {
        (cachedCounters ?: run {
            val jsonStr = appSettings.getCounters()
            return try {
                (if (BaseUtils.isNotEmptyText(jsonStr)) JSONObject(jsonStr) else JSONObject()).also { cachedCounters = it }
            } catch (e: JSONException) {
                CommonUtils2.logException(e)
                JSONObject().also { cachedCounters = it }
            }
        }).let {
            return it
        }
    }

    /**
     * Each counter is stored under counterName as an object with a "p" (processed) flag and a "v"
     * value, and maximumValue is the cap on "v".
     */
    enum class CounterType(val counterName: String, val maximumValue: Int) {
        LOGIN("LOGIN_COUNTER", Int.MAX_VALUE) {
            // Besides removing the entry, a login reset also clears the login-counter-reset flag
            // in storage.
            override fun reset(root: JSONObject, storage: AppSettings) {
                super.reset(root, storage)
                storage.setLoginCounterReset(false)
            }
        },
        /**
         * Capped at 6, and every increase records whether an order is pending at that moment as
         * the processed flag.
         */
        ORDER_SUBMIT("ORDER_SUBMIT_COUNTER", 6) {
            override fun increase(root: JSONObject) {
                increase(root, Control.getInstance().isOrderPending())
            }
        };

        /**
         * A counter that was never increased counts as 0.
         */
        fun count(root: JSONObject): Int = root.optJSONObject(counterName)?.optInt(VALUE) ?: 0

        open fun increase(root: JSONObject) {
            increase(root, false)
        }

        /**
         * Does nothing when the entry does not exist yet, so a counter must be increased once
         * before its flag can be set.
         */
        fun processed(root: JSONObject, processed: Boolean) {
            root.optJSONObject(counterName)?.run {
                put(PROCESSED, processed)
            }
        }

        fun registerNew(root: JSONObject, processed: Boolean): JSONObject = JSONObject().run {
            put(PROCESSED, processed)
            put(VALUE, 1)
            root.put(counterName, this)
            this
        }

        /**
         * A missing entry is treated as processed.
         */
        fun processed(root: JSONObject): Boolean = root.optJSONObject(counterName)?.optBoolean(PROCESSED) ?: true

        open fun reset(root: JSONObject, storage: AppSettings) {
            root.remove(counterName)
        }

        /**
         * The first call creates the entry with value 1. Later calls overwrite the processed flag
         * and add 1 only while the result stays within maximumValue, e.g. ORDER_SUBMIT at 6 stays
         * at 6.
         */
        fun increase(root: JSONObject, processed: Boolean) {
            val counter = root.optJSONObject(counterName) ?: run {
                registerNew(root, processed)
                return
            }

            counter.apply {
                put(PROCESSED, processed)
                getInt(VALUE).let {
                    if (maximumValue >= it + 1) {
                        put(VALUE, it + 1)
                    }
                }
            }
        }

        companion object {
            private const val PROCESSED = "p"
            private const val VALUE = "v"
        }
    }
}
