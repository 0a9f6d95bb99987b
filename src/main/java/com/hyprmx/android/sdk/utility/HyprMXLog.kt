/*
 * Sends debug, info and error messages to Android's Log, all under one fixed tag.
 */
package com.hyprmx.android.sdk.utility

import android.util.Log

/** The library's log, under one tag. */
object HyprMXLog {
    private const val TAG = "MraidPreload"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
