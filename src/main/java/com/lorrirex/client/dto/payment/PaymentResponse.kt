/*
 * Holds a payment's confirmation URL and status; status may be omitted at construction.
 */
package com.lorrirex.client.dto.payment

data class PaymentResponse(
    val confirmationUrl: String,
    val status: String = ""
)
