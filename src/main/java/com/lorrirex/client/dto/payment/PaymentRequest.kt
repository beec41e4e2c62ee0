/*
 * Holds the order id and payment token sent together as one payment request.
 */
package com.lorrirex.client.dto.payment

data class PaymentRequest(
    val orderId: Int,
    val paymentToken: String
)
