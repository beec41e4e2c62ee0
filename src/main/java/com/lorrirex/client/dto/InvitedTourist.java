package com.lorrirex.client.dto;

/**
 * A tourist invited to an order, with the name of who invited them.
 */
public class InvitedTourist {
    private String inviterName;
    private User user;

    public String getInviterName() {
        return inviterName;
    }

    public User getUser() {
        return user;
    }
}
