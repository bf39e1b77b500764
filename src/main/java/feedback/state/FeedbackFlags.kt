/*
 * Tracks feedback events as integer flags stored in the inherited FlagSet items, with one adder
 * per event, an OR of all stored flags, and a readable text form. Each constant is a separate bit,
 * so combinedFlags can merge several events into one value.
 */
package feedback.state

import app.columnids.FlagSet

open class FeedbackFlags : FlagSet() {
    /**
     * Items are ORed in their stored order, and a zero item drops everything gathered before it.
     * For example, items [1, 4] give 5 and items [1, 4, 0, 8] give 8. Empty items give 0.
     */
    fun combinedFlags(): Int {
        var flagsBytes = 0
        items.forEach { b ->
            // a zero flag resets the accumulated value
            if (b == 0) {
                flagsBytes = b
            } else {
                flagsBytes = flagsBytes or b
            }
        }
        return flagsBytes
    }

    fun addSaveInvoked() {
        add(SAVE_INVOKED)
    }

    fun addSaveFailed() {
        add(SAVE_FAILED)
    }

    fun addSaveTimeout() {
        add(SAVE_TIMEOUT)
    }

    fun addViewAttempt() {
        add(VIEW_ATTEMPT)
    }

    fun addViewFailed() {
        add(VIEW_FAILED)
    }

    /** The order preview (with its cost report) arrived. */
    fun addPreviewReceived() {
        add(PREVIEW_RECEIVED)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        // Labels are joined with "|" in item order, so items [1, 8] give "save invoked|view
        // attempt"; values that match no constant add no label.
        items.forEach { flag ->
            if (sb.isNotEmpty()) {
                sb.append("|")
            }
            when (flag) {
                SAVE_INVOKED -> sb.append("save invoked")
                SAVE_FAILED -> sb.append("save failed")
                SAVE_TIMEOUT -> sb.append("save fail by timeout")
                VIEW_ATTEMPT -> sb.append("view attempt")
                VIEW_FAILED -> sb.append("view failed")
                VIEW_GENERATION_ATTEMPT -> sb.append("view gen. attempt")
                VIEW_GENERATION_FAILED -> sb.append("view gen. failed")
                PREVIEW_RECEIVED -> sb.append("preview received")
                else -> {}
            }
        }
        return sb.toString()
    }

    companion object {
        /**
         * The values are distinct powers of two, so ORing them never collides; SAVE_INVOKED or
         * SAVE_TIMEOUT is 5.
         */
        const val SAVE_INVOKED = 1
        const val SAVE_FAILED = 2
        const val SAVE_TIMEOUT = 4
        const val VIEW_ATTEMPT = 8
        const val VIEW_FAILED = 16
        const val VIEW_GENERATION_ATTEMPT = 32
        const val VIEW_GENERATION_FAILED = 64
        /** Placeholder until the server's is known: the next free bit. */
        const val PREVIEW_RECEIVED = 128
    }
}
