package control

import app.contract3.SecType
import java.util.EnumMap

/**
 * Telemetry of the order entry screen: which inputs the user touched, and how, before the order
 * was sent, and when it was submitted.
 */
object OrderEntryTelemetryManager {

    /** The order entry inputs that are tracked. */
    enum class InputId { Limit, Size }

    /** The control through which an input was changed. */
    enum class TouchedBy { Keyboard, Spinner, Dropdown, Charttrader }

    private const val NAME = "OrderEntry"

    @Volatile
    private var m_enabled = false
    private val m_touches = EnumMap<InputId, TouchedBy>(InputId::class.java)

    fun setEnabled(enabled: Boolean) {
        m_enabled = enabled
        if (!enabled) {
            synchronized(m_touches) { m_touches.clear() }
        }
    }

    /**
     * Remembers the last way the input was changed; it is reported with the order.
     */
    fun onInputTouched(inputId: InputId, touchedBy: TouchedBy) {
        if (m_enabled) {
            synchronized(m_touches) { m_touches[inputId] = touchedBy }
        }
    }

    /**
     * Reports the order that goes out with the touches collected since the last one, then forgets
     * them.
     */
    fun onOrderSent(secType: SecType?, isAdvOrder: Boolean, isBracket: Boolean, defaultChar: Char) {
        if (!m_enabled) {
            return
        }
        val touches = synchronized(m_touches) {
            m_touches.entries.joinToString(",") { "${it.key}:${it.value}" }.also { m_touches.clear() }
        }
        val tag = "secType=${secType?.code ?: ""};adv=$isAdvOrder;bracket=$isBracket;default=$defaultChar;touched=$touches"
        Control.getInstance().telemetryManager.trackEvent("send", NAME, tag, null)
    }

    fun onOrderSubmitted() {
        if (m_enabled) {
            Control.getInstance().telemetryManager.trackEvent("submitted", NAME, null, null)
        }
    }
}
