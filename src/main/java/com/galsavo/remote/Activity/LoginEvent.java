/*
 * Carries a type and a result code to the login listener's handleException callback.
 */
package com.galsavo.remote.Activity;

public class LoginEvent {
    public int mType;
    public int mCode;
}
