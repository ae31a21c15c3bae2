/*
 * Holds the gateway address that JavascriptInterface prefixes to each request path.
 */
package com.cybefen.sdk

/** The gateway's base URL, ending in '/'. */
object MFSDK {
    var baseUrl = ""
}
