/*
 * Builds Handlers on a Looper, choosing asynchronous message delivery by API level, and eagerly
 * creates one for the main Looper when the file loads.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper

private val mainHandler:HandlerResult? = run {
    // Create a Handler with the Main Looper
    try {
        MainHandler(createHandler(Looper.getMainLooper(),true),"Main",false)
    } catch (e: Throwable) {
        Result.failure<HandlerResult>(e)
    } as? HandlerResult?
}
fun createHandler(looper: Looper, async: Boolean): Handler {
    // API 28+ exposes the static createAsync, so reflection invokes it with a null receiver.
    if (async && Build.VERSION.SDK_INT >= 28) {
        return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
    }
    if (!async) {
        return Handler(looper)
    }
    // Below API 28, asynchronous handlers use the hidden (Looper, Callback, boolean) constructor,
    // falling back to a plain Handler when absent.
    try {
        val constructor = Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            java.lang.Boolean.TYPE
        )
        return constructor.newInstance(looper,null,true)
    } catch (e: NoSuchMethodException) {
        return Handler(looper)
    }
}
