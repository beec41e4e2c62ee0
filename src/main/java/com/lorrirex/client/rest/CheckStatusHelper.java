/*
 * Asks the server for an order's status asynchronously and reports exactly one outcome through the
 * caller's callback, tagged with the caller's request code. A successful response whose body holds
 * a non-negative status is passed on as success. A null body, a negative status or a non-2xx
 * response yields failure with ExcursionConstants.ERROR. A transport failure does the same and
 * also shows a network-error toast.
 */
package com.lorrirex.client.rest;

import android.content.Context;

import com.lorrirex.client.constants.ExcursionConstants;
import com.lorrirex.client.dto.OrderStatus;
import com.lorrirex.client.interfaces.CheckStatusCallBack;
import com.lorrirex.client.utils.Alert;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckStatusHelper {

    public void checkStatus(Context context, int orderId, int requestCode, CheckStatusCallBack callBack) {
        ApiClient.getApiService().checkStatus(orderId).enqueue(new Callback<OrderStatus>() {
            @Override
            public void onResponse(Call<OrderStatus> call, Response<OrderStatus> response) {
                if (response.isSuccessful()) {
                    OrderStatus orderStatus = response.body();
                    boolean success = true;
                    // A status of 0 counts as valid; only values below zero are treated as an
                    // error reply, as is a missing body.
                    if (orderStatus == null || orderStatus.getStatus() < 0) {
                        success = false;
                    } else {
                        callBack.onStatusReceived(true, orderStatus.getStatus(), requestCode);
                    }
                    if (!success) {
                        callBack.onStatusReceived(false, ExcursionConstants.ERROR, requestCode);
                    }
                } else {
                    callBack.onStatusReceived(false, ExcursionConstants.ERROR, requestCode);
                }
            }

            @Override
            public void onFailure(Call<OrderStatus> call, Throwable throwable) {
                // Only transport failures show a toast; HTTP error codes reach the callback
                // without any message to the user.
                Alert.showNetworkError(context);
                callBack.onStatusReceived(false, ExcursionConstants.ERROR, requestCode);
            }
        });
    }

}
