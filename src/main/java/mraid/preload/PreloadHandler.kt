/*
 * Schedules the hold and page-ready timeouts as delayed posts on the main looper. When a timer
 * fires, it calls the listener set through setListener.
 */
package mraid.preload

import android.os.Handler
import android.os.Looper

/**
 * Runs the preload timers on the main looper; removeCallbacksAndMessages(null) cancels both.
 */
class PreloadHandler : Handler(Looper.getMainLooper()) {

    interface PreloadHandlerListener {
        fun onPageReadyTimeout()
        fun onHoldTimerExpired()
    }

    /**
     * Null until setListener is called, and a timer that fires while it is null does nothing.
     */
    private var listener: PreloadHandlerListener? = null

    fun setListener(listener: PreloadHandlerListener) {
        this.listener = listener
    }

    fun holdTimer(delayMs: Long) {
        postDelayed({ listener?.onHoldTimerExpired() }, delayMs)
    }

    fun pageReadyTimer(delayMs: Long) {
        postDelayed({ listener?.onPageReadyTimeout() }, delayMs)
    }
}
