/*
 * Answers OkHttp authentication challenges by trading the stored refresh token for new tokens and
 * retrying the failed request with a Bearer header. The init block builds a separate Retrofit
 * client for TokenApi. authenticate calls it synchronously, saves both new tokens through SP, and
 * returns the rebuilt request. It returns null when no refresh token is stored or the call throws,
 * so OkHttp does not retry.
 */
package com.lorrirex.client.rest.authenticator

import android.content.Context

import com.crashlytics.android.Crashlytics
import com.lorrirex.client.dto.signin.RefreshTokenRequest
import com.lorrirex.client.rest.ApiConstants
import com.lorrirex.client.rest.TokenApi
import com.lorrirex.client.utils.SP

import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class TokenAuthenticator(private val context: Context) : Authenticator {

    private val api: TokenApi

    init {
        // This client has no authenticator set, so the refresh call itself never comes back
        // through this class.
        val client = OkHttpClient.Builder()
            .build()

        api = Retrofit
            .Builder()
            .baseUrl(ApiConstants.BASE_URL)
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TokenApi::class.java)
    }



    override fun authenticate(route: Route?, response: Response): Request? {

        val refreshToken = SP.getRefreshToken(context)
        var request: Request? = null

        if (refreshToken != null) {
            try {
                // blockingFirst waits on the calling OkHttp thread for the first emitted response;
                // a network or HTTP error is thrown and caught below.
                val tokenResponse = api.refreshToken(RefreshTokenRequest(refreshToken)).blockingFirst()
                tokenResponse?.let {
                    SP.saveAccessToken(context, it.accessToken)
                    SP.setRefreshToken(context, it.refreshToken)

                    // The new access token replaces any existing Authorization header on a copy of
                    // the failed request.
                    request = response.request()
                        .newBuilder()
                        .header("Authorization", "Bearer ${it.accessToken}")
                        .build()
                }


            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }

        return request
    }

}
