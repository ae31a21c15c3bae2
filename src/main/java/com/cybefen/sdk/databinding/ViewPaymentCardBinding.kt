/*
 * Finds the card view's web view, NFC flag, the flag's backing view and scanning progress bar
 * once, at construction, so callers read them as fields.
 */
package com.cybefen.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import com.cybefen.sdk.R

/** Written by hand in the shape of a generated view binding. */
class ViewPaymentCardBinding private constructor(val root: View) {
    val webViewCardView: WebView = root.findViewById(R.id.webViewCardView)
    val viewNFCTransparentBack: View = root.findViewById(R.id.viewNFCTransparentBack)
    val icNFCFlag: ImageView = root.findViewById(R.id.icNFCFlag)
    val icNFCScanningProgress: ProgressBar = root.findViewById(R.id.icNFCScanningProgress)

    companion object {
        // The layout is inflated unattached and then added to parent only when attachToParent is
        // true; a null parent means nothing gets attached.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) = ViewPaymentCardBinding(
            inflater.inflate(R.layout.view_payment_card, parent, false).also { if (attachToParent) parent?.addView(it) }
        )
    }
}
