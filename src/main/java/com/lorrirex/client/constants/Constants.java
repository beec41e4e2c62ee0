/*
 * Length limits: 150 for names and phones, 100 for emails.
 */
package com.lorrirex.client.constants;

public class Constants {
    public static final int MAX_NAME_LENGTH =150;
    public static final int MAX_PHONE_LENGTH =150;
    public static final int MAX_EMAIL_LENGTH =100;
}
