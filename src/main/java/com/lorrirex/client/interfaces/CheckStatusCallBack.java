package com.lorrirex.client.interfaces;

/**
 * Callback for a status check result: a success flag, a status code and the request code that
 * the check was started with.
 */
public interface CheckStatusCallBack {

    void onStatusReceived(boolean success, int status, int requestCode);

}
