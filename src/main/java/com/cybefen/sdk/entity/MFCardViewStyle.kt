/*
 * Colors and font size that HtmlPage writes as given into the card page's CSS.
 */
package com.cybefen.sdk.entity

data class MFCardViewStyle(var backgroundColor: String = "#FFFFFF", var textColor: String = "#212121", var fontSize: Int = 16)
