/*
 * Flow that can be fused with a new context, buffer capacity and overflow policy through fuse.
 */
package app.pririlio;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.channels.BufferOverflow;

public interface FusableFlow<T> extends Flow<T> {

    public static final class DefaultImpls {
        /**
         * Fills omitted arguments from the i2 bit mask: bit 1 gives EmptyCoroutineContext, bit 2
         * capacity -3, bit 4 BufferOverflow.SUSPEND. So i2 = 6 keeps the given context and
         * defaults the other two. A non-null obj is rejected with an exception.
         */
        public static Flow fuse$default(FusableFlow flow, CoroutineContext coroutineContext, int i, BufferOverflow bufferOverflow, int i2, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            if ((i2 & 1) != 0) {
                coroutineContext = EmptyCoroutineContext.INSTANCE;
            }
            if ((i2 & 2) != 0) {
                i = -3;
            }
            if ((i2 & 4) != 0) {
                bufferOverflow = BufferOverflow.SUSPEND;
            }
            return flow.fuse(coroutineContext, i, bufferOverflow);
        }
    }

    Flow<T> fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);
}
