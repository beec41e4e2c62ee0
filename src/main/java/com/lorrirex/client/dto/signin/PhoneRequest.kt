/*
 * Holds a phone number together with a client id and scope.
 */
package com.lorrirex.client.dto.signin

data class PhoneRequest(
    val phone: String,
    val clientId: String,
    val scope: String
) {
    /**
     * Fills in the fixed client id and scope so callers pass only the phone.
     */
    constructor(phone: String) : this(phone, "android_tourist_client", "tourist:read_write")
}
