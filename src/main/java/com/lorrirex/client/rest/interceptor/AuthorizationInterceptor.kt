/*
 * Adds a bearer Authorization header to each outgoing OkHttp request when SP holds an access
 * token, and passes the request on unchanged otherwise.
 */
package com.lorrirex.client.rest.interceptor

import android.content.Context
import com.lorrirex.client.utils.SP
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class AuthorizationInterceptor(private val context: Context) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The token is read on every request, so a token saved later applies to the next call.
        val accessToken = SP.getAccessToken(context)

        return chain.proceed(if (accessToken != null)
            request.newBuilder()
                    .addHeader("Authorization", "Bearer $accessToken")
                    .build()
        else
            request)
    }
}
