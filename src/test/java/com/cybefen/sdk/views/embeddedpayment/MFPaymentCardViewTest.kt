/*
 * Drives MFPaymentCardView under Robolectric. The tests call the page's bridge directly in place
 * of its script, a local HTTP gateway answers payments, and ShadowCard feeds queued answers to NFC
 * reads. The main looper is idled by hand and the Choreographer is paused, so posted work and
 * animations advance only when a test idles the looper or the clock. Payments run on a background
 * thread and reply through the UI thread, so their results are polled with await.
 */
package com.cybefen.sdk.views.embeddedpayment

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.*
import android.nfc.tech.IsoDep
import android.os.*
import android.util.Base64
import android.view.*
import android.webkit.WebView
import com.cybefen.sdk.*
import com.cybefen.sdk.entity.*
import com.cybefen.sdk.entity.executepayment.MFExecutePaymentRequest
import com.cybefen.sdk.entity.initiatesession.MFInitiateSessionResponse
import com.cybefen.sdk.entity.paymentstatus.MFGetPaymentStatusResponse
import com.cybefen.sdk.enums.ErrorsEnum
import com.cybefen.sdk.views.MFResult
import gateway.StandInGateway
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.time.Duration
import java.util.ArrayDeque

/**
 * This is top-level so ShadowCard can read it. It must be set before a tag is dispatched, because
 * the queue is built when the IsoDep is created.
 */
var cardAnswers = listOf<String>()

