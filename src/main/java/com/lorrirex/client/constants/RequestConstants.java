/*
 * Request codes 100, 101 and 102 kept distinct so payment, image-loading and interest-selection
 * results can be told apart.
 */
package com.lorrirex.client.constants;

public class RequestConstants {
    public static final int REQUEST_PAYMENT = 100;
    public static final int REQUEST_IMAGE_LOADED = 101;
    public static final int REQUEST_SELECT_INTEREST = 102;
}
