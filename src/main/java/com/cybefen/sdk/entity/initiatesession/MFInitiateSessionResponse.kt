/*
 * The session id and country code that the card view loads into its page.
 */
package com.cybefen.sdk.entity.initiatesession

data class MFInitiateSessionResponse(val sessionId: String, val countryCode: String)
