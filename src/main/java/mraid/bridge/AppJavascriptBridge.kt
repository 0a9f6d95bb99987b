package mraid.bridge

/**
 * The page's JavaScript bridge calls, implemented by the app and attached to the preloaded view.
 */
interface AppJavascriptBridge {
    /**
     * Both abort and pageReady also reach MraidJsInterface while no implementation is attached.
     */
    fun abort(context: String)
    fun adDidComplete()
    fun closeAd()
    fun endOMSession()
    fun pageReady()
    fun payoutComplete()
    fun presentDialog(presentDialogJsonString: String)
    fun setClosable(closable: Boolean)
    fun setRecoveryPostParameters(params: String)
    fun setTrampoline(trampoline: String)
    fun startOMSession(sessionData: String)
    fun startWebtraffic(webTrafficJsonString: String)
}
