package com.lorrirex.client.dto;

/**
 * Answer of the form endpoints: whether the server did what was asked.
 */
public class Result {
    private boolean successful;

    public boolean isSuccessful() {
        return successful;
    }
}
