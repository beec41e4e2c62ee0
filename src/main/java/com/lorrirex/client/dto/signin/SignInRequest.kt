/*
 * Holds sign-in credentials, device id and FCM token, plus client id and grant type.
 */
package com.lorrirex.client.dto.signin

data class SignInRequest(
    val username: String,
    val password: String,
    val deviceId: String,
    val fcmToken: String,
    val clientId: String,
    val grantType: String
) {
    /**
     * Takes the phone as the username and fills in the fixed client id and password grant type.
     */
    constructor(phone: String, password: String, deviceId: String, fcmToken: String) :
        this(phone, password, deviceId, fcmToken, "android_tourist_client", "password")
}
