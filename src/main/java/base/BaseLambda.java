package base;

/** The base of the lambdas written as classes (such as the throwable handlers of the coroutines). */
public abstract class BaseLambda {
}
