/*
 * The amount the gateway invoices, with an optional payment method id.
 */
package com.cybefen.sdk.entity.executepayment

data class MFExecutePaymentRequest(val invoiceValue: Double, val paymentMethodId: Int? = null)