/** Each IsoDep answers with [cardAnswers] in turn. */
@Implements(IsoDep::class)
class ShadowCard : ShadowIsoDep() {
    // Replaces IsoDep's constructor: each hex string becomes bytes (6F009000 becomes four bytes),
    // and each transceive takes the next answer.
    @Implementation
    override fun __constructor__(tag: Tag?) =
        setTransceiveResponseQueue(ArrayDeque(cardAnswers.map { it.chunked(2).map { b -> b.toInt(16).toByte() }.toByteArray() }))
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCard::class])
class MFPaymentCardViewTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh gateway on a free local
     * port, closed afterwards.
     */
    private val gateway = StandInGateway()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = MFPaymentCardView(activity).also { activity.setContentView(it) }
    private val webView: WebView = view.findViewById(R.id.webViewCardView)
    private val nfcViews = listOf(R.id.icNFCFlag, R.id.viewNFCTransparentBack).map { view.findViewById<View>(it) }
    private val page get() = shadowOf(webView).getJavascriptInterface("Android") as JavascriptInterface
    private var invoice = ""
    private var answer: Pair<String, MFResult<*>>? = null

    // Once the view is attached, animation frames wait for the clock.
    private val looper = shadowOf(Looper.getMainLooper()).also { it.idle(); ShadowChoreographer.setPaused(true) }

    init {
        MFSDK.baseUrl = gateway.url
        view.load(MFInitiateSessionResponse("S1", "KWT"))
    }

    @After
    fun stopGateway() = gateway.close()

    /**
     * Idles the looper up to 500 times with 10 ms sleeps, about 5 s in all, and returns the first
     * non-null value. The real sleeps give background threads time to finish.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(500) {
            looper.idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer")
    }

    /**
     * The view runs page functions by loading javascript: URLs, so the last loaded URL shows what
     * it ran.
     */
    private fun lastScript() = await { shadowOf(webView).lastLoadedUrl }

    private fun pay(value: Double, currency: String = "KWD", paymentMethodId: Int? = null) {
        answer = null
        view.pay(activity, MFExecutePaymentRequest(value, paymentMethodId), "ar", currency, { invoice = it }) { id, result ->
            answer = id to result
        }
    }

    /**
     * Declaring the NFC feature makes an adapter exist; its shadow is returned so tests can
     * dispatch tags.
     */
    private fun nfc(enabled: Boolean) = shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        .let { shadowOf(NfcAdapter.getDefaultAdapter(activity)).apply { setEnabled(enabled) } }

    /**
     * Reloads with the NFC icon and finishes the page load, then checks that the flag shows. After
     * advancing the clock, it returns the visibility of the flag and its backing view.
     */
    private fun flagAfter(time: Duration): List<Int> {
        view.load(MFInitiateSessionResponse("S1", "KWT"), showNFCReadCardIcon = true)
        view.enableCardNFC(activity)
        webView.webViewClient.onPageFinished(webView, "")
        assertEquals(View.VISIBLE, nfcViews[0].visibility)
        looper.idleFor(time)
        return nfcViews.map { it.visibility }
    }

    @Test
    fun loadShowsTheSessionPageAndPassesOnItsReports() {
        val reports = mutableListOf<Any>()
        view.cardStyle.textColor = "#123456"
        view.load(MFInitiateSessionResponse("S2", "KWT"), { reports += it }, { reports += it }, true)
        val html = String(Base64.decode(shadowOf(webView).lastLoadData.data, 0))
        // With the icon shown, the empty hidden slot leaves <div id="nfc" > with a space before
        // the bracket.
        listOf("\"S2\"", "\"KWT\"", "color:#123456", "<div id=\"nfc\" >").forEach { assertTrue(it, it in html) }
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(1, view.childCount)
        assertEquals(View.INVISIBLE, webView.visibility)
        webView.webViewClient.onPageFinished(webView, "")
        assertEquals(View.VISIBLE, webView.visibility)
        page.binChanged("411111")
        page.heightChanged(180f)
        assertEquals(listOf("411111", 180f), await { reports.takeIf { it.size == 2 } })
        assertFalse(webView.isLongClickable)
        // the end of a double tap is kept from the WebView
        val start = SystemClock.uptimeMillis()
        // Sends down, up, down, up at 0, 60, 120 and 180 ms; only the last up is consumed.
        val taps = listOf(0, 1, 0, 1).mapIndexed { i, action -> view.onTouch(webView, MotionEvent.obtain(start, start + 60 * i, action, 1f, 1f, 0)) }
        assertEquals(listOf(false, false, false, true), taps)
    }

    @Suppress("DEPRECATION")
    @Test
    fun submitAndValidateAnswerWithThePageCheck() {
        val results = mutableListOf<MFResult<Any>>()
        for (action in listOf("validateSubmit", "validate")) {
            if (action == "validate") view.validate("KWD") { results += it } else view.submit("KWD") { results += it }
            assertEquals("javascript:$action('KWD')", lastScript())
            // Each action gets one passing and one failing report, so results alternate between
            // success and fail.
            page.cardChecked(action, "S1", "visa", "KWD", "")
            page.cardChecked(action, "S1", "", "KWD", "Enter the card number")
        }
        val fail = MFResult.Fail(MFError(-1, "Enter the card number"))
        val expected = listOf(MFResult.Success(MFSubmitCardViewResponse("S1", "visa")), fail, MFResult.Success("S1"), fail)
        assertEquals(expected, await { results.takeIf { it.size == 4 } })
    }

    @Test
    fun paySubmitsTheCardThenExecutesThePaymentAtTheGateway() {
        pay(12.5)
        assertEquals("javascript:submit('KWD')", lastScript())
        page.cardChecked("submit", "S1", "visa", "KWD", "")
        // The gateway numbers invoices from 1, and every status reads Unpaid.
        assertEquals("1" to MFResult.Success(MFGetPaymentStatusResponse("1", "Unpaid", 12.5, "KWD")), await { answer })
        assertEquals("1", invoice)
        // The submitted session goes straight to the gateway, with its currency.
        pay(3.0, "USD")
        // The kept session is paid with its stored currency: the status shows KWD for invoice 2,
        // and lastScript is still the first submit.
        assertEquals("2" to MFResult.Success(MFGetPaymentStatusResponse("2", "Unpaid", 3.0, "KWD")), await { answer })
        assertEquals("javascript:submit('KWD')", lastScript())
    }

    @Test
    fun payFailsOnAPaymentMethodIdOrAtTheGateway() {
        val error = ErrorsEnum.EMBEDDED_PAYMENT_WITH_PAYMENT_METHOD_ID_ERROR
        pay(1.0, paymentMethodId = 2)
        // Rejected at once: answer is set without waiting, and no script is loaded.
        assertEquals("" to MFResult.Fail(MFError(error.statusCode, error.errorMessage)), answer)
        assertNull(shadowOf(webView).lastLoadedUrl)
        pay(1.0)
        page.cardChecked("submit", "", "visa", "KWD", "")
        assertEquals("" to MFResult.Fail(MFError(-1, "A session id is required")), await { answer })
        // The session is kept, so this payment goes straight to the closed gateway.
        gateway.close()
        pay(1.0)
        // The refused connection fails before any invoice exists, so the id is empty.
        assertTrue(await { answer }.let { it.first == "" && it.second is MFResult.Fail })
    }

    @Test
    fun nfcFlagHidesOnADeviceWithoutNfc() = assertEquals(listOf(View.GONE, View.GONE), flagAfter(Duration.ZERO))

    @Test
    fun nfcFlagHidesWithNfcSwitchedOff() {
        nfc(false)
        assertEquals(listOf(View.GONE, View.GONE), flagAfter(Duration.ZERO))
    }

    @Test
    fun nfcFlagPulsesOnceThePageHasLoadedThenHides() {
        nfc(true)
        // One second in, the flag and its backing still show; three seconds in, both are gone and
        // the flag is scaled to 1.5.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), flagAfter(Duration.ofSeconds(1)))
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(View.GONE, View.GONE, 1.5f), nfcViews.map { it.visibility } + nfcViews[0].scaleX)
    }

    @Test
    fun nfcCardNumberAndExpiryAreReadIntoThePage() {
        val adapter = nfc(true)
        view.enableCardNFC(activity)
        cardAnswers = listOf(
            "6F0B61094F07A00000000310109000", // directory
            "6F009000",
            "80061980080101009000", // AFL: SFI 1, record 1
            "7011570F4111111111111111D281220100000F9000" // Track 2 equivalent data
        )
        adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1), intArrayOf(3), arrayOf(Bundle()), 0L))
        val progress = view.findViewById<View>(R.id.icNFCScanningProgress)
        // Running only the first queued task shows the progress bar; idling the rest fills the
        // page and hides the bar.
        looper.runOneTask()
        assertEquals(View.VISIBLE, progress.visibility)
        looper.idle()
        // Track 2 ending in D2812… reaches fill as month 12 and year 28.
        assertEquals("javascript:fill(\"4111111111111111\", \"12\", \"28\")", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, progress.visibility)
        view.disableCardNFC()
        assertFalse(adapter.isInReaderMode)
    }
}
