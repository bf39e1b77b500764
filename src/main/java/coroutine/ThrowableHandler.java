/*
 * Base for lambdas that take a Throwable and return Unit; subclasses supply handle.
 */
package coroutine;

import base.BaseLambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class ThrowableHandler 
       extends BaseLambda
       implements Function1<Throwable, Unit> {
    public abstract void handle(Throwable throwable);
}
