// Stand-in for the card-payment gateway, an outside billing server, on 127.0.0.1: a payment for a session
// creates an invoice, and a status request reports it. It never marks an invoice paid.
package gateway

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

class StandInGateway : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val invoices = mutableMapOf<String, JSONObject>()

    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        answer("executePayment") { body ->
            require(body.optString("sessionId").isNotEmpty()) { "A session id is required" }
            val invoiceId = (invoices.size + 1).toString()
            invoices[invoiceId] = JSONObject().put("status", "Unpaid").put("value", body.getDouble("invoiceValue"))
                .put("currency", body.optString("currency"))
            JSONObject().put("invoiceId", invoiceId)
        }
        answer("paymentStatus") { body -> invoices[body.optString("invoiceId")] ?: error("No such invoice") }
        server.start()
    }

    private fun answer(path: String, handle: (JSONObject) -> JSONObject) = server.createContext("/$path") {
        val (code, reply) = try {
            200 to handle(JSONObject(it.requestBody.bufferedReader().readText()))
        } catch (e: Exception) {
            400 to JSONObject().put("message", e.message)
        }
        val bytes = reply.toString().toByteArray()
        it.sendResponseHeaders(code, bytes.size.toLong())
        it.responseBody.use { body -> body.write(bytes) }
    }

    override fun close() = server.stop(0)
}
