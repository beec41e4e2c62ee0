/*
 * Treats any non-null, non-empty API key as a logged-in user.
 */
package com.lorrirex.client.utils;

public class AuthUtil {
    public static boolean isAuth(String apiKey) {
        return apiKey != null && !apiKey.isEmpty();
    }
}
