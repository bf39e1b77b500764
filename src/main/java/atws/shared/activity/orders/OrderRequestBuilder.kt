/*
 * Fluent holder for the parameters of an order request, tied to an order subscription, a status
 * listener and an activity provider given at construction. Each setter stores one value and
 * returns the same builder, so calls can be chained. Getters return what was set, and null means
 * the value was never set. Nothing here validates or sends anything.
 */
package atws.shared.activity.orders

import android.app.Activity
import control.Record
import orders.OrderTypeToken

class OrderRequestBuilder<T : Activity>(private val orderSubscription: OrderSubscriptionLogic<T>, private val myInterface: OrderStatusListener, private val provider: OrderActivityListener) {
    /**
     * Every optional field starts as null, so callers can tell an unset value from false or zero.
     */
    private var record: Record? = null
    private var shortcut: Char? = null
    private var outsideRth: Boolean? = null
    private var hidden: Boolean? = null
    private var note: String? = null
    private var orderType: OrderTypeToken? = null
    private var price: Double? = null
    private var exchangeName: String? = null
    // Key the account messages are subscribed under; null until set, the record's key is used then.
    private var subscriptionKey: String? = null

    /**
     * Stores the flag as a boxed value, so getOutsideRth stays null until this is called.
     */
    fun setOutisdeRth(outsideRth: Boolean): OrderRequestBuilder<T> {
        this.outsideRth = outsideRth
        return this
    }

    fun getOutsideRth(): Boolean? = outsideRth

    fun setHidden(hidden: Boolean): OrderRequestBuilder<T> {
        this.hidden = hidden
        return this
    }

    fun getHidden(): Boolean? = hidden

    fun setNote(note: String?): OrderRequestBuilder<T> {
        this.note = note
        return this
    }

    fun getNote(): String? = note

    /**
     * A null price is accepted and clears any price set earlier.
     */
    fun setPrice(price: Double?): OrderRequestBuilder<T> {
        this.price = price
        return this
    }

    fun getPrice(): Double? = price

    fun setOrderType(orderType: OrderTypeToken?): OrderRequestBuilder<T> {
        this.orderType = orderType
        return this
    }

    fun getOrderType(): OrderTypeToken? = orderType

    fun getSubscription(): OrderSubscriptionLogic<T> = orderSubscription

    fun setExchangeName(exchangeName: String?): OrderRequestBuilder<T> {
        this.exchangeName = exchangeName
        return this
    }

    fun getExchangeName(): String? = exchangeName

    fun getSubscriptionKey(): String? = subscriptionKey

    fun getListener(): OrderStatusListener = myInterface

    fun getProvider(): OrderActivityListener = provider

    /**
     * Takes a non-null record, but getRecord still returns null until this has been called.
     */
    fun setRecord(v: Record): OrderRequestBuilder<T> {
        this.record = v
        return this
    }

    fun getRecord() = record

    /**
     * Like the other setters, a later call overwrites the earlier value.
     */
    fun setShortcut(shortcut: Char): OrderRequestBuilder<T> {
        this.shortcut = shortcut
        return this
    }

    fun getShortcut(): Char? = shortcut
}
