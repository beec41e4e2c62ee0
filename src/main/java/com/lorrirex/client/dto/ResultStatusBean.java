package com.lorrirex.client.dto;

/**
 * Answer with a status code: successful and a status (invites: 0 accepted, 1 error, 2 tourist limit).
 */
public class ResultStatusBean {
    private boolean successful;
    private int status;

    public boolean isSuccessful() {
        return successful;
    }

    public int getStatus() {
        return status;
    }
}
