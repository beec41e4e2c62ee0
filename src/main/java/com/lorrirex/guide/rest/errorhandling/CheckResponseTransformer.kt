/*
 * Rx transformer that passes successful Retrofit responses downstream and fails the stream on any
 * other.
 */
package com.lorrirex.guide.rest.errorhandling

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import retrofit2.Response

class CheckResponseTransformer<T> : ObservableTransformer<Response<T>, Response<T>> {
    override fun apply(upstream: Observable<Response<T>>): Observable<Response<T>> =
            upstream.map {
                // isSuccessful holds only for codes 200 to 299, so a 304 or a 404 both end the
                // stream with an ApiException holding that code.
                if (!it.isSuccessful) {
                    throw ApiException(it.code())
                }
                it
            }
}
