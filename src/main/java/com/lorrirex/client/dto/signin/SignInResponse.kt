/*
 * Holds the tokens, expiry and token type returned on sign-in.
 */
package com.lorrirex.client.dto.signin

/**
 * Field order differs from RefreshTokenResponse, so positional arguments don't carry over between
 * the two.
 */
data class SignInResponse(
    val accessToken: String,
    val expiresIn: Int,
    val refreshToken: String,
    val tokenType: String
)
