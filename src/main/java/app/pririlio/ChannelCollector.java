/*
 * Adapts a SendChannel to a FlowCollector so a flow can be collected straight into a channel.
 */
package app.pririlio;

import kotlinx.coroutines.channels.SendChannel;

import kotlinx.coroutines.flow.FlowCollector;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Forwards each emitted value to the wrapped target by calling its send method.
 */
public final class ChannelCollector<T> implements FlowCollector<T> {

    public final SendChannel<T> collector;

    public ChannelCollector(SendChannel<? super T> channel) {
        // The cast only narrows the wildcard; a channel taking a supertype of T also takes every
        // T.
        this.collector = (SendChannel<T>) channel;
    }

    @Override
    public Object emit(T value, Continuation<? super Unit> continuation) {
        Object result = this.collector.send(value, continuation);
        // When send suspends, its marker is passed up so the collecting coroutine suspends too;
        // otherwise Unit is returned.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
