/*
 * Holds the access and refresh tokens, expiry and token type returned on refresh.
 */
package com.lorrirex.client.dto.signin

data class RefreshTokenResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
    val tokenType: String
)
