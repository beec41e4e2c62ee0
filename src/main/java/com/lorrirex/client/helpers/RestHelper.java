/*
 * Reads Retrofit responses for the app's two result types. One gives a plain success flag, and the
 * other returns the status bean from the body, or a default bean when there is none.
 */
package com.lorrirex.client.helpers;

import com.lorrirex.client.dto.Result;
import com.lorrirex.client.dto.ResultStatusBean;

import retrofit2.Response;

public class RestHelper {

    public static boolean isSuccessful(Response<Result> r){
        // True only when all three hold: the HTTP status is successful, the body is non-null and
        // the body reports success.
        boolean success = false;
        if(r.isSuccessful()){
            Result result = r.body();
            if(result != null)
                if(result.isSuccessful())
                    success = true;
        }
        return success;
    }

    public static ResultStatusBean isSuccessfulWithStatus(Response<ResultStatusBean> r){
        // A new default bean is returned when the HTTP status fails or the body is null, so
        // callers never receive null from this method.
        ResultStatusBean resultStatusBean = new ResultStatusBean();
        if(r.isSuccessful()){
            if(r.body() != null) {
                resultStatusBean = r.body();
            }
        }
        return resultStatusBean;
    }
}
