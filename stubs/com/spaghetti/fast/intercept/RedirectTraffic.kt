// Stand-in for outside traffic-redirect code that no registry serves: with no redirect set up,
// a connection goes to the URI it was given.
package com.spaghetti.fast.intercept

import android.net.Uri

object RedirectTraffic {
    fun checkConnectionUri(uri: Uri): Uri = uri
}
