package mraid.js

/**
 * Records what the page said while no app interface was attached, for the code that attaches one.
 */
class MraidJsInterface {
    /**
     * Flags only go from false to true; nothing here resets them.
     */
    var pageReadyReceived = false
        private set
    var abortReceived = false
        private set

    fun onPageReady() {
        pageReadyReceived = true
    }

    fun onAbort() {
        abortReceived = true
    }
}
