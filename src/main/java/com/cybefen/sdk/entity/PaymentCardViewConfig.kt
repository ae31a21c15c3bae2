/*
 * What HtmlPage needs to render the card page for one session.
 */
package com.cybefen.sdk.entity

data class PaymentCardViewConfig(
    val sessionId: String,
    val countryCode: String,
    val cardStyle: MFCardViewStyle,
    val showNFCReadCardIcon: Boolean
)
