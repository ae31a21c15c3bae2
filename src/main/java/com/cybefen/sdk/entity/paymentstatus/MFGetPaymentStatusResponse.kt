/*
 * An invoice's status, amount and currency, as the paymentStatus call reports them.
 */
package com.cybefen.sdk.entity.paymentstatus

data class MFGetPaymentStatusResponse(val invoiceId: String, val invoiceStatus: String, val invoiceValue: Double, val currency: String)
