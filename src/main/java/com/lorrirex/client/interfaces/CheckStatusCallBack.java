package com.lorrirex.client.interfaces;

/**
 * Callback for a status check result: a success flag, a status code and an id.
 */
public interface CheckStatusCallBack {

    void onStatusReceived(boolean success, int status, int id);

}
