package atws.shared.fyi

/**
 * Text of the unread FYI counter of the session, as the server last sent it: empty until one
 * has come.
 */
object FyiUnreadCounterMgr {
    @Volatile
    private var m_counter = -1

    /** -1 means no counter since the last reset. */
    fun setCounter(counter: Int) {
        m_counter = counter
    }

    fun getCount(): String {
        val counter = m_counter
        return if (counter < 0) "" else counter.toString()
    }

    fun getCountWithZero(): String = getCount().ifEmpty { "0" }
}
