/*
 * Holds a phone number and client id for sign-up.
 */
package com.lorrirex.client.dto.signin

data class SignUpRequest(
    val phone: String,
    val clientId: String
) {
    /**
     * Fills in the fixed client id so only the phone is needed.
     */
    constructor(phone: String) : this(phone, "android_tourist_client")
}
