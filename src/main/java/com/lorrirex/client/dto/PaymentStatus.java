package com.lorrirex.client.dto;

/**
 * Answer of user-add-bank-card. Nothing in the app reads its fields.
 */
public class PaymentStatus {
}
