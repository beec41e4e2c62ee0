/*
 * Declares one POST endpoint that sends a RefreshTokenRequest body and emits the
 * RefreshTokenResponse as an RxJava Observable.
 */
package com.lorrirex.client.rest

import com.lorrirex.client.dto.signin.RefreshTokenRequest
import com.lorrirex.client.dto.signin.RefreshTokenResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit api
 *
 * Methods for token refreshing
 */
interface TokenApi {

    @POST("/excursion-order-service/api/v2/oauth/token")
    fun refreshToken(@Body request: RefreshTokenRequest): Observable<RefreshTokenResponse>

}
