/*
 * Fixed status codes with their messages, for building an MFError.
 */
package com.cybefen.sdk.enums

enum class ErrorsEnum(val statusCode: Int, val errorMessage: String) {
    EMBEDDED_PAYMENT_WITH_PAYMENT_METHOD_ID_ERROR(-1, "Embedded payment takes no paymentMethodId")
}
