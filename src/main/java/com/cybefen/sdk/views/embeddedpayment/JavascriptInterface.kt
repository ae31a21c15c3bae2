/*
 * Page reports arrive here, are posted to the main handler, and go to whichever callback the host
 * has set; an unset callback drops them. cardChecked keeps a passing session and its currency.
 * validate and validateSubmit then answer at once, while a passing submit starts
 * callExecutePayment. That method runs on a new thread, posts executePayment and then
 * paymentStatus to MFSDK.baseUrl, and returns the invoice id and result on the activity's UI
 * thread. With no activity or request, it returns without calling anything.
 */
package com.cybefen.sdk.views.embeddedpayment

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.cybefen.sdk.MFSDK
import com.cybefen.sdk.entity.MFError
import com.cybefen.sdk.entity.MFSubmitCardViewResponse
import com.cybefen.sdk.entity.executepayment.MFExecutePaymentRequest
import com.cybefen.sdk.entity.paymentstatus.MFGetPaymentStatusResponse
import com.cybefen.sdk.views.MFResult
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The card page's bridge. The page calls it off the UI thread, so it posts to the main thread. */
class JavascriptInterface(context: Context) {
    var activity: Activity? = null
    var request: MFExecutePaymentRequest? = null
    var apiLang = ""
    var onInvoiceCreated: ((String) -> Unit)? = null
    var callBack: ((String, MFResult<MFGetPaymentStatusResponse>) -> Unit)? = null
    var onSessionValidated: ((MFResult<String>) -> Unit)? = null
    var onSubmitSession: ((MFResult<MFSubmitCardViewResponse>) -> Unit)? = null
    var onCardBinChanged: ((String) -> Unit)? = null
    var onCardHeightChanged: ((Float) -> Unit)? = null
    var submitCardViewResponse: MFSubmitCardViewResponse? = null
    private var currency = "" // kept with the session for the payment
    private val main = Handler(context.mainLooper)

    /**
     * Drops the session kept from the last passing check.
     */
    fun deleteSessionData() {
        submitCardViewResponse = null
    }

    @android.webkit.JavascriptInterface
    fun binChanged(bin: String) = main.post { onCardBinChanged?.invoke(bin) }

    @android.webkit.JavascriptInterface
    fun heightChanged(height: Float) = main.post { onCardHeightChanged?.invoke(height) }

    @android.webkit.JavascriptInterface
    fun cardChecked(action: String, sessionId: String, cardBrand: String, currency: String, error: String) {
        main.post {
            // A failed check stores null here, which clears any session kept from an earlier pass.
            val response = MFSubmitCardViewResponse(sessionId, cardBrand).takeIf { error.isEmpty() }
            submitCardViewResponse = response
            this.currency = currency
            // Every page error carries status -1 along with the page's message.
            val fail = MFResult.Fail(MFError(-1, error))
            when (action) {
                "validate" -> onSessionValidated?.invoke(if (response != null) MFResult.Success(sessionId) else fail)
                "validateSubmit" -> onSubmitSession?.invoke(response?.let { MFResult.Success(it) } ?: fail)
                "submit" -> if (response != null) callExecutePayment(sessionId) else callBack?.invoke("", fail)
            }
        }
    }

    fun callExecutePayment(sessionId: String) {
        val activity = activity ?: return
        val value = request?.invoiceValue ?: return
        thread {
            // Stays empty until executePayment replies, so an early failure reports the id ''. A
            // failed status call reports the real id.
            var invoiceId = ""
            val result = try {
                val payment = JSONObject().put("sessionId", sessionId).put("invoiceValue", value)
                invoiceId = post("executePayment", payment.put("currency", currency).put("language", apiLang))
                    .getString("invoiceId")
                // The invoice is announced before its status is fetched.
                activity.runOnUiThread { onInvoiceCreated?.invoke(invoiceId) }
                with(post("paymentStatus", JSONObject().put("invoiceId", invoiceId))) { MFResult.Success(MFGetPaymentStatusResponse(invoiceId, getString("status"), getDouble("value"), getString("currency"))) }
            } catch (e: Exception) {
                MFResult.Fail(MFError(-1, e.message ?: e.toString()))
            }
            activity.runOnUiThread { callBack?.invoke(invoiceId, result) }
        }
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(MFSDK.baseUrl + path).openConnection() as HttpURLConnection
        // Writing a request body makes this a POST.
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val refused = connection.responseCode >= 400
        // Codes of 400 and above are read from the error stream, which must still be JSON. A
        // refusal's message, such as 'A session id is required', becomes the exception text and so
        // the MFError's message.
        val reply = JSONObject((connection.errorStream ?: connection.inputStream).bufferedReader().use { it.readText() })
        if (refused) throw IOException(reply.optString("message"))
        return reply
    }
}
