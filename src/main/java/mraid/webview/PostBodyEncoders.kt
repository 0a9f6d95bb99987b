package mraid.webview

import java.net.URLEncoder

/**
 * POST bodies in application/x-www-form-urlencoded form.
 */
object PostBodyEncoders {

    /**
     * URLEncoder escapes '&', '=', '+' and turns spaces into '+', keeping one field.
     */
    object CatalogFrame {
        /** One field that the page's server decodes back to exactly [catalogFrameParams]. */
        fun encode(catalogFrameParams: String): String =
            "catalogFrameParams=" + URLEncoder.encode(catalogFrameParams, "UTF-8")
    }
}
