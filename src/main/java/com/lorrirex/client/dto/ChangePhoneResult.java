package com.lorrirex.client.dto;

/**
 * Answer of the phone change: successful and a status of "ok", "busy" or "fail".
 */
public class ChangePhoneResult {
    private boolean successful;
    private String status;

    public boolean isSuccessful() {
        return successful;
    }

    public String getStatus() {
        return status;
    }
}
