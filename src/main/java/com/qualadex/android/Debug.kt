/*
 * Writes verbose log lines tagged with the calling class and method, for tracing.
 */
package com.qualadex.android

import android.util.Log
import java.util.Locale

object Debug {
    /**
     * Logs a verbose line naming the calling class and method. The text is formatted only when
     * arguments are given, so a plain message may hold a '%'.
     */
    fun v(format: String = "", vararg args: Any?) {
        // The first stack frame outside Debug is the caller. For example, a call in
        // AssistantWorker.doWork logs under the tag AssistantWorker with the message "doWork:
        // ...".
        val caller = Throwable().stackTrace.first { it.className != Debug::class.java.name }
        val message = if (args.isEmpty()) format else String.format(Locale.US, format, *args)
        Log.v(caller.className.substringAfterLast('.'), "${caller.methodName}: $message")
    }
}
