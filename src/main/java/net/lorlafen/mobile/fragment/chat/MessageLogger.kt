package net.lorlafen.mobile.fragment.chat

import android.util.Log

/**
 * Receives the socket's chat messages.
 */
interface MessageLogger {
    fun log(msg: Array<Any?>) {
        Log.d("MessageLogger", "received " + msg.size + " argument(s)")
    }
}
