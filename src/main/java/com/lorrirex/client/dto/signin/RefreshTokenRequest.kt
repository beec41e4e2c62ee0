/*
 * Holds a refresh token with its grant type and client id.
 */
package com.lorrirex.client.dto.signin

data class RefreshTokenRequest(
    val refreshToken: String,
    val grantType: String,
    val clientId: String
) {
    /**
     * Fills in the fixed grant type and client id so only the token is passed.
     */
    constructor(refreshToken: String) : this(refreshToken, "refresh_token", "android_tourist_client")
}
