package com.lorrirex.client.dto;

/**
 * Id of the order that prepare created.
 */
public class OrderID {
    private int orderID;

    public int getOrderID() {
        return orderID;
    }
}
