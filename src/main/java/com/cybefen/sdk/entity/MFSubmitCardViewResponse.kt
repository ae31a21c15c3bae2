/*
 * The session id and card brand that are kept after the page's card check passes.
 */
package com.cybefen.sdk.entity

data class MFSubmitCardViewResponse(val sessionId: String, val cardBrand: String)
