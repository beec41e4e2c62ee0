package com.lorrirex.client.dto;

/**
 * Answer of the old login-user endpoint. Nothing in the app reads its fields.
 */
public class LoginResult {
}
