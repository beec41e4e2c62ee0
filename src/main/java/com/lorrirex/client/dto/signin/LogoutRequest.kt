/*
 * Wraps the single device id that a logout request carries.
 */
package com.lorrirex.client.dto.signin

data class LogoutRequest(
    val deviceId: String
)
