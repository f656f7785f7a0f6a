package app.handler

import android.os.Handler

/** A handler with the name it was made under, and whether it runs work at once when already on its thread. */
class MainHandler(val handler: Handler, val name: String?, val invokeImmediately: Boolean) : HandlerResult
