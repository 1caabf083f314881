/*
 * Debug logging behind an interface; AndroidLogger writes each message to android.util.Log.
 */
package ru.sollazo.commons.reflect

import android.util.Log

interface Logger {
    fun d(tag: String, msg: String)
}

object AndroidLogger : Logger {
    override fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
