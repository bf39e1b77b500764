/*
 * Builds the main-thread coroutine dispatcher once, as a HandlerDispatcher over a Handler on the
 * main looper that is asynchronous where the platform allows. If building it throws anything,
 * mainDispatcher is null, so callers must handle its absence.
 */
package dispatcher

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainDispatcherProvider {

    @Volatile
    private var choreographer: Choreographer? = null
    val mainDispatcher: MainDispatcher? = try {
        val mainLooper = Looper.getMainLooper()
        HandlerDispatcher(createMainHandler(mainLooper, true))
    } catch (throwable: Throwable) {
        null
    }



    // Creates an asynchronous handler when requested and the platform offers one, else a plain handler.
    fun createMainHandler(looper: Looper, async: Boolean): Handler {
        if (async && Build.VERSION.SDK_INT >= 16) {
            if (Build.VERSION.SDK_INT >= 28) {
                // From API 28 the static Handler.createAsync factory is looked up and invoked with
                // a null receiver.
                val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                return method.invoke(null, looper) as Handler
            } else {
                try {
                    // Below API 28 the three-argument constructor with an async flag is looked up;
                    // if it is not found, the exception is swallowed and control falls through to
                    // the plain Handler.
                    return Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                        .newInstance(looper, null, true)
                } catch (ignored: NoSuchMethodException) {
                }
            }
        }
        // Reached when async is false, the SDK is below 16, or the async constructor was not
        // found.
        return Handler(looper)
    }
}
