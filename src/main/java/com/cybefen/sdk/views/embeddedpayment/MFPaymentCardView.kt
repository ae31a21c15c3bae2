package com.cybefen.sdk.views.embeddedpayment

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.Base64
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import com.cybefen.sdk.databinding.ViewPaymentCardBinding
import com.cybefen.sdk.entity.MFCardViewStyle
import com.cybefen.sdk.entity.MFError
import com.cybefen.sdk.entity.MFSubmitCardViewResponse
import com.cybefen.sdk.entity.PaymentCardViewConfig
import com.cybefen.sdk.entity.executepayment.MFExecutePaymentRequest
import com.cybefen.sdk.entity.initiatesession.MFInitiateSessionResponse
import com.cybefen.sdk.entity.paymentstatus.MFGetPaymentStatusResponse
import com.cybefen.sdk.enums.ErrorsEnum
import com.cybefen.sdk.utils.nfc.MFNfcCardReader
import com.cybefen.sdk.views.MFResult

import org.json.JSONObject

class MFPaymentCardView : LinearLayout, GestureDetector.OnGestureListener,
    View.OnTouchListener, GestureDetector.OnDoubleTapListener,
    MFNfcCardReader.CardReaderListener {

    private lateinit var binding: ViewPaymentCardBinding
    private lateinit var gestureDetector: GestureDetector
    private var doubleTap = false
    var cardStyle = MFCardViewStyle()

    private var webAppInterface: JavascriptInterface? = null
    private var showNFCReadCardIcon = false
    private var nfcCardReader: MFNfcCardReader? = null

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        binding = ViewPaymentCardBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun load(
        mMFInitiateSessionResponse: MFInitiateSessionResponse,
        onCardBinChanged: ((String) -> Unit)? = null,
        onCardHeightChanged: ((Float) -> Unit)? = null,
        showNFCReadCardIcon: Boolean = false
    ) {
        this.showNFCReadCardIcon = showNFCReadCardIcon
        val html = HtmlPage(context).generateHTML(
            PaymentCardViewConfig(
                mMFInitiateSessionResponse.sessionId,
                mMFInitiateSessionResponse.countryCode,
                cardStyle = cardStyle,
                showNFCReadCardIcon = showNFCReadCardIcon
            )
        )

        showPaymentCardWebView(context, html, onCardBinChanged, onCardHeightChanged)
    }

    /**
     * Creates and execute a payment for the card view session.
     * @param request Model class contains data required to execute payment
     * @param currency Iso code of foreign currency. This parameter is required only if you pass ISO enum and you want the amount displayed in a foreign currency. If you do not pass ISO enum in your request, you can enter a two or three-digit ISO code according to your needs.
     * @param apiLang Language for API, you can change it to 'ar' to get error. messages in Arabic.
     * @param onInvoiceCreated Callback to notify you when invoice created.
     * @param callBack Callback to get the payment status.
     */
    fun pay(
        activity: Activity,
        request: MFExecutePaymentRequest,
        apiLang: String,
        currency: String = "",
        onInvoiceCreated: ((String) -> Unit)? = null/*This Callback to get the invoice ID*/,
        callBack: (invoiceId: String, result: MFResult<MFGetPaymentStatusResponse>) -> Unit
    ) {
        // Embedded payment refuses a preset payment method. The callback gets an empty invoice id
        // and a failure, and nothing else runs.
        if (request.paymentMethodId != null) {
            callBack(
                "", MFResult.Fail(
                    MFError(
                        ErrorsEnum.EMBEDDED_PAYMENT_WITH_PAYMENT_METHOD_ID_ERROR.statusCode,
                        ErrorsEnum.EMBEDDED_PAYMENT_WITH_PAYMENT_METHOD_ID_ERROR.errorMessage
                    )
                )
            )
            return
        }
        // The handlers are stored on the bridge before anything runs, so its callbacks can reach
        // them. Before load has created the bridge, these calls do nothing.
        webAppInterface?.activity = activity
        webAppInterface?.request = request
        webAppInterface?.onInvoiceCreated = onInvoiceCreated
        webAppInterface?.apiLang = apiLang
        webAppInterface?.callBack = callBack

        // A session already submitted is reused: its session id goes straight to payment execution
        // and the card form is not submitted again.
        if (webAppInterface?.submitCardViewResponse != null) {
            webAppInterface?.let {
                val sessionId = it.submitCardViewResponse?.sessionId!!
                it.callExecutePayment(sessionId)
            }
        } else {
            // Stale session data is cleared before the page is asked to submit, so the outcome
            // comes only from this submission.
            webAppInterface?.deleteSessionData()
            // Posting queues the script call on the WebView's message queue, so it runs on the UI
            // thread.
            binding.webViewCardView.post {
                binding.webViewCardView.loadUrl("javascript:submit('$currency')")
            }
        }
    }

    /**
     * Validate card number.
     * @param currency Iso code of foreign currency. This parameter is required only if you pass ISO enum and you want the amount displayed in a foreign currency. If you do not pass ISO enum in your request, you can enter a two or three-digit ISO code according to your needs.
     * @param onSessionValidated: Return switch status to check card is valid or invalid.
     *
     */
    @Deprecated(
        message = "This function is deprecated and will be removed in later versions. Use thee function submit instead.",
        replaceWith = ReplaceWith(expression = "submit")
    )
    fun validate(
        currency: String = "",
        onSessionValidated: (MFResult<String>) -> Unit
    ) {
        //delete previous data
        webAppInterface?.deleteSessionData()
        webAppInterface?.onSessionValidated = onSessionValidated
        binding.webViewCardView.post {
            binding.webViewCardView.loadUrl("javascript:validate('$currency')")
        }
    }

    /**
     * Validate card number.
     * @param currency Iso code of foreign currency. This parameter is required only if you pass ISO enum and you want the amount displayed in a foreign currency. If you do not pass ISO enum in your request, you can enter a two or three-digit ISO code according to your needs.
     * @param onSubmitSession: Return the Session ID and the payment brand of the card from the payment card View.
     */
    fun submit(
        currency: String = "",
        onSubmitSession: (MFResult<MFSubmitCardViewResponse>) -> Unit
    ) {
        //delete previous data
        webAppInterface?.deleteSessionData()
        webAppInterface?.onSubmitSession = onSubmitSession
        binding.webViewCardView.post {
            binding.webViewCardView.loadUrl("javascript:validateSubmit('$currency')")
        }
    }

    /**
     * show MFP card view web view with require data
     */
    private fun showPaymentCardWebView(
        context: Context,
        html: String,
        onCardBinChanged: ((String) -> Unit)?,
        onCardHeightChanged: ((Float) -> Unit)?,
    ) {

        // JavaScript is required for the page's submit, validate, validateSubmit and fill
        // functions and for the "Android" bridge; DOM storage is enabled for the page's own
        // scripts.
        binding.webViewCardView.settings.javaScriptEnabled = true
        binding.webViewCardView.settings.domStorageEnabled = true
        // Passing true also clears disk-cached files, so every load starts from fresh content.
        binding.webViewCardView.clearCache(true)
        //To disable Long Click
        binding.webViewCardView.setOnLongClickListener { return@setOnLongClickListener true }
        binding.webViewCardView.isLongClickable = false
        //To disable Double Click
        gestureDetector = GestureDetector(context, this)
        // Every touch goes through the gesture detector first; onTouch returns doubleTap, so a
        // double tap is consumed here and never reaches the WebView.
        binding.webViewCardView.setOnTouchListener(this)

        //Inject methods
        webAppInterface = JavascriptInterface(context).also {
            it.onCardBinChanged = onCardBinChanged
            it.onCardHeightChanged = onCardHeightChanged
        }
        // The page script reaches this object by the name "Android"; the two names must match.
        binding.webViewCardView.addJavascriptInterface(webAppInterface!!, "Android")

        // The WebView becomes visible when WebViewCallback invokes this block. The NFC flag
        // animates only if enableCardNFC has already created the reader.
        binding.webViewCardView.webViewClient = WebViewCallback {
            binding.webViewCardView.visibility = VISIBLE
            nfcCardReader?.let {
                animateNFCFlag()
            }
        }

        // The HTML is passed as base64 so characters such as '#' or '%' in the markup are not read
        // as URL syntax by loadData.
        val base64 = Base64.encodeToString(html.toByteArray(Charsets.UTF_8), Base64.NO_PADDING)
        binding.webViewCardView.loadData(base64, "text/html", "base64")
    }

    /**
     * Both double-tap callbacks raise the flag, and every other gesture callback clears it, so the
     * flag is true only during a double tap.
     */
    override fun onDoubleTap(e: MotionEvent): Boolean {
        doubleTap = true
        return false
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        doubleTap = true
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        doubleTap = false
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    override fun onDown(e: MotionEvent): Boolean {
        doubleTap = false
        return false
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        doubleTap = false
        return false
    }

    override fun onLongPress(e: MotionEvent) {
        doubleTap = false
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        doubleTap = false
        return false
    }

    override fun onShowPress(e: MotionEvent) {
        doubleTap = false
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        doubleTap = false
        return false
    }

    /**
     * override touch listener
     */
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // Returning true consumes the event; this happens only while a double-tap sequence is in
        // progress.
        onTouchEvent(event)
        return doubleTap
    }

    // Animate the flag to notify there is something to read from card.
    private fun animateNFCFlag() {
        showNFCIcon()
        // The flag scales to 1.5x over 500 ms, and repeatCount 2 gives three runs. With the 300 ms
        // start delay, it is hidden after about 1.8 s.
        val scaleX = ObjectAnimator.ofFloat(binding.icNFCFlag, "scaleX", 1.5f)
        val scaleY = ObjectAnimator.ofFloat(binding.icNFCFlag, "scaleY", 1.5f)
        val duration = 500L
        scaleX.duration = duration
        scaleY.duration = duration
        scaleX.repeatCount = 2
        scaleY.repeatCount = 2

        val animatorSet = AnimatorSet()
        animatorSet.play(scaleX).with(scaleY).after(300L)

        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            // The flag is hidden when the animation ends, so it only serves as a brief hint.
            override fun onAnimationEnd(animation: Animator) {
                binding.viewNFCTransparentBack.visibility = GONE
                binding.icNFCFlag.visibility = GONE
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })

        animatorSet.start()
    }

    // show NFC icon as enabled
    private fun showNFCIcon() {
        // The icon appears only if load was called with showNFCReadCardIcon; hiding is
        // unconditional.
        if (showNFCReadCardIcon) {
            binding.viewNFCTransparentBack.visibility = VISIBLE
            binding.icNFCFlag.visibility = VISIBLE
        }
    }

    // show NFC icon as disabled
    private fun hideNFCIcon() {
        binding.viewNFCTransparentBack.visibility = GONE
        binding.icNFCFlag.visibility = GONE
    }

    /**
     * Enable reading card using NFC
     * To be called in onResume in activity
     */
    fun enableCardNFC(activity: Activity) {
        // init card reader if it is not already
        if (nfcCardReader == null) {
            // The reader is created once, with the first activity passed in; later calls reuse it
            // and only re-enable reader mode.
            nfcCardReader = MFNfcCardReader(activity, this)
        }
        // enable reading from card using NFC
        nfcCardReader?.enableNfcReaderMode()
    }

    /**
     * disable read card feature.
     * To be called in onPause in activity
     */
    fun disableCardNFC() {
        nfcCardReader?.disableNfcReaderMode()
    }

    override fun onCardReadSuccess(
        cardNumber: String,
        expireMonth: String,
        expireYear: String,
    ) {
        super.onCardReadSuccess(cardNumber, expireMonth, expireYear)
        // fill card fields by Javascript, values quoted as JS string literals
        binding.webViewCardView.post {
            // JSONObject.quote wraps each value in double quotes and escapes quotes and
            // backslashes, so card data stays inside JavaScript string literals.
            binding.webViewCardView.loadUrl(
                "javascript:fill(${JSONObject.quote(cardNumber)}, ${JSONObject.quote(expireMonth)}, ${JSONObject.quote(expireYear)})"
            )
        }
    }

    /**
     * On a device without NFC, the flag is removed.
     */
    override fun onNfcNotSupported() {
        super.onNfcNotSupported()
        // post on UI Thread
        binding.root.post {
            // Hide flag
            hideNFCIcon()
        }
    }

    /**
     * When NFC is switched off, the flag is removed as well.
     */
    override fun onNfcNotEnabled() {
        super.onNfcNotEnabled()
        // post on UI Thread
        binding.root.post {
            // hide flag
            hideNFCIcon()
        }
    }

    /**
     * The progress indicator stays visible from here until onCardReadFinished.
     */
    override fun onCardReadStarted() {
        super.onCardReadStarted()
        // post on UI Thread
        binding.icNFCScanningProgress.post {
            // show tag progress
            binding.icNFCScanningProgress.visibility = VISIBLE
        }
    }

    override fun onCardReadFinished() {
        super.onCardReadFinished()
        // post on UI Thread
        binding.root.post {
            // hide tag progress
            binding.icNFCScanningProgress.visibility = GONE
        }
    }
}
