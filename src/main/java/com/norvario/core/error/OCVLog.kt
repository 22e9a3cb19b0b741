/*
 * Forwards debug and error messages to Android's log, printing null as empty text.
 */
package com.norvario.core.error

import android.util.Log

/** The app's log. */
object OCVLog {
    fun d(tag: String, message: String?) {
        Log.d(tag, message.orEmpty())
    }

    fun e(tag: String, message: String?) {
        Log.e(tag, message.orEmpty())
    }
}
