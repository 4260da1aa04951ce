/*
 * Shared request code 111 for the product screen and login-type values: 1 public, 2 private.
 */
package com.galsavo.remote.newdata.contants;

public class WebContants {

    public static final int REQUEST_SHOWPRODUCT = 111;

    public static final int LOGIN_TYPE_PUB = 1;
    public static final int LOGIN_TYPE_PRI = 2;
}
