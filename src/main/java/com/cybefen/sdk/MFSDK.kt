package com.cybefen.sdk

/** The card-payment gateway's base URL, ending in '/', set once by the host app. */
object MFSDK {
    var baseUrl = ""
}
